/*
 * Bundles a session id, a book id and a list of BookMarkBean entries into one Serializable
 * payload. Java serialization of it also needs the list and each BookMarkBean in it to be
 * serializable.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.List;

public class PostBookMark implements Serializable {
	
	private String SessionID;
	private String BookID;
	private List<BookMarkBean> Bookmarks;
	public PostBookMark() {
		super();
	}
	/**
	 * Stores the list reference as given, so later changes to that list show up in this object.
	 */
	public PostBookMark(String sessionID, String bookID,
			List<BookMarkBean> bookmarks) {
		super();
		SessionID = sessionID;
		BookID = bookID;
		Bookmarks = bookmarks;
	}
	public String getBookID() {
		return BookID;
	}
	public List<BookMarkBean> getBookmarks() {
		return Bookmarks;
	}
	public String getSessionID() {
		return SessionID;
	}
	public void setBookID(String bookID) {
		BookID = bookID;
	}
	public void setBookmarks(List<BookMarkBean> bookmarks) {
		Bookmarks = bookmarks;
	}
	public void setSessionID(String sessionID) {
		SessionID = sessionID;
	}
	

}
