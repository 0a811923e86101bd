package com.obrerio.book.pdf;

/**
 * Kinds of page notes; the names are the "type" values stored in a note's JSON.
 */
public class Annotation {
	/**
	 * Notes store name(), so renaming a constant changes the values written.
	 */
	public enum Type {
		HIGHLIGHT, UNDERLINE, INK
	}
}
