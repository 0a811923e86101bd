/*
 * Builds Book records for downloaded or borrowed books and stores them through MyBooksManager.
 * Each constructor fills a different subset of fields, and each add method reads only some of
 * them. addBorrowBook needs the DownloadBean and NewEBookDataBean pair, while addDubaojiBook and
 * addDubaojiCXBFBook need a header Bundle. addPreInstallBook needs the DownloadBean and Book pair.
 * Every add method returns the stored Book, or null when MyBooksManager.addBook reports failure.
 */
package com.obrerio.book.pdf;

import android.content.Context;
import android.os.Bundle;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.DownloadBean;
import com.obrerio.book.bean.NewEBookDataBean;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.MyApp;

import java.io.File;

/**用于下载，添加相关的借阅书籍到数据库*/
public class DownloadHttpUtil extends HttpUtils {
	/**网络下载地址主目录*/
	private final String loadBaseUrl;
	/**
	 * Starts as the cache path from MyApp and is the root for book file paths; addBorrowBook
	 * extends it in place.
	 */
	private String saveBasePath;
	private final String bookid;//图书的id
	private String pic;//图书封面
	private Bundle headerBundle;//若不是申请借阅机板式图，则需要辅助数据
	/**申请到的下载信息*/
	private DownloadBean downloadbean;
	/**下载到SD卡的主目录*/
	private String saveForder;
	private Book book;
	private NewEBookDataBean newebookdata;
	private String bookname;
	
	/**
	 * Takes the URL from the "title" key and the id from "BookId". The Bundle is kept for the
	 * later name and page-count lookups.
	 */
	public DownloadHttpUtil(Bundle header){//若不是申请借阅机板式图，则需要header内一些相关的数据～，
		loadBaseUrl =header.getString("title");
		bookid = header.getString("BookId");
		saveForder = MyApp.getMyCatchPath();
		saveBasePath = saveForder;
		headerBundle=header;
	}
	
	
	public DownloadHttpUtil(DownloadBean downloadbean,NewEBookDataBean ebookData){
		this.downloadbean = downloadbean;
		newebookdata = ebookData;
		loadBaseUrl =downloadbean.getUrl();
		bookid = newebookdata.getBookid();
		saveForder = MyApp.getMyCatchPath();
		saveBasePath = saveForder;
	}
	
	
	
	public DownloadHttpUtil(String fullbaseurl,Bundle header){//若不是申请借阅机板式图，则需要header内一些相关的数据～，
		loadBaseUrl =fullbaseurl;
		// The id is the text after the last '=', so "...?id=123" gives "123". With no '=' the
		// index is -1 and the whole URL becomes the id.
		bookid = fullbaseurl.substring(fullbaseurl.lastIndexOf('=')+1);
		saveForder = MyApp.getMyCatchPath();
		saveBasePath = saveForder;
		headerBundle=header;
	}
	
	/**
	 * Keeps the cover and name from the given Book, which addPreInstallBook reads.
	 */
	public DownloadHttpUtil(DownloadBean downloadbean,Book book){
		this.downloadbean = downloadbean;
		this.book = book;
		loadBaseUrl =downloadbean.getUrl();
		bookid = book.getBookid();
		pic = book.getPic();
		saveForder = MyApp.getMyCatchPath();
		bookname=book.getBookname();
		saveBasePath = saveForder;
	}
	
	/**
	 * @param isVoice 是否是语音书
	 */
	public  Book addBorrowBook(Context context,BookDao bookDao,boolean isVoice){
		
		book = new Book();
		String user = MyApp.getUserName();
		book.setAuthor(newebookdata.getAuthor());
		book.setUser(user);
		// Reading hours are one less than the value in the DownloadBean.
		book.setReadHOur(downloadbean.getReadhour() - 1);
		book.setBaseurl(downloadbean.getUrl());
		book.setBookid(bookid);
		book.setPic(newebookdata.getPic());
		book.setBookname(newebookdata.getBookname());
		book.setAddtime(System.currentTimeMillis());
		
		// 借阅的图书能够再借阅，标识一下
		book.setShowReBorrow(true);
		
		// 如果是借阅图书，并且不是无版权图书（既有声，也有bookinfo），就是限制包图书
		book.setIslimit(!newebookdata.isBorrowBook(isVoice));
		
		// Type code is 8 for limited streaming, 7 for other streaming and 2 for non-streaming. A
		// streaming book whose isBorrowBook returns false is limited and so gets 8.
		int booktype;
		// 如果是流式阅读,设置标识
		if (downloadbean.isStreamingReadFlag()) {
			if (book.Islimit()) {
				// 借阅流式阅读
				booktype = 8;
			} else {
				// 流式阅读
				booktype = 7;
			}
		} else {
			booktype = 2;
		}
		book.setBooktype(booktype);
		//创建文件夹存放书籍文件
	  	if(!user.equals("user")){
	  		// A user named exactly "user" gets no subfolder. Example: user "u1" and bookid "42"
	  		// give cacheRoot/u1/CXBF/42/42 when streaming and cacheRoot/u1/42/42 otherwise.
	  		saveBasePath =saveBasePath+File.separatorChar+user;
		}
		if (downloadbean.isStreamingReadFlag()) {
			saveBasePath = saveBasePath + File.separatorChar + "CXBF" + File.separatorChar + bookid + File.separatorChar + bookid;
		} else {
			saveBasePath = saveBasePath + File.separatorChar + bookid + File.separatorChar + bookid;
		}
	  	book.setBookpath(saveBasePath);
	  	book.setCurrentpage(0);
	  	LogUtils.i(""+book.Islimit());
	  	// 获取的最终状态既可，不需要中间状态
	  	if (book.Islimit()) {
			// Only limited books get state 4 here; others keep whatever state the new Book starts
			// with.
			book.setState(4);
		}
	  	// 有限制包
	  	book.setLimitstart(downloadbean.getTrialStartPage());
	  	book.setLimitcount(downloadbean.TrialPageCount);
	  	book.setTime((int) (System.currentTimeMillis() / 1000));
	  	book.setTotalpagecount(downloadbean.TotalPageCount);
		
	    if (MyBooksManager.addBook(context, book, bookDao)) {
			return book;
		}
		return null;
		
	}
	
	/**添加借阅机板式图书到数据库*/
	public Book addDubaojiBook(Context context,BookDao bookDao){ 
	  	String user = MyApp.getUserName();
	  	// The path is cacheRoot/bookid/bookid, and the name and page count come from the
	  	// "BookName" and "PageCount" header keys.
	  	book=new Book(bookid,saveBasePath+File.separatorChar+bookid,4,(int) (System.currentTimeMillis() / 1000),headerBundle.getString("BookName"),0,user);
	  	book.setBaseurl(loadBaseUrl);
	  	book.setTotalpagecount(headerBundle.getInt("PageCount"));//恒获取正式页数
	  	book.setAddtime(System.currentTimeMillis());
	  	// 借阅机板式图永久借阅
	  	book.setReadHOur(Integer.MAX_VALUE);
	    if (MyBooksManager.addBook(context, book, bookDao)) {
	    	LogUtils.i("添加借阅机板式图书成功。book = "+book);
	    	return book;
		}
		return null;
	}
	
	
	
	public Book addDubaojiCXBFBook(Context context,BookDao bookDao){ 
	  	String user = MyApp.getUserName();
	  	// Same as addDubaojiBook except the path runs through a "CXBF" folder:
	  	// cacheRoot/CXBF/bookid.
	  	book=new Book(bookid,saveBasePath+File.separatorChar+ "CXBF" + File.separatorChar + bookid,6,(int) (System.currentTimeMillis() / 1000),headerBundle.getString("BookName"),0,user);
	  	book.setBaseurl(loadBaseUrl);
	  	book.setTotalpagecount(headerBundle.getInt("PageCount"));//恒获取正式页数
	  	book.setAddtime(System.currentTimeMillis());
	  	// 借阅机流式图永久借阅,下载机下载的流式图书，使用downloadbean
	  	if (downloadbean != null) {
	  		// With a DownloadBean the reading hours are its value minus one; without one they are
	  		// Integer.MAX_VALUE.
	  		book.setReadHOur(downloadbean.getReadhour() - 1);
		} else {
			book.setReadHOur(Integer.MAX_VALUE);
		}
	    if (MyBooksManager.addBook(context, book, bookDao)) {
	    	LogUtils.i("添加借阅机流式图书成功。book = "+book);
	    	return book;
		}
		return null;
	}
	
	public Book addPreInstallBook(Context context,BookDao bookDao){
	  	String user = MyApp.getUserName();
	  	boolean isStreamingRead = downloadbean.isStreamingReadFlag();
	  	// Type is 10 for streaming reads and 11 otherwise. The cover and name come from the Book
	  	// passed to the constructor.
	  	book=new Book(bookid, saveBasePath+File.separatorChar+bookid,
	  	isStreamingRead ? 10 : 11,(int) (System.currentTimeMillis() / 1000),bookname,0,user);
	  	
	  	book.setPic(pic);//设置下载封面
	  	book.setBaseurl(loadBaseUrl);
	  	book.setTotalpagecount(downloadbean.getTotalPageCount());//恒获取正式页数
	  	book.setAddtime(System.currentTimeMillis());
	  	// 永久借阅
	  	book.setReadHOur(Integer.MAX_VALUE);
	  	// Stored as limited, in state 3 and not yet borrowed, with the limit count taken from the
	  	// DownloadBean.
	  	book.setState(3);
	  	book.setIslimit(true);
	  	book.setLimitcount(downloadbean.limitcount);
	  	
	  	book.setAlreadyborrow(false);

	  	 // 预装书，在下载完毕用户没有申请之前可以重申
		book.setShowReBorrow(true);
	    if (MyBooksManager.addBook(context, book, bookDao)) {
	    	LogUtils.i("下载预装书成功。book = "+book);
	    	return book;
		}
		return null;
	}
	
	public String getBookid() {
		return bookid;
	}
	
	public String getLoadBaseUrl() {
		return loadBaseUrl;
	}
	public String getSaveForder() {
		return saveForder;
	}
	
 
}
