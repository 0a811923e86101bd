/*
 * Shows two pages of the same MyBorrowFragment class, current borrowings and borrowing history, in
 * a ViewPager under a sliding tab strip. The two fragments are built first, told apart by a "Type"
 * argument of "Borrowing" or "Borrowlog". The pager adapter then returns those same instances by
 * position. After that the views are found, the pager is bound to the strip, and the strip's look
 * is set last.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.fragments.MyBorrowFragment;
import com.obrerio.book.view.PagerSlidingTabStrip;

/**
 * 我的借阅：当前借阅与借阅历史
 */
public class MyBorrowActivity extends AppCompatActivity {

    /**
     * Created once in initData and handed out by MyPagerAdapter.getItem. Both must exist before
     * the adapter is attached in initTabView.
     */
    private MyBorrowFragment borrowingF, borrowlogF;

    private DisplayMetrics dm;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private FragmentManager fm;
    private TextView title_return, title_tv;

    private void findView() {
        title_return = (TextView) findViewById(R.id.tv_left);
        title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBorrowActivity.this.finish();
            }
        });
        title_tv = (TextView) findViewById(R.id.tv);
        title_tv.setText("我的借阅");
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    }

    private void initData() {
        Bundle borrowingArgs = new Bundle();
        borrowingArgs.putString("Type", "Borrowing");
        borrowingF = MyBorrowFragment.newInstance(borrowingArgs);

        Bundle borrowlogArgs = new Bundle();
        borrowlogArgs.putString("Type", "Borrowlog");
        borrowlogF = MyBorrowFragment.newInstance(borrowlogArgs);
    }

    private void initTabView() {
        fm = getSupportFragmentManager();
        dm = getResources().getDisplayMetrics();
        pager.setAdapter(new MyPagerAdapter(fm));
        tabs.setViewPager(pager);
        setTabsValue();
    }

    private void setTabsValue() {
        tabs.setShouldExpand(true);
        tabs.setDividerColor(Color.TRANSPARENT);
        // Sizes are given in dp or sp, converted to pixels with the display metrics and then
        // truncated. For example, at density 3 the 1 dp underline becomes 3 px and the 2 dp
        // indicator becomes 6 px.
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        tabs.setIndicatorColor(getResources().getColor(R.color.main_color));
        tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
        tabs.setTextColorResource(R.color.store_bottom_gray);
        tabs.setTabBackground(Color.TRANSPARENT);
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The array length sets the page count to 2. Index 0 matches the borrowing fragment in
         * getItem.
         */
        private final String[] titles = {"当前借阅", "借阅历史"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the history fragment. getCount limits positions to
            // 0 and 1.
            return position == 0 ? borrowingF : borrowlogF;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.right_in, R.animator.right_out);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before super.onCreate here. The views themselves are looked up later
        // in findView.
        setContentView(R.layout.activity_my_borrow);
        super.onCreate(savedInstanceState);
        // initData must run before initTabView, because the adapter's getItem returns the
        // fragments it creates.
        initData();
        findView();
        initTabView();
    }
}
