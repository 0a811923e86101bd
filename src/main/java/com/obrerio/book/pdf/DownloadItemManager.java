/*
 * Tracks and runs the downloads of one book's parts with xUtils HttpUtils, keeping a
 * DownloadItemInfo row per part in a DbUtils database filtered by bookid. upDateList loads those
 * rows into downloadInfoList and has to run before addNewDownload, which scans that list. Each
 * download gets a ManagerCallBack that updates its item's progress and state, saves it through
 * keepStates, and forwards progress, completion and failure to loadListener only for the part
 * equal to EbkActivity.wanttoPart. stopAllDownload cancels unfinished handlers and saves the whole
 * list.
 */
package com.obrerio.book.pdf;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadItemManager {

	private Context	mContext	= null;
	public DownloadComplete	downloadComplete;

	public void setDownloadCompleteListener(
			DownloadComplete downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	private List<DownloadItemInfo>	downloadInfoList;

	/**
	 * Cleared after a failure is reported, so no further callbacks reach it until setLoadListener
	 * is called again.
	 */
	private LoadListenter	loadListener;
	/**
	 * Passed unchanged to loadFinish when the wanted part completes.
	 */
	private int	page;
	private DbUtils	db;
	private String	bookid;

	public DownloadItemManager(Context mContext, String bookid) {
		super();
		this.mContext = mContext;
		// The trimmed id is what upDateList matches against the bookid column; a null bookid
		// throws here.
		this.bookid = bookid.trim();
		db = DbUtils.create(mContext);
	}

	public interface DownloadComplete {
		public void loading(int part);

		public void OnDownLoadComplete();
	}

	// States: 0 waiting, 2 loading, 3 failure, 4 cancelled, 5 success
	public class ManagerCallBack extends RequestCallBack<File> {
		/**
		 * The row this callback updates; every state change is written back to the database
		 * through keepStates.
		 */
		private DownloadItemInfo	downloadItemInfo;

		public ManagerCallBack(DownloadItemInfo downloadItemInfo) {
			this.downloadItemInfo = downloadItemInfo;
		}

		/**
		 * Progress is forwarded only for the part the activity currently wants, so parallel
		 * downloads of other parts stay silent.
		 */
		private void loading(int progress) {
			if (loadListener != null
					&& EbkActivity.wanttoPart == downloadItemInfo.getPart()) {
				loadListener.loading(progress);
			}
		}

		/**
		 * Conversion runs first and its returned path is what loadFinish receives; if no listener
		 * is set or another part is wanted, neither call happens.
		 */
		private void onPartFinished(DownloadItemInfo itemInfo) {
			String filepath = itemInfo.getFileSavePath();
			String pdffilepath = null;
			if (loadListener != null
					&& EbkActivity.wanttoPart == itemInfo.getPart())
				pdffilepath = loadListener.toPDFing(itemInfo.getPart(), filepath);
			if (loadListener != null
					&& EbkActivity.wanttoPart == itemInfo.getPart())
				loadListener.loadFinish(pdffilepath, itemInfo.getPart(), page);
		}

		@Override
		public void onCancelled() {
			downloadItemInfo.setState(DownloadItemInfo.CANCELLED);
			keepStates(downloadItemInfo);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// HTTP 416 means the requested range could not be served, which with resume enabled
			// happens when the file is already complete, so the part is handled as a success.
			if (error.getExceptionCode() == 416) {
				downloadItemInfo.setProgress(100);
				downloadItemInfo.setState(DownloadItemInfo.SUCCESS);
				downloadItemInfo.setHandler(null);
				LogUtils.e(
						downloadItemInfo.getPart() + "  maybe already download Complete ");
				keepStates(downloadItemInfo);
				onPartFinished(downloadItemInfo);
			} else {
				downloadItemInfo.setState(DownloadItemInfo.FAILURE);
				keepStates(downloadItemInfo);
				if (loadListener != null && EbkActivity.wanttoPart == downloadItemInfo
						.getPart()) {
					loadListener.loadFail(error);
					// Dropping the listener stops later callbacks from reporting into a screen
					// that has already been told of the failure.
					loadListener = null;
				}
				LogUtils.e(
						"第" + downloadItemInfo.getPart() + "部分下载失败  " + error.getExceptionCode() + "  " + msg);
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Percent from byte counts, e.g. 512 of 2048 gives 25. A total of 0 makes the double
			// quotient NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
			int progress = (int) (current * 1.0 / total * 100);
			downloadItemInfo.setProgress(progress);
			downloadItemInfo.setState(DownloadItemInfo.LOADING);
			keepStates(downloadItemInfo);
			loading(progress);
		}

		@Override
		public void onSuccess(ResponseInfo<File> response) {
			// Reports 100 before the state is saved, so the listener sees full progress even if
			// the last onLoading was below it.
			loading(100);
			downloadItemInfo.setState(DownloadItemInfo.SUCCESS);
			keepStates(downloadItemInfo);
			onPartFinished(downloadItemInfo);
		}

	}

	/**
	 * Drops the handler once it reports SUCCESS, then upserts the row; database errors are only
	 * logged, so state changes are not rethrown to callbacks.
	 */
	private void keepStates(DownloadItemInfo downloadItemInfo) {
		HttpHandler<File> handler = downloadItemInfo.getHandler();
		if (handler != null) {
			LogUtils.d(handler.getState() + "  " + downloadItemInfo
					.getPart());
			if (handler.getState() == HttpHandler.State.SUCCESS) {
				downloadItemInfo.setHandler(null);
			}
		}
		try {
			db.saveOrUpdate(downloadItemInfo);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	private final int	maxDownloadThread	= 3;

	/**
	 * A part already in the list is ignored, so calling this twice for one part starts one
	 * download; the page argument is not used.
	 */
	public void addNewDownload(String url, int part, int page,
			String filePath, String bookid) throws DbException {

		// start downloading
		for (int i = 0; i < downloadInfoList.size(); i++) {
			if (downloadInfoList.get(i).getPart() == part)
				return;
		}
		DownloadItemInfo downloadItemInfo = new DownloadItemInfo();
		downloadItemInfo.setDownloadUrl(url);
		downloadItemInfo.setAutoRename(false);
		downloadItemInfo.setAutoResume(true);
		downloadItemInfo.setPart(part);
		downloadItemInfo.setFileSavePath(filePath);
		downloadItemInfo.setBookid(bookid);
		HttpUtils http = new HttpUtils();
		http.configRequestThreadPoolSize(maxDownloadThread);
		// The true and false arguments match the autoResume and autoRename values stored above, so
		// resumeDownload later repeats the same request.
		HttpHandler<File> handler = http.download(
				url,
				filePath,
				true, false, new ManagerCallBack(
						downloadItemInfo));

		downloadItemInfo.setHandler(handler);
		downloadItemInfo.setState(DownloadItemInfo.WAITING);
		downloadInfoList.add(downloadItemInfo);
		// Inserts the new row and binds its generated id to the item, so later saveOrUpdate calls
		// update that row.
		db.saveBindingId(downloadItemInfo);
	}

	public List<DownloadItemInfo> getDownloadInfoList() {
		return downloadInfoList;
	}

	/**
	 * Restarts from the stored url, path and flags without adding to downloadInfoList, so the item
	 * should already be in it.
	 */
	public void resumeDownload(DownloadItemInfo downloadItemInfo)
			throws DbException {

		HttpUtils http = new HttpUtils();
		http.configRequestThreadPoolSize(maxDownloadThread);
		HttpHandler<File> handler = http.download(
				downloadItemInfo.getDownloadUrl(),
				downloadItemInfo.getFileSavePath(),
				downloadItemInfo.isAutoResume(), downloadItemInfo
						.isAutoRename(), new ManagerCallBack(
						downloadItemInfo));
		downloadItemInfo.setHandler(handler);
		downloadItemInfo.setState(DownloadItemInfo.WAITING);
		db.saveOrUpdate(downloadItemInfo);
	}

	public void setLoadListener(LoadListenter loadListener) {
		this.loadListener = loadListener;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void stopAllDownload() throws Exception {
		if (downloadInfoList == null) {
			return;
		}
		// Finished downloads are skipped; cancelling the others fires onCancelled, which marks
		// them CANCELLED and saves them.
		for (DownloadItemInfo downloadItemInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadItemInfo.getHandler();
			if (handler != null) {
				if (downloadItemInfo.getState() != DownloadItemInfo.SUCCESS) {
					handler.cancel();
				}
			}
		}
		for (int i = 0; i < downloadInfoList.size(); i++) {
			LogUtils.i(
					"部分 " + downloadInfoList.get(i).getPart() + " 状态 " + downloadInfoList
					.get(i).getState());
		}
		db.saveOrUpdateAll(downloadInfoList);
	}

	/**
	 * Replaces the list with the rows for this book; if the query fails the previous list stays,
	 * and a null list becomes an empty one.
	 */
	public List<DownloadItemInfo> upDateList() {
		try {
			downloadInfoList = db
					.findAll(Selector.from(DownloadItemInfo.class).where(
							"bookid", "=",
							bookid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (downloadInfoList == null) {
			LogUtils.e("downloadInfoList为null");
			downloadInfoList = new ArrayList<DownloadItemInfo>();
		}
		return downloadInfoList;
	}
}
