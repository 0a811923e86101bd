/*
 * Runs under Robolectric and checks that BookDao stores one Book and reads it back with every
 * column intact. The login is cleared first so the book belongs to the "user" name. The table is
 * prepared with updateDB, the same book is added twice, and the row read back by book id is
 * compared getter by getter with the values given to the constructor.
 */
package com.obrerio.book.Dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDaoTest {

	/**
	 * 未登录（没有保存的登录信息）时图书记在"user"名下；每一列都用不同的值，读回的Book与存入的相同
	 */
	@Test
	public void aBookIsStoredAndReadBackColumnForColumn() {
		Context context = RuntimeEnvironment.getApplication();
		// Releasing MyApp drops any login left by an earlier test in the same JVM; without it
		// getUserName would not return "user" and the user column would not match.
		MyApp.release();
		assertNull(MyApp.getLoginbean());
		assertEquals("user", MyApp.getUserName());
		BookDao dao = new BookDao(context);
		dao.updateDB();
		// Each argument differs from the others (2 to 13, 9L, the Chinese name and author), so a
		// column read into the wrong field fails an assertion instead of matching by chance.
		Book book = new Book(0, "/books/b1/b1", 2, 3, 4, "http://books.example/b1", "b1", "书名", 5, true, 6, 7,
				"user", 8, "作者", 9L, "http://books.example/b1.png", 10, 11, 12, 13, true, true);
		assertTrue(dao.addBook(book));
		// Adding the very same book again must return false, so the DAO reports the duplicate
		// instead of storing a second row.
		assertFalse(dao.addBook(book));

		Book read = dao.getBook("b1");
		// The _id read back must be positive, which only a row keyed by the database has.
		assertTrue(read._id > 0);
		assertEquals("/books/b1/b1", read.getBookpath());
		assertEquals(2, read.getBooktype());
		assertEquals(3, read.getCurrentpage());
		assertEquals(4, read.getTime());
		assertEquals("http://books.example/b1", read.getBaseurl());
		assertEquals("b1", read.getBookid());
		assertEquals("书名", read.getBookname());
		assertEquals(5, read.getTotalpagecount());
		assertTrue(read.Islimit());
		assertEquals(6, read.getLimitstart());
		assertEquals(7, read.getLimitcount());
		assertEquals("user", read.getUser());
		assertEquals(8, read.getReadHOur());
		assertEquals("作者", read.getAuthor());
		assertEquals(9L, read.getAddtime());
		assertEquals("http://books.example/b1.png", read.getPic());
		assertEquals(10, read.getSjflag());
		assertEquals(11, read.getProgress());
		assertEquals(12, read.getState());
		assertEquals(13, read.pda);
		assertTrue(read.isShowReBorrow());
		assertTrue(read.isUnRead());
	}
}
