/*
 * Checks the book store reached from the bookshelf, driving the real screens under Robolectric
 * against the test server. Each test starts logged out, walks home → shelf → store through
 * openStore(), and reads list rows back as text through rows(). Four lists are covered: the hot
 * grid with its paging and detail page, the library tab's experience zone, the rankings by publish
 * date, and a class's three sort pages, including the recommendation order after a recreate.
 * Helpers such as pullUp() and tab() call the same listeners a swipe or tap would reach, so the
 * tests need no gestures.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.fragments.BookStoreFragment;
import com.obrerio.book.fragments.ClassifyDetailFragment;
import com.obrerio.book.fragments.StoreClassifyFragment;
import com.obrerio.book.fragments.StoreHotBookFragment;
import com.obrerio.book.fragments.StoreRankFragment;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 书城：从书架的书城按钮进入，热门、图书馆体验区、分类与排行 */
@RunWith(RobolectricTestRunner.class)
public class BookStoreActivityTest {

	@Before
	public void loggedOut() {
		// The cache is cleared before every test so that no login from an earlier test leaks in;
		// the library test logs in again by itself.
		MyApp.clearCache(RuntimeEnvironment.getApplication());
	}

	/** Logs in on the app's login screen, as the personal centre opens it. */
	static void login(String name, String password) throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		// The login runs in the background, so the helper waits until the app holds a login bean
		// rather than checking the bean straight after the click.
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppRun.await(() -> MyApp.getLoginbean() != null));
	}

	/** 首页 → 电子书 → 书架的书城按钮，打开书城（书城标签） */
	static BookStoreActivity openStore() throws Exception {
		Activity main = AppRun.launcher();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridView);
		// Item 0 of the home grid leads to the bookshelf; the view is built from the adapter
		// because performItemClick needs a row view.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		BookShelfActivity shelf = follow(main, BookShelfActivity.class);
		shelf.findViewById(R.id.iv_right_bookstore).performClick();
		BookStoreActivity store = follow(shelf, BookStoreActivity.class);
		// Tapping the store label selects the store tab; the wait then checks that
		// BookStoreFragment is really what fl_content shows before any test reads lists.
		store.findViewById(R.id.tv_store).performClick();
		assertTrue(AppRun.await(() -> store.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof BookStoreFragment));
		return store;
	}

	/** The activity the screen started, checked against the expected class, then launched. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		// getNextStartedActivity takes the intent off the shadow, so each started screen can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return AppRun.launch(expected, next);
	}

	/** The list's rows once the server's answer has filled it. */
	static List<String> rows(final Activity activity, final int id) throws Exception {
		// The screen's text is the assertion message, so a list that never fills fails with what
		// was on screen instead of a bare false.
		assertTrue(AppRun.screen(activity), AppRun.await(() -> {
			View list = activity.findViewById(id);
			return list != null && ((AdapterView<?>) list).getAdapter() != null && ((AdapterView<?>) list).getAdapter().getCount() > 0;
		}));
		return AppRun.texts(activity.findViewById(id));
	}

	/** What pulling the list up calls: the fragment's footer refresh, on its own pull view. */
	static void pullUp(Fragment fragment, int pullId) {
		((PullToRefreshView.OnFooterRefreshListener) fragment).onFooterRefresh((PullToRefreshView) fragment.getView().findViewById(pullId));
	}

	/** The fragment shown in the current tab of the store's tab host. */
	static Fragment shown(BookStoreActivity store) {
		// The tabs live inside the fragment held in fl_content, and the tab fragments sit in its
		// child manager, tagged with the tab's tag.
		Fragment host = store.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		TabHost tabs = (TabHost) store.findViewById(android.R.id.tabhost);
		return host.getChildFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
	}

	/** What a tap on a tab's indicator does (TabWidget's click listener): the host switches to that tab. */
	static void tab(Activity store, int index) {
		((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(index);
	}

	/** 热门：按下载次数从多到少，每页12本，上拉加载下一页，点击进入详情 */
	@Test
	public void hotBooksArePagedByDownloadsAndOpenTheDetail() throws Exception {
		BookStoreActivity store = openStore();
		// Tab index 0 is the store's hot tab; the library test expects 1 after its own tab is
		// tapped.
		assertEquals(0, MyApp.getCurrentTab());
		List<String> hot = rows(store, R.id.hotbook_gridview);
		assertEquals(12, hot.size());
		assertEquals(Arrays.asList("山中来信 林晚", "算法入门十讲 陈一鸣", "The Lighthouse at Gull Point Mara Ellison"), hot.subList(0, 3));
		// 下架的书不在书城
		assertTrue(hot.toString(), !hot.toString().contains("Small Machines"));

		// The first page holds 12 books and one pull up brings the list to 13, so the hot list has
		// 13 books in all. A second pull finds no more and only shows the toast.
		pullUp(shown(store), R.id.hotbook_pull_refresh_view);
		assertTrue(AppRun.await(() -> AppRun.texts(store.findViewById(R.id.hotbook_gridview)).size() == 13));
		ShadowToast.reset();
		pullUp(shown(store), R.id.hotbook_pull_refresh_view);
		assertEquals("没有更多图书", ShadowToast.getTextOfLatestToast());

		AdapterView<?> grid = (AdapterView<?>) store.findViewById(R.id.hotbook_gridview);
		// Position 1 is the second row, "算法入门十讲 陈一鸣", so the detail intent must carry book b11,
		// and the detail page must show that author and name.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("b11", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());
		NewDetailActivity page = AppRun.launch(NewDetailActivity.class, detail);
		assertTrue(AppRun.await(() -> "陈一鸣".contentEquals(((TextView) page.findViewById(R.id.tv_author)).getText())));
		assertEquals("算法入门十讲", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
	}

	/** 热门：从别的标签回来时列表还在，不再转圈 */
	@Test
	public void theHotTabShownAgainKeepsItsListWithoutASpinner() throws Exception {
		BookStoreActivity store = openStore();
		assertEquals(12, rows(store, R.id.hotbook_gridview).size());
		// Switching to tab 1 and back recreates the hot tab's view, which is the case where its
		// list and spinner state are checked.
		tab(store, 1);
		tab(store, 0);
		assertTrue(AppRun.await(() -> shown(store) instanceof StoreHotBookFragment));
		assertEquals(12, rows(store, R.id.hotbook_gridview).size());
		// The spinner must be gone even though the list was kept and no new request was needed.
		assertEquals(View.GONE, shown(store).getView().findViewById(R.id.circular_progress).getVisibility());
	}

	/** 图书馆标签：体验区列出本馆可借的体验图书，点击进入详情 */
	@Test
	public void theLibraryTabShowsTheExperienceZone() throws Exception {
		login("reader", "123456");
		BookStoreActivity store = openStore();
		store.findViewById(R.id.tv_library).performClick();
		// The library tab reuses StoreHotBookFragment, so the current tab number of 1 is what
		// tells it apart from the hot tab.
		assertTrue(AppRun.await(() -> shown(store) instanceof StoreHotBookFragment && MyApp.getCurrentTab() == 1));
		assertEquals(Arrays.asList("The Lighthouse at Gull Point Mara Ellison", "Notes on Quiet Gardens Peter Hale",
				"Rivers of the Plain Anna Kovac", "山中来信 林晚", "江河与湖泊 许青", "夜航船 苏禾", "四季的餐桌 何田"),
				rows(store, R.id.hotbook_gridview));

		AdapterView<?> grid = (AdapterView<?>) store.findViewById(R.id.hotbook_gridview);
		// Row 3 of the library list is "山中来信 林晚", which the intent must carry as book b08.
		grid.performItemClick(grid.getChildAt(3), 3, 0);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals("b08", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());
	}

	/** 排行：全部图书按出版日期从新到旧，每页9本 */
	@Test
	public void rankingsListAllBooksByPublishDate() throws Exception {
		BookStoreActivity store = openStore();
		tab(store, 2);
		assertTrue(AppRun.await(() -> shown(store) instanceof StoreRankFragment));
		// Rankings are paged by sort condition, and page() finds the "publishdate" page among the
		// child fragments of the rank tab.
		Fragment byDate = page(shown(store).getChildFragmentManager(), "publishdate");
		List<String> rows = rows(byDate.getActivity(), byDate, R.id.lv);
		assertEquals(9, rows.size());
		// The newest book comes first, so row 0 must end with its publish date of 2020-01-09.
		assertTrue(rows.get(0), rows.get(0).startsWith("算法入门十讲 ") && rows.get(0).endsWith(" 出版日期:2020-01-09"));
		assertTrue(rows.get(1), rows.get(1).startsWith("四季的餐桌 "));
		// 下一页加载失败后再上拉，仍加载第二页
		ShadowToast.reset();
		// Proxy port 1 makes the next page request fail, which the wait for a toast confirms.
		// After AppRun.server() the second pull must bring more than the first 9 rows, so the
		// failed page was not counted as loaded.
		System.setProperty("http.proxyPort", "1");
		pullUp(byDate, R.id.classsortpulltorefresh);
		assertTrue(AppRun.await(() -> ShadowToast.getLatestToast() != null));
		AppRun.server();
		pullUp(byDate, R.id.classsortpulltorefresh);
		assertTrue(AppRun.await(() -> AppRun.texts(byDate.getView().findViewById(R.id.lv)).size() > 9));
	}

	/** 分类：顶层分类，点击进入该分类的图书（ClassifyDetailActivity 按出版日期、下载次数、荐购次数，荐购可升降序） */
	@Test
	public void aClassListsItsBooksInThreeSortsWithAscendingRecommendations() throws Exception {
		BookStoreActivity store = openStore();
		tab(store, 1);
		assertTrue(AppRun.await(() -> shown(store) instanceof StoreClassifyFragment));
		AdapterView<?> classes = (AdapterView<?>) shown(store).getView().findViewById(R.id.lv);
		// The class list shows only the top-level classes, and the first of them, 文学, is sent on
		// with ClassID "1".
		assertEquals(Arrays.asList("文学", "科技", "历史"), rows(store, R.id.lv));
		classes.performItemClick(classes.getChildAt(0), 0, 0);
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("ClassID"));
		ClassifyDetailActivity literature = AppRun.launch(ClassifyDetailActivity.class, intent);
		assertEquals("文学", ((TextView) literature.findViewById(R.id.tv)).getText().toString());

		FragmentManager fm = literature.getSupportFragmentManager();
		assertEquals(Arrays.asList("四季的餐桌", "夜航船", "The Winter Orchard", "Notes on Quiet Gardens", "山中来信", "The Lighthouse at Gull Point", "城南旧巷"),
				names(rows(literature, page(fm, "publishdate"), R.id.lv)));
		// The tab views are the children of the first child of R.id.tabs: index 0 sorts by publish
		// date, 1 by downloads and 2 by recommendations.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) literature.findViewById(R.id.tabs)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		List<String> downloads = rows(literature, page(fm, "download"), R.id.lv);
		assertTrue(downloads.get(0), downloads.get(0).startsWith("山中来信 ") && downloads.get(0).contains(" 下载次数:"));
		// names() keeps the order of the rows, so index 3 is the fourth book by downloads.
		assertEquals("城南旧巷", names(downloads).get(3));

		tabs.getChildAt(2).performClick();
		Fragment byRecommends = page(fm, "recommendation");
		assertEquals("山中来信", names(rows(literature, byRecommends, R.id.lv)).get(0));
		TextView recommends = (TextView) tabs.getChildAt(2);
		// t serves as both down time and event time, and the point (1, 1) lies inside the tab. An
		// ACTION_UP on the recommendations tab, once it is already selected, reverses its order.
		long t = SystemClock.uptimeMillis();
		recommends.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(AppRun.await(() -> !AppRun.texts(byRecommends.getView().findViewById(R.id.lv)).isEmpty()
				&& AppRun.texts(byRecommends.getView().findViewById(R.id.lv)).get(0).startsWith("Notes on Quiet Gardens ")));
		// After the reversal the first row is "Notes on Quiet Gardens" with its count of 9 shown
		// at the end of the row.
		assertTrue(AppRun.texts(byRecommends.getView().findViewById(R.id.lv)).get(0).endsWith(" 荐购次数:9"));
	}

	/** 界面重建（如旋转屏幕）后，荐购的升降序仍排显示的列表 */
	@Test
	public void theRecommendationOrderSortsTheShownListAfterARecreate() throws Exception {
		AppRun.launcher();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyDetailActivity.class).putExtra("ClassID", "1");
		// The class screen is built straight from an intent with ClassID "1" rather than through
		// the store, so the test keeps the controller it needs for recreate().
		ActivityController<ClassifyDetailActivity> controller = Robolectric.buildActivity(ClassifyDetailActivity.class, intent).setup();
		((ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		// Recreating while the downloads tab is selected rebuilds the activity and its pages; the
		// order toggle must then still act on the list that is shown.
		controller.recreate();
		ClassifyDetailActivity literature = controller.get();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) literature.findViewById(R.id.tabs)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		// The page is looked up on the recreated activity's manager, so the rows read afterwards
		// belong to the screen that is shown.
		Fragment byRecommends = page(literature.getSupportFragmentManager(), "recommendation");
		assertEquals("山中来信", names(rows(literature, byRecommends, R.id.lv)).get(0));
		long t = SystemClock.uptimeMillis();
		tabs.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(AppRun.await(() -> !AppRun.texts(byRecommends.getView().findViewById(R.id.lv)).isEmpty()
				&& AppRun.texts(byRecommends.getView().findViewById(R.id.lv)).get(0).startsWith("Notes on Quiet Gardens ")));
	}

	/** The pager's page that sorts by the condition. */
	static Fragment page(FragmentManager fm, String condition) {
		for (Fragment f : fm.getFragments()) {
			// Pages are matched by the "Condition" argument each ClassifyDetailFragment carries,
			// not by position in the manager's list.
			if (f instanceof ClassifyDetailFragment && condition.equals(f.getArguments().getString("Condition"))) {
				return f;
			}
		}
		// When no page has the condition, the test fails and the message names the condition.
		throw new AssertionError("no page " + condition);
	}

	/**
	 * Like rows() above, but it waits on the fragment's own view, since the pages of a pager share
	 * ids; the activity only supplies the failure message.
	 */
	static List<String> rows(Activity activity, final Fragment fragment, final int id) throws Exception {
		assertTrue(AppRun.screen(activity), AppRun.await(() -> fragment.getView() != null
				&& ((AdapterView<?>) fragment.getView().findViewById(id)).getAdapter().getCount() > 0));
		return AppRun.texts(fragment.getView().findViewById(id));
	}

	/** The book names of a class list's rows (each row: name, introduction, sort value). */
	static List<String> names(List<String> rows) {
		// Each row is matched against the seven known names followed by a space, so one name
		// cannot match the start of a longer title; rows matching none are dropped. Example: "山中来信
		// …" yields "山中来信".
		List<String> out = new ArrayList<String>();
		for (String row : rows) {
			for (String n : new String[] {"四季的餐桌", "夜航船", "The Winter Orchard", "Notes on Quiet Gardens", "山中来信", "The Lighthouse at Gull Point", "城南旧巷"}) {
				if (row.startsWith(n + " ")) {
					out.add(n);
				}
			}
		}
		return out;
	}
}
