/*
 * Builds its own content in code: a spinner and a white loading text in a padded, dark translucent
 * row, shown with the given theme.
 */
package com.obrerio.book.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class DialogLoad extends Dialog {

	public DialogLoad(Context context, int themeResId) {
		super(context, themeResId);
		int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(Color.parseColor("#CC000000"));
		layout.addView(new ProgressBar(context));
		TextView textView = new TextView(context);
		textView.setText("加载中...");
		textView.setTextColor(Color.WHITE);
		textView.setPadding(padding, 0, 0, 0);
		layout.addView(textView);
		setContentView(layout);
		// Outside touches do not close it; the back key still can, since cancelable is left at its
		// default.
		setCanceledOnTouchOutside(false);
	}
}
