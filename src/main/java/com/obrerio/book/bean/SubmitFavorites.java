/*
 * Paging request made of a session id, StartIndex and Count. All three are set only through
 * setters, so any value not set stays null or 0.
 */
package com.obrerio.book.bean;

public class SubmitFavorites {
	private int Count;
	private String SessionID;
	private int StartIndex;

	public int getCount() {
		return Count;
	}
	public String getSessionID() {
		return SessionID;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setCount(int count) {
		this.Count = count;
	}
	public void setSessionID(String sessionID) {
		this.SessionID = sessionID;
	}
	public void setStartIndex(int startIndex) {
		this.StartIndex = startIndex;
	}
	

}
