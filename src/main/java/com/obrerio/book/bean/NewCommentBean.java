/*
 * Holds one comment on a book as five strings: detail text, rank, ruid, time and username; none is
 * parsed or checked, and each stays null until its setter is called.
 */
package com.obrerio.book.bean;

import java.io.Serializable;

public class NewCommentBean implements Serializable {

	
	private String detail;
	private String rank;
	private String ruid;
	private String time;
	private String username;

	public String getDetail() {
		return this.detail;
	}

	public String getRank() {
		return this.rank;
	}

	public String getRuid() {
		return this.ruid;
	}

	public String getTime() {
		return this.time;
	}

	public String getUsername() {
		return this.username;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public void setRuid(String ruid) {
		this.ruid = ruid;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
