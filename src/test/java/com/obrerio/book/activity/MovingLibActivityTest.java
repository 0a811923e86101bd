/*
 * Robolectric tests of MovingLibActivity, the mobile library. Each test first logs in through a
 * web-login link (login mode 4), then opens the activity and drives its three tabs: loans with
 * renewal, overdue recalls, and holdings search with holds. The tabs' lists are filled
 * asynchronously. The helpers find a tab's fragment by tag, poll until its list has the expected
 * row count, and read row buttons from freshly bound views. Expected due dates are computed from
 * today's date with the same pattern the rows use.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mobile library (login mode 4): loans and renewal, recall reminders, holdings search and holds. */
@RunWith(RobolectricTestRunner.class)
public class MovingLibActivityTest {

	/**
	 * The rows show due dates in this pattern, so the expected strings built with day() and the
	 * date parsed back from a row both depend on it.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	@Before
	public void setUp() {
		// Login state and launchMode are static and would otherwise carry over from an earlier
		// test.
		MyApp.setLoginbean(null);
		MainActivity.launchMode = 0;
	}

	/** 以统一认证登录（模式4）后从首页第二格进入移动图书馆，借阅记录列出服务器上该读者证的借阅，续借一本后应还时间推后30天 */
	@Test
	public void fromTheHomeGridTheLoansAreListedAndOneIsRenewed() throws Exception {
		MainActivity main = login("nnreader");
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		MovingLibActivity lib = AppRun.next(main, MovingLibActivity.class);
		assertEquals("借阅记录", text(lib, R.id.tv));
		// Waits until tab1 shows exactly three loans.
		ListView list = rows(lib, "tab1", 3);
		List<String> shown = AppRun.texts(list);
		assertTrue(shown.toString(), shown.get(0).startsWith("算法入门十讲 应还时间:"));
		assertEquals("城南旧巷 应还时间:" + day(-3) + " 续借", shown.get(1));
		assertEquals("四季的餐桌 应还时间:" + day(2) + " 续借", shown.get(2));
		// Takes the text after "应还时间:", for example "yyyy/MM/dd 续借", and keeps the part before the
		// space as the current due date.
		LocalDate due = LocalDate.parse(shown.get(0).split(":")[1].split(" ")[0], DAY);

		// Renews the first loan, the one whose due date was just read.
		button(list, 0).performClick();
		toast("续借成功");
		assertTrue(AppRun.await(() -> list.getAdapter().getCount() == 3));
		// A successful renewal moves the due date 30 days past the one read before the tap.
		assertEquals("算法入门十讲 应还时间:" + due.plusDays(30).format(DAY) + " 续借", AppRun.texts(list).get(0));
	}

	/** 已续借过或已超期的书不能续借：提示书名和服务器的原因，列表不变 */
	@Test
	public void aRenewalTheLibraryRefusesShowsTheTitleAndItsReason() throws Exception {
		login("nnreader");
		MovingLibActivity lib = AppRun.launch(MovingLibActivity.class, new Intent());
		ListView list = rows(lib, "tab1", 3);
		// Both refusals use the book's title and the server's reason. Row 2 has already hit its
		// renewal limit, and row 1 is overdue.
		button(list, 2).performClick();
		toast("《四季的餐桌》\n已达到续借次数上限");
		button(list, 1).performClick();
		toast("《城南旧巷》\n图书已超期，请归还后再续借");
		// A refused renewal leaves the row's due date as it was.
		assertEquals("四季的餐桌 应还时间:" + day(2) + " 续借", AppRun.texts(list).get(2));
	}

	/** 图书催还页只列出超期的书和超期天数（应还当天算一天）；点一行即续借它，提示书名和服务器的答复 */
	@Test
	public void theRecallTabListsOverdueBooksAndATapRenewsOne() throws Exception {
		login("nnreader");
		MovingLibActivity lib = AppRun.launch(MovingLibActivity.class, new Intent());
		// Tab index 1 is the recall tab.
		tab(lib, 1);
		assertEquals("图书催还", text(lib, R.id.tv));
		ListView list = rows(lib, "tab2", 1);
		// three days past its due day, the due day counted too
		assertEquals("城南旧巷 应还时间：" + day(-3) + " 4", AppRun.texts(list).get(0));

		// On this tab the whole row, not a button, starts the renewal. Clicking a freshly bound
		// row view runs the listener the adapter gives it.
		list.getAdapter().getView(0, null, list).performClick();
		toast("城南旧巷\n图书已超期，请归还后再续借");
	}

	/** 没有超期书的读者在催还页看到“没有催还记录”，借阅记录仍列出自己的书 */
	@Test
	public void aReaderWithNothingOverdueIsToldSo() throws Exception {
		login("nnreader2");
		MovingLibActivity lib = AppRun.launch(MovingLibActivity.class, new Intent());
		ListView loans = rows(lib, "tab1", 1);
		assertTrue(AppRun.texts(loans).get(0).startsWith("夜航船 应还时间:" + day(20)));
		tab(lib, 1);
		// With nothing overdue, opening the recall tab shows this toast and leaves the list empty.
		toast("没有催还记录");
		assertEquals(0, list(lib, "tab2").getAdapter().getCount());
	}

	/** 馆藏查询按书名搜索，选一个分馆预约；同一本书再预约时原样显示服务器的答复 */
	@Test
	public void aTitleSearchFindsTheHoldingAndAHoldIsPlacedAtABranch() throws Exception {
		login("nnreader");
		MovingLibActivity lib = AppRun.launch(MovingLibActivity.class, new Intent());
		tab(lib, 2);
		// The search tab hides the title and shows the search box in its place.
		assertEquals(View.GONE, lib.findViewById(R.id.tv).getVisibility());
		EditText box = (EditText) lib.findViewById(R.id.et);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("灯塔");
		lib.findViewById(R.id.tv_right).performClick();
		ListView list = rows(lib, "tab3", 1);
		assertEquals("海边的灯塔 作者:林晚 索书号:I247.5/101 出版社:星河文艺出版社 出版日期:2014 预约", AppRun.texts(list).get(0));
		// After a search the right button reads 取消. The next test shows that pressing it then
		// clears the box.
		assertEquals("取消", text(lib, R.id.tv_right));

		Dialog dialog = branches(list);
		ListView branches = (ListView) dialog.findViewById(R.id.lv);
		assertEquals(Arrays.asList("海边的灯塔 部门名称:南宁市图书馆 分馆名称:总馆中文借阅部 预约",
				"海边的灯塔 部门名称:南宁市图书馆 分馆名称:城东分馆 预约"), AppRun.texts(branches));
		button(branches, 1).performClick();
		// Picking a branch dismisses the dialog before the server answers.
		assertFalse(dialog.isShowing());
		toast("预约成功");

		// The first dialog is already dismissed, so placing a second hold opens a new one through
		// branches(). The server's refusal is shown as it came.
		button((ListView) branches(list).findViewById(R.id.lv), 1).performClick();
		toast("您已预约过这本书");
	}

	/** 搜索框为空时不搜索；搜不到时提示；“取消”清空搜索框 */
	@Test
	public void anEmptyBoxIsRefusedAMissIsToldAndCancelClearsTheBox() throws Exception {
		login("nnreader");
		MovingLibActivity lib = AppRun.launch(MovingLibActivity.class, new Intent());
		tab(lib, 2);
		EditText box = (EditText) lib.findViewById(R.id.et);
		View right = lib.findViewById(R.id.tv_right);
		// An empty box triggers no search, only this toast.
		right.performClick();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());

		box.setText("不存在的书名");
		right.performClick();
		toast("搜索不到图书");
		assertEquals(0, list(lib, "tab3").getAdapter().getCount());

		// With 取消 showing, the same button clears the box and turns back into 搜索.
		right.performClick();
		assertEquals("", box.getText().toString());
		assertEquals("搜索", text(lib, R.id.tv_right));
	}

	/** Logs in as the app does when a web link brings the unified login's result: login mode 4. */
	private static MainActivity login(String name) throws Exception {
		// This password is the one the server accepts, so the link always yields a mode-4 login.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountRun.webLoginResult(name, "888888")));
		MainActivity main = AppRun.launch(MainActivity.class, link);
		assertEquals(4, MyApp.getLoginbean().getLoginMode());
		return main;
	}

	/** Waits for the toast the screen shows next. */
	private static void toast(String expected) throws Exception {
		// The await's result is ignored on purpose: if the toast never comes, the assertEquals
		// reports what was shown instead.
		AppRun.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/** Taps a search hit's hold button and waits for the dialog of branches it opens. */
	private static Dialog branches(ListView hits) throws Exception {
		// The dialog shown before the tap is kept, so the wait can tell a new dialog apart by
		// identity.
		Dialog before = ShadowDialog.getLatestDialog();
		button(hits, 0).performClick();
		assertTrue(AppRun.await(() -> ShadowDialog.getLatestDialog() != before));
		return ShadowDialog.getLatestDialog();
	}

	/** Selects a tab as its indicator's click does (Robolectric's TabHost keeps no indicator views). */
	private static void tab(MovingLibActivity lib, int index) {
		((TabHost) lib.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Running the main looper's pending tasks lets the selected tab attach and show its
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of a tab ("tab1" to "tab3"), once its fragment is shown; null before. */
	private static ListView list(MovingLibActivity lib, String tab) {
		Fragment fragment = lib.getSupportFragmentManager().findFragmentByTag(tab);
		// Returns null while the fragment or its view is missing, so rows() can keep polling
		// instead of throwing.
		return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.lv);
	}

	/** Waits until the tab's list shows the given number of rows, and returns it. */
	private static ListView rows(MovingLibActivity lib, String tab, int count) throws Exception {
		// list() is called again on each poll, so a fragment that appears late is still found.
		assertTrue(AppRun.await(() -> list(lib, tab) != null && list(lib, tab).getAdapter().getCount() == count));
		return list(lib, tab);
	}

	/** The button of a row, as the list binds it. */
	private static View button(ListView list, int row) {
		// The view comes from a new getView call, not from the list's children. A click on it runs
		// the listener that the adapter binds.
		return list.getAdapter().getView(row, null, (ViewGroup) list).findViewById(R.id.bt);
	}

	private static String text(MovingLibActivity lib, int id) {
		return ((TextView) lib.findViewById(id)).getText().toString();
	}

	private static String day(int fromToday) {
		// Today shifted by the offset; for example, day(-3) is the date three days ago, in the DAY
		// pattern.
		return LocalDate.now().plusDays(fromToday).format(DAY);
	}
}
