/*
 * Feeds a list view with table-of-contents entries, indenting each by nesting level and graying
 * entries the reader may not open. The book detail passed to setBookInFo sets the limit. With
 * streaming reading on, an entry's paragraph index is compared with the maximum readable
 * paragraph; otherwise its page is compared with the readable page. A book marked fully readable
 * has no limit. The two can-read checks apply the same rules and need the book detail set first.
 */
package com.obrerio.book.pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookDetailBean;
import com.obrerio.book.bean.NewBookInfoBean;
import com.obrerio.book.utils.MyApp;

public class CatalogAdapter extends BaseAdapter {

	private NewBookDetailBean bookInfoBean;
	private Context context;
	private OutlineItem[] mItems;

	public CatalogAdapter(Context context, OutlineItem[] mOutlineItems) {
		super();
		this.context = context;
		this.mItems = mOutlineItems;
	}

	public NewBookDetailBean getBookInfoBean() {
		return bookInfoBean;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public OutlineItem getItem(int postion) {
		return mItems[postion];
	}

	@Override
	public long getItemId(int postion) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {

		View item = null;

		if (convertView == null) {
			item = LayoutInflater.from(context).inflate(R.layout.outline_entry, null); // 打气筒
		} else {
			item = convertView;
		}

		// Depth is capped at 8, so a level-10 entry gets 8 × 3 = 24 leading spaces.
		final int level = mItems[postion].level > 8 ? 8 : mItems[postion].level;

		String tag = "";
		for (int i = 0; i < level; i++) {
			tag += "   ";
		}

		TextView title = ((TextView) item.findViewById(R.id.title));
		TextView page = ((TextView) item.findViewById(R.id.page));
		// The page number is filled in below but never shown.
		page.setVisibility(View.GONE);

		int mColor = Color.parseColor("#464547");// 默认颜色

		// Without book detail, every entry keeps the default color.
		if (bookInfoBean != null && bookInfoBean.getEbookdetail().getDetaildata().streamingReadFlag) {
			if ((bookInfoBean != null) && (!bookInfoBean.getEbookdetail().getDetaildata().isallReadBook())
					&& (mItems[postion].paraix > bookInfoBean.getEbookdetail().getDetaildata().readmaxpara)) {
				mColor = MyApp.getApp().getResources().getColor(R.color.gray); // 不可阅读内容为灰色
			}
		} else {
			if ((bookInfoBean != null) && (!bookInfoBean.getEbookdetail().getDetaildata().isallReadBook())
					&& (mItems[postion].page > bookInfoBean.getEbookdetail().getDetaildata().readpage)) {
				mColor = MyApp.getApp().getResources().getColor(R.color.gray);// 不可阅读内容为灰色
			}
		}

		title.setTextColor(mColor);
		page.setTextColor(mColor);

		title.setText(tag + mItems[postion].title);
		page.setText(String.valueOf(mItems[postion].page));
		return item;
	}

	/**
	 * Must only be called after book detail has been set.
	 */
	public boolean getstreamingReadFlag() {
		return bookInfoBean.getEbookdetail().getDetaildata().streamingReadFlag;
	}

	public boolean iscanRead(int postion) {
		NewBookInfoBean ebookDetailInfo = bookInfoBean.getEbookdetail();
		if (ebookDetailInfo.getDetaildata() != null) {
			if (ebookDetailInfo.getDetaildata().isallReadBook()
					|| (mItems[postion].page <= ebookDetailInfo.getDetaildata().readpage)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Unlike setBookInfoBean, this redraws the rows so their colors follow the new limits.
	 */
	public void setBookInFo(NewBookDetailBean bookInFo) {
		this.bookInfoBean = bookInFo;
		notifyDataSetChanged();
	}

	public void setBookInfoBean(NewBookDetailBean bookInfoBean) {
		this.bookInfoBean = bookInfoBean;
	}

	public void setOutLine(OutlineItem[] mOutLine) {
		this.mItems = mOutLine;
		notifyDataSetChanged();
	}

	/**
	 * Streaming counterpart of iscanRead, using paragraph index instead of page; missing detail
	 * data counts as not readable.
	 */
	public boolean streamingiscanRead(int postion) {
		NewBookInfoBean ebookDetailInfo = bookInfoBean.getEbookdetail();
		if (ebookDetailInfo.getDetaildata() != null) {
			if (ebookDetailInfo.getDetaildata().isallReadBook()
					|| (mItems[postion].paraix <= ebookDetailInfo.getDetaildata().readmaxpara)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

}
