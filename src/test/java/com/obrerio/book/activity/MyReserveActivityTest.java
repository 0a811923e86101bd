package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.confirm;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.longPress;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.OperationUtils;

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
		assertTrue(AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("预约成功")));
		MyReserveActivity reserve = (MyReserveActivity) open(5);
		final ListView lv = (ListView) reserve.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "城南旧巷") >= 0));

		click(lv, row(lv, "城南旧巷"));
		Intent detail = shadowOf(reserve).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("b09", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());

		longPress(lv, row(lv, "城南旧巷"));
		confirm("取消预约？");
		assertTrue(AppRun.await(() -> "已取消预约".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(-1, row(lv, "城南旧巷"));
	}
}
