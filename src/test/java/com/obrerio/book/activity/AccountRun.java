package com.obrerio.book.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.PullToRefreshView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Steps the account tests share: a login through LoginActivity, and the stubs/ server's own state. */
final class AccountRun {

	/**
	 * Only static steps; nothing is instantiated.
	 */
	private AccountRun() {
	}

	/** Logs in on LoginActivity as the user would, at the default library the library picker returns (result 2). */
	static void login(String name, String password) throws Exception {
		// Clears the login first, so the await below waits for this login's bean and not one left
		// by an earlier test.
		MyApp.setLoginbean(null);
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent());
		ChooseLibraryActivity choose = AppRun.next(login, ChooseLibraryActivity.class);
		choose.setResult(2);
		AppRun.returnResult(login, choose);
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppRun.await(() -> MyApp.getLoginbean() != null));
	}

	/**
	 * The link the third-party login page of 南宁市图书馆 (its pageurl) goes to after its script has
	 * sent the user's name and password to NanNing: ThirdLoginResult? with NanNing's answer.
	 */
	static String webLoginResult(String name, String password) throws Exception {
		// Makes sure the stub server is up before its URL is opened.
		AppRun.server();
		String base = "http://www.nnlib.example/bookapi/api/";
		// Name and password go into the query as given, so they must be URL-safe.
		URL nanNing = new URL(base + "NanNing?type=web&useragent=app&pinstruid=L007&username=" + name + "&pass=" + password);
		// The \A delimiter makes the whole body a single token. An empty body has no token, and
		// next() throws.
		try (InputStream in = nanNing.openStream(); Scanner all = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			String answer = all.next().trim();
			// Drops the answer's first and last character. An answer of n characters contributes
			// the n-2 between them.
			return base + "ThirdLoginResult?" + answer.substring(1, answer.length() - 1);
		}
	}

	/** A field of the running server's Store (its catalogue "data", "sessions", "users", "recs"). */
	static Object store(String name) throws Exception {
		return field(field(AppRun.server(), "store"), name);
	}

	/** Lets the server's user of one login name log in under another name too. */
	static void alias(String name, String other) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> users = (Map<String, Object>) store("users");
		// Both names now point at the same user object, so a change made through either name shows
		// under both.
		users.put(other, users.get(name));
	}

	/** The catalogue the server answers from. */
	static JSONObject data() throws Exception {
		return (JSONObject) store("data");
	}

	/** Makes every session the server has handed out expired, as if it had been idle too long. */
	static void expireSessions() throws Exception {
		Object store = field(AppRun.server(), "store");
		// Held on the store object itself, so these writes do not interleave with server code that
		// synchronizes on the same store.
		synchronized (store) {
			for (Object session : ((Map<?, ?>) store("sessions")).values()) {
				Field lastUse = session.getClass().getDeclaredField("lastUse");
				lastUse.setAccessible(true);
				// A last use of 0 is the epoch, so any idle limit counts as passed.
				lastUse.setLong(session, 0);
			}
		}
	}

	/** Makes the server forget every session it has handed out: a request with one of them gets code 0 until a new login. */
	static void forgetSessions() throws Exception {
		synchronized (field(AppRun.server(), "store")) {
			((Map<?, ?>) store("sessions")).clear();
		}
	}

	/** A pull for the next page whose request fails as on a network error (the proxy points where nothing listens); then the server is back. */
	static void failedFooterPull(PullToRefreshView pull) throws Exception {
		// Port 1 has nothing listening, so the request through the proxy fails as a network error
		// does. AppRun.server() below is relied on to bring the connection back.
		System.setProperty("http.proxyPort", "1");
		MyFavoritesActivityTest.drag(pull, -300);
		assertTrue(AppRun.await(() -> "服务器请求失败".equals(ShadowToast.getTextOfLatestToast())));
		AppRun.server();
	}

	private static Object field(Object owner, String name) throws Exception {
		// StubServer's fields are looked up on StubServer itself. getDeclaredField on a subclass
		// would not find them.
		Class<?> type = owner instanceof StubServer ? StubServer.class : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
