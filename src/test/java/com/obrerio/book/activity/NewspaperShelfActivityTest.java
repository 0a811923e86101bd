/*
 * Robolectric tests for the newspaper shelf, opened from the home grid's third cell. `shelf`
 * returns a controller so tests can pause and resume it, `papers` reads the names shown in the
 * grid, and `stored` reads the names held in BookDao. `menu` picks an entry from the popup opened
 * by the bottom button. The tests cover seeding on the first open, opening a paper and then its
 * place in the sort by time, search, sorting by name, and deletion.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.webkit.WebView;

import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The newspaper shelf (JOBS.md §2 I1, I4), reached from the home grid's 报纸 cell. */
@RunWith(RobolectricTestRunner.class)
public class NewspaperShelfActivityTest {

	/** Home, then the grid's third cell (报纸), then the shelf it starts. */
	static ActivityController<NewspaperShelfActivity> shelf() throws Exception {
		Activity main = AppRun.launcher();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// Index 2 is the 报纸 cell; a real row view from the adapter is passed as the clicked view.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewspaperShelfActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewspaperShelfActivity.class, intent).setup();
	}

	/** The papers the shelf's grid shows, in order. */
	static List<String> papers(Activity shelf) {
		return AppRun.texts(shelf.findViewById(R.id.bookshelf_gv));
	}

	/** The names of the newspapers stored on the device. */
	static List<String> stored(Activity context) {
		List<String> names = new ArrayList<String>();
		for (Book book : new BookDao(context).findAllBookNewsPaper()) {
			names.add(book.getBookname());
		}
		return names;
	}

	/** Opens the shelf's menu (its bottom button) and picks an entry: 0 报纸管理, 1 排序. */
	static void menu(Activity shelf, int entry) {
		shelf.findViewById(R.id.menu_btn).performClick();
		// The menu is a popup window, so its view is taken from the application's latest popup.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((GridView) menu.findViewById(R.id.gridview)).performItemClick(null, entry, 0);
	}

	/**
	 * 首次打开报纸书架预置三份报纸；点一份在网页阅读器中打开其页面，离开时记下阅读时间，按时间排序它排在最前
	 */
	@Test
	public void theFirstOpenSeedsThreePapersAndReadingOneKeepsItsRecord() throws Exception {
		NewspaperShelfActivity shelf = shelf().get();
		List<String> seeded = papers(shelf);
		assertEquals(3, seeded.size());
		assertTrue(seeded.toString(), seeded.containsAll(Arrays.asList("中国教育报", "文汇报", "人民日报海外版")));
		// 再次打开不重复预置
		assertEquals(3, papers(Robolectric.buildActivity(NewspaperShelfActivity.class).setup().get()).size());

		((GridView) shelf.findViewById(R.id.bookshelf_gv)).performItemClick(null, seeded.indexOf("文汇报"), 0);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(WebReaderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		ActivityController<WebReaderActivity> reader = Robolectric.buildActivity(WebReaderActivity.class, intent).setup();
		assertEquals("文汇报", ((TextView) reader.get().findViewById(R.id.tv)).getText().toString());
		WebView page = (WebView) reader.get().findViewById(R.id.webview);
		// The reader loads the paper's news-list page, with the newsid taken from the shelf's
		// record.
		assertEquals("http://203.0.113.10:8099/read/news_list.html?newsid=579", shadowOf(page).getLastLoadedUrl());
		reader.get().findViewById(R.id.tv_left).performClick();
		assertTrue(reader.get().isFinishing());
		// Pausing the reader is when the reading time is recorded, so a new shelf, sorted by time,
		// lists 文汇报 first.
		reader.pause();

		ActivityController<NewspaperShelfActivity> again = Robolectric.buildActivity(NewspaperShelfActivity.class).setup();
		assertEquals("文汇报", papers(again.get()).get(0));
	}

	/**
	 * 按报纸名搜索（空的搜索词与无结果都有提示），退出搜索回到全部；按名称排序并保存所选的排序方式
	 */
	@Test
	public void searchesByNameAndSortsByName() throws Exception {
		NewspaperShelfActivity shelf = shelf().get();
		shelf.findViewById(R.id.iv_right_search).performClick();
		// The search icon reveals the search bar in title_b.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.title_b).getVisibility());
		shelf.findViewById(R.id.search_iv).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		EditText input = (EditText) shelf.findViewById(R.id.input_et);
		input.setText("文汇");
		shelf.findViewById(R.id.search_iv).performClick();
		// The filter runs locally and at once, so unlike the server searches no wait is needed.
		assertEquals(Arrays.asList("文汇报"), papers(shelf));
		input.setText("晚报");
		shelf.findViewById(R.id.search_iv).performClick();
		assertEquals("没有搜索到报纸", ShadowToast.getTextOfLatestToast());
		assertEquals(0, papers(shelf).size());
		shelf.findViewById(R.id.exit_tv).performClick();
		// Leaving the search restores all three papers.
		assertEquals(3, papers(shelf).size());

		menu(shelf, 1);
		Dialog sort = ShadowDialog.getLatestDialog();
		assertTrue(sort.isShowing());
		// rl1 is the sort-by-name option. The new order is checked on this shelf and on a newly
		// built one, so the choice is saved.
		sort.findViewById(R.id.rl1).performClick();
		List<String> byName = Arrays.asList("人民日报海外版", "文汇报", "中国教育报");
		assertEquals(byName, papers(shelf));
		assertEquals(byName, papers(Robolectric.buildActivity(NewspaperShelfActivity.class).setup().get()));
	}

	/**
	 * 报纸管理：未选中时删除有提示；选中一份确认删除后，书架与数据库中都没有它
	 */
	@Test
	public void deletesTheSelectedPaper() throws Exception {
		NewspaperShelfActivity shelf = shelf().get();
		menu(shelf, 0);
		View manage = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Button delete = (Button) manage.findViewById(R.id.deletebtn);
		delete.performClick();
		// Deleting with nothing checked gives a toast.
		assertEquals("还没选中报纸!", ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) shelf.findViewById(R.id.bookshelf_gv);
		int index = papers(shelf).indexOf("中国教育报");
		grid.getAdapter().getView(index, null, grid).findViewById(R.id.checkbox).performClick();
		// Checking a row updates the delete button to show the count of selected papers.
		assertEquals("删除(1)", delete.getText().toString());
		delete.performClick();
		// Confirms the delete dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_post_queren).performClick();

		assertEquals(2, papers(shelf).size());
		assertTrue(!papers(shelf).contains("中国教育报"));
		// The paper is removed from the database as well as from the grid.
		assertEquals(2, stored(shelf).size());
		assertTrue(!stored(shelf).contains("中国教育报"));
	}
}
