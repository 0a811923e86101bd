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
 * Hosts the three bookstore tabs; the arrays TabTag, names, unpressImgs, fragments and pressedImgs
 * are all read by the same index, so they must stay the same length and in the same order.
 */
public class BookStoreFragment extends Fragment {
	private TabFragmentHost mTabHost;
	private View view;
	/** 记录上一次的页面 **/
	private int previousTab;

	/** 存放Tab项容器的集合 **/
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private List<TextView> tvList = new ArrayList<TextView>();

	/** Fragment的Tag **/
	private String[] TabTag = { "tab1", "tab2", "tab3" };

	/** 底部导航条的名称 **/
	private String[] names = { "热门", "分类", "排行" };

	/** 底部导航条未选中时显示的图片 **/
	private Integer[] unpressImgs = { R.drawable.icon_hot_unpress,
			R.drawable.icon_classify_unpress, R.drawable.icon_rank_unpress };

	/** Tab按钮对应跳跃的目标Fragment **/
	private Class[] fragments = { StoreHotBookFragment.class,
			StoreClassifyFragment.class, StoreRankFragment.class,

	};

	/** 底部导航条选中的对应的图片 **/
	private Integer[] pressedImgs = { R.drawable.icon_hot_press,
			R.drawable.icon_classify_press, R.drawable.icon_rank_press, };

	private String intentString;

	/**
	 *
	 * 功能描述: 组合Tab项的View
	 *
	 * 参数 int position Tab索引
	 *
	 * @return View返回类型
	 */
	private View composeLayout(int position) {
		// Each call appends to imageList and tvList, so list index i matches tab i as tabs are
		// composed in order 0, 1, 2 after initTabView empties the lists.
		View tabView = getActivity().getLayoutInflater().inflate(
				R.layout.item_tab, null, false);
		ImageView img = (ImageView) tabView.findViewById(R.id.img);
		TextView tv = (TextView) tabView.findViewById(R.id.tv);

		img.setImageResource(unpressImgs[position]);
		imageList.add(img);

		tv.setText(names[position]);
		tvList.add(tv);

		return tabView;
	}

	/**
	 *
	 * 功能描述: 初始化view
	 *
	 * 参数
	 *
	 * @return void返回类型
	 */
	private void findView() {
		mTabHost = (TabFragmentHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any addTab call, because the host needs the child fragment manager
		// and the content container first.
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				android.R.id.tabcontent);
	}

	/**
	 * 
	 * 功能描述: 初始化Tab项
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void initTabView() {
		Bundle bundle = new Bundle();
		// A recreated view composes its tabs again, so the old views are dropped.
		imageList.clear();
		tvList.clear();
		for (int i = 0; i < TabTag.length; i++) {
			View tabView = composeLayout(i);
			// Every tab receives the same empty Bundle as its fragment arguments.
			mTabHost.addTab(mTabHost.newTabSpec(TabTag[i]).setIndicator(tabView),
					fragments[i], bundle);
		}

		// previousTab is reset first, so setHostState clears tab 0 and then selects tab 0.
		previousTab = 0;
		setHostState(0);

		/** 将其余Tab绘制为未选中状态 **/
		for (int i = 1; i < 3; i++) {
			imageList.get(i).setImageDrawable(
					getResources().getDrawable(unpressImgs[i]));
			tvList.get(i).setTextColor(Color.parseColor("#7a7a7a"));
		}
	}

	/**
	 * 
	 * 功能描述: 设置选中和未选中时的状态
	 * 
	 * 参数 int nextTab
	 * 
	 * @return void返回类型
	 */
	private void setHostState(int nextTab) {

		// Clears the old tab before highlighting the new one; when both are the same index, the
		// tab still ends up selected.
		imageList.get(previousTab).setImageDrawable(
				getResources().getDrawable(unpressImgs[previousTab]));
		tvList.get(previousTab).setTextColor(Color.parseColor("#7a7a7a"));

		imageList.get(nextTab).setImageDrawable(
				getResources().getDrawable(pressedImgs[nextTab]));
		tvList.get(nextTab).setTextColor(Color.parseColor("#1AC39A"));

		previousTab = nextTab;
	}

	/**
	 * 
	 * 功能描述: 添加事件处理
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void setListener() {
		// 绑定TabChange监听回调
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			/** 事件回调的实际处理 **/
			@Override
			public void onTabChanged(String tabId) {
				// The ids compared here must match TabTag; a tag with no branch leaves the
				// highlight unchanged.
				if (tabId.equals("tab1")) {
					setHostState(0);
				} else if (tabId.equals("tab2")) {
					setHostState(1);
				} else if(tabId.equals("tab3")){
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
