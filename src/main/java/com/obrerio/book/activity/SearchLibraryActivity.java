/*
 * Lets the user search libraries by school name and returns the chosen library to the activity
 * that opened this one. A search posts the trimmed keyword, fills a name list from the
 * "serverlist" array in the reply, and keeps that array so a tapped row can be turned into a
 * SchoolBean. Libraries whose ifurl is 1 first go through WebLoginActivity, whose
 * THIRD_PARTY_LOGIN_OK result is passed straight back up; all others are returned at once with
 * result code 1.
 */
package com.obrerio.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SchoolBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLibraryActivity extends AppCompatActivity {

	private Activity mContext;
	private TextView exit_tv;
	private EditText input_et;
	private ImageView cancel_iv;
	private ImageView search_iv;
	private ListView search_lv;
	/**
	 * Holds the most recent "serverlist" reply; row i of the list is array element i, so the two
	 * must be replaced together.
	 */
	private JSONArray array;
	/**
	 * Stays null until the first search finishes; every path that shows it either fills it or
	 * empties it first.
	 */
	private String[] libraryNameList;
	private ArrayAdapter<String> adapter;
	private NetRequester requester;
	private CircularProgress circular_progress;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.i("requestCode:"+requestCode+"   resultCode:"+resultCode);
		// 结果码为291时，将结果传回上一页并关闭
		if(resultCode==WebLoginActivity.THIRD_PARTY_LOGIN_OK){
			setResult(resultCode,data);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_library);
		mContext = this;

		AnyUtils.setupUI(findViewById(R.id.activity_search_library), mContext);

		findView();
		initData();
		setListener();
	}

	private void findView() {
		exit_tv = (TextView) findViewById(R.id.exit_tv);
		input_et = (EditText) findViewById(R.id.input_et);
		cancel_iv = (ImageView) findViewById(R.id.cancel_iv);
		search_iv = (ImageView) findViewById(R.id.search_iv);
		search_lv = (ListView) findViewById(R.id.search_lv);
		circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
	}

	private void initData() {
		requester = new NetRequester(mContext);
		array = new JSONArray();
	}

	/**
	 * Builds a new ArrayAdapter each time rather than updating the old one; clean empties the list
	 * first, as after a failure or an empty result.
	 */
	private void resetAdapter(boolean clean) {
		if(clean) {
			libraryNameList = new String[0];
		}
		adapter = new ArrayAdapter<String>(
				mContext, R.layout.item_chose_school, libraryNameList);
		search_lv.setAdapter(adapter);
	}

	private void setListener() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (exit_tv == view) {
					finish();
				} else if (cancel_iv == view) {
					input_et.setText("");
				} else if (search_iv == view) {
					try {
						beginSearch();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		exit_tv.setOnClickListener(click);
		cancel_iv.setOnClickListener(click);
		search_iv.setOnClickListener(click);
		// Shows the clear icon only while the field has text.
		input_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (input_et.length() > 0) {
					cancel_iv.setVisibility(View.VISIBLE);
				} else if (input_et.length() == 0) {
					cancel_iv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Converts the tapped row's JSON element into a SchoolBean using the same index,
				// and puts it in the "school" extra.
				SchoolBean schoolBean=JSON.parseObject(array.optJSONObject(i).toString(),SchoolBean.class);
				Intent data=new Intent();
				data.putExtra("school",schoolBean);

				// For example, a school with ifurl 0 is returned at once with result code 1, while
				// one with ifurl 1 starts WebLoginActivity with request code 0, and
				// onActivityResult handles what comes back.
				if(schoolBean.getIfurl()!=1){
					setResult(1,data);
					finish();
				}else{
					data.setClass(mContext,WebLoginActivity.class);
					startActivityForResult(data,0);

				}


			}
		});
	}

	private void beginSearch() throws JSONException {
		// The spinner is shown before the request and hidden again in both onSuccess and
		// onFailure.
		circular_progress.setVisibility(View.VISIBLE);
		String keyword = input_et.getText().toString().trim();
		JSONObject content = new JSONObject();
		// The request body has a single field, {"SchoolName": keyword}, with surrounding spaces
		// already removed from the keyword.
		content.put("SchoolName", keyword);
		requester.postRequest("http://www.library-service.example/bookapi" + Globle.SPLICE_API + "GetServerListBySchoolName", content, new Callback<JSONObject>() {
			@Override
			public void onReLoad(LoginBean loginBean) {

			}
			@Override
			public void onSuccess(JSONObject data, String showMessage) {
				circular_progress.setVisibility(View.INVISIBLE);
				LogUtils.i(showMessage);
				array = data.optJSONArray("serverlist");
				// An empty result shows a toast and clears the list; resetAdapter(false) below
				// then rebinds the same empty array, so the list stays empty.
				if (array.length() == 0) {
					if (mContext != null)
						ToastUtil.showToast(mContext, "没有搜索到符合的图书馆");
					resetAdapter(true);
				} else {
					// One name per server entry, in the same order, so a row index stays valid as
					// an index into array.
					libraryNameList = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						libraryNameList[i] = json.optString("SchoolName");
					}
				}
				resetAdapter(false);
			}
			@Override
			public void onFailure(String showMessage) {
				circular_progress.setVisibility(View.INVISIBLE);
				// Clears the list so rows from an earlier search cannot be tapped against a list
				// that no longer matches.
				resetAdapter(true);
				if (mContext != null)
					ToastUtil.showToast(mContext, showMessage);
			}
		});
	}
}
