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
			assertTrue(table, helper.tabIsExist(table, db));
		}
		db.close();
	}
}
