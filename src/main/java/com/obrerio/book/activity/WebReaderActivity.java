/*
 * Opens a book's page in a WebView for reading, keeping followed links inside the view and mapping
 * the back key to page history. The Book passed under the book extra supplies the URL and title,
 * and the same object is written back through BookDao each time the screen pauses.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;

/**
 * 阅读报纸，直接用webview
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebReaderActivity extends Activity{
    private WebView webView;
    private Book newsPaper;

    private String npUrl;
    private String npBookName;
    private BookDao bookdao;
    private TextView title_tv;
    private TextView tv_left;

    private void init() {
        webView= (WebView) findViewById(R.id.webview);
        tv_left = (TextView) findViewById(R.id.tv_left);
        title_tv = (TextView) findViewById(R.id.tv);
        title_tv.setText(npBookName);
        // 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        //支持浏览器适配移动屏幕，需和setLoadWithOverviewMode(true)一起使用
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Back goes to the previous page while history exists; otherwise returning false lets the
        // activity handle the key and close.
        webView.setOnKeyListener(new View.OnKeyListener(){
            //覆盖默认后退按钮的功能
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack(); //goBack()表示返回webView的上一页面
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // 加载需要显示的网页
        webView.loadUrl(npUrl);
        webView.setWebViewClient(new WebViewClient(){

            //重写shouldOverrideUrlLoading方法，使网页跳转的时候，不会调用系统浏览器
            // 使用自己的webView组件来显示
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Loading the URL in this same view and returning true keeps every followed link
                // inside the reader.
                view.loadUrl(url);
                // 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                return true;
            }
        });
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        super.onCreate(savedInstanceState);
        newsPaper = (Book) this.getIntent().getExtras().getSerializable("book");
        bookdao=new BookDao(this);
        npUrl=newsPaper.getBookpath();
        npBookName=newsPaper.getBookname();
        Log.i("BookName", String.valueOf(npBookName));
        // A book with no path falls back to a fixed start page, so loadUrl always gets a URL.
        if (npUrl==null) {
            npUrl="http://www.bookstar.example";
        }
        init();
    }

    @Override
    protected void onPause() {
        // Saving on every pause writes the record each time the reader leaves the foreground; a
        // failed update produces no log line.
        if (bookdao.updateNewspaper(newsPaper)) {
            LogUtils.i("报纸更新到数据库成功");
        }
        super.onPause();
    }
}
