/*
 * Checks that MyBooksManager's shelf list follows the stored SORT_WAY preference. Three books are
 * used whose names, add times and read-hour values each give a different order. It also checks
 * that the order holds after the shelf is reloaded from the database.
 */
package com.obrerio.book.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBooksManagerTest {

	/**
	 * Builds a book of type 7 owned by the current user, with a path made from the id, so that
	 * only name, time and read hour differ between test books.
	 */
	private static Book book(String id, String name, int time, int readHour) {
		Book book = new Book(id, "/books/" + id + "/" + id, 7, time, name, 0, MyApp.getUserName());
		book.setReadHOur(readHour);
		return book;
	}

	private static String ids(List<Book> books) {
		StringBuilder sb = new StringBuilder();
		for (Book book : books) {
			sb.append(book.getBookid());
		}
		return sb.toString();
	}

	/**
	 * 书架排序对话框的三种方式：0按书名（拼音），1按时间（最近的在前，默认），2按剩余时间（最少的在前）
	 */
	@Test
	public void shelfSortsByNameTimeOrRemainingTime() {
		Context context = RuntimeEnvironment.getApplication();
		MyBooksManager.initBooks(context);
		BookDao dao = new BookDao(context);
		dao.updateDB();
		MyBooksManager.addBook(context, book("A", "三国演义", 300, 5), dao);
		MyBooksManager.addBook(context, book("B", "阿Q正传", 100, 30), dao);
		MyBooksManager.addBook(context, book("C", "红楼梦", 200, 1), dao);
		// With no SORT_WAY stored, the books come newest time first: A 300, C 200, B 100.
		assertEquals("ACB", ids(MyBooksManager.getBooks(context)));
		SharedPreferencesUtil.setPrefInt(context, "SORT_WAY", 0);
		// By name in pinyin: 阿Q (a) comes before 红楼梦 (h), which comes before 三国演义 (s).
		assertEquals("BCA", ids(MyBooksManager.getBooks(context)));
		SharedPreferencesUtil.setPrefInt(context, "SORT_WAY", 2);
		// By read hour, smallest first: C 1, A 5, B 30.
		assertEquals("CAB", ids(MyBooksManager.getBooks(context)));
		// 重新从数据库载入书架，排序不变
		MyBooksManager.initBooks(context);
		assertEquals("CAB", ids(MyBooksManager.getBooks(context)));
	}
}
