/*
 * Hosts three store tabs in a TabFragmentHost. Each tab has an icon-and-label indicator and a
 * child fragment class, all taken from parallel arrays by tab position. setHostState moves the
 * highlight (pressed icon and green text) from the previous tab to the chosen one, and the
 * tab-change listener maps tab tags to those positions.
 */
package com.obrerio.book.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.view.TabFragmentHost;

import java.util.ArrayList;
import java.util.List;

/**
 * 体验、分类、排行标签页 Fragment
 * 
 */
public class LibraryholdFragment extends Fragment {

	private View view;
	
	private TabFragmentHost mTabHost;
	
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private List<TextView> tvList = new ArrayList<TextView>();
	private int previousTab;//上一个标签页
	
	/**
	 * TabTag, names, unpressImgs, fragments and pressedImgs are indexed together by tab position,
	 * so they must keep the same length and order.
	 */
	private String[] TabTag = { "tab1", "tab2", "tab3" };
	private String[] names = { "体验", "分类", "排行" };
	private Integer[] unpressImgs = { R.drawable.icon_hot_unpress,
			R.drawable.icon_classify_unpress, R.drawable.icon_rank_unpress };
	@SuppressWarnings("rawtypes")
	private Class[] fragments = { StoreHotBookFragment.class,
			StoreClassifyFragment.class, StoreRankFragment.class };
	private Integer[] pressedImgs = { R.drawable.icon_hot_press,
			R.drawable.icon_classify_press, R.drawable.icon_rank_press };
	private String intentString;
	
	/**
	 * 自定义标签页
	 * 
	 * @param position 标签序号
	 * @return 标签视图
	 */
	private View composeLayout(int position) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.item_tab, null, false);
		ImageView iv = (ImageView) v.findViewById(R.id.img);
		TextView tv = (TextView) v.findViewById(R.id.tv);
		tv.setSingleLine(true);
		iv.setImageResource(unpressImgs[position]);
		// Each indicator's icon and label are appended to imageList and tvList. Their indexes
		// match tab positions only if the lists start empty.
		imageList.add(iv);
		tv.setText(names[position]);
		tvList.add(tv);
		return v;
	}
	
	private void findView() {
		mTabHost = (TabFragmentHost) view.findViewById(android.R.id.tabhost);
		// Child fragments go through getChildFragmentManager and are placed in the standard
		// tabcontent container.
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				android.R.id.tabcontent);// 初始化tabHost
	}
	
	/**
	 * 初始化标签
	 */
	private void initTabView() {
		Bundle b = new Bundle();
		// A recreated view composes its tabs again, so the old views are dropped.
		imageList.clear();
		tvList.clear();
		for (int i = 0; i < TabTag.length; i++) {
			View indicator = composeLayout(i);
			mTabHost.addTab(mTabHost.newTabSpec(TabTag[i]).setIndicator(
					indicator), fragments[i], b);
		}
		// Setting previousTab to 0 first makes setHostState reset tab 0 and then press it.
		previousTab = 0;
		setHostState(previousTab);
		// The limit of 3 matches the tab count. Tabs 1 and 2 start with the plain icon and grey
		// text.
		for (int i = 1; i < 3; i++) {
			imageList.get(i).setImageDrawable(
					getResources().getDrawable(unpressImgs[i]));
			tvList.get(i).setTextColor(Color.parseColor("#7a7a7a"));
		}
	}
	
	private void setHostState(int position) {
		// Unpresses the old tab before pressing the new one. When both are the same, the tab ends
		// up pressed.
		imageList.get(previousTab).setImageDrawable(getResources().getDrawable(unpressImgs[previousTab]));
		tvList.get(previousTab).setTextColor(Color.parseColor("#7a7a7a"));
		imageList.get(position).setImageDrawable(getResources().getDrawable(pressedImgs[position]));
		tvList.get(position).setTextColor(Color.parseColor("#1AC39A"));
		previousTab = position;
	}
	
	private void setListener() {
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tags other than the three known ones leave the highlight unchanged.
				if (tabId.equals("tab1")) {
					setHostState(0);
				} else if (tabId.equals("tab2")) {
					setHostState(1);
				} else if (tabId.equals("tab3")) {
					setHostState(2);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_bookstore, null);
		findView();
		initTabView();
		setListener();
		return view;
	}

}
