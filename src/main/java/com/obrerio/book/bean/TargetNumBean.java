/*
 * Holds a text range as a start position and an end position, each given as a paragraph number and
 * a character number. All four values are public and set by the single constructor.
 */
package com.obrerio.book.bean;

public class TargetNumBean {
	public int startParagraph;
	public int startChar;
	public int endParagraph;
	public int endChar;
	public TargetNumBean(int startParagraph,int startChar,int endParagraph,int endChar){
		this.startParagraph=startParagraph;
		this.startChar=startChar;
		this.endParagraph=endParagraph;
		this.endChar=endChar;
	}
}
