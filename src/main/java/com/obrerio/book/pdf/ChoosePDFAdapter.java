/*
 * Backs the picker list with an in-memory list of name-and-type items, and draws each row as the
 * name plus an icon for parent, folder or PDF. The activity fills it by clearing and re-adding. It
 * resolves clicks from the row position alone, so getItem and getItemId carry no data.
 */
package com.obrerio.book.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerio.book.R;

import java.util.LinkedList;

/**
 * Adapter holding a list of file items.
 */
public class ChoosePDFAdapter extends BaseAdapter {
  private final LayoutInflater mInflater;
  private final LinkedList<ChoosePDFItem> mItems;
  
  public ChoosePDFAdapter(LayoutInflater inflater) {
    mInflater = inflater;
    mItems = new LinkedList<ChoosePDFItem>();
  }
  
  /**
   * Adds a file to this list.
   */
  public void add(ChoosePDFItem item) {
    mItems.add(item);
    // Each add notifies the list, so a full re-listing triggers one refresh per entry.
    notifyDataSetChanged();
  }
  
  /**
   * Removes all items from this list.
   */
  public void clear() {
    // Clearing sends no notification of its own; the add calls that follow during a re-listing do.
    mItems.clear();
  }

  @Override
  public int getCount() {
    return mItems.size();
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
    View view = convertView;
    // Recycled rows are reused, and only their text and icon are reset below.
    if (view == null) {
      view = mInflater.inflate(R.layout.picker_entry, null);
    }
    
    ChoosePDFItem item = mItems.get(position);

    TextView text = (TextView)view.findViewById(R.id.name);
    text.setText(item.name);
    
    ImageView icon = (ImageView)view.findViewById(R.id.icon);
    icon.setImageResource(iconForType(item.type));
    
    return view;
  }

  private int iconForType(ChoosePDFItem.Type type) {
    int res = 0;
    switch (type) {
      case DIR: res = R.drawable.ic_dir; break;
      case DOC: res = R.drawable.ic_doc; break;
      case PARENT: res = R.drawable.ic_arrow_up; break;
    }
    return res;
  }
}
