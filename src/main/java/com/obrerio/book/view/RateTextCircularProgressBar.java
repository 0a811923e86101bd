/*
 * Adds the progress value as centred percent text over the ring drawn by CircularProgressBar.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 中间显示百分比的圆环进度
 */
public class RateTextCircularProgressBar extends CircularProgressBar {
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RateTextCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Baseline is the centre minus half of ascent plus descent: ascent -28 and descent 8 put
		// it 10px below centre, centring the glyphs.
		float y = getHeight() / 2 - (textPaint.ascent() + textPaint.descent()) / 2;
		canvas.drawText(progress + "%", getWidth() / 2, y, textPaint);
	}
}
