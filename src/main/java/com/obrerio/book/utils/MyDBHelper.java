/*
 * Defines the local SQLite schema of six tables (book, note, mark, catalog, clasz, dataCatch), all
 * created when the database is first opened. Columns declared without a type store each value with
 * whatever type it is given. When the version changes, onUpgrade drops every table and onCreate
 * rebuilds the schema empty, with tabIsExist guarding the drop of dataCatch.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
	/**
	 * addtime and catchtime are declared long, which SQLite maps to NUMERIC affinity; untyped
	 * columns such as bookid and bookpath keep the type of each inserted value.
	 */
	private String createTable = "create table book (_id integer primary key autoincrement,"
			+ "bookpath,booktype integer,currentpage integer,time integer,baseurl,bookid," 
			+ "bookname,totalpagecount," 
			+"islimit," +  "limitstart," +  "limitcount," +  "user," +  "readHour," 
			+"author," +  "addtime long," +  "pic,"+"sjflag integer,progress integer,state integer)";
	private String createNoteTable =  "create table note (_id integer primary key autoincrement," +
			"pageno integer," + "partno integer," + "partpage integer," + 
			"notecontent," + "notetext," + "noterect," + "bookid)";
	private String createMarkTable =  "create table mark (_id integer primary key autoincrement," +
			"pageno integer," + "partno integer," + "partpage integer," + 
			"notecontent,"   + "bookid)";
	private String createCatalogTable =  "create table catalog (_id integer primary key autoincrement," +
			"bookid,"+"content)";
	private String createClaszTable =  "create table clasz (_id integer primary key autoincrement," +
			"classid,classname,_classid)";
	
	/**
	 * JSON strings stored per key, with the time in catchtime.
	 */
	private String createDataCatchTable =  "create table dataCatch (_id integer primary key autoincrement," +
			"catchjson,key,catchtime long)";


	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable);
		db.execSQL(createNoteTable);
		db.execSQL(createMarkTable);
		db.execSQL(createCatalogTable);
		db.execSQL(createClaszTable);
		db.execSQL(createDataCatchTable);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all user tables, losing local book, note and bookmark data, and
		// creates them all again.
		db.execSQL("drop table book");
		db.execSQL("drop table note");
		db.execSQL("drop table mark");
		db.execSQL("drop table catalog");
		db.execSQL("drop table clasz");
		// Only dataCatch is checked first; a plain drop table on a missing table throws and aborts
		// the upgrade.
		if(tabIsExist("dataCatch", db)){
			db.execSQL("drop table dataCatch");
		}
		// Recreates all tables with the current schema, so the database is empty afterwards.
		onCreate(db);
	}
	//判断表是否存在
    public boolean tabIsExist(String tabName,SQLiteDatabase db){
        boolean result = false;
        // A null name returns false without querying.
        if(tabName == null){
            return false;
        }
        Cursor cursor = null;
        try {
            // Counts sqlite_master rows of type table with this name; any error is printed and
            // reported as false.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[]{tabName});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                	System.out.println("创建成功");
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
