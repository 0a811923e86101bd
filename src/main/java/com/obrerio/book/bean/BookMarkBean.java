/*
 * Read-only bookmark value. The four-argument constructor is for a mark not yet stored, whose _id
 * stays 0. The five-argument one also carries the row id.
 */
package com.obrerio.book.bean;

/**
 * 版式图书的书签，对应数据库mark表的一行
 */
public class BookMarkBean {

	private long _id;
	private int page;
	private int part;
	private int partPage;
	private String content;

	public BookMarkBean(long _id, int page, int part, int partPage, String content) {
		// Delegates to the other constructor and then sets _id, so both paths fill the same four
		// fields.
		this(page, part, partPage, content);
		this._id = _id;
	}

	public BookMarkBean(int page, int part, int partPage, String content) {
		this.page = page;
		this.part = part;
		this.partPage = partPage;
		this.content = content;
	}

	public long get_id() {
		return _id;
	}

	public String getContent() {
		return content;
	}

	public int getPage() {
		return page;
	}

	public int getPart() {
		return part;
	}

	public int getPartPage() {
		return partPage;
	}
}
