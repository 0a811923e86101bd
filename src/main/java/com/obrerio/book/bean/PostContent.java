/*
 * Carries one text note for a post request: its page and part position, the note content of type
 * T, the selected text, a rectangle string and a type, plus a creation time. No constructor or
 * setter sets the creation time. It is filled only when getCreateTime is called, which stamps the
 * current time. Until that first call, toString shows CreateTime as null, and each later call
 * overwrites the value.
 */
package com.obrerio.book.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下划线笔记Post请求负载内容
 * <p>
 * 注意:此处没有序列化哟!!!!!!
 * <p>
 * {"PageNo":1,"PartNo":1,"PartPage":1,"NoteContent":"abcdefg1234567","NoteText":"here
 * are 「 characters」","NoteRect":"0.3821,0.0574,0.5574,0.07;0.3821,0.0617,0.6059,0.07","Type":"aaaa"},
 */
public class PostContent<T> {
	private int PageNo;
	private int PartNo;
	private int PartPage;
	private T NoteContent;
	private String NoteText;
	private String NoteRect;
	private String Type;
	private String CreateTime;

	public PostContent() {
		super();
	}

	/**
	 * Sets every field except CreateTime.
	 */
	public PostContent(int pageNo, int partNo, int partPage,
			T noteContent, String noteText, String noteRect,
			String type) {
		super();
		PageNo = pageNo;
		PartNo = partNo;
		PartPage = partPage;
		NoteContent = noteContent;
		NoteText = noteText;
		NoteRect = noteRect;
		Type = type;
	}

	/**
	 * Formats the current time with the pattern yyyy-MM-dd HH:mm:ss on a 24-hour clock, stores it
	 * in CreateTime as a side effect and returns it. A new SimpleDateFormat is built on each call,
	 * so no formatter is shared between calls or threads.
	 */
	public String getCreateTime() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
		Date date = new Date();
		this.CreateTime = formatter.format(date);
		return CreateTime;
	}

	public T getNoteContent() {
		return NoteContent;
	}

	public String getNoteRect() {
		return NoteRect;
	}

	public String getNoteText() {
		return NoteText;
	}

	public int getPageNo() {
		return PageNo;
	}

	public int getPartNo() {
		return PartNo;
	}

	public int getPartPage() {
		return PartPage;
	}

	public String getType() {
		return Type;
	}

	public void setNoteContent(T noteContent) {
		NoteContent = noteContent;
	}

	public void setNoteRect(String noteRect) {
		NoteRect = noteRect;
	}

	public void setNoteText(String noteText) {
		NoteText = noteText;
	}

	public void setPageNo(int pageNo) {
		PageNo = pageNo;
	}

	public void setPartNo(int partNo) {
		PartNo = partNo;
	}

	public void setPartPage(int partPage) {
		PartPage = partPage;
	}

	public void setType(String type) {
		Type = type;
	}

	@Override
	public String toString() {
		return "PostContent [PageNo=" + PageNo + ", PartNo=" + PartNo
				+ ", PartPage=" + PartPage + ", NoteContent=" + NoteContent
				+ ", NoteText=" + NoteText + ", NoteRect=" + NoteRect
				+ ", Type=" + Type + ", CreateTime=" + CreateTime + "]";
	}

}
