/*
 * Holds one shelf book as a serializable record. It can be filled from a full database row or from
 * the few values known when a book is first added. compareTo reads the static COMPARE_TYPE on
 * every call, so one global setting decides the order of every Book list sorted afterwards. The
 * download handler and the selection flag exist only in memory: the handler is skipped by
 * serialization, and neither one is a constructor argument.
 */
package com.obrerio.book.bean;

import com.lidroid.xutils.http.HttpHandler;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.io.Serializable;

/**
 * 书架上的一本书，对应数据库book表的一行
 */
public class Book implements Serializable, Comparable<Book> {

	/**
	 * 排序方式：0按书名，1按时间，2按剩余时间
	 */
	public static int COMPARE_TYPE = 1;

	/**
	 * Stays 0 for books built with the no-argument or the short constructor until set_id is
	 * called.
	 */
	public int _id;
	private String bookpath;
	private int booktype;
	private int currentpage;
	/**
	 * Sort key for the default order, in which larger values come first.
	 */
	private int time;
	private String baseurl;
	private String bookid;
	public String bookname;
	private int totalpagecount;
	private boolean islimit;
	private int limitstart;
	private int limitcount;
	private String user;
	private int readHour;
	private String author;
	private long addtime;
	private String pic;
	private int sjflag;
	private int progress;
	/**
	 * 0等待，1开始，2下载中，3暂停，4完成，5失败
	 */
	private int state;
	public int pda;
	private boolean showReBorrow;
	private boolean unRead;
	private boolean alreadyborrow;
	private boolean isSelect;
	/**
	 * 下载句柄不能序列化，随Intent传递时不带
	 */
	private transient HttpHandler<File> handler;

	/**
	 * Leaves every field at its default: null strings, zero numbers and false flags.
	 */
	public Book() {
	}

	/**
	 * 参数顺序与数据库book表的列顺序相同
	 */
	public Book(int _id, String bookpath, int booktype, int currentpage, int time, String baseurl, String bookid,
			String bookname, int totalpagecount, boolean islimit, int limitstart, int limitcount, String user,
			int readHour, String author, long addtime, String pic, int sjflag, int progress, int state, int pda,
			boolean showReBorrow, boolean unRead) {
		this._id = _id;
		this.bookpath = bookpath;
		this.booktype = booktype;
		this.currentpage = currentpage;
		this.time = time;
		this.baseurl = baseurl;
		this.bookid = bookid;
		this.bookname = bookname;
		this.totalpagecount = totalpagecount;
		this.islimit = islimit;
		this.limitstart = limitstart;
		this.limitcount = limitcount;
		this.user = user;
		this.readHour = readHour;
		this.author = author;
		this.addtime = addtime;
		this.pic = pic;
		this.sjflag = sjflag;
		this.progress = progress;
		this.state = state;
		this.pda = pda;
		this.showReBorrow = showReBorrow;
		this.unRead = unRead;
	}

	/**
	 * Used for a newly added book. Fields not passed, such as _id, state, progress and islimit,
	 * stay 0 or false, so isBorrowBook then depends only on booktype.
	 */
	public Book(String bookid, String bookpath, int booktype, int time, String bookname, int currentpage, String user) {
		this.bookid = bookid;
		this.bookpath = bookpath;
		this.booktype = booktype;
		this.time = time;
		this.bookname = bookname;
		this.currentpage = currentpage;
		this.user = user;
	}

	/**
	 * 按书名拼音升序，按时间由近到远，按剩余时间由少到多
	 */
	@Override
	public int compareTo(Book another) {
		// Any COMPARE_TYPE other than 0 and 2 uses the time order, so the initial value 1 and any
		// unknown value behave the same.
		switch (COMPARE_TYPE) {
		case 0:
			// Both names are converted on every comparison. The resulting pinyin strings are
			// compared by String.compareTo, which orders by UTF-16 code units, not by locale
			// collation.
			return MyApp.getStringPinYin(bookname).compareTo(MyApp.getStringPinYin(another.bookname));
		case 2:
			return Integer.compare(readHour, another.readHour);
		default:
			// The arguments are swapped to put newer books first. For this.time 200 and
			// another.time 100, compare(100, 200) gives -1, so this book sorts first.
			// Integer.compare also avoids the overflow a subtraction could hit.
			return Integer.compare(another.time, time);
		}
	}

	/**
	 * 是否可以归还：借阅下载的图书（2版式、7流式），不是试读
	 */
	public boolean isBorrowBook() {
		// For example, booktype 7 with islimit false gives true, the same book with islimit true
		// gives false, and booktype 1 gives false whatever islimit is.
		return (booktype == 2 || booktype == 7) && !islimit;
	}

	/**
	 * Returns the same islimit flag that isBorrowBook reads.
	 */
	public boolean Islimit() {
		return islimit;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public boolean isShowReBorrow() {
		return showReBorrow;
	}

	public boolean isUnRead() {
		return unRead;
	}

	public long getAddtime() {
		return addtime;
	}

	public String getAuthor() {
		return author;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public String getBookid() {
		return bookid;
	}

	public String getBookname() {
		return bookname;
	}

	public String getBookpath() {
		return bookpath;
	}

	public int getBooktype() {
		return booktype;
	}

	public int getCurrentpage() {
		return currentpage;
	}

	/**
	 * Returns null for a Book rebuilt from serialization, because the field is transient, and also
	 * until setHandler is called. Check for null before using it.
	 */
	public HttpHandler<File> getHandler() {
		return handler;
	}

	public int getLimitcount() {
		return limitcount;
	}

	public int getLimitstart() {
		return limitstart;
	}

	public String getPic() {
		return pic;
	}

	public int getProgress() {
		return progress;
	}

	public int getReadHOur() {
		return readHour;
	}

	public int getSjflag() {
		return sjflag;
	}

	public int getState() {
		return state;
	}

	public int getTime() {
		return time;
	}

	public int getTotalpagecount() {
		return totalpagecount;
	}

	public String getUser() {
		return user;
	}

	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}

	public void setAlreadyborrow(boolean alreadyborrow) {
		this.alreadyborrow = alreadyborrow;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setBookpath(String bookpath) {
		this.bookpath = bookpath;
	}

	public void setBooktype(int booktype) {
		this.booktype = booktype;
	}

	public void setCurrentpage(int currentpage) {
		this.currentpage = currentpage;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public void setIslimit(boolean islimit) {
		this.islimit = islimit;
	}

	public void setLimitcount(int limitcount) {
		this.limitcount = limitcount;
	}

	public void setLimitstart(int limitstart) {
		this.limitstart = limitstart;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setReadHOur(int readHour) {
		this.readHour = readHour;
	}

	/**
	 * No constructor sets this flag, so every new Book starts unselected.
	 */
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setShowReBorrow(boolean showReBorrow) {
		this.showReBorrow = showReBorrow;
	}

	public void setSjflag(int sjflag) {
		this.sjflag = sjflag;
	}

	/**
	 * The value is stored as given; nothing here checks that it is one of the codes 0 to 5.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setTotalpagecount(int totalpagecount) {
		this.totalpagecount = totalpagecount;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
}
