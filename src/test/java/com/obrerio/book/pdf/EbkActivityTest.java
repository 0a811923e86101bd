/*
 * Drives EbkActivity end to end on top of ReaderRun and AppRun. Books reach the shelf in one of
 * two ways: shelved or borrowed through ReaderRun, or downloaded from their detail page. Each book
 * is opened either through MyApp or by a tap on the shelf, and shown() waits until the first page
 * is laid out. Page turns and strokes are sent as synthetic touch events. Results are read back
 * from the page label and from the download, note, mark and catalogue DAOs. Every test first sets
 * main, which the helpers use as the context and starting activity.
 */
package com.obrerio.book.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.CatalogDaoImpl;
import com.obrerio.book.Dao.MarkDaoImpl;
import com.obrerio.book.Dao.NoteDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.ReaderRun;
import com.obrerio.book.activity.BookShelfActivity;
import com.obrerio.book.activity.BookShelfActivityTest;
import com.obrerio.book.activity.NewDetailActivityTest;
import com.obrerio.book.activity.ReadManageActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.PostContent;
import com.obrerio.book.utils.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page reader (JOBS.md F2): page books shelved from the server's grants, opened as the shelf opens them. */
@RunWith(RobolectricTestRunner.class)
public class EbkActivityTest {

	/**
	 * Set by shelve, by downloaded or by the cloud test. It is shared by open, request, parts and
	 * the DAOs, so it must be set before any of them runs.
	 */
	private Activity main;

	/** A logged-out trial copy of b02 (3 pages, 1 page of trial), or b03 (4 pages) borrowed whole. */
	private Book shelve(boolean borrowed) throws Exception {
		main = ReaderRun.start("reader", "123456");
		return borrowed ? ReaderRun.borrow(main, "b03") : ReaderRun.shelve(main, "b02");
	}

	/** Logged in as reader, the book borrowed from its detail (图书下载, 确定); the shelf once the download is done. */
	private BookShelfActivity downloaded(String bookid, String name) throws Exception {
		// Keeps an activity the test has already started, as the cloud test does before posting
		// its notes, rather than starting the app again.
		if (main == null) main = ReaderRun.start("reader", "123456");
		NewDetailActivityTest.download(NewDetailActivityTest.detail(bookid, name));
		assertTrue(AppRun.await(() -> ShadowToast.showedToast("<<" + name + ">>已成功加入书架,正在下载")));
		BookShelfActivity shelf = BookShelfActivityTest.shelf().get();
		assertTrue(AppRun.await(() -> BookShelfActivityTest.book(shelf, name).getState() == 4));
		return shelf;
	}

	private JSONObject request(String method, String json) throws Exception {
		return ReaderRun.request(main, method, json);
	}

	private EbkActivity open(Book book, boolean syn) throws Exception {
		// The reader is started from main. AppRun.next picks up the EbkActivity that was started,
		// and shown waits until it can be read.
		MyApp.gotoMuActivity(book, main, syn);
		return shown(AppRun.next(main, EbkActivity.class));
	}

	private static EbkActivity shown(EbkActivity reader) throws Exception {
		// The page label is only meaningful once the flipper has an adapter and the loading view
		// is gone.
		assertTrue(AppRun.await(() -> reader.flipper.getAdapter() != null && reader.loadingView.getVisibility() == View.GONE));
		return reader;
	}

	/** The parts the reader has downloaded, as DownloadItemManager records them. */
	private String parts(String bookid) {
		List<Integer> parts = new ArrayList<Integer>();
		// Only SUCCESS rows are counted, so failed parts are left out. The result reads like "[0,
		// 1, 2]".
		for (DownloadItemInfo info : new DownloadItemManager(main, bookid).upDateList()) {
			if (info.getState() == DownloadItemInfo.SUCCESS) parts.add(info.getPart());
		}
		return parts.toString();
	}

	private static String page(EbkActivity reader) {
		return ((TextView) reader.findViewById(R.id.reader_page)).getText().toString();
	}

	/** A tap on the right third of the page, as the reader turns pages. */
	private static void turn(EbkActivity reader) {
		// The tap lands 2 pixels inside the right edge, within the right third that turns forward.
		float x = reader.flipper.getWidth() - 2;
		reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void pagesComeFromTheServedBookAndTheNextPartIsDownloaded() throws Exception {
		downloaded("b07", "The Winter Orchard");
		// opened again, the shelf shows the loan's days left (GetExpireTime), whatever the book's place on it
		BookShelfActivity shelf = BookShelfActivityTest.shelf().get();
		assertTrue(AppRun.await(() -> BookShelfActivityTest.book(shelf, "The Winter Orchard").getReadHOur() == 30));
		BookShelfActivityTest.tap(shelf, "The Winter Orchard");
		EbkActivity reader = shown(AppRun.next(shelf, EbkActivity.class));
		assertEquals("1/3", page(reader));
		assertEquals("[0, 1, 2]", parts("b07"));
		turn(reader);
		// Page 2 of 3 belongs to part 1, and that part's core counts a single page.
		assertTrue(AppRun.await(() -> "2/3".equals(page(reader)) && reader.getPart() == 1));
		assertEquals(1, reader.core.countPages());
		// the page shown is part 1's: an underline across its first line keeps that line's text
		reader.findViewById(R.id.reader_underline).performClick();
		NoteDaoImpl notes = new NoteDaoImpl(main, "b07");
		// The stroke is retried until the new part's page has a width and the underline has been
		// stored.
		assertTrue(AppRun.await(() -> drawn(reader, notes, 1) == 1));
		assertTrue(notes.getPartNote(1).getNotes().get(0).getNoteText().contains("lay on the branches"));
	}

	@Test
	public void aTrialBookStopsAtItsLimit() throws Exception {
		Book book = shelve(false);
		EbkActivity reader = open(book, false);
		assertEquals("1/3", page(reader));
		turn(reader);
		AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The trial allows one page, so the forward turn is refused. Page, part and the downloaded
		// parts stay at their first values.
		assertEquals("超过试读页数", ShadowToast.getTextOfLatestToast());
		assertEquals("1/3", page(reader));
		assertEquals(0, reader.getPart());
		assertEquals("[0]", parts("b02"));
	}

	@Test
	public void theCatalogueJumpsToAChapterAlsoByParaix() throws Exception {
		Book book = shelve(true);
		EbkActivity reader = open(book, false);
		reader.findViewById(R.id.reader_catalog).performClick();
		ReadManageActivity manage = AppRun.next(reader, ReadManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.catalog_list);
		assertTrue(AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		// The expected page comes straight from the stored catalogue. The second entry's page is
		// above 1, so a jump to it can be seen.
		OutlineItem[] items = new CatalogDaoImpl(main, "b03").getCatalog();
		OutlineItem second = items[1];
		assertTrue(second.page > 1);
		list.performItemClick(null, 1, 0);
		// A click on an entry finishes the manage screen, and returnResult hands its result back
		// to the reader.
		assertTrue(manage.isFinishing());
		AppRun.returnResult(reader, manage);
		// The denominator is 4 because b03 has four pages.
		assertTrue(AppRun.await(() -> page(reader).equals(second.page + "/4")));
		reader.finish();
		// the detail's catalogue opens the reader at an entry's paragraph index
		MyApp.gotoMuActivityFromCatalog(book, main, second.paraix, false);
		EbkActivity atChapter = shown(AppRun.next(main, EbkActivity.class));
		assertTrue(AppRun.await(() -> page(atChapter).equals(second.page + "/4")));
	}

	@Test
	public void bookmarksAreAddedAndRemoved() throws Exception {
		Book book = shelve(false);
		EbkActivity reader = open(book, false);
		reader.findViewById(R.id.reader_mark).performClick();
		assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
		reader.findViewById(R.id.reader_catalog).performClick();
		ReadManageActivity manage = AppRun.next(reader, ReadManageActivity.class);
		ListView marks = (ListView) manage.findViewById(R.id.readmanage_mark_list);
		AppRun.await(() -> marks.getAdapter() != null);
		assertEquals(1, marks.getAdapter().getCount());
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals("第1页", ((TextView) row.findViewById(R.id.page_tv)).getText().toString());
		((CheckBox) row.findViewById(R.id.mark_item_checkbox)).setChecked(true);
		manage.findViewById(R.id.readmanage_mark_button).performClick();
		// Both the list and the DAO count drop to zero, so the bookmark is removed from the view
		// and from storage.
		assertEquals(0, marks.getAdapter().getCount());
		assertEquals(0, new MarkDaoImpl(main, "b02").getMarkCount());
	}

	@Test
	public void inkAndUnderlineNotesAreKeptPerPart() throws Exception {
		Book book = shelve(true);
		EbkActivity reader = open(book, false);
		// The ink and underline buttons switch the note mode. The stroke drawn after each one is
		// saved as a note of that type on part 0.
		reader.findViewById(R.id.reader_ink).performClick();
		assertEquals("请在页面上画出笔记", ShadowToast.getTextOfLatestToast());
		draw(reader);
		reader.findViewById(R.id.reader_underline).performClick();
		draw(reader);
		turn(reader);
		assertTrue(AppRun.await(() -> reader.getPart() == 1));
		NoteDaoImpl notes = new NoteDaoImpl(main, "b03");
		assertTrue(AppRun.await(() -> drawn(reader, notes, 1) == 1));
		// A second click on the underline button ends note mode.
		reader.findViewById(R.id.reader_underline).performClick();
		assertEquals("已结束笔记", ShadowToast.getTextOfLatestToast());
		List<PostContent<String>> first = notes.getPartNote(0).getNotes();
		// The notes keep the order they were drawn in, INK and then UNDERLINE.
		assertEquals(2, first.size());
		assertEquals("INK", first.get(0).getType());
		assertEquals("UNDERLINE", first.get(1).getType());
		List<PostContent<String>> second = notes.getPartNote(1).getNotes();
		assertEquals(1, second.size());
		// The note records both its book page, 2, and its page within part 1, which is 1.
		assertEquals(2, second.get(0).getPageNo());
		assertEquals(1, second.get(0).getPartPage());
	}

	/** The notes of a part once a stroke is drawn on the page shown, when that page is laid out. */
	private static int drawn(EbkActivity reader, NoteDaoImpl notes, int part) {
		// Draws only after layout. Each later call draws another stroke, so callers wait for a
		// count of exactly 1.
		if (((ViewGroup) reader.flipper.getCurrentView()).getChildAt(0).getWidth() > 0) draw(reader);
		return notes.getPartNote(part).getNotes().size();
	}

	/** A stroke across the top of the page shown. */
	private static void draw(EbkActivity reader) {
		View page = reader.flipper.getCurrentView();
		// All three events share one timestamp. The stroke runs from an eighth to seven eighths of
		// the page's width, with y moving from 60 to 64 near the top.
		long t = SystemClock.uptimeMillis();
		float w = page.getWidth();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 8, 60, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w / 2, 62, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 7 / 8, 64, 0));
	}

	/** Notes and bookmarks kept on the server come down with a book borrowed from its detail, and the reader opened from the shelf shows them. */
	@Test
	public void cloudNotesAndMarksComeDownWithABorrowedDownload() throws Exception {
		// The app is started before the requests, because request posts through main.
		main = ReaderRun.start("reader", "123456");
		// saved to the server from another device
		request("postbookmark", "{\"BookID\":\"b04\",\"list\":[{\"Page\":1,\"Part\":0,\"PartPage\":1,\"Content\":\"2026-01-02 10:00\"}]}");
		request("postnote", "{\"BookID\":\"b04\",\"list\":[{\"PageNo\":1,\"PartNo\":0,\"PartPage\":1,"
				+ "\"NoteContent\":\"{\\\"type\\\":\\\"INK\\\",\\\"paths\\\":[[{\\\"x\\\":1,\\\"y\\\":2}]]}\",\"NoteText\":\"\",\"NoteRect\":\"0.1,0.1,0.2,0.2\"}]}");
		BookShelfActivity shelf = downloaded("b04", "Rivers of the Plain");
		BookShelfActivityTest.tap(shelf, "Rivers of the Plain");
		EbkActivity reader = shown(AppRun.next(shelf, EbkActivity.class));
		reader.findViewById(R.id.reader_catalog).performClick();
		ReadManageActivity manage = AppRun.next(reader, ReadManageActivity.class);
		ListView marks = (ListView) manage.findViewById(R.id.readmanage_mark_list);
		assertTrue(AppRun.await(() -> marks.getAdapter() != null && marks.getAdapter().getCount() == 1));
		assertEquals("INK", new NoteDaoImpl(main, "b04").getPartNote(0).getNotes().get(0).getType());
	}
}
