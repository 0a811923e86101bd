/*
 * Gathers the parts of a book's detail: the e-book data, the detail flags, a catalog list, a
 * comment list, a map of extra named values, a score and a read time in seconds. Every object
 * field starts as an empty instance, so getters return non-null values unless a setter replaces
 * one with null. Score and ReadSeconds are public primitives that read 0 until set.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewBookInfoBean implements Serializable {

	public NewEBookDataBean ebookdata = new NewEBookDataBean();
	private NewDetailDataBean detaildata = new NewDetailDataBean();
	/**
	 * Typed as Object, so readers must cast each entry themselves.
	 */
	private List<Object> cataloglist = new ArrayList<Object>();
	private List<NewCommentBean> commentlist = new ArrayList<NewCommentBean>();
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	public float Score;
	public int ReadSeconds;

	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	public List<Object> getCataloglist() {
		return this.cataloglist;
	}

	public List<NewCommentBean> getCommentlist() {
		return this.commentlist;
	}

	public NewDetailDataBean getDetaildata() {
		return this.detaildata;
	}

	public NewEBookDataBean getEbookdata() {
		return this.ebookdata;
	}

	public int getReadSeconds() {
		return this.ReadSeconds;
	}

	public float getScore() {
		return this.Score;
	}

	/**
	 * Adds or replaces one entry rather than swapping the map: two calls with the same name keep
	 * only the second value.
	 */
	public void setAdditionalProperties(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	public void setCataloglist(List<Object> cataloglist) {
		this.cataloglist = cataloglist;
	}

	public void setCommentlist(List<NewCommentBean> commentlist) {
		this.commentlist = commentlist;
	}

	public void setDetaildata(NewDetailDataBean detaildata) {
		this.detaildata = detaildata;
	}

	public void setEbookdata(NewEBookDataBean ebookdata) {
		this.ebookdata = ebookdata;
	}

	public void setReadSeconds(int readSeconds) {
		this.ReadSeconds = readSeconds;
	}

	public void setScore(float score) {
		this.Score = score;
	}
	/**
	 * Delegates to each part's own toString(), so the output is only as detailed as those are.
	 */
	public String toString() {
		return "NewBookInfoBean [ebookdata=" + this.ebookdata + ", detaildata="
				+ this.detaildata + ", cataloglist=" + this.cataloglist
				+ ", commentlist=" + this.commentlist
				+ ", additionalProperties=" + this.additionalProperties
				+ ", Score=" + this.Score + ", ReadSeconds=" + this.ReadSeconds
				+ "]";
	}
}
