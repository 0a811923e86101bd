/*
 * Pairs the session id with the list of record ids to look up. Both public fields are stored as
 * given.
 */
package com.obrerio.book.bean;

import java.util.List;

/**
 * 查询借阅图书剩余时间（GetExpireTime）的请求
 */
public class BookCaseListPostBean {

	public String SessionId;
	public List<String> RuidList;

	public BookCaseListPostBean(String sessionID, List<String> ruidList) {
		SessionId = sessionID;
		RuidList = ruidList;
	}
}
