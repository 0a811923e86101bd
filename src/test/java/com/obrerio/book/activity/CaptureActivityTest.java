/*
 * Exercises scanning from the home screen: scan() taps the icon, runs the scanner on fake camera
 * frames and hands its result back to the caller, and each test then checks what the caller does
 * with the decoded text. The kinds of codes covered are a book code that opens a detail page,
 * kiosk links that add page or flowing books to the shelf, codes with CX_QCode that open a book or
 * add a newspaper, a newspaper given as JSON, and other text that is shown and copied to the
 * clipboard. stored() reads back what was saved through BookDao.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrerio.book.AppRun;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.camera.CaptureActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Scanning (JOBS.md §2 J1): the home's right icon starts the scanner; ScanOperations handles its result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Prefixes for scanned links; the tests append the type number and the book id, or the id
	 * parameter for CX_QCode.
	 */
	static final String KIOSK = "http://www.bookserver.example/tprDataServer/anon/qr?type=";
	static final String CX_QCODE = "http://www.bookserver.example/CX_QCode.aspx?";

	/**
	 * Taps the caller's scan icon, runs the scanner it starts with the device's camera showing a
	 * blank frame and then a frame holding the QR code of the text, and hands the scanner's result
	 * back to the caller.
	 */
	static void scan(Activity caller, int icon, String text) throws Exception {
		caller.findViewById(icon).performClick();
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		// The scanner must be started for a result with request code 1, the code its result is
		// handed back under.
		assertEquals(1, started.requestCode);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// the device creates the preview surface
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The scanner keeps its camera in a private field named "camera", read by reflection so
		// the test can set the preview size and feed frames through the camera's shadow.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Parameters parameters = camera.getParameters();
		// The preview size is set to 320 by 240, the size of the frames built by frame(), so that
		// the frame bytes and the size the decoder uses agree.
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);

		// A blank frame decodes to nothing, so the scanner must keep running; only the frame
		// holding the code finishes it, with RESULT_OK.
		shadowOf(camera).invokePreviewCallback(frame(320, 240, null));
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(320, 240, text));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		AppRun.returnResult(caller, capture);
	}

	/** An NV21 preview frame: white, with the text's QR code in its luminance plane when there is one. */
	static byte[] frame(int width, int height, String text) throws Exception {
		// NV21 is a full-size luminance plane followed by chroma at half the size: for 320 by 240
		// that is 76800 + 38400 = 115200 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// The whole buffer first gets 128, the middle value, which leaves the chroma without
		// colour; the luminance plane is then overwritten with 255.
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, width * height, (byte) 255);
		if (text != null) {
			// The code is drawn at the full frame size, with UTF-8 set so that Chinese text
			// survives encoding.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (code.get(x, y)) {
						// Each dark module becomes luminance 0 at index y * width + x in the
						// luminance plane.
						nv21[y * width + x] = 0;
					}
				}
			}
		}
		return nv21;
	}

	/**
	 * Returns null when no book has the id, which the tests use to show that nothing was stored.
	 */
	static Book stored(Context context, String bookid) {
		return new BookDao(context).getBookById(bookid);
	}

	/**
	 * 首页右上图标打开扫描；图书二维码（类型2）打开该书的详情页
	 */
	@Test
	public void aBooksCodeFromTheHomeOpensItsDetail() throws Exception {
		Activity main = AppRun.launcher();
		scan(main, R.id.iv_right, KIOSK + "2&bookid=b01");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewDetailForScanActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("b01", intent.getStringExtra("bookid"));
		final Activity detail = AppRun.launch(NewDetailForScanActivity.class, intent);
		assertTrue(AppRun.await(() -> AppRun.screen(detail).contains("The Lighthouse at Gull Point")));
	}

	/**
	 * 借阅机链接：按服务器回应头中的书名和页数把版式书（类型1）或流式书（类型3）加入书架；已有的书、服务器上没有的书都有提示
	 */
	@Test
	public void aKioskLinkAddsAPageOrFlowingBookToTheShelf() throws Exception {
		final Activity main = AppRun.launcher();
		scan(main, R.id.iv_right, KIOSK + "1&bookid=b02");
		// The book is added only after the server answers, so the toast is awaited; the shelf is
		// then opened with the "scanhandle" extra and the scanned book.
		assertTrue(AppRun.await(() -> "已加入书架".equals(ShadowToast.getTextOfLatestToast())));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("scanhandle", intent.getStringExtra("scanhandle"));
		Book page = stored(main, "b02");
		assertEquals("Notes on Quiet Gardens", page.getBookname());
		// Type 1 in the link is stored as book type 4, and type 3 as type 6; the scanned link is
		// kept as the base URL.
		assertEquals(4, page.getBooktype());
		assertEquals(KIOSK + "1&bookid=b02", page.getBaseurl());
		assertEquals(page.getBookpath(), ((Book) intent.getSerializableExtra("scanBook")).getBookpath());

		scan(main, R.id.iv_right, KIOSK + "3&bookid=b08");
		assertTrue(AppRun.await(() -> stored(main, "b08") != null));
		assertEquals("山中来信", stored(main, "b08").getBookname());
		assertEquals(6, stored(main, "b08").getBooktype());

		ShadowToast.reset();
		// Scanning b02 again must not add a second copy; the toast names the book already on the
		// shelf. b99 is unknown to the server, so the error toast shows and nothing is stored.
		scan(main, R.id.iv_right, KIOSK + "1&bookid=b02");
		assertTrue(AppRun.await(() -> "书架中已有《Notes on Quiet Gardens》这本书".equals(ShadowToast.getTextOfLatestToast())));
		scan(main, R.id.iv_right, KIOSK + "1&bookid=b99");
		assertTrue(AppRun.await(() -> "网络异常或二维码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, stored(main, "b99"));
	}

	/**
	 * 一体机二维码（含CX_QCode）：回应头title为1时打开链接中BookId那本书的详情页
	 */
	@Test
	public void aCxQCodeForABookOpensItsDetail() throws Exception {
		final Activity main = AppRun.launcher();
		scan(main, R.id.iv_right, CX_QCODE + "BookId=b03");
		// The detail screen opens only after the server's answer, so the test waits for a started
		// activity before taking it.
		assertTrue(AppRun.await(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewDetailForScanActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("b03", intent.getStringExtra("bookid"));
	}

	/**
	 * 一体机二维码中的报纸：按回应头加入书架并在网页阅读器中打开；服务器上没有的报纸有提示
	 */
	@Test
	public void aCxQCodeForANewspaperAddsIt() throws Exception {
		final Activity main = AppRun.launcher();
		scan(main, R.id.iv_right, CX_QCODE + "id=201");
		assertTrue(AppRun.await(() -> "《科技日报》已添加到书架".equals(ShadowToast.getTextOfLatestToast())));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebReaderActivity.class.getName(), intent.getComponent().getClassName());
		Book paper = stored(main, "201");
		// A newspaper from a CX_QCode is stored as book type 9, with the reader page from the
		// server's answer as its path.
		assertEquals(9, paper.getBooktype());
		assertEquals("http://www.bookserver.example/read/news_list.html?newsid=201", paper.getBookpath());

		scan(main, R.id.iv_right, CX_QCODE + "id=999");
		assertTrue(AppRun.await(() -> "网络异常或二维码错误".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * 报刊二维码（JSON）：报纸加入报纸书架并在网页阅读器中打开
	 */
	@Test
	public void aJsonCodeAddsANewspaper() throws Exception {
		Activity main = AppRun.launcher();
		scan(main, R.id.iv_right, "{\"name\":\"晨光晚报\",\"id\":\"np7\",\"type\":\"newspaper\","
				+ "\"url\":\"http://203.0.113.10:8099/read/news_list.html?newsid=46\","
				+ "\"cover\":\"http://203.0.113.10:8099/read/files/logo/46.png\"}");
		// The toast is read without waiting, so handling the JSON code must finish within the
		// scan, with no server call.
		assertEquals("《晨光晚报》已添加到书架", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebReaderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("晨光晚报", ((Book) intent.getSerializableExtra("book")).getBookname());
		assertEquals(9, stored(main, "np7").getBooktype());
		assertTrue(NewspaperShelfActivityTest.stored(main).contains("晨光晚报"));
	}

	/**
	 * 其他文字（包括缺少封面的报刊JSON）显示出来并复制到剪贴板
	 */
	@Test
	public void otherTextIsShownAndCopied() throws Exception {
		Activity main = AppRun.launcher();
		// The second text is JSON that lacks the cover and type fields, so it must be treated as
		// plain text like the card number.
		String[] texts = {"读者证号 20240001", "{\"name\":\"晨光晚报\",\"id\":\"np7\",\"url\":\"x\"}"};
		for (String text : texts) {
			scan(main, R.id.iv_right, text);
			String dialog = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
			assertTrue(dialog, dialog.contains("刚扫描的内容"));
			assertTrue(dialog, dialog.contains(text));
			ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		}
		// np7 must stay unstored, which shows that the JSON without a cover was not added to the
		// shelf.
		assertEquals(null, stored(main, "np7"));
	}
}
