/*
 * Robolectric tests that drive the scanned-book detail screen against the stub server reached
 * through AppRun. Each test starts logged out. It opens the detail through `detail`, clicks views,
 * and checks toasts, dialogs, started intents, the local shelf (through BookDao) and the server's
 * private store, which it reads by reflection through `field`, `book`, `lent` and `records`.
 * `dialogAfter` and `text` turn each shown dialog into one comparable string. Tests that change a
 * server book record put the value back in a finally block.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.MyApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 图书详情（扫描所得的图书编号）：目录、评论、借阅与下载、试读、续借、预约、收藏、荐购、免费PDA、分享 */
@RunWith(RobolectricTestRunner.class)
public class NewDetailActivityTest {

	/**
	 * Runs before every test, so each one starts without a cached login and logs in itself through
	 * BookStoreActivityTest.login or newReader when it needs a reader.
	 */
	@Before
	public void loggedOut() {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
	}

	/** The detail screen as a scan from the home screen opens it, once GetEBookDetail has filled it. */
	public static NewDetailForScanActivity detail(String bookid, String name) throws Exception {
		AppRun.launcher();
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), NewDetailForScanActivity.class).putExtra("bookid", bookid);
		NewDetailForScanActivity page = AppRun.launch(NewDetailForScanActivity.class, scan);
		// The detail is filled asynchronously, so this polls until the title view shows the
		// expected name. contentEquals compares against whatever CharSequence the view holds,
		// where String.equals would be false for a non-String text.
		assertTrue(AppRun.await(() -> name.contentEquals(((TextView) page.findViewById(R.id.tv_name)).getText())));
		return page;
	}

	/**
	 * The tab strip's first child holds the tab views, so index selects a tab by position. These
	 * tests use 1 for the catalogue and 2 for the comments.
	 */
	static void tab(NewDetailForScanActivity page, int index) {
		((ViewGroup) ((ViewGroup) page.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
	}

	/**
	 * Polls because the toast only appears after the server's asynchronous reply; the result is
	 * whatever AppRun.await yields, and the callers assert it is true.
	 */
	static boolean toast(String text) throws Exception {
		return AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 评论：写评论须评分、不少于5个字；超过3条时查看全部评论，并可从那里再写评论 */
	@Test
	public void commentsAreWrittenWithARatingAndAllAreListed() throws Exception {
		BookStoreActivityTest.login("reader", "123456");
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		// The comments tab loads from the server, so the test waits for the header whose count
		// ends in "人评论)" before it posts.
		tab(page, 2);
		assertTrue(AppRun.await(() -> AppRun.screen(page).contains("人评论)")));
		page.findViewById(R.id.postcomment_btn).performClick();
		// The click only records the started intent. The test takes that intent, checks it carries
		// the book id under "BookId", and launches CommentActivity from it itself.
		Intent write = shadowOf(page).getNextStartedActivity();
		assertEquals("b01", write.getStringExtra("BookId"));
		// Each of the two texts goes through a fresh CommentActivity built from the same intent,
		// and the same validation sequence is checked before the post succeeds.
		for (String text : new String[] {"风暴那一章写得最好", "守塔人的日子很安静"}) {
			CommentActivity comment = AppRun.launch(CommentActivity.class, write);
			((EditText) comment.findViewById(R.id.postcomment_et)).setText(text);
			comment.findViewById(R.id.commit_btn).performClick();
			// The rating is still 0 and the text is long enough, so the rating check is shown to
			// come before the length check.
			assertEquals("请给一个评分吧", ShadowToast.getTextOfLatestToast());
			((RatingBar) comment.findViewById(R.id.postcomment_rate)).setRating(4);
			assertEquals("推荐", ((TextView) comment.findViewById(R.id.postcomment_rating_tv)).getText().toString());
			((EditText) comment.findViewById(R.id.postcomment_et)).setText("很好");
			comment.findViewById(R.id.commit_btn).performClick();
			// With a rating of 4 (labelled 推荐), a two-character text is refused against the
			// five-character minimum.
			assertEquals("评论不能少于5个字", ShadowToast.getTextOfLatestToast());
			((EditText) comment.findViewById(R.id.postcomment_et)).setText(text);
			comment.findViewById(R.id.commit_btn).performClick();
			assertTrue(toast("发表评论成功!"));
			// A successful post finishes the comment screen.
			assertTrue(comment.isFinishing());
		}

		// A fresh detail is opened so the comments tab reloads from the server and includes the
		// two new posts.
		NewDetailForScanActivity again = detail("b01", "The Lighthouse at Gull Point");
		tab(again, 2);
		Button all = (Button) again.findViewById(R.id.btn_allcomment);
		// The button only becomes visible once the comments have loaded, and its label carries the
		// count in parentheses, so both are awaited together.
		assertTrue(AppRun.await(() -> all.getVisibility() == View.VISIBLE && all.getText().toString().startsWith("查看全部评论(")));
		all.performClick();
		AllcommentsActivity allComments = AppRun.launch(AllcommentsActivity.class, shadowOf(again).getNextStartedActivity());
		String listed = AppRun.screen(allComments);
		// The list must hold the new reader's comment and also "Quiet and beautiful", which the
		// test did not post, so all comments are listed and not only the new ones.
		assertTrue(listed, listed.contains("reader") && listed.contains("守塔人的日子很安静") && listed.contains("Quiet and beautiful"));
		// From the all-comments screen, et_content starts the write screen again for the same
		// book.
		allComments.findViewById(R.id.et_content).performClick();
		assertEquals("b01", shadowOf(allComments).getNextStartedActivity().getStringExtra("BookId"));
	}

	/** Runs the action and returns the dialog it shows. */
	static Dialog dialogAfter(Action action) throws Exception {
		// The count of dialogs shown so far is taken first, so a dialog left over from an earlier
		// step is never returned. The method waits until the count grows and then returns the
		// latest dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		action.run();
		assertTrue(AppRun.await(() -> ShadowDialog.getShownDialogs().size() > shown));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so lambdas can call the throwing
	 * helpers and view clicks directly.
	 */
	interface Action {
		void run() throws Exception;
	}

	static String text(Dialog dialog) {
		// Joins every text in the dialog's view tree with " | " in AppRun.texts order.
		// Whole-string assertions such as "提示 | … | 取消" therefore also fix the order of the
		// buttons.
		return String.join(" | ", AppRun.texts(dialog.getWindow().getDecorView()));
	}

	/** 图书下载: the detail's download button, then 确定 on the mobile-data notice. */
	public static void download(NewDetailForScanActivity page) throws Exception {
		Dialog notice = dialogAfter(() -> page.findViewById(R.id.btn_downRead).performClick());
		// The first dialog of every download is the notice that the connection is not Wi-Fi.
		// Clicking its positive button goes on with the download.
		assertTrue(text(notice), text(notice).contains("您当前使用的不是WIFI网络"));
		((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The dialog a download shows once the server has answered. */
	static Dialog downloadRefused(NewDetailForScanActivity page) throws Exception {
		Dialog notice = dialogAfter(() -> page.findViewById(R.id.btn_downRead).performClick());
		// After confirming the notice, the method waits for a second dialog, the server's answer,
		// and returns it without clicking anything.
		return dialogAfter(() -> ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	static Book shelved(String bookid) {
		// Reads the local shelf. A book that was never shelved comes back as null, which the
		// logged-out test asserts for b08.
		return new BookDao(RuntimeEnvironment.getApplication()).getBook(bookid);
	}

	/** Adds a reader of the library (pinst "register": none) to the server and logs in as it, so no other test's records mix in. */
	static Object newReader(String name, String pinst) throws Exception {
		// The server's store is private, so the user is added by reflection directly into it
		// rather than through an app screen.
		Object store = field(AppRun.server(), "store");
		java.lang.reflect.Method add = store.getClass().getDeclaredMethod("addUser", String.class, String.class, String.class, String.class, String.class);
		add.setAccessible(true);
		// The arguments are the name, a password value, an empty string, the name again and pinst.
		// The returned user object is what newLoan later takes.
		Object user = add.invoke(store, name, "E10ADC3949BA59ABBE56E057F20F883E", "", name, pinst);
		// Clears any earlier login before logging in as the new reader.
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		BookStoreActivityTest.login(name, "123456");
		return user;
	}

	/** The server's book record. */
	static JSONObject book(String bookid) throws Exception {
		// AccountRun.store returns a named server collection. The books map holds the live
		// JSONObject per id, so a put on it changes what the server answers.
		return (JSONObject) ((Map<?, ?>) AccountRun.store("books")).get(bookid);
	}

	/** Whether the server holds a running whole-book loan of the book for the user. */
	static boolean lent(String user, String bookid) throws Exception {
		for (Object loan : (List<?>) AccountRun.store("loans")) {
			// A loan counts only when the user and book match, it is not a trial, and its returned
			// time is still 0, meaning the loan is running.
			if (field(field(loan, "user"), "username").equals(user) && field(loan, "bookid").equals(bookid)
					&& !(Boolean) field(loan, "trial") && (Long) field(loan, "returned") == 0) {
				return true;
			}
		}
		return false;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField only sees fields declared on the exact class, so StubServer's own class
		// is used even for a subclass instance; any other owner uses its runtime class.
		Field f = (owner instanceof server.StubServer ? server.StubServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static AdapterView<?> catalogue(NewDetailForScanActivity page) throws Exception {
		tab(page, 1);
		AdapterView<?> list = (AdapterView<?>) page.findViewById(R.id.lv_catalog);
		// Waits until the adapter holds the three chapters of b01, the only book these catalogue
		// tests open.
		assertTrue(AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
		return list;
	}

	/** 目录：试读范围以外的章节不能打开，未下载时提示先下载；已借阅的读者可打开全部章节 */
	@Test
	public void theCatalogueRefusesEntriesPastTheTrial() throws Exception {
		AdapterView<?> trial = catalogue(detail("b01", "The Lighthouse at Gull Point"));
		assertEquals("Chapter 3  The Ship", AppRun.texts(trial).get(2).trim());
		trial.performItemClick(null, 2, 2);
		// While logged out, chapter 3 lies past the trial pages, so it is refused with a toast
		// before any download check.
		assertEquals("超过试读页数", ShadowToast.getTextOfLatestToast());
		// Chapter 1 is inside the trial, but nothing is downloaded yet, so it gets the download
		// prompt instead.
		assertTrue(text(dialogAfter(() -> trial.performItemClick(null, 0, 0))).contains("您需要下载后方可阅读，请先下载！"));

		BookStoreActivityTest.login("reader", "123456");
		AdapterView<?> borrowed = catalogue(detail("b01", "The Lighthouse at Gull Point"));
		// For the logged-in reader, chapter 3 passes the trial check and reaches the same download
		// prompt.
		assertTrue(text(dialogAfter(() -> borrowed.performItemClick(null, 2, 2))).contains("您需要下载后方可阅读，请先下载！"));
	}

	/** 目录：服务器的回复里没有目录列表时，提示该书没有目录 */
	@Test
	public void aCatalogueReplyWithoutAListMeansNoCatalogue() throws Exception {
		// The server's handlers are keyed by API name, and put returns the replaced handler so the
		// finally block can restore it.
		@SuppressWarnings("unchecked")
		Map<String, Object> apis = (Map<String, Object>) field(AppRun.server(), "apis");
		// the comments' reply: code 1, no cataloglist
		Object catalog = apis.put("getcatalog", apis.get("getcomment"));
		try {
			tab(detail("b01", "The Lighthouse at Gull Point"), 1);
			assertTrue(toast("该书没有目录！"));
		} finally {
			apis.put("getcatalog", catalog);
		}
	}

	/** 借阅并下载：登录后借阅，服务器记下借阅，书作为整本（非试读）加入书架；没有可借的副本时只下载试读 */
	@Test
	public void aLoggedInReaderBorrowsAndDownloads() throws Exception {
		// A library reader (pinst L001) is able to borrow, unlike the "register" reader in the
		// refused-borrow test.
		newReader("j12borrow", "L001");
		download(detail("b11", "算法入门十讲"));
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<算法入门十讲>>已成功加入书架,正在下载")));
		assertTrue(lent("j12borrow", "b11"));
		// A whole book is shelved with limitcount equal to totalpagecount, whereas a trial keeps
		// limitcount lower.
		assertEquals(shelved("b11").getTotalpagecount(), shelved("b11").getLimitcount());
		// a page book's download borrows it too
		download(detail("b07", "The Winter Orchard"));
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<The Winter Orchard>>已成功加入书架,正在下载")));
		assertTrue(lent("j12borrow", "b07"));
		// with no free copy the download stays a trial
		NewDetailForScanActivity none = detail("b04", "Rivers of the Plain");
		// The copies drop to 0 only after the detail has loaded, so the download button is still
		// offered but the server has no copy to lend.
		book("b04").put("copies", 0);
		try {
			download(none);
			assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<Rivers of the Plain>>已成功加入书架,正在下载")));
			assertFalse(lent("j12borrow", "b04"));
		} finally {
			// Puts back the seeded two copies.
			book("b04").put("copies", 2);
		}
	}

	/** 移动网络下的试读下载：文件大小不以M计时，提示整本的大小 */
	@Test
	public void aTrialDownloadNoticeTakesASizeWithoutM() throws Exception {
		// A size without "M" is shown as it stands in the notice, here "800K".
		book("b01").put("filesize", "800K");
		try {
			NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
			Dialog notice = dialogAfter(() -> page.findViewById(R.id.btn_downRead).performClick());
			assertTrue(text(notice), text(notice).contains("下载此书需要使用800K数据流量"));
		} finally {
			// The key is removed rather than reset to a value, since the seeded record is taken to
			// have no filesize.
			book("b01").remove("filesize");
		}
	}

	/** 按键：音量键不关闭详情，返回键关闭 */
	@Test
	public void onlyTheBackKeyClosesTheDetail() throws Exception {
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_BACK}) {
			// Each key is sent as a full down-then-up pair. Volume-down comes first so that a
			// finish caused by it would be caught before back is sent.
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			assertEquals(key == KeyEvent.KEYCODE_BACK, page.isFinishing());
		}
	}

	/** 未登录：只下载试读部分；要借阅的书提示登录，不下载 */
	@Test
	public void withoutLoginOnlyATrialIsDownloaded() throws Exception {
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		download(page);
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<The Lighthouse at Gull Point>>已成功加入书架,正在下载")));
		Book trial = shelved("b01");
		// Limitcount below totalpagecount shows that only the trial was shelved; the message
		// prints both numbers.
		assertTrue(trial.getLimitcount() + " of " + trial.getTotalpagecount(), trial.getLimitcount() < trial.getTotalpagecount());

		// b08 must be borrowed to be read, so while logged out the server's answer is a login
		// prompt and nothing is shelved.
		assertTrue(text(downloadRefused(detail("b08", "山中来信"))).contains("未登录状态下只能试读部分内容，如需借阅，请登录！"));
		assertNull(shelved("b08"));
	}

	/**
	 * 借阅失败：注册读者看到服务器的提示及可做的事（免费PDA、荐购、预约）；预约后不再提供预约，
	 * 免费PDA借到书；图书馆的读者只得到提示
	 */
	@Test
	public void aRefusedBorrowOffersTheServersTips() throws Exception {
		// A "register" reader has no library, and gets the tips dialog with actions instead of a
		// bare toast.
		newReader("j12refused", "register");
		NewDetailForScanActivity page = detail("b11", "算法入门十讲");
		try {
			// 详情打开之后，所有副本都被借走了
			book("b11").put("copies", 0);
			Dialog tips = downloadRefused(page);
			// The message reflects the copy count (0), and the actions appear in the order 阅读, 荐购,
			// 预约, 取消.
			assertEquals("提示 | 本书的0个副本都已借出，您可以预约 | 阅读 | 荐购 | 预约 | 取消", text(tips));
			tips.findViewById(R.id.tip_reserver).performClick();
			assertTrue(toast("预约成功，您是第1位预约的读者"));

			Dialog again = downloadRefused(page);
			// After reserving, 预约 drops out of the same dialog.
			assertEquals("提示 | 本书的0个副本都已借出，您可以预约 | 阅读 | 荐购 | 取消", text(again));
			again.findViewById(R.id.tip_read).performClick();
			// 阅读 (free PDA) lends the whole book even with no free copy, which lent confirms.
			assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<算法入门十讲>>已成功加入书架,正在下载")));
			assertTrue(lent("j12refused", "b11"));

			newReader("j12library", "L001");
			NewDetailForScanActivity library = detail("b14", "四季的餐桌");
			book("b14").put("copies", 0);
			download(library);
			// A library reader refused a borrow only sees this toast, with no actions offered.
			assertTrue(toast("请在授权IP范围内登录或统一认证账户登录，方可阅读所有电子书内容！"));
		} finally {
			// Both books go back to three copies whatever happened above.
			book("b11").put("copies", 3);
			book("b14").put("copies", 3);
		}
	}
	/** The server's records of a kind ("Recommendation", "Collection", ...) made by the user. */
	static String records(String kind, String user) throws Exception {
		StringBuilder out = new StringBuilder();
		// recs maps each kind to a list of JSONObjects. Matching records are concatenated as JSON
		// text, so callers search the result with contains.
		for (Object rec : (List<?>) ((Map<?, ?>) AccountRun.store("recs")).get(kind)) {
			if (((JSONObject) rec).getString("user").equals(user)) {
				out.append(rec);
			}
		}
		return out.toString();
	}

	/** 续借：借期剩五天以内时提示并显示续借；续借一次后不能再续借；借期长于五天时不显示 */
	@Test
	public void aLoanWithAtMostFiveDaysLeftIsRenewed() throws Exception {
		Object user = newReader("j12renew", "L001");
		Object store = field(AppRun.server(), "store");
		java.lang.reflect.Method lend = store.getClass().getDeclaredMethod("newLoan", user.getClass(), String.class, boolean.class, long.class);
		lend.setAccessible(true);
		// Creates a whole-book loan (trial false) starting 27 days ago, counted in milliseconds
		// per day. Together with the loan period this gives the 2 days left that the dialog shows.
		lend.invoke(store, user, "b02", false, System.currentTimeMillis() - 27 * 86400000L);
		NewDetailForScanActivity page = detail("b02", "Notes on Quiet Gardens");
		// The dialog appears as soon as the detail opens, without any click.
		assertEquals("提示 | 检测到本书您已借阅，并且剩余阅读时间为2天，点击续借按钮以续借 | 确定", text(ShadowDialog.getLatestDialog()));
		// The same button id serves as 续借 here and as 预约 in the reservation test.
		Button renew = (Button) page.findViewById(R.id.btn_reserver_borrow);
		assertEquals("续借", renew.getText().toString());
		renew.performClick();
		// Only the prefix is checked, since the toast goes on with the new due date.
		assertTrue(AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("续借成功，新的到期时间 ")));
		renew.performClick();
		assertTrue(toast("本书已续借1次，不能再续借"));

		// After the renewal the due date is more than five days away, so a freshly opened detail
		// hides the button.
		assertEquals(View.GONE, detail("b02", "Notes on Quiet Gardens").findViewById(R.id.btn_reserver_borrow).getVisibility());
	}

	/** 预约：副本都已借出的书可预约一次；收藏一次；未登录时这些操作和纠错都要求登录 */
	@Test
	public void aReaderReservesAndCollectsOnceAndTheseNeedALogin() throws Exception {
		newReader("j12reserve", "L001");
		NewDetailForScanActivity page = detail("b09", "城南旧巷");
		Button reserve = (Button) page.findViewById(R.id.btn_reserver_borrow);
		assertEquals("预约", reserve.getText().toString());
		reserve.performClick();
		// Only the prefix is checked, since the queue position follows.
		assertTrue(AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("预约成功，您是第")));
		reserve.performClick();
		assertTrue(toast("您已预约过本书"));

		page.findViewById(R.id.detail_collect).performClick();
		assertTrue(toast("收藏成功！"));
		page.findViewById(R.id.detail_collect).performClick();
		assertTrue(toast("您已收藏过本书"));
		// The server's collection record for the reader holds the quoted book id.
		assertTrue(records("Collection", "j12reserve").contains("\"b09\""));

		MyApp.clearCache(RuntimeEnvironment.getApplication());
		NewDetailForScanActivity loggedOut = detail("b09", "城南旧巷");
		for (int id : new int[] {R.id.btn_reserver_borrow, R.id.detail_collect, R.id.detail_correction}) {
			// Clears the last toast before each click, so a toast left from the previous view
			// cannot satisfy the assertion.
			ShadowToast.reset();
			loggedOut.findViewById(id).performClick();
			assertEquals("此功能需要登录", ShadowToast.getTextOfLatestToast());
		}
	}

	/** 荐购：电子书与纸书各荐购一次，理由可选或自己填写（不能为空）；同一本书不能再荐购 */
	@Test
	public void theEBookAndThePaperBookAreRecommendedWithAReason() throws Exception {
		newReader("j12recommend", "L001");
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		Button ebook = (Button) page.findViewById(R.id.btn_recommend);
		assertEquals("荐购", ebook.getText().toString());
		Dialog reason = dialogAfter(() -> ebook.performClick());
		reason.findViewById(R.id.reason3).performClick();
		reason.findViewById(R.id.tv_post_queren).performClick();
		// Picking reason3 leaves the reason text empty, so confirming is refused until text is
		// typed.
		assertEquals("荐购建议不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) reason.findViewById(R.id.dialog_message_ed)).setText("馆里没有这本书的纸本");
		reason.findViewById(R.id.tv_post_queren).performClick();
		assertTrue(toast("荐购成功"));

		// The paper-book recommendation is confirmed with its dialog's default reason.
		dialogAfter(() -> page.findViewById(R.id.detail_recommend).performClick()).findViewById(R.id.tv_post_queren).performClick();
		assertTrue(toast("纸书荐购成功"));
		String recs = records("Recommendation", "j12recommend");
		// Both kinds are recorded for the reader, and the e-book one stores the typed reason as
		// Content.
		assertTrue(recs, recs.contains("\"Content\":\"馆里没有这本书的纸本\"") && recs.contains("\"kind\":\"EBookRecommend\"")
				&& recs.contains("\"kind\":\"PaperBookRecommend\""));

		// A second e-book recommendation for the same book is refused.
		dialogAfter(() -> ebook.performClick()).findViewById(R.id.tv_post_queren).performClick();
		assertTrue(toast("您已荐购过本书"));
	}

	/** 免费PDA：先显示本馆的PDA说明，继续后借到书并加入书架 */
	@Test
	public void aFreePdaBorrowFollowsTheLibrarysTips() throws Exception {
		newReader("j12pda", "L001");
		NewDetailForScanActivity page = detail("b03", "A Short Guide to Sorting");
		Button pda = (Button) page.findViewById(R.id.btn_recommend);
		// For b03 the same button reads 免费PDA instead of 荐购 and opens the library's PDA tips.
		assertEquals("免费PDA", pda.getText().toString());
		Dialog tips = dialogAfter(() -> pda.performClick());
		assertEquals("本馆PDA每人每月限3册，确认借阅吗？ | 取消 | 继续", text(tips));
		((AlertDialog) tips).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<A Short Guide to Sorting>>已成功加入书架,正在下载")));
		assertTrue(lent("j12pda", "b03"));
	}

	/** 分享：打开系统的分享选择，内容为书名、简介和图书链接 */
	@Test
	public void sharingOpensTheChooserWithTheBooksLink() throws Exception {
		NewDetailForScanActivity page = detail("b01", "The Lighthouse at Gull Point");
		page.findViewById(R.id.detail_share).performClick();
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("The Lighthouse at Gull Point", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text begins with the book's description and ends with the book's RUID
		// parameter.
		assertTrue(text, text.startsWith("A keeper, a storm and a ship") && text.endsWith("&RUID=b01"));
	}
}
