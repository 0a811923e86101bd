/*
 * Starts the app logged out and waits for the home banner to receive its tips from the server,
 * then taps the first banner image to open BannerDetailActivity. It checks the list's title and
 * that the subject yields three books on sale. The third book opens NewDetailActivity with the
 * book in the "book" extra, and the back button finishes the list.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bingoogolapple.bgabanner.BGABanner;

@RunWith(RobolectricTestRunner.class)
public class BannerDetailActivityTest {

	/** 首页广告打开专题书单（服务器按专题返回在售的书），点书打开详情，返回键回到首页 */
	@Test
	public void aBannerOpensItsBookListAndABookThereOpensTheDetail() throws Exception {
		// Clearing the login makes the home screen load as a logged-out visitor, whatever an
		// earlier test left behind.
		MyApp.setLoginbean(null);
		Activity main = AppRun.launcher();
		BGABanner banner = (BGABanner) main.findViewById(R.id.banner_splash_pager);
		assertTrue(AppRun.await(() -> banner.getTips() != null && !banner.getTips().isEmpty()));
		banner.getItemImageView(0).performClick();
		BannerDetailActivity list = AppRun.next(main, BannerDetailActivity.class);
		assertEquals("新书速递", ((TextView) list.findViewById(R.id.tv)).getText().toString());
		ListView books = (ListView) list.findViewById(R.id.lv);
		// The list fills after the server answers; waiting for a non-empty adapter keeps the count
		// from being read too early.
		assertTrue(AppRun.await(() -> books.getAdapter().getCount() > 0));
		// bn1 holds b11, b06, b14 and b03; b06 is off sale
		assertEquals(3, books.getAdapter().getCount());
		assertTrue(AppRun.texts(books).get(0).startsWith("算法入门十讲 "));

		// With b06 dropped the rows are b11, b14, b03, so position 2 is the last row, b03.
		books.performItemClick(null, 2, 2);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		NewBookBean book = (NewBookBean) detail.getSerializableExtra("book");
		assertEquals("b03", book.getBookid());
		assertEquals("A Short Guide to Sorting", book.getBookname());

		list.findViewById(R.id.tv_left).performClick();
		assertTrue(list.isFinishing());
	}
}
