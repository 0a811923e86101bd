package com.obrerio.book.bean;

/**
 * Identifies a book request by session id and book id. A device id, client version and network
 * type can be added depending on which of the four constructors is used. Only the session, book
 * and device ids have accessors.
 */
public class SessionBookId {
	private String SessionId;
	private String DeviceId;
	private String BookID;
	private int version;
	private String networktype;

	public SessionBookId() {
		super();
	}

	public SessionBookId(String sessionId, String bookId) {
		super();
		this.SessionId = sessionId;
		this.BookID = bookId;
	}

	/**
	 * Leaves version at 0 and networktype null.
	 */
	public SessionBookId(String sessionId, String bookId, String deviceId) {
		super();
		SessionId = sessionId;
		BookID = bookId;
		DeviceId = deviceId;
	}
	/**
	 * This is the only way to set version and networktype.
	 */
	public SessionBookId(String sessionId, String bookId, String deviceId,int version,String networktype) {
		super();
		SessionId = sessionId;
		BookID = bookId;
		DeviceId = deviceId;
		this.version=version;
		this.networktype=networktype;
	}

	public String getBookID() {
		return BookID;
	}

	/**
	 * The accessor names spell "Deviced", while the field is DeviceId.
	 */
	public String getDevicedId() {
		return DeviceId;
	}

	public String getSessionID() {
		return SessionId;
	}

	public void setBookID(String bookId) {
		this.BookID = bookId;
	}

	public void setDevicedId(String deviceId) {
		this.DeviceId = deviceId;
	}

	public void setSessionID(String sessionId) {
		this.SessionId = sessionId;
	}

}
