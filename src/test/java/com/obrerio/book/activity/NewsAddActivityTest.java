/*
 * Robolectric tests for adding newspapers to the shelf, either from a server category list or from
 * a title search. The helpers chain screens together: `categories` opens the adder from a shelf,
 * `papers` opens a category's list, and `add` or `recycled` click a row's add icon. At each step
 * the started intent is taken from the previous activity and the next one is built from it,
 * waiting until its list is filled from the server. Reloading the shelf by pausing and resuming it
 * shows whether an add reached the device.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.view.PullToRefreshView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding newspapers (JOBS.md §2 I2, I3): the shelf's "+" by category, and its search by title. */
@RunWith(RobolectricTestRunner.class)
public class NewsAddActivityTest {

	/** The shelf from the home grid, then its "+": the category list, loaded from the server. */
	static ActivityController<NewsAddActivity> categories(ActivityController<NewspaperShelfActivity> shelf) throws Exception {
		shelf.get().findViewById(R.id.iv_right_add).performClick();
		Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals(NewsAddActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<NewsAddActivity> add = Robolectric.buildActivity(NewsAddActivity.class, intent).setup();
		// The categories come from the server, so this waits until the list has rows.
		assertTrue(AppRun.await(() -> list(add.get(), R.id.sortadd_lv).size() > 0));
		return add;
	}

	static List<String> list(android.app.Activity activity, int id) {
		return AppRun.texts(activity.findViewById(id));
	}

	/** Taps a category of the list, then waits for the papers of the screen it starts. */
	static NewAddDetilActivity papers(NewsAddActivity add, int category) throws Exception {
		((ListView) add.findViewById(R.id.sortadd_lv)).performItemClick(null, category, 0);
		// The click only records the intent. The test checks its target and builds the papers
		// screen from it.
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(NewAddDetilActivity.class.getName(), intent.getComponent().getClassName());
		final NewAddDetilActivity papers = Robolectric.buildActivity(NewAddDetilActivity.class, intent).setup().get();
		assertTrue(AppRun.await(() -> list(papers, R.id.lv).size() > 0));
		return papers;
	}

	/** The add icon of a list's row bound to another row, as the list binds a row it recycles. */
	static View recycled(android.app.Activity activity, int id, int from, int to) {
		ListView list = (ListView) activity.findViewById(id);
		// Binds row "from" into a new view, then hands that view back as the convertView for row
		// "to", as ListView does when it reuses a row. The add icon is taken after the rebind.
		return list.getAdapter().getView(to, list.getAdapter().getView(from, null, list), list).findViewById(R.id.item_add);
	}

	/** Taps the add icon of the list's row. */
	static void add(android.app.Activity activity, int id, int row) {
		ListView list = (ListView) activity.findViewById(id);
		// A null convertView makes the adapter build a fresh row for that position.
		list.getAdapter().getView(row, null, list).findViewById(R.id.item_add).performClick();
	}

	/**
	 * 按分类添加：分类来自服务器，点“财经”列出该类报纸，添加一份后它回到书架上
	 */
	@Test
	public void addsAPaperFromACategory() throws Exception {
		ActivityController<NewspaperShelfActivity> shelf = NewspaperShelfActivityTest.shelf();
		NewsAddActivity add = categories(shelf).get();
		// The categories appear in the server's order, so index 1 is 财经.
		assertEquals(Arrays.asList("综合", "财经", "科技", "文化"), list(add, R.id.sortadd_lv));

		NewAddDetilActivity papers = papers(add, 1);
		assertEquals("财经", ((TextView) papers.findViewById(R.id.tv)).getText().toString());
		assertEquals(Arrays.asList("经济观察报", "证券时报"), list(papers, R.id.lv));

		add(papers, R.id.lv, 0);
		assertEquals("《经济观察报》已添加到书架", ShadowToast.getTextOfLatestToast());
		papers.findViewById(R.id.tv_left).performClick();
		// Back returns result code 1 and an updateList of four papers: the three seeded papers
		// plus the one just added.
		assertEquals(1, shadowOf(papers).getResultCode());
		assertEquals(4, ((List<?>) shadowOf(papers).getResultIntent().getSerializableExtra("updateList")).size());

		// Pausing and resuming the shelf makes it reload its grid from storage.
		shelf.pause().resume();
		assertEquals(4, NewspaperShelfActivityTest.papers(shelf.get()).size());
		assertTrue(NewspaperShelfActivityTest.papers(shelf.get()).contains("经济观察报"));
	}

	/**
	 * 上拉加载更多失败后，再上拉仍请求同一页
	 */
	@Test
	public void aFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
		final NewAddDetilActivity papers = papers(categories(NewspaperShelfActivityTest.shelf()).get(), 1);
		PullToRefreshView pull = (PullToRefreshView) papers.findViewById(R.id.classsortpulltorefresh);
		// AppRun.answer makes the server reply to GetNewsPaperByCateId with status 500 and returns
		// the request sent. Dragging by -400 pulls up to load more.
		assertTrue(AppRun.answer("GetNewsPaperByCateId", 500, "", () -> MyFavoritesActivityTest.drag(pull, -400)).contains("\"startindex\":\"16\""));
		assertTrue(AppRun.await(() -> "服务器请求失败".equals(ShadowToast.getTextOfLatestToast())));
		// The retry again asks for startindex 16, so the failure did not advance the page. The
		// empty array reply then gives the no-more toast.
		assertTrue(AppRun.answer("GetNewsPaperByCateId", 200, "[]", () -> MyFavoritesActivityTest.drag(pull, -400)).contains("\"startindex\":\"16\""));
		assertTrue(AppRun.await(() -> "没有更多的报纸".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * 列表复用一行显示已在书架上的报纸后，点它的图标不再添加此行先前显示的报纸（分类列表与搜索结果）
	 */
	@Test
	public void aRecycledRowOfAPaperOnTheShelfAddsNothing() throws Exception {
		ActivityController<NewspaperShelfActivity> shelf = NewspaperShelfActivityTest.shelf();
		NewsAddActivity add = categories(shelf).get();
		NewAddDetilActivity papers = papers(add, 3);
		assertEquals(Arrays.asList("人民日报海外版", "文化艺术报", "戏剧周报"), list(papers, R.id.lv));
		// Row 0 is 人民日报海外版, already seeded on the shelf. Rebinding row 1's view to row 0 and
		// clicking must not add 文化艺术报.
		recycled(papers, R.id.lv, 1, 0).performClick();

		add.findViewById(R.id.iv_right_search).performClick();
		final NewsSearchActivity search = AppRun.next(add, NewsSearchActivity.class);
		((EditText) search.findViewById(R.id.input_et)).setText("日报");
		search.findViewById(R.id.search_iv).performClick();
		assertTrue(AppRun.await(() -> list(search, R.id.search_lv).size() > 0));
		assertEquals(Arrays.asList("人民日报海外版", "科技日报"), list(search, R.id.search_lv));
		// The search results reuse a row in the same way, with the seeded paper again at row 0.
		recycled(search, R.id.search_lv, 1, 0).performClick();

		// The device still holds only the three seeded papers, so neither click added anything.
		assertEquals(3, NewspaperShelfActivityTest.stored(search).size());
	}

	/**
	 * 按报名搜索添加：空搜索词和无结果都有提示；搜“日报”得到服务器上名中有它的报纸，添加一份后它在书架上
	 */
	@Test
	public void searchesPapersByTitleAndAddsOne() throws Exception {
		ActivityController<NewspaperShelfActivity> shelf = NewspaperShelfActivityTest.shelf();
		NewsAddActivity add = categories(shelf).get();
		add.findViewById(R.id.iv_right_search).performClick();
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(NewsSearchActivity.class.getName(), intent.getComponent().getClassName());
		final NewsSearchActivity search = Robolectric.buildActivity(NewsSearchActivity.class, intent).setup().get();

		search.findViewById(R.id.search_iv).performClick();
		// An empty term is refused with a toast at once, with no wait for the server.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		EditText input = (EditText) search.findViewById(R.id.input_et);
		input.setText("晚报");
		search.findViewById(R.id.search_iv).performClick();
		assertTrue(AppRun.await(() -> "没有搜索到报纸".equals(ShadowToast.getTextOfLatestToast())));

		input.setText("日报");
		search.findViewById(R.id.search_iv).performClick();
		assertTrue(AppRun.await(() -> list(search, R.id.search_lv).size() > 0));
		assertEquals(Arrays.asList("人民日报海外版", "科技日报"), list(search, R.id.search_lv));
		// Row 1 of the results is 科技日报.
		add(search, R.id.search_lv, 1);
		assertEquals("《科技日报》已添加到书架", ShadowToast.getTextOfLatestToast());

		shelf.pause().resume();
		assertTrue(NewspaperShelfActivityTest.papers(shelf.get()).contains("科技日报"));
	}
}
