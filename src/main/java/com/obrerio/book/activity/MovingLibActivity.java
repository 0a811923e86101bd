/*
 * Shows a three-tab screen whose tabs host fragments for borrowing records, return reminders and
 * collection search. onCreate binds the views, builds the tabs and only then attaches listeners.
 * The tab listener restyles the indicators through setHostState and swaps the header through
 * setTitleState. On the search tab the header becomes a text field, and its right-hand button
 * toggles between search, which hands the text to the search fragment, and cancel, which clears
 * the field.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.fragments.MovLibRecallFragment;
import com.obrerio.book.fragments.MovLibRecordFragment;
import com.obrerio.book.fragments.MovLibSearchFragment;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.TabFragmentHost;

import java.util.ArrayList;
import java.util.List;

public class MovingLibActivity extends AppCompatActivity {

    private Context mContext;
    //初始化控件
    private TextView tv_left;
    private EditText searchEt;
    private TabFragmentHost mTabHost;
    private TextView titleText;

    private TextView tv_right;
    /**
     * Filled by composeLayout in tab order, so a list index equals its tab index; setHostState
     * depends on this.
     */
    private List<ImageView> imageList = new ArrayList<ImageView>();
    private List<TextView> tvList = new ArrayList<TextView>();

    /**
     * Parallel arrays indexed by tab position, which must keep the same length and order;
     * onTabChanged matches incoming tags against TabTag.
     */
    private String TabTag[] = {"tab1", "tab2", "tab3"};
    private String names[] = {"借阅记录", "图书催还", "馆藏查询"};

    private Class fragments[] = {MovLibRecordFragment.class, MovLibRecallFragment.class, MovLibSearchFragment.class};
    private Integer[] unpressImgs = {R.drawable.librecord_unpress, R.drawable.libreturn_unpress, R.drawable.libsearch_unpress};
    private Integer[] pressedImgs = {R.drawable.librecord_press, R.drawable.libretunr_press, R.drawable.libsearch_press};


    /**
     * Index of the tab currently styled as pressed; setHostState unstyles it before styling the
     * new one.
     */
    private int previousTab;

    /**
     * Inflates one tab indicator with its unpressed icon and label, and records both views for
     * later restyling.
     */
    private View composeLayout(int index) {
        View view = getLayoutInflater().inflate(R.layout.item_tab_movinglib, null, false);
        ImageView imgView = (ImageView) view.findViewById(R.id.img);
        TextView name = (TextView) view.findViewById(R.id.tv);
        imgView.setImageResource(unpressImgs[index]);
        imageList.add(imgView);
        name.setText(names[index]);
        tvList.add(name);

        return view;
    }

    private void findView() {
        titleText = (TextView) findViewById(R.id.tv);
        titleText.setText(names[0]);

        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_right = (TextView) findViewById(R.id.tv_right);
        searchEt = (EditText) findViewById(R.id.et);


        mTabHost = (TabFragmentHost) findViewById(android.R.id.tabhost);
        // Setup must run before initTabView adds tabs, and it uses mContext, so mContext has to be
        // set first.
        mTabHost.setup(mContext, getSupportFragmentManager(), android.R.id.tabcontent);

    }

    private void initTabView() {

        for (int i = 0; i < TabTag.length; i++) {
            View view = composeLayout(i);
            Bundle bundle = new Bundle();
            mTabHost.addTab(mTabHost.newTabSpec(TabTag[i]).setIndicator(view), fragments[i], bundle);
        }
        // With previousTab 0, setHostState(0) unpresses and then presses the same tab, leaving tab
        // 0 pressed; the loop then gives tabs 1 and 2 the unpressed colour, which composeLayout
        // never sets.
        previousTab = 0;
        setHostState(previousTab);
        for (int i = 1; i < 3; i++) {
            imageList.get(i).setImageResource(unpressImgs[i]);
            tvList.get(i).setTextColor(getResources().getColor(R.color.unpress_tab));
        }


    }

    /**
     * Example: moving from tab 0 to tab 2 gives tab 0 its unpressed icon and colour, gives tab 2
     * its pressed ones, and sets previousTab to 2.
     */
    private void setHostState(int currentTab) {
        imageList.get(previousTab).setImageResource(unpressImgs[previousTab]);
        tvList.get(previousTab).setTextColor(getResources().getColor(R.color.unpress_tab));

        imageList.get(currentTab).setImageResource(pressedImgs[currentTab]);
        tvList.get(currentTab).setTextColor(getResources().getColor(R.color.press_tab));

        previousTab = currentTab;
    }

    private void setListener() {
        //点击返回按钮响应事件
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MovingLibActivity.this.finish();
            }
        });

        //点击不同标签切换不同Fragment
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tags that are not in TabTag are ignored.
                if (tabId.equals(TabTag[0])) {
                    setHostState(0);
                    setTitleState(0);
                } else if (tabId.equals(TabTag[1])) {
                    setHostState(1);
                    setTitleState(1);
                } else if (tabId.equals(TabTag[2])) {
                    setHostState(2);
                    setTitleState(2);
                }
            }
        });

        //输入内容后右侧按钮显示"搜索"
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This only switches the label to search; clearing the text never switches it
                // back.
                if (searchEt.length() > 0) {
                    tv_right.setText(R.string.search);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //点击"取消""搜索"后响应的操作
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and leaves the label unchanged.
                if (searchEt.getText().toString() == null || searchEt.getText().toString().equals("")) {
                    ToastUtil.showToast(mContext, "搜索内容不能为空");
                } else {
                    if (tv_right.getText().equals(getString(R.string.search))) {
                        tv_right.setText(R.string.cancel);
                        //交给馆藏查询页面搜索
                        MovLibSearchFragment fragment = (MovLibSearchFragment) getSupportFragmentManager().findFragmentByTag(TabTag[2]);
                        fragment.search(searchEt.getText().toString());
                        AnyUtils.hideKeyboard(mContext, searchEt);
                    } else {
                        // Cancel clears the field; the text change that follows has length 0, so
                        // the watcher leaves the label as search.
                        tv_right.setText(R.string.search);
                        searchEt.setText("");
                    }
                }
            }
        });
    }


    /**根据页面上的不同页面改变标题*/
    private void setTitleState(int index) {
        // On the other tabs tv_right is set INVISIBLE, not GONE, so it still takes up its place in
        // the layout.
        if (index == 2) {   //若为馆藏查询页面，则搜索框可见
            titleText.setVisibility(View.GONE);
            searchEt.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(names[index]);
            searchEt.setVisibility(View.GONE);
            tv_right.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moveing_lib);
        // mContext must be set before findView, because tab host setup uses it.
        mContext = this;

        findView();
        initTabView();

        setListener();
    }

}
