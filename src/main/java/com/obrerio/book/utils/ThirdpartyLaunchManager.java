/*
 * Turns a launch link's query parameters into a logged-in state. handleUri returns silently when
 * there is no link or no code, and shows the link's text when code is not 1. Otherwise it builds a
 * LoginBean in LOGIN_NANNING mode, saves the credentials and the bean's JSON to preferences, and
 * installs the bean in MyApp and Globle. Call it once per incoming link, with the context used for
 * toasts and preferences.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.LoginBean;

/**
 * 处理网页启动的链接和第三方登录页面返回的链接。
 * 链接的参数与南宁接口（见GetSession）返回的相同：
 * code=1&usr=&pwd=&type=&empname=&pinstid=&pinstname=&username=&userid=&sessionid=&readerBarcode=
 * code为1时以第三方方式（登录模式4）登录，session过期后GetSession用usr、pwd重新登录
 */
public class ThirdpartyLaunchManager {

	private Context context;
	private Uri uri;

	public ThirdpartyLaunchManager(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	public void handleUri() {
		// 手动启动时没有链接
		if (uri == null || uri.getQueryParameter("code") == null) {
			return;
		}
		// Only the exact string "1" counts as success; any other value ends here without changing
		// the current login.
		if (!uri.getQueryParameter("code").equals("1")) {
			ToastUtil.showToast(context, uri.getQueryParameter("text") + ",请重新登录！");
			return;
		}
		LoginBean loginbean = new LoginBean();
		loginbean.setCode(1);
		loginbean.setEmpname(uri.getQueryParameter("empname"));
		loginbean.setLoginMode(Globle.LOGIN_NANNING);
		loginbean.setUserID(uri.getQueryParameter("userid"));
		loginbean.setPinstId(uri.getQueryParameter("pinstid"));
		loginbean.setPinstName(uri.getQueryParameter("pinstname"));
		loginbean.setUserName(uri.getQueryParameter("username"));
		loginbean.setSessionID(uri.getQueryParameter("sessionid"));
		loginbean.setReaderBarcode(uri.getQueryParameter("readerBarcode"));
		loginbean.setType(uri.getQueryParameter("type"));
		// 注销下载服务
		DownloadService.DOWNLOAD_MANAGER = null;
		SharedPreferencesUtil.writeSharePreferences(context, GS.username, uri.getQueryParameter("usr"));
		SharedPreferencesUtil.writeSharePreferences(context, Globle.ENCYYPT_PASSWORD, uri.getQueryParameter("pwd"));
		SharedPreferencesUtil.writeSharePreferences(context, Globle.LOGIN_JSON, JSON.toJSONString(loginbean));
		MyApp.setLoginbean(loginbean);
		Globle.LoginModel = Globle.LOGIN_NANNING;
		ToastUtil.showToast(context, "登录成功");
	}
}
