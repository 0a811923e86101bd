/*
 * Request payload for paging through a class list. StartIndex and Count select the window, and
 * ClassID selects the class. Other fields carry the session, file type, encryption flag and
 * password, search condition, sort direction, client version and network type. Each of the three
 * filling constructors sets a different subset and leaves the rest at 0, false or null. Only
 * StartIndex, Count and ClassID have accessors.
 */
package com.obrerio.book.bean;

public class SubmitClassListBean {


	private int StartIndex;
	private int Count;
	private String ClassID;
	/**
	 * Personal表示个人文件
	 * Public表示公共文件
	 */
	private String typecode;
	/**
	 * 如果是个人文件加密，1为加密
	 */
	private int PersonalFlag;
	/**
	 * 个人文件密码
	 */
	private String Pinst;
	private String SessionId;
	private String Condition;
	private boolean ASC;
	/**
	 * android客户端版本号
	 */
	private int version;
	/**
	 * 请求网络状况{ 2G, 3G, 4G, wifi }
	 */
	private String networktype;
	
	public SubmitClassListBean() {
		super();
	}
	public SubmitClassListBean(int startIndex, int count,
			String classID) {
		super();
		StartIndex = startIndex;
		Count = count;
		ClassID = classID;
	}
	/**
	 * Session, filter and sort fields stay at their defaults here.
	 */
	public SubmitClassListBean(int startIndex, int count,
			String classID,int version,String networktype) {
		super();
		StartIndex = startIndex;
		Count = count;
		ClassID = classID;
		this.version=version;
		this.networktype=networktype;
	}
	
	/**
	 * The arguments do not follow the field order: personalFlag, typecode and Pinst come first,
	 * then the session id, the paging values, the class id, asc and Condition. version stays 0 and
	 * networktype stays null.
	 */
	public SubmitClassListBean(int personalFlag,String typecode,String Pinst,
			String sessionId, int startIndex, int count,
			String classID,boolean asc,String Condition) {
		super();
		SessionId=sessionId;
		StartIndex = startIndex;
		Count = count;
		PersonalFlag=personalFlag;
		ClassID = classID;
		this.typecode=typecode;
		this.Pinst=Pinst;
		this.Condition=Condition;
		this.ASC=asc;
	}
	public String getClassID() {
		return ClassID;
	}
	public int getCount() {
		return Count;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setClassID(String classid) {
		this.ClassID = classid;
	}
	public void setCount(int count) {
		this.Count = count;
	}
	public void setStartIndex(int startIndex) {
		this.StartIndex = startIndex;
	}
	
	

}
