/*
 * Book actions that talk to the server: recommending a book for purchase and reserving one.
 * recommendbook builds a dialog where the user picks one of three preset reasons or types their
 * own, then postRecommend sends an AddPersonal request. reserver posts a JSON body assembled by
 * hand to EditEBook. Both network calls take the session from MyApp, report results through
 * toasts, and on onReLoad call themselves again with the same arguments.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.view.MyDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationUtils {
	/*
	 * 原因分组
	 */
	public static final String commend_reason1="学习需要";
	/**
	 * commend_reason1 and commend_reason2 are written into the edit box by their radio buttons and
	 * sent as the reason; commend_reason3 is not sent by the dialog, because its button clears the
	 * box for free text.
	 */
	public static final String commend_reason2="千古佳作";
	public static final String commend_reason3="其他";

	/**
	 * 发表推荐购买请求
	 * @param context 上下文
	 * @param bookId 图书ID
	 * @param reason 推荐原因
	 * @param isEbook 是否为电子书
	 */
	private static void postRecommend(final Context context,final String bookId, final String reason,final boolean isEbook) {
		// Tells the server which kind of book is recommended: EBookRecommend unless isEbook is
		// false.
		String type = "EBookRecommend";
		if(!isEbook){
			type = "PaperBookRecommend";
		}
		// The SDK level from MyApp and a network label (WIFI, 4G or null) are passed along with
		// the session, book and reason.
		JSONObject request = RequestJSONCreater.obtainAddPersonalRJ(MyApp.getSessionId(), bookId, reason, 0, type, MyApp.getAndroidVersion(),NetUtils.getNetTypeForLog(context));
		LogUtils.i("推荐图书的请求参数是："+request);
		new NetRequester(context).getDataFromServer(request.toString(), "AddPersonal", new Callback<Object>() {

			@Override
			public void onFailure(String message) {
				// A null failure message shows no toast.
				if(message!=null){
					ToastUtil.showToast(context, message);
				}
			}

			@Override
			public void onSuccess(Object result, String message) {
				ToastUtil.showToast(context,isEbook?"荐购成功":"纸书荐购成功");
			}

			@Override
			public void onReLoad(LoginBean loginbean) {
				// Sends the identical request again with unchanged arguments when the requester
				// signals a reload.
				postRecommend(context, bookId, reason,isEbook);
			}

		}, Object.class);
	}

	/**
	 * 通过输入推荐原因进行推荐图书
	 * @param context
	 * @param bookId
	 * @param isEbook
	 */
	public static void recommendbook(final Context context,final String bookId,final boolean isEbook) {
		
		View recommendLayout = LayoutInflater.from(context).inflate(R.layout.jiangoudialog, null);
		final MyDialog myDialog = DialogUtil.getDialog(context, recommendLayout);
		RadioGroup reasons=(RadioGroup) myDialog.findViewById(R.id.reasons);
		final RadioButton reason1=(RadioButton) myDialog.findViewById(R.id.reason1);
		final RadioButton reason2=(RadioButton) myDialog.findViewById(R.id.reason2);
		final RadioButton reason3=(RadioButton) myDialog.findViewById(R.id.reason3);
		final EditText dialog_message_ed = (EditText) myDialog.findViewById(R.id.dialog_message_ed);
		final TextView textcount=(TextView) myDialog.findViewById(R.id.textcount);
		final	TextView	tv_post_queren = (TextView) myDialog.findViewById(R.id.tv_post_queren);
		TextView	cancelView = (TextView) myDialog.findViewById(R.id.tv_post_quxiao);
		// Prefilled with the first reason so that confirming without touching the radios sends it;
		// the text watcher is not attached yet, so this setText does not update the counter or the
		// button state.
		dialog_message_ed.setText(commend_reason1);
		reasons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Preset reasons hide the box and counter but still write the reason into it,
				// because the confirm handler reads only the box text.
				if (checkedId==reason1.getId()) {
					dialog_message_ed.setVisibility(View.GONE);
					dialog_message_ed.setText(commend_reason1);
					textcount.setVisibility(View.GONE);

				}else if(checkedId==reason2.getId()) {
					dialog_message_ed.setText(commend_reason2);
					dialog_message_ed.setVisibility(View.GONE);
					textcount.setVisibility(View.GONE);
				}else if(checkedId==reason3.getId()) {
					dialog_message_ed.setVisibility(View.VISIBLE);
					// Clearing the box fires the watcher with length 0, which disables confirm
					// until something is typed.
					dialog_message_ed.setText("");
					textcount.setVisibility(View.VISIBLE);
				}
			}
		});
		dialog_message_ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the length over 100, e.g. 37 characters gives 37/100; confirm is enabled
				// only for 1 to 100 characters.
				textcount.setText(s.length()+"/100");
				if (s.length()<=100 && s.length()>0) {
					tv_post_queren.setEnabled(true);
				}else{
					tv_post_queren.setEnabled(false);
				}
			}
		});
		tv_post_queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is refused with a toast and the dialog stays open; otherwise the
				// request is sent and the dialog closes without waiting for the reply.
				if(dialog_message_ed.getText().length()!=0){
					if(isEbook){
						postRecommend( context, bookId,dialog_message_ed.getText().toString(),isEbook);
					}else{
						postRecommend( context, bookId,dialog_message_ed.getText().toString(),isEbook);
					}

					myDialog.cancel();
				}else{
					ToastUtil.showToast(context, "荐购建议不能为空");
				}
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.cancel();
			}
		});
		myDialog.show();
		
		
	}

	/**
	 * 预约图书
	 */
	public static void reserver(final Context context, final String bookId) {
		MyApp.getApp().getDeviceID();
		String deviceId = MyApp.getApp().getDeviceID();
		// Built by concatenation, so each value is inserted between quotes as it is, e.g. a null
		// session becomes the text "null"; Condition is fixed to Reservation.
		String body = "{\"SessionId\":\"" + MyApp.getSessionId()
				+ "\",\"BookID\":\"" + bookId
				+ "\",\"DeviceId\":\"" + deviceId  +
				"\",\"Condition\":\"Reservation\",\"version " +
				"\":\"" + MyApp.getAndroidVersion() +
				"\",\"networktype\":\"" + NetUtils.getNetTypeForLog(context)+ "\"}";
		// POST to EditEBook; the callback is typed to receive the response as a JSONObject.
		new NetRequester(context, null).getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST,body,
				new Callback<JSONObject>() {
			@Override
			public void onFailure(String message) {
				ToastUtil.showToast(context, message);
			}
			@Override
			public void onSuccess(JSONObject response, String message) {
				LogUtils.i(message);
				try {
					// Shows the server's renewtips field; if it is missing, the JSONException is
					// printed and no toast appears.
					ToastUtil.showToast(context, response.getString("renewtips"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onReLoad(LoginBean loginbean) {
				// Sends the reservation again for the same book when the requester signals a
				// reload.
				reserver(context,bookId);

			}
		});
	}
}
