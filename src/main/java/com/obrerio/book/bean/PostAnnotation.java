/*
 * Wraps a session id, a book id and a list of PostContent notes, whose content has type T, as one
 * request payload. The no-argument constructor leaves all three fields null, and the other sets
 * them together.
 */
package com.obrerio.book.bean;

import java.util.List;

public class PostAnnotation<T> {
	private String SessionID;
	private String BookID;
	private List<PostContent<T>> Notes;
	public PostAnnotation() {
		super();
	}
	public PostAnnotation(String sessionID, String bookID,
			List<PostContent<T>> notes) {
		super();
		SessionID = sessionID;
		BookID = bookID;
		Notes = notes;
	}
	public String getBookID() {
		return BookID;
	}
	public List<PostContent<T>> getNotes() {
		return Notes;
	}
	public String getSessionID() {
		return SessionID;
	}
	public void setBookID(String bookID) {
		BookID = bookID;
	}
	public void setNotes(List<PostContent<T>> notes) {
		Notes = notes;
	}
	public void setSessionID(String sessionID) {
		SessionID = sessionID;
	}
	/**
	 * Notes is printed through the list's own toString, which calls PostContent.toString on each
	 * note.
	 */
	@Override
	public String toString() {
		return "PostAnnotation [SessionID=" + SessionID + ", BookID=" + BookID
				+ ", Notes=" + Notes + "]";
	}
	

}
