/*
 * Opens the PDF named by the intent's data through MuPDFCore and stores its outline in
 * OutlineActivityData for the catalogue screen. It then feeds a flipper whose adapter builds one
 * PageViewForEbk for each position. Every page turn goes through gotoPage, whether it comes from a
 * swipe, a side tap, a volume key or a catalogue result. gotoPage checks the 1-based page against
 * the adapter count, and showPage then moves the flipper and updates the page counter. onPause
 * saves the 0-based displayed index back into the book, and onDestroy closes the core.
 */
package com.obrerio.book.pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.Dao.MarkDao;
import com.obrerio.book.Dao.MarkDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.activity.ReadManageActivity;
import com.obrerio.book.activity.SeetingActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookMarkBean;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a local PDF (data = its path, extra "book") one page at a time: a swipe, or a tap on the
 * left or right third, turns the page; a tap in the middle shows the menu (catalogue and
 * bookmarks, add a bookmark). Pages are counted from 1; the book keeps the last page read.
 */
public class PDFActivity extends Activity {
	protected Book					book;
	protected MuPDFCore				core;
	protected AdapterViewFlipper	flipper;
	protected TextView				loadingView;
	/**
	 * Page of the book before the first page of the pages shown.
	 */
	protected int					firstPage;
	/**
	 * Set once in open from the core's page count and used only in the counter text.
	 */
	protected int					pageCount;
	private View					menu;
	private TextView				pageView;
	private MarkDao					markDao;
	/**
	 * Created on the first getView and sized to the flipper. Every page view is given this same
	 * bitmap, so each rendering writes into the same pixels.
	 */
	private Bitmap					sharedBm;
	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP x to tell a swipe from a tap.
	 */
	private float					downX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置中的阅读选项：状态栏、音量键翻页、屏幕关闭时间
		SeetingActivity.applyReaderOptions(this);
		setContentView(R.layout.activity_page_reader);
		book = (Book) getIntent().getSerializableExtra("book");
		markDao = new MarkDaoImpl(this, book.getBookid());
		flipper = (AdapterViewFlipper) findViewById(R.id.reader_flipper);
		loadingView = (TextView) findViewById(R.id.reader_loading);
		pageView = (TextView) findViewById(R.id.reader_page);
		menu = findViewById(R.id.reader_menu);
		((TextView) findViewById(R.id.reader_title)).setText(book.getBookname());
		findViewById(R.id.reader_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.reader_catalog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PDFActivity.this, ReadManageActivity.class);
				intent.putExtra("book", book);
				intent.putExtra("from", PDFActivity.this.getClass().getSimpleName());
				startActivityForResult(intent, 0);
			}
		});
		findViewById(R.id.reader_mark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE).format(new Date());
				// A bookmark stores the 1-based page number, getPart (0 in this class) and the
				// displayed child plus one. While firstPage stays 0, the two page values are
				// equal.
				markDao.addMark(new BookMarkBean(getPageNo(), getPart(), flipper.getDisplayedChild() + 1, time));
				ToastUtil.showToast(PDFActivity.this, "已添加书签");
			}
		});
		// Must come after book and the views are set up, because open reads the saved page and
		// posts to the flipper.
		open(getIntent().getData().getPath());
		// Applies the keep-screen-on setting once at start, as every later interaction does.
		onUserInteraction();
	}

	protected void open(String path) {
		try {
			core = new MuPDFCore(path);
			// A PDF with no outline leaves items null for the catalogue screen.
			OutlineActivityData.get().items = core.getOutline();
			pageCount = core.countPages();
			book.setTotalpagecount(pageCount);
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showToast(this, "无法打开此书");
			// On a load failure the activity finishes before any adapter is set, which is why the
			// handlers below test flipper.getAdapter() for null.
			finish();
			return;
		}
		showPages(new BaseAdapter() {
			public int getCount() {
				return core.countPages();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// The bitmap is made on the first page request, when the flipper already has its
				// size. For example, a 1080x1920 parent gives one 1080x1920 ARGB bitmap that is
				// reused for all later pages.
				if (sharedBm == null) sharedBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
				PageViewForEbk pageView = new PageViewForEbk(PDFActivity.this, null, core, new Point(parent.getWidth(), parent.getHeight()), sharedBm);
				// The position is the 0-based page, and its size in points lets the view fit it
				// into the parent.
				pageView.setPage(position, core.getPageSize(position));
				return pageView;
			}
		}, book.getCurrentpage());
	}

	/**
	 * Shows the pages once the flipper has its size, which the page views are fitted into.
	 */
	protected void showPages(final BaseAdapter adapter, final int index) {
		// Posting defers the adapter until after layout, so getView sees the flipper's real width
		// and height instead of 0, which createBitmap would reject.
		flipper.post(new Runnable() {
			@Override
			public void run() {
				flipper.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// index is the saved 0-based current page, so the book reopens where it was left.
				showPage(index);
			}
		});
	}

	private void showPage(int index) {
		flipper.setDisplayedChild(index);
		// Shows, for example, 5/120, where 5 is the 1-based number from getPageNo.
		pageView.setText(getPageNo() + "/" + pageCount);
	}

	protected int getPageNo() {
		// Turns the flipper's 0-based child into a 1-based page offset by firstPage: child 4 with
		// firstPage 0 gives page 5.
		return firstPage + flipper.getDisplayedChild() + 1;
	}

	public int getPart() {
		return 0;
	}

	protected void gotoPage(int page) {
		// Out-of-range pages are ignored, so going back from page 1 or forward past the last page
		// does nothing. Page 1 maps to child 0.
		if (page >= 1 && page <= flipper.getAdapter().getCount()) showPage(page - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN only records x; it and every other action except ACTION_UP go to the default
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
		if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
		float x = event.getX(), width = flipper.getWidth();
		// A move wider than the touch slop counts as a swipe. A shorter one is a tap, placed by
		// thirds of the flipper width: on a 900 px flipper, taps between 300 and 600 toggle the
		// menu.
		if (Math.abs(x - downX) > ViewConfiguration.get(this).getScaledTouchSlop()) {
			// a swipe turns by its direction: right to left, the next page
			if (flipper.getAdapter() != null) gotoPage(getPageNo() + (x < downX ? 1 : -1));
		} else if (x > width / 3 && x < width * 2 / 3) {
			menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (flipper.getAdapter() != null) {
			// A tap in the left third (x <= width/3) goes back one page, and one in the right
			// third goes forward.
			gotoPage(getPageNo() + (x <= width / 3 ? -1 : 1));
		}
		// ACTION_UP is always consumed, even when no adapter is set.
		return true;
	}

	/**
	 * The volume keys turn the page as a tap on the right (down) or left (up) side does.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// volumeKeyStep gives the page step for a key, or 0 for keys it does not map; those keys
		// are passed on to the default handling.
		int step = SeetingActivity.volumeKeyStep(keyCode);
		if (step == 0 || flipper.getAdapter() == null) return super.onKeyDown(keyCode, event);
		gotoPage(getPageNo() + step);
		return true;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Refreshes the screen-on setting on every touch or key.
		SeetingActivity.keepScreenOn(getWindow());
	}

	/**
	 * ReadManageActivity's result code is the page chosen in the catalogue or the bookmarks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes of 0 or below, such as RESULT_CANCELED from a plain back press, change
		// nothing.
		if (resultCode > 0) gotoPage(resultCode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (flipper.getAdapter() != null) {
			// Stored 0-based, matching the index that showPages restores on the next open.
			book.setCurrentpage(getPageNo() - 1);
			MyBooksManager.upDateBook(this, book, new BookDao(this));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// core is null when MuPDFCore's constructor threw.
		if (core != null) core.onDestroy();
	}
}
