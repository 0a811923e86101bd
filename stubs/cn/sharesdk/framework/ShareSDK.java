// Stand-in for ShareSDK's entry point: OnekeyShare shares through Android's own chooser, so there
// is no platform to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
