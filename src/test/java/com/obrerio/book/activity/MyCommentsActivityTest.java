package com.obrerio.book.activity;

import static com.obrerio.book.activity.MyBookInfoActivityTest.click;
import static com.obrerio.book.activity.MyBookInfoActivityTest.login;
import static com.obrerio.book.activity.MyBookInfoActivityTest.next;
import static com.obrerio.book.activity.MyBookInfoActivityTest.open;
import static com.obrerio.book.activity.MyBookInfoActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 我的评论：评论过的书，点开看自己对这本书的评论 */
@RunWith(RobolectricTestRunner.class)
public class MyCommentsActivityTest {

	@Test
	public void commentedBooksOpenMyCommentsOnThatBook() throws Exception {
		login("reader", "123456");
		MyCommentsActivity comments = (MyCommentsActivity) open(3);
		final ListView lv = (ListView) comments.findViewById(R.id.lv);
		assertTrue(AppRun.await(() -> row(lv, "The Lighthouse at Gull Point") >= 0));

		click(lv, row(lv, "The Lighthouse at Gull Point"));
		MyCommentDetailActivity detail = (MyCommentDetailActivity) next(comments);
		assertEquals("The Lighthouse at Gull Point", ((TextView) detail.findViewById(R.id.tv)).getText().toString());
		final ListView mine = (ListView) detail.findViewById(R.id.comment_list);
		assertTrue(AppRun.await(() -> row(mine, "Quiet and beautiful, the storm chapter is the best part.") >= 0));
		// 只有自己的评论，别的读者对这本书的评论不在这里
		assertEquals(-1, row(mine, "节奏很慢"));
		assertTrue(AppRun.texts(mine).get(0).startsWith("reader"));
	}
}
