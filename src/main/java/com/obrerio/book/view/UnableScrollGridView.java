/*
 * A GridView measured with the same unbounded AT_MOST height as UnableScrollListview, so it takes
 * the height of all its rows.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不能自己滚动的GridView，按全部内容的高度测量，用于ScrollView中
 */
public class UnableScrollGridView extends GridView {

	public UnableScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, UnableScrollListview.EXPAND_SPEC);
	}
}
