/*
 * Hosts one of two fragments under a title bar with two switch labels: tab 0 shows
 * BookStoreFragment and tab 1 shows LibraryholdFragment. The chosen tab is kept in MyApp, not in
 * this activity, so onCreate reopens whichever tab was chosen last. Every switch goes through
 * setHostState, which records the tab, recolors both labels and swaps the content fragment.
 */
package com.obrerio.book.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.fragments.BookStoreFragment;
import com.obrerio.book.fragments.LibraryholdFragment;
import com.obrerio.book.utils.MyApp;

/**
 * 书城：标题栏切换"书城"(MyApp tab 0, BookStoreFragment)与"图书馆"(tab 1, LibraryholdFragment)
 */
public class BookStoreActivity extends AppCompatActivity {

    private TextView tv_left, tv_store, tv_library;

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_store = (TextView) findViewById(R.id.tv_store);
        tv_library = (TextView) findViewById(R.id.tv_library);
    }

    /**
     * 记下当前标签（各Fragment按MyApp.getCurrentTab()请求书城或图书馆的数据），再换上对应的Fragment
     */
    private void setHostState(int tab) {
        MyApp.setCurrentTab(tab);
        int mainColor = getResources().getColor(R.color.main_color);
        // The selected label gets main-color text on white. The other gets white text on a
        // transparent background.
        tv_store.setTextColor(tab == 0 ? mainColor : Color.WHITE);
        tv_store.setBackgroundColor(tab == 0 ? Color.WHITE : Color.TRANSPARENT);
        tv_library.setTextColor(tab == 1 ? mainColor : Color.WHITE);
        tv_library.setBackgroundColor(tab == 1 ? Color.WHITE : Color.TRANSPARENT);
        // Any tab value other than 0 falls through to the library fragment. A fresh instance is
        // built on every switch.
        Fragment fragment = tab == 0 ? new BookStoreFragment() : new LibraryholdFragment();
        // Nothing is added to the back stack, so Back leaves the activity instead of returning to
        // the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
    }

    private void setListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The getCurrentTab checks make a click on the tab that is already selected do
                // nothing, so its fragment is not rebuilt.
                if (v == tv_left) {
                    finish();
                } else if (v == tv_store && MyApp.getCurrentTab() != 0) {
                    setHostState(0);
                } else if (v == tv_library && MyApp.getCurrentTab() != 1) {
                    setHostState(1);
                }
            }
        };
        tv_left.setOnClickListener(listener);
        tv_store.setOnClickListener(listener);
        tv_library.setOnClickListener(listener);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish puts the slide-out animation on every path that closes this screen
        // through finish().
        overridePendingTransition(R.animator.right_in, R.animator.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookstore);
        findView();
        // Restores the tab last recorded in MyApp, which an earlier visit to this screen may have
        // set.
        setHostState(MyApp.getCurrentTab());
        setListener();
    }
}
