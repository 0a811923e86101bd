/*
 * Holds one page of book results with a status code and message; total is a separate field that
 * setBooklist does not update, so it can differ from the size of booklist, and the list starts
 * empty rather than null.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewBookList implements Serializable {

	private List<NewBookBean> booklist = new ArrayList<NewBookBean>();
	private int code;
	private String text;
	private int total;

	public List<NewBookBean> getBooklist() {
		return this.booklist;
	}

	public int getCode() {
		return this.code;
	}

	public String getText() {
		return this.text;
	}

	public int getTotal() {
		return this.total;
	}

	public void setBooklist(List<NewBookBean> booklist) {
		this.booklist = booklist;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	
}
