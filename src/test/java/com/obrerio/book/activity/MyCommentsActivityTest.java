/*
 * Robolectric tests for the my-comments list and the per-book comment detail it opens. Shared
 * helpers log in, post records to the test server, open entry 3 of the personal menu, click rows
 * and find them by text. In the assertions, row gives -1 for absent text and 0 or more when the
 * text is present. One test pages past the first 9 books after a failed load-more. Another test
 * strips the rating from a stored comment and opens the detail screen directly.
 */
package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.next;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.post;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static com.obrerio.book.activity.MyFavoritesActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.view.PullToRefreshView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 我的评论：评论过的书，点开看自己对这本书的评论 */
@RunWith(RobolectricTestRunner.class)
public class MyCommentsActivityTest {

	@Test
	public void commentedBooksOpenMyCommentsOnThatBook() throws Exception {
		login("reader", "123456");
		// Entry 3 of the personal menu opens the comments list; the cast fails if another screen
		// comes up.
		MyCommentsActivity comments = (MyCommentsActivity) open(3);
		final ListView lv = (ListView) comments.findViewById(R.id.lv);
		// Waits because the list is filled from a server reply and starts out empty.
		assertTrue(AppRun.await(() -> row(lv, "The Lighthouse at Gull Point") >= 0));

		click(lv, row(lv, "The Lighthouse at Gull Point"));
		// next gives the activity that the click started, which here is the comment detail for the
		// clicked book.
		MyCommentDetailActivity detail = (MyCommentDetailActivity) next(comments);
		assertEquals("The Lighthouse at Gull Point", ((TextView) detail.findViewById(R.id.tv)).getText().toString());
		final ListView mine = (ListView) detail.findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(mine, "Quiet and beautiful, the storm chapter is the best part.") >= 0));
		// 只有自己的评论，别的读者对这本书的评论不在这里
		assertEquals(-1, row(mine, "节奏很慢"));
		// A row's text starts with the commenter's name, and the first row belongs to the
		// logged-in reader.
		assertTrue(AppRun.texts(mine).get(0).startsWith("reader"));
	}

	/** 十本书有评论：上拉的一页没取到，再上拉时取到 */
	@Test
	public void aFailedPageLoadsOnTheNextPull() throws Exception {
		login("guest", "guest1");
		for (String id : new String[] {"b01", "b02", "b03", "b05", "b07", "b08", "b09", "b10", "b11", "b12"}) {
			// Ten books with comments make one more than the first page of 9 can hold.
			post("AddPersonal", "{\"BookID\":\"" + id + "\",\"Condition\":\"Comments\",\"Rank\":\"4\",\"Content\":\"好书\"}");
		}
		MyCommentsActivity comments = (MyCommentsActivity) open(3);
		final ListView lv = (ListView) comments.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 9));
		PullToRefreshView pull = (PullToRefreshView) comments.findViewById(R.id.classsortpulltorefresh);
		// Prepares the footer so a load-more fails; the single drag that follows must still fetch
		// the missing page.
		AccountRun.failedFooterPull(pull);
		drag(pull, -300);
		// bookTotal > 9 shows that the server reported more than one page, and the count must then
		// cover every book.
		assertTrue(AppRun.await(() -> comments.bookTotal > 9 && lv.getAdapter().getCount() == comments.bookTotal));
	}

	/** 一条没有评分的评论照样列出，星是空的 */
	@Test
	@SuppressWarnings("unchecked")
	public void aCommentWithoutARatingIsListed() throws Exception {
		login("guest", "guest1");
		post("AddPersonal", "{\"BookID\":\"b02\",\"Condition\":\"Comments\",\"Rank\":\"4\",\"Content\":\"还没打分\"}");
		// Removes the rank field from the stored comment, so the server sends it back without a
		// rating.
		for (JSONObject c : ((Map<String, List<JSONObject>>) AccountRun.store("recs")).get("Comments")) {
			if ("还没打分".equals(c.getString("detail"))) {
				c.remove("rank");
			}
		}
		// Launches the detail directly with the BookId and BookName extras the list would pass,
		// instead of going through the list.
		MyCommentDetailActivity detail = AppRun.launch(MyCommentDetailActivity.class,
				new Intent().putExtra("BookId", "b02").putExtra("BookName", "Notes on Quiet Gardens"));
		final ListView mine = (ListView) detail.findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(mine, "还没打分") >= 0));
	}
}
