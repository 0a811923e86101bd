/*
 * Keeps an in-memory list of book records loaded from BookDao, and starts, resumes and cancels
 * their HTTP downloads through the HttpUtils instance returned by MyApp. Each download gets a
 * ManagerCallBack tied to the calling button, and the calling context becomes its completion
 * listener when it is one of the known activities. The returned HttpHandler is stored on the Book
 * so the stop methods can cancel it later. Changes are persisted through
 * MyBooksManager.upDateBook, and the list is sorted in place by the order that the SORT_WAY
 * preference selects.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.widget.Button;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookListManager {

	private BookDao bookDao;
	/**
	 * Applied to the HttpUtils request pool before every download, capping parallel requests at 3.
	 */
	private int maxDownloadThread = 3;
	private Context mContext;
	public List<Book> downloadInfoList;

	public BookListManager(Context context) {
		mContext = context;
		bookDao = new BookDao(mContext);
		// getList assigns downloadInfoList itself, so the check below only replaces a null DAO
		// result with an empty list.
		getList();
		/**
		 * 不为null时不用重新申请Arraylist
		 */
		if (downloadInfoList == null) {
			downloadInfoList = new ArrayList<Book>();
		}
	}

	/**
	 * 查询图书表为图书的表
	 * 
	 */
	private List<Book> getList() {
		downloadInfoList = bookDao.findAllBook();
		return downloadInfoList;
	}
	/**
	 * 查询图书表为杂志的表
	 * 
	 */
	private List<Book> getListMagzine() {
		// Overwrites the same field as getList, replacing the book records rather than adding to
		// them.
		downloadInfoList = bookDao.findAllBookMagzine();
		return downloadInfoList;
	}
	/**
	 * 添加一个新的任务
	 */
	public void addNewDownload(final Button button, Book book, Context context,
			boolean isDownload,final int dlTotal)
					throws DbException {
		if (isDownload) {
			HttpUtils http = MyApp.getHttpUtils();
			http.configRequestThreadPoolSize(maxDownloadThread);

			ManagerCallBack managercallback = new ManagerCallBack(button, book, context,
					http, book.getTotalpagecount(),null,dlTotal);
			
			/**
			 * 判断按钮点击时的activity，用于更新数据库
			 */
			if(context instanceof MyCloudShelfActivity){
				managercallback
				.setDownloadCompleteListener((MyCloudShelfActivity) context);
				((MyCloudShelfActivity) context).OnDownLoadComplete();
			}
			if(context instanceof NewDetailActivity){
				managercallback.setDownloadCompleteListener((NewDetailActivity)context);
			}
			if(context instanceof NewDetailForScanActivity){
				managercallback.setDownloadCompleteListener((NewDetailForScanActivity)context);
			}
			
			if(context instanceof BookShelfActivity){
				managercallback.setDownloadCompleteListener((BookShelfActivity)context);
			}
			
			LogUtils.i("请求地址是：" + book.getBaseurl());
			// With autoResume true and autoRename false, xUtils continues a partial file at the
			// book path instead of starting over under a new name.
			HttpHandler<File> handler = http.download(book.getBaseurl(),
					book.getBookpath(), true, false,managercallback);
			book.setHandler(handler);
		}

		// Runs even when isDownload is false, and there is no duplicate check, so adding the same
		// book twice lists it twice.
		downloadInfoList.add(book);
		MyBooksManager.upDateBook(mContext, book, bookDao);
	}
/**
 * 排序功能，排序方式存在SharedPreference，获取downloadInfoList
 */
	public List<Book> getDownloadInfoList() {
		// COMPARE_TYPE is static, so the chosen order affects every Book comparison; a missing
		// preference yields 1, and a value outside 0 to 2 keeps the previous COMPARE_TYPE.
		switch (SharedPreferencesUtil.getPrefInt(mContext,
				"SORT_WAY", 1)) {
		case 0:
			Book.COMPARE_TYPE = 0;
			break;
		case 1:
			Book.COMPARE_TYPE = 1;
			break;
		case 2:
			Book.COMPARE_TYPE = 2;
			break;
		default:
			break;
		}
		Collections.sort(downloadInfoList);
		return downloadInfoList;
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public void resumeDownload(Button button, Context context, Book book,
			RequestCallBack<File> requestCallBack,final int dlTotal)
					throws DbException {
		String originurl;// 欲断点续传的文件地址
		String path;// 文件存放路径
		//期刊续传
		if(book.getBooktype()==2||book.getBooktype()==4){ 
			// Types 2 and 4 resume one part at a time: progress divided by 10 picks the part
			// (progress 37 gives part 3), and the suffix from Reader.parsepart is appended to both
			// the URL and the local path.
			int progress=  book.getProgress()/10;
			String sort=Reader.parsepart(book.getTotalpagecount(), progress);
			originurl=book.getBaseurl()+sort;
			path=book.getBookpath()+sort;
		}else {
			originurl=book.getBaseurl();
			path=book.getBookpath();
		}
		HttpUtils http = MyApp.getHttpUtils();

		ManagerCallBack managerCallBack = new ManagerCallBack(button, book,
				context, http, book.getTotalpagecount(),requestCallBack,dlTotal);

		if(context instanceof EbkActivity){
			managerCallBack.setDownloadCompleteListener((EbkActivity) context);
			LogUtils.i("EbkActivity");
		}
		http.configRequestThreadPoolSize(maxDownloadThread);
		HttpHandler<File> handler = http.download(originurl,
				path, true, false, managerCallBack);
		book.setHandler(handler);
		book.setState(0);
		if(MyBooksManager.upDateBook(mContext, book, bookDao)){
			LogUtils.i("更新到数据库成功"+book);
		}
	}

	public void stopAllDownload() throws DbException {
		for (Book book : downloadInfoList) {

			@SuppressWarnings("unchecked")
			HttpHandler<File> handler = book.getHandler();

			// Only live handlers are cancelled, and books without one are set to state 3; unlike
			// stopDownload, nothing is written to the database here.
			if (handler != null && !handler.isCancelled()) {
				handler.cancel();
			} else {
				book.setState(3);
			}
		}
	}

	public void stopDownload(Book book) throws DbException {

		@SuppressWarnings("unchecked")
		HttpHandler<File> handler = book.getHandler();

		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
			LogUtils.i("handler 暂停");
		}else {
			LogUtils.i("handler 为kong");
			book.setState(3);
		}
		MyBooksManager.upDateBook(mContext, book, bookDao);

	}
	
	
}
