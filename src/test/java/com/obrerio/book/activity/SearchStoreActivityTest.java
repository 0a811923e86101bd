/*
 * Drives the store search screen under Robolectric, reaching it the way a reader does: the
 * launcher grid opens the shelf, a word is searched on the shelf, and the shelf's go-to-store
 * button carries that word into the store search. The static helpers shelf, search and found build
 * that path and are reused by every test. found types a word, taps search and waits until the
 * spinner is hidden and either a toast has appeared or the list has rows. Each test starts logged
 * out on tab 0, and the paging test adds rows to the books map from AccountRun.store and removes
 * them again in a finally block.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.view.PullToRefreshView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 书城搜索：书名、作者、ISBN、出版社，分页；在书城或图书馆中搜索 */
@RunWith(RobolectricTestRunner.class)
public class SearchStoreActivityTest {

	/**
	 * Clearing the cached login and selecting tab 0 gives every test the same start, so a tab
	 * chosen or a login made in one test does not carry into the next.
	 */
	@Before
	public void loggedOutInTheStore() {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		MyApp.setCurrentTab(0);
	}

	/** Logs in again once the login shown is cleared, so the wait is for the new login. */
	static void login(String name, String password) throws Exception {
		MyApp.clearCache(RuntimeEnvironment.getApplication());
		BookStoreActivityTest.login(name, password);
	}

	/** 首页 → 电子书 → 书架的搜索 */
	static BookShelfActivity shelf() throws Exception {
		Activity main = AppRun.launcher();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridView);
		// The adapter's own view for position 0 is passed, so the grid's click listener receives a
		// real row view rather than null.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		return BookStoreActivityTest.follow(main, BookShelfActivity.class);
	}

	/** 书架上搜不到时"去书店"，书城搜索同一个词 */
	static SearchStoreActivity search(BookShelfActivity shelf, String word) throws Exception {
		// The search bar is opened and the shelf search run before go_bookstore_btn is pressed, so
		// the store search receives the word typed here.
		shelf.iv_right_search.performClick();
		shelf.input_et.setText(word);
		shelf.search_iv.performClick();
		shelf.go_bookstore_btn.performClick();
		return BookStoreActivityTest.follow(shelf, SearchStoreActivity.class);
	}

	/**
	 * Resets ShadowToast first, so a toast left by an earlier search cannot end the wait early;
	 * the assert fails the test if the wait times out.
	 */
	static List<String> found(SearchStoreActivity search, String word) throws Exception {
		ShadowToast.reset();
		((EditText) search.findViewById(R.id.input_et)).setText(word);
		search.findViewById(R.id.search_iv).performClick();
		assertTrue(AppRun.await(() -> !search.findViewById(R.id.circular_progress).isShown()
				&& (ShadowToast.getLatestToast() != null || !AppRun.texts(search.findViewById(R.id.search_lv)).isEmpty())));
		return AppRun.texts(search.findViewById(R.id.search_lv));
	}

	/** 按书名、作者、ISBN、出版社都能搜到；空词不搜；搜不到时提示；点击进入详情 */
	@Test
	public void booksAreFoundByTitleAuthorIsbnOrPublisher() throws Exception {
		// The store search arrives already run on the shelf's word; all three rows match it
		// through the publisher's name.
		SearchStoreActivity search = search(shelf(), "星河文艺");
		assertEquals(Arrays.asList("山中来信 林晚 星河文艺出版社 9787500000080", "城南旧巷 周白 星河文艺出版社 9787500000097",
				"夜航船 苏禾 星河文艺出版社 9787500000134"), BookStoreActivityTest.rows(search, R.id.search_lv));
		// Each row's text is title, author, publisher and ISBN joined by spaces, and the lowercase
		// word still finds the title written with a capital.
		assertEquals(Arrays.asList("The Lighthouse at Gull Point Mara Ellison Harbor Lane Press 9787500000011"), found(search, "gull"));
		// An author's full name finds both of that author's books.
		assertEquals(2, found(search, "Mara Ellison").size());
		// An exact ISBN finds its one book, and the first space-separated word of that row is its
		// title.
		assertEquals("夜航船", found(search, "9787500000134").get(0).split(" ")[0]);

		// A word of spaces only counts as empty, so nothing is searched and found returns as soon
		// as the prompt toast appears.
		found(search, "  ");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		found(search, "xyz");
		assertEquals("未能搜索到任何内容", ShadowToast.getTextOfLatestToast());

		found(search, "陈一鸣");
		AdapterView<?> list = (AdapterView<?>) search.findViewById(R.id.search_lv);
		// A null view at position 0 is enough for the list's listener, which opens the detail
		// screen for the first result and passes its NewBookBean under the key "book".
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("b11", ((NewBookBean) detail.getSerializableExtra("book")).getBookid());
	}

	/** 每页24本，上拉加载下一页，没有更多时提示 */
	@Test
	public void resultsArePaged() throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, JSONObject> books = (Map<String, JSONObject>) AccountRun.store("books");
		try {
			// Thirty copies of b01, t10 to t39, each renamed "Tide Tables n", fill more than one
			// page: 24 on page one, the remaining 6 on page two.
			for (int i = 10; i < 40; i++) {
				// Cloning keeps b01's own entry unchanged; only bookid and bookname are
				// overwritten in each copy.
				JSONObject copy = (JSONObject) books.get("b01").clone();
				books.put("t" + i, copy.fluentPut("bookid", "t" + i).fluentPut("bookname", "Tide Tables " + i));
			}
			SearchStoreActivity search = search(shelf(), "Tide Tables");
			assertEquals(24, BookStoreActivityTest.rows(search, R.id.search_lv).size());
			PullToRefreshView pull = (PullToRefreshView) search.findViewById(R.id.search_pulltorefresh);
			// 加载失败后再上拉，仍加载第二页
			ShadowToast.reset();
			// Setting http.proxyPort to 1 is what makes this load fail; the test waits for the
			// failure's toast.
			System.setProperty("http.proxyPort", "1");
			search.onFooterRefresh(pull);
			assertTrue(AppRun.await(() -> ShadowToast.showedToast("未能搜索到任何内容")));
			AppRun.server();
			// The retry must still fetch page two: 24 plus 6 gives the 30 rows awaited, which
			// shows the failed attempt did not move the page on.
			search.onFooterRefresh(pull);
			assertTrue(AppRun.await(() -> AppRun.texts(search.findViewById(R.id.search_lv)).size() == 30));
			// Row 29, the last of the 30, is the copy numbered 39.
			assertTrue(AppRun.texts(search.findViewById(R.id.search_lv)).get(29).startsWith("Tide Tables 39 "));
			// With all 30 shown, another pull loads nothing and shows the no-more toast at once,
			// so no wait is needed.
			search.onFooterRefresh(pull);
			assertEquals("没有更多内容", ShadowToast.getTextOfLatestToast());
		} finally {
			// Removed even when an assertion fails, so later tests see the books map as it was.
			for (int i = 10; i < 40; i++) {
				books.remove("t" + i);
			}
		}
	}

	/** 图书馆标签下只搜本馆可借的书（需登录）；书城标签下搜全部 */
	@Test
	public void theLibraryTabSearchesTheReadersLibraryOnly() throws Exception {
		BookShelfActivity shelf = shelf();
		// The tab is switched on the store screen, reached from the shelf's store button; MyApp's
		// current tab then reads 1.
		shelf.findViewById(R.id.iv_right_bookstore).performClick();
		BookStoreActivity store = BookStoreActivityTest.follow(shelf, BookStoreActivity.class);
		store.findViewById(R.id.tv_library).performClick();
		assertEquals(1, MyApp.getCurrentTab());
		// The store search is still started from the shelf, and with tab 1 selected it searches
		// the library.
		SearchStoreActivity search = search(shelf, "Silk Road");
		// Logged out, the library search asks for a login and then ends with nothing found.
		assertTrue(ShadowToast.showedToast("此功能需要登录"));
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("未能搜索到任何内容")));

		// The guest finds nothing in the library tab while reader finds the book, so the library
		// results depend on the logged-in account.
		login("guest", "guest1");
		assertTrue(found(search, "Silk Road").isEmpty());
		assertEquals("未能搜索到任何内容", ShadowToast.getTextOfLatestToast());
		login("reader", "123456");
		// Splitting at " James" keeps only the title part of the row.
		assertEquals("Letters from the Silk Road", found(search, "Silk Road").get(0).split(" James")[0]);

		// Back on tab 0 the same guest finds the book, as the store search is not limited to one
		// library.
		store.findViewById(R.id.tv_store).performClick();
		login("guest", "guest1");
		assertEquals("Letters from the Silk Road", found(search, "Silk Road").get(0).split(" James")[0]);
	}
}
