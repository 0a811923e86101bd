/*
 * Lists book categories for the store (tab 0) or the library (any other tab). onCreateView
 * inflates the layout, binds an ArrayAdapter over classNames, sets the click listener and posts
 * GetClassList for the top-level classes. The reply refills classNames and classIds together, and
 * a click opens ClassifyDetailActivity with the name and ID at that index.
 */
package com.obrerio.book.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.activity.ClassifyDetailActivity;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类：书城（MyApp tab 0）或图书馆（tab 1）的图书分类列表，点击进入该分类的图书
 */
public class StoreClassifyFragment extends Fragment {

	/**
	 * Up to 100 classes are requested from index 0; any beyond that are not fetched.
	 */
	private static final int COUNT = 100;

	private View view;
	private ListView lv;
	private CircularProgress circular_progress;
	private ArrayAdapter<String> adapter;
	/** 分类名称与分类ID，按同一下标对应 **/
	private List<String> classNames = new ArrayList<String>();
	/**
	 * Kept index-aligned with classNames; both are cleared and filled together.
	 */
	private List<String> classIds = new ArrayList<String>();

	private void findView() {
		lv = (ListView) view.findViewById(R.id.lv);
		circular_progress = (CircularProgress) view.findViewById(R.id.circular_progress);
	}

	private void initData() {
		// The adapter is built over classNames itself, so changes to the list only show after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_chose_school, classNames);
		lv.setAdapter(adapter);
	}

	/**
	 * 请求顶层分类（ClassID为"0"）
	 */
	private void sendRequest() {
		JSONObject request = new JSONObject();
		try {
			// PersonalFlag is 0 for tab 0 and 1 for any other tab; a JSONException is only
			// printed, and whatever was already put is still sent.
			request.put("SessionId", MyApp.getSessionId())
					.put("PersonalFlag", MyApp.getCurrentTab() == 0 ? 0 : 1)
					.put("ClassID", "0").put("StartIndex", 0).put("Count", COUNT)
					.put("version", MyApp.getAndroidVersion())
					.put("networktype", NetUtils.getNetTypeForLog(getActivity()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		circular_progress.setVisibility(View.VISIBLE);
		new NetRequester(getActivity()).getDataFromServer("GetClassList", HttpRequest.HttpMethod.POST,
				request.toString(), new Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result, String msg) {
						circular_progress.setVisibility(View.GONE);
						JSONArray classlist = result.optJSONArray("classlist");
						classNames.clear();
						classIds.clear();
						// A missing classlist leaves both lists empty, which shows the no-data
						// toast.
						for (int i = 0; classlist != null && i < classlist.length(); i++) {
							JSONObject clasz = classlist.optJSONObject(i);
							classNames.add(clasz.optString("classname"));
							classIds.add(clasz.optString("ClassID"));
						}
						adapter.notifyDataSetChanged();
						if (classNames.isEmpty()) {
							ToastUtil.showToast(getActivity(), "暂无数据");
						}
					}

					@Override
					public void onFailure(String msg) {
						circular_progress.setVisibility(View.GONE);
						ToastUtil.showToast(getActivity(), msg);
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						// Stores the new login and sends again, reading the session ID afresh.
						MyApp.setLoginbean(loginbean);
						sendRequest();
					}
				});
	}

	private void setListener() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ClassifyDetailActivity.class);
				// The same position indexes both lists.
				intent.putExtra("classname", classNames.get(position));
				intent.putExtra("ClassID", classIds.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_store_classify, null);
		findView();
		initData();
		setListener();
		sendRequest();
		return view;
	}
}
