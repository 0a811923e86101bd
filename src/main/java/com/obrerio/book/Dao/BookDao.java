/*
 * Stores and queries book records in the book table of ebook.db, and adds three columns to that
 * table on demand. Database access is per call: a method opens a handle through the helper, runs
 * one query, insert, update or delete, and closes the handle after the work, so no connection is
 * shared between calls. Lookups, updates and deletes are filtered by hand-built where strings that
 * combine the book id, the current user name from MyApp and numeric book types, with most string
 * values escaped by quote. Rows become Book objects by column position in readBook.
 */
package com.obrerio.book.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.DBUtil;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.MyDBHelper;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class BookDao {
	/**
	 * Opens ebook.db at Globle.DB_VERSION; each method asks it for a readable or writable database
	 * and closes that database itself.
	 */
	private MyDBHelper helper;
	/**
	 * Kept for updateDB, which reads and writes its run-once flags in shared preferences through
	 * this context.
	 */
	private Context context;
	/**
	 * Schema additions run by updateDB; once the matching preference flag is set they are not run
	 * again.
	 */
	private String alterTable = "alter table book ADD pda integer";
	private String alterReborrow = "alter table book ADD showreborrow";
	private String alterUnRead = "alter table book ADD unread";
	public BookDao(Context context) {
		this.context = context;
		helper = new MyDBHelper(context, "ebook.db", null,
				Globle.DB_VERSION);
	}

	/**
	 * 判断是否存在具体的书
	 * 
	 * @param bookid
	 * @return 找到的图书，不存在时为null
	 */
	public Book getBook(String bookid) {
		// Stays null when no row matches getWhere; the loop breaks after the first row, so when
		// several rows match only the one the cursor returns first is used.
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = DBUtil.selectData(db, "book", null, getWhere(bookid));
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			break;
		}
		cursor.close();
		db.close();
		return book;
	}

	/**
	 * 添加图书
	 * 
	 * @param book
	 * @return 是否添加成功
	 */
	public boolean addBook(Book book) {
		// Existence is checked with getBook, so the duplicate rule follows getWhere: types 2 and 8
		// only count when stored under the literal user 'user', the other listed types match on id
		// alone, and otherwise the id must belong to the current user. When a match is found
		// nothing is written and false is returned.
		Book checkBook;
		boolean flag = false;
		checkBook = getBook(book.getBookid());
		if (checkBook == null) {
			// getBook has already closed its own handle; this opens a separate writable one.
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(BookDao.BOOK_BOOKPATH, book.getBookpath());
			cv.put(BookDao.BOOK_BOOKTYPE, book.getBooktype());
			cv.put(BookDao.BOOK_CURRENTPAPE, book.getCurrentpage());
			cv.put(BookDao.BOOK_TIME, book.getTime());
			cv.put(BookDao.BOOK_BASEURL, book.getBaseurl());
			cv.put(BookDao.BOOK_BOOKID, book.getBookid());
			cv.put(BookDao.BOOK_BOOKNAME, book.getBookname());
			cv.put(BookDao.BOOK_TOTALPAGECOUTN, book.getTotalpagecount());
			// Booleans are stored as SQLite integers; readBook reads them back with getInt and
			// treats only 1 as true.
			cv.put(BookDao.BOOK_ISLIMITED, book.Islimit());
			cv.put(BookDao.BOOK_LIMITSTART, book.getLimitstart());
			cv.put(BookDao.BOOK_LIMITCOUNT, book.getLimitcount());
			cv.put(BookDao.BOOK_USER, book.getUser());
			cv.put(BookDao.BOOK_READHOUR, book.getReadHOur());
			cv.put(BookDao.BOOK_AUTHOR, book.getAuthor());
			cv.put(BookDao.BOOK_ADDTIME, book.getAddtime());
			cv.put(BookDao.BOOK_PIC, book.getPic());
			cv.put(BookDao.BOOK_SJFLAG, book.getSjflag());
			cv.put(BookDao.BOOK_PROGRESS, book.getProgress());
			cv.put(BookDao.BOOK_STATE, book.getState());
			cv.put(BookDao.BOOK_PDA, book.pda);
			cv.put(BookDao.BOOK_SHOWREBORROW, book.isShowReBorrow());
			cv.put(BookDao.BOOK_UNREAD, book.isUnRead());
			// A row id of -1 from DBUtil.insertData is treated as a failed insert; any other value
			// means success.
			long rowId = DBUtil.insertData(db, "book", cv);
			if (rowId != -1) {
				flag = true;
			}
			db.close();
		}
		return flag;
	}

	/**
	 * 查询所有的book信息
	 */
	public List<Book> findAllBook() {
		// Returns an empty list, not null, when nothing matches selection().
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Book> bookList = new ArrayList<Book>();
		Cursor cursor = DBUtil.selectData(db, "book", null, selection());
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			bookList.add(book);
		}
		cursor.close();
		db.close();
		return bookList;
	}

	private String selection() {
		// SQL gives and a higher precedence than or, so this reads as: rows owned by the current
		// user, or rows with user 'user' and type 2 or 8, or rows of type 3, 0, 10, 11, 4 or 6
		// whatever their user. Types 9 and 12 come back here only through the first clause.
		// Example: with another user logged in, a type 2 row stored under bob is left out while a
		// type 4 row under bob is included.
		return BookDao.BOOK_USER
				+ "="
				+ quote(MyApp.getUserName())
				+ " or "
				+ BookDao.BOOK_USER
				+ "='user' and "
				+ BookDao.BOOK_BOOKTYPE
				+ "=2 or "
				+ BookDao.BOOK_USER
				+ "='user' and "
				+ BookDao.BOOK_BOOKTYPE
				+ "=8 or "
				+ BookDao.BOOK_BOOKTYPE
				+ "=3 or "
				+ BookDao.BOOK_BOOKTYPE
				+ "=0 or "
				+ BookDao.BOOK_BOOKTYPE
				+ "=10 or "
				+ BookDao.BOOK_BOOKTYPE
				+ "=11 or "
				+ BookDao.BOOK_BOOKTYPE + "=4 or " + BookDao.BOOK_BOOKTYPE + "=6";
	}

	/**
	 * 查询所有的book信息,杂志
	 */
	public List<Book> findAllBookMagzine() {
		// Same read loop as findAllBook but limited to type 12, with no user condition.
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Book> bookList = new ArrayList<Book>();
		Cursor cursor = DBUtil.selectData(db, "book", null, selectionMagazine());
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			bookList.add(book);
		}
		cursor.close();
		db.close();
		return bookList;
	}
	
	private String selectionMagazine() {
		return BookDao.BOOK_BOOKTYPE
				+ "=" + 12;
	}
	
	/**
	 * 根据杂志名称查询book信息
	 */
	public List<Book> findAllBookMagzineName(String bookname) {
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Book> bookList = new ArrayList<Book>();
		Cursor cursor = DBUtil.selectData(db, "book", null, selectionMagazineName(bookname));
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			bookList.add(book);
		}
		cursor.close();
		db.close();
		return bookList;
	}
	
	private String selectionMagazineName(String bookname) {
		// 转义单引号，避免搜索词破坏SQL语句
		String escaped = bookname == null ? null : bookname.replace("'", "''");
		// Example: the search text O'Neil becomes O''Neil, giving booktype=12 and bookname
		// LIKE'%O''Neil%'.
		return BookDao.BOOK_BOOKTYPE
				+ "=" + 12 +" and " 
				+ BookDao.BOOK_BOOKNAME + " LIKE'%" + escaped + "%'";
	}
	
	/**
	 * 查询所有的book信息,报纸
	 */
	public List<Book> findAllBookNewsPaper() {
		// Same read loop, limited to type 9 with no user condition.
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Book> bookList = new ArrayList<Book>();
		Cursor cursor = DBUtil.selectData(db, "book", null, selectionNewsPaper());
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			bookList.add(book);
		}
		cursor.close();
		db.close();
		return bookList;
	}
	
	private String selectionNewsPaper() {
		return BookDao.BOOK_BOOKTYPE + "=" + 9;
	}
	
	/**
	 * 删除图书
	 * 
	 * @param book
	 * @return 是否删除成功
	 */
	public boolean deleteBook(Book book) {
		// Returns true as soon as the delete call returns, whether or not a row matched; only an
		// exception gives false. delWhere lets a row of type 2, 8, 4, 6, 3, 0, 10, 11 or 12 with
		// this id be removed whichever user owns it.
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			DBUtil.deleteData(db, "book", delWhere(book.getBookid()));
			db.close();
			return true;
		} catch (Exception e) {
			System.out.println("deleteBook 失败：" + e.getMessage());
			return false;
		}
	}
	
	public boolean deleteNewspaper(Book book) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Removes every type 9 row whose name equals this book's name, regardless of id or
			// user, so several rows sharing one name are removed together.
			DBUtil.deleteData(db, "book", BOOK_BOOKTYPE + "=9" + " and " +  BOOK_BOOKNAME + "=" + quote(book.getBookname()));
			db.close();
			return true;
		} catch (Exception e) {
			System.out.println("deleteNewspaper 失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * 更新图书信息
	 * 
	 * @param book
	 * @return 是否更新成功
	 */
	public boolean updateBook(Book book) {
		// Only reading state, limits and flags are rewritten; path, base url, name, limit start,
		// author, add time and picture keep their stored values. where(bookid) can match more than
		// one row with this id, and true is returned even when none matched.
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(BookDao.BOOK_CURRENTPAPE, book.getCurrentpage());
			cv.put(BookDao.BOOK_BOOKTYPE, book.getBooktype());
			cv.put(BookDao.BOOK_TIME, book.getTime());
			cv.put(BookDao.BOOK_ISLIMITED, book.Islimit());
			cv.put(BookDao.BOOK_LIMITCOUNT, book.getLimitcount());
			cv.put(BookDao.BOOK_READHOUR, book.getReadHOur());
			cv.put(BookDao.BOOK_SJFLAG, book.getSjflag());
			cv.put(BookDao.BOOK_TOTALPAGECOUTN, book.getTotalpagecount());
			cv.put(BookDao.BOOK_PROGRESS, book.getProgress());
			cv.put(BookDao.BOOK_STATE, book.getState());
			cv.put(BookDao.BOOK_PDA, book.pda);
			cv.put(BookDao.BOOK_SHOWREBORROW, book.isShowReBorrow());
			cv.put(BookDao.BOOK_UNREAD, book.isUnRead());
			// An unlimited book is moved to the current user's name; a limited one keeps the user
			// it was stored with.
			if (!book.Islimit()) {
				cv.put(BookDao.BOOK_USER, MyApp.getUserName());
			}
			db.update("book", cv, where(book.getBookid()), null);
			db.close();
			return true;
		} catch (Exception e) {
			System.out.println("updateBook 失败：" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Same columns as updateBook, but the user is copied from the Book itself and the row is
	 * matched on bookid alone, with no user or type condition.
	 */
	public boolean updatePreinstalBook(Book book) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(BookDao.BOOK_CURRENTPAPE, book.getCurrentpage());
			cv.put(BookDao.BOOK_BOOKTYPE, book.getBooktype());
			cv.put(BookDao.BOOK_TIME, book.getTime());
			cv.put(BookDao.BOOK_ISLIMITED, book.Islimit());
			cv.put(BookDao.BOOK_LIMITCOUNT, book.getLimitcount());
			cv.put(BookDao.BOOK_READHOUR, book.getReadHOur());
			cv.put(BookDao.BOOK_SJFLAG, book.getSjflag());
			cv.put(BookDao.BOOK_TOTALPAGECOUTN, book.getTotalpagecount());
			cv.put(BookDao.BOOK_PROGRESS, book.getProgress());
			cv.put(BookDao.BOOK_STATE, book.getState());
			cv.put(BookDao.BOOK_PDA, book.pda);
			cv.put(BookDao.BOOK_SHOWREBORROW, book.isShowReBorrow());
			cv.put(BookDao.BOOK_UNREAD, book.isUnRead());
			cv.put(BookDao.BOOK_USER, book.getUser());
			db.update("book", cv, BOOK_BOOKID + "=" + quote(book.getBookid()), null);
			db.close();
			return true;
		} catch (Exception e) {
			System.out.println("updateBook 失败：" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Matches on bookname only through whereNewspaper, with no type condition, and leaves the user
	 * column unchanged; every row with that name gets the same values.
	 */
	public boolean updateNewspaper(Book book) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(BookDao.BOOK_CURRENTPAPE, book.getCurrentpage());
			cv.put(BookDao.BOOK_BOOKTYPE, book.getBooktype());
			cv.put(BookDao.BOOK_TIME, book.getTime());
			cv.put(BookDao.BOOK_ISLIMITED, book.Islimit());
			cv.put(BookDao.BOOK_LIMITCOUNT, book.getLimitcount());
			cv.put(BookDao.BOOK_READHOUR, book.getReadHOur());
			cv.put(BookDao.BOOK_SJFLAG, book.getSjflag());
			cv.put(BookDao.BOOK_TOTALPAGECOUTN, book.getTotalpagecount());
			cv.put(BookDao.BOOK_PROGRESS, book.getProgress());
			cv.put(BookDao.BOOK_STATE, book.getState());
			cv.put(BookDao.BOOK_PDA, book.pda);
			cv.put(BookDao.BOOK_SHOWREBORROW, book.isShowReBorrow());
			cv.put(BookDao.BOOK_UNREAD, book.isUnRead());
			db.update("book", cv, whereNewspaper(book.getBookname()), null);
			db.close();
			return true;
		} catch (Exception e) {
			System.out.println("updateBook 失败：" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * 查询具体的book信息
	 * 
	 * @param bookid
	 * @return 找到的图书，不存在时为null
	 */
	public Book getBookById(int bookid) {
		// The number is wrapped in quotes and compared as text, for example 42 gives bookid='42';
		// unlike getBook no user or type condition applies.
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = DBUtil.selectData(db, "book", null, BOOK_BOOKID
				+ "='" + bookid + "'");
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			break;
		}
		cursor.close();
		db.close();
		return book;
	}
	
	/**
	 * Same lookup with the id escaped by quote; returns the first matching row or null.
	 */
	public Book getBookById(String bookid) {
		Book book = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = DBUtil.selectData(db, "book", null, BOOK_BOOKID
				+ "=" + quote(bookid));
		while (cursor.moveToNext()) {
			book = readBook(cursor);
			break;
		}
		cursor.close();
		db.close();
		return book;
	}
	
	
	/**
	 * Each group of alter statements has its own preference counter, which is set only after
	 * execSQL returns; if a statement throws, the counter stays 0 and the same statements run
	 * again on the next call. The pda column is tied to FIRSTLUNCH, showreborrow and unread to
	 * SecoendAddSQL.
	 */
	public void updateDB(){
		int first = SharedPreferencesUtil.getPrefInt(context, "FIRSTLUNCH", 0);
		if(first == 0){
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL(alterTable);
			db.close();
			SharedPreferencesUtil.setPrefInt(context, "FIRSTLUNCH", first + 1);
		}
		int second = SharedPreferencesUtil.getPrefInt(context, "SecoendAddSQL", 0);
		if(second == 0){
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL(alterReborrow);
			db.execSQL(alterUnRead);
			db.close();
			SharedPreferencesUtil.setPrefInt(context, "SecoendAddSQL", second + 1);
		}
	}
	/**
	 * 读取数据库信息
	 * 
	 * @param cursor
	 * @return 当前行对应的图书
	 */
	private Book readBook(Cursor cursor) {
		// Reads by column position, not by name, so indices 0 to 22 must follow both the table's
		// column order and the Book constructor's parameter order; adding or moving a column
		// shifts every later value. Indices 9, 21 and 22 become true only when the stored integer
		// is exactly 1.
		return new Book(cursor.getInt(0), cursor.getString(1),
				cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
				cursor.getString(5), cursor.getString(6), cursor.getString(7),
				cursor.getInt(8), cursor.getInt(9) == 1,
				cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
				cursor.getInt(13), cursor.getString(14), cursor.getLong(15),
				cursor.getString(16), cursor.getInt(17), cursor.getInt(18),
				cursor.getInt(19), cursor.getInt(20),
				cursor.getInt(21) == 1,
				cursor.getInt(22) == 1);
	}

	/**
	 * 删除图书信息用的where
	 * 
	 * @param bookid
	 * @return 查询条件
	 */
	private String delWhere(String bookid) {
		// Because and binds tighter than or, this matches the current user's row with this id, or
		// a row with this id of type 2, 8, 4, 6, 3, 0, 10, 11 or 12 for any user. The quoted id is
		// built once and reused in every group.
		String id = quote(bookid);
		return BOOK_BOOKID + "=" + id + " and " + BOOK_USER
				+ "=" + quote(MyApp.getUserName()) + " or " + BOOK_BOOKTYPE
				+ "=2 and " + BOOK_BOOKID + "=" + id + " or "
				+ BOOK_BOOKTYPE + "=8 and " + BOOK_BOOKID + "=" + id
				+ " or " + BOOK_BOOKTYPE + "=4 and " + BOOK_BOOKID + "="
				+ id + " or " + BOOK_BOOKTYPE + "=6 and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=3 and " + BOOK_BOOKID + "=" + id + " or "
				+ BOOK_BOOKTYPE + "=0" + " and " + BOOK_BOOKID + "=" + id
				+ " or " + BOOK_BOOKTYPE + "=" + 10 + " and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 11 + " and " + BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 12 + " and " + BOOK_BOOKID + "=" + id;

	}

	/**
	 * Used by updateBook; builds the same condition as delWhere.
	 */
	private String where(String bookid) {
		String id = quote(bookid);
		return BOOK_BOOKID + "=" + id + " and " + BOOK_USER
				+ "=" + quote(MyApp.getUserName()) + " or " + BOOK_BOOKTYPE
				+ "=2 and " + BOOK_BOOKID + "=" + id + " or "
				+ BOOK_BOOKTYPE + "=8 and " + BOOK_BOOKID + "=" + id
				+ " or " + BOOK_BOOKTYPE + "=4 and " + BOOK_BOOKID + "="
				+ id + " or " + BOOK_BOOKTYPE + "=6 and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=3 and " + BOOK_BOOKID + "=" + id + " or "
				+ BOOK_BOOKTYPE + "=0" + " and " + BOOK_BOOKID + "=" + id
				+ " or " + BOOK_BOOKTYPE + "=" + 10 + " and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 11 + " and " + BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 12 + " and " + BOOK_BOOKID + "=" + id;
	}
	
	private String whereNewspaper(String bookname) {
		return BOOK_BOOKNAME + "=" + quote(bookname);
	}

	/**
	 * Differs from where() in the type 2 and 8 groups, which also need the user to be the literal
	 * 'user'. Example with current user alice and id 7: a type 2 row for alice matches through the
	 * first group, a type 2 row for 'user' through the second, and a type 2 row for bob matches
	 * none.
	 */
	private String getWhere(String bookid) {
		String id = quote(bookid);
		return BOOK_BOOKID + "=" + id + " and " + BOOK_USER
				+ "=" + quote(MyApp.getUserName()) + " or " + BOOK_BOOKTYPE
				+ "=2 and " + BOOK_BOOKID + "=" + id + " and "
				+ BOOK_USER + "='user' or " + BOOK_BOOKTYPE + "=8 and "
				+ BOOK_BOOKID + "=" + id + " and " + BOOK_USER
				+ "='user'" + " or " + BOOK_BOOKTYPE + "=4 and " + BOOK_BOOKID
				+ "=" + id + " or " + BOOK_BOOKTYPE + "=6 and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=3 and " + BOOK_BOOKID + "=" + id + " or "
				+ BOOK_BOOKTYPE + "=0" + " and " + BOOK_BOOKID + "=" + id
				+ " or " + BOOK_BOOKTYPE + "=" + 10 + " and "
				+ BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 11 + " and " + BOOK_BOOKID + "=" + id + " or " + BOOK_BOOKTYPE
				+ "=" + 12 + " and " + BOOK_BOOKID + "=" + id;
	}

	/**
	 * DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles inner quotes, so
	 * O'Neil becomes 'O''Neil'. String.valueOf turns null into the text null first, so a null
	 * value is compared with 'null'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 图书属性字段
	 */
	private static final String BOOK_BOOKPATH = "bookpath";
	/**
	 * Column names shared by the ContentValues keys and the hand-built where strings; changing one
	 * here changes both uses.
	 */
	private static final String BOOK_BOOKTYPE = "booktype";
	private static final String BOOK_CURRENTPAPE = "currentpage";
	private static final String BOOK_TIME = "time";
	private static final String BOOK_BASEURL = "baseurl";
	private static final String BOOK_BOOKID = "bookid";
	private static final String BOOK_BOOKNAME = "bookname";
	private static final String BOOK_TOTALPAGECOUTN = "totalpagecount";
	private static final String BOOK_ISLIMITED = "islimit";
	private static final String BOOK_LIMITSTART = "limitstart";
	private static final String BOOK_LIMITCOUNT = "limitcount";
	private static final String BOOK_USER = "user";
	private static final String BOOK_READHOUR = "readHour";
	private static final String BOOK_AUTHOR = "author";
	private static final String BOOK_PIC = "pic";
	private static final String BOOK_ADDTIME = "addtime";
	private static final String BOOK_SJFLAG = "sjflag";
	private static final String BOOK_PROGRESS = "progress";
	private static final String BOOK_STATE = "state";
	private static final String BOOK_PDA = "pda";
	private static final String BOOK_SHOWREBORROW = "showreborrow";
	private static final String BOOK_UNREAD = "unread";
}
