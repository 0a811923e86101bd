/*
 * An ImageView for book covers with only the inflation constructor, for use in XML.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 书籍封面图片
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
