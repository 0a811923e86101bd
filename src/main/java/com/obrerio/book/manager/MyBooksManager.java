/*
 * Keeps one shared, lazily loaded in-memory shelf of books alongside the database. Each public
 * method first makes sure the list is loaded from the download manager. Changes go to both the
 * list and the given BookDao, and the DAO's result is returned. Adding and reading re-sort by the
 * saved sort preference.
 */
package com.obrerio.book.manager;

import android.content.Context;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 书架管理员 用于添加 删除书籍
 */
public final class MyBooksManager {

	/**
	 * Null until first use; getBooks returns this same list object, so callers see later edits.
	 */
	private static List<Book> mList;

	public static boolean addBook(Context context, Book book, BookDao dao) {
		checkList(context);
		mList.add(book);
		sortList(context);
		return dao.addBook(book);
	}

	private static void checkList(Context context) {
		if (null == mList) {
			MyBooksManager.initBooks(context);
		}
	}

	/**
	 * Removes only the first entry with a matching book id; the DAO delete still runs when nothing
	 * matched.
	 */
	public static boolean delBook(Context context, Book book, BookDao dao) {
		checkList(context);
		int delIndex = -1;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getBookid().equals(book.getBookid())) {
				delIndex = i;
				break;
			}
		}

		if (delIndex != -1) {
			mList.remove(delIndex);
		}
		return dao.deleteBook(book);
	}

	public static List<Book> getBooks(Context context) {
		checkList(context);
		sortList(context);
		return mList;
	}

	public static void initBooks(Context context) {

		LogUtils.i("开始初始化");
		mList = DownloadService.getDownloadManager(context).getDownloadInfoList();

		Iterator<Book> iterator = mList.iterator();
		while (iterator.hasNext()) {
			LogUtils.i("初始化得到的书架图书" + iterator.next().toString());
		}
	}

	public static Book searchBookById(Context context, String id) {
		checkList(context);
		for (Book book : mList) {
			if (book.getBookid().equals(id)) {
				return book;
			}
		}
		return null;
	}

	private static void sortList(Context context) {
		checkList(context);
		// A stored value other than 0, 1 or 2 leaves Book.COMPARE_TYPE unchanged, so the previous
		// ordering is reused.
		switch (SharedPreferencesUtil.getPrefInt(context, "SORT_WAY", 1)) {
			case 0:
				Book.COMPARE_TYPE = 0;
				break;
			case 1:
				Book.COMPARE_TYPE = 1;
				break;
			case 2:
				Book.COMPARE_TYPE = 2;
				break;
		}
		Collections.sort(mList);
	}

	/**
	 * The replaced entry is not re-sorted here; the next getBooks call restores the order.
	 */
	public static boolean upDateBook(Context context, Book book, BookDao dao) {
		checkList(context);
		int upIndex = -1;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getBookid().equals(book.getBookid())) {
				upIndex = i;
				break;
			}
		}
		if (upIndex != -1) {
			mList.set(upIndex, book);
		}
		return dao.updateBook(book);
	}

}
