/*
 * Robolectric tests for the my-recommendations screen, whose tabs each hold a fragment created
 * with a Type argument: Recommendation for all, PaperBookRecommend and EBookRecommend.
 * Recommendations are posted for guest, the screen is opened as entry 1 of the personal menu, and
 * page finds a tab's view through its fragment. Long-pressing a row and confirming deletes it,
 * which the tests check on screen and on the server. The second test pages past 9 rows after a
 * failed load-more, then confirms the same first row twice.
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
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.view.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 我的荐购：全部、纸书、电子书三个标签，长按删除 */
@RunWith(RobolectricTestRunner.class)
public class MyRecommendActivityTest {

	@Test
	public void recommendationsAreSplitByKindAndOneIsDeleted() throws Exception {
		login("guest", "guest1");
		post("AddPersonal", "{\"BookID\":\"b07\",\"Condition\":\"PaperBookRecommend\",\"Content\":\"学习需要\"}");
		post("AddPersonal", "{\"BookID\":\"b11\",\"Condition\":\"EBookRecommend\",\"Content\":\"千古佳作\"}");
		// Entry 1 of the personal menu opens the recommendations screen.
		MyRecommendActivity recommend = (MyRecommendActivity) open(1);
		final View all = page(recommend, "Recommendation"), paper = page(recommend, "PaperBookRecommend");
		assertTrue(AppRun.await(() -> row(list(all), "The Winter Orchard") >= 0 && row(list(all), "算法入门十讲") >= 0
				&& row(list(paper), "The Winter Orchard") >= 0));
		// The paper tab leaves out the e-book recommendation, so each tab lists only its own kind.
		assertEquals(-1, row(list(paper), "算法入门十讲"));

		longPress(list(all), row(list(all), "The Winter Orchard"));
		confirm("确定要删除这条荐购记录吗？");
		assertTrue(AppRun.await(() -> row(list(all), "The Winter Orchard") == -1));
		// Asks the server directly, with a Count large enough for every record, whether the paper
		// recommendation is gone.
		Object left = post("GetPersonal", "{\"PersonalCondition\":\"PaperBookRecommend\",\"StartIndex\":0,\"Count\":99}");
		assertTrue(left.toString(), !left.toString().contains("\"b07\""));
		// 纸书标签下拉刷新，服务器上的这条也没有了
		drag((PullToRefreshView) paper.findViewById(R.id.classsortpulltorefresh), 300);
		assertTrue(AppRun.await(() -> row(list(paper), "The Winter Orchard") == -1));

		// Selects the e-book tab by its label; its fragment is then found through its Type
		// argument.
		viewWithText(recommend.findViewById(R.id.tabs), "电子书").performClick();
		final View ebook = page(recommend, "EBookRecommend");
		assertTrue(AppRun.await(() -> row(list(ebook), "算法入门十讲") >= 0));
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.lv);
	}

	/** The view of the tab whose fragment was made with this "Type". */
	private static View page(MyRecommendActivity recommend, final String type) throws InterruptedException {
		// A one-element array lets the lambda hand the found view back, since a lambda cannot
		// assign a local variable.
		final View[] found = new View[1];
		AppRun.await(() -> {
			for (Fragment f : recommend.getSupportFragmentManager().getFragments()) {
				// Skips fragments that are null or have no view yet, so the wait keeps polling
				// until the tab's view exists; the last match wins.
				if (f != null && f.getView() != null && type.equals(f.getArguments().getString("Type"))) {
					found[0] = f.getView();
				}
			}
			return found[0] != null;
		});
		// The result of await is not checked, so if no matching fragment appeared this returns
		// null.
		return found[0];
	}

	/** 十条荐购：上拉的一页没取到，再上拉时取到；同一条连着确认删除两次，只有它从列表里去掉 */
	@Test
	public void aFailedPageLoadsOnTheNextPullAndADeleteRemovesItsOwnRow() throws Exception {
		login("guest", "guest1");
		for (String id : new String[] {"b01", "b02", "b03", "b04", "b05", "b06", "b08", "b09", "b10", "b12"}) {
			post("AddPersonal", "{\"BookID\":\"" + id + "\",\"Condition\":\"EBookRecommend\",\"Content\":\"好书\"}");
		}
		// The expected total comes from the server's all-recommendations list, with a Count large
		// enough to return every record.
		final int total = ((org.json.JSONObject) post("GetPersonal", "{\"PersonalCondition\":\"Recommendation\",\"StartIndex\":0,\"Count\":99}")).getJSONArray("booklist").length();
		MyRecommendActivity recommend = (MyRecommendActivity) open(1);
		final View all = page(recommend, "Recommendation");
		assertTrue(AppRun.await(() -> list(all).getAdapter().getCount() == 9));
		PullToRefreshView pull = (PullToRefreshView) all.findViewById(R.id.classsortpulltorefresh);
		AccountRun.failedFooterPull(pull);
		drag(pull, -300);
		// After the failed load-more, one pull-up must bring the list to the server's full total.
		assertTrue(AppRun.await(() -> list(all).getAdapter().getCount() == total));

		// Keeps the texts of the first two rows, to tell afterwards which row each delete removed.
		final String first = AppRun.texts(list(all)).get(0), second = AppRun.texts(list(all)).get(1);
		longPress(list(all), 0);
		confirm("确定要删除这条荐购记录吗？");
		// Long-presses row 0 again before the first delete's reply, so the same record is still at
		// the top.
		longPress(list(all), 0);
		confirm("确定要删除这条荐购记录吗？");
		// Two confirms on one record remove one row, e.g. 10 rows become 9.
		assertTrue(AppRun.await(() -> list(all).getAdapter().getCount() == total - 1));
		Thread.sleep(1500); // the second reply (nothing left to delete) comes in too
		AppRun.await(() -> true);
		assertEquals(-1, row(list(all), first));
		// The second row has to stay, so the repeated delete does not take out the row that moved
		// into first place.
		assertTrue(row(list(all), second) >= 0);
	}
}
