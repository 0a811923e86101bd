/*
 * Shows the user agreement screen. The code only sets the title and makes the back label close the
 * screen. All other content comes from the activity_protocol layout.
 */
package com.obrerio.book.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obrerio.book.R;

/**
 * 用户协议
 */
public class ProtocolActivity extends AppCompatActivity {

    private TextView tv_left, tv;

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText("用户协议");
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
        // Applied right after super.finish, so closing uses these animations instead of the
        // default ones.
        overridePendingTransition(R.animator.right_in, R.animator.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        findView();
        setListener();
    }
}
