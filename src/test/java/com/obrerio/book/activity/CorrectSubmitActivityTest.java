/*
 * Tests the error-report form reached from a book's detail page. Its type spinner fills from the
 * server's errorTypes list, and each submit click toasts the first field that is missing or badly
 * formed. The @Before clears the app cache so no earlier login carries over. The second test
 * empties errorTypes in the shared data and restores the original list in finally.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 纠错：从图书详情进入，错误类型来自服务器，必填项检查后提交 */
@RunWith(RobolectricTestRunner.class)
public class CorrectSubmitActivityTest {

	@Before
	public void loggedOut() {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
	}

	static void fill(CorrectSubmitActivity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/**
	 * Clicks submit and reads the toast at once, which suits validation failures that need no
	 * server reply. The successful submit is awaited separately through
	 * NewDetailActivityTest.toast.
	 */
	static void submit(CorrectSubmitActivity page, String toast) {
		page.findViewById(R.id.correct_submit).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** 内容、姓名、Email必填，Email须合格式；选定的类型和内容提交到服务器 */
	@Test
	public void anErrorIsReportedWithTheRequiredFields() throws Exception {
		NewDetailActivityTest.newReader("j12correct", "L001");
		NewDetailForScanActivity detail = NewDetailActivityTest.detail("b01", "The Lighthouse at Gull Point");
		detail.findViewById(R.id.detail_correction).performClick();
		CorrectSubmitActivity page = BookStoreActivityTest.follow(detail, CorrectSubmitActivity.class);
		Spinner types = (Spinner) page.findViewById(R.id.correct_type_spinner);
		assertTrue(AppRun.await(() -> types.getAdapter() != null));
		assertEquals(5, types.getAdapter().getCount());
		// Index 1 is the type selected below, so the saved record's Type must equal this text.
		assertEquals("排版错误", types.getAdapter().getItem(1));

		// Fields are filled in the order the checks run, so each click moves on to the next
		// message: content, then name, then Email, then Email format.
		submit(page, "没有填写纠错内容");
		fill(page, R.id.correct_content, "第二章第一段重复了一句");
		submit(page, "没有填写姓名");
		fill(page, R.id.correct_name, "张三");
		submit(page, "没有填写Email");
		fill(page, R.id.correct_email, "zhangsan.mail.example");
		submit(page, "Email格式不正确");
		fill(page, R.id.correct_email, "zhangsan@mail.example");
		types.setSelection(1);
		page.findViewById(R.id.correct_submit).performClick();
		assertTrue(NewDetailActivityTest.toast("提交成功！"));
		assertTrue(page.isFinishing());
		// records returns what the server stored under Error for this reader. Passing it as the
		// assertion message shows the whole string if the check fails.
		String recs = NewDetailActivityTest.records("Error", "j12correct");
		assertTrue(recs, recs.contains("\"Type\":\"排版错误\"") && recs.contains("\"Content\":\"第二章第一段重复了一句\"")
				&& recs.contains("\"bookid\":\"b01\""));
	}

	/** 服务器的错误类型列表为空时，提交提示没有选择类型 */
	@Test
	public void aReportWithNoTypeToChooseIsRefused() throws Exception {
		// put returns the previous value, which is kept so the finally block can restore the list
		// for other tests.
		Object types = AccountRun.data().put("errorTypes", new JSONArray());
		try {
			CorrectSubmitActivity page = AppRun.launch(CorrectSubmitActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CorrectSubmitActivity.class).putExtra("bookid", "b01"));
			Spinner spinner = (Spinner) page.findViewById(R.id.correct_type_spinner);
			assertTrue(AppRun.await(() -> spinner.getAdapter() != null));
			fill(page, R.id.correct_content, "第二章第一段重复了一句");
			fill(page, R.id.correct_name, "张三");
			fill(page, R.id.correct_email, "zhangsan@mail.example");
			submit(page, "没有选择纠错类型");
		} finally {
			AccountRun.data().put("errorTypes", types);
		}
	}
}
