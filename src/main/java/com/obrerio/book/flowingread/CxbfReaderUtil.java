/*
 * Static helpers for a paged book reader. They map a page to its chapter and a paragraph to its
 * page, and build the JavaScript call that loads one page's HTML while keeping the shared current
 * page and the seek bar in step. They also work out where a page starts and ends by paragraph and
 * character, and store underlines and bookmarks as JSON arrays in shared preferences. Page data
 * comes from Reader and page counts from CxbfGlobal, so both must be loaded before any call.
 */
package com.obrerio.book.flowingread;

import android.content.Context;
import android.widget.SeekBar;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.bean.TargetNumBean;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CxbfReaderUtil {

	/**
	 * Returns the index of the last chapter whose "pageno" is at or before currentPage; the list
	 * must be sorted by ascending "pageno". Example with pagenos 0, 5, 9: page 7 gives 1, page 5
	 * gives 1, page 12 gives 2.
	 */
	public static int getCurrentChapter(int currentPage,
			List<Map<String, Object>> listMap) {
		// Stays at the last index when every pageno is below currentPage; an empty list, or a
		// first pageno above currentPage, gives -1.
		int currentChapter = listMap.size() - 1;
		int pageno = 0;
		for (int i = 0; i < listMap.size(); i++) {
			pageno = (Integer) listMap.get(i).get("pageno");
			if (currentPage <= pageno) {
				if (currentPage == (Integer) listMap.get(i).get("pageno")) {
					currentChapter = i;
				} else {
					currentChapter = i - 1;
				}
				break;
			}
		}
		return currentChapter;
	}

	public static String getDate(String template) {
		// A new formatter is built on each call, so no formatter state is shared between callers.
		SimpleDateFormat sdf = new SimpleDateFormat(template);
		return sdf.format(new Date());
	}

	public static String getPageContent(Context context, int currentPage,
			int count, SeekBar seekBar) {

		String pageHtml = Reader.PageHtml(currentPage);
		// The page HTML is passed as a quoted JavaScript string literal, so quotes and newlines in
		// it cannot end the call early.
		String url = "javascript:book.setPageHtml(" + toJsString(pageHtml)
				+ ")";
		// count chooses how the shared current page moves: -1 gives currentPage+1, 1 gives
		// currentPage-1, and 0 gives currentPage-1 except on the last page. With 10 pages and
		// count 0, page 9 stays 9 and page 4 becomes 3.
		switch (count) {
		case -1:
			CxbfGlobal.currentPage = currentPage + 1;
			break;
		case 0:
			CxbfGlobal.currentPage = currentPage == CxbfGlobal.numberOfPages - 1 ? currentPage
					: currentPage - 1;
			break;
		case 1:
			CxbfGlobal.currentPage = currentPage - 1;
			break;
		default:
			break;
		}
		seekBar.setProgress(CxbfGlobal.currentPage);
		return url;
	}

	private static String toJsString(String value) {
		// JSONObject.quote leaves U+2028 and U+2029 as they are, but older JavaScript treats them
		// as line breaks inside string literals, so they are escaped by hand.
		return JSONObject.quote(value).replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	public static TargetNumBean getPageTargetNum(int currentPage) {
		// 总页数
		int pageCount = CxbfGlobal.numberOfPages;
		// 总段数
		int paragraphCount = CxbfGlobal.paragraphCount;
		// 目标开始段和结束段
		int startParagraph = -1, startChar = -1, endParagraph = -1, endChar = -1;

		// If the page info can't be parsed, startParagraph and startChar stay -1.
		String startPageInfo = Reader.PageInfo(currentPage);
		try {
			JSONObject theParagraph = new JSONObject(startPageInfo);
			startParagraph = theParagraph.getInt("paragraphIndex");
			startChar = theParagraph.getInt("charIndex");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (currentPage < pageCount - 1) {
			String nextPageInfo = Reader.PageInfo(currentPage + 1);
			endParagraph = 0;
			int nextChar = 0;
			try {
				JSONObject theParagraph = new JSONObject(nextPageInfo);
				endParagraph = theParagraph.getInt("paragraphIndex");
				nextChar = theParagraph.getInt("charIndex");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 下一页从段首开始时，结束于上一段末尾
			if (nextChar == 0) {
				// Next page starting at paragraph 7, char 0: this page ends with paragraph 6 and
				// endChar stays -1.
				endParagraph = endParagraph - 1;
			} else {
				// Next page starting at paragraph 7, char 30: this page ends at paragraph 7, char
				// 29.
				endChar = nextChar - 1;
			}
		} else {
			// The last page runs to the final paragraph, with endChar left at -1.
			endParagraph = paragraphCount - 1;
		}
		return new TargetNumBean(startParagraph, startChar, endParagraph, endChar);
	}

	/**
	 * 跳转目录页码
	 */
	public static int getParaIxLocationPage(int paraIx) {
		int location = CxbfGlobal.numberOfPages - 1;
		// With page starts 0, 4, 9, 15: paraIx 20 returns page 3 directly, paraIx 10 returns page
		// 2 when the loop test fails, and paraIx 5 is found by the search at mid 1.
		if (paraIx < Reader.getparaIx(location)) {
			location = location - 1;
			int low = 0;
			// 二分查找包含该段落的页
			while (paraIx < Reader.getparaIx(location)) {
				int mid = (low + location) / 2;
				if (paraIx >= Reader.getparaIx(mid)
						&& paraIx < Reader.getparaIx(mid + 1)) {
					location = mid;
					break;
				}
				if (paraIx >= Reader.getparaIx(mid))
					low = mid + 1;
				if (paraIx < Reader.getparaIx(mid))
					location = mid - 1;
			}
		}
		return location;
	}

	public static void saveUnderline(JSONObject underline, boolean isNew)
			throws JSONException {
		save(underline, isNew, CxbfReaderActivity.underlineKey);
	}

	private static void save(JSONObject obj, boolean isNew, String key)
			throws JSONException {
		String stored = SharedPreferencesUtil.readSharePreferences(
				MyApp.getApp(), key, "BOOK_MARK", "[]");
		// Entries are kept under key in the "BOOK_MARK" preferences; a missing value reads as an
		// empty array.
		JSONArray jarray = new JSONArray(stored);
		obj.put("CreateTime", getDate("yyyy-MM-dd HH:mm:ss"));

		if (isNew) {// 是否是新添加的笔记划线
			jarray.put(obj);

		} else {
			JSONArray tmp = new JSONArray();
			String ruid = obj.optString("Ruid");
			obj.put("Modification", "");

			for (int i = 0; i < jarray.length(); i++) {
				JSONObject tobj = (JSONObject) jarray.get(i);
				// An entry without Ruid makes getString throw, so nothing is written back.
				if (tobj.getString("Ruid").equals(ruid)) {
					tmp.put(obj);
				} else {
					tmp.put(tobj);
				}
			}
			jarray = tmp;

		}
		SharedPreferencesUtil.writeSharePreferences(MyApp.getApp(), key,
				jarray.toString(), "BOOK_MARK");
		LogUtils.i("保存笔记划线成功");
	}

	public static void saveBookmark(JSONObject obj, boolean isNew)
			throws JSONException {
		save(obj, isNew, CxbfReaderActivity.bookmarkKey);
	}

}
