/*
 * Search request payload: a session id, a paging window, a personal-file flag and password, the
 * search text, a type code, a condition, a key, the network state and the client version. The
 * CONDITION_ constants name the condition strings defined for the Condition field. They range from
 * a single column such as author or ISBN up to All. Every field starts at null or 0 and is filled
 * through setters.
 */
package com.obrerio.book.bean;

public class SubmitSearch {
	/**
	 * 书名
	 */
	public static final String CONDITION_BOOKNAME = "BookName";
	/**
	 * 作者
	 */
	public static final String CONDITION_AUTHOR = "Author";
	/**
	 * 出版社
	 */
	public static final String CONDITION_PRESS = "Press";
	/**
	 * 所有条件
	 */
	public static final String CONDITION_ALL = "All";
	/**
	 * ISBN编号
	 */
	public static final String CONDITION_ISBN = "ISBN";
	/**
	 * 简介
	 */
	public static final String CONDITION_INTRO = "Intro";
	/**
	 * The field is named SessionId, but its accessors are getSessionID and setSessionID.
	 */
	private String SessionId;
	private int StartIndex;
	private int Count;
	private int PersonalFlag;
	private String Pinst;
	private String SearchContent;
	private String typecode;
	/**
	 * netState and androidVersion are public and also have accessors, so they can be set either
	 * way.
	 */
	public String netState;
	public int androidVersion;// int	android客户端版本号
	/**
	 * 查询条件
	 */
	private String Condition;
	private String key;
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int getAndroidVersion() {
		return androidVersion;
	}
	public void setAndroidVersion(int androidVersion) {
		this.androidVersion = androidVersion;
	}
	public String getNetState() {
		return netState;
	}
	public void setNetState(String netState) {
		this.netState = netState;
	}
	public int getCount() {
		return Count;
	}
	public int getPersonalFlag() {
		return PersonalFlag;
	}
	public String getPinst() {
		return Pinst;
	}
	public String getSearchContent() {
		return SearchContent;
	}
	public String getSessionID() {
		return SessionId;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setCount(int count) {
		this.Count = count;
	}
	public void setPersonalFlag(int personalFlag) {
		this.PersonalFlag = personalFlag;
	}
	public void setPinst(String pinst) {
		this.Pinst = pinst;
	}
	public void setSearchContent(String searchContent) {
		this.SearchContent = searchContent;
	}
	public void setSessionID(String sessionId) {
		this.SessionId = sessionId;
	}
	public void setStartIndex(int startIndex) {
		this.StartIndex = startIndex;
	}
	public String getTypecode() {
		return typecode;
	}
	public void setTypecode(String typecode) {
		this.typecode = typecode;
	}
	public String getCondition() {
		return Condition;
	}
	public void setCondition(String condition) {
		Condition = condition;
	}
	
	
	

}
