package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ThirdpartyLaunchManager;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 个人中心的“我的书库”和快捷入口；其余个人列表的测试也用这里的登录和点击办法 */
@RunWith(RobolectricTestRunner.class)
public class MyBookInfoActivityTest {

	/** 从首页进个人中心，未登录时“我的书库”先去登录，登录后打开我的书库，六行各开自己的列表 */
	@Test
	public void fromTheHomeScreenMyLibraryAsksForLoginThenOpensEachList() throws Exception {
		// the app's static login state outlives a test: start logged out, as after 退出登录
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		Activity main = AppRun.launcher();
		// iv_left on the home screen opens the personal centre.
		main.findViewById(R.id.iv_left).performClick();
		final PersonCenterActivity centre = (PersonCenterActivity) next(main);
		// 本机不在任何图书馆的IP范围内，IP登录失败后显示“点击登录”
		assertTrue(AppRun.screen(centre), AppRun.await(() -> "点击登录".equals(((TextView) centre.findViewById(R.id.name_tv)).getText().toString())));
		GridView grid = (GridView) centre.findViewById(R.id.gv);
		// Cell order used below: 0 我的书库, 1 我的图书馆, 2 我的期刊, 3 我的报纸.
		assertEquals(Arrays.asList("我的书库", "我的图书馆", "我的期刊", "我的报纸"), AppRun.texts(grid));

		click(grid, 0);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		login((LoginActivity) next(centre), "reader", "123456");
		// An account login gives mode 2, not the mode 4 the mobile library needs.
		assertEquals(2, MyApp.getLoginbean().getLoginMode());

		click(grid, 0);
		MyBookInfoActivity info = (MyBookInfoActivity) next(centre);
		ListView rows = (ListView) info.findViewById(R.id.lv);
		assertEquals(Arrays.asList("我的借阅", "我的荐购", "我的收藏", "我的评论", "我的纠错", "我的预约"), AppRun.texts(rows));
		// Same order as the rows listed above.
		Class<?>[] screens = {MyBorrowActivity.class, MyRecommendActivity.class, MyFavoritesActivity.class,
				MyCommentsActivity.class, MyCorrectionActivity.class, MyReserveActivity.class};
		for (int i = 0; i < screens.length; i++) {
			click(rows, i);
			assertEquals(screens[i].getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** 个人中心的快捷入口：期刊、报纸直接打开；移动图书馆要先登录，普通账号登录后提示本馆未开通 */
	@Test
	public void personalCentreShortcutsOpenPeriodicalsNewspapersAndTheMobileLibraryRule() throws Exception {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		// Started with no intent at all.
		PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, null);
		GridView grid = (GridView) centre.findViewById(R.id.gv);
		click(grid, 2);
		assertEquals(MagazineShelfActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		click(grid, 3);
		assertEquals(NewspaperShelfActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		click(grid, 1);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The login screen is only started here, never launched.
		assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

		login("reader", "123456");
		click(grid, 1);
		// In mode 2 the mobile library shows a notice and starts nothing.
		assertTrue(AppRun.screen(centre), AppRun.screen(centre).contains("移动图书馆暂不可用"));
		assertEquals(null, shadowOf(centre).getNextStartedActivity());
		// 第三方（模式4）登录的读者才能进入移动图书馆：统一认证页的结果交给ThirdpartyLaunchManager，如LoginActivity所做
		HttpURLConnection page = (HttpURLConnection) new URL(Globle.HOST
				+ "NanNing?type=web&useragent=app&pinstruid=L007&username=nnreader&pass=888888").openConnection();
		// The "\A" delimiter matches only at the start of input, so next() returns the whole reply
		// body.
		String answer = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Double quotes in the reply are dropped before it becomes the query of the URI handleUri
		// reads.
		new ThirdpartyLaunchManager(centre, Uri.parse("http://login/result?" + answer.replace("\"", ""))).handleUri();
		assertEquals(4, MyApp.getLoginbean().getLoginMode());
		click(grid, 1);
		assertEquals(MovingLibActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ shared by the list tests

	/** Launches what the activity started last, as the system would. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the activity started nothing.
		assertNotNull("nothing started", intent);
		// The started class is launched with that same intent, so its extras reach it.
		return AppRun.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** A click on the row or cell at position, as the list takes a tap. */
	static void click(AdapterView<?> list, int position) {
		// Passes the adapter's own item id, as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** A long press on the row at position, handed to the list's own listener. */
	static void longPress(AdapterView<?> list, int position) {
		// The list must have a long-click listener; it is called directly with a freshly built
		// row.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** The position of the first row showing the text; -1 when none does. */
	static int row(AdapterView<?> list, String text) {
		List<String> rows = AppRun.texts(list);
		for (int i = 0; i < rows.size(); i++) {
			// Matches by contains, since rows carry more than the title; the first match wins.
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Presses 确定 on the dialog shown last, after checking its message. */
	static void confirm(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is checked against every text in the dialog's window.
		assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).toString(),
				AppRun.texts(dialog.getWindow().getDecorView()).contains(message));
		// The app shows both support and framework alert dialogs; any other dialog type fails the
		// cast.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	/** Logs out, then logs in through LoginActivity as the personal centre starts it. */
	static void login(String name, String password) throws Exception {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		// Starts logged out, so the login flow runs from the beginning.
		login(AppRun.launch(LoginActivity.class, new Intent()), name, password);
	}

	/**
	 * With no library chosen yet, LoginActivity opens the library picker: 畅想中心 there (the default
	 * library) comes back to it; then the account is typed in and 登录 pressed.
	 */
	static void login(LoginActivity login, String name, String password) throws Exception {
		// The library picker must be the first thing LoginActivity started.
		Intent pick = shadowOf(login).getNextStartedActivity();
		ChooseLibraryActivity choose = AppRun.launch(ChooseLibraryActivity.class, pick);
		// Position 3 must stay the default library in the picker's list.
		click((ListView) choose.findViewById(R.id.library_lv), 3);
		assertTrue(choose.isFinishing());
		// Hands the picker's result back to LoginActivity, as the system does when the picker
		// finishes.
		shadowOf(login).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		((TextView) login.findViewById(R.id.et_name)).setText(name);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Login completes asynchronously; it is done once a login bean exists.
		assertTrue(AppRun.await(() -> MyApp.getLoginbean() != null));
		// Drains every started intent, so a later next() cannot pick up the home screen.
		while (shadowOf(login).getNextStartedActivity() != null) {
			// what the login started (the home screen) is not under test here
		}
	}

	/** Opens row N of 我的书库 (reached from the personal centre's first cell once logged in). */
	static Activity open(int position) throws Exception {
		// Launched directly rather than through the personal centre's first cell.
		MyBookInfoActivity info = AppRun.launch(MyBookInfoActivity.class, new Intent());
		click((ListView) info.findViewById(R.id.lv), position);
		return next(info);
	}

	/**
	 * Sends a request with the app's own HttpUtil as the logged-in user and waits for the reply: the
	 * reply's JSON, or the server's error text.
	 */
	static Object post(String endpoint, String json) throws Exception {
		// A one-element array lets the callback set the reply; null means no reply yet.
		final Object[] reply = new Object[1];
		// The current session id is added to the request body.
		HttpUtil.getDataFromServer(endpoint, HttpRequest.HttpMethod.POST,
				new JSONObject(json).put("SessionId", MyApp.getSessionId()).toString(), RuntimeEnvironment.getApplication(),
				new HttpUtil.Callback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result, String text) {
						reply[0] = result;
					}

					@Override
					public void onFailure(String text) {
						reply[0] = text;
					}

					@Override
					public void onReLoad(LoginBean bean) {
						// A relogin is reported as the string "relogin", so callers can tell it
						// from server text.
						reply[0] = "relogin";
					}
				});
		// Callers get a JSONObject on success and a String otherwise, and must check which.
		assertTrue(AppRun.await(() -> reply[0] != null));
		return reply[0];
	}

	/** The first view under root whose text is exactly text. */
	static View viewWithText(View root, String text) {
		// Depth-first: the root itself is checked first, then each child in order.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
