/*
 * Shows one category's books in three swipeable tabs, each a ClassifyDetailFragment built from the
 * intent's ClassID plus its own Condition value. onCreate fills the fields in an order the later
 * steps rely on: fragments and title text first, then views, then the arrow drawables, and only
 * then the pager, tab strip and listeners that read them. The third tab's label doubles as a sort
 * toggle. When that tab is selected, a touch listener is attached, and each tap flips isASC, swaps
 * the label's arrow and tells the fragment to switch order. On any other tab the first arrow is
 * shown and the listener is removed.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.fragments.ClassifyDetailFragment;
import com.obrerio.book.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class ClassifyDetailActivity extends AppCompatActivity {
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private TextView commendationTv;
	private FragmentManager fm;

	private DisplayMetrics dm;
	private String classId;
	private String classname;
	private TextView title_return;
	private TextView title_tv;

	/**
	 * Starts false, so the first tap on the third tab switches to ascending order and shows the
	 * third arrow.
	 */
	private boolean isASC;
	/**
	 * Index 0 is shown on the first two tabs, 1 while the third tab is descending and 2 while it
	 * is ascending; commendationDrawables keeps the same order.
	 */
	private int[] drawables = new int[] { R.drawable.sortarrow_a,
			R.drawable.sortarrow_b, R.drawable.sortarrow_c };
	private List<Drawable> commendationDrawables;
	private View.OnTouchListener onTouchListener;

	private ClassifyDetailFragment downloadTimeF;
	private ClassifyDetailFragment publishDateF;
	private ClassifyDetailFragment recommendationF;
	private Context mContext;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.actvity_calssifydetail);
		super.onCreate(savedInstanceState);
		mContext = this;
		// initData must run before initTabView, because the adapter hands out the fragments it
		// creates, and before findView, which shows classname as the title.
		initData();
		findView();
		// Must precede initTabView, whose listeners index commendationDrawables.
		initCommendationOperation();
		initTabView();
	}

	private void initCommendationOperation() {
		commendationDrawables = new ArrayList<Drawable>();
		for (int i = 0; i < 3; i++) {
			Drawable arrow = ContextCompat
					.getDrawable(mContext, drawables[i]);
			// Each arrow is shrunk to a third of its minimum size, and its bounds run from -w to
			// 0, so it sits its own width to the left of its slot. For example, a 30x24 image
			// gives w=10, h=8 and bounds (-10, 0, 0, 8).
			int wRight = arrow.getMinimumWidth() / 3;
			int hRight = arrow.getMinimumHeight() / 3;
			arrow.setBounds(-wRight, 0, 0, hRight);
			commendationDrawables.add(arrow);
		}
	}

	private void initData() {
		classname = getIntent().getStringExtra("classname");
		classId = getIntent().getStringExtra("ClassID");

		// The three fragments differ only in the Condition string; all share the same ClassID,
		// which may be null if the intent lacks it.
		Bundle downloadArgs = new Bundle();
		downloadArgs.putString("Condition", "download");
		downloadArgs.putString("ClassID", classId);
		this.downloadTimeF = ClassifyDetailFragment.newInstance(downloadArgs);

		Bundle publishDateArgs = new Bundle();
		publishDateArgs.putString("Condition", "publishdate");
		publishDateArgs.putString("ClassID", classId);
		this.publishDateF = ClassifyDetailFragment.newInstance(publishDateArgs);

		Bundle recommendationArgs = new Bundle();
		recommendationArgs.putString("Condition", "recommendation");
		recommendationArgs.putString("ClassID", classId);
		this.recommendationF = ClassifyDetailFragment.newInstance(recommendationArgs);

	}

	private void findView() {
		title_tv = (TextView) findViewById(R.id.tv);
		title_tv.setText(classname);

		title_return = (TextView) findViewById(R.id.tv_left);
		title_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.mode = 1;
	}

	private void initTabView() {
		fm = getSupportFragmentManager();
		// dm must be set here because setTabsValue converts its dp and sp sizes with it.
		dm = getResources().getDisplayMetrics();
		pager.setAdapter(new MyPagerAdapter(fm));
		tabs.setViewPager(pager);
		setTabsValue();
		commendationTv = tabs.getCommendationTextView();
		onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_UP) {
					// The page the pager shows, which after a restore is its saved fragment.
					recommendationF = (ClassifyDetailFragment) pager.getAdapter().instantiateItem(pager, 2);
					if (isASC) {
						isASC = false;
						commendationTv.setCompoundDrawables(null, null,
								commendationDrawables.get(1), null);
						recommendationF.setDescMode();
					} else {
						isASC = true;
						commendationTv.setCompoundDrawables(null, null,
								commendationDrawables.get(2), null);
						recommendationF.setAscMode();
					}
				}
				// Returning true for every event consumes the whole gesture, so the toggle runs
				// once per tap, on ACTION_UP only.
				return true;
			}
		};
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Position 2 is the recommendation tab in the adapter's order.
				if (position == 2) {
					if (isASC) {
						commendationTv.setCompoundDrawables(null,
								null, commendationDrawables.get(2), null);
					} else {
						commendationTv.setCompoundDrawables(null,
								null, commendationDrawables.get(1), null);
					}
					// Attached only here, so touching the label on the other tabs never toggles
					// the sort.
					commendationTv.setOnTouchListener(onTouchListener);
				} else {
					commendationTv.setCompoundDrawables(null, null,
							commendationDrawables.get(0), null);
					commendationTv.setOnTouchListener(null);
				}
			}
		});

	}

	/**
	 * The positions map to the prebuilt fragments in title order: 0 publish date, 1 download
	 * count, 2 recommendation count.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		private final String[] titles = { "出版日期", "下载次数", "荐购次数" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// The three titles and the three switch cases must stay in step; a position with no
			// case makes getItem return null.
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = publishDateF;
				break;
			case 1:
				f = downloadTimeF;
				break;
			case 2:
				f = recommendationF;
				break;
			}
			return f;
		}

	}

	/**
	 * Sizes are converted for the device. For example, at density 2.0, 1dp gives a 2px underline
	 * and 2dp gives a 4px indicator; text size 14sp scales with the user's font setting as well.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 14, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources()
				.getColor(R.color.main_color));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(
				R.color.main_color));
		// 设置Tab标题文字的颜色
		tabs.setTextColorResource(R.color.store_bottom_gray);
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}
}
