/*
 * Robolectric tests that open the helper's database and check, table by table, that each of the
 * six named tables exists, both in a fresh database at Globle.DB_VERSION and in a database first
 * created at version 1 and then reopened at version 2.
 */
package com.obrerio.book.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyDBHelperTest {

	@Test
	public void createsEveryTableOfEbookDb() {
		MyDBHelper helper = new MyDBHelper(RuntimeEnvironment.getApplication(), "ebook.db", null, Globle.DB_VERSION);
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String table : new String[] { "book", "note", "mark", "catalog", "clasz", "dataCatch" }) {
			// The table name is the assertion message, so a failure says which table is absent.
			assertTrue(table, helper.tabIsExist(table, db));
		}
		db.close();
	}

	/** 新版本升级数据库：各表重新建立 */
	@Test
	public void anUpgradeKeepsEveryTable() {
		// Creating and closing the database at version 1 first leaves a file on disk, so the
		// second helper opens an existing database with a lower version rather than an empty one.
		new MyDBHelper(RuntimeEnvironment.getApplication(), "old.db", null, 1).getWritableDatabase().close();
		MyDBHelper helper = new MyDBHelper(RuntimeEnvironment.getApplication(), "old.db", null, 2);
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String table : new String[] { "book", "note", "mark", "catalog", "clasz", "dataCatch" }) {
			assertTrue(table, helper.tabIsExist(table, db));
		}
		db.close();
	}
}
