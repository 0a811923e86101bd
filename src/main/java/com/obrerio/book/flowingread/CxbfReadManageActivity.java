/*
 * Shows a full-screen view with three tabs, catalog, bookmarks and notes, in a ViewPager linked to
 * a PagerSlidingTabStrip. onCreate runs initData, findView and initTabView in that order. initData
 * reads the book, catalog and limitPage extras and builds the three fragments from one shared
 * Bundle, findView needs the book for the title, and initTabView needs the pager from findView and
 * the fragments from initData. The adapter hands back those ready-made fragments by position, and
 * setTabsValue styles the strip.
 */
package com.obrerio.book.flowingread;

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
import com.obrerio.book.fragments.CxbfBookmarkFragment;
import com.obrerio.book.fragments.CxbfCatalogFragment;
import com.obrerio.book.fragments.CxbfNotesFragment;
import com.obrerio.book.view.PagerSlidingTabStrip;

/**
 * 管理界面
 */
public class CxbfReadManageActivity extends AppCompatActivity
{
	private TextView title_return;
	private TextView title_tv;
	private String catalog;
	private Book book;
	private int limitPage;
	private FragmentManager fm;
	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	private ViewPager pager;
	private CxbfCatalogFragment catalogFragment;
	private CxbfBookmarkFragment bookmarkFragment;
	private CxbfNotesFragment notesFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, which Android enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_read_manage);
		super.onCreate(savedInstanceState);
		initData();
		findView();
		initTabView();
	}

	private void findView()
	{
		title_return = (TextView) findViewById(R.id.tv_left);
		title_return.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		title_tv = (TextView) findViewById(R.id.tv);
		if (book == null)
		{
			// Without a book extra a generic title is shown.
			title_tv.setText("书签和目录");
		} else
		{
			title_tv.setText("《" + book.getBookname() + "》");
		}
		pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
	}

	private void initData()
	{
		Intent intent = getIntent();
		book = (Book) intent.getSerializableExtra("book");
		catalog = intent.getStringExtra("catalog");
		// Defaults to Integer.MAX_VALUE when the caller passes no limit.
		limitPage = intent.getIntExtra("limitPage", Integer.MAX_VALUE);

		// One Bundle instance backs the arguments of all three fragments.
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		bundle.putString("catalog", catalog);
		bundle.putInt("limitPage", limitPage);

		catalogFragment = CxbfCatalogFragment.newInstance(bundle);
		bookmarkFragment = CxbfBookmarkFragment.newInstance(bundle);
		notesFragment = CxbfNotesFragment.newInstance(bundle);
	}

	private void initTabView()
	{
		fm = getSupportFragmentManager();
		dm = getResources().getDisplayMetrics();
		pager.setAdapter(new MyPagerAdapter(fm));
		// With three pages, a limit of 2 keeps every tab's fragment alive once created, so
		// switching tabs does not rebuild them.
		pager.setOffscreenPageLimit(2);
		tabs.setViewPager(pager);
		setTabsValue();
	}

	class MyPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * The order of titles must match the positions handled in getItem.
		 */
		private final String[] titles =
		{ "目录", "书签", "笔记" };

		public MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles[position];
		}

		@Override
		public int getCount()
		{
			return titles.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the instances made in initData rather than new ones; a position outside 0 to
			// 2 gives null.
			Fragment fragment = null;
			switch (position)
			{
			case 0:
				fragment = catalogFragment;
				break;
			case 1:
				fragment = bookmarkFragment;
				break;
			case 2:
				fragment = notesFragment;
				break;
			default:
				break;
			}
			return fragment;
		}
	}

	/**
	 * dp and sp sizes are converted to pixels with dm, which initTabView sets before calling here.
	 * On a screen of density 3, for example, the 2dp indicator becomes 6 pixels.
	 */
	private void setTabsValue()
	{
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab下划线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.main_color));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
		// 设置正常Tab文字的颜色
		tabs.setTextColorResource(R.color.store_bottom_gray);
		tabs.setTabBackground(Color.TRANSPARENT);
	}
}
