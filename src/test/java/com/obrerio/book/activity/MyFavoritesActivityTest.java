/*
 * Robolectric tests for the my-favourites list: opening a book's detail, selecting several rows
 * and deleting them, deleting after the server forgot the session, and paging. Favourites are
 * posted to the test server for guest, and the list is opened as entry 2 of the personal menu.
 * Rows are clicked, long-pressed and ticked through freshly rendered row views. The static drag
 * helper fakes a finger on a PullToRefreshView: a positive dy pulls down to refresh and a negative
 * dy pulls up to load the next page of 9. The other list tests reuse this helper.
 */
package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.confirm;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.longPress;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.post;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.view.PullToRefreshView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的收藏：列表、打开详情、多选删除，以及这些列表共用的下拉刷新和上拉加载 */
@RunWith(RobolectricTestRunner.class)
public class MyFavoritesActivityTest {

	/** 收藏的书列在我的收藏里，点一本打开详情；长按进入多选，勾选后删除，服务器上也删掉 */
	@Test
	public void favouritesListOpensADetailAndDeletesTheTickedOnes() throws Exception {
		login("guest", "guest1");
		post("AddPersonal", "{\"BookID\":\"b04\",\"Condition\":\"Collection\"}");
		post("AddPersonal", "{\"BookID\":\"b02\",\"Condition\":\"Collection\"}");
		// Entry 2 of the personal menu opens the favourites list.
		MyFavoritesActivity favourites = (MyFavoritesActivity) open(2);
		final ListView lv = (ListView) favourites.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "Rivers of the Plain") >= 0 && row(lv, "Notes on Quiet Gardens") >= 0));

		click(lv, row(lv, "Notes on Quiet Gardens"));
		Intent detail = shadowOf(favourites).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the whole book bean as the book extra, and its id is the one of
		// the clicked row.
		assertEquals("b02", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());

		// A long press on any row switches the list to multi-select, which shows the delete
		// action.
		longPress(lv, 0);
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.delete_tv).getVisibility());
		// 一本都没勾选时不删除
		favourites.findViewById(R.id.delete_tv).performClick();
		assertEquals("至少选中一项", ShadowToast.getTextOfLatestToast());
		// Ticks the checkbox through a freshly rendered row, which works only if the adapter keeps
		// ticks in its data and not in the visible view.
		lv.getAdapter().getView(row(lv, "Notes on Quiet Gardens"), null, lv).findViewById(R.id.list_item_checkbox).performClick();
		favourites.findViewById(R.id.delete_tv).performClick();
		confirm("确定要删除所选的收藏记录吗？");
		assertTrue(AppRun.await(() -> "成功删除收藏记录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(-1, row(lv, "Notes on Quiet Gardens"));
		assertTrue(row(lv, "Rivers of the Plain") >= 0);

		// Cancelling leaves multi-select, and the title's return button shows again.
		favourites.findViewById(R.id.cancel_tv).performClick();
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.title_return).getVisibility());
		// 下拉刷新后的列表来自服务器：删掉的那本不再回来
		PullToRefreshView pull = (PullToRefreshView) favourites.findViewById(R.id.classsortpulltorefresh);
		ShadowToast.reset();
		// A downward drag reloads page one from the server, which proves that the deleted
		// favourite is gone there too.
		drag(pull, 300);
		assertTrue(AppRun.await(() -> row(lv, "Rivers of the Plain") >= 0));
		assertEquals(-1, row(lv, "Notes on Quiet Gardens"));
	}

	/** 会话失效后删除勾选的收藏：重新登录后带新的会话重发，服务器上的收藏删掉 */
	@Test
	@SuppressWarnings("unchecked")
	public void favouritesAreDeletedAfterTheSessionExpired() throws Exception {
		login("guest", "guest1");
		post("AddPersonal", "{\"BookID\":\"b06\",\"Condition\":\"Collection\"}");
		MyFavoritesActivity favourites = (MyFavoritesActivity) open(2);
		final ListView lv = (ListView) favourites.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "Small Machines") >= 0));
		longPress(lv, 0);
		lv.getAdapter().getView(row(lv, "Small Machines"), null, lv).findViewById(R.id.list_item_checkbox).performClick();

		// The server forgets its sessions after the tick, so the delete has to log in again and
		// resend.
		AccountRun.forgetSessions();
		favourites.findViewById(R.id.delete_tv).performClick();
		confirm("确定要删除所选的收藏记录吗？");
		assertTrue(AppRun.await(() -> "成功删除收藏记录".equals(ShadowToast.getTextOfLatestToast())));
		List<JSONObject> kept = ((Map<String, List<JSONObject>>) AccountRun.store("recs")).get("Collection");
		// Matches on both user and book id, because the collection store holds records of every
		// user.
		assertTrue(kept.stream().noneMatch(f -> "guest".equals(f.getString("user")) && "b06".equals(f.getString("bookid"))));
	}

	/** 每页9本：拖到底部上拉加载下一页，没有更多时提示；下拉从第一页重新加载 */
	@Test
	public void aDragOnTheListPagesOnAndRefreshes() throws Exception {
		MyFavoritesActivity favourites = tenFavourites();
		final ListView lv = (ListView) favourites.findViewById(R.id.lv);
		final int total = favourites.bookTotal;
		// Ten favourites should give more than one page of 9 but no more than two, so one pull-up
		// reaches the end.
		assertTrue("total " + total, total > 9 && total <= 18);

		PullToRefreshView pull = (PullToRefreshView) favourites.findViewById(R.id.classsortpulltorefresh);
		drag(pull, -300);
		// One pull-up adds the second page, e.g. 9 + 1 = 10 rows for a total of 10.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == total));
		// Clears old toasts so the assertion below can only see the one from this drag.
		ShadowToast.reset();
		drag(pull, -300);
		assertEquals("没有更多图书", ShadowToast.getTextOfLatestToast());
		// Pulling up at the end only shows the toast and adds no rows.
		assertEquals(total, lv.getAdapter().getCount());

		drag(pull, 300);
		// Pulling down starts again at page one, so the list drops back to 9 rows.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
	}

	/** 上拉的一页没取到、又删掉一本之后再上拉：接着列出还没列出的收藏，一本不漏 */
	@Test
	public void noFavouriteIsSkippedAfterAFailedPageOrADelete() throws Exception {
		MyFavoritesActivity favourites = tenFavourites();
		final ListView lv = (ListView) favourites.findViewById(R.id.lv);
		PullToRefreshView pull = (PullToRefreshView) favourites.findViewById(R.id.classsortpulltorefresh);
		// Leaves a failed load-more behind before the delete, so the next pull follows both a
		// failed page and a deleted row.
		AccountRun.failedFooterPull(pull);

		longPress(lv, 0);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_item_checkbox).performClick();
		favourites.findViewById(R.id.delete_tv).performClick();
		confirm("确定要删除所选的收藏记录吗？");
		assertTrue(AppRun.await(() -> "成功删除收藏记录".equals(ShadowToast.getTextOfLatestToast())));
		drag(pull, -300);
		// The list must end up holding every favourite the server reports, e.g. 10 saved, 9 listed
		// and one deleted leaves 8; the pull must then add exactly the rest.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == favourites.bookTotal));
	}

	/** guest 收藏十本书后打开我的收藏，第一页列出 9 本 */
	private static MyFavoritesActivity tenFavourites() throws Exception {
		login("guest", "guest1");
		// Ten ids give one more favourite than the first page of 9 holds.
		for (String id : new String[] {"b01", "b03", "b05", "b07", "b08", "b09", "b10", "b11", "b12", "b13"}) {
			post("AddPersonal", "{\"BookID\":\"" + id + "\",\"Condition\":\"Collection\"}");
		}
		MyFavoritesActivity favourites = (MyFavoritesActivity) open(2);
		final ListView lv = (ListView) favourites.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
		return favourites;
	}

	/**
	 * A finger drag of dy dp on the pull view, from its list scrolled to the top (dy > 0) or to the
	 * bottom (dy < 0) where it is a ScrollView: down, a move past the touch slop, a move to the end, up.
	 */
	static void drag(PullToRefreshView pull, int dy) {
		// Lets queued main-thread work such as layout and posted list updates run before the
		// touches arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// When the pull view's second child is a ScrollView, it is scrolled to the edge the drag
		// needs, the top for a pull down and the bottom for a pull up.
		if (pull.getChildAt(1) instanceof ScrollView) {
			ScrollView content = (ScrollView) pull.getChildAt(1);
			content.scrollTo(0, dy > 0 ? 0 : content.getChildAt(0).getHeight());
		}
		// Converts dy from dp to pixels, e.g. dy = -300 at density 2 moves the finger 600 px up.
		float d = pull.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		int y = pull.getHeight() / 2; // on the list, so that the list takes the press
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// The first move goes a quarter of the way, which passes the touch slop so the pull view
		// treats it as a drag.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y + dy * d / 4, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y + dy * d, 0));
		// Releasing at the end point lets the pull view decide between refresh and load-more from
		// how far the finger went.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y + dy * d, 0));
	}
}
