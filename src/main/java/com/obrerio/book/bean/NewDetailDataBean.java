/*
 * Holds the per-book permission and reading-progress flags of a detail response. The flags are
 * Boolean wrappers, so each can be true, false or null when absent, while readpage and readmaxpara
 * are ints that default to 0. Extra named values go into a map through setAdditionalProperties,
 * one entry at a time, replacing any earlier value under the same name.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NewDetailDataBean implements Serializable {

	
	public Boolean allowborrow;
	public Boolean allowreserve;
	public Boolean alreadyborrow;
	public Boolean allowpurchase;
	public Boolean streamingReadFlag;
	/**
	 * Has no getter or setter and is reached only through the public field; toString() prints it.
	 */
	public Boolean pda;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	public int readpage;
	public int readmaxpara;

	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	public Boolean getAllowborrow() {
		return this.allowborrow;
	}

	public Boolean getAllowpurchase() {
		return this.allowpurchase;
	}

	public Boolean getAllowreserve() {
		return this.allowreserve;
	}

	public Boolean getAlreadyborrow() {
		return this.alreadyborrow;
	}

	public int getReadmaxpara() {
		return this.readmaxpara;
	}

	public int getReadpage() {
		return this.readpage;
	}

	/**
	 * Reads streamingReadFlag despite the different capitalisation of the accessor name; the
	 * result can be null.
	 */
	public Boolean getStreamingreadflag() {
		return this.streamingReadFlag;
	}

	/**
	 * Returns alreadyborrow unboxed to a primitive, so that field must be non-null before the
	 * call, since unboxing null throws NullPointerException.
	 */
	public boolean isallReadBook() {
		return this.alreadyborrow;
	}

	public void setAdditionalProperties(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	public void setAllowborrow(Boolean allowborrow) {
		this.allowborrow = allowborrow;
	}

	public void setAllowpurchase(Boolean allowpurchase) {
		this.allowpurchase = allowpurchase;
	}

	public void setAllowreserve(Boolean allowreserve) {
		this.allowreserve = allowreserve;
	}

	public void setAlreadyborrow(Boolean alreadyborrow) {
		this.alreadyborrow = alreadyborrow;
	}

	public void setReadmaxpara(int readmaxpara) {
		this.readmaxpara = readmaxpara;
	}

	public void setReadpage(int readpage) {
		this.readpage = readpage;
	}

	public void setStreamingreadflag(Boolean streamingReadFlag) {
		this.streamingReadFlag = streamingReadFlag;
	}

	public String toString() {
		return "NewDetailDataBean [allowborrow=" + this.allowborrow
				+ ", allowreserve=" + this.allowreserve + ", alreadyborrow="
				+ this.alreadyborrow + ", allowpurchase=" + this.allowpurchase
				+ ", streamingReadFlag=" + this.streamingReadFlag + ", pda="
				+ this.pda + ", readpage=" + this.readpage + ", readmaxpara="
				+ this.readmaxpara + ", additionalProperties="
				+ this.additionalProperties + "]";
	}
}
