/*
 * Exercises the feedback form reached from the personal centre. All three fields are required and
 * the email is checked before anything is sent. A send made with an expired session is retried
 * after GetSession logs in again. Sessions are expired through AccountRun, whose stores the test
 * also reads to find the saved Suggest record. Without a login, the centre toasts and opens
 * LoginActivity instead.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Before
	public void setUp() {
		MyApp.setLoginbean(null);
		MainActivity.launchMode = 0;
	}

	/**
	 * 个人中心→意见反馈：标题、内容、邮箱必填，邮箱须合法；提交时服务器已忘了过期的会话，GetSession以中文登录名重新登录后，
	 * 反馈带着新会话再次发送并被收录
	 */
	@Test
	public void feedbackNeedsItsFieldsAndIsResentAfterTheExpiredSessionIsRenewed() throws Exception {
		// The alias gives the reader account a Chinese login name, so the renewed login has to
		// carry a non-ASCII name.
		AccountRun.alias("reader", "读者");
		AccountRun.login("读者", "123456");
		String firstSession = MyApp.getSessionId();
		PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, new Intent());
		((ListView) centre.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		FeedbackActivity feedback = AppRun.next(centre, FeedbackActivity.class);

		fill(feedback, "", "书架排序后封面错位", "reader@mail.example");
		assertEquals("请完善信息后再提交", ShadowToast.getTextOfLatestToast());
		fill(feedback, "封面错位", "书架排序后封面错位", "reader@mail");
		assertEquals("Email格式不正确", ShadowToast.getTextOfLatestToast());

		// Besides expiring sessions, the first session id is removed from the server's session
		// map, so the app cannot go on using it and must get a new one.
		AccountRun.expireSessions();
		((Map<?, ?>) AccountRun.store("sessions")).remove(firstSession);
		fill(feedback, "封面错位", "书架排序后封面错位", "reader@mail.example");
		// The resend happens only after a renewal request, so the finish is awaited rather than
		// checked at once.
		assertTrue(AppRun.await(feedback::isFinishing));
		assertEquals("谢谢您的反馈，已收录", ShadowToast.getTextOfLatestToast());
		assertNotEquals(firstSession, MyApp.getSessionId());
		@SuppressWarnings("unchecked")
		List<JSONObject> kept = ((Map<String, List<JSONObject>>) AccountRun.store("recs")).get("Suggest");
		JSONObject last = kept.get(0);
		assertEquals("封面错位 reader@mail.example", last.getString("Title") + " " + last.getString("EMail"));
	}

	/** 以网页链接登录（模式4）后会话过期：GetSession经统一认证续登，反馈随之重发并被收录 */
	@Test
	public void afterAModeFourRenewalTheFeedbackIsResent() throws Exception {
		// A VIEW intent carrying the web login result link logs MainActivity in with mode 4, as
		// the web login screen's redirect would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountRun.webLoginResult("nnreader", "888888")));
		AppRun.launch(MainActivity.class, link);
		AccountRun.expireSessions();
		FeedbackActivity feedback = AppRun.launch(FeedbackActivity.class, new Intent());
		fill(feedback, "模式4", "续登后重发", "nn@mail.example");
		assertTrue(AppRun.await(feedback::isFinishing));
		assertEquals("谢谢您的反馈，已收录", ShadowToast.getTextOfLatestToast());
	}

	/** 未登录时意见反馈先要求登录 */
	@Test
	public void withoutALoginFeedbackAsksForOne() throws Exception {
		PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, new Intent());
		((ListView) centre.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Fills all three fields and clicks send; each caller then reads the toast or finish state
	 * that follows.
	 */
	private static void fill(FeedbackActivity feedback, String title, String content, String email) {
		((EditText) feedback.findViewById(R.id.feed_back_tilte)).setText(title);
		((EditText) feedback.findViewById(R.id.feed_back_tv)).setText(content);
		((EditText) feedback.findViewById(R.id.feed_back_edit)).setText(email);
		feedback.findViewById(R.id.feed_back_sure_btn).performClick();
	}
}
