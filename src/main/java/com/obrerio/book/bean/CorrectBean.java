/*
 * Request object whose public fields can be set directly or through setters. Each setter only
 * assigns one field, so any field never set stays null, or 0 for version.
 */
package com.obrerio.book.bean;

/**
 * 提交纠错（AddError）的请求
 */
public class CorrectBean {

	public String SessionId;
	public String BookID;
	public String Type;
	public String Content;
	public String Name;
	public String EMail;
	public String Tel;
	public String QQ;
	public int version;
	public String networktype;

	public void setBookID(String bookID) {
		BookID = bookID;
	}

	public void setContent(String content) {
		Content = content;
	}

	public void setEMail(String eMail) {
		EMail = eMail;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setNetworktype(String networktype) {
		this.networktype = networktype;
	}

	/**
	 * setQq writes the field QQ. The other setters likewise assign the capitalized fields.
	 */
	public void setQq(String qq) {
		QQ = qq;
	}

	public void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	public void setTel(String tel) {
		Tel = tel;
	}

	public void setType(String type) {
		Type = type;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
