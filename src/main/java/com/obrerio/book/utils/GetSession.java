/*
 * Re-establishes a server session by logging in again with credentials kept in SharedPreferences,
 * choosing one of four request styles from the login mode in the cached LoginBean. OPAC and normal
 * modes POST a JSON body to HOST plus the mode's endpoint; IP mode sends a bare GET; the
 * LOGIN_NANNING mode sends a GET with credentials in the query string and parses a
 * query-string-shaped reply. On success each path saves the new LoginBean as JSON under
 * Globle.LOGIN_JSON, sets it on MyApp and calls LoadComplete.onComplete. A rejected login clears
 * the cache and opens LoginActivity, and a transport failure calls onFailure, all inside
 * asynchronous xUtils callbacks.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.activity.LoginActivity;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SchoolBean;

import org.apache.http.entity.StringEntity;

public class GetSession {
	
	public static void getSessionId(final Context context,final LoadComplete loadComplete){
		LoginBean loginbean = MyApp.getLoginbean();
		// Returns without any callback, so a caller waiting on loadComplete gets neither
		// onComplete nor onFailure in this case.
		if (null==loginbean) {
			LogUtils.e("LoginBean为空");
			return;
		}
		// Both values come from the preference entries that the LOGIN_NANNING reply path writes
		// back, so a refresh there changes what the next call sends.
		String userName=SharedPreferencesUtil.readSharePreferences(context, GS.username);
		String password = SharedPreferencesUtil.readSharePreferences(context, Globle.ENCYYPT_PASSWORD);
		// Copies the stored mode into the global Globle.LoginModel; the POST success handler reads
		// that global when the response arrives, not this local bean.
		Globle.LoginModel=loginbean.getLoginMode();
		HttpUtils utils = MyApp.getHttpUtils();
		String json = null;
		String url = null;
		HttpRequest.HttpMethod method = null;
		if(Globle.LoginModel == Globle.LOGIN_OPAC){
			//OPAC登录类型  接口  json串
			url = Globle.HOST + Globle.OPAC_LOGIN;
			method = HttpRequest.HttpMethod.POST;
			// Reads the SchoolBean JSON kept under the same literal key that
			// Globle.SCHOOLBEAN_JSON holds, to fill pinstruid and method.
			String schoolJson = SharedPreferencesUtil.readSharePreferences(context, "schoolbean");
			LogUtils.i(schoolJson.toString());
			SchoolBean schoolBean = JSON.parseObject(schoolJson,SchoolBean.class);
			// The body is built by concatenation; escapeJson guards the name and password so a
			// quote or backslash in them cannot break the JSON, while the school's ruid and
			// MODIFIERID go in as stored.
			json = "{\"userloginname\":\"" + escapeJson(userName) + "\",\"pinstruid\":\"" + schoolBean.getRuid() + "\",\"userpwd\":\"" + escapeJson(password)
			+ "\",\"method\":\"" + schoolBean.getMODIFIERID() + "\"}";
		}else if(Globle.LoginModel == Globle.LOGIN_NOMAL){
			//普通登录类型  接口  json串
			method = HttpRequest.HttpMethod.POST;
			url = Globle.HOST + Globle.NORMAL_LOGIN;
			LogUtils.i("登陆的url:" + url);
			json = "{" + "\"UserLoginName\":" + "\"" + escapeJson(userName) + "\","
					+ "\"UserPwd\":" + "\"" + escapeJson(password) + "\"}";
		}else if(Globle.LoginModel==Globle.LOGIN_IP){
			//IP登录类型 重新请求SESION 接口  无json串
			ipLogin(utils,context,loadComplete);
			// IP mode sends its own request without credentials, so it skips the shared POST
			// below.
			return;
		}else if(Globle.LoginModel==Globle.LOGIN_NANNING){
			LogUtils.i("南宁接口session过期，重新请求sessionid");
			// 南宁登录类型 重新请求SessionId 接口
			url = Globle.HOST + Globle.NANNING_LOGIN;
			// Institution id, type and user agent come from the cached bean; the name and password
			// come from preferences and are URI-encoded so characters like & or = cannot split the
			// query.
			String pinstid = loginbean.getPinstId();
			String useragent = loginbean.getUserName();
			String type = loginbean.getType();
			String urlAll = url + "?pinstruid=" +pinstid+"&username="+Uri.encode(userName)+"&pass="+ Uri.encode(password)+
					"&type=" +type+"&useragent="+ useragent;
			movlibLogin(urlAll, utils,context,loadComplete);
			return;
		}
		// Shared tail for OPAC and normal modes: wraps the JSON text as a UTF-8 entity typed
		// application/json and POSTs it.
		RequestParams params = new RequestParams();
		// 请求体为json串
		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(json, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		stringEntity.setContentType("application/json");
		params.setBodyEntity(stringEntity);
		utils.send(method, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e(msg);
				loadComplete.onFailure("服务器请求失败");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LoginBean loginbean = JSON.parseObject(
						responseInfo.result, LoginBean.class);
				// Code 1 means accepted; the mode is stamped on the new bean before it is
				// serialized, so the next refresh repeats the same login style.
				if (loginbean.getCode() == 1) {
					loginbean.setLoginMode(Globle.LoginModel);
					String loginJson = JSON.toJSONString(loginbean);
					SharedPreferencesUtil.writeSharePreferences(context, Globle.LOGIN_JSON, loginJson);
					MyApp.setLoginbean(loginbean);
					loadComplete.onComplete(loginbean);
				} else {
					// On rejection neither onComplete nor onFailure fires; control passes to
					// LoginActivity with the gohome extra instead.
					MyApp.clearCache(context);
					Intent go2Login = new Intent(context, LoginActivity.class);
					go2Login.putExtra("gohome", "gohome");
					context.startActivity(go2Login);
				}
				
			}
		});
	}

	// 转义json字符串中的反斜杠和引号
	private static String escapeJson(String value) {
		// Backslashes are doubled first so the ones added before quotes are not doubled again:
		// input a"b\c becomes a\"b\\c. String.valueOf turns null into the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Sends a GET to HOST plus IP_LOGIN with no parameters and parses the reply as a LoginBean,
	 * like the POST path.
	 */
	private static void ipLogin(final HttpUtils utils,final Context context,final LoadComplete loadComplete) {
		utils.send(
				HttpRequest.HttpMethod.GET,
				Globle.HOST + Globle.IP_LOGIN,new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LoginBean loginbean = JSON.parseObject(
								responseInfo.result, LoginBean.class);
						LogUtils.e("iplogin code: " + loginbean.getCode());
						if (loginbean.getCode() == 1) {
							loginbean.setLoginMode(Globle.LOGIN_IP);
							String json = JSON.toJSONString(loginbean);
							SharedPreferencesUtil.writeSharePreferences(context, Globle.LOGIN_JSON, json);
							// Overwrites the stored name and password with empty text;
							// ENCYYPT_USERNAME has the same value as GS.username, so this is the
							// entry getSessionId reads next time.
							SharedPreferencesUtil.writeSharePreferences(context, Globle.ENCYYPT_USERNAME, "");
							SharedPreferencesUtil.writeSharePreferences(context, Globle.ENCYYPT_PASSWORD, "");
							MyApp.setLoginbean(loginbean);
							loadComplete.onComplete(loginbean);
						} else {
							Toast.makeText(context, loginbean.getText()+ ",请重新登录！",
									Toast.LENGTH_LONG).show();
							MyApp.clearCache(context);
							// Unlike the POST path, a rejected IP login also drops the in-memory
							// bean and calls exit before opening LoginActivity, so a later
							// getSessionId stops at its null check.
							MyApp.setLoginbean(null);
							MyApp.getApp().exit();
							Intent go2Login = new Intent(context,
									LoginActivity.class);
							go2Login.putExtra("gohome", "gohome");
							context.startActivity(go2Login);
						}
					}
					@Override
					public void onFailure(HttpException e, String msg) {
						loadComplete.onFailure("服务器请求失败");
					}
				});
	}

	/**
	 * The caller builds the full query URL; this method only sends it and interprets the reply.
	 */
	private static void movlibLogin(String urlAll, HttpUtils utils,final Context context,final LoadComplete loadComplete) {
		utils.send(
				HttpRequest.HttpMethod.GET,
				urlAll,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						String result = responseInfo.result;
						// Strips one character from each end and prefixes HOST plus jiexi? only so
						// Uri can parse the pairs; the path is never used. A reply of
						// "code=1&usr=a" in quotes becomes code=1&usr=a, and
						// getQueryParameter("code") returns 1.
						String jsonString = result.substring(1, result.length()-1);
						String resultUrl = Globle.HOST + "jiexi?" + jsonString;
						Uri uri = Uri.parse(resultUrl);
						LogUtils.i("南宁接口sessionid重新请求的返回："+uri.getQueryParameter("code"));
					//code 为“1”表示成功
					String code = uri.getQueryParameter("code");
					// Only the exact text 1 counts as success; any other code takes the rejection
					// path.
					if(code.equals("1")){
						// 成功则创建 LoginBean 对象 写入 SharedPreferences 中
						String usr = uri.getQueryParameter("usr");
						String pwd = uri.getQueryParameter("pwd");
						String type = uri.getQueryParameter("type");
						String empname = uri.getQueryParameter("empname");
						String pinst = uri.getQueryParameter("pinstid");
						String pinstName = uri.getQueryParameter("pinstname");
						String username = uri.getQueryParameter("username");
						String userid = uri.getQueryParameter("userid");
						String sessionid = uri.getQueryParameter("sessionid");
						String readerBarcode = uri.getQueryParameter("readerBarcode");
						// The new bean is filled solely from reply fields; nothing from the old
						// cached bean carries over.
						LoginBean loginbean = new LoginBean();
						loginbean.setEmpname(empname);
						loginbean.setLoginMode(Globle.LOGIN_NANNING);
						loginbean.setUserID(userid);
						loginbean.setPinstId(pinst);
						loginbean.setPinstName(pinstName);
						loginbean.setUserName(username);
						loginbean.setSessionID(sessionid);
						loginbean.setReaderBarcode(readerBarcode);
						loginbean.setType(type);
						String json = JSON.toJSONString(loginbean);
						// The returned usr and pwd replace the stored credentials that
						// getSessionId reads on its next call.
						SharedPreferencesUtil.writeSharePreferences(context, GS.username, usr);
						SharedPreferencesUtil.writeSharePreferences(context, Globle.ENCYYPT_PASSWORD, pwd);
						SharedPreferencesUtil.writeSharePreferences(context, Globle.LOGIN_JSON, json);
						MyApp.setLoginbean(loginbean);
						loadComplete.onComplete(loginbean);
					} else{
						String text = uri.getQueryParameter("text");
						Toast.makeText(context, text+",请重新登录！", Toast.LENGTH_LONG)
								.show();
						MyApp.clearCache(context);
						MyApp.setLoginbean(null);
						MyApp.getApp().exit();
						Intent go2Login = new Intent(context,LoginActivity.class);
						go2Login.putExtra("gohome", "gohome");
						context.startActivity(go2Login);
					}
						
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i("南宁接口sessionid重新请求失败："+msg+error.getExceptionCode());
						loadComplete.onFailure("服务器请求失败");
					}
				});
	}

	/**
	 * onComplete receives the bean after it is already saved to preferences and set on MyApp;
	 * onFailure receives a fixed message and fires only when the HTTP request itself fails.
	 */
	public interface LoadComplete{
		public void onComplete(LoginBean loginbean);
		public void onFailure(String msg);
	}

}
