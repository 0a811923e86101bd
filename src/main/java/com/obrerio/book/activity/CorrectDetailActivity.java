/*
 * Lists the current user's correction reports for one book and lets a long press delete one of
 * them. onCreate binds the views, shows the book name as the title, wires the listeners and then
 * requests the list with "GetMyError". Each returned item becomes a map holding its type, content,
 * a status text derived from MakeFlag, and its RUID. After a confirmation dialog, a delete request
 * built from the row's RUID goes to "DelPersonalInfo". On success the matching rows are dropped
 * from the shared list, the adapter is refreshed and an "action.updateUI" broadcast is sent. Both
 * requests resend themselves when the callback reports a renewed login.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obrerio.book.R;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectDetailActivity extends AppCompatActivity {
	CorrectDetailActivity context;
	/**
	 * Shared by the load callback, the long-press handler and the delete callback. The adapter
	 * wraps this same list, so removals show after notifyDataSetChanged.
	 */
	List<HashMap<String, String>> data;
	private SimpleAdapter adapter;
	@ViewInject(R.id.correct_list)
	private ListView correctList;
	private String mBookId;
	private String mBookName;
	private TextView title_tv;
	private TextView title_return;

	private void requestCorrects(final String bookid) {
		String params = "{\"SessionId\":\"" + MyApp.getSessionId()
				+ "\",\"BookId\":\"" + bookid + "\",\"version\":\""
				+ MyApp.getAndroidVersion() + "\",\"networktype\":\""
				+ NetUtils.getNetTypeForLog(context) + "\"}";
		HttpUtil.getDataFromServer("GetMyError", HttpRequest.HttpMethod.POST, params, context,
				new HttpUtil.Callback<JSONObject>() {
					@Override
					public void onFailure(String msg) {
						ToastUtil.showToast(context, msg);
					}

					@Override
					public void onReLoad(LoginBean loginBean) {
						// Retrying rebuilds params, which picks up the session id MyApp returns at
						// that point.
						requestCorrects(bookid);
					}

					@Override
					public void onSuccess(JSONObject t, String resultStr) {
						LogUtils.i(resultStr);
						try {
							// A new list on every success, so reloading replaces the rows instead
							// of appending to them.
							data = new ArrayList<HashMap<String, String>>();
							JSONArray array = t.getJSONArray("data");
							// There are four keys but three view ids, and SimpleAdapter binds only
							// as many as `to` holds. RUID is therefore never displayed; it is kept
							// in each map so a row can be deleted.
							String[] from = { "Type", "Content", "MakeFlag",
									"RUID" };
							int[] to = { R.id.correct_item_type,
									R.id.correct_item_content,
									R.id.handle_result };
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);

								HashMap<String, String> map = new HashMap<String, String>();
								map.put(from[0], obj.getString(from[0]));
								map.put(from[1], obj.getString(from[1]));
								// The number is replaced by text under the same key: 0 becomes not
								// processed, 1 processed, 10 in progress, and any other value an
								// empty string. The long-press check compares against this text.
								int makeflag = obj.getInt(from[2]);
								String status = "";
								if (makeflag == 0) {
									status = "尚未处理";
								} else if (makeflag == 1) {
									status = "已处理";
								} else if (makeflag == 10) {
									status = "处理中";
								}
								map.put(from[2], status);
								map.put(from[3], obj.getString(from[3]));
								data.add(map);
							}
							adapter = new UnselectSimpleAdapter(
									getApplication(), data, R.layout.correct_item,
									from, to);
							correctList.setAdapter(adapter);
						} catch (JSONException e) {
							LogUtils.e("json 出错 ", e);
						}
					}

				});
	}

	private void deleteMyInfo(String params, final int position) {
		HttpUtil.getDataFromServer("DelPersonalInfo", HttpRequest.HttpMethod.POST, params,
				context, new HttpUtil.Callback<JSONObject>() {
					@Override
					public void onFailure(String msg) {
						ToastUtil.showToast(context,
								"删除一条纠错记录失败");
					}

					@Override
					public void onReLoad(LoginBean loginBean) {
						// Reparses the original request and swaps in the renewed session id, so
						// the retry deletes the same RUIDs.
						DeleteMyData deleteData = JSON.parseObject(params, DeleteMyData.class);
						deleteData.SessionId = loginBean.getSessionID();
						deleteMyInfo(JSON.toJSONString(deleteData), position);
					}

					@Override
					public void onSuccess(JSONObject t, String resultStr) {
						Intent intent = new Intent();
						intent.setAction("action.updateUI");
						// The row is removed only after the server confirms, found by its RUID, as
						// rows may have moved since the dialog opened.
						List<String> ruids = JSON.parseObject(params, DeleteMyData.class).RuidList;
						// Decrementing i after a removal rechecks the slot the next row shifted
						// into. With rows [A, B, C] and RUIDs [A], A is removed at i=0, i returns
						// to 0, and B is checked next.
						for (int i = 0; i < data.size(); i++) {
							if (ruids.contains(data.get(i).get("RUID"))) {
								data.remove(i--);
							}
						}
						sendBroadcast(intent);
						adapter.notifyDataSetChanged();
						LogUtils.i(resultStr);
						ToastUtil.showToast(context,
								"成功删除一条纠错记录");
					}

				});

	}

	private void findView() {
		title_tv = (TextView) findViewById(R.id.tv);
		correctList = (ListView) findViewById(R.id.comment_list);
		title_return = (TextView) findViewById(R.id.tv_left);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail);
		context = this;
		findView();
		initData();
		setListener();
		sendRequest();
	}

	private void initData() {
		mBookId = getIntent().getStringExtra("BookId");
		mBookName = getIntent().getStringExtra("BookName");
		title_tv.setText(mBookName);
	}

	private void setListener() {
		correctList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				String message = "";
				// Any status other than processed, including the empty text from an unknown flag,
				// gets the stronger warning. For example, MakeFlag 10 yields in progress and
				// therefore the warning.
				if (data.get(position).get("MakeFlag").equals("已处理")) {
					message = "确定要删除所选的纠错记录吗？";
				} else {
					message = "您当前的这条纠错信息还未处理，确定要删除吗？";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the long-pressed row's RUID is sent, taken from data at the
								// moment the button is pressed.
								List<String> ruids = new ArrayList<String>();
								ruids.add(data.get(position).get("RUID"));
								DeleteMyData deleteData = new DeleteMyData(
										MyApp.getSessionId(), ruids, "error",
										MyApp.getAndroidVersion(),
										NetUtils.getNetTypeForLog(context));
								String jsonStr = JSON.toJSONString(deleteData);
								LogUtils.i(jsonStr);
								deleteMyInfo(jsonStr, position);
							}
						});
				builder.setNegativeButton("取消", null);
				// If the dialog cannot be shown, the exception is only printed, and the long press
				// is still reported as handled.
				try {
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true marks the long press as consumed, so no ordinary item click
				// follows it.
				return true;
			}
		});

		title_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Reads mBookId, so it must run after initData.
	 */
	protected void sendRequest() {
		requestCorrects(mBookId);
	}

	/**
	 * Passes every argument straight to SimpleAdapter and adds no behaviour of its own.
	 */
	class UnselectSimpleAdapter extends SimpleAdapter {

		public UnselectSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

	}

}
