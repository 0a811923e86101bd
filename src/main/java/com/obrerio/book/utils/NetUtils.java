/*
 * Classifies the device's connectivity through ConnectivityManager. getNetType and isNetCanUse
 * share one decision: Wi-Fi that is connecting or connected wins, and mobile is tried next, but
 * only when a Wi-Fi NetworkInfo exists; anything else counts as no network. getNetTypeForLog looks
 * at the active network instead and returns a text label for request logs. getWifiRSSI reports the
 * current Wi-Fi signal strength and stores the manager and connection info in static fields.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

	/**
	 * Return codes of getNetType.
	 */
	public static final int NO_NET= 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_WIFI = 2;
	private static WifiManager wifiManager;
	private static WifiInfo wifiInfo;
	public static final int getNetType(Context context) {
		int netType = NO_NET;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null Wi-Fi info skips the mobile check too and ends at NO_NET.
				NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiNetworkInfo != null) {
			NetworkInfo.State wifiState = wifiNetworkInfo.getState();
			// CONNECTING counts as connected, so a network still being set up already reports
			// TYPE_WIFI.
			if(wifiState ==  NetworkInfo.State.CONNECTING
					|| wifiState == NetworkInfo.State.CONNECTED) {
				netType = TYPE_WIFI;
				return netType;
			}
			NetworkInfo mobNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobNetworkInfo != null) {
				NetworkInfo.State mobileState = mobNetworkInfo.getState();
				if(mobileState ==  NetworkInfo.State.CONNECTING
						|| mobileState == NetworkInfo.State.CONNECTED) {
					netType = TYPE_MOBILE;
					return netType;
				}
			}
		}
		return netType;
	}

	/**
	 * 获取用于日志的网络类型
	 * @param context
	 * @return
	 */
	public static final String getNetTypeForLog(Context context) {
		// No active network, or one that is neither Wi-Fi nor mobile, yields null; every mobile
		// connection is labelled 4G whatever its generation.
		String netType = null;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			netType = "WIFI";
		}
		else if(ni!=null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			netType = "4G";
		} 
		return netType;
	}
	
	



	/**
	 * 获取WiFi信号强度dBm
	 * @param context
	 * @return
	 */
	public static int getWifiRSSI(Context context) {
		// Each call overwrites the shared static fields; the RSSI is in dBm and usually negative,
		// e.g. -55.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo =wifiManager.getConnectionInfo();
		return wifiInfo.getRssi();
	}
	/**
	 * 判断网络是否可用
	 * @param context
	 * @return
	 */
	 public static boolean isNetCanUse(Context context) {
	    	// Same decision tree as getNetType, returning true exactly where that method returns
	    	// TYPE_WIFI or TYPE_MOBILE.
	    	boolean can= false;
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	if(wifiNetworkInfo != null) {
	    		NetworkInfo.State wifiState = wifiNetworkInfo.getState();
	    		if(wifiState ==  NetworkInfo.State.CONNECTING
	    				|| wifiState == NetworkInfo.State.CONNECTED) {
	    			can= true;
		            return can;
	    		} 
	    		NetworkInfo mobNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    		if(mobNetworkInfo != null) {
	    			NetworkInfo.State mobileState = mobNetworkInfo.getState();
	    			if(mobileState ==  NetworkInfo.State.CONNECTING
	    					|| mobileState == NetworkInfo.State.CONNECTED) {
	    				can= true;
		            	return can; 
	    			}
	    		}
	    	} 
	    	return can;
	    }

}
