// Stand-in for xUtils 2's HttpUtils: sends requests and downloads files through HttpURLConnection
// on its own thread pool, so the JVM's proxy settings (http.proxyHost/http.proxyPort) reach them all.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

	public static final HttpCache sHttpCache = new HttpCache();

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), runnable -> {
				Thread thread = new Thread(runnable, "HttpUtils");
				thread.setDaemon(true);
				return thread;
			});
	private int soTimeout = 15 * 1000;

	public HttpUtils() {
		executor.allowCoreThreadTimeOut(true);
	}

	public HttpUtils configRequestThreadPoolSize(int size) {
		// the core size may never exceed the maximum, so the order depends on the direction
		if (size > executor.getMaximumPoolSize()) {
			executor.setMaximumPoolSize(size);
			executor.setCorePoolSize(size);
		} else {
			executor.setCorePoolSize(size);
			executor.setMaximumPoolSize(size);
		}
		return this;
	}

	public HttpUtils configSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
		return this;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** The body, as a String, is the result handed to callBack.onSuccess. */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method, url, params == null ? null : params.getBodyEntity(),
				null, false, false, soTimeout, callBack));
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return download(HttpRequest.HttpMethod.GET, url, target, null, autoResume, autoRename, callBack);
	}

	public HttpHandler<File> download(HttpRequest.HttpMethod method, String url, String target,
			RequestParams params, RequestCallBack<File> callBack) {
		return download(method, url, target, params, false, false, callBack);
	}

	private HttpHandler<File> download(HttpRequest.HttpMethod method, String url, String target,
			RequestParams params, boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(method, url, params == null ? null : params.getBodyEntity(),
				new File(target), autoResume, autoRename, soTimeout, callBack));
	}

	/**
	 * Each request runs once; xUtils' HttpUtils can retry a failed request, three times by
	 * default.
	 */
	private <T> HttpHandler<T> start(HttpHandler<T> handler) {
		executor.execute(handler);
		return handler;
	}
}
