/*
 * Shows a form for reporting an error in a book. On creation it reads the book id from the
 * launching intent and fetches the list of error types from the server into the spinner. When
 * submit is tapped, the fields are checked in a fixed order, and the first failed check shows a
 * toast and stops. Otherwise the values, with the session id, Android version and network type, go
 * into a CorrectBean that is serialized to JSON and posted. Success closes the screen, failure
 * toasts the server message, and the reload callback repeats the same request.
 */
package com.obrerio.book.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.obrerio.book.R;
import com.obrerio.book.bean.CorrectBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectSubmitActivity extends AppCompatActivity {

    @ViewInject(R.id.head_back)
    private ImageView back;
    @ViewInject(R.id.head_title_tv)
    private TextView title;
    @ViewInject(R.id.correct_type_spinner)
    private Spinner spinner;
    @ViewInject(R.id.correct_content)
    private EditText correctContent;
    @ViewInject(R.id.correct_name)
    private EditText correctName;
    @ViewInject(R.id.correct_email)
    private EditText correctEMail;
    @ViewInject(R.id.correct_phone)
    private EditText correctTel;
    @ViewInject(R.id.correct_qq)
    private EditText correctQQ;
    @ViewInject(R.id.correct_submit)
    private Button submit;

    /**
     * Filled from the server's TypeList in achieveTypes and used as the spinner's data; stays null
     * until that reply arrives.
     */
    private String[] errorTypes = null;

    /**
     * Read from the intent extra "bookid" in onCreate; null if the extra is absent, and sent as it
     * is in the CorrectBean.
     */
    private String bookid;

    /**
     * Lets the anonymous HTTP callbacks use the activity as their Context.
     */
    private CorrectSubmitActivity context;

    @OnClick(R.id.head_back)
    public void back_click(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.correct_submit);
        // Injection has to follow setContentView, because the annotated fields are looked up in
        // the inflated layout; the title call below depends on it.
        ViewUtils.inject(this);
        context = this;
        title.setText("提交纠错");

        bookid = getIntent().getStringExtra("bookid");

        sendRequest();
    }

    /**
     * 网络请求
     */
    public void sendRequest() {
        // 获取纠错类型列表
        achieveTypes();
    }

    /**
     * 获取纠错类型列表
     */
    private void achieveTypes() {
        // This is a GET with no body. The spinner stays empty until this reply arrives, so a
        // submit before then has no selected type and is refused.
        HttpUtil.getDataFromServer("GetErrorType", HttpRequest.HttpMethod.GET, null, context, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String errMsg) {
                ToastUtil.showToast(context, errMsg);
            }

            @Override
            public void onSuccess(JSONObject result, String msg) {

                try {
                    // The reply must hold a TypeList array; if it is missing, the JSONException is
                    // only logged and the spinner keeps whatever adapter it had, or none.
                    JSONArray types = result.getJSONArray("TypeList");
                    errorTypes = new String[types.length()];

                    for (int i = 0; i < errorTypes.length; i ++) {
                        errorTypes[i] = types.getString(i);
                    }

                    // Each type string is shown in correct_type_text inside the correct_type_item
                    // row layout.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.correct_type_item, R.id.correct_type_text, errorTypes);
                    spinner.setAdapter(adapter);

                } catch (JSONException e) {
                    LogUtils.e("API：纠错类型列表，JSON异常", e);
                }
            }

            @Override
            public void onReLoad(LoginBean loginbean) {
                // Repeats the same fetch; the LoginBean argument is not used.
                achieveTypes();
            }
        });
    }

    @OnClick(R.id.correct_submit)
    public void submit_click(View view){
        String content = correctContent.getText().toString();
        String name = correctName.getText().toString();
        String email = correctEMail.getText().toString();
        String tel = correctTel.getText().toString();
        String qq = correctQQ.getText().toString();

        // Checks run in this order and only the first failure is reported: content, name, email
        // present, email format, then a selected type. Phone and QQ are optional and may be sent
        // empty.
        if (content.length() == 0) {
            ToastUtil.showToast(context, "没有填写纠错内容");
        } else if(name.length() ==0){
            ToastUtil.showToast(context, "没有填写姓名");
        } else if(email.length() == 0){
            ToastUtil.showToast(context, "没有填写Email");
        }  else if(!email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")){
            ToastUtil.showToast(context, "Email格式不正确");
        } else if(spinner.getSelectedItem() == null){
            ToastUtil.showToast(context, "没有选择纠错类型");
        } else {
            CorrectBean correctBean = new CorrectBean();
            correctBean.setSessionId(MyApp.getSessionId());
            correctBean.setBookID(bookid);
            // The type is sent as the chosen item's text, not its position.
            correctBean.setType(spinner.getSelectedItem().toString());
            correctBean.setContent(content);
            correctBean.setName(name);
            correctBean.setEMail(email);
            correctBean.setTel(tel);
            correctBean.setQq(qq);
            correctBean.setVersion(MyApp.getAndroidVersion());
            correctBean.setNetworktype(NetUtils.getNetTypeForLog(context));

            submitCorrect(correctBean);
        }
    }

    /**
     * 提交纠错
     * @param correctBean
     */
    private void submitCorrect(final CorrectBean correctBean) {
        String json = JSON.toJSONString(correctBean);

        HttpUtil.getDataFromServer("AddError", HttpRequest.HttpMethod.POST, json, context, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String errMsg) {
                ToastUtil.showToast(context, errMsg);
            }

            @Override
            public void onSuccess(JSONObject result, String msg) {
                ToastUtil.showToast(context, "提交成功！");
                // Success closes the form without reading the reply.
                finish();
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
               // Resends the same bean unchanged; the LoginBean argument is not used.
               submitCorrect(correctBean);
            }
        });
    }

}
