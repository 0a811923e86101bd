/*
 * Asks the server to start password recovery for a user name and an email address. The submit
 * button checks both fields, then submit swaps the button for a progress spinner and posts them to
 * the ForgotPwd action. On success the screen shows the server's message and closes; on failure it
 * brings the button back and shows the error text. Tapping the blank background hides the soft
 * keyboard.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.json.JSONException;
import org.json.JSONObject;

/*************************************
 * @类名: ForgetPasswordActivity
 * @描述: 忘记密码界面
 ***************************************/
public class ForgetPasswordActivity extends AppCompatActivity {

    private Context mContext;

    private TextView mExit, mTitle;
    private EditText et_name, et_email;
    private CircularProgress circular_progress;
    private Button submit_btn;

    //点击空白处隐藏软件键盘
    private LinearLayout hide_softkeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        mContext = this;
        findView();
        setListener();
    }

    private void findView() {
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        hide_softkeyboard = (LinearLayout) findViewById(R.id.hide_softkeyboard);
        mExit = (TextView) findViewById(R.id.tv_left);
        mTitle = (TextView) findViewById(R.id.tv);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText("忘记密码");
        et_name = (EditText) findViewById(R.id.et_name);
        et_email = (EditText) findViewById(R.id.et_email);
        submit_btn = (Button) findViewById(R.id.submit_btn);
    }

    private void setListener() {
        // Hides the keyboard using the tapped view's window token; the flag value 0 adds no extra
        // hide conditions.
        hide_softkeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so only a field with no characters at all is rejected
                // here.
                final String name = et_name.getText().toString();
                if (name.equals("")) {
                    toast("用户名不能为空");
                    return;
                }

                final String email = et_email.getText().toString();
                if (email.equals("")) {
                    ToastUtil.showToast(mContext, "邮箱不能为空");
                    return;
                } else if (!(email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"))) {
                    toast("Email格式不正确");
                    return;
                }
                // Reached only when both checks pass, because each failed check returns right
                // after its toast.
                submit(name, email);
            }
        });
    }

    /**
     * 忘记密码
     */
    private void submit(final String name, final String email) {
        // Hiding the button while the request runs stops a second submit; only onFailure switches
        // the two views back.
        circular_progress.setVisibility(View.VISIBLE);
        submit_btn.setVisibility(View.GONE);

        // Putting the values through JSONObject escapes any quotes in the name or email.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", name);
            jsonObject.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtil.getDataFromServer("ForgotPwd", HttpRequest.HttpMethod.POST,
                jsonObject.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject t, String result) {
                        // optString gives an empty string when the response has no mess field.
                        toast(t.optString("mess"));
                        LogUtils.i("成功的返回结果：" + result);
                        finish();
                    }

                    @Override
                    public void onFailure(String result) {
                        // Restores the button so the user can correct the input and try again.
                        circular_progress.setVisibility(View.GONE);
                        submit_btn.setVisibility(View.VISIBLE);
                        toast(result);
                        LogUtils.i("失败的返回结果：" + result);
                    }

                    @Override
                    public void onReLoad(LoginBean loginBean) {
                        LogUtils.i("session过期，重新请求");
                        // Calling submit again shows the spinner again and rebuilds the same body
                        // from the captured name and email.
                        submit(name, email);
                    }
                });
    }

    private void toast(String msg) {
        ToastUtil.showToast(mContext, msg);
    }
}
