/*
 * Holds the app's configuration constants: server addresses, endpoint names appended to HOST,
 * SharedPreferences keys, login-mode codes, database and table names, and URL keyword names. A few
 * fields are plain mutable statics (HOST, LoginModel, SPLICE_API, the sync flags,
 * FIRST_LAUNCH_TAG, DB_VERSION and bookStorOrLibrary), so they act as process-wide state that any
 * class can reassign. GetSession, for one, overwrites LoginModel before each session refresh and
 * builds its login URLs as HOST plus an endpoint name. Many constants share one value, so
 * comparing two of them with equals cannot tell the named operations apart.
 */
package com.obrerio.book.utils;

public class Globle {

	/*************************** 软件升级使用 ********************************/
	public static final String CHECK_NEW_VERSION_HOST = "http://www.bookplatform.example/basedata/android_client/";
	/**
	 * Derived from CHECK_NEW_VERSION_HOST plus a file name, so changing that host also moves this
	 * path.
	 */
	public static final String CHECK_NEW_VERSION = CHECK_NEW_VERSION_HOST
			+ "android_client.txt";

	

	/************************* 请求数据 *************************/
	public static final String USER = "user";

	public static final String BOOK_SORT = "AllBookSort";

	public static final String CLASS_BOOKSORT = "ClassBookSort";

	/**
	 * Same value as CLASS_BOOKSORT.
	 */
	public static final String ClASS_LIBRARYRES_EBOOKSORT = "ClassBookSort";

	public static final String TABLE_NAME = "book";

	public static final String GetExpireTime = "GetExpireTime";

	public static final String EBookBorrow = "EBookBorrow"; // 借阅

	/**
	 * Ends with a slash, unlike most endpoint names, so a path segment can follow directly;
	 * EBookReserveOrder below does the same.
	 */
	public static final String EBookExpire = "EBookExpire/"; // 过期

	/**
	 * EBookReserve, EBookRenew, EBookUserBorrow, EBookUserTrial, EBookRevocate and EBookEdit all
	 * hold EditEBook, so these six operations share one endpoint name.
	 */
	public static final String EBookReserve = "EditEBook"; // 预约

	public static final String EBookRenew = "EditEBook"; // 续借

	/**
	 * GetPersonal is shared by EBookReserveList, EBOOK_NEW_BORROW_LIST, GET_TYZONE_BOOKLIST,
	 * GET_RECOMMEND, GET_FAVORITE and MY_READ.
	 */
	public static final String EBookReserveList = "GetPersonal"; // 预约列表

	public static final String EBookReserveOrder = "EBookReserveOrder/"; // 预约单

	public static final String EBookUserBorrow = "EditEBook"; // 个人借阅

	public static final String EBookReturn = "EBookReturn"; // 归还

	public static final String EBookTrial = "EBookTrial"; // 试读

	public static final String EBookUserTrial = "EditEBook"; // 个人试读

	public static final String EBookRevocate = "EditEBook"; // 撤销

	public static final String EBookEdit = "EditEBook"; // 编辑

	public static final String EBOOK_NEW_BORROW_LIST = "GetPersonal"; // 书架

	public static final String EBOOK_DETAIL = "GetEBookDetail";

	public static final String DETAIL_COMMENTS = "GetComment";

	public static final String SEARCH_BOOK = "SearchBook";

	public static final String GETBOOKCASELISTBYRUID = "GetBookCaseListByRuid";

	public static final String GET_TYZONE_BOOKLIST = "GetPersonal";

	public static final String LIBRARYS_OF_PROVINCE = "GetServerList";

	public static final String MyReader = "CXreader";

	/******************************** 常用URL **********************************************************/
	public static final String REGISTER = "Register"; // 注册

	public final static String FEED_SUGGEST = "Suggest"; // 传递更新信息

	/**
	 * GetSession appends NORMAL_LOGIN to HOST for the normal-mode POST, and NANNING_LOGIN for the
	 * LOGIN_NANNING GET, whose query string it adds itself.
	 */
	public final static String NORMAL_LOGIN = "Login"; // 正常登陆

	public final static String NANNING_LOGIN = "NanNing"; // 南宁登陆，

	public final static String VALIDATIONDATA = "ValidationData";

	/******************************************** IF条件 **********************************************/
	public static final int LOGIN_IP = 0x01; // IP登录

	/**
	 * Login-mode codes stored in LoginBean and copied into LoginModel; GetSession compares
	 * LoginModel with each by == to choose the request it sends.
	 */
	public static final int LOGIN_NOMAL = 0x02; // 普通登录

	public static final int LOGIN_OPAC = 0x03; // OPAC登录

	public static final int LOGIN_NANNING = 0x4; // 南宁登陆，

	// 当前登录类型
	public static int LoginModel = LOGIN_NOMAL;

	/**
	 * Key under which GetSession saves the refreshed LoginBean as JSON after a successful login in
	 * any mode.
	 */
	public static final String LOGIN_JSON = "LOGINNOMALJSON"; // 登录数据

	/**
	 * GetSession reads this same literal directly when rebuilding an OPAC login body.
	 */
	public static final String SCHOOLBEAN_JSON = "schoolbean"; // 登录数据

	public static final String SHAREDPREFERENCES = "SHAREDPREFERENCES";

	public static final String SJ_FLAG = "sjflag";// 显示手机账号登录

	/**
	 * Same value as GS.username, so both constants name one preference entry; GetSession writes
	 * through both but reads through GS.username.
	 */
	public static final String ENCYYPT_USERNAME = "username";// 登录用户名

	/**
	 * Read by getSessionId as the password to resend, and overwritten by the IP and LOGIN_NANNING
	 * success paths.
	 */
	public static final String ENCYYPT_PASSWORD = "password";// 登录密码

	public static final String FIX_KEY = "YOUR_FIX_KEY";

	public static final String BOOK_ID = "bookid";
	
	public static final String SCHOOL_ID="schoolid";

	public static final String CLASSS_ID = "classid";

	public static final String PDA = "OnlineBorrow"; // 获得PDA借书URL

	/**
	 * Template for String.format with two int arguments: String.format(BOOK_COMMENT_LIST, 0, 10)
	 * gives MyComment/0/10. A non-integer argument for a %d throws
	 * IllegalFormatConversionException.
	 */
	public final static String BOOK_COMMENT_LIST = "MyComment/%d/%d"; // 获评论

	public final static String BOOK_COMMENT_ONE = "GetMyComment"; // 一条评价

	/**
	 * AddPersonal is shared by POST_COMMENT, POST_RECOMMEND, POST_FAVORITE and INTER_PERSONAL.
	 */
	public final static String POST_COMMENT = "AddPersonal"; // 评论书籍

	/**
	 * Same two-%d pattern as BOOK_COMMENT_LIST; arguments 20 and 10 give EBookError/20/10.
	 */
	public static final String BOOK_ERROR_LIST = "EBookError/%d/%d";

	public final static String ADD_TIME = "addtime";

	public static final String BOOK_ERROR_TYPES = "GetErrorType";

	public static final String BOOK_ERROR_ONE = "GetMyError";

	public static final String BOOK_ERROR_SUBMIT = "AddError";

	/************************************** 缓存 ********************************************************/
	public static final String CATCH_KEY = "key";

	public static final String CATCH_JSON = "catchjson";

	public static final String CATCH_TIME = "catchtime";

	public static final String CATCH_TABLE_NAME = "dataCatch";

	/************************************ url截取关键字**********************************************************/
	public static final String PIC = "pic";

	public static final String BASEURL = "baseurl";

	public static final String CURRENTPAGE = "currentpage";

	public static final String PARTNO = "partno";

	public static final String PARTPAGER = "partpage";

	/**
	 * Same value as GS.pageno; CLASSS_NAME equals GS.classname and TIME equals GS.time in the same
	 * way.
	 */
	public static final String PAGENO = "pageno";

	public static final String CLASSS_NAME = "classname";

	/**
	 * Differs from CLASSS_ID only by the leading underscore, so the two are distinct keys.
	 */
	public static final String _CLASSS_ID = "_classid";

	public static final String AUTHOR = "author";

	public static final String BOOKNAME = "bookname";

	public static final String BOOKTYPE = "booktype";

	public static final String CLASS = "top2levelclass";

	public final static String BOOKPATH = "bookpath";
	public final static String TIME = "time";

	public static final String CLASZ = "clasz";

	public static final String PROGRESS = "progress";

	public static final String STATE = "state";

	/************************************* 数据库 ********************************************************/
	public static final String DB_NAME = "ebook.db";

	/**
	 * Holds _id, the column name Android's CursorAdapter requires in any cursor it binds.
	 */
	public static final String _ID = "_id";

	public static final String CATALOG_TABLE_NAME = "catalog";

	public static final String MARK_TABLE_NAME = "mark";

	public static final String NOTE_TABLE_NAME = "note";

	public static final String URL_DOWNLOAD = "download";

	/**
	 * Same text as NOTE_TABLE_NAME, so equals cannot tell the two apart.
	 */
	public static final String URL_NOTE = "note";

	public static final String URL_POSTNOTE = "postnote";
	/*********************************** 发现 **********************************************************/
	public static final String Banner = "Banner";

	/**
	 * The name is spelled BnnerBook while the value is BannerBook; callers must use the name as
	 * written.
	 */
	public static final String BnnerBook = "BannerBook";

	/*********************************** note mark 笔记参数 **********************************************************/
	public static final String NOTECONTENT = "notecontent";

	public static final String NOTERECT = "noterect";

	public static final String NOTETEXT = "notetext";

	/********************************** 同步标记 ***********************************************************/
	// mark 添加删除修改也算一次变动
	public static boolean isUpLoadNote = false;
	// mark 添加删除修改 标记 网络变化 读取本地mark 上次上传mark结果，最后网络改变才会上传
	public static boolean isMarkChange = false;
	// note 添加删除修改 标记 网络变化 读取本地note 上次上传note结果，最后网络改变才会上传
	public static boolean isNoteChange = false;
	/**
	 * 阅读时间
	 */
	public final static String READ_HOUR = "readHour";

	/**
	 * 服务器地址
	 */

	public static String HOST = "http://www.bookplatform.example/bookapi";
	/**
	 * Fixed alternatives to HOST; because HOST is not final, assigning one of these to it
	 * redirects every URL built afterwards as HOST plus an endpoint.
	 */
	public static final String HOST_TEST_222 = "http://192.168.0.222/bookapi";
	public static final String HOST_TEST_222_OUTER = "http://203.0.113.10:5573/bookapi";

	public static final String HOST_TEST_223 = "http://192.168.0.223/bookapi";

	/**
	 * HOST_CX_CENTER and HOST_CX_LIBRARYS hold the address HOST starts with and keep it even if
	 * HOST is reassigned.
	 */
	public final static String HOST_CX_CENTER = "http://www.bookplatform.example/bookapi";
	/**
	 * 图书馆列表
	 */
	public final static String HOST_CX_LIBRARYS = "http://www.bookplatform.example/bookapi";

	/**
	 * 帮助界面
	 */
	public static final String HELP_HTML = "http://www.bookplatform.example/basedata//apphelp/appHelp.html";

	/**
	 * 通告界面
	 */
	public final static String OTHER_HTML = "http://www.bookplatform.example/basedata/apphelp/textn.html";

	/** URL 中添加 api */
	public static String SPLICE_API = "/api/";

	/**
	 * 图书排行榜
	 */
	public final static String GET_HOT = "AllBookSort";

	public static final String GET_SELECTBOOK = "GetSelectBook";

	/**
	 * 手机验证信息接口
	 */
	public static final String GET_PDATIPS = "GetPdaTips";

	/**
	 * 读博币信息接口
	 */
	public static final String GET_BOOKCOIN = "GetBookCoin";

	public final static String GET_RECOMMEND = "GetPersonal"; // 获取推荐

	public final static String POST_RECOMMEND = "AddPersonal"; // 推荐

	public final static String GET_FAVORITE = "GetPersonal"; // 获得收藏

	public final static String POST_FAVORITE = "AddPersonal"; // 收藏

	/**
	 * Unlike the %d templates, this holds the literal words startindex, count, type and keyword,
	 * so String.format leaves it unchanged; any substitution must replace those words.
	 * RECOMMEND_PAPER_BOOK_SEARCH and INTEREST_SEARCH work the same way.
	 */
	public final static String FAVORITE_SEARCH = "favorite/startindex/count/type/keyword"; // 搜索收藏

	public final static String AROUND_LIBRARY = "GetServerListByCityName";

	public final static String SEARCH_LIBRARY = "GetServerListBySchoolName";

	/**
	 * Same value as SEARCH_BOOK.
	 */
	public final static String SEARCH_LIBRARY_RESEBOOK = "SearchBook";

	public final static String SORT_WAY_NEWSPAPER = "SORT_WAY_NEWSPAPER"; // 报纸排列显示方式

	public final static String SORT_WAY_MAGEZIN = "SORT_WAY_MAGEZIN"; // 杂志排列显示方式
	/**
	 * "SORT_WAY_MAGEZIN"、"SORT_WAY"
	 */
	public final static String SORT_WAY = "SORT_WAY";

	/**
	 * GetSession appends this to HOST for its IP-mode GET.
	 */
	public final static String IP_LOGIN = "iplogin"; // IP登陆

	public final static String MY_READ = "GetPersonal"; // 已读

	/**
	 * Differs from DETAIL_COMMENTS only by case.
	 */
	public final static String GET_COMMENT = "getcomment"; // 评论

	/******************************** 阅读器接口 *********************************************/

	public final static String POST_BOOK_MARK = "postbookmark"; // 发表书签

	public final static String GET_BOOK_MARK = "GetBookMark"; // 获得书签

	/**
	 * 图书馆阅读接口
	 */
	public static final String READING_POSITION = "ImgReadingPosition";

	/**
	 * 删除我的信息
	 */
	public static final String DEL_INFO = "DelPersonalInfo";

	/************************************ 推荐纸本 ***********************************************************/
	/** 我要推荐 */
	public final static String RECOMMEND_PAPER_BOOK_POST = "RecommendPaperBook/bookid";

	/** 浏览全站 */
	public final static String RECOMMEND_PAPER_BOOK_GET = "RecommendPaperBook/%d/%d";

	/** 搜索 */
	public final static String RECOMMEND_PAPER_BOOK_SEARCH = "RecommendPaperBook/startindex/count/type/keyword";

	/*********************************** 电子图书 ************************************************************/
	/** 点读 */
	public final static String INTEREST_GET = "interest/%d/%d";

	/** 搜索 */
	public final static String INTEREST_SEARCH = "interest/startindex/count/type/keyword";

	/** 添加 */
	public final static String INTER_PERSONAL = "AddPersonal";

	/** 忘记密码 */
	public final static String FORGETPWD = "ForgotPwd";

	/** 按地级市获取院校 */
	public static final String GET_DISTRICT_COLLEGE = "getdistrictcollege";

	/** 获取院校信息 */
	public static final String GET_OPAC_SCHOOL = "GetOpacSchool";

	/** OPAC登录 */
	public static final String OPAC_LOGIN = "OPACLogin";

	// 删除图书目录信息 重新获取
	public static final String CATALOG = "GetCataLog";

	/**
	 * SharedPreferences是否是第一次启动 配合app升级时候消息中心 删除用到
	 */
	public static String FIRST_LAUNCH_TAG = "FIRST_LAUNCH_TAG";

	// 数据库版本号
	public static int DB_VERSION = 4;

	public final static String PREINSTALL_NEWS = "is_first__newspaper_shelf_activity";

	/**
	 * Values for bookStorOrLibrary, which starts at TYPE_BOOKK_STORE and is a mutable static any
	 * class can change.
	 */
	public final static int TYPE_BOOKK_STORE = 0;
	public final static int TYPE_LIBRARY = 1;
	public static int bookStorOrLibrary = TYPE_BOOKK_STORE;

	/**
	 * 移动图书馆地址
	 */
	public static final String MOBILELIB_HOST = "http://203.0.113.20:8080/MobileLibrary/";
	/**
	 * Built from MOBILELIB_HOST, a separate server from HOST, so reassigning HOST does not move
	 * these; each appends a controller path and action to that host.
	 */
	public static final String MOBILELIB_RESERVE = MOBILELIB_HOST + "ReserveController/Reserve";
	public static final String MOBILELIB_RESERVEOPERATION = MOBILELIB_HOST + "ReserveOperationController/ReserveOperation";
	
	public static final String MOBILELIB_SEARCH = MOBILELIB_HOST + "SearchController/Search";
	public static final String MOBILELIB_RENEW = MOBILELIB_HOST + "RenewController/Renew";
	public static final String MOBILELIB_RECALL =MOBILELIB_HOST + "RecallController/Recall";
	public static final String MOBILELIB_RECORD = MOBILELIB_HOST + "RecordController/Record";
	
	
	
}
