/*
 * Registration screen that checks each field when it loses focus, shows a hint under any field
 * that fails, and posts the form to the server. Leaving the name or email field with locally valid
 * text also sends that value to the server's ValidationData check, whose answer can later re-show
 * a hint. After every check setRegisterBtnState reads the four hint visibilities, so those
 * visibilities are the shared state that decides whether the register button is enabled. Pressing
 * the button sends the Register request and swaps the button for a progress spinner until failure
 * restores it or success closes the screen.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

/**
 * 注册界面：
 * 输入框失去焦点时校验输入内容，用户名和邮箱还会提交到服务器校验
 */
public class SigninActivity extends AppCompatActivity {
    /**
     * Hint texts written into the hint views; NAME_HINT2 and EMAIL_HINT2 are set only by the
     * server check in verify, and the rest only by the local checks.
     */
    private final String NAME_HINT1="请输入用户名!";
    private final String NAME_HINT2="用户名已存在!请重新输入!";
    private final String NAME_HINT3="用户名仅支持数字、字符和下划线!";
    private final String NAME_HINT4="用户名不能使用下划线开头或结尾!";
    private final String EMAIL_HINT1="请输入邮箱!";
    private final String EMAIL_HINT2="电子邮箱已存在!请重新输入!";
    private final String EMAIL_HINT3="电子邮箱格式不正确!";

    private final String PWD_HINT1="请输入密码!";
    private final String PWD_HINT2="请再次输入密码!";
    private final String PWD_HINT3="密码不足8位或超过20位";
    private final String PWD_HINT4="两次密码输入不一致";

    private EditText et_name;
    private EditText et_email;
    private EditText et_password;
    private EditText et_password_confirm;

    private TextView name_hint;
    private TextView email_hint;
    private TextView pwd1_hint;
    private TextView pwd2_hint;
    private TextView mTitleTv;
    private TextView mExitTv;
    private TextView protocol;
    private Button signing_btn;
    private CircularProgress circular_progress;
    private LinearLayout hide_softkeyboard;//隐藏软键盘的布局
    /**
     * Set to this activity in onCreate and used as the context for network calls, toasts and the
     * protocol intent.
     */
    private Context mContext;

    /**
     * Sent as the valuetype of a server check and compared again in verify's callback to choose
     * which hint a rejection shows.
     */
    private final String TEXT_USERNAME="username";//用户名名字常量
    private final String TEXT_EMAIL="email";//电子邮件常量

    /**
     * 初始化控件
     */
    private void findView() {
        circular_progress= (CircularProgress) findViewById(R.id.circular_progress);//圆形进度条
        hide_softkeyboard= (LinearLayout) findViewById(R.id.hide_softkeyboard);//隐藏软键盘
        mExitTv = (TextView) findViewById(R.id.tv_left);
        mTitleTv = (TextView) findViewById(R.id.tv);
        mTitleTv.setText("注册");

        /**
         * 4个提示文本框
         */
        name_hint= (TextView) findViewById(R.id.name_hint);
        email_hint= (TextView) findViewById(R.id.email_hint);
        pwd1_hint= (TextView) findViewById(R.id.pwd1_hint);
        pwd2_hint= (TextView) findViewById(R.id.pwd2_hint);

        /**
         * 4个输入框
         */
        et_name= (EditText) findViewById(R.id.et_name);
        et_email= (EditText) findViewById(R.id.et_email);
        et_password= (EditText) findViewById(R.id.et_password);
        et_password_confirm= (EditText) findViewById(R.id.et_password_confirm);
        signing_btn= (Button) findViewById(R.id.signing_btn);
        protocol = (TextView) findViewById(R.id.protocol);
    }

    /**
     * 设置监听
     * 1.按下用户协议 按钮 跳转到用户协议界面
     *
     */
    private void setListener(){

        //隐藏软键盘
        hide_softkeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped layout's token belongs to the same window as the fields, so this
                // closes the keyboard whichever field holds focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏键盘
            }
        });


        // One listener serves all four fields, telling them apart by identity, and it validates
        // only on focus loss, so typing into a field never shows or clears a hint.
        View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = "";
                if (v == et_name) {
                    // The checks below run in order and stop at the first failure: empty, then
                    // characters other than letters, digits and underscore, then an underscore at
                    // either end.
                    if (!hasFocus) {
                        value = et_name.getText().toString();
                        if(value==null||value.equals("")){
                            name_hint.setVisibility(View.VISIBLE);
                            name_hint.setText(NAME_HINT1);
                        }else if(!value.matches("[a-zA-Z_0-9]+")){
                            name_hint.setVisibility(View.VISIBLE);
                            name_hint.setText(NAME_HINT3);
                        }else if(!value.matches("^[a-zA-Z0-9][a-zA-Z_0-9]*[a-zA-Z0-9]")){
                            name_hint.setVisibility(View.VISIBLE);
                            name_hint.setText(NAME_HINT4);
                        }else {
                            name_hint.setVisibility(View.INVISIBLE);
                            // The hint is hidden before this asynchronous check, so the button can
                            // turn on now and turn off again if the server rejects the name.
                            verify(value, TEXT_USERNAME);//校验用户名
                            setRegisterBtnState();//设置注册按钮状态
                        }
                    }

                } else if (v == et_email) {
                    if (!hasFocus) {
                        value = et_email.getText().toString();
                        if (value == null || value.equals("")) {
                            email_hint.setVisibility(View.VISIBLE);
                            email_hint.setText(EMAIL_HINT1);
                        }else if(!value.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")){
                            email_hint.setText(EMAIL_HINT3);
                            email_hint.setVisibility(View.VISIBLE);
                        }else {
                            email_hint.setVisibility(View.INVISIBLE);
                            verify(value, TEXT_EMAIL);//校验电子邮件
                            setRegisterBtnState();//设置注册按钮状态
                        }
                    }
                } else if (v == et_password) {
                    if (!hasFocus) {
                        value = et_password.getText().toString();
                        if (value == null || value.equals("")) {
                            pwd1_hint.setVisibility(View.VISIBLE);
                            pwd1_hint.setText(PWD_HINT1);
                        }else if(value.length() < 8 || value.length() >20){
                            pwd1_hint.setVisibility(View.VISIBLE);
                            pwd1_hint.setText(PWD_HINT3);
                        }else {
                            pwd1_hint.setVisibility(View.INVISIBLE);
                            setRegisterBtnState();//设置注册按钮状态
                        }
                    }
                } else if (v == et_password_confirm) {
                    if (!hasFocus) {
                        // The confirmation is checked only when this field loses focus or Done is
                        // pressed, against the password text at that moment.
                        String password = et_password.getText().toString();
                        String confirmPassword = et_password_confirm.getText().toString();
                        if (confirmPassword == null || confirmPassword.equals("")) {
                            pwd2_hint.setVisibility(View.VISIBLE);
                            pwd2_hint.setText(PWD_HINT2);
                        }else if(confirmPassword.length() < 8 || confirmPassword.length() > 20){
                            pwd2_hint.setVisibility(View.VISIBLE);
                            pwd2_hint.setText(PWD_HINT3);
                        } else if (!confirmPassword.equals(password)) {
                            pwd2_hint.setVisibility(View.VISIBLE);
                            pwd2_hint.setText(PWD_HINT4);
                        } else {
                            pwd2_hint.setVisibility(View.INVISIBLE);
                            setRegisterBtnState();//设置注册按钮状态
                        }
                    }
                }
                // Runs after every focus loss, including after a failed check, so a field left
                // invalid disables the button.
                if (!hasFocus) {
                    setRegisterBtnState();//设置注册按钮状态
                }
            }
        };

        // Done on the confirmation field repeats its focus-loss checks, because pressing Done does
        // not by itself take focus away from the field.
        et_password_confirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //进行判断
                    String password = et_password.getText().toString();
                    String confirmPassword = et_password_confirm.getText().toString();
                    if (confirmPassword == null || confirmPassword.equals("")) {
                        pwd2_hint.setVisibility(View.VISIBLE);
                        pwd2_hint.setText(PWD_HINT2);
                    }else if(confirmPassword.length() < 8 || confirmPassword.length() > 20){
                        pwd2_hint.setVisibility(View.VISIBLE);
                        pwd2_hint.setText(PWD_HINT3);
                    } else if (!confirmPassword.equals(password)) {
                        pwd2_hint.setVisibility(View.VISIBLE);
                        pwd2_hint.setText(PWD_HINT4);
                    } else {
                        pwd2_hint.setVisibility(View.INVISIBLE);
                        setRegisterBtnState();//设置注册按钮状态
                    }
                    setRegisterBtnState();//设置注册按钮状态
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });

        et_name.setOnFocusChangeListener(mOnFocusChangeListener);
        et_email.setOnFocusChangeListener(mOnFocusChangeListener);
        et_password.setOnFocusChangeListener(mOnFocusChangeListener);
        et_password_confirm.setOnFocusChangeListener(mOnFocusChangeListener);

        //返回按钮监听
        mExitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //用户协议监听
        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ProtocolActivity.class));
            }
        });

        //注册按钮点击监听
        signing_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text is not sent; it only gates the button through pwd2_hint.
                String name=et_name.getText().toString();
                String email = et_email.getText().toString();
                String psw = et_password.getText().toString();
                signin(name, email, psw);//执行注册的网络请求。
            }
        });
    }

    /**
     * 设置注册按钮的可变性
     */
    private void setRegisterBtnState() {
        // Enabled only while no hint shows; a hint shown later, by a field left invalid or by the
        // server check, turns it back off.
        signing_btn.setEnabled(name_hint.getVisibility()==View.INVISIBLE&&
                email_hint.getVisibility()==View.INVISIBLE&&
                pwd1_hint.getVisibility()==View.INVISIBLE&&
                pwd2_hint.getVisibility()==View.INVISIBLE);
    }

    /**
     * Sends the Register request with the entered values; the session-expired callback calls this
     * again with the same values, so each expiry adds one more request.
     */
    private void signin(final String name, final String email, final String psw) {

        //显示圆形进度条
        circular_progress.setVisibility(View.VISIBLE);
        // Hiding the button while the request runs prevents a second submission; only the failure
        // callback shows it again.
        signing_btn.setVisibility(View.GONE);

        JSONObject obj = new JSONObject();
        try {
            obj.put("username",name);
            obj.put("password",psw);
            obj.put("email",email);
            // The user name is also sent as empname, and pinstruid goes out as an empty string.
            obj.put("empname", name);
            obj.put("pinstruid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtil.getDataFromServer("Register", HttpRequest.HttpMethod.POST, obj.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String error) {
                circular_progress.setVisibility(View.GONE);
                signing_btn.setVisibility(View.VISIBLE);
                toast(error);
                LogUtils.i("注册失败的返回结果：" + error);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                LogUtils.i("session过期，重新请求");
                signin(name, email, psw);
            }

            @Override
            public void onSuccess(JSONObject data, String returnData) {
                toast("注册成功");
                LogUtils.i("注册成功的返回结果：" + returnData);
                // On success the screen closes without restoring the button or spinner.
                finish();
            }
        });
    }

    private void toast(String msg) {
        ToastUtil.showToast(mContext, msg);
    }

    /**
     * 向服务器发送校验数据
     */
    private void verify(String value,final String type) {

        // Asks the server whether a name or email is still free; the reply arrives after the focus
        // handler has already set the hint and the button.
        JSONObject obj = new JSONObject();
        try {
            obj.put("value", value);
            obj.put("valuetype",type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtil.getDataFromServer("ValidationData", HttpRequest.HttpMethod.POST, obj.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String error) {
                // A failed check only logs, leaving the hint hidden and the button as it was.
                LogUtils.i("校验失败的返回结果：" + error);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                LogUtils.i("session过期，重新请求");
                // After a session expiry the same value and type are checked again.
                verify(value, type);
            }

            @Override
            public void onSuccess(JSONObject data, String returnData) {
                // optBoolean yields false when validation is missing or not a boolean, so such a
                // reply is treated as a taken value.
                if(!data.optBoolean("validation")){
                    if(type.equals(TEXT_USERNAME)){
                        name_hint.setVisibility(View.VISIBLE);
                        name_hint.setText(NAME_HINT2);
                    }else if(type.equals(TEXT_EMAIL)){
                        email_hint.setVisibility(View.VISIBLE);
                        email_hint.setText(EMAIL_HINT2);
                    }
                    // Re-evaluated here because this hint can appear after the button was already
                    // enabled.
                    setRegisterBtnState();//设置注册按钮状态
                }
                LogUtils.i("校验通过的返回结果：" + returnData);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_signing);
        super.onCreate(savedInstanceState);
        // mContext is set before findView and setListener because the listeners and requests use
        // it, and setListener needs the views that findView looks up.
        mContext=this;
        findView();
        setListener();
    }
}
