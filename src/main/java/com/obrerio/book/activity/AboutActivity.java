/*
 * Shows the app's about screen: a version label, a back button, a row that opens the official web
 * page in a browser and a row that asks CheckUpdate for a newer version. onCreate sets the layout
 * and takes the MyApp application object. It then runs findView before setListener, because the
 * listeners are attached to the views that findView looks up.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.utils.CheckUpdate;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.PermissionsChecker;
import com.obrerio.book.utils.ToastUtil;

public class AboutActivity extends AppCompatActivity {
    private Context mContext;
    private PermissionsChecker mPermissionsChecker;
    private RelativeLayout check_new_version,official_website;
    private MyApp app;
    private TextView versionTv ;
    private static final int REQUEST_CODE = 0; // 请求码
    static final String[] PERMISSIONS = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };

    private TextView exitTv,titleTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        mContext = this;
        // The cast requires MyApp to be the registered application class; findView later reads the
        // version name from this object.
        app = (MyApp) getApplicationContext();
        mPermissionsChecker = new PermissionsChecker(this);
        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setListener(){
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        official_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An implicit VIEW intent with a web address lets the system choose a browser.
                // startActivity throws ActivityNotFoundException if no app can handle it.
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://m.bookstore.example");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        check_new_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this screen onStart and onSuccess do nothing, and a failure message is shown
                // as a toast. The activity itself is passed to the check as its context.
                CheckUpdate.checkNewVersion(new CheckUpdate.OnComplete() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String url, int versionCode) {

                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtil.showToast(mContext, msg);
                    }
                }, AboutActivity.this);
            }
        });
    }

    public enum DownloadType {
        BORROW, RESERVER, PDA, PREINSTALL
    }


    private void findView() {
        check_new_version = (RelativeLayout) findViewById(R.id.check_new_version);
        official_website = (RelativeLayout) findViewById(R.id.official_website);
        versionTv = (TextView) findViewById(R.id.viresion);
        // The label is prefixed with V, so a version name of 1.2 is shown as V1.2.
        versionTv.setText("V"+app.getVersionName());

        titleTv = (TextView) findViewById(R.id.tv);
        // The shared title bar in the layout is reused here: its centre text is set to the screen
        // title, and its left text view becomes the back button in setListener.
        titleTv.setText("关于");
        exitTv = (TextView) findViewById(R.id.tv_left);
    }

}
