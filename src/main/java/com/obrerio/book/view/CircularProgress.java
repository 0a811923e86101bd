/*
 * A plain ProgressBar with only the inflation constructor, so it is built from XML layouts.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中的转圈进度，不显示具体进度
 */
public class CircularProgress extends ProgressBar {

	public CircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
