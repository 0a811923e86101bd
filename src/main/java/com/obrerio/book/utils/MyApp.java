/*
 * Application subclass that acts as a process-wide holder of lazily built singletons. onCreate
 * stores the application context in static fields, and most static getters depend on it, so they
 * only work after onCreate has run. The login bean is read back from shared preferences as JSON on
 * first use and then cached; getSessionId, getUserName and isNeedLogin all go through
 * getLoginbean. clearCache wipes the stored login and calls release, which nulls the cached image
 * loader, options, HTTP client and listener so that the next getter call rebuilds them. It also
 * has helpers for pinyin conversion, screen metrics, storage paths, opening a book in a reader
 * activity, and a stack of registered activities that exit finishes.
 */
package com.obrerio.book.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obrerio.book.R;
import com.obrerio.book.activity.SeetingActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.view.DialogLoad;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class MyApp extends Application {

	/**
	 * Set in onCreate to the application context cast back to this class; null until then.
	 */
	private static MyApp app;
	private static LoginBean loginbean;
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	public static HttpUtils httputils;
	private static AnimateFirstDisplayListener displayListener;
	/**
	 * Application context captured in onCreate; getDialog, getImageLoader, getLoginbean,
	 * getMyCatchPath and getVersion read it, so none of them may be called before onCreate.
	 */
	private static Context context;
	// 清除缓存以及pre 数据
	public static void clearCache(Context context) {
		// Blanking the stored JSON makes getLoginbean hit its empty-string branch and return null,
		// so the user counts as logged out.
		SharedPreferencesUtil.writeSharePreferences(context, "LOGINNOMALJSON", "");
		SharedPreferencesUtil.writeSharePreferences(context, "password", "");
		SharedPreferencesUtil.writeSharePreferences(context, "username", "");
		// release also drops the in-memory login bean; without it getLoginbean would keep
		// returning the old cached object despite the cleared preferences.
		release();
	}

	/**
	 * Recursively deletes a directory tree depth-first: files are removed, subdirectories are
	 * recursed into, and the directory itself is deleted last. A plain file passed in is left
	 * untouched, because only the isDirectory branch deletes anything.
	 */
	public static void deleteAllFile(File file){
		if(file.isDirectory()){
			File[] files=file.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					deleteAllFile(files[i]);
				}
				else{
					files[i].delete();
				}
			}
			// Deleted only after its children, since a directory must be empty before File.delete
			// can remove it.
			file.delete();
		}
	}

	/*
	 * 获取Android系统版本号
	 */
	public static int getAndroidVersion(){
		return Build.VERSION.SDK_INT;
	}

	public static MyApp getApp() {
		return app;
	}

	/**
	 * 将字符转换为拼音
	 * 
	 * @param c
	 * @return
	 */
	public static String getCharacterPinYin(char c) {
		// Tone-less output, so a character maps to plain letters without tone digits.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String[] pinyin = null;
		try {
			pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		// 如果c不是汉字，toHanyuPinyinStringArray会返回null或空数组
		if (pinyin == null || pinyin.length == 0)
			return null;
		// A character with several readings yields several strings; only the first reading is
		// used.
		return pinyin[0];
	}
	public static int getCurrentTab() {
		return currentTab;
	}
	protected static DialogLoad dialog;

	/**
	 * Built once on the application context rather than an activity, and release leaves it in
	 * place.
	 */
	public static DialogLoad getDialog() {
		if (dialog == null) {
			dialog = new DialogLoad(context,R.style.DialogStyle);
		}
		return dialog;
	}
	/**
	 * Lazily recreated after release nulls it; onCreate also builds one up front.
	 */
	public static AnimateFirstDisplayListener getDisplayListener() {
		if (displayListener == null) {
			displayListener = new AnimateFirstDisplayListener();
		}
		return displayListener;
	}

	/**
	 * Tab index shared across screens through the static getter and setter; starts at 0.
	 */
	private static int currentTab = 0;

	/*
	 * 获取当前手机的高度
	 */
	public static int getRealScreenHeight(Activity activity) {
		// Stays 0 if the reflective call fails, so callers get 0 rather than an exception.
		int height = 0;
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		@SuppressWarnings("rawtypes")
		Class c;
		try {
			// Display.getRealMetrics is reached by reflection, so a platform without it throws
			// into the catch; unlike getMetrics, which getPhoneDisplayMetrics uses, it reports the
			// full physical display size.
			c = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm);
			height = dm.heightPixels;
		} catch (Exception e) { e.printStackTrace(); }
		return height;
	}

	/**
	 * Lazily created via newHttpUtils; release nulls it, so the next call builds a fresh client.
	 */
	public static HttpUtils getHttpUtils() {
		if (httputils == null) {
			httputils = newHttpUtils();
		}
		return httputils;
	}
	/*
	 *  获取单例ImageLoader实体
	 */
	public static ImageLoader getImageLoader() {
		// Universal Image Loader's singleton is initialised once with the default configuration on
		// the application context; after release destroys it, the next call initialises it again.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		return imageLoader;
	}


	/**
	 * Returns the cached login, otherwise parses the JSON saved under LOGINNOMALJSON with
	 * fastjson. An empty stored string or a parse failure gives null, and null is not cached, so
	 * each later call reads preferences again.
	 */
	public static LoginBean getLoginbean() {
		if(loginbean==null){
			String loginbeanstr=SharedPreferencesUtil.readSharePreferences(context, "LOGINNOMALJSON");
			if(loginbeanstr.equals("")){
				return null;
			}
			try {
				LogUtils.i("loginbean = "+loginbeanstr);
				loginbean=JSON.parseObject(loginbeanstr, LoginBean.class);
			} catch (Exception e) {
				e.printStackTrace();
				loginbean = null;
			}
		}
		return loginbean;
	}
	private static String myCatchPath;
	private static String myNewAppPath;
	/**
	 * Uses a CXreader folder on external storage when it is mounted, creating it if needed, and
	 * otherwise the app's internal cache directory. The choice is fixed on the first call, so
	 * storage mounted later is not picked up.
	 */
	public static String getMyCatchPath() {
		if(myCatchPath==null){
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File dir = new File(sdPath, "CXreader");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Same location as dir, built again as a string.
				myCatchPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/CXreader";
			} else {
				myCatchPath = context.getCacheDir().getAbsolutePath();
			}
		}
		return myCatchPath;
	}


	/**
	 * A newAppPath subfolder under the cache path, created on the first call and then cached.
	 */
	public static String getMyNewAppPath() {
		if(myNewAppPath==null){
			File path=new File(MyApp.getMyCatchPath(),"newAppPath");
			if(!path.exists()){
				path.mkdirs();
			}
			myNewAppPath=path.getAbsolutePath();
		}
		return myNewAppPath;
	}

	public static DisplayImageOptions getOptions() {
		if (options == null) {
			// Built once: a loading placeholder, a no-picture image for empty URIs and failures,
			// memory and disk caching, EXIF orientation, RGB_565 at 2 bytes per pixel instead of
			// ARGB_8888's 4, and integer subsampling on decode.
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading)
					.showImageForEmptyUri(R.raw.nopic).showImageOnFail(R.raw.nopic)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		}
		return options;
	}

	/**
	 * 获取手机分辨率
	 */
	public static DisplayMetrics getPhoneDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// getMetrics reports the app's usable display area; getRealScreenHeight gives the full
		// physical height.
		display.getMetrics(dm);
		return dm;
	}
	/*
	 * 获取会话ID，未登录时返回null
	 */
	public static String getSessionId(){
		String sessionid=null;
		LoginBean loginbean=MyApp.getLoginbean();
		if(loginbean!=null){
			sessionid=loginbean.getSessionID();
		}
		return sessionid;
	}
	/**
	 * 获取汉语拼音
	 * 
	 * @param src
	 * @return
	 */
	public static String getStringPinYin(String src) {
		// Builds the result character by character: each Hanzi becomes its first tone-less
		// reading, and any other char is copied unchanged with no separators, e.g. "A中" gives
		// "Azhong".
		char[] chars = src.toCharArray();
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			String c = getCharacterPinYin(chars[i]);
			if (c == null) {
				buffer.append(chars[i]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	public static String getUserName() {
		// Default name for users with no login or an IP-mode login.
		String user="user";
		// Called only for its side effect of loading the bean into the static field read below; if
		// nothing is stored, the field stays null and the default is kept.
		MyApp.getLoginbean();
		if(MyApp.loginbean!=null){
			user=MyApp.loginbean.getUserName();
			// IP-based logins are reported with the generic name even though a bean exists.
			if(MyApp.loginbean.getLoginMode()==Globle.LOGIN_IP){
				user="user";
			}
		}
		return user;
	}
	
	
	//获取版本号
	public static String getVersion() {
		// Uses the static context, so onCreate must have run; getVersionName reads the same value
		// through the instance.
		PackageManager packManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			 packageInfo = packManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return packageInfo.versionName;
	}

	/**
	 * Book types 6, 7 and 8 open CxbfReaderActivity with no data URI; every other type opens
	 * EbkActivity as ACTION_VIEW on the book path parsed as a URI. Both intents carry the Book and
	 * the syn flag as extras.
	 */
	public static void gotoMuActivity(Book book,Context con,boolean syn){
		Uri uri = Uri.parse(book.getBookpath());
		Intent intent = new Intent(con, EbkActivity.class);
		if (book.getBooktype() == 6||book.getBooktype() == 8
				||book.getBooktype() == 7) {
			intent = new Intent(con, CxbfReaderActivity.class);
		} else { 
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
		}
		intent.putExtra("syn", syn);
		intent.putExtra("book", book);
		con.startActivity(intent);
	} 
	/**
	 * Same routing as gotoMuActivity, plus the catalog position passed as the paraix extra.
	 */
	public static void gotoMuActivityFromCatalog(Book book,Context con,int position,boolean syn){
		Uri uri = Uri.parse(book.getBookpath());
		Intent intent = new Intent(con, EbkActivity.class);
		if (book.getBooktype() == 6||book.getBooktype() == 8
				||book.getBooktype() == 7) {
			intent = new Intent(con, CxbfReaderActivity.class);
		} else {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
		}
		intent.putExtra("syn", syn);
		intent.putExtra("book", book);
		intent.putExtra("paraix", position);
		con.startActivity(intent);
	}
	/**
	 * True when nobody is logged in or the login is IP-based, so only an account login counts as
	 * logged in.
	 */
	public static boolean isNeedLogin(){
		LoginBean	loginbean=MyApp.getLoginbean();
		boolean isNeedLogin=false;
		if(loginbean==null||loginbean.getLoginMode()==Globle.LOGIN_IP){
			isNeedLogin=true;
		}
		return isNeedLogin;
	}
	/**
	 * Fades an image in only the first time its URI finishes loading in this process; later loads
	 * of the same URI display without the animation.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every listener instance and survives release nulling the
		 * listener; Collections.synchronizedList locks each contains and add call. It grows by one
		 * entry per distinct URI.
		 */
		final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// 500 ms fade, applied only to successfully decoded bitmaps.
					FadeInBitmapDisplayer.animate(view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Creates the named subfolder of the cache path and returns a path inside it that reuses the
	 * name, e.g. name "x" gives <cache>/x/x.
	 */
	private static String makePath(String name) {
		File dir = new File(getMyCatchPath(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return getMyCatchPath() + "/" + name + "/" + name;
	}

	/**
	 * Builds a new client on every call: 60000 ms socket timeout and 50 request threads.
	 * sHttpCache is static, so disabling it for GET and POST affects every HttpUtils instance, not
	 * just this one.
	 */
	public static synchronized HttpUtils newHttpUtils() {
		HttpUtils httputils = new HttpUtils();
		httputils.configSoTimeout(60000);
		httputils.configRequestThreadPoolSize(50);
		HttpUtils.sHttpCache.setEnabled(HttpRequest.HttpMethod.GET, false);
		HttpUtils.sHttpCache.setEnabled(HttpRequest.HttpMethod.POST, false);
		return httputils;
	}

	/**
	 * Destroys the image loader and nulls every lazily built singleton plus the login bean; each
	 * getter rebuilds its value on next use. The dialog, cached paths and current tab are kept.
	 */
	public static void release() {
		if (imageLoader != null)
			imageLoader.destroy();
		loginbean = null;
		imageLoader = null;
		options = null;
		httputils = null;
		displayListener = null;
	}

	public static void setCurrentTab(int tab) {
		MyApp.currentTab = tab;
	}

	/**
	 * Replaces the cached login only in memory; nothing is written to preferences, so after
	 * release getLoginbean falls back to what is stored there.
	 */
	public static void setLoginbean(LoginBean loginbean) {
		MyApp.loginbean = loginbean;
	}

	/**
	 * Holds every registered activity so exit can finish them together; activities must call
	 * removeActivity when they are destroyed.
	 */
	private Stack<Activity> activityStack =  new Stack<Activity>();
    /**
     * An activity stays referenced here until removeActivity is called for it.
     */
    public void addActivity(Activity activity){  
        activityStack.add(activity);  
    }  

    /**
     * Finishes every registered non-null activity in insertion order, without clearing the stack.
     * If finishing throws, the catch ends the process with System.exit(0).
     */
    public void exit(){  
        try{  
            for (Activity activity : activityStack) {  
                if(activity!=null)  
                   activity.finish();
            }  

        }catch(Exception e){  
            System.exit(0);  
            e.printStackTrace();  
        }  

    }  
    public void removeActivity(Activity activity){  
        activityStack.remove(activity);  
    }  
	
	public String getDeviceID() {
		// Asks the telephony service for the device identifier; the platform requires the
		// phone-state permission for this call.
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	/**
	 * Version code that the package manager reports for this app's own package.
	 */
	public int getVersionCode() {
		PackageInfo packInfo = null;
		try {
			packInfo = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionCode;
	}
	public String getVersionName() {
		PackageInfo packInfo = null;
		try {
			packInfo = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stores this instance in the static field returned by getApp.
		app = (MyApp) getApplicationContext();
		context = getApplicationContext();
		// Paths are resolved and their folders created at startup, so later calls reuse the cached
		// strings.
		myCatchPath= getMyCatchPath();
		myNewAppPath=getMyNewAppPath();
		// LogUtils output gets the info tag prefix, and info-level logging is turned off, so
		// LogUtils.i calls such as the one in getLoginbean print nothing.
		LogUtils.customTagPrefix = "info";
		LogUtils.allowI = false;
		displayListener =new AnimateFirstDisplayListener();
		SeetingActivity.getPreferences(this);
	}
}
