/*
 * Collects a feedback form and posts it to the server for a logged-in user. onCreate inflates the
 * layout, findView binds the widgets and sets the title, and setListener wires the back text and
 * the submit button; the order matters because the listeners are set on the views findView looks
 * up. A submit click reads the fields, checks the login, the required fields and the email shape,
 * then builds a JSON body and passes it to request. request sends that body through HttpUtil and
 * closes the screen only on success.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*************************************
 * @类名: FeedbackActivity
 * @描述: 反馈页面
 ***************************************/
public class FeedbackActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so the toast helper and the HTTP helper have a Context.
     */
    private Context mContext;
    private EditText feed_back_title;
    /**
     * Read on submit as the feedback content, which is required.
     */
    private EditText feed_back_tv;
    /**
     * Read on submit as the email address, which is required and checked against the email
     * pattern.
     */
    private EditText feed_back_edit;
    private EditText feed_back_qq;
    private EditText feed_back_tel;
    private Button feed_back_sure_btn;
    private TextView exitTv,titleTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        mContext = this;
        findView();
        setListener();
    }

    private void findView(){
        feed_back_title = (EditText) findViewById(R.id.feed_back_tilte);
        feed_back_tv = (EditText) findViewById(R.id.feed_back_tv);
        feed_back_edit = (EditText) findViewById(R.id.feed_back_edit);
        feed_back_qq = (EditText) findViewById(R.id.feed_back_qq);
        feed_back_tel = (EditText) findViewById(R.id.feed_back_tel);
        feed_back_sure_btn = (Button) findViewById(R.id.feed_back_sure_btn);
        exitTv = (TextView) findViewById(R.id.tv_left);
        titleTv = (TextView) findViewById(R.id.tv);
        titleTv.setText("反馈");
    }

    private void setListener(){
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        feed_back_sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback is sent only when MyApp holds a login record; otherwise the user is
                // asked to log in first and nothing is sent.
                LoginBean loginbean = MyApp.getLoginbean();
                if(null != loginbean){
                    // Every field is trimmed, so a field holding only spaces counts as empty in
                    // the check below.
                    String title = feed_back_title.getText().toString().trim();
                    String content = feed_back_tv.getText().toString().trim();
                    String email = feed_back_edit.getText().toString().trim();
                    String qq =feed_back_qq.getText().toString().trim() ;
                    String tel = feed_back_tel.getText().toString().trim() ;
                    String userName ="";
                    // A user logged in through the IP mode is sent with a fixed display name
                    // instead of an account user name.
                    if(loginbean.getLoginMode()==Globle.LOGIN_IP){
                        userName="IP用户";

                    }else{
                        userName = loginbean.getUserName();
                    }

                    if(content.equals("")  || email.equals("") || title.equals("")){
                        toast("请完善信息后再提交");
                    }else if(!(email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"))){
                        toast("Email格式不正确");
                    }else{
                        // Title, content, name, phone and QQ go through JSONObject.quote, so quotes
                        // or newlines in them keep the body valid JSON; SessionId and EMail are
                        // spliced in as raw text.
                        String requestJson = "{" +
                                    "\"SessionId\":\""+ MyApp.getSessionId() +"\"," +
                                    "\"Title\":"+ JSONObject.quote(title) +"," +
                                    "\"Content\":" + JSONObject.quote(content) + "," +
                                    "\"Name\":" + JSONObject.quote(userName) + "," +
                                    "\"EMail\":\"" + email + "\","+
                                    "\"Phone\":"+ JSONObject.quote(tel) + "," + "\"QQ\":"+ JSONObject.quote(qq) + "}";;
                        request(requestJson);
                    }
                }else {
                    toast("请登录后再反馈!");
                }
            }
        });
    }

    //请求反馈
    private void request(final String requestJson) {
        // Posts the body to the Suggest action; success, failure and session renewal all come back
        // through the callback below.
        HttpUtil.getDataFromServer("Suggest", HttpRequest.HttpMethod.POST,
                requestJson, mContext, new HttpUtil.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject t, String result) {
                        toast("谢谢您的反馈，已收录");
                        // Closing only after success means a failure leaves the typed text in
                        // place so the user can submit again.
                        finish();
                    }

                    @Override
                    public void onFailure(String result) {
                        // The screen stays open with the button still enabled, so a retry is only
                        // a tap away.
                        toast("反馈失败，稍后再试");
                    }

                    @Override
                    public void onReLoad(LoginBean loginBean) {
                        // When the helper reports a reload, the body is sent again with the
                        // renewed session's id in place of the expired one.
                        try {
                            // A body that cannot be parsed is only logged and is not sent again.
                            request(new JSONObject(requestJson).put("SessionId", loginBean.getSessionID()).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void toast(String msg){
        ToastUtil.showToast(mContext,msg);
    }
}
