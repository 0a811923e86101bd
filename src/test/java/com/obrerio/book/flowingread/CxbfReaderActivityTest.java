package com.obrerio.book.flowingread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obrerio.book.AppRun;
import com.obrerio.book.ReaderRun;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The flowing reader (JOBS.md F3): a trial copy of b08 opened as the detail's read button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CxbfReaderActivityTest {

	private Activity main;
	private Book book;

	private CxbfReaderActivity open() throws Exception {
		if (main == null) {
			main = ReaderRun.start("reader", "123456");
			book = ReaderRun.shelve(main, "b08");
		}
		MyApp.gotoMuActivity(book, main, true);
		return AppRun.next(main, CxbfReaderActivity.class);
	}

	@Test
	public void fontSizeIsKeptAndPastTheTrialIsRefused() throws Exception {
		CxbfReaderActivity reader = open();
		String size = reader.setting_font_size_tv.getText().toString();
		reader.setting_font_bigger.performClick();
		String bigger = reader.setting_font_size_tv.getText().toString();
		assertTrue(Integer.parseInt(bigger) > Integer.parseInt(size));
		reader.finish();
		reader = open();
		assertEquals(bigger, reader.setting_font_size_tv.getText().toString());
		// CxbfReadManageActivity hands back a page past the trial's last page
		int current = reader.viewContainer.getCurrentItem();
		AppRun.returnResult(reader, resultOf(reader, CxbfGlobal.limitPage + 1));
		assertEquals("超过试读页数", ShadowToast.getTextOfLatestToast());
		assertEquals(current, reader.viewContainer.getCurrentItem());
	}

	private static Activity resultOf(CxbfReaderActivity reader, int page) throws Exception {
		reader.top_catalog.performClick();
		CxbfReadManageActivity manage = AppRun.next(reader, CxbfReadManageActivity.class);
		manage.setResult(1, new Intent().putExtra("pageno", page));
		return manage;
	}
}
