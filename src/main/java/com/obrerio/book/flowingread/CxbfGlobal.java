/*
 * Holds process-wide reader state as static fields that any class can read and change, plus
 * constant names used as SharedPreferences files and keys. CxbfBookmarkUtils builds its keys from
 * these: USER_NAME and a book id for the bookmark and underline lists, cxbfId for the saved page,
 * and OFFLINE_LOG as the file for offline reading logs.
 */
package com.obrerio.book.flowingread;

public class CxbfGlobal
{
	public static int currentPage;
	public static int currentChapter;
	public static int numberOfPages;
	public static int paragraphCount;
	public static int limitPage;
	
	public static boolean IS_ACTIONMODE_CLOSED = true;
	public static boolean IS_POPWINDOW_CLOSED = true;
	public static boolean POPWINDOW_HIGHLIGHT_IS_SHOWING = false;
	public static boolean IS_OPENED_NOTE = false;
	/**
	 * Both start empty and are used as is until set, so a key built before they are set holds an
	 * empty user name.
	 */
	public static String USER_ID = "";
	public static String USER_NAME = "";

	/**
	 * Appended to PREF_PAGESBMARK to form the key of a book's last saved page.
	 */
	public static String cxbfId;

	public static long starttime;
	public static long endtime;
	public static long lengthtime;
	/**
	 * sharedPreference标识
	 */
	public static final String PREF_ISCHECK = "ISCHECKED";
	public static final String PREF_PAGESBMARK = "PAGESBMARK";
	public static final String PREF_FONTSIZE = "FONTSIZE";
	public static final String PREF_BRIGHT = "BRIGHT";
	public static final String PREF_BGCOLOR = "BGCOLOR";
	/**
	 * Serves both as the preferences file name and as the prefix of the bookmark key in
	 * CxbfBookmarkUtils.
	 */
	public static final String PREF_BOOKMARK = "BOOK_MARK";
	public static final String PREF_UNDERLINE = "BOOK_UNDERLINE";
	public static final String BOOKMARK_SHAREDPREF = "BOOKMARK_";

	public static final String OFFLINE_FLAG = "OFFLINE_FLAG";
	/**
	 * Name of the preferences file holding offline reading logs; a successful upload clears the
	 * whole file.
	 */
	public static final String OFFLINE_LOG = "OFFLINE_LOG";
	public static final String OFFLINETIMES = "OFFLINETIMES";

	public static final String FIRST_LAUNCH = "FIRSTLUNCH";
	public static final String FIRST_PREINSTALLBOOK = "FIRST_PREINSTALLBOOK";
	public static final String CXBF_BOOKSP = "CXBF_BOOKSP";
}
