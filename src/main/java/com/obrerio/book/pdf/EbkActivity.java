package com.obrerio.book.pdf;

import android.graphics.RectF;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.obrerio.book.Dao.CatalogDaoImpl;
import com.obrerio.book.Dao.NoteDao;
import com.obrerio.book.Dao.NoteDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.bean.PostContent;
import com.obrerio.book.bean.PostInk;
import com.obrerio.book.bean.UnderLine;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.ToastUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads a page book downloaded in parts (data = the path of its first part, extras "book", "syn",
 * "paraix"). The book's pages are split evenly over its parts; each part is converted to a PDF and
 * shown on its own, and a part that is not on the device yet is downloaded first. A limited
 * (trial) book opens no page past its limit count. Ink and underline notes are kept per part page.
 */
public class EbkActivity extends PDFActivity implements DownloadItemManager.DownloadComplete, LoadListenter,
		PageViewForEbk.OnDrawListener {
	/**
	 * The part being waited for; DownloadItemManager reports on this part only.
	 */
	static int						wanttoPart;
	/**
	 * Number of parts a page book is downloaded in (ManagerCallBack's dlTotal).
	 */
	private static final int		PARTS	= 10;

	private int						part	= -1;
	private int						pagesPerPart;
	private int						wantedPage;
	private String					basePath;
	private DownloadItemManager		downloadManager;
	private NoteDao					noteDao;
	private EbkPageAdapter			adapter;
	private Annotation.Type			drawType;

	@Override
	protected void open(String path) {
		basePath = path;
		pageCount = book.getTotalpagecount();
		// Ceiling division: 95 pages give 10 per part. The minimum of 1 keeps a page count of 0
		// from dividing by zero below.
		pagesPerPart = Math.max(1, (pageCount + PARTS - 1) / PARTS);
		noteDao = new NoteDaoImpl(this, getBookId());
		downloadManager = new DownloadItemManager(this, getBookId());
		setDrawButton(R.id.reader_ink, Annotation.Type.INK);
		setDrawButton(R.id.reader_underline, Annotation.Type.UNDERLINE);
		if (getIntent().getBooleanExtra("syn", false)) new HttpUtil(this).getNoteAndMark(getBookId());
		// gotoPage counts pages from 1.
		int page = book.getCurrentpage() + 1;
		int paraix = getIntent().getIntExtra("paraix", -1);
		// The catalog is read only when a paragraph is given. The first item with that paraix
		// wins; with no match the saved page is used.
		OutlineItem[] catalog = paraix < 0 ? null : new CatalogDaoImpl(this, getBookId()).getCatalog();
		if (catalog != null) {
			for (OutlineItem item : catalog) {
				if (item.paraix == paraix) {
					page = item.page;
					break;
				}
			}
		}
		gotoPage(page);
	}

	private void setDrawButton(int id, final Annotation.Type type) {
		View button = findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing the active button again ends drawing; pressing the other one switches
				// the type.
				drawType = drawType == type ? null : type;
				ToastUtil.showToast(EbkActivity.this, drawType == null ? "已结束笔记" : "请在页面上画出笔记");
			}
		});
	}

	public String getBookId() {
		return book.getBookid();
	}

	@Override
	public int getPart() {
		return part;
	}

	@Override
	protected void gotoPage(int page) {
		// Pages out of range are ignored without a message.
		if (page < 1 || page > pageCount) return;
		if (book.Islimit() && page > book.getLimitcount()) {
			ToastUtil.showToast(this, "超过试读页数");
			return;
		}
		// Kept so OnDownLoadComplete can retry the same page.
		wantedPage = page;
		// With 10 pages per part, page 23 is part 2, page 3 within that part.
		int wanted = (page - 1) / pagesPerPart;
		int partPage = (page - 1) % pagesPerPart + 1;
		if (wanted == part) {
			super.gotoPage(partPage);
		} else {
			loadPart(wanted, partPage);
		}
	}

	/**
	 * Opens a part that is on the device, or downloads it and opens it when it arrives.
	 */
	private void loadPart(int wanted, int partPage) {
		// Set before any download call, since the manager reports only on this part.
		wanttoPart = wanted;
		loadingView.setText("正在加载…");
		loadingView.setVisibility(View.VISIBLE);
		downloadManager.setLoadListener(this);
		downloadManager.setPage(partPage);
		try {
			for (DownloadItemInfo info : downloadManager.upDateList()) {
				if (info.getPart() == wanted) {
					if (info.getState() == DownloadItemInfo.SUCCESS) {
						// A part already downloaded is converted and opened at once.
						loadFinish(toPDFing(wanted, info.getFileSavePath()), wanted, partPage);
					} else {
						downloadManager.resumeDownload(info);
					}
					return;
				}
			}
			// A part with no entry yet starts a new download from the book's base URL.
			String suffix = Reader.parsepart(book.getTotalpagecount(), wanted);
			downloadManager.addNewDownload(book.getBaseurl() + suffix, wanted, partPage, basePath + suffix, getBookId());
		} catch (DbException e) {
			e.printStackTrace();
			loadFail(null);
		}
	}

	@Override
	public void loading(int percent) {
		loadingView.setText("正在下载 " + percent + "%");
	}

	@Override
	public String toPDFing(int part, String filepath) {
		return Reader.ebkToPdf(part, filepath);
	}

	@Override
	public void loadFinish(String filepath, int part, int page) {
		MuPDFCore opened;
		try {
			// The new file is opened before the old core is destroyed, so a failure keeps the
			// current part on screen.
			opened = new MuPDFCore(filepath);
		} catch (IOException e) {
			e.printStackTrace();
			loadFail(null);
			return;
		}
		loadingView.setVisibility(View.GONE);
		if (core != null) core.onDestroy();
		core = opened;
		this.part = part;
		// firstPage is the whole-book index, counted from 0, of this part's first page.
		firstPage = part * pagesPerPart;
		adapter = new EbkPageAdapter(this, null, core);
		showPages(adapter, page - 1);
	}

	@Override
	public void loadFail(HttpException e) {
		loadingView.setText("加载失败");
		ToastUtil.showToast(this, "加载失败，请检查网络");
	}

	@Override
	public void OnDownLoadComplete() {
		// Only while the wanted part is not shown; gotoPage then finds the finished download.
		if (part != wanttoPart) gotoPage(wantedPage);
	}

	@Override
	public Annotation.Type getDrawType() {
		return drawType;
	}

	@Override
	public void onInkDrawn(int page, PostInk ink, RectF rect) {
		addNote(page, JSON.toJSONString(ink), rect, "", ink.getType());
	}

	@Override
	public void onLineDrawn(int page, UnderLine line, RectF rect, String text) {
		addNote(page, JSON.toJSONString(line), rect, text, line.getType());
	}

	/**
	 * Stores a note drawn on a page of the part shown (counted from 0) and shows it.
	 */
	private void addNote(int page, String json, RectF rect, String text, Annotation.Type type) {
		// Locale.US keeps a decimal point whatever the device locale.
		String noteRect = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", rect.left, rect.top, rect.right, rect.bottom);
		// Stores the whole-book page counted from 1, the part and the part page counted from 1.
		// Page 0 of part 2 at 10 per part is book page 21.
		noteDao.addNote(new PostContent<String>(firstPage + page + 1, part, page + 1, json, text, noteRect, type.name()));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			downloadManager.stopAllDownload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
