/*
 * Runs DownloadItemManager against a local HttpServer and receives its callbacks through this
 * class's LoadListenter methods. Part 0 is served whole, or from the offset given in a Range
 * header, and part 1 always answers 404. A fresh manager for the same book id then reads the saved
 * rows back. The test then truncates part 0's file and resumes it to check the ranged request.
 */
package com.obrerio.book.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lidroid.xutils.exception.HttpException;
import com.obrerio.book.AppRun;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts of a page book are downloaded from a local server, and their states are kept in the
 * database, where the reader finds them again when it reopens the book.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadItemManagerTest implements LoadListenter {

	/**
	 * Each byte is i * 7 cast to a byte, so a wrong offset in a resumed write changes the contents
	 * and fails the array comparison.
	 */
	private final byte[] part0 = new byte[50000];
	private HttpServer server;
	private String finished;
	private HttpException failed;
	/**
	 * Holds the Range header of the last request to /b1/0, or null when none was sent.
	 */
	private String range;

	@Before
	public void startServer() throws IOException {
		for (int i = 0; i < part0.length; i++) {
			part0[i] = (byte) (i * 7);
		}
		// Port 0 lets the system choose a free port, which the test reads back into the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/b1/0", exchange -> {
			range = exchange.getRequestHeaders().getFirst("Range");
			// Removes every non-digit, so "bytes=20000-" becomes 20000. With no header the part is
			// served from offset 0 with status 200; otherwise the rest of the part is served with
			// status 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, part0.length - from);
			exchange.getResponseBody().write(part0, from, part0.length - from);
			exchange.close();
		});
		// Part 1 has no body and always answers 404, which drives the failure path.
		server.createContext("/b1/1", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void partsAreSavedAndReadBackWithTheirStates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/b1/";
		File file0 = new File(context.getFilesDir(), "b1/b1_0");
		DownloadItemManager manager = new DownloadItemManager(context, "b1");
		manager.setLoadListener(this);
		manager.setPage(3);
		assertTrue(manager.upDateList().isEmpty());

		EbkActivity.wanttoPart = 0;
		manager.addNewDownload(base + "0", 0, 3, file0.getPath(), "b1");
		assertTrue(AppRun.await(() -> finished != null));
		assertEquals(file0.getPath() + " part 0 page 3", finished);
		assertArrayEquals(part0, Files.readAllBytes(file0.toPath()));

		EbkActivity.wanttoPart = 1;
		manager.addNewDownload(base + "1", 1, 1, new File(context.getFilesDir(), "b1/b1_1").getPath(), "b1");
		assertTrue(AppRun.await(() -> failed != null));
		// The 404 reaches loadFail as an HttpException whose exception code carries the status.
		assertEquals(404, failed.getExceptionCode());

		Map<Integer, DownloadItemInfo> saved = new HashMap<Integer, DownloadItemInfo>();
		// A new manager for the same book id has to read the rows from the database, so the states
		// checked below are the stored ones.
		List<DownloadItemInfo> list = new DownloadItemManager(context, "b1").upDateList();
		for (DownloadItemInfo info : list) {
			saved.put(info.getPart(), info);
		}
		assertEquals(2, list.size());
		assertEquals(DownloadItemInfo.SUCCESS, saved.get(0).getState());
		assertEquals(100, saved.get(0).getProgress());
		assertEquals(base + "0", saved.get(0).getDownloadUrl());
		assertEquals(file0.getPath(), saved.get(0).getFileSavePath());
		assertEquals("b1", saved.get(0).getBookid());
		assertFalse(saved.get(0).isAutoRename());
		assertEquals(DownloadItemInfo.FAILURE, saved.get(1).getState());
		// Rows are kept per book id, so b2 sees none of b1's rows.
		assertTrue(new DownloadItemManager(context, "b2").upDateList().isEmpty());

		// a part cut short, read back and resumed, goes on from what its file holds
		try (java.io.RandomAccessFile cut = new java.io.RandomAccessFile(file0, "rw")) {
			// Cutting the file to 20000 of its 50000 bytes makes the resume ask for
			// "bytes=20000-". The 30000 bytes of the 206 reply then bring the file back to the
			// full array.
			cut.setLength(20000);
		}
		finished = null;
		EbkActivity.wanttoPart = 0;
		manager.setLoadListener(this); // dropped at part 1's failure
		manager.resumeDownload(saved.get(0));
		assertTrue(AppRun.await(() -> finished != null));
		assertEquals("bytes=20000-", range);
		assertArrayEquals(part0, Files.readAllBytes(file0.toPath()));
	}

	@Override
	public void loading(int i) {
	}

	@Override
	public String toPDFing(int part, String filepath) {
		return filepath;
	}

	@Override
	public void loadFinish(String filepath, int part, int page) {
		// Puts path, part and page into one string so that a single assertion checks all three
		// values.
		finished = filepath + " part " + part + " page " + page;
	}

	@Override
	public void loadFail(HttpException e) {
		failed = e;
	}
}
