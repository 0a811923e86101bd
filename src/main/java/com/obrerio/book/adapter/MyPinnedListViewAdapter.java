/*
 * Supplies LibraryBean rows to a PinnedSectionListView, where rows of type SECTION act as headers
 * that stay pinned while scrolling. Each item's type field is used directly as its view type, and
 * getViewTypeCount reports 2, so types must be 0 or 1. setList turns a null list into an empty one
 * so getCount and getItem never see null. refresh swaps the list and redraws. getView sets the
 * text, colours section rows, and shows the right-hand label by position.
 */
package com.obrerio.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.LibraryBean;
import com.obrerio.book.view.PinnedSectionListView;

import java.util.ArrayList;

public class MyPinnedListViewAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private Context context;
    private ArrayList<LibraryBean> list;
    /**
     * Holds the value passed to setChoosedProvince and starts at 0.
     */
    private int choosedProvince = 0;

    public MyPinnedListViewAdapter(Context context, ArrayList<LibraryBean> list) {
        super();
        this.context = context;
        setList(list);
    }

    @Override
    public int getViewTypeCount() {
        // Because there are two view types, getItemViewType must return 0 or 1 for every item.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LibraryBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        LibraryBean item = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_library_list_view, null);
            viewHolder.item_tv = (TextView) convertView.findViewById(R.id.library_title);
            viewHolder.right_tv = (TextView) convertView.findViewById(R.id.right_tv);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        item = getItem(position);
        viewHolder.item_tv.setText(item.text);
        // The right-hand label is hidden at positions 0, 2, 3 and 4 and shown at position 1 and
        // from position 5 on.
        if (position != 1 && position <= 4) {
            viewHolder.right_tv.setVisibility(View.GONE);
        }
        else {
            viewHolder.right_tv.setVisibility(View.VISIBLE);
        }
        // Section views are reused only for other sections because the view types keep the two
        // kinds apart. Their white text therefore never carries over to item rows.
        if (item.type == LibraryBean.SECTION) {
            viewHolder.item_tv.setTextColor(Color.parseColor("#ffffff"));
            convertView.setBackgroundColor(Color.parseColor("#1AC39A"));
        }
        else {
            convertView.setBackgroundColor(Color.parseColor("#f6f5ec"));
        }
        return convertView;
    }

    /**
     * Replaces the data through setList, so null is accepted, then redraws the list.
     */
    public void refresh(ArrayList<LibraryBean> list) {
        setList(list);
        notifyDataSetChanged();
    }

    public void setChoosedProvince(int choosedProvince) {
        this.choosedProvince = choosedProvince;
    }

    class ViewHolder {
        TextView item_tv;
        TextView right_tv;
    }

    /**
     * A null list becomes an empty ArrayList, so the adapter then shows no rows.
     */
    public void setList(ArrayList<LibraryBean> list) {
        if(list != null){
            this.list = list;
        } else {
            this.list = new ArrayList<LibraryBean>();
        }
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == LibraryBean.SECTION;
    }
}
