/*
 * Keeps a book's table of contents as JSON text in the catalog table of ebook.db, keyed by the
 * book id given to the constructor. saveCatalog serializes the OutlineItem array with fastjson and
 * inserts it; getCatalog parses the text back and rebuilds the array item by item; deleteCatalog
 * removes every row for the id. Each method opens and closes its own database handle.
 */
package com.obrerio.book.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.pdf.OutlineItem;
import com.obrerio.book.utils.DBUtil;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyDBHelper;

/**
 * 保存书本目录，格式如下：
 * [{"level":0,"page":13,"title":"版权声明","Paraix":159},
 * {"level":0,"page":14,"title":"序言","Paraix":172},
 * {"level":0,"page":23,"title":"勘误和支持","Paraix":318},
 * {"level":0,"page":27,"title":"第1章　准备工作","Paraix":356},
 * {"level":1,"page":27,"title":"1.1  IDEA简介","Paraix":360},
 * {"level":1,"page":29,"title":"1.2  IDEA的下载、安装及运行","Paraix":408},
 * {"level":2,"page":29,"title":"1.2.1  安装前提","Paraix":411},
 * {"level":2,"page":29,"title":"1.2.2  IDEA的下载","Paraix":418},
 * {"level":2,"page":30,"title":"1.2.3  IDEA的安装","Paraix":433}]
 */
public class CatalogDaoImpl implements CatalogDao {
	
	private String bookid;
	
	private MyDBHelper helper;
	
	
	public CatalogDaoImpl(Context context,String bookid){
		this.bookid = bookid;
		helper = new MyDBHelper(context, "ebook.db", null, Globle.DB_VERSION);
	}
	
	@Override
	public boolean saveCatalog(OutlineItem[] outlineItem) {
		// Always inserts a new row, so saving twice without deleteCatalog leaves two rows for one
		// book; getCatalog then uses the last row its query returns.
		String content = JSONArray.toJSONString(outlineItem);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bookid", bookid);
		cv.put("content", content);
		long rowId = DBUtil.insertData(db, "catalog", cv);
		db.close();
		if(rowId==-1){
			return false;
		}
		return true;
	}
	
	@Override
	public void deleteCatalog(){
		SQLiteDatabase db = helper.getWritableDatabase();
		DBUtil.deleteData(db, "catalog", "bookid=" + quote(bookid));
		db.close();
	};

	public OutlineItem[] getCatalog(){
		OutlineItem[] outlineItem=null;
		SQLiteDatabase db =helper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = DBUtil.selectData(db, "catalog", null, "bookid=" + quote(bookid));
			// Runs at most once because of the break below: with no rows moveToLast returns false
			// and the method returns null. Column 2 is read as the JSON text.
			while (cursor.moveToLast()) {
				JSONArray json = JSON.parseArray(cursor.getString(2));
				JSONObject itemJson;
				int outlineItemSize = json.size();
				outlineItem = new OutlineItem[outlineItemSize];
				for (int i = 0; i < outlineItemSize; i++) {
					itemJson = json.getJSONObject(i);
					// getIntValue gives 0 for a missing key; the key Paraix is spelled as in the
					// stored JSON shown in the class comment.
					int level = itemJson.getIntValue("level");
					String title = itemJson.getString("title");
					int page = itemJson.getIntValue("page");
					int paraIx = itemJson.getIntValue("Paraix");
					outlineItem[i] = new OutlineItem(level, title, page, paraIx);
				}
				break;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return outlineItem;
	}

	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
