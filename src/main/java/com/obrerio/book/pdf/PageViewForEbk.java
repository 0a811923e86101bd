/*
 * Fits a PDF page into the parent size, renders it on a background task into the bitmap it was
 * given, and draws that bitmap centred. Underline, highlight and ink notes, scaled from page
 * points, are drawn on top. Each setPage makes a new cookie that ties the rendering to the latest
 * page. abortRendering marks the old cookie aborted, so drawPage skips it if it has not started,
 * and onPostExecute ignores results whose cookie is no longer current. Touches are converted to
 * page points and, on ACTION_UP, into an ink or underline note that is passed to the listener.
 */
package com.obrerio.book.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.obrerio.book.bean.PostInk;
import com.obrerio.book.bean.UnderLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of a PDF, fitted into the parent's size and rendered into the bitmap the adapter shares
 * between its page views, with the page's ink and underline notes drawn over it. While the
 * listener names a note type, a stroke on the page adds a note of that type.
 */
public class PageViewForEbk extends View {
	public interface OnDrawListener {
		/**
		 * INK or UNDERLINE while the reader adds notes of that type, otherwise null.
		 */
		Annotation.Type getDrawType();

		/**
		 * rect is the note's bounds as fractions of the page's width and height.
		 */
		void onInkDrawn(int page, PostInk ink, RectF rect);

		void onLineDrawn(int page, UnderLine line, RectF rect, String text);
	}

	private final MuPDFCore				core;
	private final Point					parentSize;
	private final Bitmap				bitmap;
	private final Paint					inkPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint					linePaint	= new Paint();
	private final Paint					highlightPaint	= new Paint();

	private int							page;
	/**
	 * Page size in points, null until setPage. While it is null, onDraw draws nothing and touches
	 * are ignored.
	 */
	private PointF						size;
	/**
	 * Pixels per point: the smaller of the width and height ratios, so the whole page fits.
	 */
	private float						scale;
	/**
	 * True only after the current cookie's rendering has succeeded.
	 */
	private boolean						rendered;
	private MuPDFCore.Cookie			cookie;
	private ArrayList<PostInk>			inks;
	private ArrayList<UnderLine>		lines;
	private OnDrawListener				listener;
	/**
	 * Points of the stroke in progress, in page points; null between strokes.
	 */
	private ArrayList<PointF>			stroke;

	public PageViewForEbk(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(context);
		this.core = core;
		this.parentSize = parentSize;
		this.bitmap = sharedHqBm;
		setBackgroundColor(Color.WHITE);
		inkPaint.setColor(Color.RED);
		inkPaint.setStyle(Paint.Style.STROKE);
		inkPaint.setStrokeWidth(2);
		linePaint.setColor(Color.BLUE);
		linePaint.setStrokeWidth(1);
		highlightPaint.setColor(0x66FFFF00);
	}

	public void setOnDrawListener(OnDrawListener listener) {
		this.listener = listener;
	}

	public void setInks(ArrayList<PostInk> inks) {
		this.inks = inks;
		invalidate();
	}

	public void setLines(ArrayList<UnderLine> lines) {
		this.lines = lines;
		invalidate();
	}

	public int getPage() {
		return page;
	}

	/**
	 * Shows nothing for the page until its size is known.
	 */
	public void blank(int page) {
		abortRendering();
		this.page = page;
		size = null;
		invalidate();
	}

	public void setPage(final int page, PointF size) {
		abortRendering();
		this.page = page;
		this.size = size;
		// Example: a 612x792 page in a 1080x1920 parent gives ratios of about 1.765 and 2.424. The
		// scale is about 1.765, so the page is drawn at about 1080x1398.
		scale = Math.min(parentSize.x / size.x, parentSize.y / size.y);
		// Cookie is an inner class, so it is created through the core it belongs to.
		final MuPDFCore.Cookie taskCookie = core.new Cookie();
		cookie = taskCookie;
		// drawPage divides this width by the page's point width to get back the same scale.
		final int width = (int) (size.x * scale);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the UI thread. MuPDFCore's methods are synchronized, so renderings
					// from several views wait for each other.
					core.drawPage(bitmap, page, width, taskCookie);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				taskCookie.destroy();
				// A newer setPage or blank replaces or clears cookie, so a late result for an
				// older page is dropped.
				if (cookie == taskCookie) {
					rendered = result;
					invalidate();
				}
			}
		}.execute();
		// Redraws at once. Because rendered is false, only the background and notes show until the
		// task finishes.
		invalidate();
	}

	private void abortRendering() {
		rendered = false;
		// Aborting stops only a rendering that has not begun, since drawPage checks the cookie
		// once, at its start.
		if (cookie != null) cookie.abort();
		cookie = null;
	}

	private float left() {
		// Centres the page horizontally: a 1080 px wide view with a 1080 px page gives 0. In the
		// same way, top() gives (1920-1398)/2 = 261 for the example above.
		return (getWidth() - size.x * scale) / 2;
	}

	private float top() {
		return (getHeight() - size.y * scale) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (size == null) return;
		canvas.save();
		canvas.translate(left(), top());
		if (rendered) {
			// The same rectangle is used as source and destination, because drawPage fills the
			// bitmap from its top left corner. Only the page's scaled size is copied.
			Rect pageRect = new Rect(0, 0, (int) (size.x * scale), (int) (size.y * scale));
			canvas.drawBitmap(bitmap, pageRect, pageRect, null);
		}
		// From here on, drawing is in page points, the units that notes and strokes are stored in.
		canvas.scale(scale, scale);
		if (lines != null) {
			for (UnderLine line : lines) {
				List<PointF> points = line.getQuadPoints();
				// Quad points come in groups of four, one rectangle per group; leftover points
				// short of four are skipped.
				for (int i = 0; i + 3 < points.size(); i += 4) {
					RectF r = bounds(points.subList(i, i + 4));
					// HIGHLIGHT fills the rectangle; any other type draws a line along its bottom
					// edge.
					if (line.getType() == Annotation.Type.HIGHLIGHT) canvas.drawRect(r, highlightPaint);
					else canvas.drawLine(r.left, r.bottom, r.right, r.bottom, linePaint);
				}
			}
		}
		if (inks != null) {
			for (PostInk ink : inks) {
				for (PointF[] points : ink.getPaths()) {
					drawStroke(canvas, Arrays.asList(points));
				}
			}
		}
		if (stroke != null) {
			drawStroke(canvas, stroke);
		}
		canvas.restore();
	}

	private void drawStroke(Canvas canvas, List<PointF> points) {
		// An empty list gives an empty path, so nothing is drawn.
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			if (i == 0) path.moveTo(points.get(i).x, points.get(i).y);
			else path.lineTo(points.get(i).x, points.get(i).y);
		}
		canvas.drawPath(path, inkPaint);
	}

	private static RectF bounds(List<PointF> points) {
		// Starts from the first point, so the box grows only around real points; at least one
		// point is needed.
		RectF r = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
		for (PointF p : points) {
			r.union(p.x, p.y);
		}
		return r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when no note type is set leaves the touch for the activity's page turns.
		Annotation.Type type = listener == null || size == null ? null : listener.getDrawType();
		if (type == null) return false;
		// Undoes the centring and the scale to turn view pixels into page points.
		PointF point = new PointF((event.getX() - left()) / scale, (event.getY() - top()) / scale);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stroke = new ArrayList<PointF>();
				stroke.add(point);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move without a preceding down, or after a cancel, is ignored.
				if (stroke != null) stroke.add(point);
				break;
			case MotionEvent.ACTION_UP:
				if (stroke != null) {
					stroke.add(point);
					// The up point is added too, so even a plain tap gives a stroke of two points.
					addNote(type);
				}
				stroke = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				stroke = null;
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * An ink note keeps the stroke; an underline note spans the rectangle from the stroke's first
	 * point to its last, under the text there.
	 */
	private void addNote(Annotation.Type type) {
		if (type == Annotation.Type.INK) {
			RectF r = bounds(stroke);
			listener.onInkDrawn(page, new PostInk(type, new PointF[][] {stroke.toArray(new PointF[stroke.size()])}), fractions(r));
		} else {
			// Only the first and last points count: a drag from (100,200) to (300,210) gives the
			// rectangle 100..300 by 200..210.
			RectF r = bounds(Arrays.asList(stroke.get(0), stroke.get(stroke.size() - 1)));
			List<PointF> quad = Arrays.asList(new PointF(r.left, r.bottom), new PointF(r.right, r.bottom), new PointF(r.right, r.top), new PointF(r.left, r.top));
			String text = "";
			try {
				// If the text lookup fails, the note keeps an empty text instead of being dropped.
				text = core.getText(page, r);
			} catch (IOException e) {
				e.printStackTrace();
			}
			listener.onLineDrawn(page, new UnderLine(type, quad), fractions(r), text);
		}
	}

	private RectF fractions(RectF r) {
		// Example: on a 612x792 page, a rectangle from x 306 to 612 gives left 0.5 and right 1.0.
		return new RectF(r.left / size.x, r.top / size.y, r.right / size.x, r.bottom / size.y);
	}
}
