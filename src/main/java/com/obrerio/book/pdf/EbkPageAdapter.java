/*
 * Supplies one PageViewForEbk per PDF page to an adapter-driven view, rendering through MuPDFCore
 * and overlaying that page's ink and underline or highlight notes. Notes for the activity's
 * current part are read from NoteDao into per-page SparseArrays, rebuilt on every
 * notifyDataSetChanged. Page sizes are computed on a background AsyncTask and cached, so only the
 * first display of a page is blank until its size arrives. The context must be an EbkActivity.
 */
package com.obrerio.book.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSON;
import com.obrerio.book.Dao.NoteDao;
import com.obrerio.book.Dao.NoteDaoImpl;
import com.obrerio.book.bean.PostContent;
import com.obrerio.book.bean.PostInk;
import com.obrerio.book.bean.UnderLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EbkPageAdapter extends BaseAdapter {
	private final Context								context;
	private final FilePicker.FilePickerSupport			filePickerSupport;
	/**
	 * Cache of page sizes keyed by zero-based position, filled by the sizing tasks and never
	 * cleared.
	 */
	private final SparseArray<PointF>					pageSizes	= new SparseArray<PointF>();
	private final MuPDFCore							core;

	/**
	 * One screen-sized bitmap handed to every new page view; it is replaced only when the parent
	 * size changes.
	 */
	private Bitmap										sharedHqBm;
	private SparseArray<ArrayList<PostInk>>				inks;
	private NoteDao										noteDao;

	private EbkActivity									activity;
	private SparseArray<ArrayList<UnderLine>>			lines;

	public EbkPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
		this.context = context;
		this.filePickerSupport = filePickerSupport;
		this.core = core;
		// The cast throws ClassCastException unless the context is an EbkActivity.
		activity = ((EbkActivity) context);
		noteDao = new NoteDaoImpl(context, activity.getBookId());
		inks = new SparseArray<ArrayList<PostInk>>();
		lines = new SparseArray<ArrayList<UnderLine>>();
		loadNotes();
	}


	/**
	 * Rebuilds both maps from scratch, so notes deleted since the last load disappear.
	 */
	private void loadNotes() {
		try {
			inks.clear();
			lines.clear();
			List<PostContent<String>> list = noteDao.getPartNote(activity.getPart()).getNotes();

			for (int i = 0; i < list.size(); i++) {

				PostContent<String> postContent = list.get(i);
				// Stored pages are one-based while adapter positions start at 0, e.g. partPage 3
				// lands under key 2.
				int page = postContent.getPartPage() - 1;
				String json = postContent.getNoteContent();
				JSONObject jsonObject = new JSONObject(json);
				// A note without a type throws JSONException, which ends the loop and keeps only
				// the notes parsed before it; unknown types are ignored.
				String type = jsonObject.getString("type");
				if (type.equals("INK")) {
					PostInk postInk = JSON.parseObject(json, PostInk.class);
					ArrayList<PostInk> arrayList = inks.get(page);
					if (arrayList == null) {
						arrayList = new ArrayList<PostInk>();
						arrayList.add(postInk);
						inks.put(page, arrayList);
					} else {
						arrayList.add(postInk);
					}
				} else if (type.equals("HIGHLIGHT") || type.equals("UNDERLINE")) {
					UnderLine underLine = JSON.parseObject(json, UnderLine.class);
					ArrayList<UnderLine> arrayList = lines.get(page);
					if (arrayList == null) {
						arrayList = new ArrayList<UnderLine>();
						arrayList.add(underLine);
						lines.put(page, arrayList);
					} else {
						arrayList.add(underLine);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return core.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final PageViewForEbk pageView;
		// A fresh view is built only when none is recycled; recycled views keep their bitmap and
		// are just repointed below.
		if (convertView == null) {
			if (sharedHqBm == null || sharedHqBm.getWidth() != parent.getWidth() || sharedHqBm.getHeight() != parent
					.getHeight()) sharedHqBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
			pageView = new PageViewForEbk(context, filePickerSupport, core, new Point(parent.getWidth(), parent.getHeight()), sharedHqBm);
		} else {
			pageView = (PageViewForEbk) convertView;
		}

		pageView.setOnDrawListener(activity);

		PointF pageSize = pageSizes.get(position);
		// Pages without notes pass null, clearing any notes left from the recycled view's previous
		// page.
		pageView.setInks(inks.get(position));
		pageView.setLines(lines.get(position));
		if (pageSize != null) {
			// We already know the page size. Set it up
			// immediately
			pageView.setPage(position, pageSize);
		} else {
			// Page size as yet unknown. Blank it for now, and
			// start a background task to find the size
			pageView.blank(position);
			AsyncTask<Void, Void, PointF> sizingTask = new AsyncTask<Void, Void, PointF>() {
				@Override
				protected PointF doInBackground(Void... params) {
					return core.getPageSize(position);
				}

				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					// We now know the page size
					pageSizes.put(position, result);
					// Check that this view hasn't been reused for
					// another page since we started
					if (pageView.getPage() == position) pageView.setPage(position, result);
				}
			};

			sizingTask.execute((Void) null);
		}

		return pageView;
	}

	/**
	 * Notes are reloaded before the base call so that the getView calls it triggers read the new
	 * lists.
	 */
	@Override
	public void notifyDataSetChanged() {
		loadNotes();
		super.notifyDataSetChanged();
	}
}
