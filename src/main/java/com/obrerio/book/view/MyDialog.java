/*
 * A Dialog with the given theme whose content is the view passed in at construction.
 */
package com.obrerio.book.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 以给定的布局为内容的对话框
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int themeResId, View layout) {
		super(context, themeResId);
		setContentView(layout);
	}
}
