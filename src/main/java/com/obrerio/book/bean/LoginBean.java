/*
 * Holds the result of a login: a status code and message, plus reader, user, institution and
 * session identifiers, the login mode and a nested coin balance. Fields are private and reached
 * through getters and setters whose names differ in case from the fields, such as getSessionID for
 * sessionid. bookcoininfo and its inner bookcoin are created eagerly, so a fresh bean never
 * returns null from those getters unless a setter stores null.
 */
package com.obrerio.book.bean;

import java.io.Serializable;

/**
 * 登录界面的数据
 * 
 *
 */
public class LoginBean implements Serializable {
	private int code;
	private String text;
	private String readerBarcode;
	private String type;
	private String username;
	private String pinstname;
	private String pinstid;
	private String sessionid;
	private String userid;
	private String empname;
	/**
	 * Starts at 1 for beans built by either constructor, until setLoginMode changes it.
	 */
	private int loginMode = 1;
	BookCoinInfo bookcoininfo = new BookCoinInfo();

	public LoginBean() {
		super();
	}

	/**
	 * Sets only five fields; readerBarcode, type, pinstid, userid and empname stay null, and
	 * loginMode stays 1.
	 */
	public LoginBean(int code, String text, String username, String pinstname,
			String sessionid) {
		super();
		this.code = code;
		this.text = text;
		this.username = username;
		this.pinstname = pinstname;
		this.sessionid = sessionid;
	}

	public BookCoinInfo getBookcoininfo() {
		return this.bookcoininfo;
	}

	public int getCode() {
		return this.code;
	}

	public String getEmpname() {
		return this.empname;
	}

	public int getLoginMode() {
		return loginMode;
	}

	public String getPinstId() {
		return this.pinstid;
	}

	public String getPinstName() {
		return this.pinstname;
	}

	public String getReaderBarcode() {
		return this.readerBarcode;

	}

	public String getSessionID() {
		return this.sessionid;
	}

	public String getText() {
		return this.text;
	}

	public String getType() {
		return this.type;
	}

	public String getUserID() {
		return this.userid;
	}

	public String getUserName() {
		return this.username;
	}

	public void setBookcoininfo(BookCoinInfo bookcoininfo) {
		this.bookcoininfo = bookcoininfo;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setEmpname(String empname) {
		this.empname = empname;
	}

	public void setLoginMode(int loginMode) {
		this.loginMode = loginMode;
	}

	public void setPinstId(String pinstid) {
		this.pinstid = pinstid;
	}

	public void setPinstName(String pinstname) {
		this.pinstname = pinstname;
	}

	public void setReaderBarcode(String readerBarcode) {
		this.readerBarcode = readerBarcode;
	}

	public void setSessionID(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	/**
	 * Lists the scalar fields for logging; loginMode and the coin info are left out.
	 */
	public String toString() {
		return "   code=" + code + "   text=" + text + "   readerBarcode="
				+ readerBarcode + "   type=" + type + "   username=" + username
				+ "   pinstname=" + pinstname + "   pinstid=" + pinstid
				+ "   sessionid=" + sessionid + "   userid=" + userid
				+ "   empname=" + empname;
	}

	/**
	 * A non-static inner class, as is BookCoin, so each BookCoinInfo is tied to the LoginBean that
	 * created it and each BookCoin to its BookCoinInfo; both implement Serializable so they can go
	 * along when the outer bean is serialized.
	 */
	public class BookCoinInfo implements Serializable {

		public boolean display;
		BookCoin bookcoin = new BookCoin();

		public BookCoin getBookcoin() {
			return bookcoin;
		}

		public void setBookcoin(BookCoin bookcoin) {
			this.bookcoin = bookcoin;
		}

		public class BookCoin implements Serializable {
			public int leftcoin;
			public int suncoin;
			public int usedcoin;
		}
	}

}
