/*
 * Covers logging in from the personal centre and from the login screen. The cases are a normal
 * login with a wrong then a right password, an OPAC library found by search, a name with
 * characters JSON must escape, and an automatic IP login when a library's range covers the local
 * host. The tests check MyApp's login bean, Globle.HOST, LoginModel and the app's
 * SharedPreferences file, read through prefs. The @Before clears the login bean and launchMode so
 * each test starts logged out.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The app's own preferences file, from which the tests read username, password and the stored
	 * login JSON.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		MyApp.setLoginbean(null);
		MainActivity.launchMode = 0;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Globle.SHAREDPREFERENCES, Context.MODE_PRIVATE);
	}

	/** 从首页进入个人中心、登录页，选默认图书馆，密码错误时显示服务器的提示，正确时保存登录并在个人中心显示读博币，然后注销 */
	@Test
	public void aNormalLoginSendsTheMd5IsKeptAndShownWithTheCoinsUntilLogout() throws Exception {
		Activity main = AppRun.launcher();
		main.findViewById(R.id.iv_left).performClick();
		// The click only records a started intent, so the centre is built from it with its own
		// controller, which later allows pause and resume.
		Intent toCentre = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonCenterActivity.class.getName(), toCentre.getComponent().getClassName());
		ActivityController<PersonCenterActivity> centre = Robolectric.buildActivity(PersonCenterActivity.class, toCentre).setup();
		// 127.0.0.1 is in no library's range: the IP login is refused and the centre offers a login
		assertTrue(AppRun.await(() -> prefs.contains("LOGINNOMALJSON")));
		TextView name = (TextView) centre.get().findViewById(R.id.name_tv);
		assertEquals("点击登录", name.getText().toString());

		centre.get().findViewById(R.id.head_iv).performClick();
		LoginActivity login = AppRun.next(centre.get(), LoginActivity.class);
		ChooseLibraryActivity choose = AppRun.next(login, ChooseLibraryActivity.class);
		ListView libraries = (ListView) choose.findViewById(R.id.library_lv);
		// Returning the picker's result to login is what fills school_tv with the default
		// library's name.
		libraries.performItemClick(null, 3, 3); // 畅想中心
		AppRun.returnResult(login, choose);
		assertEquals("默认图书馆", ((TextView) login.findViewById(R.id.school_tv)).getText().toString());

		type(login, "reader", "654321");
		// The server's message for the wrong password is awaited, and no login bean may be set
		// after it.
		assertTrue(AppRun.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(MyApp.getLoginbean());

		type(login, "reader", "123456");
		assertTrue(AppRun.await(login::isFinishing));
		assertEquals("reader", prefs.getString("username", null));
		// The saved password is a 32-digit uppercase hex string, not the typed text. The OPAC test
		// below shows the opposite case, where the plain text is kept.
		assertEquals("E1DB6F0379E148A24BE84916D1457BD0", prefs.getString("password", null));
		assertTrue(prefs.getString("LOGINNOMALJSON", "").contains("张晓"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// Pausing and resuming the centre makes it read the login again, so the name and coin row
		// update without a relaunch.
		centre.pause().resume();
		assertEquals("张晓", name.getText().toString());
		assertEquals(View.VISIBLE, centre.get().findViewById(R.id.coin_ll).getVisibility());
		// Read, used and owned coins are joined into one string so a single assertion covers all
		// three.
		assertEquals("200 80 120", text(centre.get(), R.id.read_coin_tv) + " " + text(centre.get(), R.id.used_coin_tv) + " "
				+ text(centre.get(), R.id.own_coin_tv));

		View logout = centre.get().findViewById(R.id.logout_button);
		logout.performClick();
		assertEquals("点击登录", name.getText().toString());
		assertEquals(View.GONE, logout.getVisibility());
		// Logout leaves the username key holding an empty string instead of removing it, so the
		// default null is not returned.
		assertEquals("", prefs.getString("username", null));
		assertNull(MyApp.getLoginbean());
	}

	/** 空的用户名或密码不发送；按名称搜到的读者证图书馆用OPAC方式登录，密码原样发送和保存 */
	@Test
	public void emptyFieldsAreRefusedAndAnOpacLibrarySendsThePlainPassword() throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent());
		ChooseLibraryActivity choose = AppRun.next(login, ChooseLibraryActivity.class);
		// An empty password is refused with a toast before any library is chosen or any request is
		// sent.
		type(login, "opacuser", "");
		assertEquals("用户名或密码不能为空!", ShadowToast.getTextOfLatestToast());

		choose.findViewById(R.id.search_tv).performClick();
		SearchLibraryActivity search = AppRun.next(choose, SearchLibraryActivity.class);
		((EditText) search.findViewById(R.id.input_et)).setText("江北");
		search.findViewById(R.id.search_iv).performClick();
		ListView found = (ListView) search.findViewById(R.id.search_lv);
		assertTrue(AppRun.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
		found.performItemClick(null, 0, 0);
		AppRun.returnResult(choose, search);
		AppRun.returnResult(login, choose);
		assertEquals("南京江北学院图书馆", ((TextView) login.findViewById(R.id.school_tv)).getText().toString());
		// Choosing a library that uses reader-card login sets HOST to that library's API root and
		// LoginModel to 3.
		assertEquals("http://lib.jbxy.example/bookapi/api/", Globle.HOST);
		assertEquals(3, Globle.LoginModel);

		type(login, "opacuser", "654321");
		assertTrue(AppRun.await(login::isFinishing));
		assertEquals(3, MyApp.getLoginbean().getLoginMode());
		assertEquals("王宁", MyApp.getLoginbean().getEmpname());
		// In mode 3 the password is stored exactly as typed.
		assertEquals("654321", prefs.getString("password", null));
	}

	/** 用户名含引号和反斜杠时照常登录 */
	@Test
	public void aNameWithAQuoteAndABackslashLogsIn() throws Exception {
		// A quote and a backslash must both be escaped inside JSON strings. A login that returns
		// the reader's name shows the name got through intact.
		AccountRun.alias("reader", "rea\"d\\er");
		AccountRun.login("rea\"d\\er", "123456");
		assertEquals("张晓", MyApp.getLoginbean().getEmpname());
	}

	/** 在图书馆授权的IP范围内，个人中心自动以IP用户登录 */
	@Test
	public void insideALibrarysAddressRangeTheCentreLogsInAsAnIpUser() throws Exception {
		JSONArray range = null;
		// Finds library L001 in the shared data and keeps its ip array, so the local range can be
		// added now and removed in finally.
		for (Object library : AccountRun.data().getJSONArray("libraries")) {
			if ("L001".equals(((Map<?, ?>) library).get("Ruid"))) {
				range = (JSONArray) ((Map<?, ?>) library).get("ip");
			}
		}
		range.add("127.0.0.0/8");
		try {
			PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, new Intent());
			assertTrue(AppRun.await(() -> MyApp.getLoginbean() != null));
			assertEquals("IP用户", text(centre, R.id.name_tv));
			// Mode 1 marks an IP login, tied to the library whose range matched.
			assertEquals(1, MyApp.getLoginbean().getLoginMode());
			assertEquals("L001", MyApp.getLoginbean().getPinstId());
			// an IP user counts as not logged in for the book library
			((android.widget.GridView) centre.findViewById(R.id.gv)).performItemClick(null, 0, 0);
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		} finally {
			range.remove("127.0.0.0/8");
		}
	}

	/**
	 * Types a name and password and clicks login; callers then read the toast or finish that
	 * follows.
	 */
	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
