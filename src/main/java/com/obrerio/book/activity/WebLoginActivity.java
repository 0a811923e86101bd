/*
 * Shows a school's third-party login page in a WebView and hands back to the caller the first URL
 * the page navigates to. The SchoolBean from the launching intent supplies both the title and the
 * start URL, so initData must run before findView and initWebView.
 */
package com.obrerio.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.SchoolBean;
import com.obrerio.book.view.ProgressWebView;

/**
 * 第三方登录的WebView
 */
public class WebLoginActivity extends AppCompatActivity{

    private ProgressWebView mWebView;
    private SchoolBean mSchoolBean;
    private TextView tv_left, tv;
    /**
     * Result code the caller checks to know that the url extra holds a login result.
     */
    public static final int THIRD_PARTY_LOGIN_OK = 291;

    /**
     * 初始化控件
     */
    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText(mSchoolBean.getSchoolName());
        mWebView = (ProgressWebView) findViewById(R.id.wv);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        mSchoolBean = (SchoolBean) getIntent().getSerializableExtra("school");
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //返回跳转的url作为登录结果
                Intent intent = getIntent();
                intent.putExtra("url", url);
                setResult(THIRD_PARTY_LOGIN_OK, intent);
                finish();
                // Returning true stops the WebView from loading the URL, and the screen closes
                // instead.
                return true;
            }
        });
        mWebView.loadUrl(mSchoolBean.getPageurl());
    }

    private void setListener(){
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login);
        initData();
        findView();
        initWebView();
        setListener();
    }
}
