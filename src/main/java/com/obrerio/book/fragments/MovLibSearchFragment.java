/*
 * Runs paged book searches against a mobile-library HTTP service and shows the results in a
 * pull-to-refresh list, where each row can start a reservation. Search results build up in
 * resultJSONarr page by page, driven by pageno and searchContent. search() and header refresh
 * reset both before calling netRequest, and footer refresh moves to the next page. Reserving takes
 * two requests: getReserveBookList fetches the branch list into reserveArray and reserveName, a
 * dialog backed by ReserveAdapter shows them, and reserveRequest sends the chosen branch. search()
 * needs onCreateView to have run first, because it uses views that findView looks up.
 */
package com.obrerio.book.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动图书馆
 */
public class MovLibSearchFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private View mView;
	private UnableScrollListview listView;
	private Context mContext;
	private CircularProgress circular_progress;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Holds the results gathered so far across pages. Null means "reset": search and header
	 * refresh set it to null, and the next successful response creates it again.
	 */
	private JSONArray resultJSONarr;
	private String searchContent;
	private MyAdapter adapter;
	/**
	 * Row label prefixes. NOINFO replaces any field that is empty.
	 */
	private String AUTHOR = "作者:", SEARCHNO = "索书号:", PUBLISHER = "出版社:",
			PUBDATEYEAR = "出版日期:", RESERVE = "预约", NOINFO = "暂无信息",
			DEPARTMENT = "部门名称:", BRANCH = "分馆名称:";
	/**
	 * Branch list from the latest reserve-list response. ReserveAdapter reads it whenever it
	 * renders, so it is set before the dialog is shown.
	 */
	private JSONArray reserveArray;
	private String reserveName;
	/**
	 * Page number starting at 1, sent with every search request. search and header refresh reset
	 * it to 1, and footer refresh raises it before requesting.
	 */
	private int pageno = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findView reads colours through mContext, so it has to be set here, before onCreateView
		// runs.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_moving_lib, container, false);
		// findView must run before initDataAndView, because that method attaches the adapter to
		// the listView found here.
		findView();
		initDataAndView();
		return mView;
	}

	private void findView() {
		listView = (UnableScrollListview) mView.findViewById(R.id.lv);
		circular_progress = (CircularProgress) mView
				.findViewById(R.id.circular_progress);
		mPullToRefreshView = (PullToRefreshView) mView
				.findViewById(R.id.refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(ContextCompat.getColor(
				mContext, R.color.rice_white));
		mPullToRefreshView.setFootBackGroundColor(ContextCompat.getColor(
				mContext, R.color.rice_white));
	}

	private void initDataAndView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Posts searchContent and pageno to the search endpoint and appends the response's "data"
	 * entries to resultJSONarr. isheader only decides which refresh indicator loadComplete ends.
	 * For example, after one footer pull the body carries pageno 2, and its books are added after
	 * the page-1 books.
	 */
	private void netRequest(final boolean isheader) throws JSONException {
		circular_progress.setVisibility(View.VISIBLE);

		JSONObject object = new JSONObject();
		MyApp.getLoginbean();
		object.put("pinstid", "PINSTID_PLACEHOLDER");
		object.put("type", "1");
		object.put("word", searchContent);
		object.put("pageno", pageno);
		object.put("client", "1");
		HttpUtil.requestForMovLib("http://203.0.113.10:8080/MobileLibrary/SearchController/Search",
				HttpRequest.HttpMethod.POST, object.toString(), mContext,
				new HttpUtil.Callback<JSONObject>() {
					@Override
					public void onFailure(String message) {
						circular_progress.setVisibility(View.GONE);
						ToastUtil.showToast(mContext, message);
						loadComplete(isheader);
					}

					@Override
					public void onSuccess(JSONObject object, String message) {
						circular_progress.setVisibility(View.GONE);
						LogUtils.i("搜索记录："+message);
						// Created lazily because the reset paths leave it null, so a fresh search
						// starts with an empty array here.
						if(resultJSONarr==null)
						{
							resultJSONarr=new JSONArray();
						}
						JSONArray jsonArray = object.optJSONArray("data");
						// A missing or empty "data" page leaves the list unchanged and shows a
						// no-more-books toast. If the list is still empty overall, a second
						// not-found toast follows, so a search with no hits on page 1 shows both.
						if (jsonArray != null && jsonArray.length() != 0) {
							for(int i=0;i<jsonArray.length();i++)
							{
								resultJSONarr.put(jsonArray.optJSONObject(i));
							}
						}else{
							ToastUtil.showToast(mContext, "没有更多图书");
						}
						if(resultJSONarr.length()==0)
						{
							ToastUtil.showToast(mContext, "搜索不到图书");
						}
						// The refresh indicator is closed before the list is redrawn with the new
						// rows.
						loadComplete(isheader);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						// Repeats the same request with the current pageno and isheader. The
						// LoginBean passed in is not read here.
						try {
							netRequest(isheader);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows while resultJSONarr is null, which is the state just after a reset.
			return resultJSONarr == null ? 0 : resultJSONarr.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from resultJSONarr by position, so no item object is
			// returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reused rows keep their ViewHolder in the tag. The button label is the same for every
			// row, so it is set only once, when the row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_moving_lib, null);
				holder = new ViewHolder();
				holder.titleTv = (TextView) convertView.findViewById(R.id.tv1);
				holder.authorsTv = (TextView) convertView.findViewById(R.id.tv2);
				holder.searchNoTv = (TextView) convertView.findViewById(R.id.tv3);
				holder.publisherTv = (TextView) convertView.findViewById(R.id.tv4);
				holder.pubdateYearTv = (TextView) convertView.findViewById(R.id.tv5);
				holder.reserveBt = (Button) convertView.findViewById(R.id.bt);
				holder.reserveBt.setText(RESERVE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (resultJSONarr != null) {
				// Declared final so the click listener can capture it. The listener is set again
				// on every bind, so a reused row always reserves the book it currently shows.
				final JSONObject obj = resultJSONarr.optJSONObject(position);
				String title = obj.optString("title");
				String authors = obj.optString("authors");
				String searchNo = obj.optString("searchNo");
				String publisher = obj.optString("publisher");
				String pubdateYear = obj.optString("pubdateYear");

				holder.titleTv.setText(title);
				// optString gives "" for a missing key, which turns into NOINFO. For example, with
				// no "authors" the text reads AUTHOR + NOINFO.
				holder.authorsTv.setText(AUTHOR
						+ (authors.equals("") ? NOINFO : authors));
				holder.searchNoTv.setText(SEARCHNO
						+ (searchNo.equals("") ? NOINFO : searchNo));
				holder.publisherTv.setText(PUBLISHER
						+ (publisher.equals("") ? NOINFO : publisher));
				holder.pubdateYearTv.setText(PUBDATEYEAR
						+ (pubdateYear.equals("") ? NOINFO : pubdateYear));
				holder.reserveBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							getReserveBookList(obj);// 请求预约书籍列表
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			TextView titleTv, authorsTv, searchNoTv, publisherTv, pubdateYearTv;
			Button reserveBt;
		}
	}

	/**
	 * Ends the spinner and whichever pull indicator started the request.
	 */
	protected void loadComplete(boolean isheader) {
		circular_progress.setVisibility(View.GONE);
		if (isheader) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resets to page 1 and clears the list, so the response rebuilds it from scratch instead
		// of adding to old results.
		pageno=1;
		resultJSONarr=null;
		try {
			netRequest(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Moves to the next page. The response is appended to the current results.
		pageno++;
		try {
			netRequest(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 搜索
	 * 
	 * @param searchStr
	 */
	public void search(String searchStr) {
		LogUtils.i("搜索内容："+searchStr);
		searchContent = searchStr;
		// Clears the previous results and page so the new term starts at page 1. netRequest gets
		// false, so completion ends the footer indicator.
		resultJSONarr=null;
		pageno=1;
		circular_progress.setVisibility(View.VISIBLE);
		try {
			netRequest(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求可预约图书馆对应的书籍分馆列表
	 * 
	 * @param bookItem
	 * @throws JSONException
	 */
	private void getReserveBookList(final JSONObject bookItem)
			throws JSONException {
		// Asks which branches hold this book, using the reader's barcode and the book's recCtrlId.
		// On success it stores the branch list and title, then opens the choice dialog. Calls
		// getReaderBarcode on the bean from MyApp, so a login bean must exist.
		circular_progress.setVisibility(View.VISIBLE);
		LoginBean loginbean = MyApp.getLoginbean();
		JSONObject object = new JSONObject();
		object.put("pinstid", "PINSTID_PLACEHOLDER");
		object.put("readerBarcode", loginbean.getReaderBarcode());
		object.put("recCtrlId", bookItem.optString("recCtrlId"));
		object.put("libraryIdArray", "A");

		HttpUtil.requestForMovLib(
				"http://203.0.113.10:8080/MobileLibrary/ReserveController/Reserve",
				HttpRequest.HttpMethod.POST, object.toString(), mContext,
				new HttpUtil.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject object, String message) {
						circular_progress.setVisibility(View.GONE);
						LogUtils.i("可预约书籍列表：" + message);
						// Both fields must be set before show(), because ReserveAdapter reads them
						// while the dialog's list renders.
						reserveArray = object.optJSONArray("data");
						reserveName=bookItem.optString("title");
						getReserveListDialog(bookItem).show();
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						try {
							// Repeats the same request for the same book.
							getReserveBookList(bookItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String message) {
						circular_progress.setVisibility(View.GONE);
						ToastUtil.showToast(mContext, message);
					}
				});
	}

	/**
	 * 可预约的分馆列表对话框
	 * 
	 * @param obj
	 */
	private Dialog getReserveListDialog(final JSONObject obj) {
		View dialogView = LayoutInflater.from(mContext).inflate(
				R.layout.movlib_reserve_dialog, null);

		// Built fresh for each reserve-list response. The ListView inside gets its own
		// ReserveAdapter.
		final Dialog dialog = new Dialog(mContext, R.style.MenuDialogStyle);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		// Every key event, not only back, cancels the dialog. Returning true consumes it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				dialog.cancel();
				return true;
			}
		});

		ListView lv = (ListView) dialogView.findViewById(R.id.lv);
		ReserveAdapter reserveAdapter = new ReserveAdapter(dialog, obj);
		lv.setAdapter(reserveAdapter);

		return dialog;
	}

	/**
	 * Keeps the dialog so a choice can close it, and the searched book so its recCtrlId and
	 * searchNo go into the reservation.
	 */
	private class ReserveAdapter extends BaseAdapter {
		private Dialog mDialog;
		private JSONObject mObj;

		public ReserveAdapter(Dialog dialog, JSONObject obj) {
			mDialog = dialog;
			mObj = obj;
		}

		@Override
		public int getCount() {
			// Row count follows the shared reserveArray, which may be null if the response had no
			// "data".
			return reserveArray == null ? 0 : reserveArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call. convertView is not reused here.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_movlib_reserve, null);
			TextView titleTv = (TextView) convertView.findViewById(R.id.tv1);
			TextView libraryTv = (TextView) convertView.findViewById(R.id.tv2);
			TextView departmentTv = (TextView) convertView.findViewById(R.id.tv3);
			Button reserveBt = (Button) convertView.findViewById(R.id.bt);

			// Every row shows the same book title, taken from reserveName.
			titleTv.setText(reserveName);
			libraryTv.setText(DEPARTMENT
					+ reserveArray.optJSONObject(position).optString(
							"libraryName"));
			departmentTv.setText(BRANCH
					+ reserveArray.optJSONObject(position).optString(
							"departmentName"));
			reserveBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The reservation is sent and the dialog is dismissed at once, without
						// waiting for the result. If building the request throws, dismiss is
						// skipped.
						reserveRequest(mObj, reserveArray.optJSONObject(position));
						mDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * 预约图书
	 * 
	 * @param obj
	 * @param resultObj
	 * @throws JSONException
	 */
	private void reserveRequest(final JSONObject obj, final JSONObject resultObj)
			throws JSONException {
		// Combines book fields (recCtrlId, searchNo) with the chosen branch's departmentId,
		// libraryId and holdFlag, plus the reader barcode.
		circular_progress.setVisibility(View.VISIBLE);
		JSONObject object = new JSONObject();
		LoginBean loginbean = MyApp.getLoginbean();
		object.put("pinstid", "PINSTID_PLACEHOLDER");
		object.put("readerBarcode", loginbean.getReaderBarcode());
		object.put("recCtrlId", obj.optString("recCtrlId"));
		object.put("departmentId", resultObj.optString("departmentId"));
		object.put("libraryId", resultObj.optString("libraryId"));
		object.put("searchNo", obj.optString("searchNo"));
		object.put("holdFlag", resultObj.optString("holdFlag"));

		HttpUtil.requestForMovLib(
				"http://203.0.113.10:8080/MobileLibrary/ReserveOperationController/ReserveOperation",
				HttpRequest.HttpMethod.POST, object.toString(), mContext,
				new HttpUtil.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject object, String message) {
						circular_progress.setVisibility(View.GONE);
						LogUtils.i("预约结果：" + message);
						// A message of "10" is replaced by a fixed success text. Any other server
						// message is shown as it is.
						String result = object.optString("message");
						if (result.equals("10")) {
							result = "预约成功";
						}
						ToastUtil.showToast(mContext, result);
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						try {
							// Sends the same book and branch again.
							reserveRequest(obj, resultObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String message) {
						circular_progress.setVisibility(View.GONE);
						ToastUtil.showToast(mContext, message);
					}
				});

	}
}
