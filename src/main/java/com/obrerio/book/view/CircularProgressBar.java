/*
 * Draws a light gray full ring, then a main_color arc over it whose length follows progress;
 * setProgress stores the value and redraws.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obrerio.book.R;

/**
 * 圆环形的下载进度，进度为0到100
 */
public class CircularProgressBar extends View {
	protected int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	/** 圆环宽度 **/
	private float strokeWidth;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = 3 * getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = strokeWidth / 2;
		// The oval is inset by half the stroke so the ring's outer edge stays inside the view
		// bounds.
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(getResources().getColor(R.color.main_color));
		// Starts at -90 degrees, the top, and sweeps clockwise: progress 25 gives 360 * 25 / 100 =
		// 90 degrees, a quarter ring.
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}
}
