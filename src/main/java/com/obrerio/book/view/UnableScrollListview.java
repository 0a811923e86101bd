/*
 * Measures to the height of all its rows whatever height its parent offers.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不能自己滚动的ListView，按全部内容的高度测量，用于ScrollView中
 */
public class UnableScrollListview extends ListView {
	/** 不限高度的测量要求 **/
	static final int EXPAND_SPEC = MeasureSpec.makeMeasureSpec(
			Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

	public UnableScrollListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// EXPAND_SPEC shifts its size right by two because MeasureSpec keeps the mode in the top
		// two bits.
		super.onMeasure(widthMeasureSpec, EXPAND_SPEC);
	}
}
