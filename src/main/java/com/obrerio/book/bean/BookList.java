/*
 * Response model for the personal lists: a total count plus one entry per item, each holding its
 * record id, the book data and borrow details.
 */
package com.obrerio.book.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人列表（书架、借阅、收藏、推荐、预约、评论、纠错）返回的数据
 */
public class BookList {

	private int total;
	/**
	 * Starts as an empty list, so it is never null unless null is set or assigned later.
	 */
	public List<NewBookList> booklist = new ArrayList<NewBookList>();

	public List<NewBookList> getBooklist() {
		return booklist;
	}

	public int getTotal() {
		return total;
	}

	public void setBooklist(List<NewBookList> booklist) {
		this.booklist = booklist;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public static class NewBookList {
		/**
		 * 记录ID，删除收藏、借阅记录、推荐时使用
		 */
		public String ruid;
		public NewBookBean ebookdata;
		public Borrowing borrowing;

		public NewBookBean getEbookdata() {
			return ebookdata;
		}
	}

	/**
	 * 借阅信息：ReadType、Renewtime、Extime、Returntime
	 */
	public static class Borrowing extends NewEBookDataBean {

		/**
		 * 借阅图书（全本阅读）
		 */
		public boolean isBorrowBook() {
			// Calling equals on the constant means a null ReadType gives false instead of
			// throwing. Only the exact uppercase "ALL" counts.
			return "ALL".equals(ReadType);
		}

		/**
		 * 试读图书（部分页数）
		 */
		public boolean isPartBook() {
			// As above, only the exact "PART" counts.
			return "PART".equals(ReadType);
		}
	}
}
