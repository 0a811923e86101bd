/*
 * Supplies a ViewPager with one page view per book page, each holding a WebView for the page
 * content plus book-name and progress labels. The page count and page content come from a
 * CxbfReader built from the same Context and Book. destroyItem puts removed views into a cache,
 * and instantiateItem takes from that cache before inflating a new layout. A view and its
 * ViewHolder tag therefore travel together through reuse.
 */
package com.obrerio.book.cxbf;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.flowingread.CxbfWebView;

import java.util.LinkedList;

public class CxbfReaderAdapter extends PagerAdapter {
	/**
	 * Detached page views waiting for reuse; destroyItem appends to the end and instantiateItem
	 * takes from the front.
	 */
	private LinkedList<View> mViewCache;
	private Context mContext;
	private Book mBook;
	private CxbfReader mCxbfReader;

	public CxbfReaderAdapter(Context context, Book book) {
		this.mContext = context;
		this.mViewCache = new LinkedList<View>();
		this.mBook = book;
		this.mCxbfReader = new CxbfReader(context, book);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		LogUtils.i("destroyItem " + position);
		View view = (View) object;
		container.removeView(view);
		mViewCache.add(view);
	}

	@Override
	public int getCount() {
		// The pager shows exactly as many pages as the reader reports in totalPages.
		return mCxbfReader.totalPages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LogUtils.i("instantiateItem " + position);
		View view;
		ViewHolder viewHolder;
		// Only a freshly inflated view gets a new ViewHolder; a cached view already carries its
		// holder as the tag set when it was first created.
		if (mViewCache.size() == 0) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.fragment_main, null, false);
			viewHolder = new ViewHolder(view, position);
			view.setTag(viewHolder);
		} else {
			// reuse a page view released by destroyItem
			view = mViewCache.getFirst();
			mViewCache.removeFirst();
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.chapterTv.setText(mBook.getBookname());
		// Progress is one-based for display: position 0 of 120 pages shows "1 / 120".
		viewHolder.progressTv.setText((position + 1) + " / "
				+ mCxbfReader.totalPages);
		// Content is loaded on every call, so a reused view shows the page for the new position
		// rather than its old one.
		viewHolder.contentWv.loadUrl(mCxbfReader.getPageContent(position));
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key object, so an identity comparison is
		// enough.
		return view == object;
	}

	private class ViewHolder {
		CxbfWebView contentWv;
		TextView progressTv;
		TextView bookNameTv;
		TextView chapterTv;

		public ViewHolder(View view, final int position) {
			contentWv = (CxbfWebView) view.findViewById(R.id.webView);
			// The template page loads first; once it finishes, onPageFinished applies the theme
			// and font size through JavaScript calls on book, then loads the content for the
			// position given when this holder was made.
			contentWv.loadUrl("file:///android_asset/cxbf.html");
			contentWv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					contentWv.loadUrl("javascript:book.setTheme("
							+ mCxbfReader.bgColorType + ")");
					contentWv.loadUrl("javascript:book.setFontSize("
							+ mCxbfReader.fontSizeType + ")");
					contentWv.loadUrl(mCxbfReader.getPageContent(position));
				}
			});
			progressTv = (TextView) view.findViewById(R.id.fm_progress_tv);
			bookNameTv = (TextView) view.findViewById(R.id.fm_bookname_tv);
			bookNameTv.setText(mBook.getBookname());
			chapterTv = (TextView) view.findViewById(R.id.fm_chapter_tv);
		}
	}
}
