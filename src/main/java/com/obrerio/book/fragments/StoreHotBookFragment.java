/*
 * Shows a paged grid of books and loads it from one of two server calls, chosen by
 * MyApp.getCurrentTab(). Tab 0 posts to "AllBookSort" and fills list through adapter, and tab 1
 * posts to "GetPersonal" and fills list_TYZONE through adapter_TYZONE. Both request methods share
 * one lazily built requestObj and one startIndex that moves in pages of BOOK_COUNT. A header pull
 * resets the offset and replaces the list, while a footer pull advances the offset and appends to
 * it. onCreateView must run initView before initAdapter, because initAdapter binds to mGridView.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.activity.NewDetailActivity;
import com.obrerio.book.adapter.HotBookAdapter;
import com.obrerio.book.adapter.TYZONEAdapter;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.bean.NewBookList;
import com.obrerio.book.bean.TYZoneBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHotBookFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Inflated root from onCreateView; initView looks up every widget in it.
	 */
	private View view;
	private UnableScrollGridView mGridView;
	private PullToRefreshView mPullToRefreshView;
	private HotBookAdapter adapter;
	private List<NewBookBean> list = new ArrayList<NewBookBean>();
	/**
	 * Offset of the first book in the page requested last; the refresh handlers copy it into
	 * requestObj's "StartIndex" before each request.
	 */
	private int startIndex = 0;
	private final int BOOK_COUNT = 12;
	/**
	 * Shared by both request methods, which overwrite SessionId, PersonalFlag and Condition on
	 * every call, so those keys hold the values of whichever tab sent last.
	 */
	private JSONObject requestObj;
	private CircularProgress circular_progress;
	private Context context;
	/**
	 * Total reported by the last successful response, 0 until then; onFooterRefresh compares the
	 * next offset against it.
	 */
	private int bookTotal;
	// 体验专区
	private List<TYZoneBean.MyNewBookList> list_TYZONE = new ArrayList<TYZoneBean.MyNewBookList>();
	private TYZONEAdapter adapter_TYZONE;

	// 体验专区数据请求
	private void TYZoneHttpRequest(final boolean isHead, final boolean isshowdialog)
			throws JSONException {
		// Only the first request from either method builds the object, using startIndex, a page of
		// 12 and "hot"; later calls reuse and edit it.
		if (requestObj == null) {
			requestObj = RequestJSONCreater.obtainAllBookSortRJ(0, "ebook", "",
					MyApp.getSessionId(), startIndex, BOOK_COUNT, false, "hot",
					MyApp.getAndroidVersion(),
					NetUtils.getNetTypeForLog(context));
		}
		// The request is sent only while tab 1 is current; on any other tab this method does
		// nothing.
		if (MyApp.getCurrentTab() == 1) {
			requestObj.put("SessionId", MyApp.getSessionId());
			requestObj.put("PersonalFlag", 1);
			requestObj.put("Condition", "Experience");
			requestObj.put("version", MyApp.getAndroidVersion());
			requestObj.put("networktype", NetUtils.getNetTypeForLog(context));
			// Posts the JSON to "GetPersonal" and parses the reply as TYZoneBean before calling
			// one of the three callbacks.
			new NetRequester(context, null).getDataFromServer(requestObj
					.toString(), "GetPersonal", new Callback<TYZoneBean>() {

				@Override
				public void onSuccess(TYZoneBean result, String json) {
					loadComplete(isHead);
					bookTotal = result.getTotal();
					// A zero total leaves the list as it is and shows a toast, so a header refresh
					// that returns nothing keeps the old items.
					if (bookTotal != 0) {
						if (isHead)
							list_TYZONE.clear();
						list_TYZONE.addAll(result.getBooklist());
						adapter_TYZONE.notifyDataSetChanged();
					} else {
						ToastUtil.showToast(context, "没有更多图书");
					}
				}

				@Override
				public void onReLoad(LoginBean bean) {
					// Stores the new login bean, then repeats the same call with the same flags,
					// so a header or footer load stays what it was.
					MyApp.setLoginbean(bean);
					try {
						TYZoneHttpRequest(isHead, isshowdialog);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(String msg) {
					loadComplete(isHead);
					// A failed load-more gives its page back, so the next pull asks for it again.
					if (!isHead) startIndex -= BOOK_COUNT;
					ToastUtil.showToast(context, msg);

				}

			}, TYZoneBean.class);
		}

	}

	private void httpRequest(final boolean isHead, final boolean isshowdialog)
			throws JSONException {
		if (requestObj == null) {
			requestObj = RequestJSONCreater.obtainAllBookSortRJ(0, "ebook", "",
					MyApp.getSessionId(), startIndex, BOOK_COUNT, false, "hot",
					MyApp.getAndroidVersion(),
					NetUtils.getNetTypeForLog(context));
		}
		// Tab 0 sends an empty SessionId and PersonalFlag 0, whereas tab 1 sends the current
		// session and flag 1.
		if (MyApp.getCurrentTab() == 0) {
			requestObj.put("SessionId", "");
			requestObj.put("PersonalFlag", 0);
			requestObj.put("Condition", "hot");
			new NetRequester(context, null).getDataFromServer(requestObj
					.toString(), "AllBookSort", new Callback<NewBookList>() {

				@Override
				public void onSuccess(NewBookList result, String json) {
					loadComplete(isHead);
					bookTotal = result.getTotal();
					if (bookTotal != 0) {
						if (isHead)
							list.clear();
						list.addAll(result.getBooklist());
						adapter.notifyDataSetChanged();
					} else {
						ToastUtil.showToast(context, "没有更多图书");
					}
				}

				// 重新登陆
				@Override
				public void onReLoad(LoginBean bean) {
					// Repeats the same request with the same flags; unlike the tab 1 callback, it
					// does not call MyApp.setLoginbean here.
					try {
						httpRequest(isHead, isshowdialog);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 请求失败
				@Override
				public void onFailure(String msg) {
					loadComplete(isHead);
					// A failed load-more gives its page back, so the next pull asks for it again.
					if (!isHead) startIndex -= BOOK_COUNT;
					ToastUtil.showToast(context, msg);
				}

			}, NewBookList.class);
		}
	}

	/**
	 * Both adapters are built over the field lists so either callback can notify its own adapter,
	 * but the grid shows only the current tab's adapter.
	 */
	private void initAdapter() {
		adapter = new HotBookAdapter(context, list);
		adapter_TYZONE = new TYZONEAdapter(context, list_TYZONE);
		if (MyApp.getCurrentTab() == 0)
			mGridView.setAdapter(adapter);
		if (MyApp.getCurrentTab() == 1)
			mGridView.setAdapter(adapter_TYZONE);
	}

	private void initView() {
		circular_progress = (CircularProgress) view
				.findViewById(R.id.circular_progress);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.hotbook_pull_refresh_view);
		mGridView = (UnableScrollGridView) view
				.findViewById(R.id.hotbook_gridview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(
				R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(
				R.color.pull_bottom_bg));
	}

	private void setListener() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The clicked position indexes the current tab's list; tab 1 passes the entry's
				// ebookdata instead of the entry itself.
				Intent intent = new Intent(context, NewDetailActivity.class);
				if(MyApp.getCurrentTab()==0){
					intent.putExtra("book", list.get(position));
					startActivity(intent);
				}
				if(MyApp.getCurrentTab()==1){
					intent.putExtra("book", list_TYZONE.get(position).ebookdata);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Hides the first-load spinner and ends whichever pull, header or footer, started the request.
	 */
	protected void loadComplete(boolean isHead) {
		circular_progress.setVisibility(View.GONE);
		if (isHead) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();
		// The lists are fields, so when the view is rebuilt with items already loaded, no request
		// is sent and the new adapters show the existing items.
		view = inflater.inflate(R.layout.fragment_hotbook, null, false);
		initView();
		initAdapter();
		setListener();
		// Only the current tab's list is requested, as each request function acts for its own tab.
		if (list.size() == 0 && MyApp.getCurrentTab() == 0) {
			circular_progress.setVisibility(View.VISIBLE);
			sendRequest();
		}
		if (list_TYZONE.size() == 0 && MyApp.getCurrentTab() == 1) {
			circular_progress.setVisibility(View.VISIBLE);
			try {
				TYZoneHttpRequest(true, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		LogUtils.i(startIndex + "  " + bookTotal);
		// With bookTotal 30, offsets 0, 12 and 24 are loaded; at 24, 36 > 29 stops the pulls. With
		// no successful load yet, 0 + 12 > -1 also stops them.
		if (startIndex + BOOK_COUNT > bookTotal - 1) {
			view.onFooterRefreshComplete();
			ToastUtil.showToast(context, "没有更多图书");
		} else {
			startIndex += BOOK_COUNT;
			try {
				// The request methods reuse requestObj rather than rebuilding it, so the new
				// offset must be written into it here.
				requestObj.put("StartIndex", startIndex);
				if (MyApp.getCurrentTab() == 0)
					httpRequest(false, false);
				else if (MyApp.getCurrentTab() == 1)
					TYZoneHttpRequest(false, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Restarting at offset 0 with isHead true makes the success callback clear the list before
		// adding the first page.
		startIndex = 0;
		try {
			requestObj.put("StartIndex", startIndex);
			if (MyApp.getCurrentTab() == 0)
				httpRequest(true, false);
			else if (MyApp.getCurrentTab() == 1)
				TYZoneHttpRequest(true, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * First load for tab 0, sent as a header load with the dialog flag set.
	 */
	protected void sendRequest() {
		try {
			httpRequest(true, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
