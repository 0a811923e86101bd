/*
 * Manages the newspaper records from BookDao.findAllBookNewsPaper as an in-memory list, and
 * starts, resumes and cancels their HTTP downloads through the HttpUtils instance from MyApp. Each
 * download gets a ManagerCallBack, with the calling activity as completion listener when it is a
 * known type. The HttpHandler it returns is stored on the Book so stopDownload and stopAllDownload
 * can cancel it. Changes go straight through bookDao.updateBook, and remove deletes a record from
 * both the list and the database; sorting follows the SORT_WAY_NEWSPAPER preference.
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
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 报纸类
 *
 */
public class BookListNewsPaper {
	
	private BookDao bookDao;
	private int maxDownloadThread = 3;
	private Context mContext;
	public List<Book> downloadInfoList;

	public BookListNewsPaper(Context context) {
		mContext = context;
		bookDao = new BookDao(mContext);
		// getList sets downloadInfoList directly; the check below only covers a null result from
		// the DAO.
		getList();
		/**
		 * 不为null时不用重新申请Arraylist
		 */
		if (downloadInfoList == null) {
			downloadInfoList = new ArrayList<Book>();
		}
	}

	/**
	 * 从数据库查询报纸
	 * 
	 */
	private List<Book> getList() {
		downloadInfoList = bookDao.findAllBookNewsPaper();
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
				// For MyCloudShelfActivity the listener is registered and OnDownLoadComplete is
				// also called at once, before the download starts; the activity checks are
				// independent, so every matching type registers.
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
			HttpHandler<File> handler = http.download(book.getBaseurl(),
					book.getBookpath(), true, false,managercallback);
			book.setHandler(handler);
		}

		// Runs whether or not a download was started, so a record can be listed and saved without
		// any transfer.
		downloadInfoList.add(book);
		bookDao.updateBook(book);
	}
/**
 * 排序功能，排序方式存在SharedPreference，获取downloadInfoList
 */
	public List<Book> getDownloadInfoList() {
		// Only 0 and 1 are handled; a stored 2 or any other value keeps whatever COMPARE_TYPE was
		// last set, since that field is static and shared with other lists.
		switch (SharedPreferencesUtil.getPrefInt(mContext,
				"SORT_WAY_NEWSPAPER", 1)) {
		case 0:
			Book.COMPARE_TYPE = 0;
			break;
		case 1:
			Book.COMPARE_TYPE = 1;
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
	
	public void remove(Book book){
		// List.remove drops only the first element equal to book, while the DAO delete runs
		// whether or not it was listed.
		downloadInfoList.remove(book);
		bookDao.deleteBook(book);
	}

	public void resumeDownload(Button button, Context context, Book book,
			RequestCallBack<File> requestCallBack,final int dlTotal)
					throws DbException {
		String originurl;// 欲断点续传的文件地址
		String path;// 文件存放路径
		//期刊续传
		if(book.getBooktype()==2||book.getBooktype()==4){ 
			// For types 2 and 4, progress divided by 10 selects the part to resume (progress 25
			// gives part 2), and the part string is added to both the URL and the target path so
			// the partial file is found again.
			int partNum=  book.getProgress()/10;
			String part=Reader.parsepart(book.getTotalpagecount(), partNum);
			originurl=book.getBaseurl()+part;
			path=book.getBookpath()+part;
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
		// autoResume true lets xUtils continue the existing partial file rather than restart it.
		HttpHandler<File> handler = http.download(originurl,
				path, true, false, managerCallBack);
		book.setHandler(handler);
		book.setState(0);
		if(bookDao.updateBook(book)){
			LogUtils.i("更新到数据库成功"+book);
		}
	}

	public void stopAllDownload() throws DbException {
		for (Book book : downloadInfoList) {

			@SuppressWarnings("unchecked")
			HttpHandler<File> handler = book.getHandler();

			// Cancelled handlers are left alone; books without a live handler are marked state 3,
			// and no database write follows.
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
		bookDao.updateBook(book);

	}
}
