/*
 * Shows the user's purchase recommendations in three swipeable tabs: all, paper books and ebooks.
 * Each tab is backed by a MyRecommendFragment whose Bundle argument "Type" carries Recommendation,
 * PaperBookRecommend or EBookRecommend. onCreate builds the three fragments, binds the views, then
 * gives the pager an adapter that hands those fragments out by position and links the tab strip to
 * it. setTabsValue styles the strip, converting dp and sp sizes to pixels with the display
 * metrics, and closing the screen plays a slide transition.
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
import android.widget.EditText;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.fragments.MyRecommendFragment;
import com.obrerio.book.view.PagerSlidingTabStrip;

/**
 * 我的推荐购买
 */
public class MyRecommendActivity extends AppCompatActivity {

    /**
     * Created once in initData and returned by the pager adapter for positions 0, 1 and 2.
     */
    private MyRecommendFragment allF,paperF,ebookF;

    public EditText search_keyword_edt;
    /**
     * Screen metrics, set in initTabView before setTabsValue uses them to convert dp and sp to
     * pixels.
     */
    private DisplayMetrics dm;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private FragmentManager fm;
    private TextView title_return, title_tv;

    private void findView() {
        search_keyword_edt = (EditText) findViewById(R.id.search_keyword_edt);
        title_return = (TextView) findViewById(R.id.tv_left);
        // The title's left arrow closes the screen, which runs the overridden finish and its
        // transition.
        title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyRecommendActivity.this.finish();
            }
        });
        title_tv = (TextView) findViewById(R.id.tv);
        title_tv.setText("我的荐购");
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    }

    private void initData() {
        // Each fragment's Type argument names the list it shows; the three fragments differ only
        // in this string.
        Bundle allArgs = new Bundle();
        allArgs.putString("Type","Recommendation");
        allF = MyRecommendFragment.newInstance(allArgs);

        Bundle paperArgs = new Bundle();
        paperArgs.putString("Type","PaperBookRecommend");
        paperF = MyRecommendFragment.newInstance(paperArgs);

        Bundle ebookArgs = new Bundle();
        ebookArgs.putString("Type","EBookRecommend");
        ebookF = MyRecommendFragment.newInstance(ebookArgs);

    }

    private void initTabView() {
        fm = getSupportFragmentManager();
        dm = getResources().getDisplayMetrics();
        // The pager is given its adapter before setViewPager links the tab strip to it.
        pager.setAdapter(new MyPagerAdapter(fm));

        tabs.setViewPager(pager);

        setTabsValue();
    }

    /**
     * Sizes are converted from density-independent units: on a screen with density 3, the 1dp
     * underline becomes 3px, the 2dp indicator 6px and the 14sp text 42px at the default font
     * scale, and the int cast drops any fraction.
     */
    private void setTabsValue() {
        // 是否平分
        tabs.setShouldExpand(true);
        // 设置Tab的分割线的颜色
        tabs.setDividerColor(Color.TRANSPARENT);
        // 设置底部分割线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        // 设置Tab底部线的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        // 设置Tab的文字大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        // 设置Tab Indicator的颜色
        tabs.setIndicatorColor(getResources().getColor(R.color.main_color));
        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
        // 设置Tab文字默认颜色
        tabs.setTextColorResource(R.color.store_bottom_gray);
        tabs.setTabBackground(Color.TRANSPARENT);
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The order here must match the switch in getItem, and the array length also sets the page
         * count to 3.
         */
        private final String[] titles = { "全部", "纸书","电子书"};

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
            // Only positions 0 to 2 occur, since getCount returns 3; any other position leaves
            // fragment null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = allF;
                    break;
                case 1:
                    fragment = paperF;
                    break;
                case 2:
                    fragment = ebookF;
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after finishing, so closing plays the right_in and right_out
        // animations.
        overridePendingTransition(R.animator.right_in, R.animator.right_out);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes before findView so it can find the pager and tabs; initData runs
        // before initTabView because the adapter hands out those fragments.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_borrow);
        initData();
        findView();
        initTabView();

    }
}
