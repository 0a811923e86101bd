/*
 * Request for deleting personal records by their ids, with a condition and optionally the client
 * version and network type.
 */
package com.obrerio.book.bean;

import java.util.List;

/**
 * 删除个人信息（收藏、借阅记录、推荐、纠错）的请求
 */
public class DeleteMyData {

	public String SessionId;
	public List<String> RuidList;
	public String Condition;
	public int version;
	public String networktype;

	public DeleteMyData() {
	}

	/**
	 * This form leaves version at 0 and networktype null.
	 */
	public DeleteMyData(String sessionId, List<String> ruidList, String condition) {
		SessionId = sessionId;
		RuidList = ruidList;
		Condition = condition;
	}

	/**
	 * Fills the first three fields through the shorter constructor, then adds version and network
	 * type.
	 */
	public DeleteMyData(String sessionId, List<String> ruidList, String condition, int version, String networktype) {
		this(sessionId, ruidList, condition);
		this.version = version;
		this.networktype = networktype;
	}
}
