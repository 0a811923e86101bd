// Stand-in for xUtils 2's LogUtils: writes to android.util.Log under the calling class's name.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	/** Put before the class name in every tag, as "prefix:Class". */
	public static String customTagPrefix = "";
	/** When false, i() writes nothing. */
	public static boolean allowI = true;

	public static void d(String content) {
		Log.d(tag(), content);
	}

	public static void i(String content) {
		if (allowI) {
			Log.i(tag(), content);
		}
	}

	public static void e(String content) {
		Log.e(tag(), content);
	}

	public static void e(String content, Throwable tr) {
		Log.e(tag(), content, tr);
	}

	/** The simple name of the class that called LogUtils, two frames up. */
	private static String tag() {
		// Here the tag is the class name only; xUtils also adds the method and line.
		String name = new Throwable().getStackTrace()[2].getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		return customTagPrefix == null || customTagPrefix.isEmpty() ? name : customTagPrefix + ":" + name;
	}
}
