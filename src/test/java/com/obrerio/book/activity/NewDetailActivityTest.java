package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 图书详情（扫描所得的图书编号）：评论与全部评论 */
@RunWith(RobolectricTestRunner.class)
public class NewDetailActivityTest {

	@Before
	public void loggedOut() {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
	}

	/** The detail screen as a scan opens it, once GetEBookDetail has filled it. */
	static NewDetailForScanActivity detail(String bookid, String name) throws Exception {
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), NewDetailForScanActivity.class).putExtra("bookid", bookid);
		NewDetailForScanActivity page = AppRun.launch(NewDetailForScanActivity.class, scan);
		assertTrue(AppRun.await(() -> name.contentEquals(((TextView) page.findViewById(R.id.tv_name)).getText())));
		return page;
	}

	static void tab(NewDetailForScanActivity page, int index) {
		((ViewGroup) ((ViewGroup) page.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
	}

	static boolean toast(String text) throws Exception {
		return AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 评论：写评论须评分、不少于5个字；超过3条时查看全部评论，并可从那里再写评论 */
	@Test
	public void commentsAreWrittenWithARatingAndAllAreListed() throws Exception {
		BookStoreActivityTest.login("reader", "123456");
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		tab(page, 2);
		assertTrue(AppRun.await(() -> AppRun.screen(page).contains("人评论)")));
		page.findViewById(R.id.postcomment_btn).performClick();
		Intent write = shadowOf(page).getNextStartedActivity();
		assertEquals("b01", write.getStringExtra("BookId"));
		for (String text : new String[] {"风暴那一章写得最好", "守塔人的日子很安静"}) {
			CommentActivity comment = AppRun.launch(CommentActivity.class, write);
			((EditText) comment.findViewById(R.id.postcomment_et)).setText(text);
			comment.findViewById(R.id.commit_btn).performClick();
			assertEquals("请给一个评分吧", ShadowToast.getTextOfLatestToast());
			((RatingBar) comment.findViewById(R.id.postcomment_rate)).setRating(4);
			assertEquals("推荐", ((TextView) comment.findViewById(R.id.postcomment_rating_tv)).getText().toString());
			((EditText) comment.findViewById(R.id.postcomment_et)).setText("很好");
			comment.findViewById(R.id.commit_btn).performClick();
			assertEquals("评论不能少于5个字", ShadowToast.getTextOfLatestToast());
			((EditText) comment.findViewById(R.id.postcomment_et)).setText(text);
			comment.findViewById(R.id.commit_btn).performClick();
			assertTrue(toast("发表评论成功!"));
			assertTrue(comment.isFinishing());
		}

		NewDetailForScanActivity again = detail("b01", "The Lighthouse at Gull Point");
		tab(again, 2);
		Button all = (Button) again.findViewById(R.id.btn_allcomment);
		assertTrue(AppRun.await(() -> all.getVisibility() == View.VISIBLE && all.getText().toString().startsWith("查看全部评论(")));
		all.performClick();
		AllcommentsActivity allComments = AppRun.launch(AllcommentsActivity.class, shadowOf(again).getNextStartedActivity());
		String listed = AppRun.screen(allComments);
		assertTrue(listed, listed.contains("reader") && listed.contains("守塔人的日子很安静") && listed.contains("Quiet and beautiful"));
		allComments.findViewById(R.id.et_content).performClick();
		assertEquals("b01", shadowOf(allComments).getNextStartedActivity().getStringExtra("BookId"));
	}
}
