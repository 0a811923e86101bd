/*
 * Walks the library picker that the login screen opens when no library is chosen, reaching a
 * library by province, by located city and by name search. Each path ends with the chosen
 * library's server in Globle.HOST and a login mode taken from that library. The @Before clears the
 * login bean and launchMode so LoginActivity starts fresh and hands off to ChooseLibraryActivity.
 * Results are then passed up the chain with AppRun.returnResult, innermost activity first, so each
 * caller's result handling runs in the app's order. The last test points the HTTP proxy at a
 * closed port so that a request fails.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.SchoolBean;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseLibraryActivityTest {

	/**
	 * Kept as fields because the tests pass results back to both screens after the deeper
	 * activities finish.
	 */
	private LoginActivity login;
	private ChooseLibraryActivity choose;

	@Before
	public void openThePicker() throws Exception {
		MyApp.setLoginbean(null);
		// launchMode is static, so it is reset here to keep a value left by an earlier test from
		// changing how login starts.
		MainActivity.launchMode = 0;
		// with no library chosen yet the login screen opens the picker itself
		login = AppRun.launch(LoginActivity.class, new Intent());
		choose = AppRun.next(login, ChooseLibraryActivity.class);
	}

	/** 按省份选图书馆：没有开通的省份显示服务器的提示；选中的图书馆的服务器成为Globle.HOST */
	@Test
	public void aProvincesLibraryBecomesTheServer() throws Exception {
		ListView rows = (ListView) choose.findViewById(R.id.library_lv);
		rows.performItemClick(null, 6, 6); // 重庆市
		LibraryInProvinceActivity none = AppRun.next(choose, LibraryInProvinceActivity.class);
		// Chongqing has no libraries in the test data, so the screen only toasts the server's
		// notice, and the test backs out with tv_left before trying Beijing.
		assertTrue(AppRun.await(() -> "重庆市暂无开通的图书馆".equals(ShadowToast.getTextOfLatestToast())));
		none.findViewById(R.id.tv_left).performClick();

		rows.performItemClick(null, 5, 5); // 北京市
		LibraryInProvinceActivity beijing = AppRun.next(choose, LibraryInProvinceActivity.class);
		assertEquals("北京市", ((TextView) beijing.findViewById(R.id.tv)).getText().toString());
		ListView schools = (ListView) beijing.findViewById(R.id.library_detail);
		// The school list fills from a request, so its count is awaited before any row is read.
		assertTrue(AppRun.await(() -> schools.getAdapter().getCount() == 1));
		assertEquals("北京城市图书馆", AppRun.texts(schools).get(0));
		schools.performItemClick(null, 0, 0);
		// Results travel outward, from the province screen to the picker and then from the picker
		// to login. That sets the school name, HOST, the change_server preference and LoginModel
		// 2.
		AppRun.returnResult(choose, beijing);
		AppRun.returnResult(login, choose);

		assertEquals("北京城市图书馆", ((TextView) login.findViewById(R.id.school_tv)).getText().toString());
		assertEquals("http://www.bjlib.example/bookapi/api/", Globle.HOST);
		assertEquals(Globle.HOST, PreferenceManager.getDefaultSharedPreferences(login).getString("change_server", null));
		assertEquals(2, Globle.LoginModel);
	}

	/** 定位不到城市时"周边图书馆"只提示；定位到的城市（此处无定位服务，按选择器给的extra打开）列出该市的图书馆 */
	@Test
	public void theLibrariesOfTheLocatedCity() throws Exception {
		ListView rows = (ListView) choose.findViewById(R.id.library_lv);
		// Row 1 is the nearby-libraries entry. With no location provider its label starts with the
		// failure text, and tapping it only toasts.
		assertTrue(AppRun.await(() -> AppRun.texts(rows).get(1).startsWith("定位失败")));
		rows.performItemClick(null, 1, 1);
		assertEquals("未能定位到您所在的城市", ShadowToast.getTextOfLatestToast());

		Intent city = new Intent(choose, LibraryListActivity.class).putExtra("cityname", "广州");
		LibraryListActivity list = AppRun.launch(LibraryListActivity.class, city);
		ListView schools = (ListView) list.findViewById(R.id.library_detail);
		assertTrue(AppRun.await(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 1));
		assertEquals("广州南方大学图书馆", AppRun.texts(schools).get(0));
		schools.performItemClick(null, 0, 0);
		// Choosing a school finishes the list with result code 1 and puts the SchoolBean under the
		// school extra; L003 is that school's Ruid.
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals("L003", ((SchoolBean) shadowOf(list).getResultIntent().getSerializableExtra("school")).getRuid());
	}

	/** 搜到统一认证的图书馆时打开它的登录网页；网页登录后跳转的链接以结果码291交回，登录页以登录模式4登录 */
	@Test
	public void aWebLoginLibraryLogsInInModeFour() throws Exception {
		choose.findViewById(R.id.search_tv).performClick();
		SearchLibraryActivity search = AppRun.next(choose, SearchLibraryActivity.class);
		((EditText) search.findViewById(R.id.input_et)).setText("南宁");
		search.findViewById(R.id.search_iv).performClick();
		ListView found = (ListView) search.findViewById(R.id.search_lv);
		assertTrue(AppRun.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
		found.performItemClick(null, 0, 0);
		WebLoginActivity web = AppRun.next(search, WebLoginActivity.class);
		assertEquals("南宁市图书馆", ((TextView) web.findViewById(R.id.tv)).getText().toString());
		WebView page = (WebView) web.findViewById(R.id.wv);
		// The login page loaded is the library's API root plus ThirdLogin, with the library's Ruid
		// passed as pinstruid.
		assertEquals("http://www.nnlib.example/bookapi/api/ThirdLogin?pinstruid=L007", shadowOf(page).getLastLoadedUrl());

		// the page's script logs in through NanNing, then goes to the result link
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AccountRun.webLoginResult("nnreader", "888888"));
		// Passing the result link to the WebViewClient is what makes WebLoginActivity finish with
		// THIRD_PARTY_LOGIN_OK. Carried back through search and picker, it makes login finish
		// itself in mode 4.
		assertEquals(WebLoginActivity.THIRD_PARTY_LOGIN_OK, shadowOf(web).getResultCode());
		AppRun.returnResult(search, web);
		AppRun.returnResult(choose, search);
		AppRun.returnResult(login, choose);

		assertTrue(login.isFinishing());
		assertEquals(4, MyApp.getLoginbean().getLoginMode());
		assertEquals(4, Globle.LoginModel);
		assertEquals("黄海", MyApp.getLoginbean().getEmpname());
		assertEquals("http://www.nnlib.example/bookapi/api/", Globle.HOST);
	}

	/** 服务器连不上时搜索停止等待并提示 */
	@Test
	public void aSearchTheServerFailsEnds() throws Exception {
		choose.findViewById(R.id.search_tv).performClick();
		SearchLibraryActivity search = AppRun.next(choose, SearchLibraryActivity.class);
		((EditText) search.findViewById(R.id.input_et)).setText("南宁");
		int closed;
		// Binding port 0 takes a free port from the system. Closing it straight away leaves a port
		// with nothing listening, so a proxy pointed there refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The property is JVM-wide and applies to every later HTTP request, which is why the
		// finally block calls AppRun.server() whether or not the assertion passes.
		System.setProperty("http.proxyPort", String.valueOf(closed));
		try {
			search.findViewById(R.id.search_iv).performClick();
			assertTrue(AppRun.await(() -> "服务器请求失败".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			AppRun.server();
		}
		// The hidden progress circle shows that the search stopped waiting after the failure.
		assertEquals(View.INVISIBLE, search.findViewById(R.id.circular_progress).getVisibility());
	}
}
