/*
 * Robolectric tests for the cloud shelf that the book shelf's menu opens. Each test resets the
 * reader's account with book b08, starts the shelf, logs in as reader and opens the cloud shelf
 * through that menu. Each test then waits for the list, because it fills in asynchronously. The
 * static helpers find a book's row by rendering every adapter row and matching its title text, so
 * each lookup sees the list as it is at that moment. The tests click a row's download button, or
 * long-press a row to return it and answer the dialog, then check the screen, toast, local
 * database and files.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The cloud shelf (JOBS.md §2 E8), from the shelf's menu 云书架. */
@RunWith(RobolectricTestRunner.class)
public class MyCloudShelfActivityTest {

	@Before
	public void loggedOut() {
		// Clears the global login before each test, so every test starts logged out and logs in
		// itself through the shelf.
		MyApp.setLoginbean(null);
	}

	/** The position of a book's row in the list now. */
	static int position(MyCloudShelfActivity cloud, String name) {
		ListView list = (ListView) cloud.findViewById(R.id.myreader_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row each time, so the
			// title comes from the adapter's current data and not from a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.title_tv)).getText().toString().equals(name)) {
				return i;
			}
		}
		// A missing book fails the test with its title instead of returning an index that callers
		// would have to check.
		throw new AssertionError("no row " + name);
	}

	/** The row of a book as the list shows it now. */
	static View row(MyCloudShelfActivity cloud, String name) {
		ListView list = (ListView) cloud.findViewById(R.id.myreader_list);
		// Looks the position up again on every call, so a row fetched after a download shows the
		// new state, such as the button text turning from download to open.
		return list.getAdapter().getView(position(cloud, name), null, list);
	}

	/**
	 * The button belongs to a row built on demand and not attached to the ListView, so a click on
	 * it only reaches listeners the adapter sets while building the row.
	 */
	static Button button(MyCloudShelfActivity cloud, String name) {
		return (Button) row(cloud, name).findViewById(R.id.download_btn);
	}

	static String day(long daysAgo) {
		// Formats the date daysAgo days before now, at 86400000 ms per day, in the default time
		// zone; a negative value gives a future date, e.g. day(-3) is three days ahead.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/**
	 * 云书架列出所有借阅与试读及其借阅日期、到期日期；下载借阅的流式图书，完成后打开；长按归还（EBookReturn），本地一并删除
	 */
	@Test
	public void theCloudShelfListsTheLoansDownloadsAndOpensThem() throws Exception {
		BookShelfActivityTest.reopen("reader", "b08");
		ActivityController<BookShelfActivity> c = BookShelfActivityTest.shelf();
		BookShelfActivityTest.login(c, "reader", "123456");
		final MyCloudShelfActivity cloud = BookShelfActivityTest.cloudMenu(c.get(), MyCloudShelfActivity.class);
		assertTrue(AppRun.await(() -> AppRun.screen(cloud).contains("山中来信")));

		// 读者的两本借阅：27天前和3天前借出，借期30天
		String screen = AppRun.screen(cloud);
		// A 30-day loan made 27 days ago is due 3 days from now, so the expected text pairs
		// day(27) with day(-3).
		assertTrue(screen, screen.contains("The Lighthouse at Gull Point 借阅图书 借阅时间： " + day(27) + " 到期时间： " + day(-3)));
		// The same rule for a loan made 3 days ago: 3 + 27 = 30, so it is due at day(-27).
		assertTrue(screen, screen.contains("山中来信 借阅图书 借阅时间： " + day(3) + " 到期时间： " + day(-27)));

		// The first click starts the download; the await below passes only once the button's text
		// has become 打开.
		button(cloud, "山中来信").performClick();
		assertTrue(AppRun.await(() -> button(cloud, "山中来信").getText().toString().equals("打开")));
		// the shelf's cover of the flowing book: its image 0 (a PNG), kept as its thumb
		byte[] thumb = java.nio.file.Files.readAllBytes(new File(cloud.getFilesDir(), "b08.thumb").toPath());
		// A PNG file starts with one non-ASCII byte followed by the ASCII letters PNG, so bytes 1
		// to 3 identify the saved thumb as a PNG.
		assertEquals("PNG", new String(thumb, 1, 3, "US-ASCII"));
		// The second click on the same button now opens the book instead of downloading it.
		button(cloud, "山中来信").performClick();
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(CxbfReaderActivity.class.getName(), open.getComponent().getClassName());
		Book book = (Book) open.getSerializableExtra("book");
		assertEquals(7, book.getBooktype());
		assertEquals(false, book.Islimit());

		final ListView list = (ListView) cloud.findViewById(R.id.myreader_list);
		// Calls the long-click listener directly with a null view and id 0, so the listener is
		// expected to use only the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(cloud, "山中来信"), 0);
		assertTrue(AppRun.screen(cloud).contains("是否归还此图书？"));
		BookShelfActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
		// After the return only the other loan is left, and the list updates asynchronously, so
		// the test waits for a count of 1.
		assertTrue(AppRun.await(() -> list.getAdapter().getCount() == 1));
		assertEquals("<<山中来信>>成功归还1本图书", ShadowToast.getTextOfLatestToast());
		assertNull(new BookDao(cloud).getBook("b08"));
		// The file path comes from the Book handed to the reader, so this checks that returning
		// the book also removed the downloaded file.
		assertFalse(new File(book.getBookpath()).exists());
	}

	/** 长按已下架的借阅：提示此书已下架，是否删除 */
	@Test
	public void aLongPressOnALoanTakenOffSaleSaysItIsOffSale() throws Exception {
		BookShelfActivityTest.reopen("reader", "b08");
		ActivityController<BookShelfActivity> c = BookShelfActivityTest.shelf();
		BookShelfActivityTest.login(c, "reader", "123456");
		// Reaches into the test server's book store and marks b08 off sale before the cloud shelf
		// loads its list.
		com.alibaba.fastjson.JSONObject b08 = (com.alibaba.fastjson.JSONObject) ((java.util.Map<?, ?>) AccountRun.store("books")).get("b08");
		b08.put("onsale", false);
		// The finally block puts the flag back even when an assertion fails, so whatever reads the
		// store afterwards sees b08 on sale again.
		try {
			final MyCloudShelfActivity cloud = BookShelfActivityTest.cloudMenu(c.get(), MyCloudShelfActivity.class);
			assertTrue(AppRun.await(() -> AppRun.screen(cloud).contains("山中来信")));
			ListView list = (ListView) cloud.findViewById(R.id.myreader_list);
			list.getOnItemLongClickListener().onItemLongClick(list, null, position(cloud, "山中来信"), 0);
			assertTrue(AppRun.screen(cloud).contains("此书已下架是否删除此图书？"));
			// The other loan is still on sale, so long-pressing it asks the ordinary return
			// question; the prompt therefore depends on each book's own flag.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position(cloud, "The Lighthouse at Gull Point"), 0);
			assertTrue(AppRun.screen(cloud).contains("是否归还此图书？"));
		} finally {
			b08.put("onsale", true);
		}
	}

	/** 长按归还试读时下到共用图书文件夹的山中来信：只删它的文件，同一文件夹中其他书的文件仍在 */
	@Test
	public void aReturnLeavesTheOtherFilesOfTheSharedFolder() throws Exception {
		BookShelfActivityTest.reopen("reader", "b08");
		ActivityController<BookShelfActivity> c = BookShelfActivityTest.shelf();
		BookShelfActivity shelf = c.get();
		// The shelf loads its two books asynchronously, and their paths are needed before logging
		// in.
		assertTrue(AppRun.await(() -> shelf.adapter.list.size() == 2));
		File mine = new File(BookShelfActivityTest.book(shelf, "山中来信").getBookpath());
		File other = new File(BookShelfActivityTest.book(shelf, BookShelfActivityTest.LIGHTHOUSE).getBookpath());
		mine.getParentFile().mkdirs();
		// Creates empty files for both books and checks that they share one parent folder, which
		// is the situation this test depends on.
		assertTrue(mine.createNewFile() && other.createNewFile() && mine.getParentFile().equals(other.getParentFile()));
		BookShelfActivityTest.login(c, "reader", "123456");
		final MyCloudShelfActivity cloud = BookShelfActivityTest.cloudMenu(shelf, MyCloudShelfActivity.class);
		assertTrue(AppRun.await(() -> AppRun.screen(cloud).contains("山中来信")));
		final ListView list = (ListView) cloud.findViewById(R.id.myreader_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(cloud, "山中来信"), 0);
		BookShelfActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.await(() -> list.getAdapter().getCount() == 1));
		assertFalse(mine.exists());
		// Only the returned book's file may go; the other book's file in the same folder has to
		// survive.
		assertTrue(other.exists());
	}
}
