/*
 * Robolectric tests for the my-corrections list and the per-book detail that lists each correction
 * report. Reports are posted to the test server, the list is opened as entry 4 of the personal
 * menu, and rows are found by their text. Deleting a report needs a long press and a confirm
 * dialog. The delete then updates the detail list and, through the ACTION_UPDATEUI broadcast,
 * reloads the book list. Other tests cover a delete after the server forgot the session, load-more
 * after a failed page, and the same report confirmed twice.
 */
package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.confirm;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.longPress;
import static com.obrerio.book.activity.MyBookInfoActivityTest.next;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.post;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static com.obrerio.book.activity.MyFavoritesActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.view.PullToRefreshView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的纠错：纠错过的书，点开看纠错记录，长按删除；删除后纠错列表经广播刷新 */
@RunWith(RobolectricTestRunner.class)
public class MyCorrectionActivityTest {

	@Test
	public void aReportIsDeletedAndTheBookListRefreshes() throws Exception {
		login("guest", "guest1");
		post("AddError", "{\"BookID\":\"b04\",\"Type\":\"错别字\",\"Content\":\"第3页有错字\"}");
		// Entry 4 of the personal menu opens the corrections list.
		MyCorrectionActivity corrections = (MyCorrectionActivity) open(4);
		final ListView lv = (ListView) corrections.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "Rivers of the Plain") >= 0));

		click(lv, row(lv, "Rivers of the Plain"));
		CorrectDetailActivity detail = (CorrectDetailActivity) next(corrections);
		final ListView reports = (ListView) detail.findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(reports, "第3页有错字") >= 0));
		// A report row reads as type, status and content joined by spaces; a new report is still
		// unprocessed.
		assertEquals("错别字 尚未处理 第3页有错字", AppRun.texts(reports).get(row(reports, "第3页有错字")));

		longPress(reports, row(reports, "第3页有错字"));
		// The dialog text asks about an unprocessed report, so the status chooses which
		// confirmation is shown.
		confirm("您当前的这条纠错信息还未处理，确定要删除吗？");
		assertTrue(AppRun.await(() -> "成功删除一条纠错记录".equals(ShadowToast.getTextOfLatestToast())));
		// The row is gone from the detail list as soon as the success toast appears.
		assertEquals(-1, row(reports, "第3页有错字"));
		// action.updateUI：纠错列表重新加载，这本书已没有纠错记录
		assertTrue(AppRun.await(() -> row(lv, "Rivers of the Plain") == -1));
	}

	/** 会话失效后长按删除：重新登录后同一条删除带新的会话重发，服务器上的纠错记录删掉 */
	@Test
	@SuppressWarnings("unchecked")
	public void aReportIsDeletedAfterTheSessionExpired() throws Exception {
		login("guest", "guest1");
		post("AddError", "{\"BookID\":\"b06\",\"Type\":\"缺字\",\"Content\":\"第5页缺字\"}");
		MyCorrectionActivity corrections = (MyCorrectionActivity) open(4);
		final ListView lv = (ListView) corrections.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "Small Machines") >= 0));
		click(lv, row(lv, "Small Machines"));
		final ListView reports = (ListView) next(corrections).findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(reports, "第5页缺字") >= 0));

		// Drops the server's sessions, so the delete's first request fails as expired and the app
		// must log in again before resending it.
		AccountRun.forgetSessions();
		longPress(reports, row(reports, "第5页缺字"));
		confirm("您当前的这条纠错信息还未处理，确定要删除吗？");
		assertTrue(AppRun.await(() -> "成功删除一条纠错记录".equals(ShadowToast.getTextOfLatestToast())));
		List<JSONObject> kept = ((Map<String, List<JSONObject>>) AccountRun.store("recs")).get("Error");
		// Checks the server's own store and not just the screen, so a delete that only hid the row
		// would fail here.
		assertTrue(kept.stream().noneMatch(e -> "第5页缺字".equals(e.getString("Content"))));
	}

	/** 十本书有纠错：上拉的一页没取到，再上拉时取到；别的页面发来更新广播时从第一页重新列出 */
	@Test
	public void aFailedPageLoadsOnTheNextPullAndAnUpdateStartsAtTheFirstPage() throws Exception {
		login("guest", "guest1");
		for (String id : new String[] {"b01", "b02", "b03", "b05", "b07", "b08", "b09", "b10", "b11", "b12"}) {
			post("AddError", "{\"BookID\":\"" + id + "\",\"Type\":\"错别字\",\"Content\":\"有错字\"}");
		}
		final MyCorrectionActivity corrections = (MyCorrectionActivity) open(4);
		final ListView lv = (ListView) corrections.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
		PullToRefreshView pull = (PullToRefreshView) corrections.findViewById(R.id.classsortpulltorefresh);
		AccountRun.failedFooterPull(pull);
		drag(pull, -300);
		// After one failed load-more, a single drag must bring the list up to the full total the
		// server reported.
		assertTrue(AppRun.await(() -> corrections.bookTotal > 9 && lv.getAdapter().getCount() == corrections.bookTotal));

		// Sends the same broadcast another screen sends after a change.
		corrections.sendBroadcast(new Intent(MyCorrectionActivity.ACTION_UPDATEUI));
		// A reload starts again from page one, so the count drops back to 9 instead of staying at
		// the full total.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
	}

	/** 同一条纠错记录连着确认删除两次：只有它从列表里去掉 */
	@Test
	public void aReportConfirmedTwiceRemovesOnlyItsOwnRow() throws Exception {
		login("guest", "guest1");
		post("AddError", "{\"BookID\":\"b13\",\"Type\":\"错别字\",\"Content\":\"第1页有错字\"}");
		post("AddError", "{\"BookID\":\"b13\",\"Type\":\"缺字\",\"Content\":\"第2页缺字\"}");
		// Opens the detail directly with b13 as both id and name, because the test only needs the
		// report list.
		CorrectDetailActivity detail = AppRun.launch(CorrectDetailActivity.class, new Intent().putExtra("BookId", "b13").putExtra("BookName", "b13"));
		final ListView reports = (ListView) detail.findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(reports, "第1页有错字") >= 0 && row(reports, "第2页缺字") >= 0));
		longPress(reports, row(reports, "第2页缺字"));
		confirm("您当前的这条纠错信息还未处理，确定要删除吗？");
		// Long-presses the same report again before the first delete's reply has come back, so its
		// row is still in the list.
		longPress(reports, row(reports, "第2页缺字"));
		confirm("您当前的这条纠错信息还未处理，确定要删除吗？");
		assertTrue(AppRun.await(() -> row(reports, "第2页缺字") == -1));
		Thread.sleep(1500); // the second reply (nothing left to delete) comes in too
		// An await that is true at once still gives the late second reply a chance to be handled
		// before the check below.
		AppRun.await(() -> true);
		// The second reply finds nothing left to delete, and it must not take a neighbouring row
		// out of the list.
		assertTrue(row(reports, "第1页有错字") >= 0);
	}
}
