package com.obrerio.book.flowingread;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The reader's page container (R.id.container in activity_cxbf_container): a ViewPager over the
 * pages of CxbfReaderActivity.MyAdapter.
 */
public class CxbfSwitchView extends ViewPager {

	/**
	 * Both constructors only pass through; the AttributeSet form is the one used when inflating
	 * from layout XML.
	 */
	public CxbfSwitchView(Context context) {
		super(context);
	}

	public CxbfSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
