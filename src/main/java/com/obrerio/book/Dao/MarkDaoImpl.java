/*
 * Stores bookmarks in the mark table of ebook.db for the one book id fixed at construction, with
 * most methods opening a fresh database handle. Reads, counts and deleteAllMark filter on that id,
 * while deleteMark matches a row's _id alone and so can remove a mark of any book.
 */
package com.obrerio.book.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrerio.book.bean.BookMarkBean;
import com.obrerio.book.utils.DBUtil;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

public class MarkDaoImpl implements MarkDao {

	private String bookId;
	private MyDBHelper helper;
	public MarkDaoImpl(Context context, String bookId) {
		this.bookId = bookId;
		helper = new MyDBHelper(context, "ebook.db", null, Globle.DB_VERSION);
	}
	

	@Override
	public List<BookMarkBean> findAllMark() {

		List<BookMarkBean> lst = new ArrayList<BookMarkBean>();
		int page, part, partPage;
		String content;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = DBUtil.selectData(db, "mark", null, "bookid=" + quote(bookId));
		while (cursor.moveToNext()) {
			// Columns are read by position: 0 the row id, then page, part, part page and content
			// at 1 to 4.
			page = cursor.getInt(1);
			part = cursor.getInt(2);
			partPage = cursor.getInt(3);
			content = cursor.getString(4);
			BookMarkBean mark = new BookMarkBean(cursor.getLong(0), page, part, partPage, content);
			lst.add(mark);
		}
		cursor.close();
		db.close();
		return lst;

	}

	@Override
	public boolean deleteMark(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		DBUtil.deleteData(db, "mark", "_id" + "=" + id);
		db.close();
		// Returns true whatever the delete affected.
		return true;
	}

	@Override
	public boolean deleteAllMark() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("mark", "bookid=" + quote(bookId), null);
		return true;
	}

	@Override
	public boolean addMark(BookMarkBean mark) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("pageno", mark.getPage());
			cv.put("partno", mark.getPart());
			cv.put("partpage", mark.getPartPage());
			cv.put("notecontent", mark.getContent());
			cv.put("bookid", bookId);
			// The insert result is not checked, so true is returned even when no row is written;
			// only an exception gives false.
			DBUtil.insertData(db, "mark", cv);
			db.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	

	@Override
	public int getMarkCount() {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		String sql = "SELECT COUNT(*) FROM " + "mark" + " WHERE "
				+ "bookid" + "=" + quote(bookId);
		cursor = db.rawQuery(sql, null);
		// moveToFirst with break acts as a single check; COUNT(*) returns one row, holding 0 when
		// the book has no marks.
		while (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			break;
		}
		cursor.close();
		db.close();
		return count;
	}

	@Override
	public String getBookId() {
		
		return bookId;
	}

	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
