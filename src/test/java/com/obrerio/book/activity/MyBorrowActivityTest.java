/*
 * Robolectric tests of MyBorrowActivity that reuse the login, open, press and confirm helpers of
 * MyBookInfoActivityTest. Each test logs in as the guest account and sets up the server side
 * directly through post(), by borrowing books with EditEBook and returning them with EBookReturn.
 * It then opens row 0 of 我的书库 and works on the list of the Borrowing or Borrowlog tab by long
 * press and confirm. The checks cover the toast, whether the row is still there, and, for a
 * return, the local copy's folder and database record.
 */
package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.confirm;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.longPress;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.post;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static com.obrerio.book.activity.MyBookInfoActivityTest.viewWithText;
import static com.obrerio.book.activity.MyFavoritesActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.PullToRefreshView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我的借阅：当前借阅里还书（删掉本机的副本），借阅历史里删除记录 */
@RunWith(RobolectricTestRunner.class)
public class MyBorrowActivityTest {

	/** 长按一本借着的书还书：服务器收回，本机书架上的副本和它的文件夹都删掉 */
	@Test
	public void returningABookRemovesItsRowAndItsLocalCopy() throws Exception {
		// The helper clears the cached login first, so each test starts from a fresh guest login.
		login("guest", "guest1");
		// Borrowing on the server first makes the book appear in the Borrowing tab.
		post("EditEBook", "{\"BookID\":\"b14\",\"Condition\":\"Borrow\",\"DeviceId\":\"\"}");
		// A local copy is placed under the cache path in its own folder, because a return must
		// delete that whole folder.
		File file = new File(MyApp.getMyCatchPath(), "myborrow/b14/b14.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "四季的餐桌".getBytes("UTF-8"));
		Book copy = new Book();
		copy.setBookid("b14");
		copy.setBookname("四季的餐桌");
		copy.setBookpath(file.getPath());
		copy.setUser(MyApp.getUserName());
		copy.setBooktype(7);
		copy.setState(4);
		BookDao dao = new BookDao(RuntimeEnvironment.getApplication());
		dao.updateDB(); // the columns MainActivity adds on every start
		assertTrue(MyBooksManager.addBook(RuntimeEnvironment.getApplication(), copy, dao));
		// The copy must be registered before the return, so its absence afterwards is caused by
		// the return.
		assertNotNull(DownloadService.getBook("b14", RuntimeEnvironment.getApplication()));

		// Row 0 of 我的书库 opens the borrowing screen.
		MyBorrowActivity borrow = (MyBorrowActivity) open(0);
		final ListView lv = list(borrow, "Borrowing");
		// The list is loaded asynchronously, so the test waits for the row to appear.
		assertTrue(AppRun.await(() -> row(lv, "四季的餐桌") >= 0));
		assertTrue(AppRun.texts(lv).get(row(lv, "四季的餐桌")).contains("暂未归还"));

		longPress(lv, row(lv, "四季的餐桌"));
		confirm("归还图书？");
		assertTrue(AppRun.await(() -> "<<四季的餐桌>>成功归还1本图书".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(-1, row(lv, "四季的餐桌"));
		// The book's folder is deleted too, not just the file.
		assertFalse(file.getParentFile().exists());
		// A fresh BookDao shows the record is gone from the database.
		assertNull(new BookDao(RuntimeEnvironment.getApplication()).getBook("b14"));
	}

	/** 服务器上已经还掉的书（比如在别的设备上）：提示没有找到，行留着 */
	@Test
	public void aReturnTheServerRefusesKeepsTheRow() throws Exception {
		login("guest", "guest1");
		post("EditEBook", "{\"BookID\":\"b10\",\"Condition\":\"Borrow\",\"DeviceId\":\"\"}");
		MyBorrowActivity borrow = (MyBorrowActivity) open(0);
		final ListView lv = list(borrow, "Borrowing");
		assertTrue(AppRun.await(() -> row(lv, "江河与湖泊") >= 0));
		// The book is returned on the server after the list has loaded, so the row on screen is
		// stale and the app's own return is then refused.
		post("EBookReturn", "{\"BookIDList\":[\"b10\"]}");

		longPress(lv, row(lv, "江河与湖泊"));
		confirm("归还图书？");
		assertTrue(AppRun.await(() -> "没有找到要归还的借阅".equals(ShadowToast.getTextOfLatestToast())));
		// A refused return keeps the row.
		assertTrue(row(lv, "江河与湖泊") >= 0);
	}

	/** 借阅历史列出还过的书和还书时间，长按删除一条，服务器上也不再列出 */
	@Test
	public void aHistoryEntryIsDeleted() throws Exception {
		login("guest", "guest1");
		post("EditEBook", "{\"BookID\":\"b12\",\"Condition\":\"Borrow\",\"DeviceId\":\"\"}");
		post("EBookReturn", "{\"BookIDList\":[\"b12\"]}");
		MyBorrowActivity borrow = (MyBorrowActivity) open(0);
		// Switches tabs by clicking the tab label that has this exact text.
		viewWithText(borrow.findViewById(R.id.tabs), "借阅历史").performClick();
		final ListView lv = list(borrow, "Borrowlog");
		assertTrue(AppRun.await(() -> row(lv, "古驿道上的商旅") >= 0));
		// History rows carry no "not yet returned" mark.
		assertFalse(AppRun.texts(lv).get(row(lv, "古驿道上的商旅")).contains("暂未归还"));

		longPress(lv, row(lv, "古驿道上的商旅"));
		confirm("删除借阅历史？");
		assertTrue(AppRun.await(() -> row(lv, "古驿道上的商旅") == -1));
		// Confirms on the server that the history entry is gone, beyond the row vanishing from the
		// list.
		Object history = post("GetPersonal", "{\"PersonalCondition\":\"Borrowlog\",\"StartIndex\":0,\"Count\":99}");
		assertFalse(history.toString(), history.toString().contains("b12"));
	}

	/** 十条借阅历史：上拉的一页没取到，再上拉时取到；同一条连着确认删除两次，只有它从列表里去掉 */
	@Test
	public void aFailedHistoryPageLoadsOnTheNextPullAndADeleteRemovesItsOwnRow() throws Exception {
		login("guest", "guest1");
		// Eleven borrow-and-return pairs make the history longer than the nine rows the list shows
		// at first.
		for (String id : new String[] {"b10", "b14", "b01", "b02", "b03", "b04", "b05", "b07", "b08", "b11", "b13"}) {
			post("EditEBook", "{\"BookID\":\"" + id + "\",\"Condition\":\"Borrow\",\"DeviceId\":\"\"}");
			post("EBookReturn", "{\"BookIDList\":[\"" + id + "\"]}");
		}
		// The server's own count, fetched with a page size of 99, is the number the list must
		// reach.
		final int total = ((org.json.JSONObject) post("GetPersonal", "{\"PersonalCondition\":\"Borrowlog\",\"StartIndex\":0,\"Count\":99}")).getJSONArray("booklist").length();
		assertTrue("total " + total, total > 9);
		MyBorrowActivity borrow = (MyBorrowActivity) open(0);
		viewWithText(borrow.findViewById(R.id.tabs), "借阅历史").performClick();
		final ListView lv = list(borrow, "Borrowlog");
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
		// Walks up from the list to the PullToRefreshView that wraps it.
		View pull = lv;
		while (!(pull instanceof PullToRefreshView)) {
			pull = (View) pull.getParent();
		}
		// As this test's description says, the first pull-up page load is made to fail, and the
		// drag that follows pulls again.
		AccountRun.failedFooterPull((PullToRefreshView) pull);
		drag((PullToRefreshView) pull, -300);
		// The count reaches the total only once the page after the first nine has loaded.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == total));

		final String first = AppRun.texts(lv).get(0), second = AppRun.texts(lv).get(1);
		// Both long presses target row 0 before the first delete's reply comes back, so both ask
		// to delete the same entry.
		longPress(lv, 0);
		confirm("删除借阅历史？");
		longPress(lv, 0);
		confirm("删除借阅历史？");
		// Only one row is removed, even though the delete was confirmed twice.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == total - 1));
		Thread.sleep(1500); // the second reply (nothing left to delete) comes in too
		AppRun.await(() -> true);
		assertEquals(-1, row(lv, first));
		// The second row survives, so the second, empty reply removed nothing else.
		assertTrue(row(lv, second) >= 0);
	}

	/** The list of the tab whose fragment was made with this "Type". */
	private static ListView list(MyBorrowActivity borrow, String type) throws InterruptedException {
		// Fragments are matched by their "Type" argument, not by tag. Null entries in the fragment
		// list are skipped.
		AppRun.await(() -> true);
		for (Fragment f : borrow.getSupportFragmentManager().getFragments()) {
			if (f != null && type.equals(f.getArguments().getString("Type"))) {
				return (ListView) f.getView().findViewById(R.id.lv);
			}
		}
		// If no tab matches, the test fails.
		throw new AssertionError("no tab " + type);
	}
}
