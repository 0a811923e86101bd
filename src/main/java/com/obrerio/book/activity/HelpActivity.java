/*
 * Shows a titled web page in a ProgressWebView with JavaScript enabled. The title and the address
 * come from getTitleText and getUrl, which findView and initData call during onCreate. A subclass
 * can therefore reuse the whole screen by overriding only those two methods.
 */
package com.obrerio.book.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.view.ProgressWebView;

/**
 * 帮助页面：网页显示Globle.HELP_HTML
 */
public class HelpActivity extends AppCompatActivity {

    private TextView tv_left, tv;
    private ProgressWebView mWebView;

    /** 标题 **/
    protected String getTitleText() {
        return "帮助";
    }

    /** 显示的网页地址 **/
    protected String getUrl() {
        return Globle.HELP_HTML;
    }

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText(getTitleText());
        mWebView = (ProgressWebView) findViewById(R.id.wv);
    }

    private void initData() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        // Called from initData, after findView has fetched the view, so getUrl is read once per
        // onCreate.
        mWebView.loadUrl(getUrl());
    }

    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.right_in, R.animator.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findView();
        initData();
        setListener();
    }
}
