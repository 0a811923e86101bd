/*
 * Stores annotations for one book in the note table of ebook.db and returns them wrapped in a
 * PostAnnotation. getAllNote and getPartNote build a where string and pass it to getNote, which
 * reads the rows into PostContent objects; addNote, deleteNote and deleteAllNote write to the same
 * table, each with its own database handle.
 */
package com.obrerio.book.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrerio.book.bean.PostAnnotation;
import com.obrerio.book.bean.PostContent;
import com.obrerio.book.utils.DBUtil;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteDaoImpl implements NoteDao {
	private String bookId;
	private MyDBHelper helper;

	public NoteDaoImpl(Context context, String bookId) {
		helper = new MyDBHelper(context, "ebook.db", null, Globle.DB_VERSION);
		this.bookId = bookId;
	}

	@Override
	public PostAnnotation<String> getAllNote() {
		return getNote("bookid" + "=" + quote(bookId));
	}

	@Override
	public PostAnnotation<String> getPartNote(int partNo) {
		return getNote("bookid" + "=" + quote(bookId) + " and "
				+ "partno" + "=" + partNo);
	}

	@Override
	public boolean deleteNote(int partNo,int partPage,String noteRect) {
		SQLiteDatabase db = helper.getWritableDatabase();
		DBUtil.deleteData(db, "note", "bookid" + "=" + quote(bookId)
				+ " and " + "partno" + "=" + partNo + " and " +
				"partpage" + "=" + partPage + " and " +
				"noterect" + "=" + quote(noteRect));
		db.close();
		return true;
	}

	@Override
	public boolean deleteAllNote() {
		SQLiteDatabase db = helper.getWritableDatabase();
		DBUtil.deleteData(db, "note", "bookid" + "=" + quote(bookId));
		db.close();
		return true;
	}

	@Override
	public boolean addNote(PostContent<String> postContent) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pageno", postContent.getPageNo());
		cv.put("partno", postContent.getPartNo());
		cv.put("partpage", postContent.getPartPage());
		cv.put("notecontent", postContent.getNoteContent());
		cv.put("notetext", postContent.getNoteText());
		cv.put("noterect", postContent.getNoteRect());
		cv.put("bookid", bookId);
		long rowId = DBUtil.insertData(db, "note", cv);
		db.close();
		// A row id of -1 from DBUtil.insertData is the only failure reported.
		if (rowId == -1) {
			return false;
		}
		return true;
	}

	@Override
	public int getNoteCount() {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		String sql = "SELECT COUNT(*) FROM " + "note" + " WHERE "
				+ "bookid" + "=" + quote(bookId);
		cursor = db.rawQuery(sql, null);
		// COUNT(*) returns one row, so count is 0 when the book has no notes.
		while (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			break;
		}
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * @param selection
	 *            (查询条件)
	 * @return 符合条件的笔记集合
	 */
	private PostAnnotation<String> getNote(String selection) {

		SQLiteDatabase db = helper.getReadableDatabase();
		List<PostContent<String>> lst = new ArrayList<PostContent<String>>();
		String type;
		Cursor cursor = DBUtil
				.selectData(db, "note", null, selection);
		while (cursor.moveToNext()) {
			try {
				// Column 4 must hold a JSON object with a string named type; a row whose text is
				// not JSON or lacks that key throws JSONException and is left out of the result
				// without notice.
				type = new JSONObject(cursor.getString(4))
						.getString("type");
				// Columns 1 to 3 are read as integers and 4 to 6 as strings, in order; column 4
				// serves both for the type above and as the content.
				PostContent<String> postContent = new PostContent<String>(
						cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getString(5),
						cursor.getString(6), type);
				lst.add(postContent);
			} catch (JSONException e) {
			}
		}
		PostAnnotation<String> postAnnotation = new PostAnnotation<String>(
				MyApp.getLoginbean() == null ? null : MyApp.getLoginbean().getSessionID(), bookId, lst);
		cursor.close();
		db.close();
		return postAnnotation;
	}

	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
