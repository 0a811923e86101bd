/*
 * Visitor with one callback per link subclass, each chosen by that subclass's acceptVisitor.
 */
package com.obrerio.book.pdf;

public abstract class LinkInfoVisitor
{
	public abstract void visitInternal(LinkInfoInternal li);
	public abstract void visitExternal(LinkInfoExternal li);
    public abstract void visitRemote(LinkInfoRemote li);
}
