/*
 * Shows the user's recommendation records as a paged list and lets the user delete them. The
 * condition comes from the "Type" argument and is sent with both the list request (GetPersonal)
 * and the delete request (DelPersonalInfo). A header pull reloads the list from offset 0, and a
 * footer pull appends the next page of 9. A long press asks for confirmation and then deletes the
 * record by ruid. A tap opens NewDetailActivity with that row's ebookdata. The fragment and its
 * adapter share one list object, so every change is followed by notifyDataSetChanged. onCreateView
 * must wire the views before onResume calls showList.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.activity.NewDetailActivity;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 我的推荐 */
public class MyRecommendFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private View view;
	private Context context;
	private CircularProgress circular_progress;
	private PullToRefreshView mPullToRefreshView;
	private UnableScrollListview lv;

	/**
	 * Read from the "Type" argument in onCreate. It is sent as PersonalCondition when listing and
	 * inside DeleteMyData when deleting.
	 */
	private String type;// 搜索条件

	
	/**
	 * Holds the same list object as the field below, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	MyRecommendAdapter adapter;

	private List<BookList.NewBookList> list = new ArrayList<BookList.NewBookList>();// 书籍列表

	/**
	 * Replaced by the total in each successful response. It stays 0 until the first response, and
	 * onFooterRefresh compares against it.
	 */
	protected int bookTotal;// 图书总条数

	/**
	 * Page size. startIndex is the offset of the last requested page: onFooterRefresh advances it
	 * before a request and dataRequest rolls it back if that request fails.
	 */
	private final int COUNT = 9;
	private int startIndex = 0;

	/** 删除的实体类 */
	DeleteMyData dmd = new DeleteMyData();

	/** 确认删除 */
	private void deleteRecommend(final int position) {

		// DeleteMyData takes a list of ruids, so the single record is wrapped in a one-element
		// list.
		List<String> ruids = new ArrayList<String>();
		ruids.add(list.get(position).ruid);
		// The session id is read when the call is made, so a retry after onReLoad uses the
		// refreshed login.
		dmd = new DeleteMyData(MyApp.getSessionId(), ruids, type, MyApp.getAndroidVersion(), NetUtils.getNetTypeForLog(context));

		String requestJson = JSON.toJSONString(dmd);
		NetRequester request = new NetRequester(getActivity());
		request.getDataFromServer("DelPersonalInfo", HttpRequest.HttpMethod.POST, requestJson, new Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject t, String strResult) {
				// The deleted record is found by its ruid, as rows may have moved since the dialog
				// was shown.
				for (int i = 0; i < list.size(); i++) {
					if (ruids.contains(list.get(i).ruid)) {
						// Decrementing i makes the loop recheck the index that the following
						// element has shifted into.
						list.remove(i--);
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onReLoad(LoginBean loginBean) {
				MyApp.setLoginbean(loginBean);
				// The retry reads the ruid again from list at the same position.
				deleteRecommend(position);
			}

			@Override
			public void onFailure(String message) {
				toast(message);
			}
		});
	}


	/**
	 * isclear true replaces the list with the first page (header refresh or first load); false
	 * appends one page (footer load).
	 */
	private void dataRequest(final boolean isclear) {

		String sessionId = MyApp.getSessionId();

		// The JSON is built by concatenation, and numbers are sent as quoted strings. For example,
		// the second page sends "StartIndex":"9" and "Count":"9".
		String params = "{\"PersonalFlag\":\"1\",\"typecode\":\"ebook\",\"Pinst\":\"\",\"SessionId\":\"" + sessionId + "\",\"StartIndex\":\""
				+ startIndex + "\",\"Count\":\"" + COUNT + "\",\"PersonalCondition\":\"" + type + "\",\"SearchContent\":\"\",\"Condition\":\"All\",\"GetInfoName\":\"\"}";

		NetRequester request = new NetRequester(getActivity());
		Log.i("请求参数", params);
		request.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, params, new Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject t, String strResult) {
				Log.i("请求返回结果", strResult);
				// This ends the spinner and the header or footer matching the request kind before
				// the response is parsed.
				loadComplete(isclear);
				BookList bookList = JSON.parseObject(strResult, BookList.class);
				bookTotal = bookList.getTotal();

				// The list is cleared only on success, so the old rows stay visible while a
				// refresh is pending and remain if it fails.
				if (isclear) {
					list.clear();
				}
				for (int i = 0; i < bookList.booklist.size(); i++) {
					list.add(bookList.getBooklist().get(i));
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onReLoad(LoginBean loginBean) {
				MyApp.setLoginbean(loginBean);
				dataRequest(isclear);
			}

			@Override
			public void onFailure(String message) {
				loadComplete(isclear);
				// Only footer loads advanced startIndex, so only they step it back. For example, 0
				// becomes 9 for the request and returns to 0 on failure. A header load already set
				// it to 0.
				if (!isclear) {
					startIndex -= COUNT;
				}
				ToastUtil.showToast(getActivity(), message);

			}
		});
	}

	private void findView() {
		circular_progress = (CircularProgress) view.findViewById(R.id.circular_progress);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.classsortpulltorefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
		lv = (UnableScrollListview) view.findViewById(R.id.lv);
	}

	private void initData() {
		adapter = new MyRecommendAdapter(getActivity(), list);
		lv.setAdapter(adapter);
	}

	/**
	 * Hides the spinner that showList may have shown, and ends whichever pull gesture started the
	 * request.
	 */
	private void loadComplete(boolean isclear) {
		circular_progress.setVisibility(View.GONE);
		if (isclear) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	/**
	 * The bundle must carry a "Type" string, because onCreate reads it from the arguments.
	 */
	public static MyRecommendFragment newInstance(Bundle bundle) {
		MyRecommendFragment fragment = new MyRecommendFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private void setListener() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), NewDetailActivity.class);
				intent.putExtra("book", list.get(position).ebookdata);
				startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("确定要删除这条荐购记录吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteRecommend(position);
					}
				});
				builder.setNegativeButton("取消", null);
				try {
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// open the detail screen.
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getString("Type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_classifydetail, null);
		context = getActivity();

		// findView must run first, because initData and setListener use lv.
		findView();
		initData();
		setListener();
		return view;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// Example: with bookTotal 20 and startIndex 9, 18 < 20, so startIndex becomes 18 and a
		// page is requested. Next time 27 >= 20, so no request is sent. With bookTotal 18, 9 + 9
		// >= 18 stops, because offsets 0 to 17 are already loaded.
		if (startIndex + COUNT >= bookTotal) {
			view.onFooterRefreshComplete();
			ToastUtil.showToast(getActivity(), "没有更多图书");
		} else {
			startIndex += COUNT;
			dataRequest(false);
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		startIndex = 0;
		dataRequest(true);
	}

	@Override
	public void onResume() {
		// The list is fetched only when it is empty. Returning to the fragment keeps the loaded
		// rows, but deleting every row causes a reload on the next resume.
		showList();
		super.onResume();
	}

	public void showList() {
		if (list.size() == 0) {
			// The spinner is shown only for this initial load, and loadComplete hides it.
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(true);
		}
	}

	class MyRecommendAdapter extends BaseAdapter {
		private List<BookList.NewBookList> list;
		private Context context;

		/**
		 * A null list becomes an empty one, so getCount never sees null.
		 */
		public void setList(List<BookList.NewBookList> list) {
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<>();
			}
		}

		public MyRecommendAdapter(Context context, List<BookList.NewBookList> list) {
			this.context = context;
			setList(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BookList.NewBookList getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			// New rows get a ViewHolder stored in the view's tag. Recycled rows reuse it instead
			// of looking up their children again.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_item, null);
				vh.item_book_icon = (ImageView) convertView
						.findViewById(R.id.item_book_icon);
				vh.item_book_title = (TextView) convertView
						.findViewById(R.id.item_book_title);
				vh.authorOr_introduct = (TextView) convertView
						.findViewById(R.id.authorOr_introduct);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			BookList.NewBookList eBookInfo = list.get(position);
			// This is set on every bind because a recycled row may arrive in any visibility state.
			vh.authorOr_introduct.setVisibility(View.VISIBLE);

			// The cover is loaded through the app-wide image loader with its shared options and
			// listener.
			MyApp.getImageLoader().displayImage(eBookInfo.ebookdata.getPic(),
					vh.item_book_icon, MyApp.getOptions(),
					MyApp.getDisplayListener());
			vh.item_book_title.setText(eBookInfo.ebookdata.getBookname());
			vh.authorOr_introduct.setText(eBookInfo.ebookdata.getAuthor());
			return convertView;
		}

		class ViewHolder {
			ImageView item_book_icon;
			TextView item_book_title;
			TextView authorOr_introduct;
		}
	}

	/**
	 * Uses the context captured in onCreateView.
	 */
	private void toast(String msg) {
		ToastUtil.showToast(context, msg);
	}

}
