/*
 * Shows one page-by-page list of books for the class id and sort condition passed in the
 * arguments, and opens a book's detail screen when a row is tapped. onCreate reads the arguments,
 * then onCreateView wires the pull-to-refresh view, list, adapter and click listener; the first
 * page is fetched only when the fragment is visible and the list is still empty. A header pull
 * resets startIndex to 0 and replaces the rows, a footer pull moves startIndex forward by COUNT
 * and appends, and setAscMode/setDescMode clear the rows and reload from the start. Every request
 * ends in loadComplete, which hides the spinner and stops whichever pull indicator started it.
 */
package com.obrerio.book.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.activity.NewDetailActivity;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.bean.NewBookList;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.CustomImageView;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

public class ClassifyDetailFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {


	/** 书籍信息集合 **/
	private List<NewBookBean> list = new ArrayList<NewBookBean>();
	/**
	 * The adapter reads list directly, so every change to list must be followed by
	 * notifyDataSetChanged.
	 */
	private MyAdapter adapter;

	private UnableScrollListview lv;
	private View view;

	/** 排序条件
	 * 参见类中常量定义**/
	private String condition;
	/** 书籍种类id **/
	private String classId;

	/** 下拉刷新上拉加载 **/
	private PullToRefreshView mPullToRefreshView;

	/** 每页获取多少项数据 **/
	private final int COUNT = 9;
	/** 开始索引 **/
	private int startIndex = 0;
	/** 个人还是非个人**/
	private int personalFlag;

	private CircularProgress circular_progress;
	/**
	 * Total reported by the last successful response; it stays 0 until one arrives, so a footer
	 * pull before that only shows the "no more books" toast.
	 */
	protected int bookTotal;
	
	/** 是否升序  **/
	private boolean asc;
	
	/** 排序条件定义 **/
	/** 按书籍排名   即推荐 **/
	public static final String RECOMMENDATION = "recommendation";
	/** 按下载次数 **/
	public static final String DOWNLOAD = "download";
	/** 按出版日期 **/
	public static final String PUBLISHDATE = "publishdate";
	

	/**
	 * The arguments must hold the "Condition" and "ClassID" strings, because onCreate reads both
	 * of them.
	 */
	public static ClassifyDetailFragment newInstance(Bundle args) {
		ClassifyDetailFragment fragment = new ClassifyDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * circular_progress and mPullToRefreshView are read by showList and loadComplete, so this must
	 * run before any request can finish.
	 */
	private void findView() {
		circular_progress = (CircularProgress) view
				.findViewById(R.id.circular_progress);

		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.classsortpulltorefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(
				R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(
				R.color.pull_bottom_bg));

		lv = (UnableScrollListview) view.findViewById(R.id.lv);

	}

	/**
	 * 
	 * 功能描述: 数据初始化
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void initData() {
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
	}

	/**
	 * 
	 * 功能描述: 请求数据
	 * 
	 * 参数 boolean isRefresh true:刷新 false:加载更多
	 * 
	 * @return void返回类型
	 */
	private void sendRequest(final boolean isRefresh) {

		// Tab 0 gives flag 0; any other tab gives 1.
		if (MyApp.getCurrentTab() == 0) {
			/** 非个人 **/
			personalFlag = 0;
		} else {
			/** 个人排行 **/
			personalFlag = 1;
		}

		// The request uses the current startIndex, so callers set startIndex before calling this
		// method.
		String requestJson = RequestJSONCreater
				.getClassfyDetailRS(personalFlag, startIndex, COUNT, classId,
						condition, getActivity(), asc);
		LogUtils.i(requestJson);

		new NetRequester(getActivity()).getDataFromServer(requestJson,
				"ClassBookSort", new Callback<NewBookList>() {

					@Override
					public void onSuccess(NewBookList outData, String json) {
						// loadComplete runs first, so the spinner and the pull indicator stop
						// whether or not the page holds books.
						loadComplete(isRefresh);
						bookTotal = outData.getTotal();
						// An empty page leaves the current rows in place, even on a refresh.
						if (outData.getBooklist() != null
								&& outData.getBooklist().size() != 0) {
							// A refresh replaces the rows; a load-more appends the new page after
							// them.
							if (isRefresh) {
								list.clear();
							}
							list.addAll(outData.getBooklist());
							adapter.notifyDataSetChanged();
						} else {
							ToastUtil.showToast(getActivity(), "暂无数据");
						}

					}

					@Override
					public void onFailure(String errorString) {
						loadComplete(isRefresh);
						// A failed load-more gives its page back, so the next pull asks for it again.
						if (!isRefresh) startIndex -= COUNT;
						ToastUtil.showToast(getActivity(), errorString);
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						MyApp.setLoginbean(loginbean);
						// After the login is renewed, the same request is sent again with the same
						// isRefresh and startIndex.
						sendRequest(isRefresh);
					}
				}, NewBookList.class);
	}
	

	private void setListener() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						NewDetailActivity.class);
				intent.putExtra("book", list.get(position));
				startActivity(intent);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		condition = bundle.getString("Condition");
		classId = bundle.getString("ClassID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_classifydetail, null);

		findView();
		initData();
		setListener();

		return view;
	}

	@Override
	public void onFooterRefresh(final PullToRefreshView view) {

		// Example with COUNT 9 and bookTotal 20: startIndex 0 moves to 9, then to 18; at 18, 18 +
		// 9 = 27 >= 20, so paging stops.
		if (startIndex + COUNT >= bookTotal) {
			view.onFooterRefreshComplete();
			ToastUtil.showToast(getActivity(), "没有更多图书");
		} else {
			startIndex += COUNT;
			sendRequest(false);
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull always asks for the first page again, and its success handler clears the
		// old rows.
		startIndex = 0;
		sendRequest(true);
	}

	/**
	 * 
	 * 功能描述: 刷新或加载结束
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	protected void loadComplete(boolean isRefresh) {
		// The spinner is shown only for the first load or a sort change, but it is hidden after
		// every response.
		circular_progress.setVisibility(View.GONE);
		if (isRefresh) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// 在onCreate方法中是不能这样使用getUserVisibleHint()方法的（会出错，在onCreateView，onActivityCreated或以后才可以）
		if (getUserVisibleHint() && mPullToRefreshView.getVisibility() == View.VISIBLE) {
			// This path covers a fragment that is already visible when its activity is created;
			// setUserVisibleHint covers later tab switches.
			showList();
		}
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// isVisible() is false while the view does not exist yet, so a hint that arrives before
		// onCreateView stops there and never reads the still-null mPullToRefreshView.
		if (isVisibleToUser && isVisible() && mPullToRefreshView.getVisibility() == View.VISIBLE) {
			showList();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 
	 * 功能描述: 第一次显示
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	public void showList() {

		// Loads only while the list is empty, so switching back to this page does not fetch it
		// again.
		if (list.size() == 0) {
			LogUtils.i("分类详情condition，请求数据");
			circular_progress.setVisibility(View.VISIBLE);
			sendRequest(true);
		}
	}
	
	/**
	 * 
	 * 功能描述: 按升序重新请求
	 * 
	 * 参数 
	 *
	 * @return void返回类型
	 */
	public void setAscMode(){
		// The rows are cleared at once, so the list stays empty while the spinner runs until the
		// reordered first page arrives.
		asc = true;
		
		list.clear();
		adapter.notifyDataSetChanged();
		circular_progress.setVisibility(View.VISIBLE);

		startIndex = 0;
		sendRequest(true);
	}
	
	/**
	 * 
	 * 功能描述: 按降序重新请求
	 * 
	 * 参数 
	 *
	 * @return void返回类型
	 */
	public void setDescMode(){
		// Same steps as setAscMode, with asc set to false for the request.
		asc = false;
		
		list.clear();
		adapter.notifyDataSetChanged();
		circular_progress.setVisibility(View.VISIBLE);

		startIndex = 0;
		sendRequest(true);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are looked up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// New row views are inflated only when there is no recycled view; a recycled view
			// brings back its holder from the tag.
			if (convertView == null) {

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_classifydetail, parent, false);
				holder = new ViewHolder();

				holder.item_book_icon = (CustomImageView) convertView
						.findViewById(R.id.item_book_icon);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.name_tv);
				holder.introduce_tv = (TextView) convertView
						.findViewById(R.id.introduce_tv);
				holder.classtype_tv = (TextView) convertView
						.findViewById(R.id.classtype_tv);
				holder.class_rate = (RatingBar) convertView
						.findViewById(R.id.class_rate);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NewBookBean bookBean = list.get(position);

			holder.name_tv.setText(bookBean.getBookname());
			holder.introduce_tv.setText(bookBean.getIntroduce());

			// The third line depends on condition; an empty count string is shown as 0.
			if (condition.equals(DOWNLOAD)) {
				if (bookBean.downloadcount.equals("")) {
					holder.classtype_tv.setText("下载次数:0");
				} else {
					holder.classtype_tv.setText("下载次数:"
							+ bookBean.downloadcount);
				}
			} else if (condition.equals(PUBLISHDATE)) {
				// The publish date is trimmed before it is shown.
				holder.classtype_tv.setText("出版日期:"
						+ bookBean.getPublishdate().trim());
			} else if (condition.equals(RECOMMENDATION)) {
				if (bookBean.recommendationcount.equals("")) {
					holder.classtype_tv.setText("荐购次数:0");
				} else {
					holder.classtype_tv.setText("荐购次数:"
							+ bookBean.recommendationcount);
				}
			}

			// The cover image is loaded through the app-wide loader with its shared options and
			// listener.
			MyApp.getImageLoader().displayImage(bookBean.getPic(),
					holder.item_book_icon, MyApp.getOptions(),
					MyApp.getDisplayListener());

			return convertView;
		}

		private class ViewHolder {
			TextView classtype_tv, introduce_tv, name_tv;
			RatingBar class_rate;
			CustomImageView item_book_icon;
		}
	}

}
