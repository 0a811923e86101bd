/*
 * Holds a list response with an integer code, a text message, a total and a list of MyNewBookList
 * entries. Each entry wraps a NewBookBean in ebookdata, alongside fields typed as Object. The list
 * starts empty and is public, so callers can add to it directly or replace it through setBooklist.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TYZoneBean implements Serializable{
	private int code;
	private String text; 
	private int total;
	public List<MyNewBookList> booklist=new ArrayList<MyNewBookList>();


	public List<MyNewBookList> getBooklist() {
		return booklist;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public int getTotal() {
		return total;
	}

	public void setBooklist(List<MyNewBookList> booklist) {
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

	/**
	 * MyNewBookList is a non-static inner class, so each entry keeps a reference to its enclosing
	 * TYZoneBean, and Java serialization of an entry also writes that outer bean. The Object
	 * fields accept any assigned value. ruid, recommendation and borrowing are public and have no
	 * accessors.
	 */
	public class MyNewBookList implements Serializable {
		private Object commentlist;
		public Object ruid;
		private Object recentlyread;
		private Object reservation;
		public Object recommendation;
		public Object borrowing;
		private Object error;
		public NewBookBean ebookdata;


		public Object getCommentlist() {
			return commentlist;
		}

		public NewBookBean getEbookdata() {
			return ebookdata;
		}

		public Object getError() {
			return error;
		}

		public Object getRecentlyread() {
			return recentlyread;
		}

		public Object getReservation() {
			return reservation;
		}

		public void setCommentlist(Object commentlist) {
			this.commentlist = commentlist;
		}

		public void setEbookdata(NewBookBean ebookdata) {
			this.ebookdata = ebookdata;
		}

		public void setError(Object error) {
			this.error = error;
		}

		public void setRecentlyread(Object recentlyread) {
			this.recentlyread = recentlyread;
		}

		public void setReservation(Object reservation) {
			this.reservation = reservation;
		}
	}
}
