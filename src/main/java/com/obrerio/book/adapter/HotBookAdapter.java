/*
 * Binds a list of NewBookBean to hot-book cells showing name, author and cover. The list is kept
 * by reference from the constructor, and getCount calls its size, so it must not be null. A book
 * that is unshelved and not bought shows 已下架 with the author hidden. Covers load through the
 * shared image loader, and the ViewHolder caches the three views of each recycled cell.
 */
package com.obrerio.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.CustomImageView;

import java.util.List;

public class HotBookAdapter extends BaseAdapter{

	private Context context;
	private List<NewBookBean> list;
	
	public HotBookAdapter(Context context,List<NewBookBean> list) {
		this.context = context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// The count follows the caller's list directly, so changes to that list appear after
		// notifyDataSetChanged.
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
		
		
		NewBookBean book = list.get(position);
		// ifbuy is tested together with isUnShelve, so a bought book stays visible after it is
		// unshelved.
		if (book.isUnShelve() && !book.ifbuy) {
			viewHolder.book_name.setText("已下架");
			viewHolder.book_author.setVisibility(View.GONE);
		} else {
			viewHolder.book_name.setText(book.getBookname());
			// Visibility is set again because a recycled cell may have hidden the author for an
			// unshelved book.
			viewHolder.book_author.setVisibility(View.VISIBLE);
			viewHolder.book_author.setText(book.getAuthor());
		}
		
		// The cover loads for every book, including unshelved ones, using the shared display
		// options and listener.
		MyApp.getImageLoader().displayImage(list.get(position).getPic(), viewHolder.imgview, MyApp.getOptions(),
				MyApp.getDisplayListener());
		
		return convertView;
	}
	private class ViewHolder {
		TextView book_name;
		TextView book_author;
		CustomImageView imgview;
		}
}
