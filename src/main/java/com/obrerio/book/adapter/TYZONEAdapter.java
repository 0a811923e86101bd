/*
 * Binds TYZoneBean.MyNewBookList entries to hot-book cells, reading name, author, cover and shelf
 * state from each entry's ebookdata. The constructor replaces the field's initial empty list with
 * the caller's list, so a null argument makes getCount throw. An entry that is unshelved and not
 * bought shows 已下架 with the author hidden. Covers load through the shared image loader, and the
 * ViewHolder caches views per recycled cell.
 */
package com.obrerio.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.TYZoneBean;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.CustomImageView;

import java.util.ArrayList;
import java.util.List;

public class TYZONEAdapter extends BaseAdapter{

	private Context context;
	/**
	 * The empty initial list is always replaced in the constructor by the caller's list.
	 */
	private List<TYZoneBean.MyNewBookList> list=new ArrayList<TYZoneBean.MyNewBookList>();
	
	public TYZONEAdapter(Context context,List<TYZoneBean.MyNewBookList> list) {
		this.context = context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// The count tracks the caller's list by reference.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_hotbook,
					null);
			viewHolder = new ViewHolder();
			viewHolder.book_name=(TextView) convertView.findViewById(R.id.hotbook_name);
			viewHolder.book_author=(TextView) convertView.findViewById(R.id.hotbook_author);
			viewHolder.imgview=(CustomImageView) convertView.findViewById(R.id.hotbook_img);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		TYZoneBean.MyNewBookList bookList = list.get(position);
		// ebookdata must be non-null for every entry, because each field is read through it.
		if (bookList.ebookdata.isUnShelve() && !bookList.ebookdata.ifbuy) {
			viewHolder.book_name.setText("已下架");
			viewHolder.book_author.setVisibility(View.GONE);
		} else {
			viewHolder.book_name.setText(bookList.ebookdata.bookname);
			// The author is made visible again because a recycled cell may have hidden it for an
			// unshelved entry.
			viewHolder.book_author.setVisibility(View.VISIBLE);
			viewHolder.book_author.setText(bookList.ebookdata.getAuthor());
		}
		
		// The cover is loaded from the entry's pic, including for unshelved entries.
		MyApp.getImageLoader().displayImage(bookList.ebookdata.pic, viewHolder.imgview, MyApp.getOptions(),
				MyApp.getDisplayListener());
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView book_name;
		TextView book_author;
		CustomImageView imgview;
		}
}
