package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 书籍实体类
 * 字段只做赋值使用，实际使用均通过对应方法
 */
public class NewEBookDataBean implements Serializable{

	/**
	 * Several fields are public and also have accessors. Both paths reach the same field, and no
	 * getter or setter changes the value on the way.
	 */
	private String author;
	private String bookid;
	private String bookname;
	private String downloadcount;
	private String filesize;
	private String introduce;
	private String isbn;
	private String pic;
	private String press;
	private String publishdate;
	public String rank;
	public Boolean ifbuy;//是否已经购买
	/**
	 * Created with the instance and never reassigned in this class, so it is never null.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	public String SingleInfoOrder;
	public String SingleInfoTime;
	public String Renewtime;
	public String Returntime;
	public String Extime;
	/**
	 * 是否选中状态
	 * 如果对应该书籍已经被选中为true
	 * 否则为false
	 */
	public boolean isSelect=false;
	/**
	 * TryPageNo and RemainingSeconds are 0 until set.
	 */
	public int TryPageNo;
	public String ReadType;
	public int RemainingSeconds;
	public Boolean sjflag;
	private boolean isAddtoShelf=false;//默认没有添加到bookshel

	public NewEBookDataBean() {
	}

	/**
	 * 附加属性
	 * @return
	 */
	public Map<String, Object> getAdditionalProperties() {
		// Returns the live map, not a copy. Changes made by the caller show up in this bean.
		return this.additionalProperties;
	}
    /**
     * 作者
     * @return
     */
	public String getAuthor() {
		return author;
	}
    /**
     * 书籍ID
     * @return
     */
	public String getBookid() {
		return bookid;
	}
    /**
     * 书名
     * @return
     */
	public String getBookname() {
		return bookname;
	}
    /**
     * 下载数
     * @return
     */
	public String getDownloadcount() {
		return downloadcount;
	}
    /**
     * 过期时间
     * @return
     */
	public String getExtime() {
		return Extime;
	}
    /**
     * 文件大小
     * @return
     */
	public String getFilesize() {
		return filesize;
	}
    /**
     * 此书是否已购买
     * @return
     */
	public Boolean getIfbuy() {
		// Can return null when nothing was set, because the field is a boxed Boolean. Unboxing
		// that null into a boolean throws.
		return ifbuy;
	}
    /**
     * 书籍简介
     * @return
     */
	public String getIntroduce() {
		return introduce;
	}
    /**
     * ISBN
     * @return
     */
	public String getIsbn() {
		return isbn;
	}
    /**
     * 图片地址,书籍封面图片的URL
     * @return
     */
	public String getPic() {
		return pic;
	}
    /**
     * 出版社
     */
	public String getPress() {
		return press;
	}
    /**
     * 出版时间
     * @return
     */
	public String getPublishdate() {
		return publishdate;
	}
    /**
     * 排名
     * @return
     */
	public String getRank() {
		return rank;
	}
    /**
     * 有三种：<p>
     *     ALL：是全本阅读可以直接读<p>
     * PART：是部分页数<p>
     * TERM：是要看是否过期决定是否可以读<p>
     * @return
     */
	public String getReadType() {
		return ReadType;
	}
    /**
     * 剩余秒数
     * @return
     */
	public int getRemainingSeconds() {
		return RemainingSeconds;
	}
    /**
     * 续借时间
     * @return
     */
	public String getRenewtime() {
		return Renewtime;
	}
    /**
     * 还书时间
     * @return
     */
	public String getReturntime() {
		return Returntime;
	}
    /**
     * 移动端行为记录，标识是否单独下载
     * @return
     */
	public String getSingleInfoOrder() {
		return SingleInfoOrder;
	}
    /**
     * 移动端行为记录，标识下载时间
     * @return
     */
	public String getSingleInfoTime() {
		return SingleInfoTime;
	}
    /**
     * 是否上架，true表示上架，false表示下架<p>
     * flase为下架，要提示“此书籍已下架”
     * @return
     */
	public Boolean getSjflag() {
		// Can return null when nothing was set, because sjflag is a boxed Boolean.
		return sjflag;
	}
    /**
     * 试读页数
     * @return
     */
	public int getTryPageNo() {
		return TryPageNo;
	}
	
	/**
	 * 是否已经添加到bookshelf
	 * @return
	 */
	public boolean isAddtoShelf() {
		return isAddtoShelf;
	}

	/**
	 * 是否是电子书，固定返回false
	 * @return
	 */
	public boolean isEbook(){
		// Always false; no field affects the result.
		return false;
	}
	/**
	 * Always false, like isEbook; no field affects the result.
	 */
	public boolean isPaper(){
		return false;
	}

	/**
	 * 按是否借阅设置阅读类型，借的书为ALL，否则为PART；总是返回true
	 * @param b
	 * @return
	 */
	public boolean isBorrowBook(boolean b) {
		// Overwrites any ReadType set earlier, so "TERM" becomes "ALL" or "PART" here. The return
		// value is always true and tells the caller nothing.
		if(b)//是借的书
		{
			ReadType="ALL";
		}
		else
		{
			ReadType="PART";
		}
		if(ReadType!=null && ReadType.equals("ALL"))//全本阅读，直接可以读
		{

		}
		return true;
	}

	/**
	 * 是否已下架：上架标志sjflag为false时返回true，未设置时为false
	 * @return
	 */
	public boolean isUnShelve(){
		return Boolean.FALSE.equals(sjflag);
	}

	/**
	 * 是否已被选中
	 * @return true表示已经选中，false表示还未选中
	 */
	public boolean isSelect(){
		return isSelect;
	}

	/**
	 * A repeated key replaces the earlier value, as HashMap.put does.
	 */
	public void setAdditionalProperties(String key, Object obj) {
		this.additionalProperties.put(key, obj);
	}

	/**
	 * 设置是否已添加到bookshelf
	 * @param addtoshelf
	 */
	public void setAddtoShelf(boolean addtoshelf) {
		isAddtoShelf = addtoshelf;
	}

	/**
	 * 作者
	 * @param str
	 */
	public void setAuthor(String str) {
		this.author = str;
	}
	/**
	 * 书籍ID
	 * @param str
	 */
	public void setBookid(String str) {
		this.bookid = str;
	}
	/**
	 * 书名
	 * @param str
	 */
	public void setBookname(String str) {
		this.bookname = str;
	}
	/**
	 * 下载数
	 * @param str
	 */
	public void setDownloadcount(String str) {
		this.downloadcount = str;
	}

	/**
	 * 过期时间
	 * @param str
	 */
	public void setExtime(String str) {
		this.Extime=str;
	}
	/**
	 * 文件大小
	 * @param str
	 */
	public void setFilesize(String str) {
		this.filesize = str;
	}

	public void setIfbuy(Boolean ifbuy) {
		this.ifbuy = ifbuy;
	}

	/**
	 * 书籍简介
	 * @param str
	 */
	public void setIntroduce(String str) {
		this.introduce = str;
	}
	/**
	 * ISBN
	 * @param str
	 */
	public void setIsbn(String str) {
		this.isbn = str;
	}
	/**
	 * 图片地址
	 * @param str
	 */
	public void setPic(String str) {
		this.pic = str;
	}

	/**
	 * 出版社
	 * @param str
	 */
	public void setPress(String str) {
		this.press = str;
	}
	/**
	 * 出版时间
	 * @param str
	 */
	public void setPublishdate(String str) {
		this.publishdate = str;
	}
	/**
	 * 排名
	 * @param str
	 */
	public void setRank(String str) {
		this.rank = str;
	}

	/**
	 * 三种类型“ALL,PART,TERM”,分别表示<p>
	 * 全本阅读/部分阅读/是要看过期决定是否可以阅读<p>
	 * @param readType
	 */
	public void setReadType(String readType) {
		// Stored without checking against ALL, PART or TERM; any string, including null, is kept.
		this.ReadType = readType;
	}
    /**
     * 剩余过期时间，单位秒，待确认
     * @param remainingSeconds
     */
    public void setRemainingSeconds(int remainingSeconds) {
        RemainingSeconds = remainingSeconds;
    }
	/**
	 * 续借时间
	 * @param str
	 */
	public void setRenewtime(String str) {
		this.Renewtime = str;
	}
	/**
	 * 还书时间
	 * @param str
	 */
	public void setReturntime(String str) {
		this.Returntime = str;
	}

    /**
     * 设置是否选中
     * @param isselect
     */
    public void setSelect(boolean isselect){
        this.isSelect=isselect;
    }
	/**
	 * 行为记录，是否单独下载
	 * @param str
	 */
	public void setSingleInfoOrder(String str) {
		this.SingleInfoOrder = str;
	}
	/**
	 * 行为记录，下载时间
	 * @param str
	 */
	public void setSingleInfoTime(String str) {
		this.SingleInfoTime = str;
	}

	/**
	 * 设置是否上架,true表示上架,false表示下架<p>
	 * flase为下架,要提示“此书籍已下架”
	 * @param str
	 */
	public void setSjflag(Boolean str) {
		
		this.sjflag = str;
	}

	/**
	 * 可试读的页数
	 * @param tryPageNo
	 */
    public void setTryPageNo(int tryPageNo) {
        TryPageNo = tryPageNo;
    }
}
