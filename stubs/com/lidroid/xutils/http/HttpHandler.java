// Stand-in for xUtils 2's HttpHandler: one request, run on an HttpUtils thread through
// HttpURLConnection, with its callbacks posted to the main looper.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public class HttpHandler<T> implements Runnable {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	/** Least time in ms between two onLoading calls of a download. */
	private static final long LOADING_INTERVAL = 300;

	private final HttpRequest.HttpMethod method;
	private final String url;
	private final HttpEntity entity;
	/** The file a download writes; null for a request whose body is the result, as a String. */
	private final File target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final int soTimeout;
	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public HttpHandler(HttpRequest.HttpMethod method, String url, HttpEntity entity, File target,
			boolean autoResume, boolean autoRename, int soTimeout, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.entity = entity;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.soTimeout = soTimeout;
		this.callBack = callBack;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public State getState() {
		return cancelled ? State.CANCELLED : state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	/** Stops the request; onCancelled follows unless it has already succeeded or failed. */
	public void cancel() {
		synchronized (this) {
			if (cancelled || state == State.SUCCESS || state == State.FAILURE) {
				return;
			}
			cancelled = true;
			if (state != State.WAITING) {
				// run() sees the flag or the broken connection and reports the cancel itself
				HttpURLConnection running = connection;
				if (running != null) {
					running.disconnect();
				}
				return;
			}
		}
		mainHandler.post(() -> callBack.onCancelled());
	}

	@Override
	public void run() {
		synchronized (this) {
			if (cancelled) {
				return;
			}
			state = State.STARTED;
		}
		mainHandler.post(() -> callBack.onStart());
		Object result;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			if (cancelled) {
				throw new InterruptedIOException("cancelled");
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(soTimeout);
			conn.setRequestMethod(method.name());
			long resumeFrom = target != null && autoResume && target.exists() ? target.length() : 0;
			if (resumeFrom > 0) {
				conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
			}
			if (method == HttpRequest.HttpMethod.POST) {
				conn.setDoOutput(true);
				if (entity != null && entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = conn.getOutputStream();
				try {
					if (entity != null) {
						entity.writeTo(out);
					}
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpException(code, conn.getResponseMessage());
			}
			result = target == null ? readString(conn) : readFile(conn, code == 206 ? resumeFrom : 0);
		} catch (HttpException e) {
			fail(e);
			return;
		} catch (IOException e) {
			fail(new HttpException(e));
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		synchronized (this) {
			if (!cancelled) {
				state = State.SUCCESS;
			}
		}
		if (cancelled) {
			mainHandler.post(() -> callBack.onCancelled());
		} else {
			@SuppressWarnings("unchecked")
			final ResponseInfo<T> info = new ResponseInfo<T>((T) result);
			mainHandler.post(() -> callBack.onSuccess(info));
		}
	}

	private void fail(final HttpException e) {
		synchronized (this) {
			if (!cancelled) {
				state = State.FAILURE;
			}
		}
		if (cancelled) {
			mainHandler.post(() -> callBack.onCancelled());
		} else {
			mainHandler.post(() -> callBack.onFailure(e, e.getMessage()));
		}
	}

	private String readString(HttpURLConnection conn) throws IOException {
		String charset = "UTF-8";
		String type = conn.getContentType();
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (at >= 0) {
			charset = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				body.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return body.toString(charset);
	}

	/** Writes the body to target, after its first resumeFrom bytes when the server sent a part. */
	private File readFile(HttpURLConnection conn, long resumeFrom) throws IOException {
		final long total = resumeFrom + conn.getContentLength();
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		state = State.LOADING;
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(target, resumeFrom > 0);
		try {
			byte[] buffer = new byte[8192];
			long current = resumeFrom;
			long reported = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				out.write(buffer, 0, n);
				current += n;
				long now = System.currentTimeMillis();
				// Progress goes out at most every 300 ms, a fixed interval; xUtils paces onLoading
				// by the callback's rate, which is 1000 ms unless set.
				if (now - reported >= LOADING_INTERVAL) {
					reported = now;
					postLoading(total, current);
				}
			}
			postLoading(total, current);
		} finally {
			out.close();
			in.close();
		}
		return autoRename ? rename(conn.getHeaderField("Content-Disposition")) : target;
	}

	private void postLoading(final long total, final long current) {
		// isUploading is always false, and a posted body reports no progress here; xUtils also
		// calls onLoading while it uploads.
		mainHandler.post(() -> callBack.onLoading(total, current, false));
	}

	/** Gives the file the name the server sends in Content-Disposition, when that name is free. */
	private File rename(String disposition) {
		int at = disposition == null ? -1 : disposition.indexOf("filename=");
		if (at < 0) {
			return target;
		}
		String name = disposition.substring(at + 9).split(";")[0].replace("\"", "").trim();
		File renamed = new File(target.getParentFile(), new File(name).getName());
		return name.length() > 0 && !renamed.exists() && target.renameTo(renamed) ? renamed : target;
	}
}
