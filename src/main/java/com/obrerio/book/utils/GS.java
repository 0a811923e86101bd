/*
 * Collects string constants used as JSON field names, map and preference keys, text fragments and
 * user-facing toast texts, so callers share one literal instead of repeating it. As interface
 * fields they are implicitly public static final and are reached as GS.name, as GetSession does
 * with GS.username when reading and writing the stored login name. Several values coincide with
 * Globle constants, so the two sets of keys can address the same entries.
 */
package com.obrerio.book.utils;

public interface GS {

	// SharedPreferences key
	public static final String username = "username";

	// data
	public static final String code = "code";
	/**
	 * Lower-case text differs from Text further down only by case; JSON and map keys are
	 * case-sensitive, so the two are never interchangeable.
	 */
	public static final String text = "text";
	public static final String total = "total";

	public static final String data = "data";

	public static final String BookId = "BookId";
	public static final String UserId = "UserId";
	public static final String SessionId = "SessionId";
	public static final String ServerName = "ServerName";
	public static final String GetInfoName = "GetInfoName";
	public static final String Type = "Type";
	public static final String SearchContent = "SearchContent";
	public static final String Pinst = "Pinst";
	public static final String Streamingreadflag = "Streamingreadflag";
	public static final String CreateTime = "CreateTime";
	public static final String Ruid = "Ruid";
	/**
	 * Differs from Ruid only in case, so each constant matches only its exact spelling in a
	 * case-sensitive lookup.
	 */
	public static final String ruid = "ruid";
	public static final String PersonalFlag = "PersonalFlag";
	public static final String Modification = "Modification";
	public static final String PersonalCondition = "PersonalCondition"; // Personal属性下的Condition
	public static final String Condition = "Condition"; // Details属性下的Condition

	public static final String SYMBOL_QUOTATION = "\"";

	public static final String SYMBOL_BLANK = "";

	/**
	 * Equals the text fastjson writes for an empty JSON array.
	 */
	public static final String SYMBOL_SQUARE_BRACKETS = "[]";

	public static final String StartParam = "StartParam";

	public static final String EndParam = "EndParam";

	public static final String BookName = "BookName";

	public static final String Experience = "Experience";

	public static final String Rank = "Rank";

	public static final String Text = "Text";

	/**
	 * Same value as Globle.TIME, so either constant addresses the same key.
	 */
	public static final String time = "time";

	public static final String Note = "Note";

	public static final String hot = "hot";

	public static final String rank = "rank";

	/**
	 * Same value as Globle.PAGENO.
	 */
	public static final String pageno = "pageno";

	public static final String limitPage = "limitPage";

	public static final String subcatalog = "subcatalog";

	/**
	 * Same value as Globle.CLASSS_NAME.
	 */
	public static final String classname = "classname";

	/**
	 * Holds the digit 0 as text, so equals matches it only against a String, never against an
	 * Integer 0.
	 */
	public static final String NUMBER_0 = "0";

	public static final String detail = "detail";

	public static final String catalog = "catalog";

	public static final String level = "level";

	public static final String book = "book";
	public static final String ebook = "ebook";
	public static final String children = "children";
	public static final String cataloglist = "cataloglist";

	public static final String school = "school";
	public static final String serverlist = "serverlist";
	public static final String typecode = "typecode";

	/**
	 * Pattern letters follow java.text.SimpleDateFormat: four-digit year, dashes between date
	 * parts, a space, then colons between time parts.
	 */
	public final static String FORMAT_TIME = "yyyy-MM-dd hh:mm:ss";

	public final static String BOOKMARK = "BOOKMARK";
	/**
	 * bookMark key=value
	 */

	public final static String Count = "Count";

	public final static String Color = "Color";

	public final static String MODIFIERID = "MODIFIERID";

	public final static String StartIndex = "StartIndex";

	public final static String EndCharIndex = "EndCharIndex";

	public final static String StartCharIndex = "StartCharIndex";
	/**
	 * 
	 * 组拼html<br>
	 * 解析显示html
	 */
	public final static String SYMBOL_LEVEL2_SPACING = "    ";
	/**
	 * map.put
	 */
	public final static String catalogList = "catalogList";

	public final static String ALL = "ALL";

	/**
	 * The name is lower-case paraix, but lookups use the value Paraix with a capital P.
	 */
	public static final String paraix = "Paraix";

	public static final String Content = "Content";

	/**
	 * SYMBOL_UNDERLINE holds the underscore character itself, while UNDERLINE below is a key whose
	 * value is the word.
	 */
	public static final String SYMBOL_UNDERLINE = "_";

	public static final String UNDERLINE = "UNDERLINE";

	/**
	 * Six spaces, against four in SYMBOL_LEVEL2_SPACING, so each nesting level adds two spaces of
	 * indent.
	 */
	public static final String SYMBOL_LEVEL3_SPACING = "      ";

	public static final String Asc = "Asc";

	public static final String from = "from";
	/**
	 * Toast
	 */
	public static final String REMIND_WORDS_NONECOPY = "未选择文本";

	/**
	 * These constants hold only the message text; no 200-character limit is checked in this
	 * interface.
	 */
	public static final String REMIND_WORDS_OVERCOPY = "复制内容超过200个字符长度";

	public static final String REMIND_WORDS_COPYDONE = "已复制到剪贴板";

	public static final String REMIND_WORDS_OVERSHARE = "分享内容超过200个字符长度";

	public static final String REMIND_OFFLINE = "网络不可用";

	public static final String SchoolName = "SchoolName";
	
	/**
	 * ClassID differs from Globle.CLASSS_ID only by case, so the two are distinct keys.
	 */
	public static final String ClassID = "ClassID";

}
