/*
 * Robolectric tests that tap the cells of MainActivity's home grid and check which activity each
 * one starts. They also launch MainActivity from an ACTION_VIEW link that carries a web login
 * result, and check that a refused link leaves the app logged out. An accepted link must log in
 * with mode 4, which makes the mobile library cell work. The login bean and
 * MainActivity.launchMode are static, so setUp resets them before every test; otherwise one test's
 * login would leak into the next.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCellsTest {

	@Before
	public void setUp() {
		// Without this, a login left by an earlier test would unlock the mobile library cell, and
		// the null entry below would fail.
		MyApp.setLoginbean(null);
		MainActivity.launchMode = 0;
	}

	/** 首页格子打开各自的页面；未以第三方方式登录时移动图书馆只提示未开通；帮助、其他页显示各自的网页，返回键回到首页 */
	@Test
	public void theCellsOpenTheirScreensAndTheMobileLibraryWaitsForModeFour() throws Exception {
		Activity main = AppRun.launcher();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// The array index is the cell position. Null marks cell 1, the mobile library, which must
		// start nothing and only show its notice while there is no mode-4 login.
		Class<?>[] screens = {BookShelfActivity.class, null, NewspaperShelfActivity.class, MagazineShelfActivity.class};
		for (int cell = 0; cell < screens.length; cell++) {
			click(grid, cell);
			// getNextStartedActivity removes the intent it returns, so each cell's check sees only
			// the launch that cell's click made.
			Intent started = shadowOf(main).getNextStartedActivity();
			if (screens[cell] == null) {
				assertNull(started);
				assertTrue(AppRun.screen(main).contains("您当前所在的图书馆尚未开通此功能，移动图书馆暂不可用！"));
			} else {
				assertEquals(screens[cell].getName(), started.getComponent().getClassName());
			}
		}
		// For cells 4 and 5 the started screens are opened and examined, not just their intents.
		click(grid, 4);
		HelpActivity help = AppRun.next(main, HelpActivity.class);
		assertEquals("帮助", ((TextView) help.findViewById(R.id.tv)).getText().toString());
		// The shadow WebView records the URL last passed to it, so this checks the help page
		// loaded Globle.HELP_HTML.
		assertEquals(Globle.HELP_HTML, shadowOf((android.webkit.WebView) help.findViewById(R.id.wv)).getLastLoadedUrl());
		help.findViewById(R.id.tv_left).performClick();
		// The left title view acts as the back button: clicking it must finish the help screen.
		assertTrue(help.isFinishing());

		click(grid, 5);
		OtherActivity other = AppRun.next(main, OtherActivity.class);
		assertEquals("其他", ((TextView) other.findViewById(R.id.tv)).getText().toString());
		assertEquals(Globle.OTHER_HTML, shadowOf((android.webkit.WebView) other.findViewById(R.id.wv)).getLastLoadedUrl());

		// the first back press only warns; a second within two seconds ends the process
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	/** 由网页链接启动：链接带着统一认证的结果，以登录模式4登录，移动图书馆随之可用；失败的链接显示服务器的原因 */
	@Test
	public void aWebLinkLogsInInModeFourAndOpensTheMobileLibrary() throws Exception {
		// The same account is used with the password 000000, which the server refuses, and later
		// with 888888, which it accepts.
		Intent refused = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountRun.webLoginResult("nnreader", "000000")));
		AppRun.launch(MainActivity.class, refused);
		assertEquals("用户名或密码错误,请重新登录！", ShadowToast.getTextOfLatestToast());
		// A refused link must leave no login behind.
		assertNull(MyApp.getLoginbean());

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountRun.webLoginResult("nnreader", "888888")));
		MainActivity main = AppRun.launch(MainActivity.class, link);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(4, MyApp.getLoginbean().getLoginMode());
		assertEquals("黄海", MyApp.getLoginbean().getEmpname());
		assertEquals("NN0001", MyApp.getLoginbean().getReaderBarcode());
		// The accepted account name is saved under the "username" preference key.
		assertEquals("nnreader", SharedPreferencesUtil.readSharePreferences(main, "username"));

		click((GridView) main.findViewById(R.id.gridView), 1);
		assertEquals(MovingLibActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps a cell of the home grid. */
	private static void click(GridView grid, int cell) {
		// Builds the cell's view from the adapter and passes the position as both the position and
		// the row id, as a real tap on the grid would report them.
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
	}
}
