/*
 * Holds one named item with an integer id, a cover URL and a file URL, plus a list of child items
 * of the same type, so items can nest into a tree. It is Comparable, but compareTo treats every
 * pair as equal, so a stable sort such as Collections.sort leaves the order unchanged.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewsBookList implements Serializable, Comparable<NewsBookList> {
	private int Id;
	private String Name;
	private String CoverUrl;
	private String FileUrl;
	/**
	 * Starts as an empty list, so getBooklist returns a non-null list until setBooklist replaces
	 * it, possibly with null.
	 */
	private List<NewsBookList>  booklist=new ArrayList<NewsBookList>();

	public List<NewsBookList> getBooklist() {
		return booklist;
	}

	public void setBooklist(List<NewsBookList> booklist) {
		this.booklist = booklist;
	}

	public String getCoverUrl() {
		return CoverUrl;
	}

	public String getFileUrl() {
		return FileUrl;
	}

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public void setCoverUrl(String coverUrl) {
		CoverUrl = coverUrl;
	}

	public void setFileUrl(String fileUrl) {
		FileUrl = fileUrl;
	}

	public void setId(int id) {
		Id = id;
	}

	public void setName(String name) {
		Name = name;
	}

	@Override
	public int compareTo(NewsBookList another) {
		return 0;
	}

	/**
	 * The nested booklist is left out of this text.
	 */
	@Override
	public String toString() {
		return "NewsBookList{" +
				"Id=" + Id +
				", Name='" + Name + '\'' +
				", CoverUrl='" + CoverUrl + '\'' +
				", FileUrl='" + FileUrl + '\'' +
				'}';
	}
}
