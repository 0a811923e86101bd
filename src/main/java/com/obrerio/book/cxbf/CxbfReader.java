package com.obrerio.book.cxbf;

import android.content.Context;
import android.util.DisplayMetrics;

import com.obrerio.book.bean.Book;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.flowingread.CxbfGlobal;
import com.obrerio.book.utils.SharedPreferencesUtil;

import org.json.JSONObject;

/**
 * One flowing book opened through ebk.Reader and paged for the saved font size and background.
 */
public class CxbfReader {
	/**
	 * Font size in CSS px for each font size type; book.setFontSize in cxbf.html uses the same
	 * table.
	 */
	public static final int[] FONT_SIZES = { 14, 16, 18, 20, 22, 24, 26 };
	public static final int DEFAULT_FONT_SIZE_TYPE = 2;
	/**
	 * Page background for each background type (default, parchment, eye care); book.setTheme in
	 * cxbf.html uses the same colors.
	 */
	public static final int[] BG_COLORS = { 0xFFFFFFFF, 0xFFF3E9C6, 0xFFCCE8CF };
	public static final int FORE_COLOR = 0xFF333333;

	private Context context;
	public int totalPages;
	public int bgColorType;
	public int fontSizeType;

	public CxbfReader(Context context, Book book) {
		this.context = context;
		// Indexes FONT_SIZES (0..6). The default 2 is 18px.
		fontSizeType = SharedPreferencesUtil.getPrefInt(context, CxbfGlobal.PREF_FONTSIZE, DEFAULT_FONT_SIZE_TYPE);
		// Indexes BG_COLORS (0..2). The default 0 is white.
		bgColorType = SharedPreferencesUtil.getPrefInt(context, CxbfGlobal.PREF_BGCOLOR, 0);
		// Must come before setFontInfo, which pages this book.
		Reader.OpenCXBF(book.getBookpath());
		setFontInfo();
	}

	/**
	 * Pages the book again for fontSizeType and bgColorType and counts its pages.
	 */
	public void setFontInfo() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int fontSize = FONT_SIZES[fontSizeType];
		// Text area in CSS px: the screen less cxbf.html's body padding (16 a side) and
		// fragment_main's title and progress lines; a line is 1.8 font sizes high.
		int emPerLine = (int) ((dm.widthPixels / dm.density - 32) / fontSize);
		// For example, 1280 pixels high at density 2: 640 - 96 = 544, and 544 / 32.4 gives 16
		// lines, so 288 characters per page.
		int lines = (int) ((dm.heightPixels / dm.density - 96) / (fontSize * 1.8f));
		Reader.SetFontInfo(0, fontSize, emPerLine * lines, bgColorType, BG_COLORS[bgColorType], FORE_COLOR);
		// The page of the last character of the last paragraph gives the page count. A book with
		// no paragraphs has 0 pages.
		int last = Reader.ParagraphCount() - 1;
		// Math.max keeps the index at 0 when the last paragraph is empty.
		totalPages = last < 0 ? 0 : Reader.Page(last, Math.max(Reader.ParagraphString(last).length() - 1, 0)) + 1;
	}

	/**
	 * The javascript URL that shows the page in cxbf.html.
	 */
	public String getPageContent(int page) {
		// U+2028 and U+2029 are allowed inside JSON strings but end a line in JavaScript source,
		// so they are escaped to keep the call intact.
		return "javascript:book.setPageHtml(" + JSONObject.quote(Reader.PageHtml(page)).replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029") + ")";
	}
}
