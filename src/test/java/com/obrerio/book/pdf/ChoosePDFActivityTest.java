/*
 * Walks the shelf's import path from the trailing add cell, through the add dialog, into
 * ChoosePDFActivity's storage browser and on to PDFActivity. Each started activity is taken from
 * the intent the previous one recorded. The test then checks the Book handed to the reader, that
 * clicking the same file again adds nothing, and the shelf's grid after it resumes.
 */
package com.obrerio.book.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.activity.BookShelfActivity;
import com.obrerio.book.activity.BookShelfActivityTest;
import com.obrerio.book.bean.Book;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Importing a local PDF onto the shelf (JOBS.md §2 E7): the shelf's add cell, 本地导入, the storage folder. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePDFActivityTest {

	/**
	 * 书架末尾的添加格 → 本地导入 → 在存储中进入文件夹、点PDF：加入书架（本地PDF）并用PDF阅读器打开；再点同一文件不重复加入
	 */
	@Test
	public void aPdfChosenFromStorageJoinsTheShelfAndOpens() throws Exception {
		// Storage must report mounted, because the chooser's first listing is expected to show the
		// Documents folder under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
		dir.mkdirs();
		File pdf = new File(dir, "Field notes.pdf");
		// Writes a real one-page PDF with PDFBox, and next to it a text file that the chooser has
		// to leave out of its list.
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		new File(dir, "notes.txt").createNewFile();

		ActivityController<BookShelfActivity> c = BookShelfActivityTest.shelf();
		final BookShelfActivity shelf = c.get();
		final GridView grid = (GridView) shelf.findViewById(R.id.bookshelf_gv);
		AppRun.await(() -> grid.getAdapter().getCount() == 3);
		// With two books on the shelf, this value is both the book count and the position of the
		// add cell, which is the grid's last cell.
		int books = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, books, 0);
		Dialog add = ShadowDialog.getLatestDialog();
		// 本地导入 only starts ChoosePDFActivity through an intent, so the test launches it itself
		// from the recorded intent.
		add.findViewById(R.id.nativebook_ll).performClick();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ChoosePDFActivity.class.getName(), intent.getComponent().getClassName());

		ChoosePDFActivity chooser = AppRun.launch(ChoosePDFActivity.class, intent);
		// The directory listing fills in asynchronously, so the test waits for rows before it
		// looks them up by text.
		AppRun.await(() -> chooser.getListAdapter().getCount() > 0);
		ListView list = chooser.getListView();
		int documents = AppRun.texts(list).indexOf("Documents");
		assertTrue(AppRun.texts(list).toString(), documents >= 0);
		list.performItemClick(null, documents, 0);
		AppRun.await(() -> AppRun.texts(list).contains("Field notes.pdf"));
		// 只列出文件夹和PDF
		assertEquals(2, AppRun.texts(list).size());
		list.performItemClick(null, AppRun.texts(list).indexOf("Field notes.pdf"), 0);
		assertEquals("加入书架成功", ShadowToast.getTextOfLatestToast());
		Intent open = shadowOf(chooser).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), open.getComponent().getClassName());
		// The reader receives the file's absolute path as the intent data and the shelved Book as
		// the "book" extra.
		assertEquals(pdf.getAbsolutePath(), open.getData().toString());
		Book book = (Book) open.getSerializableExtra("book");
		assertEquals(3, book.getBooktype());
		assertEquals("Field notes", book.getBookname());
		// 加入时间（秒）
		assertEquals(System.currentTimeMillis() / 1000, book.getTime(), 60);

		// Clearing the toasts first lets a null latest toast prove that the second click on the
		// same file added nothing.
		ShadowToast.reset();
		list.performItemClick(null, AppRun.texts(list).indexOf("Field notes.pdf"), 0);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		c.pause().resume();
		// After the pause and resume the grid holds the two earlier books, the new PDF and the add
		// cell, so 2 + 2 = 4 cells.
		assertEquals(books + 2, grid.getAdapter().getCount());
		assertTrue(AppRun.texts(grid).toString(), AppRun.texts(grid).contains("未读 本地PDF"));
	}
}
