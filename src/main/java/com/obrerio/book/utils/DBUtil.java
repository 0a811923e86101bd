/*
 * Thin static wrappers over SQLiteDatabase that pass no selection arguments, so any values in
 * where or selection must already be written into the SQL text.
 */
package com.obrerio.book.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库增删查
 */
public class DBUtil {

	/**
	 * @return 新行的ID，失败时为-1
	 */
	public static long insertData(SQLiteDatabase db, String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	public static void deleteData(SQLiteDatabase db, String table, String where) {
		// A null where deletes every row of the table.
		db.delete(table, where, null);
	}

	/**
	 * @param columns 为null时返回全部列，按表中的顺序
	 */
	public static Cursor selectData(SQLiteDatabase db, String table, String[] columns, String selection) {
		return db.query(table, columns, selection, null, null, null, null);
	}
}
