package com.obrerio.book.pdf;

/**
 * Holds the outline of the PDF open in PDFActivity for the catalogue screen.
 */
public class OutlineActivityData {
	public OutlineItem[]				items;

	private static OutlineActivityData	singleton;

	/**
	 * Created on first use and not synchronized. PDFActivity replaces items for every book it
	 * opens, with null when the PDF has no outline.
	 */
	public static OutlineActivityData get() {
		if (singleton == null) singleton = new OutlineActivityData();
		return singleton;
	}
}
