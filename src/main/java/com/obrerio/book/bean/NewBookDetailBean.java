/*
 * Wraps a book detail response: a code kept as a string, a text message and a NewBookInfoBean
 * payload that starts as an empty instance, so getEbookdetail() is non-null until a setter stores
 * null; toString() nests the payload's own toString().
 */
package com.obrerio.book.bean;

import java.io.Serializable;

public class NewBookDetailBean implements Serializable {

	private String code;
	private String text;
	private NewBookInfoBean ebookdetail = new NewBookInfoBean();

	public String getCode() {
		return this.code;
	}

	public NewBookInfoBean getEbookdetail() {
		return this.ebookdetail;
	}

	public String getText() {
		return this.text;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEbookdetail(NewBookInfoBean ebookdetail) {
		this.ebookdetail = ebookdetail;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		return "NewBookDetailBean [code=" + this.code + ", text=" + this.text
				+ ", ebookdetail=" + this.ebookdetail + "]";
	}

}
