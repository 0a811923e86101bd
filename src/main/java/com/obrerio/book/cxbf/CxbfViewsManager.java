/*
 * Builds and toggles the popup menus of the flowing reading screen: a top bar, a bottom bar, a
 * settings panel and a long-press highlight bar. The constructor inflates all of them once.
 * initPopupWindow then shows or hides the top and bottom bars together, and initSettingPop shows
 * or hides the settings panel only while those bars are up. initHighlightPopupWindow toggles the
 * highlight bar on its own. Visibility is tracked both in the public flags here and in static
 * flags on CxbfGlobal, which other code can read.
 */
package com.obrerio.book.cxbf;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.flowingread.CxbfGlobal;
import com.obrerio.book.utils.DensityUtil;

/** 
 * @ClassName: CxbfViewsManager
 * @Description: 流式阅读界面所有的View封装在这里
 */

public class CxbfViewsManager {
	private Activity mActivity;
	private PopupWindow topPopupWindow;
	private PopupWindow settingPopupWindow;
	private PopupWindow bottomPopupWindow;
	private PopupWindow highlightPopupWindow;
	private View topView;
	private View settingView;
	private View bottomView;
	/**
	 * True while the top and bottom bars are shown; initPopupWindow sets and clears it,
	 * closeAllPopupWindow clears it, and it gates whether the settings panel may toggle.
	 */
	public boolean popupWindowIsShowing = false;
	/**
	 * Follows each show or dismiss of the settings panel done in initSettingPop and
	 * closeAllPopupWindow.
	 */
	public boolean settingPopIsShowing = false;
	/**
	 * Anchor passed to every showAtLocation call, inflated here from the reader activity layout.
	 */
	private View parentView;
	private LayoutInflater layoutInflater;
	private ImageView top_setting, top_allbookShare, top_bookmark, top_catalog,
			setting_font_smaller, setting_font_bigger;
	private Button top_borrow, highlight_deleteLine, highlight_copy,
			highlight_addNote;
	private SeekBar setting_light_sb;
	private TextView setting_font_size_tv;
	private ImageView top_previous, highlight_color_a, highlight_color_b,
			highlight_color_c, highlight_color_d, highlight_color_e;
	private CheckBox setting_light_sys;
	private RadioButton setting_bg_default, setting_bg_eyeshield,
			setting_bg_pergamyn;
	private View highlightView;
	private Button bottom_previous_chapter, bottom_next_chapter;
	private TextView bottom_page_index_tv;
	private SeekBar bottom_progress;

	public CxbfViewsManager(Activity mActivity) {
		this.mActivity = mActivity;
		initAllViews();
	}

	private void initAllViews() {
		// The null check on the bottom window makes the set-up run only once; every other window
		// and widget below is created in the same block.
		if (bottomPopupWindow == null) {
			layoutInflater = (LayoutInflater) mActivity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			topView = layoutInflater.inflate(R.layout.popup_top, null);
			bottomView = layoutInflater.inflate(R.layout.popup_bottom, null);
			parentView = layoutInflater.inflate(R.layout.activity_cxbf_reader,
					null);
			topPopupWindow = new PopupWindow(topView,
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomPopupWindow = new PopupWindow(bottomView,
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			top_previous = (ImageView) topView.findViewById(R.id.top_previous);
			top_previous.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Menus and their flags are reset before the activity finishes.
					closeAllPopupWindow();
					mActivity.finish();
				}
			});
			top_setting = (ImageView) topView.findViewById(R.id.top_setting);
			top_setting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the settings icon toggles the settings panel; the top bar is
					// visible at that moment, so popupWindowIsShowing is true and initSettingPop's
					// gate lets the toggle through.
					initSettingPop();
				}
			});
			top_borrow = (Button) topView.findViewById(R.id.top_borrow);
			top_bookmark = (ImageView) topView.findViewById(R.id.top_bookmark);
			top_catalog = (ImageView) topView.findViewById(R.id.top_catalog);
			top_allbookShare = (ImageView) topView
					.findViewById(R.id.top_allbookshare);
			bottom_progress = (SeekBar) bottomView
					.findViewById(R.id.bottom_progress);
			bottom_previous_chapter = (Button) bottomView
					.findViewById(R.id.bottom_previous_chapter);
			bottom_next_chapter = (Button) bottomView
					.findViewById(R.id.bottom_next_chapter);
			bottom_page_index_tv = (TextView) bottomView
					.findViewById(R.id.bottom_page_index_tv);

			// Called here so that the settings window exists before closeAllPopupWindow dismisses
			// it; popupWindowIsShowing is still false, so nothing is shown yet.
			initSettingPop();
			/* 此处初始化长按选词的弹出窗口 */
			highlightView = layoutInflater.inflate(R.layout.pop_highlight, null);
			highlightPopupWindow = new PopupWindow(highlightView,
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			highlight_deleteLine = (Button) highlightView
					.findViewById(R.id.text_delete);
			highlight_copy = (Button) highlightView.findViewById(R.id.text_copy);
			highlight_addNote = (Button) highlightView.findViewById(R.id.text_line);
			highlight_color_a = (ImageView) highlightView
					.findViewById(R.id.highlight_color_a);
			highlight_color_b = (ImageView) highlightView
					.findViewById(R.id.highlight_color_b);
			highlight_color_c = (ImageView) highlightView
					.findViewById(R.id.highlight_color_c);
			highlight_color_d = (ImageView) highlightView
					.findViewById(R.id.highlight_color_d);
			highlight_color_e = (ImageView) highlightView
					.findViewById(R.id.highlight_color_e);

			topPopupWindow.setAnimationStyle(R.style.TopMenuDialogAnimation);
			bottomPopupWindow
					.setAnimationStyle(R.style.BottomMenuDialogAnimation);
			// The highlight bar uses the same slide animation style as the bottom bar.
			highlightPopupWindow
					.setAnimationStyle(R.style.BottomMenuDialogAnimation);
		}
	}

	/**
	 * @Title: closeAllPopupWindow
	 * @Description: 关闭所有的弹出窗口
	 */
	public void closeAllPopupWindow() {
		// Dismissing a PopupWindow that is not showing does nothing, so these run unconditionally;
		// the highlight bar is left in whatever state it is in.
		settingPopupWindow.dismiss();
		topPopupWindow.dismiss();
		bottomPopupWindow.dismiss();
		settingPopIsShowing = false;
		popupWindowIsShowing = false;
		// The global flag is the inverse of popupWindowIsShowing, for code outside this class.
		CxbfGlobal.IS_POPWINDOW_CLOSED = true;
	}

	/**
	 * @Title: initHighlightPopupWindow
	 * @Description: 切换长按选词的弹出窗口的显示状态
	 */
	public void initHighlightPopupWindow(int screenWidth, int screenheight) {
		// Each call flips the bar: a showing bar is dismissed, and a hidden one is shown at the
		// bottom edge of the anchor with no offset; the global flag follows.
		if (highlightPopupWindow.isShowing()) {
			highlightPopupWindow.dismiss();
			CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING = false;
		} else {
			highlightPopupWindow
					.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
			CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING = true;
		}
	}

	public void initPopupWindow() {
		// The bottom window's state stands for both bars, since every show and dismiss in this
		// class handles them together.
		if (!bottomPopupWindow.isShowing()) {
			topPopupWindow.showAtLocation(parentView, Gravity.TOP, 0, 0);
			bottomPopupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
			popupWindowIsShowing = true;
			CxbfGlobal.IS_POPWINDOW_CLOSED = false;
		} else {
			topPopupWindow.dismiss();
			bottomPopupWindow.dismiss();
			popupWindowIsShowing = false;
			CxbfGlobal.IS_POPWINDOW_CLOSED = true;
		}
	}

	public void initSettingPop() {
		// The panel is built lazily on the first call, which is the one from initAllViews; later
		// calls skip straight to the toggle.
		if (settingPopupWindow == null) {
			settingView = layoutInflater.inflate(R.layout.popup_setting, null);
			settingPopupWindow = new PopupWindow(settingView,
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			setting_font_bigger = (ImageView) settingView
					.findViewById(R.id.setting_font_bigger);
			setting_font_smaller = (ImageView) settingView
					.findViewById(R.id.setting_font_smaller);
			setting_font_size_tv = (TextView) settingView
					.findViewById(R.id.setting_font_size_tv);
			setting_bg_default = (RadioButton) settingView
					.findViewById(R.id.setting_bg_default);
			setting_bg_eyeshield = (RadioButton) settingView
					.findViewById(R.id.setting_bg_eyeshield);
			setting_bg_pergamyn = (RadioButton) settingView
					.findViewById(R.id.setting_bg_pergamyn);
			setting_light_sb = (SeekBar) settingView
					.findViewById(R.id.setting_light_sb);
			setting_light_sys = (CheckBox) settingView
					.findViewById(R.id.setting_light_sys);
			settingPopupWindow
					.setAnimationStyle(R.style.SettingMenuDialogAnimation);
		}
		// the setting panel is only toggled while the top/bottom menus are open
		if (popupWindowIsShowing) {
			// The panel is placed at the top with a vertical offset of 48 + 9 = 57 dp converted to
			// pixels, e.g. 171 px at a density of 3. While the bars are hidden, a call does
			// nothing beyond the lazy build.
			if (!settingPopupWindow.isShowing()) {
				settingPopupWindow.showAtLocation(parentView, Gravity.TOP, 0,
						DensityUtil.dip2px(mActivity, 48 + 9));
				settingPopIsShowing = true;
			} else {
				settingPopupWindow.dismiss();
				settingPopIsShowing = false;
			}
		}
	}
}
