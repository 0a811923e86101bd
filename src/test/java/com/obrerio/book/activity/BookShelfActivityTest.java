/*
 * Exercises the e-book shelf under Robolectric against the stub server, reaching BookShelfActivity
 * through the home grid as a user would. Static helpers are shared with other tests. shelf and
 * loanOnShelf build the screen, and login and borrowedOpac go through the menu's cloud item. tap,
 * answer and removedOnTap drive the grid and its dialogs, while reopen, value and AccountRun.store
 * reach into the server's own objects by reflection. Before each test the login and the cached
 * book files are cleared. After each test, the test waits for the shared HttpUtils pool to go
 * idle. Tests that change server state (a loan's end, onsale, the slow-chunk property) restore it
 * in finally.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The e-book shelf (JOBS.md §2 E1-E6), reached from the home grid's first cell. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

	/**
	 * Name of the preinstalled page book, used for lookups by name in several tests.
	 */
	static final String LIGHTHOUSE = "The Lighthouse at Gull Point";

	@Before
	public void loggedOut() {
		// the login and the book files of an earlier test in this JVM are not this test's
		MyApp.setLoginbean(null);
		// Each entry of the cache folder is passed to deleteAllFile and then deleted itself, so no
		// book file of an earlier test is found at a new book's path.
		for (File f : new File(MyApp.getMyCatchPath()).listFiles()) {
			MyApp.deleteAllFile(f);
			f.delete();
		}
	}

	/** Requests still on their way belong to this test's shelf, not the next test's. */
	@After
	public void settled() throws Exception {
		// HttpUtils keeps its thread pool in a private field, read by reflection from the app's
		// shared HttpUtils instance.
		Field executor = HttpUtils.class.getDeclaredField("executor");
		executor.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(MyApp.getHttpUtils());
		// The await result is not asserted, so a pool still busy at the timeout does not fail a
		// test that has already passed.
		AppRun.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Home, then the grid's first cell (电子书), then the shelf that cell starts, resumed. */
	public static ActivityController<BookShelfActivity> shelf() throws Exception {
		Activity main = AppRun.launcher();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// performItemClick needs a view for the cell, so the adapter builds one for position 0
		// instead of relying on a laid-out grid.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the shelf through create, start and resume with the intent home sent, so the
		// screen starts as home would start it.
		return Robolectric.buildActivity(BookShelfActivity.class, intent).setup();
	}

	/** The shelf's menu, its item 云书架, and the screen that item starts (the login while logged out). */
	static <T extends Activity> T cloudMenu(BookShelfActivity shelf, Class<T> expected) throws Exception {
		shelf.menu_btn.performClick();
		// Position 2 of the menu grid is 云书架; position 0, used by the management tests, enters
		// book management.
		shelf.menuGrid.performItemClick(null, 2, 0);
		return AppRun.next(shelf, expected);
	}

	/** Logs in from the shelf as the app leads there: menu, 云书架, LoginActivity; then back on the shelf. */
	static void login(ActivityController<BookShelfActivity> c, String name, String password) throws Exception {
		final LoginActivity login = cloudMenu(c.get(), LoginActivity.class);
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// The login screen finishes once the server accepts the login; pausing and resuming the
		// shelf then runs its resume work again under the new login.
		assertTrue(AppRun.await(login::isFinishing));
		c.pause().resume();
	}

	/** Logs opacuser in and downloads the loan 城南旧巷 from the cloud shelf; then back on the shelf. */
	static void borrowedOpac(ActivityController<BookShelfActivity> c) throws Exception {
		// Runs before the login, so the shelf's sync sees the loan as open even if an earlier test
		// returned it.
		reopen("opacuser", "b09");
		login(c, "opacuser", "654321");
		final MyCloudShelfActivity cloud = cloudMenu(c.get(), MyCloudShelfActivity.class);
		assertTrue(AppRun.await(() -> AppRun.screen(cloud).contains("城南旧巷")));
		MyCloudShelfActivityTest.button(cloud, "城南旧巷").performClick();
		answer(DialogInterface.BUTTON_POSITIVE); // 不是WIFI时先确认
		// The cloud row's button reads 打开 once the download is complete.
		assertTrue(AppRun.await(() -> MyCloudShelfActivityTest.button(cloud, "城南旧巷").getText().toString().equals("打开")));
		c.pause().resume();
	}

	/** The shelf, once opacuser's loan 城南旧巷 is downloaded onto it. */
	static ActivityController<BookShelfActivity> loanOnShelf() throws Exception {
		ActivityController<BookShelfActivity> c = shelf();
		final BookShelfActivity shelf = c.get();
		// The two rows are the preinstalled trial books the server sends on the first run.
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		borrowedOpac(c);
		// The book must be both listed and at state 4, the state the download tests wait for after
		// a finished download.
		assertTrue(AppRun.await(() -> book(shelf, "城南旧巷") != null && book(shelf, "城南旧巷").getState() == 4));
		return c;
	}

	/** Undoes on the server a return of the user's loan of the book (an earlier test may have returned it). */
	static void reopen(String user, String bookid) throws Exception {
		// Every loan in the server's list that matches both the book id and the user's name gets
		// returned set to 0, the value the later tests treat as not returned.
		for (Object loan : (List<?>) AccountRun.store("loans")) {
			if (bookid.equals(value(loan, "bookid")) && user.equals(value(value(loan, "user"), "username"))) {
				Field returned = loan.getClass().getDeclaredField("returned");
				returned.setAccessible(true);
				returned.setLong(loan, 0);
			}
		}
	}

	/**
	 * Reads a field declared on the object's own class, not on a superclass, by reflection.
	 */
	private static Object value(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Linear search of the adapter's current list by book name, which may be a search result
	 * rather than the whole shelf; -1 when absent.
	 */
	static int position(BookShelfActivity shelf, String name) {
		for (int i = 0; i < shelf.adapter.list.size(); i++) {
			if (shelf.adapter.list.get(i).getBookname().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static Book book(BookShelfActivity shelf, String name) {
		int i = position(shelf, name);
		// The -1 from position becomes null here, which the tests use to check that a book left
		// the shelf.
		return i < 0 ? null : shelf.adapter.list.get(i);
	}

	public static void tap(BookShelfActivity shelf, String name) {
		shelf.bookshelf_gv.performItemClick(null, position(shelf, name), 0);
	}

	/** Presses a button of the AlertDialog shown last, when one is showing. */
	static void answer(int which) {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are walked from newest to oldest and only the first AlertDialog still showing is
		// answered; if none shows, nothing happens, so callers can answer a confirmation that
		// appears only on a mobile network.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
				((AlertDialog) shown.get(i)).getButton(which).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog posts the click
				return;
			}
		}
	}

	/** Taps a book that may not open: no reader starts, the dialog says so, and its 确定/是 takes the book and its file away. */
	static void removedOnTap(BookShelfActivity shelf, String name, String message) throws Exception {
		String file = book(shelf, name).getBookpath();
		// Clearing the recorded starts first means the later null proves that this tap started
		// nothing.
		shadowOf(shelf).clearNextStartedActivities();
		tap(shelf, name);
		assertNull(shadowOf(shelf).getNextStartedActivity());
		assertTrue(AppRun.screen(shelf).contains(message));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(book(shelf, name));
		// The file is awaited rather than checked at once, because its deletion may finish after
		// the dialog closes.
		assertTrue(AppRun.await(() -> !new File(file).exists()));
	}

	/** The grid cell of a book as the screen shows it. */
	static String cell(BookShelfActivity shelf, String name) {
		// The cell is built through the adapter with no recycled view and its texts are joined
		// with spaces, e.g. "山中来信 待下载 试读图书".
		return String.join(" ", AppRun.texts(shelf.adapter.getView(position(shelf, name), null, shelf.bookshelf_gv)));
	}

	/** Posts a request to the book API as another device of the same reader would. */
	static String post(String endpoint, String json) throws Exception {
		URL url = new URL("http://127.0.0.1:" + AppRun.server().port() + "/bookapi/api/" + endpoint);
		// NO_PROXY sends the request straight to the local server even while a test has pointed
		// http.proxyPort at a dead port.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes Scanner return the whole body as one token.
			return s.useDelimiter("\\A").next();
		}
	}

	/**
	 * 第一次打开书架时服务器推荐的预装图书（GetSelectBook，再逐本 EditEBook Download）上架，标为试读、待下载
	 */
	@Test
	public void onTheFirstRunThePreinstalledBooksArriveAsTrials() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		// Both counts must reach 2: the books MyBooksManager holds and the rows the adapter shows.
		assertTrue(AppRun.await(() -> MyBooksManager.getBooks(shelf).size() == 2 && shelf.adapter.list.size() == 2));
		// 服务器上标为预装且在售的两本
		assertEquals("The Lighthouse at Gull Point 待下载 试读图书", cell(shelf, LIGHTHOUSE));
		assertEquals("山中来信 待下载 试读图书", cell(shelf, "山中来信"));
		assertEquals(10, book(shelf, "山中来信").getBooktype());
		// A trial file is served under the server's anon path; the resume test swaps that segment
		// for a user's fileKey to get the full book.
		assertTrue(book(shelf, LIGHTHOUSE).getBaseurl().contains("/tprDataServer/anon/b01"));
		// 只在第一次：再进书架不再请求
		final BookShelfActivity again = shelf().get();
		// This await is not asserted; the assertion after it checks that storage still holds 2
		// books, so the second visit added no new set.
		AppRun.await(() -> false == again.isFinishing() && again.adapter.list.size() == 2);
		assertEquals(2, MyBooksManager.getBooks(again).size());
	}

	/**
	 * 点待下载的书开始下载（移动网络时先确认），完成后显示未读，再点按类型打开流式阅读器
	 */
	@Test
	public void aTapDownloadsTheBookAndTheNextTapOpensItInItsReader() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> book(shelf, "山中来信") != null));
		tap(shelf, "山中来信");
		answer(DialogInterface.BUTTON_POSITIVE); // 移动网络时先确认继续下载
		final Book book = book(shelf, "山中来信");
		// The download finishes on another thread; state 4 marks it complete, and only then is the
		// toast and the cell checked.
		assertTrue(AppRun.await(() -> book.getState() == 4));
		assertEquals("<<山中来信>>下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals("山中来信 未读 试读图书", cell(shelf, "山中来信"));
		File file = new File(book.getBookpath());
		assertTrue(file.length() > 0);

		tap(shelf, "山中来信");
		Intent open = shadowOf(shelf).getNextStartedActivity();
		assertEquals(CxbfReaderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(book.getBookpath(), open.getData().toString());
		// The opened Book carries its id b08, and its time is compared to the current milliseconds
		// divided by 1000, with 60 seconds of slack for a slow run.
		assertEquals("b08", ((Book) open.getSerializableExtra("book")).getBookid());
		// 最近阅读时间（秒）
		assertEquals(System.currentTimeMillis() / 1000, ((Book) open.getSerializableExtra("book")).getTime(), 60);
	}

	/**
	 * 按书名拼音首字母或书名搜索书架；空关键字提示输入，找不到时提示并可去书店
	 */
	@Test
	public void theShelfIsSearchedByNameOrPinyin() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		shelf.iv_right_search.performClick();
		shelf.search_iv.performClick();
		assertEquals("请输入书名搜索!", ShadowToast.getTextOfLatestToast());

		// "shan" matches 山中来信 only through its pinyin, not through the characters of its name.
		shelf.input_et.setText("shan");
		shelf.search_iv.performClick();
		assertEquals(1, shelf.adapter.list.size());
		assertEquals("山中来信", shelf.adapter.list.get(0).getBookname());

		// 不退出搜索再搜：仍在整个书架中找
		shelf.input_et.setText("Gull");
		shelf.search_iv.performClick();
		assertEquals(1, shelf.adapter.list.size());
		assertEquals(LIGHTHOUSE, shelf.adapter.list.get(0).getBookname());

		shelf.input_et.setText("xyz");
		shelf.search_iv.performClick();
		assertEquals("抱歉没找到与“xyz”相关的内容", shelf.reminder_tv.getText().toString());
		shelf.go_bookstore_btn.performClick();
		assertEquals(SearchStoreActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// searchContent is a static field, so the keyword handed to the store can be read directly
		// after the click.
		assertEquals("xyz", SearchStoreActivity.searchContent);

		shelf.exit_tv.performClick();
		assertEquals(2, shelf.adapter.list.size());
	}

	/**
	 * 图书管理：未选时提示；选中预装书后本地删除，书从书架和数据库中去掉，文件一并删除
	 */
	@Test
	public void managingTheShelfDeletesTheSelectedBooks() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		File file = new File(book(shelf, "山中来信").getBookpath());
		file.getParentFile().mkdirs();
		// An empty file at the book's path is enough to check that the deletion removes the file
		// as well.
		file.createNewFile();
		shelf.menu_btn.performClick();
		// Menu item 0 switches the adapter into management mode, where each cell shows a checkbox.
		shelf.menuGrid.performItemClick(null, 0, 0);
		assertTrue(shelf.adapter.isInBookManagerMode);
		shelf.deleteBtn.performClick();
		assertEquals("还没选中图书!", ShadowToast.getTextOfLatestToast());

		// The checkbox comes from a freshly built view of the cell; clicking it updates the counts
		// shown on both buttons.
		CheckBox box = (CheckBox) shelf.adapter.getView(position(shelf, "山中来信"), null, shelf.bookshelf_gv).findViewById(R.id.checkbox);
		box.performClick();
		assertEquals("本地删除(1)", shelf.deleteBtn.getText().toString());
		assertEquals("归还(0)", shelf.returnbtn.getText().toString()); // 试读的预装书不能归还
		shelf.returnbtn.performClick();
		assertEquals("还没选中可归还的图书!", ShadowToast.getTextOfLatestToast());
		shelf.deleteBtn.performClick();
		// 没有本地导入的PDF：删除源文件的选项锁定为选中
		assertTrue(shelf.dialog_cb.isChecked());
		assertFalse(shelf.dialog_cb.isEnabled());
		shelf.nativeDelDialog.findViewById(R.id.tv_post_queren).performClick();

		assertEquals(1, shelf.adapter.list.size());
		assertNull(book(shelf, "山中来信"));
		assertFalse(shelf.adapter.isInBookManagerMode);
		// The row is also gone from the database, looked up by the book's id b08.
		assertNull(new com.obrerio.book.Dao.BookDao(shelf).getBook("b08"));
		assertFalse(file.exists());
	}

	/** 未登录时本地删除预装的版式试读书（类型11）：没有借阅可归还，书和文件在本地删除 */
	@Test
	public void loggedOutAPreinstalledPageBookIsDeletedLocally() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		Book book = book(shelf, LIGHTHOUSE);
		// Type 11 is the type the preinstalled trial gets here; the test depends on that value.
		assertEquals(11, book.getBooktype());
		File file = new File(book.getBookpath());
		file.getParentFile().mkdirs();
		file.createNewFile();
		shelf.menu_btn.performClick();
		shelf.menuGrid.performItemClick(null, 0, 0);
		shelf.adapter.getView(position(shelf, LIGHTHOUSE), null, shelf.bookshelf_gv).findViewById(R.id.checkbox).performClick();
		shelf.deleteBtn.performClick();
		shelf.nativeDelDialog.findViewById(R.id.tv_post_queren).performClick();
		assertNull(new BookDao(shelf).getBook(book.getBookid()));
		assertFalse(file.exists());
	}

	/**
	 * 登录后书架与云书架同步：借阅的书显示剩余天数；在其他设备归还后显示已归还，点开提示并可本地删除（EBookReturn）
	 */
	@Test
	public void aLoanReturnedOnAnotherDeviceShowsSoAndIsDeletedLocally() throws Exception {
		ActivityController<BookShelfActivity> c = shelf();
		final BookShelfActivity shelf = c.get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		borrowedOpac(c);
		// The cell shows 剩余 only after the login's sync with the cloud shelf has set the remaining
		// days.
		assertTrue(AppRun.await(() -> book(shelf, "城南旧巷") != null && cell(shelf, "城南旧巷").contains("剩余")));
		Book borrowed = book(shelf, "城南旧巷");
		assertEquals(7, borrowed.getBooktype());
		// 借阅5天前开始，借期30天：剩余25天
		assertEquals("城南旧巷 未读 剩余" + borrowed.getReadHOur() + "天", cell(shelf, "城南旧巷"));
		// The range 24 to 26 allows the day to turn while the test runs.
		assertTrue(borrowed.getReadHOur() >= 24 && borrowed.getReadHOur() <= 26);

		// The return goes to the server directly, so the app learns of it only through its next
		// sync.
		post("EBookReturn", "{\"SessionId\":\"" + MyApp.getSessionId() + "\",\"BookIDList\":[\"b09\"]}");
		c.pause().resume();
		// ReadHOur -1 is how the shelf marks a loan returned elsewhere, shown as 已归还.
		assertTrue(AppRun.await(() -> book(shelf, "城南旧巷").getReadHOur() == -1));
		assertEquals("城南旧巷 未读 已归还", cell(shelf, "城南旧巷"));
		// 预装书不在云书架上也不标为已归还
		assertEquals("山中来信 待下载 试读图书", cell(shelf, "山中来信"));

		removedOnTap(shelf, "城南旧巷", "《城南旧巷》已从其他设备归还，无法继续阅读，是否进行本地删除？");
		// The local delete still sends a return, and the server answers that it finds no open
		// loan, since the other device already returned it.
		assertEquals("没有找到要归还的借阅", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * 借期最后一天（GetExpireTime "1"，ReadHour 0）：点开提示已到期归还，确定后从书架移除并归还（EBookReturn）
	 */
	@Test
	public void aLoanOnItsLastDayIsDueAndReturnedFromTheShelf() throws Exception {
		ActivityController<BookShelfActivity> c = loanOnShelf();
		final BookShelfActivity shelf = c.get();
		// the loan ends late today (after midnight's turn when the test starts in its last minute)
		java.time.ZoneId zone = java.time.ZoneId.systemDefault();
		// The end is the last millisecond of today in the local zone: the start of tomorrow minus
		// 1.
		long end = java.time.LocalDate.now().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
		// With under a minute left, e.g. at 23:59:30, the test sleeps about 31 seconds to just
		// past midnight and moves the end a day on, so the loan still ends late on the current
		// day.
		if (end - System.currentTimeMillis() < 60000) {
			Thread.sleep(end - System.currentTimeMillis() + 1000);
			end += 86400000L;
		}
		Object loan = null;
		// The last loan matching both the book and opacuser is the one changed.
		for (Object l : (List<?>) AccountRun.store("loans")) {
			if ("b09".equals(value(l, "bookid")) && "opacuser".equals(value(value(l, "user"), "username"))) {
				loan = l;
			}
		}
		Field ex = loan.getClass().getDeclaredField("ex");
		ex.setAccessible(true);
		long was = ex.getLong(loan);
		// The old end is kept in was and written back in finally, so later tests see the loan's
		// usual length.
		ex.setLong(loan, end);
		try {
			dueAndReturned(c);
		} finally {
			ex.setLong(loan, was);
		}
	}

	private static void dueAndReturned(ActivityController<BookShelfActivity> c) throws Exception {
		final BookShelfActivity shelf = c.get();
		// Pausing and resuming makes the shelf sync again and pick up the new end from the server.
		c.pause().resume();
		assertTrue(AppRun.await(() -> book(shelf, "城南旧巷").getReadHOur() == 0));
		removedOnTap(shelf, "城南旧巷", "《城南旧巷》已经到期归还!");
		assertEquals("成功归还1本图书", ShadowToast.getTextOfLatestToast());
		assertNull(new BookDao(shelf).getBook("b09"));
	}

	/**
	 * 书下架后同步到书架：点开只提示已下架，不进阅读器
	 */
	@Test
	public void aBookTakenOffSaleDoesNotOpen() throws Exception {
		ActivityController<BookShelfActivity> c = loanOnShelf();
		final BookShelfActivity shelf = c.get();
		Map<?, ?> books = (Map<?, ?>) AccountRun.store("books");
		JSONObject b09 = (JSONObject) books.get("b09");
		// The server's own book record is changed; finally puts onsale back for the other tests.
		b09.put("onsale", false);
		try {
			c.pause().resume();
			// Sjflag 1 is the off-sale mark the sync sets, waited for before the tap.
			assertTrue(AppRun.await(() -> book(shelf, "城南旧巷").getSjflag() == 1));
			shadowOf(shelf).clearNextStartedActivities();
			tap(shelf, "城南旧巷");
			assertEquals("此书已下架", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(shelf).getNextStartedActivity());
		} finally {
			b09.put("onsale", true);
		}
	}

	/**
	 * 借阅机下载的图书加入30天后连同文件从书架和数据库删除；未满30天的显示剩余时间
	 */
	@Test
	public void kioskBooksExpireThirtyDaysAfterTheyWereAdded() throws Exception {
		ActivityController<BookShelfActivity> c = shelf();
		final BookShelfActivity shelf = c.get();
		long day = 86400000L;
		// Added 31 days ago, past the 30-day limit, so the resume must remove it.
		File old = kioskBook(shelf, "k01", "旧借阅机图书", System.currentTimeMillis() - 31 * day);
		// A .part1 file beside the old book checks that its part files are deleted with it.
		File part = new File(old.getPath() + ".part1");
		part.createNewFile();
		// Added 10 days less an hour ago, so just over 20 days remain, shown as 剩余20天.
		File recent = kioskBook(shelf, "k02", "新借阅机图书", System.currentTimeMillis() - 10 * day + 3600000L);
		// The expiry check runs on resume, so the two kiosk books are added before it.
		c.pause().resume();
		assertNull(book(shelf, "旧借阅机图书"));
		assertNull(new BookDao(shelf).getBook("k01"));
		assertFalse(old.exists());
		assertFalse(part.exists());
		// the other books in the same folder keep their files
		assertTrue(recent.exists());
		assertEquals("新借阅机图书 未读 剩余20天", cell(shelf, "新借阅机图书"));
	}

	/**
	 * 下载中再点暂停：显示待下载并留下已下的部分；再点续传（Range）到完成，文件完整
	 */
	@Test
	public void aDownloadPausedFromTheShelfResumesToTheWholeFile() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> book(shelf, "山中来信") != null));
		final Book book = book(shelf, "山中来信");
		long part;
		System.setProperty("server.fileChunkMs", "250"); // the server sends book files slowly
		try {
			tap(shelf, "山中来信");
			answer(DialogInterface.BUTTON_POSITIVE); // 移动网络时先确认
			// State 2 with progress above 0 shows that data is arriving, so the next tap pauses a
			// running download.
			assertTrue(AppRun.await(() -> book.getState() == 2 && book.getProgress() > 0));
			assertEquals("山中来信 下载中" + book.getProgress() + "% 试读图书", cell(shelf, "山中来信"));
			tap(shelf, "山中来信"); // 暂停
			// State 3 is the paused state; the partial file stays on disk and its length is kept
			// to compare after the resume.
			assertTrue(AppRun.await(() -> book.getState() == 3));
			int paused = book.getProgress();
			part = new File(book.getBookpath()).length();
			assertTrue(paused > 0 && paused < 100 && part > 0);
			assertEquals("山中来信 待下载 试读图书", cell(shelf, "山中来信"));
			assertEquals(3, new BookDao(shelf).getBook("b08").getState());

			tap(shelf, "山中来信"); // 继续
			answer(DialogInterface.BUTTON_POSITIVE);
			assertTrue(AppRun.await(() -> book.getState() == 4));
		} finally {
			System.clearProperty("server.fileChunkMs");
		}
		assertEquals("山中来信 未读 试读图书", cell(shelf, "山中来信"));
		String path = new URL(book.getBaseurl()).getPath();
		// The book's path is fetched again from the local server without a proxy to get the whole
		// file for comparison.
		URL url = new URL("http://127.0.0.1:" + AppRun.server().port() + path);
		try (InputStream in = url.openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) whole.write(b);
			// The whole file is longer than the paused part, and the finished file equals it byte
			// for byte, so the resume produced the complete file.
			assertTrue(whole.size() > part);
			assertTrue(java.util.Arrays.equals(whole.toByteArray(), java.nio.file.Files.readAllBytes(new File(book.getBookpath()).toPath())));
		}
	}

	/**
	 * 上次停在中途的下载续传：借阅的版式图书（类型2）从下一部分接着下，各部分齐全；流式图书接着下到100%
	 */
	@Test
	public void stoppedDownloadsResumeFromWhereTheyStopped() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2 && book(shelf, LIGHTHOUSE).getBaseurl() != null));
		BookShelfActivityTest.reopen("reader", "b01");
		final Book paged = book(shelf, LIGHTHOUSE);
		paged.setBooktype(2);
		paged.setIslimit(false);
		// Swapping anon for the reader's fileKey turns the trial URL into the URL of the full
		// book, as for a loan.
		paged.setBaseurl(paged.getBaseurl().replace("/anon/", "/" + value(((Map<?, ?>) AccountRun.store("users")).get("reader"), "fileKey") + "/"));
		paged.setProgress(10); // part 0 of 10 done
		paged.setState(3);
		new File(paged.getBookpath()).getParentFile().mkdirs();
		// The served base file is written whole, so only the later parts remain to be fetched.
		java.nio.file.Files.write(new File(paged.getBookpath()).toPath(), served(paged.getBaseurl()));
		final Book flowing = book(shelf, "山中来信");
		byte[] text = served(flowing.getBaseurl());
		flowing.setProgress(40);
		flowing.setState(3);
		// The first two fifths of the text match the 40% progress, e.g. 400 bytes of a 1000-byte
		// file.
		java.nio.file.Files.write(new File(flowing.getBookpath()).toPath(), java.util.Arrays.copyOf(text, text.length * 2 / 5));
		for (Book b : new Book[] {paged, flowing}) {
			// upDateBook stores the changed fields before the tap, so the download starts from
			// this saved state.
			MyBooksManager.upDateBook(shelf, b, new BookDao(shelf));
			tap(shelf, b.getBookname());
			answer(DialogInterface.BUTTON_POSITIVE); // 移动网络时先确认
		}
		assertTrue(AppRun.await(() -> paged.getState() == 4 && flowing.getState() == 4));
		for (String part : new String[] {".part1", ".part2"}) { // each a whole PDF (made anew at each request)
			assertEquals(served(paged.getBaseurl() + part).length, new File(paged.getBookpath() + part).length());
		}
		assertEquals(100, flowing.getProgress());
		assertTrue(java.util.Arrays.equals(text, java.nio.file.Files.readAllBytes(new File(flowing.getBookpath()).toPath())));
	}

	/** A book file as the stubs/ server serves it at the book's URL. */
	static byte[] served(String bookUrl) throws Exception {
		// Only the path of the book URL is kept and sent to the local server's port without a
		// proxy.
		URL url = new URL("http://127.0.0.1:" + AppRun.server().port() + new URL(bookUrl).getPath());
		try (InputStream in = url.openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) whole.write(b);
			return whole.toByteArray();
		}
	}

	/**
	 * 书架上同时下载的书最多3本（下载共用的 HttpUtils 线程池）：第4本等待，显示下载中0%，暂停一本让出位置后才开始
	 */
	@Test
	public void atMostThreeDownloadsRunAtOnceAndTheNextWaitsForAFreeSlot() throws Exception {
		ActivityController<BookShelfActivity> c = shelf();
		final BookShelfActivity shelf = c.get();
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2 && book(shelf, "山中来信").getBaseurl() != null));
		Book model = book(shelf, "山中来信");
		for (String[] b : new String[][] {{"b10", "江河与湖泊"}, {"b12", "古驿道上的商旅"}}) {
			// Each new book copies the trial book's path and URL with b08 swapped for its own id,
			// so the server serves it the same way.
			Book more = new Book(b[0], model.getBookpath().replace("b08", b[0]), 10, 0, b[1], 0, model.getUser());
			more.setBaseurl(model.getBaseurl().replace("b08", b[0]));
			more.setState(3);
			more.setReadHOur(Integer.MAX_VALUE);
			more.setIslimit(true);
			assertTrue(MyBooksManager.addBook(shelf, more, new BookDao(shelf)));
		}
		// Pausing and resuming makes the shelf list the two books just added.
		c.pause().resume();
		String[] names = {"山中来信", LIGHTHOUSE, "江河与湖泊", "古驿道上的商旅"};
		final Book[] books = new Book[4];
		System.setProperty("server.fileChunkMs", "1000"); // the server sends book files slowly
		try {
			for (int i = 0; i < 4; i++) {
				books[i] = book(shelf, names[i]);
				tap(shelf, names[i]);
				answer(DialogInterface.BUTTON_POSITIVE); // 移动网络时先确认
			}
			// the first three receive data while the fourth, handed over, has not started
			assertTrue(AppRun.await(() -> {
				// All of the first three need state 2 and progress above 0 before the fourth is
				// checked.
				for (int i = 0; i < 3; i++) if (books[i].getState() != 2 || books[i].getProgress() == 0) return false;
				return true;
			}));
			final Book waiting = books[3];
			// State 0 with no file on disk: the fourth download was handed to the pool but has not
			// started.
			assertEquals(0, waiting.getState());
			assertFalse(new File(waiting.getBookpath()).exists());
			assertEquals("古驿道上的商旅 下载中0% 试读图书", cell(shelf, "古驿道上的商旅"));

			// pausing one frees its slot: the fourth starts (at full speed now) and completes
			System.clearProperty("server.fileChunkMs");
			tap(shelf, names[0]);
			assertTrue(AppRun.await(() -> books[0].getState() == 3));
			assertTrue(AppRun.await(() -> waiting.getState() == 4));
			assertEquals("古驿道上的商旅 未读 试读图书", cell(shelf, "古驿道上的商旅"));
		} finally {
			System.clearProperty("server.fileChunkMs");
			// Any download still at state 2 or below with a handler is paused, so none keeps
			// running into the next test.
			for (Book b : books) {
				if (b != null && b.getHandler() != null && b.getState() <= 2) {
					DownloadService.pauseDownload(shelf, b);
				}
			}
		}
	}

	/** A page book from a lending kiosk, as DownloadHttpUtil.addDubaojiBook records it, added at the given time. */
	static File kioskBook(BookShelfActivity shelf, String id, String name, long addtime) throws Exception {
		// The kiosk file lies directly in the cache folder under its id, unlike the
		// user/bookid/bookid path of the downloaded books.
		File file = new File(MyApp.getMyCatchPath(), id);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Type 4, downloaded, with ReadHOur Integer.MAX_VALUE, the same value the other added
		// books use.
		Book book = new Book(id, file.getPath(), 4, 0, name, 0, MyApp.getUserName());
		book.setAddtime(addtime);
		book.setState(4);
		book.setReadHOur(Integer.MAX_VALUE);
		assertTrue(MyBooksManager.addBook(shelf, book, new BookDao(shelf)));
		return file;
	}
}
