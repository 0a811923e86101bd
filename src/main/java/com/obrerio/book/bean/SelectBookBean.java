/*
 * Holds a response with a code, a text message, a total and a list of BookList entries. Each entry
 * carries public book fields, including the ifbuy and sjflag booleans.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectBookBean implements Serializable {

	public String code;
	public String text;
	public int total;
	/**
	 * BookList is a non-static inner class, so each instance needs an enclosing SelectBookBean to
	 * be created, and it serializes along with that outer object.
	 */
	public class BookList  implements Serializable{
		public String bookid;
		public String bookname;
		public String author;
		public String press;
		public String filesize;
		public String downloadcount;
		public boolean ifbuy;
		public boolean sjflag;
		public String introduce;
		public String publishdate;
		public String pic;
		public String isbn;
		public String rank;
	}
	public List<BookList>  booklist=new ArrayList<BookList>();
	public List<BookList> getBooklist() {
		return booklist;
	}
	public void setBooklist(List<BookList> booklist) {
		this.booklist = booklist;
	}
}
