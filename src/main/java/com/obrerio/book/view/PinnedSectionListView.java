/*
 * Draws a copy of the current section's header row over the top of the list after the normal
 * children are drawn. The adapter must implement PinnedSectionListAdapter; each draw that finds a
 * header rebinds one reused view to the nearest header at or above the first visible row.
 */
package com.obrerio.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表：当前分组的标题行固定在列表顶部，下一个分组的标题行到达时把它顶上去
 */
public class PinnedSectionListView extends ListView {

	/**
	 * 标明哪些行类型是分组标题
	 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/** 固定在顶部的标题行，随当前分组重新绑定 **/
	private View pinnedView;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
			return;
		}
		PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;
		// Walks back from the first visible row to the nearest header; if none exists above,
		// nothing is pinned.
		int first = getFirstVisiblePosition();
		int section = first;
		while (section >= 0 && !isPinned(pinnedAdapter, section)) {
			section--;
		}
		if (section < 0) {
			return;
		}
		// Passing the previous pinned view as convertView lets the adapter reuse it across frames.
		pinnedView = pinnedAdapter.getView(section, pinnedView, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

		// 下一个分组标题进入时，把固定的标题向上推
		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			if (isPinned(pinnedAdapter, first + i)) {
				int top = getChildAt(i).getTop() - getPaddingTop();
				// The first header below the top row sets the push-up offset: pinned height 40
				// with that header's top at 25 gives -15; a top of 40 or more gives 0.
				offset = Math.min(0, top - pinnedView.getMeasuredHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinnedView.draw(canvas);
		canvas.restore();
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return position < adapter.getCount()
				&& adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}
}
