package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The e-book shelf (JOBS.md §2 E1-E6), reached from the home grid's first cell. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

	static final String LIGHTHOUSE = "The Lighthouse at Gull Point";

	@Before
	public void loggedOut() {
		// the login of an earlier test in this JVM is not this test's
		MyApp.setLoginbean(null);
	}

	/** Home, then the grid's first cell (电子书), then the shelf that cell starts, resumed. */
	public static ActivityController<BookShelfActivity> shelf() throws Exception {
		Activity main = AppRun.launcher();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BookShelfActivity.class, intent).setup();
	}

	static int position(BookShelfActivity shelf, String name) {
		for (int i = 0; i < shelf.adapter.list.size(); i++) {
			if (shelf.adapter.list.get(i).getBookname().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	static Book book(BookShelfActivity shelf, String name) {
		int i = position(shelf, name);
		return i < 0 ? null : shelf.adapter.list.get(i);
	}

	/** The grid cell of a book as the screen shows it. */
	static String cell(BookShelfActivity shelf, String name) {
		return String.join(" ", AppRun.texts(shelf.adapter.getView(position(shelf, name), null, shelf.bookshelf_gv)));
	}

	/**
	 * 第一次打开书架时服务器推荐的预装图书（GetSelectBook，再逐本 EditEBook Download）上架，标为试读、待下载
	 */
	@Test
	public void onTheFirstRunThePreinstalledBooksArriveAsTrials() throws Exception {
		final BookShelfActivity shelf = shelf().get();
		assertTrue(AppRun.await(() -> MyBooksManager.getBooks(shelf).size() == 2 && shelf.adapter.list.size() == 2));
		// 服务器上标为预装且在售的两本
		assertEquals("The Lighthouse at Gull Point 待下载 试读图书", cell(shelf, LIGHTHOUSE));
		assertEquals("山中来信 待下载 试读图书", cell(shelf, "山中来信"));
		assertEquals(10, book(shelf, "山中来信").getBooktype());
		assertTrue(book(shelf, LIGHTHOUSE).getBaseurl().contains("/tprDataServer/anon/b01"));
		// 只在第一次：再进书架不再请求
		final BookShelfActivity again = shelf().get();
		AppRun.await(() -> false == again.isFinishing() && again.adapter.list.size() == 2);
		assertEquals(2, MyBooksManager.getBooks(again).size());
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

		shelf.input_et.setText("shan");
		shelf.search_iv.performClick();
		assertEquals(1, shelf.adapter.list.size());
		assertEquals("山中来信", shelf.adapter.list.get(0).getBookname());

		shelf.exit_tv.performClick();
		shelf.iv_right_search.performClick();
		shelf.input_et.setText("Gull");
		shelf.search_iv.performClick();
		assertEquals(LIGHTHOUSE, shelf.adapter.list.get(0).getBookname());

		shelf.input_et.setText("xyz");
		shelf.search_iv.performClick();
		assertEquals("抱歉没找到与“xyz”相关的内容", shelf.reminder_tv.getText().toString());
		shelf.go_bookstore_btn.performClick();
		assertEquals(SearchStoreActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		assertEquals("xyz", SearchStoreActivity.searchContent);

		shelf.exit_tv.performClick();
		assertEquals(2, shelf.adapter.list.size());
	}
}
