/*
 * Tests the flowing-text reader, CxbfReaderActivity, opened as a book on the main screen's shelf
 * is opened. open() starts the main screen as reader and shelves b08 the first time it is called
 * in a test, then reuses main and book, so a test that sets them first, through borrow or its own
 * start, opens that book instead. Bookmarks, notes and reading positions are read back from the
 * test server through ReaderRun.request in loops of up to 50 tries, as they reach it after the
 * reader's action returns. The tests cover settings kept between openings, the trial page limit,
 * sharing a selection, the local image server, bookmarks, notes, position sync and finding a
 * paragraph's page.
 */
package com.obrerio.book.flowingread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.ReaderRun;
import com.obrerio.book.bean.Book;
import com.obrerio.book.cxbf.CxbfReader;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.utils.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The flowing reader (JOBS.md F3): a trial copy of b08 opened as the detail's read button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CxbfReaderActivityTest {

	/**
	 * Set by the first open() of a test, or by the test itself beforehand, and reused by each
	 * later open() in that test; JUnit gives every test a new instance, so they start null.
	 */
	private Activity main;
	private Book book;

	private CxbfReaderActivity open() throws Exception {
		if (main == null) {
			main = ReaderRun.start("reader", "123456");
			book = ReaderRun.shelve(main, "b08");
		}
		// Each call opens a new reader on the same main screen and book, which is how the tests
		// check what a reader keeps between openings.
		MyApp.gotoMuActivity(book, main, true);
		return AppRun.next(main, CxbfReaderActivity.class);
	}

	@Test
	public void fontSizeIsKeptAndPastTheTrialIsRefused() throws Exception {
		CxbfReaderActivity reader = open();
		// The size label holds a number; one click on the bigger button raises it, and the reader
		// opened after finish shows the same value.
		String size = reader.setting_font_size_tv.getText().toString();
		reader.setting_font_bigger.performClick();
		String bigger = reader.setting_font_size_tv.getText().toString();
		assertTrue(Integer.parseInt(bigger) > Integer.parseInt(size));
		reader.finish();
		reader = open();
		assertEquals(bigger, reader.setting_font_size_tv.getText().toString());
		// CxbfReadManageActivity hands back a page past the trial's last page
		int current = reader.viewContainer.getCurrentItem();
		// resultOf hands back a page one past CxbfGlobal.limitPage, the same way the catalogue
		// screen does.
		AppRun.returnResult(reader, resultOf(reader, CxbfGlobal.limitPage + 1));
		assertEquals("超过试读页数", ShadowToast.getTextOfLatestToast());
		assertEquals(current, reader.viewContainer.getCurrentItem());
	}

	@Test
	public void aSelectionIsSharedThroughTheChooser() throws Exception {
		CxbfReaderActivity reader = open();
		CxbfWebView page = (CxbfWebView) reader.viewContainer.getChildAt(0).findViewById(R.id.webView);
		// the selection menu, relabelled by the page's callback; its share item asks the page script for the text
		ActionMode.Callback system = new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) {}
		};
		ActionMode.Callback menuCallback = page.new CustomizedSelectActionModeCallback(system);
		RoboMenu menu = new RoboMenu(reader);
		// Four items are added because the page's callback relabels the item at index 3 as share.
		for (int i = 0; i < 4; i++) menu.add("item" + i);
		menuCallback.onPrepareActionMode(null, menu);
		assertEquals("分享", menu.getItem(3).getTitle().toString());
		// Clicking share makes the page run the script function that reads the selection.
		menuCallback.onActionItemClicked(null, menu.getItem(3));
		assertEquals("javascript:getSelectText()", shadowOf(page).getLastLoadedUrl());
		// getSelectText() in cxbf.html hands the selection to the "search" bridge
		Object bridge = shadowOf(page).getJavascriptInterface("search");
		Method show = bridge.getClass().getDeclaredMethod("show", String.class);
		show.setAccessible(true);
		show.invoke(bridge, "山里的信");
		// The chooser is started through the main looper, so it is idled before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent carrying the selected text and the book's name
		// as its subject.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("山里的信", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(book.getBookname(), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A page's image (the cover, image 0 of the served file) comes from the reader's local image server. */
	@Test
	public void aPagesImageIsServedFromTheBookFile() throws Exception {
		CxbfReaderActivity reader = open();
		// The first page's markup refers to its image by id 0 on the reader's local image server.
		String page = Reader.PageHtml(0);
		assertTrue(page.contains("<img src=\"http://localhost:8089/?id=0\">"));
		byte[] cover;
		// The expected bytes come from the test server's b08 cover, fetched with no proxy so proxy
		// settings cannot affect the fetch.
		try (InputStream in = new URL("http://127.0.0.1:" + AppRun.server().port() + "/img/cover/b08.png")
				.openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			cover = readAll(in);
		}
		// serve is called directly with a session built by request, so no socket is opened.
		NanoHTTPD.Response image = reader.server.serve(request(NanoHTTPD.Method.GET, "id=0"));
		assertEquals(NanoHTTPD.Response.Status.OK, image.getStatus());
		assertArrayEquals(cover, readAll(image.getData()));
		// no id, or a POST: a bad request
		assertEquals(NanoHTTPD.Response.Status.BAD_REQUEST, reader.server.serve(request(NanoHTTPD.Method.GET, "id=cover")).getStatus());
		assertEquals(NanoHTTPD.Response.Status.BAD_REQUEST, reader.server.serve(request(NanoHTTPD.Method.POST, null)).getStatus());
	}

	/** Destroyed without finishing, as on a rotation, the reader stops its image server: the next one can take the port. */
	@Test
	public void aDestroyedReaderStopsItsImageServer() throws Exception {
		CxbfReaderActivity reader = open();
		// Kept before the recreate, because afterwards the field refers to the new reader's
		// server.
		CxbfHttpServer first = reader.server;
		// recreate destroys this activity without finishing it and starts a new one.
		reader.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isAlive());
	}

	/**
	 * A dynamic proxy answers getMethod and getQueryParameterString with the given values and
	 * returns null from every other method.
	 */
	private static NanoHTTPD.IHTTPSession request(NanoHTTPD.Method method, String query) {
		return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(NanoHTTPD.class.getClassLoader(),
				new Class<?>[] { NanoHTTPD.IHTTPSession.class },
				(proxy, m, args) -> m.getName().equals("getMethod") ? method
						: m.getName().equals("getQueryParameterString") ? query : null);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies one byte at a time until read returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0; ) out.write(b);
		return out.toByteArray();
	}

	/**
	 * Opens the catalogue screen from the reader and sets result code 1 with the page under
	 * "pageno", the same result a bookmark tap sets; AppRun.returnResult then delivers it to the
	 * reader.
	 */
	private static Activity resultOf(CxbfReaderActivity reader, int page) throws Exception {
		reader.top_catalog.performClick();
		CxbfReadManageActivity manage = AppRun.next(reader, CxbfReadManageActivity.class);
		manage.setResult(1, new Intent().putExtra("pageno", page));
		return manage;
	}

	/** b08 borrowed whole: shelved unlimited, as a borrowed download is. */
	private void borrow() throws Exception {
		// Setting main and book before open() makes it skip shelving, so the reader opens the
		// borrowed copy.
		main = ReaderRun.start("reader", "123456");
		book = ReaderRun.borrow(main, "b08");
	}

	private JSONArray marks() throws Exception {
		// Asks the test server for b08's bookmarks of type BOOKMARK and returns the "bookmark"
		// array.
		return ReaderRun.request(main, "GetBookMark", "{\"BookId\":\"b08\",\"Type\":\"BOOKMARK\"}").getJSONArray("bookmark");
	}

	@Test
	public void aBookmarkOnTheFirstPageIsSyncedListedAndDeleted() throws Exception {
		CxbfReaderActivity reader = open();
		reader.top_bookmark.performClick();
		assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
		JSONArray marks = marks();
		for (int i = 0; i < 50 && marks.length() == 0; i++) marks = marks();
		// Ruid joins paragraph index and character index, so the start of the first page gives
		// "0_0", with StartParam 0.
		assertEquals("0_0", marks.getJSONObject(0).getString("Ruid"));
		assertEquals("0", marks.getJSONObject(0).getString("StartParam"));
		reader.top_catalog.performClick();
		CxbfReadManageActivity manage = AppRun.next(reader, CxbfReadManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.readmanage_mark_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The list labels page 0 as page 1, counting pages from one.
		assertEquals("第1页", ((TextView) row.findViewById(R.id.text_bookmark_pagenum)).getText().toString());
		// Tapping a bookmark sets result code 1 with its page, 0, under "pageno".
		list.performItemClick(row, 0, 0);
		assertEquals(1, shadowOf(manage).getResultCode());
		assertEquals(0, shadowOf(manage).getResultIntent().getIntExtra("pageno", -1));
		((CheckBox) row.findViewById(R.id.check)).setChecked(true);
		// Ticking the row and pressing delete clears the list at once; the server copy is then
		// polled until it disappears.
		manage.findViewById(R.id.readmanage_mark_button).performClick();
		assertEquals(0, list.getAdapter().getCount());
		for (int i = 0; i < 50 && marks.length() > 0; i++) marks = marks();
		assertEquals(0, marks.length());
	}

	@Test
	public void theReadingPositionIsSyncedAndTheOfflineLogUploaded() throws Exception {
		borrow();
		// read on another device up to paragraph 12
		ReaderRun.request(main, "AddReadingBook", "{\"BookId\":\"b08\",\"StartParam\":12,\"StartCharIndex\":0}");
		CxbfReaderActivity reader = open();
		int page = CxbfReaderUtil.getParaIxLocationPage(12);
		// A page above 0 shows the reader really moved, since it would otherwise stay on page 0.
		assertTrue(page > 0);
		assertTrue(AppRun.await(() -> reader.viewContainer.getCurrentItem() == page && CxbfGlobal.currentPage == page));
		reader.viewContainer.setCurrentItem(page - 1, false);
		// The expected position is the first paragraph index of the page before, an underscore and
		// that page's charIndex from PageInfo, such as "9_0" when that page starts at paragraph 9,
		// character 0.
		String position = Reader.getparaIx(page - 1) + "_" + new JSONObject(Reader.PageInfo(page - 1)).getInt("charIndex");
		reader.finish();
		// Finishing stores one entry in the OFFLINE_LOG preferences.
		assertEquals(1, main.getSharedPreferences(CxbfGlobal.OFFLINE_LOG, 0).getAll().size());
		String got = "";
		for (int i = 0; i < 50 && !got.equals(position); i++) {
			got = ReaderRun.request(main, "GetReadingBook", "{\"BookID\":\"b08\"}").getString("startparar_charindex");
		}
		assertEquals(position, got);
		// the reading log is kept until the server has taken it
		assertTrue(AppRun.await(() -> main.getSharedPreferences(CxbfGlobal.OFFLINE_LOG, 0).getAll().isEmpty()));
	}

	@Test
	public void aHighlightWithANoteIsSavedSyncedListedAndDeleted() throws Exception {
		CxbfReaderActivity reader = open();
		// the page script reports a selection highlighted for a note
		WebView page = (WebView) reader.viewContainer.getChildAt(0).findViewById(R.id.webView);
		Object bridge = shadowOf(page).getJavascriptInterface("JAVAMethod");
		Method note = bridge.getClass().getDeclaredMethod("highlightAndSaveAndNote", String.class);
		note.setAccessible(true);
		// The selection covers paragraph 1, characters 2 to 6, with an empty note; the bridge then
		// opens the add-note screen.
		note.invoke(bridge, "{\"StartParam\":1,\"EndParam\":1,\"StartCharIndex\":2,\"EndCharIndex\":6,\"Text\":\"山里\",\"Note\":\"\",\"Color\":\"#6BC468\"}");
		assertTrue(AppRun.await(() -> shadowOf(reader).peekNextStartedActivity() != null));
		CxbfAddNoteActivity add = AppRun.next(reader, CxbfAddNoteActivity.class);
		((TextView) add.findViewById(R.id.note)).setText("记得回信");
		add.findViewById(R.id.title_commit).performClick();
		// The committed note is returned to the reader as the add-note screen's result.
		AppRun.returnResult(reader, add);
		// The highlight is stored locally in the BOOK_MARK preferences under underlineKey, as a
		// JSON array now holding the note.
		JSONArray lines = new JSONArray(reader.getSharedPreferences("BOOK_MARK", 0).getString(CxbfReaderActivity.underlineKey, "[]"));
		assertEquals("记得回信", lines.getJSONObject(0).getString("Note"));
		JSONArray notes = new JSONArray();
		for (int i = 0; i < 50 && notes.length() == 0; i++) {
			notes = ReaderRun.request(main, "GetBookMark", "{\"BookId\":\"b08\",\"Type\":\"NOTE\"}").getJSONArray("bookmark");
		}
		// Ruid "1_2" is StartParam 1 and StartCharIndex 2 of the selection.
		assertEquals("1_2", notes.getJSONObject(0).getString("Ruid"));
		assertEquals("记得回信", notes.getJSONObject(0).getString("Note"));
		// the notes tab lists it; deleted there, it is gone from the server too
		reader.top_catalog.performClick();
		CxbfReadManageActivity manage = AppRun.next(reader, CxbfReadManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.note_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The note's row shows the highlighted text after the "原文：" label.
		assertTrue(AppRun.texts(row).contains("原文：山里"));
		((CheckBox) row.findViewById(R.id.check_note)).setChecked(true);
		manage.findViewById(R.id.readmanage_note_button).performClick();
		assertEquals(0, list.getAdapter().getCount());
		for (int i = 0; i < 50 && notes.length() > 0; i++) {
			notes = ReaderRun.request(main, "GetBookMark", "{\"BookId\":\"b08\",\"Type\":\"NOTE\"}").getJSONArray("bookmark");
		}
		assertEquals(0, notes.length());
	}

	/** A checked row's view shown again for the unchecked second bookmark or note, as on a scroll, keeps the selection. */
	@Test
	public void aRecycledRowKeepsTheSelection() throws Exception {
		// logged out, so that nothing goes to the server the other tests read
		MyApp.setLoginbean(null);
		// With no login, bookmarks and highlights stay local, and this test sets its own main and
		// book before open().
		main = ReaderRun.start(null, null);
		book = ReaderRun.shelve(main, "b08");
		CxbfReaderActivity reader = open();
		// Two clicks make two bookmarks, which the list shows as two rows.
		reader.top_bookmark.performClick();
		reader.top_bookmark.performClick();
		WebView page = (WebView) reader.viewContainer.getChildAt(0).findViewById(R.id.webView);
		Object bridge = shadowOf(page).getJavascriptInterface("JAVAMethod");
		Method line = bridge.getClass().getDeclaredMethod("highlightAndSave", String.class);
		line.setAccessible(true);
		// Two highlights, on paragraphs 1 and 2, give the notes tab two rows as well.
		for (int p = 1; p <= 2; p++) {
			line.invoke(bridge, "{\"StartParam\":" + p + ",\"EndParam\":" + p + ",\"StartCharIndex\":0,\"EndCharIndex\":2,\"Text\":\"山里\",\"Note\":\"\",\"Color\":\"#6BC468\"}");
		}
		shadowOf(Looper.getMainLooper()).idle();
		reader.top_catalog.performClick();
		CxbfReadManageActivity manage = AppRun.next(reader, CxbfReadManageActivity.class);
		// For each tab: the list, the checkbox inside a row, and that tab's delete button.
		int[][] tabs = { { R.id.readmanage_mark_list, R.id.check, R.id.readmanage_mark_button },
				{ R.id.note_list, R.id.check_note, R.id.readmanage_note_button } };
		for (int[] tab : tabs) {
			ListView list = (ListView) manage.findViewById(tab[0]);
			assertEquals(2, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			((CheckBox) row.findViewById(tab[1])).setChecked(true);
			// Row 0's view, now checked, is bound to the unchecked item 1; the delete button stays
			// visible because item 0 is still selected.
			list.getAdapter().getView(1, row, list);
			assertEquals(View.VISIBLE, manage.findViewById(tab[2]).getVisibility());
			list.getAdapter().getView(0, row, list);
			((CheckBox) row.findViewById(tab[1])).setChecked(false);
			assertEquals(View.GONE, manage.findViewById(tab[2]).getVisibility());
		}
	}

	/** On a small screen at the largest font a paragraph covers whole pages; each paragraph is found on its page. */
	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void aParagraphOverSeveralPagesIsFoundOnItsPage() throws Exception {
		main = ReaderRun.start("reader", "123456");
		book = ReaderRun.borrow(main, "b12");
		CxbfReaderActivity reader = open();
		// Clicking bigger FONT_SIZES.length times reaches the largest size from any starting size,
		// as at most length minus one steps are needed.
		for (int i = 0; i < CxbfReader.FONT_SIZES.length; i++) {
			reader.setting_font_bigger.performClick();
		}
		// searched on a thread of its own, so that a search that never ends fails the test
		FutureTask<Void> search = new FutureTask<Void>(() -> {
			for (int p = 0; p < CxbfGlobal.paragraphCount; p++) {
				int at = CxbfReaderUtil.getParaIxLocationPage(p);
				// The page found for paragraph p starts at or before p, and the next page, if any,
				// starts after p, so it is the last page starting at or before p.
				assertTrue(Reader.getparaIx(at) <= p);
				assertTrue(at == CxbfGlobal.numberOfPages - 1 || p < Reader.getparaIx(at + 1));
			}
			return null;
		});
		Thread thread = new Thread(search);
		// A daemon thread does not keep the test JVM alive if the search never ends.
		thread.setDaemon(true);
		thread.start();
		// get throws TimeoutException after 20 seconds, failing the test, and passes on any
		// assertion error thrown inside the task.
		search.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void theSettingsReaderOptionsApply() throws Exception {
		borrow();
		// as SeetingActivity stores them
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("status_bar", true)
				.putString("screen_close_time", "1").commit();
		CxbfReaderActivity reader = open();
		int flags = reader.getWindow().getAttributes().flags;
		// With status_bar ticked the reader is not full screen, and screen_close_time "1" keeps
		// the screen on.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// volume_key is not set here, and volume down is handled and turns to page 1.
		assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(1, reader.viewContainer.getCurrentItem());
		// After 61 seconds of main-looper time the keep-screen-on flag is gone, so "1" acts as a
		// one-minute limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		reader.finish();
		// both unticked: full screen, and the volume keys don't turn pages
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("status_bar", false)
				.putBoolean("volume_key", false).commit();
		CxbfReaderActivity again = open();
		assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		int at = again.viewContainer.getCurrentItem();
		again.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With volume_key off the key does not turn the page.
		assertEquals(at, again.viewContainer.getCurrentItem());
	}

	@Test
	public void backgroundAndBrightnessAreKept() throws Exception {
		CxbfReaderActivity reader = open();
		reader.setting_bg_pergamyn.performClick();
		reader.setting_light_sb.setProgress(200);
		// The seek bar's listener is called directly with fromUser true; 200 of 255 becomes
		// brightness 200/255, about 0.784.
		shadowOf(reader.setting_light_sb).getOnSeekBarChangeListener().onProgressChanged(reader.setting_light_sb, 200, true);
		assertEquals(200 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		reader.finish();
		CxbfReaderActivity again = open();
		// The background choice, the manual brightness and its value all survive into the next
		// reader.
		assertTrue(again.setting_bg_pergamyn.isChecked());
		assertFalse(again.setting_light_sys.isChecked());
		assertEquals(200 / 255f, again.getWindow().getAttributes().screenBrightness, 0.001f);
		// the system's brightness again
		again.setting_light_sys.setChecked(true);
		// Ticking system brightness sets screenBrightness to BRIGHTNESS_OVERRIDE_NONE, which is
		// -1.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, again.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
