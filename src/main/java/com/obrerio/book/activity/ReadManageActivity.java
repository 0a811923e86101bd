/*
 * Opens a full-screen page with two tabs, a catalogue and a bookmark list, for the book passed in
 * the launching Intent. The "book" and "from" extras go into one Bundle shared by both fragments,
 * which are created once and handed to a ViewPager. The ViewPager is linked to a
 * PagerSlidingTabStrip that is then styled.
 */
package com.obrerio.book.activity;

import android.content.Intent;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.fragments.PDFBookmarkFragment;
import com.obrerio.book.fragments.PDFCatalogFragment;
import com.obrerio.book.view.PagerSlidingTabStrip;

public class ReadManageActivity extends AppCompatActivity {

	private TextView backView;
	private TextView titleView;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private DisplayMetrics dm;
	private PDFCatalogFragment catalogFragment;
	private PDFBookmarkFragment bookmarkFragment;
	private FragmentManager fm;
	private Book book;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_read_manage);
		super.onCreate(savedInstanceState);

		// initData must run before findView, because findView reads book to build the title.
		initData();
		findView();
		initTabView();
		// The result is set to RESULT_OK as soon as the screen is created, so the caller receives
		// OK however the page is later closed.
		setResult(RESULT_OK);
	}

	private void findView() {
		backView = (TextView) findViewById(R.id.tv_left);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.tv);
		if (book == null) {
			titleView.setText("书签和目录");
		} else {
			// With a book the title becomes its name in Chinese title brackets; without one a
			// fixed "bookmarks and catalogue" label is used.
			titleView.setText("《" + book.getBookname() + "》");
		}
		pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
	}

	private void initData() {
		Intent intent = getIntent();
		book = (Book) intent.getSerializableExtra("book");
		from = intent.getStringExtra("from");

		// Both fragments get the same Bundle, so they see the same book and the same "from" value.
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		bundle.putString("from", from);

		catalogFragment = PDFCatalogFragment.newInstance(bundle);
		bookmarkFragment = PDFBookmarkFragment.newInstance(bundle);
	}

	private void initTabView() {
		fm = getSupportFragmentManager();
		dm = getResources().getDisplayMetrics();
		pager.setAdapter(new MyPagerAdapter(fm));
		tabs.setViewPager(pager);
		setTabsValue();
	}

	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.main_color));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
		tabs.setTextColorResource(R.color.store_bottom_gray);
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	/**
	 * Page order 0 catalogue and 1 bookmarks must match titles; getItem returns the prebuilt
	 * fragments instead of creating new ones.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		private final String[] titles = {"目录", "书签"};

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
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = catalogFragment;
					break;
				case 1:
					fragment = bookmarkFragment;
					break;
			}
			return fragment;
		}
	}
}
