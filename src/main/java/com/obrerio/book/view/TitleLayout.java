/*
 * Builds a title bar in code: a white back text on the left that finishes the host Activity, and a
 * centred white title set through setTitle.
 */
package com.obrerio.book.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.book.R;

/**
 * 标题栏：左边返回（关闭所在的Activity），中间标题
 */
public class TitleLayout extends RelativeLayout {
	private TextView titleTv;

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);
		// The super constructor has already applied any XML background, so main_color is used only
		// when none was given.
		if (getBackground() == null) {
			setBackgroundColor(getResources().getColor(R.color.main_color));
		}
		// At least 48dp high even when empty.
		setMinimumHeight((int) (48 * density));

		TextView backTv = new TextView(context);
		backTv.setText("返回");
		backTv.setTextColor(Color.WHITE);
		backTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		backTv.setGravity(Gravity.CENTER_VERTICAL);
		backTv.setPadding(padding, 0, padding, 0);
		// The click casts the layout's context to Activity, so it must be inflated with an
		// Activity context itself.
		backTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		backParams.addRule(ALIGN_PARENT_LEFT);
		addView(backTv, backParams);

		titleTv = new TextView(context);
		titleTv.setTextColor(Color.WHITE);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Centred in the whole bar, not in the space beside the back text.
		titleParams.addRule(CENTER_IN_PARENT);
		addView(titleTv, titleParams);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}
}
