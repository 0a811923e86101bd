/*
 * Wraps the xUtils HttpUtils client for the app's JSON server calls, delivering every outcome
 * through a Callback. Most methods check NetUtils.isNetCanUse first, send asynchronously, and for
 * object replies map the integer "code" field: 1 leads to onSuccess, -1 to onFailure with the
 * server's "text", and 0 to a session refresh through GetSession that ends in onReLoad or
 * onFailure. Transport errors pass through exceptionCallBack, which picks the user-facing message.
 * The stored HttpHandler lets clearThread cancel a request, and clearThread also drops the http
 * field, so methods sending through that field cannot be used again on the same instance.
 */
package com.obrerio.book.flowingread;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.activity.LoginActivity;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.GetSession;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用网络封装
 * 
 */
public class NetRequester{
	/**
	 * Used for the network check, string resources and session refresh; its type also picks the
	 * login wording of timeout messages.
	 */
	private Context context;
	/**
	 * Set by the sends that keep their handler; the body-carrying branch of the first
	 * getDataFromServer does not store it, so clearThread cannot cancel that request.
	 */
	private HttpHandler<String> httpHandler;
	private HttpUtils http;

	public NetRequester(Context context) {
		this(context, null);
	}

	public NetRequester(Context context, HttpHandler<String> httpHandler) {
		this.context = context;
		this.httpHandler = httpHandler;
		http = MyApp.getHttpUtils();
	}
	
	/**
	 * The delegating constructor first assigns the shared instance; ownHttpUtils true then
	 * replaces it with a separate one from MyApp.newHttpUtils.
	 */
	public NetRequester(Context context, boolean ownHttpUtils) {
		this(context, null);
		if (ownHttpUtils) {
			http = MyApp.newHttpUtils();
		} else {
			http = MyApp.getHttpUtils();
		}
	}

	private void exceptionCallBack(HttpException error,
			Callback<?> callback, String msg) {
		// Only exception code 0 with a message starting with a socket or connect timeout class
		// name yields a timeout text, "登录超时" on LoginActivity and R.string.time_out elsewhere;
		// every other case reports "服务器请求失败" whatever the context. For example, code 0 with
		// "java.net.SocketTimeoutException: ..." on a reader screen gives the time_out string. msg
		// must not be null when the code is 0.
		if (error.getExceptionCode() == 0) {
			if (msg.startsWith("java.net.SocketTimeoutException")
					|| msg.startsWith("org.apache.http.conn.ConnectTimeoutException")) {
				if (context instanceof LoginActivity) {
					callback.onFailure("登录超时");
				} else {
					callback.onFailure(context.getString(R.string.time_out));
				}
			} else {
				if (context instanceof LoginActivity) {
					callback.onFailure("服务器请求失败");
				} else {
					callback.onFailure("服务器请求失败");
				}
			}
		} else {
			if (context instanceof LoginActivity) {
				callback.onFailure("服务器请求失败");
			} else {
				callback.onFailure("服务器请求失败");
			}
		}
	}
	
	public void clearThread() {
		// Cancels only the stored handler and then nulls http; several reply callbacks below call
		// this after handling a reply.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		http = null;
		System.gc();
	}

	/**
	 * 例如:利用这个方法从服务器获取一些最新的图书信息
	 * 
	 * @param url
	 *            服务器地址
	 * @param method
	 *            请求方法
	 * @param jsonString
	 *            待传输的json字符串，若不传request，输入null
	 */
	public void getDataFromServer(String url,
			HttpRequest.HttpMethod method, String jsonString,
			final Callback<JSONObject> callBack) {

		// The url argument is a path relative to Globle.HOST; postRequest, the catalog method and
		// the news methods use their url as given.
		url = Globle.HOST + url;
		if (!NetUtils.isNetCanUse(context)) {
			// Offline, onFailure runs at once on the calling thread and nothing is sent.
			callBack.onFailure("网络不可用");
		} else {
			RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.e("错误码："+error.getExceptionCode()+" 信息："+ msg);
					exceptionCallBack(error, callBack, msg);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String resultJSON = responseInfo.result;
				
					try {
						JSONObject rJsonObject = new JSONObject(resultJSON);
						int code = rJsonObject.getInt("code");
						// Replies with any other code reach no callback, and a reply without an
						// integer "code" is reported as "数据异常".
						if (code == 0) {
							GetSession.getSessionId(context,
									new GetSession.LoadComplete() {

										@Override
										public void onComplete(LoginBean result) {
											callBack.onReLoad(result);
										}

										@Override
										public void onFailure(String msg) {
											callBack.onFailure(msg);
										}
									});
						} else if (code == -1) {
							callBack.onFailure(rJsonObject.getString("text"));
						} else if (code == 1) {
							callBack.onSuccess(rJsonObject,resultJSON);
							rJsonObject.put("total", 24);
						}
					} catch (JSONException e) {
						callBack.onFailure("数据异常");
						e.printStackTrace();
					}
				}

			};
			// A non-null jsonString is sent as a UTF-8 application/json body and any setup error
			// goes to onFailure with the exception's message; null sends the request with no
			// parameters.
			if (jsonString != null) {
				RequestParams params = new RequestParams();
				try {
					StringEntity entity = new StringEntity(jsonString, "UTF-8");
					entity.setContentType("application/json");
					params.setBodyEntity(entity);
					http.send(method, url, params, requestCallBack);
				} catch (Exception e) {
					callBack.onFailure(e.getMessage());
				}
			} else {
				httpHandler = http.send(method, url, requestCallBack);
			}
		}
	}

	/**
	 * 例如:利用这个方法从服务器获取一些最新的图书信息
	 * 
	 * @param request
	 *            待传输的json字符串
	 * @param url
	 *            服务器地址
	 */
	public<T> void getDataFromServer(String request, String url, final Callback<T> callback, final Class<T> clazz) {

		url = Globle.HOST + url;
		LogUtils.i(url);
		LogUtils.i(request);
		if (!NetUtils.isNetCanUse(context)) {
			callback.onFailure("网络不可用");
		} else {
			RequestParams params = new RequestParams();

			StringEntity entity = null;
			try {
				// Every call of this variant is a POST whose body is the request string encoded as
				// UTF-8 JSON.
				entity = new StringEntity(request, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			entity.setContentType("application/json");
			params.setBodyEntity(entity);

			RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.e(error.getExceptionCode() + "    " + msg);
					exceptionCallBack(error, callback, msg);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {

					String resultJSON = responseInfo.result;
					LogUtils.i(resultJSON);
					try {
						JSONObject rJsonObject = new JSONObject(resultJSON);
						// Code -2 is treated like 0 here and also starts a session refresh.
						if (rJsonObject.getInt("code") == 0 || rJsonObject.getInt("code")== -2) {
							GetSession.getSessionId(context,
									new GetSession.LoadComplete() {

										@Override
										public void onComplete(LoginBean result) {
											callback.onReLoad(result);
										}

										@Override
										public void onFailure(String msg) {
											callback.onFailure(msg);
										}
									});
						} else if (rJsonObject.getInt("code") == -1) {

							callback.onFailure(rJsonObject
									.optString("text"));
						} else if (rJsonObject.getInt("code") == 1) {
							// fastjson maps the whole reply onto clazz; onSuccess is called only
							// when that yields an object.
							T resultBean = JSON.parseObject(resultJSON, clazz);
							if (resultBean != null) {
								callback.onSuccess(resultBean, resultJSON);
							}

							if(rJsonObject.has("total")){
								rJsonObject.put("total", 24);
							}
							
						}
					} catch (JSONException e) {
						LogUtils.i(resultJSON);
						callback.onFailure("数据异常");
						e.printStackTrace();
						clearThread();
					}
					// Runs after every reply handled here, even when a session refresh has only
					// just started, so later requests through this instance's http field are no
					// longer possible.
					clearThread();
				}

			};
			httpHandler = http.send(
					HttpRequest.HttpMethod.POST, url, params, requestCallBack);
		}
	}
	
	/**
	 * 获取电子书目录
	 * 
	 * @param catalog
	 *            目录地址
	 */
	public<T> void getEbkCatalogFromServer(String catalog, final Callback<Object> callBack, final Class<T> clazz) {
		
		// catalog is a full URL sent by GET through the shared client, with no network check and
		// no HOST prefix, so it still works after clearThread.
		RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
			@Override
			public void onCancelled() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e(error.getExceptionCode() + "    " + msg);
				exceptionCallBack(error, callBack, msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				String resultJSON = responseInfo.result;
				try {
					// A reply with no "code" text anywhere is wrapped as
					// {"code":"1","text":"","Catalog":<reply>}, and getInt turns the string "1"
					// into 1, sending it down the success branch; a bare catalog that happens to
					// contain "code" is parsed unwrapped.
					if (!resultJSON.contains("code")) {
						resultJSON = "{\"code\":\"1\",\"text\":\"\",\"Catalog\":"+ resultJSON +"}";
					}
					JSONObject rJsonObject = new JSONObject(resultJSON);
					if (rJsonObject.getInt("code") == 0) {
						GetSession.getSessionId(context,
								new GetSession.LoadComplete() {
									@Override
									public void onComplete(LoginBean result) {
									}

									@Override
									public void onFailure(String msg) {
										callBack.onFailure(msg);
									}
								});
					} else if (rJsonObject.getInt("code") == -1) {

						callBack.onFailure(rJsonObject.getString("text"));
					} else if (rJsonObject.getInt("code") == 1) {
						T resultBean = JSON.parseObject(resultJSON, clazz);
						if (resultBean != null) {
							callBack.onSuccess(resultBean, resultJSON);
						}
					}
				} catch (JSONException e) {
					LogUtils.i(resultJSON);
					callBack.onFailure("数据异常");
					e.printStackTrace();
				}
			}
		};
		httpHandler = MyApp.getHttpUtils().send(HttpRequest.HttpMethod.GET, catalog, requestCallBack);
	
	}

	/**
	 * 获取新闻数据
	 * 
	 * @param request 待传输的json字符串
	 * @param url
	 *            服务器地址
	 */
	public <T> void getNewsDataFromServer(String request, String url,final Callback<JSONArray> callback) {
		// The reply must be a JSON array; no "code" mapping is applied, and the url is used
		// without the HOST prefix.
		LogUtils.i(url);
		if (!NetUtils.isNetCanUse(context)) {
			callback.onFailure("网络不可用");
		} else {
			RequestParams params = new RequestParams();

			StringEntity entity = null;
			try {
				entity = new StringEntity(request, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			entity.setContentType("application/json");
			params.setBodyEntity(entity);

			RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.e(error.getExceptionCode() + "    " + msg);
					exceptionCallBack(error, callback, msg);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {

					String resultJSON = responseInfo.result;
					LogUtils.i(resultJSON);
					try {
						JSONArray resultObject = new JSONArray(resultJSON);
						callback.onSuccess(resultObject, resultJSON);
					} catch (JSONException e) {
						callback.onFailure("数据异常");
						e.printStackTrace();
						clearThread();
					}
					clearThread();
				}

			};
			httpHandler = http.send(
					HttpRequest.HttpMethod.POST, url, params, requestCallBack);
		}
	}
	
	/**
	 * 获取新闻分类
	 * 
	 * @param url
	 *            服务器地址
	 */
	public <T> void getNewsSortFromServer(String url, final Callback<JSONArray> callback) {
		LogUtils.i(url);
		if (!NetUtils.isNetCanUse(context)) {
			callback.onFailure("网络不可用");
		} else {
			RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
				@Override
				public void onCancelled() {
					
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.e(error.getExceptionCode() + "    " + msg);
					exceptionCallBack(error, callback, msg);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {

					String resultJSON = responseInfo.result;
					LogUtils.i(resultJSON);
					try {
						JSONArray resultObject = new JSONArray(resultJSON);
						callback.onSuccess(resultObject, resultJSON);
					} catch (JSONException e) {
						Log.i("11111111", resultJSON);
						callback.onFailure("数据异常");
						e.printStackTrace();
						clearThread();
					}

					clearThread();
				}

			};
			// Sends a POST with no body to the url as given and expects a JSON array reply, like
			// getNewsDataFromServer.
			httpHandler = http.send(HttpRequest.HttpMethod.POST, url, requestCallBack);
		}
	}

	// 一般post请求
	public void postRequest(String url, JSONObject postData, final Callback<JSONObject> callback) {

		// The URL is used as given. Unparseable replies produce no callback.
		if (!NetUtils.isNetCanUse(context)) {
			callback.onFailure("网络不可用");
		} else {
			RequestParams params = new RequestParams();

			StringEntity entity = null;
			try {
				// The body is postData serialized as UTF-8 JSON.
				entity = new StringEntity(postData.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtils.i("" + postData.toString());
			entity.setContentType("application/json");
			params.setBodyEntity(entity);

			RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					exceptionCallBack(error, callback, msg);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {

						String resultStr = responseInfo.result;
						JSONObject resultJson = new JSONObject(resultStr);
						// optInt yields 0 for a missing or non-numeric code, so a reply like {}
						// starts a session refresh; codes outside -1, 0 and 1 reach no callback.
						switch (resultJson.optInt("code")) {
						case -1: // 错误返回
							callback.onFailure(resultJson.optString("text"));
							break;
						case 1: // 正确返回
							callback.onSuccess(resultJson, resultStr);
							break;
						case 0: // session无效，重新尝试登录
							GetSession.getSessionId(context, new GetSession.LoadComplete() {
								@Override
								public void onComplete(LoginBean result) {
									callback.onReLoad(result);
								}

								@Override
								public void onFailure(String msg) {
									callback.onFailure(msg);
								}
							});
							break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
			// Sends through the shared client rather than the http field, so it still works after
			// clearThread.
			httpHandler = MyApp.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, requestCallBack);
		}
	}

}
