/*
 * A FragmentTabHost with its code and XML constructors passed straight through, adding no
 * behaviour of its own.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * 以Fragment为内容的TabHost
 */
public class TabFragmentHost extends FragmentTabHost {

	public TabFragmentHost(Context context) {
		super(context);
	}

	public TabFragmentHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
