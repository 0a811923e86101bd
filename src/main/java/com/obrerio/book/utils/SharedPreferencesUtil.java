/*
 * Reads and writes single string, int and boolean values in private SharedPreferences files. The
 * string methods can name a file; the int and boolean ones always use Globle.SHAREDPREFERENCES, as
 * do the short string overloads. Every write goes through commit(), so it is on disk when the
 * method returns, and its success result is dropped.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写，不指定文件名时使用Globle.SHAREDPREFERENCES
 */
public class SharedPreferencesUtil {

	private static SharedPreferences getPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * 读取字符串，没有时返回""
	 */
	public static String readSharePreferences(Context context, String key) {
		return readSharePreferences(context, key, Globle.SHAREDPREFERENCES, "");
	}

	public static String readSharePreferences(Context context, String key, String name, String defValue) {
		// getString throws ClassCastException if the key holds a value of another type, such as
		// one saved by setPrefInt.
		return getPreferences(context, name).getString(key, defValue);
	}

	public static void writeSharePreferences(Context context, String key, String value) {
		writeSharePreferences(context, key, value, Globle.SHAREDPREFERENCES);
	}

	public static void writeSharePreferences(Context context, String key, String value, String name) {
		getPreferences(context, name).edit().putString(key, value).commit();
	}

	/**
	 * 清空一个文件中的全部内容
	 */
	public static void delAllSharePreferences(Context context, String name) {
		// Affects only the named file; other files keep their keys.
		getPreferences(context, name).edit().clear().commit();
	}

	public static int getPrefInt(Context context, String key, int defValue) {
		return getPreferences(context, Globle.SHAREDPREFERENCES).getInt(key, defValue);
	}

	public static void setPrefInt(Context context, String key, int value) {
		getPreferences(context, Globle.SHAREDPREFERENCES).edit().putInt(key, value).commit();
	}

	public static boolean getPreBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context, Globle.SHAREDPREFERENCES).getBoolean(key, defValue);
	}

	public static void setPrefBoolean(Context context, String key, boolean value) {
		getPreferences(context, Globle.SHAREDPREFERENCES).edit().putBoolean(key, value).commit();
	}
}
