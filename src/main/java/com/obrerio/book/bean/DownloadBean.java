/*
 * Carries the download address and page counts for a book, along with read hours, the trial start
 * page and flags. Values are set once in a constructor and read through getters or the public
 * fields.
 */
package com.obrerio.book.bean;

/**
 * 借阅、试读、预装时服务器给出的下载信息
 */
public class DownloadBean {

	private boolean streamingReadFlag;
	private String url;
	public int TotalPageCount;
	public int TrialPageCount;
	private int readhour;
	private int trialStartPage;
	public boolean pda;
	public int limitcount;

	/**
	 * @param borrow 借阅时为true，试读、预装时为false
	 */
	public DownloadBean(boolean streamingReadFlag, String url, boolean borrow, int totalPageCount,
			int trialPageCount, int readhour, int trialStartPage, boolean pda) {
		this.streamingReadFlag = streamingReadFlag;
		this.url = url;
		// TotalPageCount, TrialPageCount and pda are public fields. Of these, only TotalPageCount
		// also has a getter.
		TotalPageCount = totalPageCount;
		TrialPageCount = trialPageCount;
		this.readhour = readhour;
		this.trialStartPage = trialStartPage;
		this.pda = pda;
	}

	public DownloadBean(boolean streamingReadFlag, String url, boolean borrow, int totalPageCount,
			int trialPageCount, int readhour, int trialStartPage, boolean pda, int limitcount) {
		// Same as the eight-argument form plus limitcount, which stays 0 when the other form is
		// used.
		this(streamingReadFlag, url, borrow, totalPageCount, trialPageCount, readhour, trialStartPage, pda);
		this.limitcount = limitcount;
	}

	public int getReadhour() {
		return readhour;
	}

	public int getTotalPageCount() {
		return TotalPageCount;
	}

	public int getTrialStartPage() {
		return trialStartPage;
	}

	public String getUrl() {
		return url;
	}

	public boolean isStreamingReadFlag() {
		return streamingReadFlag;
	}
}
