package com.obrerio.book.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.ReaderRun;
import com.obrerio.book.activity.BookShelfActivityTest;
import com.obrerio.book.activity.ReadManageActivity;
import com.obrerio.book.bean.Book;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The local PDF reader (JOBS.md F1, E7): a PDF on the storage imported from the shelf's "本地导入". */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

	/** Three pages, the outline "One" (page 1) and "Three" (page 3). */
	private static void makePdf(File file) throws Exception {
		// Page 2 gets no outline item, so the catalogue lists two entries.
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (int i = 0; i < 3; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				if (i != 1) {
					PDOutlineItem item = new PDOutlineItem();
					item.setTitle(i == 0 ? "One" : "Three");
					item.setDestination(page);
					outline.addLast(item);
				}
			}
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.save(file);
		}
	}

	/** Picks the file in ChoosePDFActivity, which shelves it and opens the reader. */
	private static PDFActivity pick(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChoosePDFActivity chooser = AppRun.launch(ChoosePDFActivity.class, new Intent());
		ListView list = chooser.getListView();
		// The list fills asynchronously, so the test waits for the file's row.
		assertTrue(AppRun.await(() -> row(list, name) >= 0));
		int row = row(list, name);
		list.performItemClick(null, row, 0);
		PDFActivity reader = AppRun.next(chooser, PDFActivity.class);
		assertTrue(AppRun.await(() -> reader.flipper.getAdapter() != null));
		return reader;
	}

	private static int row(ListView list, String name) {
		// -1 until the adapter is set, which keeps the wait polling.
		return list.getAdapter() == null ? -1 : AppRun.texts(list).indexOf(name);
	}

	private static String page(PDFActivity reader) {
		return ((TextView) reader.findViewById(R.id.reader_page)).getText().toString();
	}

	private static void tap(PDFActivity reader, float third) {
		// third is a fraction of the width: 0.1 turns back, 0.9 turns forward and 0.5 shows the
		// menu.
		float x = reader.flipper.getWidth() * third;
		reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private static ReadManageActivity manage(PDFActivity reader) throws Exception {
		reader.findViewById(R.id.reader_catalog).performClick();
		return AppRun.next(reader, ReadManageActivity.class);
	}

	@Test
	public void aPickedPdfIsTurnedJumpedInAndReopenedAtItsPage() throws Exception {
		ReaderRun.start(null, null);
		makePdf(new File(Environment.getExternalStorageDirectory(), "guide.pdf"));
		PDFActivity reader = pick("guide.pdf");
		assertEquals("1/3", page(reader));
		// PDF pages are drawn with the same page view as the page reader.
		assertTrue(reader.flipper.getAdapter().getView(0, null, reader.flipper) instanceof PageViewForEbk);
		tap(reader, 0.9f);
		assertEquals("2/3", page(reader));
		// Two back taps from page 2 end on page 1, so the second tap does not go below the first
		// page.
		tap(reader, 0.1f);
		tap(reader, 0.1f);
		assertEquals("1/3", page(reader));
		// the middle shows the menu
		tap(reader, 0.5f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_menu).getVisibility());
		// the outline: "Three" jumps to page 3 (the result code)
		ReadManageActivity manage = manage(reader);
		ListView catalog = (ListView) manage.findViewById(R.id.catalog_list);
		// Each row is the title followed by its page.
		assertEquals("[One 1, Three 3]", AppRun.texts(catalog).toString());
		catalog.performItemClick(null, 1, 0);
		AppRun.returnResult(reader, manage);
		assertEquals("3/3", page(reader));
		// a bookmark on page 3, chosen from page 1
		reader.findViewById(R.id.reader_mark).performClick();
		// Back to page 1, so that opening the mark proves it jumps to page 3.
		tap(reader, 0.1f);
		tap(reader, 0.1f);
		manage = manage(reader);
		ListView marks = (ListView) manage.findViewById(R.id.readmanage_mark_list);
		assertEquals(1, marks.getAdapter().getCount());
		assertTrue(AppRun.texts(marks).get(0).startsWith("第3页"));
		marks.performItemClick(null, 0, 0);
		AppRun.returnResult(reader, manage);
		assertEquals("3/3", page(reader));
		// picked again, the book opens at the page last read
		tap(reader, 0.1f);
		reader.finish();
		// the system pauses the closed reader, which keeps the page
		reader.onPause();
		// Reopened through the chooser, the book starts at page 2, the page reached before
		// closing.
		assertEquals("2/3", page(pick("guide.pdf")));
	}

	/** A bookmark checked, scrolled off and back, then unchecked is not deleted. */
	@Test
	public void aBookmarkUncheckedAfterAScrollIsKept() throws Exception {
		ReaderRun.start(null, null);
		makePdf(new File(Environment.getExternalStorageDirectory(), "guide.pdf"));
		PDFActivity reader = pick("guide.pdf");
		reader.findViewById(R.id.reader_mark).performClick();
		tap(reader, 0.9f);
		reader.findViewById(R.id.reader_mark).performClick();
		ReadManageActivity manage = manage(reader);
		ListView marks = (ListView) manage.findViewById(R.id.readmanage_mark_list);
		View row = marks.getAdapter().getView(0, null, marks);
		CheckBox check = (CheckBox) row.findViewById(R.id.mark_item_checkbox);
		check.setChecked(true);
		// the row's view shows the second bookmark, then the first again
		marks.getAdapter().getView(1, row, marks);
		marks.getAdapter().getView(0, row, marks);
		// Unchecking after the rebinding has to clear the first mark's selection, so the delete
		// keeps both marks.
		check.setChecked(false);
		manage.findViewById(R.id.readmanage_mark_button).performClick();
		assertEquals(2, marks.getAdapter().getCount());
	}

	/** A picked PDF's shelf cell shows the share read, from the page count the reader records. */
	@Test
	public void theShelfShowsTheShareReadOfAPickedPdf() throws Exception {
		ReaderRun.start(null, null);
		makePdf(new File(Environment.getExternalStorageDirectory(), "guide.pdf"));
		PDFActivity reader = pick("guide.pdf");
		tap(reader, 0.9f);
		reader.finish();
		reader.onPause();
		GridView grid = (GridView) BookShelfActivityTest.shelf().get().findViewById(R.id.bookshelf_gv);
		// Page 2 of 3 read: 2 / 3 = 66.7%.
		assertTrue(AppRun.texts(grid).toString(), AppRun.texts(grid).contains("已读 66.7% 本地PDF"));
	}

	/** The settings' reader options (F4): full screen unless the status bar shows; volume down turns the page. */
	@Test
	public void theSettingsReaderOptionsApply() throws Exception {
		ReaderRun.start(null, null);
		makePdf(new File(Environment.getExternalStorageDirectory(), "guide.pdf"));
		PDFActivity reader = pick("guide.pdf");
		int flags = reader.getWindow().getAttributes().flags;
		// With default settings the reader is full screen and keeps the screen on.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Volume down is consumed and turns to page 2.
		assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals("2/3", page(reader));
		reader.finish();
		// as SeetingActivity stores them: the status bar shown, the volume keys left to the volume
		PreferenceManager.getDefaultSharedPreferences(reader).edit().putBoolean("status_bar", true)
				.putBoolean("volume_key", false).commit();
		PDFActivity again = pick("guide.pdf");
		assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		again.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With volume_key off the key leaves the page at 1/3.
		assertEquals("1/3", page(again));
	}

	@Test
	public void aFileThatIsNoPdfIsNotOpened() throws Exception {
		ReaderRun.start(null, null);
		File file = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
		Files.write(file.toPath(), "not a pdf".getBytes("UTF-8"));
		// as the shelf opens a type 3 book
		Book book = new Book("broken", file.getPath(), 3, 0, "broken", 0, "");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getPath())).putExtra("book", book);
		PDFActivity reader = AppRun.launch(PDFActivity.class, intent);
		// A file that cannot be read shows the toast and finishes the reader.
		assertEquals("无法打开此书", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());
	}
}
