/*
 * Shows a flowing-text book as one pager page per CxbfWebView. onCreate reads the book and user
 * from the intent, pages the book with CxbfReader, flattens the catalog into a list with page
 * numbers, starts a local HTTP server on port 8089 fed with the book file's bytes, and opens at
 * the requested or saved page. Each page loads cxbf.html and then receives its theme, font size,
 * content and stored underlines through javascript: URLs. The page script and CxbfBookmarkUtils
 * report back through the handler's message codes. CxbfGlobal holds the reading state that the
 * pager listener, chapter buttons and repaging all update: current page, chapter, limit page and
 * page count.
 */
package com.obrerio.book.flowingread;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.activity.NewDetailForScanActivity;
import com.obrerio.book.activity.SeetingActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.RectBean;
import com.obrerio.book.bean.TargetNumBean;
import com.obrerio.book.cxbf.CxbfReader;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 流式阅读界面：图书由ebk.Reader分页，每页是CxbfSwitchView中的一个CxbfWebView
 */
public class CxbfReaderActivity extends CxbfBaseActivity implements CxbfPageChangeCallback {
	/**
	 * Keys of this user's and book's bookmarks and underlines in the "BOOK_MARK" preferences, the
	 * keys CxbfBookmarkUtils.getBookMarks merges the server's into.
	 */
	public static String bookmarkKey;
	public static String underlineKey;

	/**
	 * The local image server binds to this fixed port on localhost; if start throws IOException,
	 * the error is only printed and reading goes on.
	 */
	private static final int SERVER_PORT = 8089;
	/**
	 * Used for both the start and end times of the reading log sent in finish.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** 划线颜色，依次对应highlight_color_a到e */
	private static final String[] COLORS = { "#6BC468", "#F3A200", "#D74D1E", "#41A1D0", "#7B589E" };

	private Book book;
	private CxbfReader reader;
	private CxbfBookmarkUtils bookmarkUtils;
	/**
	 * When true and a session exists, onCreate asks the server for the reading page and the
	 * bookmarks.
	 */
	private boolean syn;
	/**
	 * True for a limited book whose type is not 6; it caps limitPage and shows the borrow button.
	 */
	private boolean isTrial;
	/**
	 * Formatted time reading began, sent together with the end time in finish.
	 */
	private String startTime;
	/** 最近点击的划线 */
	private JSONObject currentLine;

	/**
	 * CxbfWebView's page script: 1 underline tapped (obj its Ruid), 2 new underline, 3 note
	 * positions ready, 4 new underline for a note; CxbfBookmarkUtils: 5 the server's reading page.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Looks the Ruid up on the page currently shown; the popup opens only when the
				// lookup finds a line and the highlight popup is not already open.
				currentLine = currentWebView().getTargetJSONObject((String) msg.obj);
				if (currentLine != null && !CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING) {
					closeAllPopupWindow();
					initHighlightPopupWindow(0, 0);
				}
				break;
			case 2:
			case 4:
				try {
					// The script's JSON gets BookId and Type, is saved as a new line (true), is
					// uploaded as MARK, and every loaded page is redrawn before code 4 goes on to
					// the note editor.
					JSONObject json = new JSONObject((String) msg.obj);
					json.put("BookId", CxbfGlobal.cxbfId);
					json.put("Type", "UNDERLINE");
					CxbfReaderUtil.saveUnderline(json, true);
					upload(json, "MARK");
					showLines();
					if (msg.what == 4) {
						openNote(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				showNoteButtons();
				break;
			case 5:
				// msg.obj is a page index; jumpToPage drops it when it lies past limitPage.
				jumpToPage((Integer) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because Android accepts window features only before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置中的阅读选项：状态栏、音量键翻页、屏幕关闭时间
		SeetingActivity.applyReaderOptions(this);
		super.onCreate(savedInstanceState);
		// initData must come first, since initSetting reads reader.fontSizeType and
		// reader.bgColorType from the reader it creates.
		initData();
		initSetting();
		setListener();
		// Called once at start so the keep-screen-on period begins without waiting for a touch.
		onUserInteraction();
		if (syn && MyApp.getSessionId() != null) {
			bookmarkUtils.getReadingBook(MyApp.getSessionId(), CxbfGlobal.cxbfId, "Android");
			bookmarkUtils.getBookMarks(MyApp.getSessionId(), CxbfGlobal.cxbfId, "");
		}
	}

	private void initData() {
		Intent intent = getIntent();
		// The book extra is required; a missing one fails at book.getBookid below.
		book = (Book) intent.getSerializableExtra("book");
		// only the shelves leave "syn" out, and only they take the reading page from the server
		syn = intent.getBooleanExtra("syn", true);
		LoginBean loginbean = MyApp.getLoginbean();
		// The user ID is empty when nobody is logged in.
		CxbfGlobal.USER_ID = loginbean == null ? "" : loginbean.getUserID();
		CxbfGlobal.USER_NAME = MyApp.getUserName();
		CxbfGlobal.cxbfId = book.getBookid();
		// Per-user, per-book keys: for user "u1" and book "123", the bookmark key is PREF_BOOKMARK
		// followed by "_u1_123".
		bookmarkKey = CxbfGlobal.PREF_BOOKMARK + "_" + CxbfGlobal.USER_NAME + "_" + CxbfGlobal.cxbfId;
		underlineKey = CxbfGlobal.PREF_UNDERLINE + "_" + CxbfGlobal.USER_NAME + "_" + CxbfGlobal.cxbfId;
		// Start time in milliseconds, used in finish to work out lengthtime.
		CxbfGlobal.starttime = System.currentTimeMillis();
		startTime = CxbfReaderUtil.getDate(DATE_FORMAT);
		bookmarkUtils = new CxbfBookmarkUtils(this, handler);

		// CxbfReader is built before the static Reader queries and before countPages, which reads
		// its totalPages.
		reader = new CxbfReader(this, book);
		CxbfGlobal.paragraphCount = Reader.ParagraphCount();
		catalog = Reader.Catalog();
		// 试读图书只能读到试读段落所在的页，与目录置灰的规则相同
		isTrial = book.Islimit() && book.getBooktype() != 6;
		// Needs isTrial and catalog to be set already, because it computes limitPage and the
		// catalog page numbers.
		countPages();

		// 为页面中的图片提供本地服务
		server = new CxbfHttpServer("localhost", SERVER_PORT);
		server.setContext(this);
		// The book file's bytes are handed over before start is called.
		server.setByteArrayFile(CxbfGetImgUtil.getBytes(this, book.getBookpath()));
		try {
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A paraix below 0 means none was given: the page saved under PREF_PAGESBMARK plus the
		// book ID is used, or 0 if none; otherwise the page of that paragraph is used.
		int paraix = intent.getIntExtra("paraix", -1);
		int page = paraix < 0 ? SharedPreferencesUtil.getPrefInt(this, CxbfGlobal.PREF_PAGESBMARK + CxbfGlobal.cxbfId, 0)
				: CxbfReaderUtil.getParaIxLocationPage(paraix);
		// Clamped to the trial limit: a saved page of 40 with limitPage 12 opens at 12.
		CxbfGlobal.currentPage = Math.min(page, CxbfGlobal.limitPage);
		// The adapter's count comes from limitPage, so countPages has to run before it.
		adapter = new MyAdapter();
		viewContainer.setAdapter(adapter);
		viewContainer.setCurrentItem(CxbfGlobal.currentPage, false);
		// Called directly because the page listener is only added later, in setListener, so this
		// first setCurrentItem reaches no onPageSelected.
		currentPageChanged();
	}

	/**
	 * 页数、试读页和目录页码随字体大小变化
	 */
	private void countPages() {
		CxbfGlobal.numberOfPages = reader.totalPages;
		// A trial book stops at the page of its limit-count paragraph; any other book stops at the
		// last index, so 200 pages give 199.
		CxbfGlobal.limitPage = isTrial ? CxbfReaderUtil.getParaIxLocationPage(book.getLimitcount())
				: CxbfGlobal.numberOfPages - 1;
		// Rebuilt on every call so the page numbers follow a new font size.
		catalogList = new ArrayList<Map<String, Object>>();
		try {
			// A parse error is only printed, and the list stays empty or partly filled.
			addCatalog(new JSONArray(catalog), 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The seek bar cannot be dragged past limitPage.
		bottom_progress.setMax(CxbfGlobal.limitPage);
	}

	/**
	 * Flattens depth-first with each parent before its children, starting at level 1; for example,
	 * [A with child A1, B] becomes A(1), A1(2), B(1). A missing Paraix reads as 0.
	 */
	private void addCatalog(JSONArray nodes, int level) throws JSONException {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", node.optString("text"));
			map.put("level", level);
			map.put("Paraix", node.optInt("Paraix"));
			map.put("pageno", CxbfReaderUtil.getParaIxLocationPage(node.optInt("Paraix")));
			catalogList.add(map);
			if (node.optJSONArray("children") != null) {
				addCatalog(node.optJSONArray("children"), level + 1);
			}
		}
	}

	private void initSetting() {
		setting_font_size_tv.setText(String.valueOf(CxbfReader.FONT_SIZES[reader.fontSizeType]));
		RadioButton[] backgrounds = { setting_bg_default, setting_bg_pergamyn, setting_bg_eyeshield };
		// The three buttons are in bgColorType order, the same order setListener uses.
		backgrounds[reader.bgColorType].setChecked(true);
		setting_light_sb.setMax(255);
		// Brightness runs from 0 to 255 and defaults to 128; setBrightness divides it by 255.
		setting_light_sb.setProgress(SharedPreferencesUtil.getPrefInt(this, CxbfGlobal.PREF_BRIGHT, 128));
		setting_light_sys.setChecked(SharedPreferencesUtil.getPreBoolean(this, CxbfGlobal.PREF_ISCHECK, true));
		setBrightness();
		// The borrow button is shown only for trial books.
		top_borrow.setVisibility(isTrial ? View.VISIBLE : View.GONE);
	}

	private void setListener() {
		viewContainer.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				CxbfGlobal.currentPage = position;
				currentPageChanged();
			}
		});
		top_bookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addBookmark();
			}
		});
		top_catalog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllPopupWindow();
				Intent intent = new Intent(CxbfReaderActivity.this, CxbfReadManageActivity.class);
				intent.putExtra("book", book);
				intent.putExtra("catalog", catalog);
				intent.putExtra("limitPage", CxbfGlobal.limitPage);
				startActivityForResult(intent, 1);
			}
		});
		top_allbookShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare(true, null);
			}
		});
		top_borrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CxbfReaderActivity.this, NewDetailForScanActivity.class);
				intent.putExtra("bookid", book.getBookid());
				startActivity(intent);
			}
		});
		bottom_previous_chapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentChapter indexes the flat catalog, so nested entries count as steps too;
				// at index 0 or -1 nothing happens.
				if (CxbfGlobal.currentChapter > 0) {
					jumpToPage((Integer) catalogList.get(CxbfGlobal.currentChapter - 1).get("pageno"));
				}
			}
		});
		bottom_next_chapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CxbfGlobal.currentChapter + 1 < catalogList.size()) {
					jumpToPage((Integer) catalogList.get(CxbfGlobal.currentChapter + 1).get("pageno"));
				}
			}
		});
		bottom_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the drag; the page moves when the drag is released.
				bottom_page_index_tv.setText((progress + 1) + "/" + CxbfGlobal.numberOfPages);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				jumpToPage(seekBar.getProgress());
			}
		});
		setting_font_bigger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// changeFontSize ignores an index outside FONT_SIZES.
				changeFontSize(reader.fontSizeType + 1);
			}
		});
		setting_font_smaller.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFontSize(reader.fontSizeType - 1);
			}
		});
		RadioButton[] backgrounds = { setting_bg_default, setting_bg_pergamyn, setting_bg_eyeshield };
		for (int i = 0; i < backgrounds.length; i++) {
			// The loop index is both the bgColorType and the value saved under PREF_BGCOLOR.
			final int type = i;
			backgrounds[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reader.bgColorType = type;
					SharedPreferencesUtil.setPrefInt(CxbfReaderActivity.this, CxbfGlobal.PREF_BGCOLOR, type);
					// The page view's background comes from bgColorType when the page is built, so
					// every page is rebuilt.
					repage();
				}
			});
		}
		setting_light_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the user's drags count, so setProgress in initSetting saves nothing;
				// dragging also unchecks system brightness.
				if (fromUser) {
					SharedPreferencesUtil.setPrefInt(CxbfReaderActivity.this, CxbfGlobal.PREF_BRIGHT, progress);
					setting_light_sys.setChecked(false);
					setBrightness();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		setting_light_sys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesUtil.setPrefBoolean(CxbfReaderActivity.this, CxbfGlobal.PREF_ISCHECK, isChecked);
				setBrightness();
			}
		});
		highlight_copy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initHighlightPopupWindow(0, 0);
				AnyUtils.copy(currentLine.optString("Text"), CxbfReaderActivity.this);
			}
		});
		highlight_deleteLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initHighlightPopupWindow(0, 0);
				deleteLine(currentLine.optString("Ruid"));
			}
		});
		highlight_addNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initHighlightPopupWindow(0, 0);
				openNote(currentLine);
			}
		});
		ImageView[] colors = { highlight_color_a, highlight_color_b, highlight_color_c, highlight_color_d,
				highlight_color_e };
		for (int i = 0; i < colors.length; i++) {
			// The colour views a to e match the order of COLORS.
			final String color = COLORS[i];
			colors[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initHighlightPopupWindow(0, 0);
					try {
						currentLine.put("Color", color);
						// false marks an existing line, unlike true for a newly drawn one.
						CxbfReaderUtil.saveUnderline(currentLine, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A line that has note text is uploaded as NOTE, so recolouring it keeps it a
					// note.
					upload(currentLine, currentLine.optString("Note").isEmpty() ? "MARK" : "NOTE");
					showLines();
				}
			});
		}
	}

	/**
	 * 轻点屏幕中部开关菜单，轻点其他位置关闭已打开的弹窗
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			previousX = ev.getX();
			previousY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && CxbfGlobal.IS_ACTIONMODE_CLOSED
				&& Math.abs(ev.getX() - previousX) < 10 && Math.abs(ev.getY() - previousY) < 10) {
			// Only the middle third opens the menu: on a 1080 px screen, x must be above 360 and
			// below 720.
			int width = getResources().getDisplayMetrics().widthPixels;
			if (CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING) {
				initHighlightPopupWindow(0, 0);
			} else if (popupWindowIsShowing) {
				closeAllPopupWindow();
			} else if (ev.getX() > width / 3 && ev.getX() < width * 2 / 3) {
				initPopupWindow();
			}
		}
		// Always passed on, so the pager and the web views still get every event.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void currentPageChanged() {
		int page = CxbfGlobal.currentPage;
		// The chapter is recomputed, and the page is saved for this book so the next open starts
		// here.
		CxbfGlobal.currentChapter = CxbfReaderUtil.getCurrentChapter(page, catalogList);
		SharedPreferencesUtil.setPrefInt(this, CxbfGlobal.PREF_PAGESBMARK + CxbfGlobal.cxbfId, page);
		bottom_progress.setProgress(page);
		// The label is 1-based: page 0 of 150 shows "1/150".
		bottom_page_index_tv.setText((page + 1) + "/" + CxbfGlobal.numberOfPages);
	}

	/**
	 * 屏幕在最后一次操作后保持常亮，到设置的关闭时间为止
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SeetingActivity.keepScreenOn(getWindow());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A non-zero step turns the page, and returning true keeps the key from its default
		// handling.
		int step = SeetingActivity.volumeKeyStep(keyCode);
		if (step != 0) {
			// A negative target is clamped to 0 by ViewPager.
			jumpToPage(viewContainer.getCurrentItem() + step);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void jumpToPage(int page) {
		// For a non-trial book the limit is the last page, so a jump past it is dropped without a
		// toast.
		if (page > CxbfGlobal.limitPage) {
			if (isTrial) ToastUtil.showToast(this, "超过试读页数");
		} else {
			viewContainer.setCurrentItem(page, false);
		}
	}

	private void changeFontSize(int type) {
		if (type >= 0 && type < CxbfReader.FONT_SIZES.length) {
			reader.fontSizeType = type;
			SharedPreferencesUtil.setPrefInt(this, CxbfGlobal.PREF_FONTSIZE, type);
			setting_font_size_tv.setText(String.valueOf(CxbfReader.FONT_SIZES[type]));
			repage();
		}
	}

	/**
	 * 按新的字体和背景重新分页，停留在当前页首字所在的页
	 */
	private void repage() {
		// Captured before setFontInfo changes the paging, so it still describes the old page's
		// first character.
		TargetNumBean target = CxbfReaderUtil.getPageTargetNum(CxbfGlobal.currentPage);
		reader.setFontInfo();
		countPages();
		// getItemPosition returns POSITION_NONE, so every live page is rebuilt.
		adapter.notifyDataSetChanged();
		// Reader.Page maps that paragraph and character to its new page, which is clamped to the
		// new limit.
		CxbfGlobal.currentPage = Math.min(Reader.Page(target.startParagraph, target.startChar), CxbfGlobal.limitPage);
		viewContainer.setCurrentItem(CxbfGlobal.currentPage, false);
		currentPageChanged();
	}

	private void setBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// When checked, the window follows the system brightness; otherwise progress 128 gives
		// about 0.502.
		lp.screenBrightness = setting_light_sys.isChecked() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
				: setting_light_sb.getProgress() / 255f;
		getWindow().setAttributes(lp);
	}

	private void addBookmark() {
		TargetNumBean target = CxbfReaderUtil.getPageTargetNum(CxbfGlobal.currentPage);
		JSONObject json = new JSONObject();
		try {
			// The Ruid is paragraph_char: paragraph 12, char 40 gives "12_40", so two bookmarks on
			// the same page start share a Ruid.
			json.put("Ruid", target.startParagraph + "_" + target.startChar);
			json.put("BookId", CxbfGlobal.cxbfId);
			json.put("Type", "BOOKMARK");
			json.put("StartParam", target.startParagraph);
			json.put("StartCharIndex", target.startChar);
			json.put("EndParam", target.endParagraph);
			json.put("EndCharIndex", target.endChar);
			// Text is the whole paragraph the page starts in.
			json.put("Text", Reader.ParagraphString(target.startParagraph));
			json.put("Note", "");
			json.put("Color", "");
			CxbfReaderUtil.saveBookmark(json, true);
			upload(json, "BOOKMARK");
			ToastUtil.showToast(this, "书签添加成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录后才同步书签、划线和笔记到服务器
	 */
	private void upload(JSONObject json, String type) {
		// Without a session nothing reaches the server; callers have already saved locally.
		String sessionId = MyApp.getSessionId();
		if (sessionId != null) {
			// Every field is sent through optString: numbers become decimal text and a missing
			// field becomes "".
			bookmarkUtils.addBookMarkArray(json.optString("Ruid"), sessionId, CxbfGlobal.cxbfId,
					json.optString("StartParam"), json.optString("EndParam"), json.optString("StartCharIndex"),
					json.optString("EndCharIndex"), json.optString("Text"), json.optString("Note"),
					json.optString("Color"), type);
		}
	}

	private void deleteLine(String ruid) {
		try {
			// Underlines are kept as a JSON array in the PREF_BOOKMARK preferences under
			// underlineKey, defaulting to "[]".
			JSONArray lines = new JSONArray(SharedPreferencesUtil.readSharePreferences(this, underlineKey,
					CxbfGlobal.PREF_BOOKMARK, "[]"));
			JSONArray kept = new JSONArray();
			for (int i = 0; i < lines.length(); i++) {
				// Every entry with a matching Ruid is dropped, duplicates included.
				if (!ruid.equals(lines.getJSONObject(i).optString("Ruid"))) {
					kept.put(lines.get(i));
				}
			}
			SharedPreferencesUtil.writeSharePreferences(this, underlineKey, kept.toString(), CxbfGlobal.PREF_BOOKMARK);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (MyApp.getSessionId() != null) {
			// The server receives the Ruid wrapped in quotes, for example "12_40" with its quote
			// marks.
			bookmarkUtils.delBookMark(MyApp.getSessionId(), Collections.singletonList("\"" + ruid + "\""));
		}
		showLines();
	}

	private void openNote(JSONObject json) {
		// The flag is set before the editor starts; its result arrives in onActivityResult with
		// result code 2.
		CxbfGlobal.IS_OPENED_NOTE = true;
		Intent intent = new Intent(this, CxbfAddNoteActivity.class);
		intent.putExtra("jsonString", json == null ? null : json.toString());
		startActivityForResult(intent, 2);
	}

	private CxbfWebView currentWebView() {
		// pages holds only instantiated pages, keyed by position.
		return adapter.pages.get(viewContainer.getCurrentItem());
	}

	/**
	 * 在所有已加载的页面上重画划线
	 */
	private void showLines() {
		// Read once and applied to every live page.
		String lines = SharedPreferencesUtil.readSharePreferences(this, underlineKey, CxbfGlobal.PREF_BOOKMARK, "[]");
		for (int i = 0; i < adapter.pages.size(); i++) {
			showLines(adapter.pages.valueAt(i), lines);
		}
	}

	private void showLines(CxbfWebView webView, String lines) {
		// Native highlights, note buttons and rects are all cleared before the script gets the new
		// lines; the script then reports positions through code 3, and showNoteButtons rebuilds
		// the buttons.
		webView.clearHighlightArray();
		try {
			JSONArray array = new JSONArray(lines);
			for (int i = 0; i < array.length(); i++) {
				webView.addHighlightJSON(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (Button noteBtn : webView.getNoteBtnList()) {
			webView.removeView(noteBtn);
		}
		webView.clearNoteBtnList();
		webView.clearRectBeanList();
		webView.loadUrl("javascript:book.setLines(" + lines + ")");
	}

	/**
	 * 在笔记划线的末尾放置笔记按钮
	 */
	private void showNoteButtons() {
		// Rect values are multiplied by the screen density: a height of 20 at density 3 gives a 60
		// px square button placed at right*3 and top*3.
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < adapter.pages.size(); i++) {
			final CxbfWebView webView = adapter.pages.valueAt(i);
			for (int j = 0; j < webView.getRectBeanList().size(); j++) {
				RectBean rect = webView.getRectBeanList().get(j);
				// A rect that already has a button is skipped, so a repeated code 3 adds no
				// duplicates.
				if (webView.getTargetNoteBtn(rect.ruid) == null) {
					Button noteBtn = new Button(this);
					noteBtn.setBackgroundResource(R.drawable.note);
					// The tag carries the Ruid, so a click finds its line.
					noteBtn.setTag(rect.ruid);
					noteBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openNote(webView.getTargetJSONObject((String) v.getTag()));
						}
					});
					int size = (int) (rect.height * density);
					webView.addView(noteBtn, new AbsoluteLayout.LayoutParams(size, size, (int) (rect.right * density),
							(int) (rect.top * density)));
					webView.addNoteBtnToList(noteBtn);
				}
			}
		}
	}

	public void showShare(final boolean allBook, final String text) {
		// the page script calls this off the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareSDK.initSDK(CxbfReaderActivity.this);
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setTitle(book.getBookname());
				// Sharing the whole book sends the title in 《》; otherwise the given text is sent.
				oks.setText(allBook ? "《" + book.getBookname() + "》" : text);
				oks.setSite(getString(R.string.app_name));
				oks.show(CxbfReaderActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked; result 1 carries a catalog pageno (default 0), result 2
		// carries note JSON uploaded as NOTE, and other codes are ignored.
		if (resultCode == 1) {
			jumpToPage(data.getIntExtra("pageno", 0));
		} else if (resultCode == 2) {
			try {
				upload(new JSONObject(data.getStringExtra("json")), "NOTE");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showLines();
		}
	}

	/**
	 * 退出时上传阅读进度和本次阅读日志
	 */
	@Override
	public void finish() {
		String sessionId = MyApp.getSessionId();
		if (sessionId != null) {
			// The reading position sent is the first paragraph and character of the current page.
			TargetNumBean target = CxbfReaderUtil.getPageTargetNum(CxbfGlobal.currentPage);
			bookmarkUtils.addReadingBook(sessionId, CxbfGlobal.cxbfId, target.startParagraph, target.startChar,
					MyApp.getApp().getDeviceID());
			// Counts each finish that has a session: 4 becomes 5, which is saved and sent.
			int offlinetimes = SharedPreferencesUtil.getPrefInt(this, CxbfGlobal.OFFLINETIMES, 0) + 1;
			SharedPreferencesUtil.setPrefInt(this, CxbfGlobal.OFFLINETIMES, offlinetimes);
			CxbfGlobal.endtime = System.currentTimeMillis();
			CxbfGlobal.lengthtime = CxbfGlobal.endtime - CxbfGlobal.starttime;
			// The network flag is 0 when the network is usable and 1 otherwise; page index 49 of
			// 200 gives 25.0 percent, and 90500 ms gives 90.5 seconds.
			bookmarkUtils.addOffReadingBook(CxbfGlobal.cxbfId, NetUtils.isNetCanUse(this) ? 0 : 1,
					CxbfGlobal.numberOfPages, CxbfGlobal.currentPage + 1,
					(CxbfGlobal.currentPage + 1) * 100f / CxbfGlobal.numberOfPages, startTime,
					CxbfReaderUtil.getDate(DATE_FORMAT), CxbfGlobal.lengthtime / 1000.0, offlinetimes);
		}
		// Runs whether or not a session exists.
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the image server and closes the book in Reader.
		server.stop();
		Reader.CloseCXBF();
		super.onDestroy();
	}

	/**
	 * 每页一个fragment_main，页面内容由CxbfReader.getPageContent给出
	 */
	public class MyAdapter extends PagerAdapter {
		/**
		 * Holds only the pages between instantiateItem and destroyItem; showLines and
		 * showNoteButtons walk it.
		 */
		private SparseArray<CxbfWebView> pages = new SparseArray<CxbfWebView>();

		@Override
		public int getCount() {
			// A limitPage of 12 gives 13 pages, so a trial reader cannot swipe past the limit.
			return CxbfGlobal.limitPage + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(CxbfReaderActivity.this).inflate(R.layout.fragment_main, container, false);
			view.setBackgroundColor(CxbfReader.BG_COLORS[reader.bgColorType]);
			// A chapter below 0 leaves the chapter title blank.
			int chapter = CxbfReaderUtil.getCurrentChapter(position, catalogList);
			((TextView) view.findViewById(R.id.fm_bookname_tv)).setText(book.getBookname());
			((TextView) view.findViewById(R.id.fm_chapter_tv))
					.setText(chapter < 0 ? "" : (String) catalogList.get(chapter).get("text"));
			((TextView) view.findViewById(R.id.fm_progress_tv))
					.setText((position + 1) + " / " + CxbfGlobal.numberOfPages);
			final CxbfWebView webView = (CxbfWebView) view.findViewById(R.id.webView);
			webView.setReaderActivity(CxbfReaderActivity.this);
			// CxbfGlobal.currentPage follows the pager (onPageSelected), not the pages it builds
			final String pageContent = reader.getPageContent(position);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// These calls wait for onPageFinished so they reach the loaded cxbf.html;
					// theme and font size go first, then the content, then the lines.
					webView.loadUrl("javascript:book.setTheme(" + reader.bgColorType + ")");
					webView.loadUrl("javascript:book.setFontSize(" + reader.fontSizeType + ")");
					webView.loadUrl(pageContent);
					showLines(webView, SharedPreferencesUtil.readSharePreferences(CxbfReaderActivity.this,
							underlineKey, CxbfGlobal.PREF_BOOKMARK, "[]"));
				}
			});
			webView.loadUrl("file:///android_asset/cxbf.html");
			container.addView(view);
			// Registered so later redraws and note buttons reach this page.
			pages.put(position, webView);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			pages.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// after a new font size every page is built again
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
