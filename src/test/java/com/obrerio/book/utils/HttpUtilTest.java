/*
 * Checks that HttpUtil.getDataFromServer sends requests to the configured host and delivers
 * replies to its Callback. The JVM's http.proxyHost and http.proxyPort are pointed at a local
 * HttpServer that records each request as method, URI, Content-Type and body. It answers with
 * whatever status and reply the test sets. The callback stores either the parsed JSON or the error
 * text, and the test waits for one of them to appear.
 */
package com.obrerio.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.AppRun;
import com.obrerio.book.bean.LoginBean;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests to the book API go through the JVM's HTTP proxy setting to a local server standing in
 * for it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	private HttpServer server;
	/**
	 * These fields are written by the test thread and read on the server's thread, so they are
	 * volatile.
	 */
	private volatile String request;
	private volatile int status;
	private volatile String reply;

	/**
	 * Filled in by the callback. Exactly one of the two is expected to become non-null per
	 * request.
	 */
	private JSONObject result;
	private String failure;

	private final HttpUtil.Callback<JSONObject> callback = new HttpUtil.Callback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject jsonObject, String resultJson) {
			result = jsonObject;
		}

		@Override
		public void onFailure(String error) {
			failure = error;
		}

		@Override
		public void onReLoad(LoginBean loginbean) {
		}
	};

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A GET with no body is recorded as "null " followed by an empty string, because there
			// is no Content-Type and nothing to read.
			request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + read(exchange.getRequestBody());
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Plain-HTTP requests go through the proxy, so the local server receives the absolute URI
		// Globle.HOST plus the method name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// Clearing the properties stops later tests from sending requests to a proxy that has been
		// stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void postsTheJsonAndHandsOnTheReply() throws InterruptedException {
		status = 200;
		reply = "{\"code\":1,\"operatetips\":\"续借成功\"}";
		HttpUtil.getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST, "{\"BookID\":\"书7\"}",
				RuntimeEnvironment.getApplication(), callback);
		assertTrue(AppRun.await(() -> result != null || failure != null));

		// The URI includes Globle.HOST because a proxied request carries the full URL. The body
		// arrives unchanged as JSON.
		assertEquals("POST " + Globle.HOST + "EditEBook application/json {\"BookID\":\"书7\"}", request);
		assertEquals("续借成功", result.optString("operatetips"));
		assertNull(failure);
	}

	@Test
	public void aServerErrorReportsTheRequestFailed() throws InterruptedException {
		status = 500;
		reply = "";
		HttpUtil.getDataFromServer("GetErrorType", HttpRequest.HttpMethod.GET, null,
				RuntimeEnvironment.getApplication(), callback);
		assertTrue(AppRun.await(() -> result != null || failure != null));

		assertEquals("GET " + Globle.HOST + "GetErrorType null ", request);
		// Status 500 reaches onFailure with 服务器请求失败, and result stays null.
		assertEquals("服务器请求失败", failure);
		assertNull(result);
	}

	/**
	 * Reads until end of stream and decodes the bytes as UTF-8, so "书7" in the posted body
	 * compares intact.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
