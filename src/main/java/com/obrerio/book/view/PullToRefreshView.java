/*
 * Moves its children by changing only the header's top margin in a vertical LinearLayout: the
 * header at index 0 starts at -headerHeight so it is hidden, the inflated content follows, and the
 * footer is appended below. onInterceptTouchEvent takes over a drag when the content cannot scroll
 * further in that direction, and onTouchEvent moves the margin, then on release either starts a
 * refresh or snaps back. The refreshing flag blocks new drags until the matching complete method
 * runs.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多。布局中只放一个内容控件（列表或ScrollView）：
 * 内容在顶部时下拉，松开后回调onHeaderRefresh；内容在底部时上拉，松开后回调onFooterRefresh。
 * 数据返回后调用onHeaderRefreshComplete / onFooterRefreshComplete复位。
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_UP = 0;
	private static final int PULL_DOWN = 1;

	private LinearLayout headerView;
	private LinearLayout footerView;
	private TextView headerTextView;
	private TextView footerTextView;
	private ProgressBar headerProgressBar;
	private ProgressBar footerProgressBar;
	private int headerHeight;
	private int footerHeight;
	/**
	 * Index 1 because the header was added first in the constructor and the inflated children
	 * follow it.
	 */
	private View contentView;

	private int lastMotionY;
	private int pullState;
	/**
	 * True from the start of a refresh until onHeaderRefreshComplete or onFooterRefreshComplete;
	 * while true no drag is taken.
	 */
	private boolean refreshing;
	private int touchSlop;

	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp for both header and footer; the footer height is the extra negative margin needed
		// to reveal it.
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		footerHeight = headerHeight;

		headerView = new LinearLayout(context);
		headerProgressBar = addBar(headerView);
		headerTextView = (TextView) headerView.getChildAt(1);
		headerTextView.setText("下拉刷新");
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, params);
	}

	/** 进度圈和提示文字 **/
	private ProgressBar addBar(LinearLayout bar) {
		bar.setGravity(Gravity.CENTER);
		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(GONE);
		bar.addView(progressBar, new LayoutParams(headerHeight / 2, headerHeight / 2));
		bar.addView(new TextView(getContext()));
		return progressBar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		contentView = getChildAt(1);
		footerView = new LinearLayout(getContext());
		footerProgressBar = addBar(footerView);
		footerTextView = (TextView) footerView.getChildAt(1);
		footerTextView.setText("上拉加载更多");
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// DOWN is only recorded, so the content still gets taps and normal scrolls;
			// lastMotionY is not updated here, so the first onTouchEvent move also counts the slop
			// distance.
			return isRefreshViewScroll(y - lastMotionY);
		}
		return false;
	}

	/** 是否由本控件处理这次拖动 **/
	private boolean isRefreshViewScroll(int deltaY) {
		if (refreshing || Math.abs(deltaY) <= touchSlop || contentView == null) {
			return false;
		}
		// canScrollVertically(-1) being false means the content is at its top, so a downward drag
		// pulls the header.
		if (deltaY > 0 && !contentView.canScrollVertically(-1)) {
			pullState = PULL_DOWN;
			return true;
		}
		if (deltaY < 0 && !contentView.canScrollVertically(1)) {
			pullState = PULL_UP;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return super.onTouchEvent(event);
		}
		int y = (int) event.getRawY();
		int topMargin = getHeaderTopMargin();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 拉动距离减半，下拉不超过顶部，上拉不超过底部
			topMargin += (y - lastMotionY) / 2;
			lastMotionY = y;
			if (pullState == PULL_DOWN) {
				// Down pulls cannot go above the hidden position; the header is fully shown from
				// margin 0.
				topMargin = Math.max(topMargin, -headerHeight);
				headerTextView.setText(topMargin >= 0 ? "松开后刷新" : "下拉刷新");
			} else {
				// Up pulls cannot go below the hidden position; the footer is fully shown once the
				// margin reaches -headerHeight - footerHeight.
				topMargin = Math.min(topMargin, -headerHeight);
				footerTextView.setText(topMargin <= -headerHeight - footerHeight
						? "松开后加载" : "上拉加载更多");
			}
			setHeaderTopMargin(topMargin);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Past the threshold a refresh starts; otherwise the header returns to hidden and the
			// footer drops out of view.
			if (pullState == PULL_DOWN && topMargin >= 0) {
				headerRefreshing();
			} else if (pullState == PULL_UP && topMargin <= -headerHeight - footerHeight) {
				footerRefreshing();
			} else {
				setHeaderTopMargin(-headerHeight);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void headerRefreshing() {
		// Set before the listener runs, so a listener that completes at once resets the state
		// rather than having it overwritten.
		refreshing = true;
		// Any extra pull is dropped: the header stays exactly in view.
		setHeaderTopMargin(0);
		headerTextView.setText("正在刷新...");
		headerProgressBar.setVisibility(VISIBLE);
		if (onHeaderRefreshListener != null) {
			onHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		refreshing = true;
		setHeaderTopMargin(-headerHeight - footerHeight);
		footerTextView.setText("正在加载...");
		footerProgressBar.setVisibility(VISIBLE);
		if (onFooterRefreshListener != null) {
			onFooterRefreshListener.onFooterRefresh(this);
		}
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		headerTextView.setText("下拉刷新");
		headerProgressBar.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		footerTextView.setText("上拉加载更多");
		footerProgressBar.setVisibility(GONE);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	/**
	 * Re-setting the params triggers a new layout, which shifts the content and footer along with
	 * the header.
	 */
	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
	}

	public void setHeadBackGroundColor(int color) {
		headerView.setBackgroundColor(color);
	}

	public void setFootBackGroundColor(int color) {
		footerView.setBackgroundColor(color);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}
}
