package com.obrerio.book.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripperByArea;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One open PDF: page count, page sizes in points, pages rendered into bitmaps, the text under a
 * rectangle and the outline. pdfbox does the work; calls are serialized because a document is not
 * safe for concurrent use.
 */
public class MuPDFCore {
	private final PDDocument	doc;
	private final PDFRenderer	renderer;

	/**
	 * Lets a caller give up a rendering it no longer needs; an aborted cookie skips the rendering.
	 */
	public class Cookie {
		/**
		 * Volatile because abort() runs on the UI thread while drawPage reads the flag on the
		 * rendering thread.
		 */
		private volatile boolean	aborted;

		public void abort() {
			aborted = true;
		}

		public void destroy() {
		}
	}

	public MuPDFCore(String path) throws IOException {
		doc = PDDocument.load(new File(path));
		renderer = new PDFRenderer(doc);
	}

	public synchronized int countPages() {
		return doc.getNumberOfPages();
	}

	/**
	 * Size of a page (counted from 0) as shown, in points.
	 */
	public synchronized PointF getPageSize(int page) {
		PDPage p = doc.getPage(page);
		float w = p.getCropBox().getWidth(), h = p.getCropBox().getHeight();
		// A page rotated by 90 or 270 degrees is shown with width and height swapped: a 612×792
		// crop box rotated 90 gives 792×612.
		return p.getRotation() % 180 == 0 ? new PointF(w, h) : new PointF(h, w);
	}

	/**
	 * Renders a page scaled to pageW wide into the top left corner of bm.
	 */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, Cookie cookie) throws IOException {
		// The cookie is checked only once, before rendering starts; an abort during the rendering
		// does not stop it.
		if (cookie.aborted) return;
		// The scale is pixels per point: pageW 1080 for a page 540 points wide renders at 2.0.
		BufferedImage image = renderer.renderImage(page, pageW / getPageSize(page).x);
		// Only the overlap of image and bitmap is copied, so a larger image is cropped and a
		// smaller one leaves the rest of bm as it was.
		int w = Math.min(image.getWidth(), bm.getWidth()), h = Math.min(image.getHeight(), bm.getHeight());
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Text of a page inside rect, given in points from the page's top left corner.
	 */
	public synchronized String getText(int page, RectF rect) throws IOException {
		PDFTextStripperByArea stripper = new PDFTextStripperByArea();
		stripper.addRegion("note", new Rectangle2D.Float(rect.left, rect.top, rect.width(), rect.height()));
		stripper.extractRegions(doc.getPage(page));
		return stripper.getTextForRegion("note").trim();
	}

	/**
	 * The document's outline in reading order, pages counted from 1; null when it has none.
	 */
	public synchronized OutlineItem[] getOutline() throws IOException {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline == null) return null;
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		addOutline(outline, 0, items);
		return items.toArray(new OutlineItem[items.size()]);
	}

	/**
	 * Depth first: each item is followed by its children at level + 1, so the list keeps reading
	 * order; top-level items are level 0.
	 */
	private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) throws IOException {
		for (PDOutlineItem item : node.children()) {
			PDPage page = item.findDestinationPage(doc);
			// indexOf counts from 0, hence + 1; an item with no destination page gets page 0. The
			// paragraph index is always 0 for a PDF.
			items.add(new OutlineItem(level, item.getTitle(), page == null ? 0 : doc.getPages().indexOf(page) + 1, 0));
			addOutline(item, level + 1, items);
		}
	}

	/**
	 * A failure to close is only logged.
	 */
	public synchronized void onDestroy() {
		try {
			doc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
