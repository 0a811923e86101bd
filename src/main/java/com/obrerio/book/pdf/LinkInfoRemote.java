/*
 * Link area naming another file through fileSpec, with a page number and a new-window flag,
 * dispatched to the visitor's visitRemote method.
 */
package com.obrerio.book.pdf;

public class LinkInfoRemote extends LinkInfo {
	public final String fileSpec;
	public final int pageNumber;
	public final boolean newWindow;

	public LinkInfoRemote(float l, float t, float r, float b, String fileSpec, int pageNumber, boolean newWindow) {
		super(l, t, r, b);
		this.fileSpec = fileSpec;
		this.pageNumber = pageNumber;
		this.newWindow = newWindow;
	}

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitRemote(this);
	}
}
