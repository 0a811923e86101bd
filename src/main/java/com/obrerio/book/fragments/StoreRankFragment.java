/*
 * Builds a three-page ranking screen whose pages are ClassifyDetailFragment instances with ClassID
 * "0" and Conditions "publishdate", "download" and "recommendation". onCreateView must call
 * initData before initTabView, so the adapter has the fragments, and findView and
 * initCommendationOperation first, so the pager, tabs and arrow drawables exist. The third tab's
 * text view shows a sort arrow, and while page 2 is selected each touch release flips isASC, swaps
 * the arrow and switches that page between ascending and descending mode.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行
 */
public class StoreRankFragment extends Fragment {
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	
	private View view;
	private Context mContext;
    private FragmentManager fm;
    private DisplayMetrics dm;
    
    private TextView commendationTv;
    /**
     * Index 0 is shown when another page is selected, 1 goes with descending mode and 2 with
     * ascending mode.
     */
    private List<Drawable> commendationDrawables;
    private int[] drawables={R.drawable.sortarrow_a,R.drawable.sortarrow_b,R.drawable.sortarrow_c};
    /**
     * Starts false, so the first tap on the recommendation tab switches to ascending.
     */
    private boolean isASC;
    
    private ClassifyDetailFragment recommendationF,publishDateF,downloadTimeF;
    private View.OnTouchListener onTouchListener;

    /**
	 * 绑定控件
	 */
    private void findView() {
    	this. pager=(ViewPager) view.findViewById(R.id.pager);
    	tabs=(PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.mode=1;
    }
    /**
     * 初始化荐购排序箭头图标
     */
    private void initCommendationOperation(){
    	commendationDrawables=new ArrayList<Drawable>();
		// Index i of the drawable list matches index i of drawables, which the touch and page
		// listeners rely on.
		for (int i = 0; i < 3; i++) {
			 Drawable drawable = ContextCompat.getDrawable(mContext, drawables[i]);
		     // The bounds draw the icon at a third of its size, to the left of its origin; a
		     // minimum width of 60 gives left -20 and right 0.
		     drawable.setBounds(-drawable.getMinimumWidth()/3, 0, 0, drawable.getMinimumHeight()/3);
			 commendationDrawables.add(drawable);
		}
    }
    /**
     * 初始化数据
     */
    private void initData(){
    	 // A fresh Bundle is made for each page, so each fragment is given its own Condition.
    	 Bundle bundle=new Bundle();
    	 bundle.putString("Condition","download");
    	 bundle.putString("ClassID","0");
    	 downloadTimeF=ClassifyDetailFragment.newInstance(bundle);
    	 
    	 bundle=new Bundle();
    	 bundle.putString("Condition","publishdate");
    	 bundle.putString("ClassID","0");
       	 publishDateF=ClassifyDetailFragment.newInstance(bundle);
       	 
    	 bundle=new Bundle();
    	 bundle.putString("Condition","recommendation");
    	 bundle.putString("ClassID","0");
    	 recommendationF=ClassifyDetailFragment.newInstance(bundle);
    }
    /**
     * 初始化TabView
     */
    private void initTabView(){
    	// The child manager is used because the pages are fragments nested inside this fragment.
    	fm = getChildFragmentManager();
    	// setTabsValue reads dm to convert sizes, so it must be set before the call below.
    	dm = getResources().getDisplayMetrics();
    	pager.setAdapter(new MyPagerAdapter(fm));
        // 设置ViewPager关联TAB
    	tabs.setViewPager(pager);
        setTabsValue();
        // 自定义荐购TAB以处理事件
        commendationTv=tabs.getCommendationTextView();
        onTouchListener=new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggling happens once per tap, on release; down and move events are ignored.
				if(event.getActionMasked()==MotionEvent.ACTION_UP){
					// The page the pager shows, which after a restore is its saved fragment.
					recommendationF=(ClassifyDetailFragment) pager.getAdapter().instantiateItem(pager, 2);
					if(isASC){
						isASC=false;
						commendationTv.setCompoundDrawables(null, null, commendationDrawables.get(1), null);
						recommendationF.setDescMode();
					}else{
						isASC=true;
						commendationTv.setCompoundDrawables(null, null, commendationDrawables.get(2), null);
						recommendationF.setAscMode();
					}
				}
				// Returning true consumes every touch, so the view's own touch handling does not
				// run while this listener is attached.
				return true;
			}
		};
		// 处理包括"荐购"在内的页面切换
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageSelected(int position) {
				// Only page 2 gets the listener and an arrow that reflects isASC; other pages get
				// the neutral arrow and no listener, so the order can be toggled only on page 2.
				if(position==2){
					if(isASC)
						commendationTv.setCompoundDrawables(null, null, commendationDrawables.get(2), null);
					else
						commendationTv.setCompoundDrawables(null, null, commendationDrawables.get(1), null);
					commendationTv.setOnTouchListener(onTouchListener);}
				else{
					commendationTv.setCompoundDrawables(null, null, commendationDrawables.get(0), null);
					commendationTv.setOnTouchListener(null);
				}
			}
		});
    }
    /**
     * 设置TAB各个样式
     */
    private void setTabsValue() {
      tabs.setShouldExpand(true);//设置Tab是自动填充满屏幕的
      tabs.setDividerColor(Color.TRANSPARENT);//设置Tab分隔线的颜色
      // Converts dp to pixels with the screen density; 1dp at density 2 gives 2 pixels.
      tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));//设置Tab底部线的高度
      tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));//设置Tab Indicator的高度
      tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));//设置Tab标题文字的大小
      tabs.setIndicatorColor(getResources().getColor(R.color.main_color));//设置Tab Indicator的颜色
      tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));//设置选中Tab文字的颜色
      tabs.setTextColorResource(R.color.store_bottom_gray);
      tabs.setTabBackground(0);//设置Tab的背景
     }    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_store_rank, null);
		mContext = getContext();
		initData();
		findView();
		initCommendationOperation();
		initTabView();
		return view;
	}
	
	/**
	 * PagerAdapter
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter{
		private final String[] titles = { "出版日期", "下载次数", "荐购次数" };
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return titles.length;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment frg=null;
			// getCount is 3, so positions outside 0 to 2 are never requested and the null default
			// is not reached.
			switch (position) {
			case 0:
				frg=publishDateF;
				break;
			case 1:
				frg=downloadTimeF;
				break;
            case 2:
            	frg=recommendationF;
				break;
			}
			return frg;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
	
}
