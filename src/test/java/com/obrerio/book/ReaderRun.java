package com.obrerio.book;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.LoginManager;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Steps the reader tests share: the app started at its launcher, a login through LoginManager,
 * and a book put on the shelf as DownloadBook's RESERVER download does (EditEBook "Download",
 * then the book row and, for a flowing book, its file from the served url).
 */
public final class ReaderRun {

	/**
	 * Only static steps; nothing is instantiated.
	 */
	private ReaderRun() {
	}

	/** Starts the app at its launcher and, with a name, logs in as LoginManager does. */
	public static Activity start(String name, String password) throws Exception {
		Activity main = AppRun.launcher();
		if (name != null) {
			Globle.LoginModel = 2;
			new LoginManager(main, null).getUserNameAndPassword(true, name, password);
			// The login answers asynchronously. If no login bean appears within AppRun.await's
			// wait, the assertion fails.
			assertTrue(AppRun.await(() -> MyApp.getLoginbean() != null));
		}
		return main;
	}

	/** Asks the server for the book's trial download, as a logged-out download gets it, and shelves it (state 4, limited). */
	public static Book shelve(Activity main, String bookid) throws Exception {
		return shelve(main, bookid, "");
	}

	/** Downloads the book with the session (a loan when the user may borrow it) and shelves it, limited unless lent. */
	private static Book shelve(Activity main, String bookid, String session) throws Exception {
		// A one-element array lets the anonymous callback hand the reply out, since a captured
		// local must be effectively final.
		final JSONObject[] reply = new JSONObject[1];
		// The request is built as text, so bookid and session go in as given. With an empty
		// session the server answers as to a logged-out download.
		String json = "{\"SessionId\":\"" + session + "\",\"BookID\":\"" + bookid
				+ "\",\"DeviceId\":\"" + MyApp.getApp().getDeviceID() + "\",\"Condition\":\"Download\"}";
		HttpUtil.getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST, json, main, new HttpUtil.Callback<JSONObject>() {
			public void onSuccess(JSONObject object, String msg) {
				reply[0] = object;
			}

			// A failure leaves the reply null. The await below then runs out and the assertion
			// fails the test, instead of shelving a book without data.
			public void onFailure(String msg) {
			}

			public void onReLoad(LoginBean loginbean) {
			}
		});
		assertTrue(AppRun.await(() -> reply[0] != null));
		JSONObject down = reply[0].getJSONObject("downinfo");
		boolean flowing = down.getBoolean("streamingReadFlag");
		Book book = new Book();
		book.setBookid(bookid);
		book.setBookname(bookid);
		book.setUser(MyApp.getUserName());
		// A flowing book takes its url from cxbfurl, type 8, and a limit in paragraphs
		// (readpartmaxpara). A page book takes bookurl, type 2, and a limit in trial pages.
		book.setBaseurl(flowing ? down.getString("cxbfurl") : down.getString("bookurl"));
		book.setBooktype(flowing ? 8 : 2);
		// Limited unless the server reports the loan as made. A download without a session
		// therefore always ends up limited.
		book.setIslimit(!reply[0].getJSONObject("borrowinfo").getBoolean("borrowsuccess"));
		book.setLimitcount(flowing ? down.getInt("readpartmaxpara") : down.getInt("trialPage"));
		book.setTotalpagecount(down.getInt("totalpage"));
		book.setReadHOur(Integer.MAX_VALUE);
		book.setAddtime(System.currentTimeMillis());
		// The file lies at <cache>/<user>/<bookid>/<bookid>, for example .../user/b1/b1, the same
		// layout BookDaoTest stores.
		File file = new File(MyApp.getMyCatchPath(), book.getUser() + "/" + bookid + "/" + bookid);
		// Creates the folders so the copy below, or a later download, can write the file.
		file.getParentFile().mkdirs();
		book.setBookpath(file.getPath());
		// Only a flowing book's file is fetched here. A page book gets its path recorded, but no
		// file.
		if (flowing) {
			try (InputStream in = new URL(book.getBaseurl()).openStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// 4 is the state a finished download has on the shelf.
		book.setState(4);
		BookDao dao = new BookDao(main);
		// The result is ignored. When the book is already on the shelf, addBook refuses it and the
		// stored row is what comes back.
		dao.addBook(book);
		assertNotNull(dao.getBook(bookid));
		// Read back from the database, so the returned book carries its row id.
		return dao.getBook(bookid);
	}

	/** Sends a request with the session, as another device of the same reader would; the reply, or {} on a failure. */
	public static JSONObject request(Activity main, String method, String json) throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		// json must be an object with at least one member. Its opening brace is replaced by the
		// session member: {"BookID":"b1"} becomes {"SessionId":"…","BookID":"b1"}.
		String body = "{\"SessionId\":\"" + MyApp.getSessionId() + "\"," + json.substring(1);
		HttpUtil.getDataFromServer(method, HttpRequest.HttpMethod.POST, body, main, new HttpUtil.Callback<JSONObject>() {
			public void onSuccess(JSONObject object, String msg) {
				reply[0] = object;
			}

			public void onFailure(String msg) {
				// A failure answers {} so the await ends at once and the caller sees an empty
				// object instead of a timeout.
				reply[0] = new JSONObject();
			}

			public void onReLoad(LoginBean loginbean) {
			}
		});
		assertTrue(AppRun.await(() -> reply[0] != null));
		return reply[0];
	}

	/** Borrows the book whole through a logged-in download and shelves it unlimited. */
	public static Book borrow(Activity main, String bookid) throws Exception {
		// Passing the session turns the download into a loan. If the server did not lend the book,
		// the assertion fails.
		Book book = shelve(main, bookid, MyApp.getSessionId());
		assertFalse(book.Islimit());
		return book;
	}
}
