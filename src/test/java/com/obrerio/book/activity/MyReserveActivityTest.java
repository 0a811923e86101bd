/*
 * Robolectric tests for the my-reservations list: a reservation made through OperationUtils is
 * listed, opens the book's detail, and is cancelled by a long press and a confirm. Another test
 * writes ten reservations straight into the test server's store, then checks that the list loads
 * them 9 per page and pages through them without duplicates. Shared helpers log in as guest, open
 * entry 5 of the personal menu and find rows by their text.
 */
package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.confirm;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.longPress;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static com.obrerio.book.activity.MyFavoritesActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.OperationUtils;
import com.obrerio.book.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我的预约：预约的书（所有副本都借出时才能预约），点开详情，长按取消 */
@RunWith(RobolectricTestRunner.class)
public class MyReserveActivityTest {

	@Test
	public void aReservationIsListedAndCancelled() throws Exception {
		login("guest", "guest1");
		// 城南旧巷只有一个副本，已被另一位读者借走
		OperationUtils.reserver(RuntimeEnvironment.getApplication(), "b09");
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// failing on a null.
		assertTrue(AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("预约成功")));
		// Entry 5 of the personal menu opens the reservations list.
		MyReserveActivity reserve = (MyReserveActivity) open(5);
		final ListView lv = (ListView) reserve.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "城南旧巷") >= 0));

		click(lv, row(lv, "城南旧巷"));
		Intent detail = shadowOf(reserve).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Clicking a reservation opens the book's detail with the reserved book's id in its book
		// extra.
		assertEquals("b09", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());

		longPress(lv, row(lv, "城南旧巷"));
		confirm("取消预约？");
		assertTrue(AppRun.await(() -> "已取消预约".equals(ShadowToast.getTextOfLatestToast())));
		// The row disappears once the cancel's success toast appears.
		assertEquals(-1, row(lv, "城南旧巷"));
	}

	/** 十条预约：上拉列出第二页的那一条，再上拉提示没有更多 */
	@Test
	@SuppressWarnings("unchecked")
	public void aPullListsTheNextPageOfReservations() throws Exception {
		login("guest", "guest1");
		// 十本书都已借完，guest 预约了每一本（直接记在服务器上）
		List<JSONObject> reservations = ((Map<String, List<JSONObject>>) AccountRun.store("recs")).computeIfAbsent("Reservation", k -> new ArrayList<>());
		for (String id : new String[] {"b01", "b02", "b03", "b04", "b05", "b06", "b07", "b08", "b10", "b11"}) {
			// Each record gets a distinct ruid built from its book id, so all ten are separate
			// reservations for guest.
			reservations.add(new JSONObject().fluentPut("ruid", "RE" + id).fluentPut("user", "guest").fluentPut("bookid", id).fluentPut("time", "2026-01-01 08:00:00"));
		}
		MyReserveActivity reserve = (MyReserveActivity) open(5);
		final ListView lv = (ListView) reserve.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
		PullToRefreshView pull = (PullToRefreshView) reserve.findViewById(R.id.classsortpulltorefresh);
		drag(pull, -300);
		// The second page holds just the tenth reservation, so the count goes from 9 to 10.
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 10));
		// Ten distinct row texts show that the second page repeated none of the first.
		assertEquals(10, new HashSet<>(AppRun.texts(lv)).size());
		ShadowToast.reset();
		drag(pull, -300);
		// After the last page, pulling up again only shows the no-more toast.
		assertEquals("没有更多图书", ShadowToast.getTextOfLatestToast());
	}
}
