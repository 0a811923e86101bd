/*
 * Rectangular link area on a page; this base acceptVisitor does nothing.
 */
package com.obrerio.book.pdf;

import android.graphics.RectF;

public class LinkInfo
{
	public final RectF	rect;

	public LinkInfo(float l, float t, float r, float b)
	{
		rect = new RectF(l, t, r, b);
	}

	public void acceptVisitor(LinkInfoVisitor visitor)
	{
	}
}
