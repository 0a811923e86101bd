/*
 * Describes one book in a listing: its metadata, mostly as string fields, flags for shelf status,
 * purchase and selection, and an int state that follows a download through the WAITING to FAILURE
 * codes declared at the top. The state starts at CANCELLED and changes only through setState, so
 * callers compare getState() against those constants. Most data fields are public yet also have
 * getters and setters, so either path reads and writes the same values.
 */
package com.obrerio.book.bean;

import java.io.Serializable;

/**
 * 显示书本的实体类，并且各种状态标识
 *
 */
public class NewBookBean implements Serializable {

	/**
	 * 添加到下载队列但不能立即执行的标识
	 */
	public static final int WAITING = 0;
	
	/**
	 * 开始执行
	 */
	public static final int STARTED = 1;
	
	/**
	 * 正在进行
	 */
	public static final  int LOADING = 2;
	
	/**
	 * 取消 || 停止
	 */
	public static final int CANCELLED = 3;
	
	/**
	 * 下载成功
	 */
	public static final int SUCCESS = 4;
	
	/**
	 * 下载失败
	 */
	public static final int FAILURE = 5;
	
	/**
	 * 该书的作者
	 */
	public String author;
	/**
	 * 书的ISBN
	 */
	public String isbn;
	/**
	 * 出版社
	 */
	public String press;
	/**
	 * 出版日期
	 */
	public String publishdate;
	/**
	 * 排名
	 */
	public String rank;
	/**
	 * 简介
	 */
	public String introduce;
	/**
	 * Kept as a string like the other counts, so callers must parse it before doing arithmetic.
	 */
	public String downloadcount;
	public String bookid;
	/**
	 * 书名
	 */
	public String bookname;
	/**
	 * 书的封面图片URL
	 */
	public String pic;

	/**
	 * 文件大小, 以M 或者 K 为单位
	 */
	public String filesize;
	/**
	 * 上架标志（false 为已下架），见 isUnShelve()
	 */
	public boolean sjflag;
	public int TryPageNo;
	public String SingleInfoTime;
	public String SingleInfoOrder;
	/**
	 * 评论数
	 */
	public String recommendationcount;
	public boolean ifbuy;

	/**
	 * Private, so only setAddtoShelf changes it; starts false.
	 */
	private boolean isAddtoShelf = false;

	/**
	 * 当前书籍的状态，默认为CANCELLED
	 */
	private int state = CANCELLED;
	
	public String getAuthor() {
		return this.author;
	}

	public String getBookid() {
		return this.bookid;
	}

	public String getBookname() {
		return this.bookname;
	}

	public String getDownloadcount() {
		return this.downloadcount;
	}

	public String getFilesize() {
		return this.filesize;
	}

	public boolean getIfbuy() {
		return this.ifbuy;
	}

	public String getIntroduce() {
		return this.introduce;
	}

	public String getIsbn() {
		return this.isbn;
	}

	public String getPic() {
		return this.pic;
	}

	public String getPress() {
		return this.press;
	}

	public String getPublishdate() {
		return this.publishdate;
	}

	public String getRank() {
		return this.rank;
	}

	public String getRecommendationcount() {
		return this.recommendationcount;
	}

	public String getSingleInfoOrder() {
		return this.SingleInfoOrder;
	}

	public String getSingleInfoTime() {
		return this.SingleInfoTime;
	}

	public boolean getSjflag() {
		return this.sjflag;
	}

	public int getState() {
		return this.state;
	}

	public int getTryPageNo() {
		return this.TryPageNo;
	}

	public boolean isAddtoShelf() {
		return isAddtoShelf;
	}

	/**
	 * Both type checks return false for every instance whatever the fields hold, so code branching
	 * on them always takes the false path.
	 */
	public boolean isEbook() {
		return false;
	}

	public boolean isPaper() {
		return false;
	}

	/**
	 * Selection flag for list screens; public like the data fields and also reachable through
	 * isSelect() and setSelect().
	 */
	public boolean isSelect = false;

	public boolean isSelect() {
		return this.isSelect;
	}

	/**
	 * isUnShelve() is true when the book is off sale, the opposite of getSjflag().
	 */
	public boolean isUnShelve() {
		// A new bean has sjflag false, so it reports unshelved until setSjflag(true) is called.
		return !this.sjflag;
	}

	public void setAddtoShelf(boolean isAddtoShelf) {
		this.isAddtoShelf = isAddtoShelf;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setDownloadcount(String downloadcount) {
		this.downloadcount = downloadcount;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public void setIfbuy(boolean ifbuy) {
		this.ifbuy = ifbuy;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setPress(String press) {
		this.press = press;
	}

	public void setPublishdate(String publishdate) {
		this.publishdate = publishdate;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public void setRecommendationcount(String recommendationcount) {
		this.recommendationcount = recommendationcount;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setSingleInfoOrder(String singleInfoOrder) {
		this.SingleInfoOrder = singleInfoOrder;
	}

	public void setSingleInfoTime(String singleInfoTime) {
		this.SingleInfoTime = singleInfoTime;
	}

	public void setSjflag(boolean sjflag) {
		this.sjflag = sjflag;
	}

	/**
	 * No range check: any int is stored as given, including values outside the six constants.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void setTryPageNo(int tryPageNo) {
		this.TryPageNo = tryPageNo;
	}

	/**
	 * Covers the metadata and flags but leaves out TryPageNo, the SingleInfo fields, state,
	 * isAddtoShelf and isSelect.
	 */
	public String toString() {
		return "NewBookBean [bookid=" + this.bookid + ", bookname="
				+ this.bookname + ", author=" + this.author + ", isbn="
				+ this.isbn + ", press=" + this.press + ", publishdate="
				+ this.publishdate + ", rank=" + this.rank + ", introduce="
				+ this.introduce + ", downloadcoun=" + this.downloadcount
				+ ", pic=" + this.pic + ", filesize=" + this.filesize
				+ ", sjflag=" + this.sjflag + ", recommendationcount ="
				+ this.recommendationcount + ", ifbuy=" + this.ifbuy + "]";
	}

}
