/*
 * Tests the periodicals shelf opened from the fourth cell of the home grid. Scanning a magazine
 * code adds the magazine and opens the web reader. The shelf can search by name, sort by name or
 * by last-read time, and delete checked magazines. Opening it drops magazines older than thirty
 * days. Magazines are seeded straight into BookDao by magazine(), which backdates each add time so
 * the remaining days shown are known in advance.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The periodicals shelf (JOBS.md §2 I5), reached from the home grid's 期刊 cell. */
@RunWith(RobolectricTestRunner.class)
public class MagazineShelfActivityTest {

	/**
	 * Milliseconds in one day, used to backdate add times.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/** Home, then the grid's fourth cell (期刊), then the shelf it starts. */
	static ActivityController<MagazineShelfActivity> shelf() throws Exception {
		Activity main = AppRun.launcher();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// The item view is built through the adapter so the click at position 3 carries a real
		// cell view.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MagazineShelfActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the returned shelf has
		// already loaded its magazines.
		return Robolectric.buildActivity(MagazineShelfActivity.class, intent).setup();
	}

	static List<String> magazines(Activity shelf) {
		// Each entry is one grid cell's text, the name and remaining days, in the form the
		// assertions compare.
		return AppRun.texts(shelf.findViewById(R.id.bookshelf_gv));
	}

	/** A magazine as a scan stores it, added some days (less half a day) ago and last read at the given time. */
	static void magazine(Activity context, String id, String name, long daysAgo, int time) {
		Book book = new Book(id, "http://203.0.113.10:8099/read/news_list.html?newsid=540", 12, time, name, 0, null);
		book.setPic("http://203.0.113.10:8099/read/files/logo/540.png");
		book.setReadHOur(Integer.MAX_VALUE);
		book.setState(4);
		// Adding half a day keeps the age below the whole days requested. For example, 10 days ago
		// means 9.5 days old, shown as 剩余20天 out of thirty.
		book.setAddtime(System.currentTimeMillis() - daysAgo * DAY + DAY / 2);
		assertTrue(new BookDao(context).addBook(book));
	}

	/**
	 * 空的期刊书架上点扫描，扫到期刊二维码后期刊加入书架（显示剩余保留天数），点它在网页阅读器中打开
	 */
	@Test
	public void aScannedMagazineJoinsTheShelfAndOpens() throws Exception {
		ActivityController<MagazineShelfActivity> controller = shelf();
		MagazineShelfActivity shelf = controller.get();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.nomagazines_fl).getVisibility());

		CaptureActivityTest.scan(shelf, R.id.scan_iv, "{\"name\":\"科学画报\",\"id\":\"mg1\",\"type\":\"magazine\","
				+ "\"url\":\"http://203.0.113.10:8099/read/news_list.html?newsid=201\","
				+ "\"cover\":\"http://203.0.113.10:8099/read/files/logo/201.png\"}");
		assertEquals("《科学画报》已添加到书架", ShadowToast.getTextOfLatestToast());
		assertEquals(WebReaderActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		assertEquals(1, magazines(shelf).size());
		// The pattern accepts either 30 or 29 days for a magazine added moments ago.
		assertTrue(magazines(shelf).get(0), magazines(shelf).get(0).matches("科学画报 剩余(30|29)天"));

		((GridView) shelf.findViewById(R.id.bookshelf_gv)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(WebReaderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("mg1", ((Book) intent.getSerializableExtra("book")).getBookid());
		// The reader opens on the scanned code's url, passed as the intent's data, with the Book
		// as an extra.
		assertEquals("http://203.0.113.10:8099/read/news_list.html?newsid=201", intent.getDataString());
	}

	/**
	 * 按期刊名搜索（空搜索词、无结果有提示），按名称和按时间排序，选中一本删除（未选中时有提示）
	 */
	@Test
	public void searchesSortsAndDeletes() throws Exception {
		Activity main = AppRun.launcher();
		// Last-read times 3, 2, 1 and ages of 1, 2 and 10 days give a different order for each of
		// the two sorts checked below.
		magazine(main, "mg1", "读者", 1, 3);
		magazine(main, "mg2", "青年文摘", 2, 2);
		magazine(main, "mg3", "科学画报", 10, 1);
		MagazineShelfActivity shelf = shelf().get();

		shelf.findViewById(R.id.iv_right_search).performClick();
		// An empty search box only produces a toast.
		shelf.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		EditText input = (EditText) shelf.findViewById(R.id.edit_tv);
		input.setText("文摘");
		shelf.findViewById(R.id.search_btn).performClick();
		assertEquals(1, magazines(shelf).size());
		assertTrue(magazines(shelf).get(0).startsWith("青年文摘 "));
		input.setText("故事");
		shelf.findViewById(R.id.search_btn).performClick();
		assertEquals("搜索不到期刊", ShadowToast.getTextOfLatestToast());
		// The search bar's left icon leaves search and brings all three magazines back.
		shelf.findViewById(R.id.iv_left_search).performClick();
		assertEquals(3, magazines(shelf).size());

		NewspaperShelfActivityTest.menu(shelf, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl1).performClick();
		// rl1 gives the name order in the expected list. rl2 below orders by last-read time with
		// the newest first, so times 3, 2, 1.
		assertEquals(Arrays.asList("读者 剩余29天", "科学画报 剩余20天", "青年文摘 剩余28天"), magazines(shelf));
		NewspaperShelfActivityTest.menu(shelf, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl2).performClick();
		assertEquals(Arrays.asList("读者 剩余29天", "青年文摘 剩余28天", "科学画报 剩余20天"), magazines(shelf));

		NewspaperShelfActivityTest.menu(shelf, 0);
		View manage = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Button delete = (Button) manage.findViewById(R.id.deletebtn);
		delete.performClick();
		assertEquals("还没选中期刊!", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) shelf.findViewById(R.id.bookshelf_gv);
		// After the time sort, index 1 is 青年文摘 (mg2). Ticking its box marks it for deletion, and
		// the button shows the count.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkbox).performClick();
		assertEquals("删除(1)", delete.getText().toString());
		delete.performClick();
		// Deletion goes through the confirm dialog's button. Afterwards the book is gone from
		// BookDao as well as from the grid.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_post_queren).performClick();
		assertEquals(Arrays.asList("读者 剩余29天", "科学画报 剩余20天"), magazines(shelf));
		assertNull(new BookDao(shelf).getBookById("mg2"));
	}

	/**
	 * 期刊加入30天后，打开书架时它被删除；未满30天的留下
	 */
	@Test
	public void magazinesOlderThanThirtyDaysAreRemoved() throws Exception {
		Activity main = AppRun.launcher();
		magazine(main, "mg1", "读者", 28, 1);
		// Backdated 31 days, which is 30.5 after the half-day offset, mg4 is past thirty days and
		// is removed from the database when the shelf opens. mg1, at 27.5 days, shows 2 days left.
		magazine(main, "mg4", "故事会", 31, 2);
		MagazineShelfActivity shelf = shelf().get();
		assertEquals(Arrays.asList("读者 剩余2天"), magazines(shelf));
		assertNull(new BookDao(shelf).getBookById("mg4"));
		assertEquals("读者", new BookDao(shelf).getBookById("mg1").getBookname());
	}
}
