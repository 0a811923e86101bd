/*
 * Hosts the reader's popup menus: a top bar, a bottom progress bar, a settings panel and a
 * highlight action panel, each built once and then toggled on demand. findView, called from
 * onCreate, inflates and wires the windows, and it must run before any toggle method, because
 * those methods use the windows and initSettingPop needs the layout inflater that findView sets.
 * Visibility is tracked both in the popupWindowIsShowing and settingPopIsShowing fields and in
 * CxbfGlobal flags, and the toggles update both. onBackPressed reads those flags to close the
 * innermost open panel before leaving the screen, and finish stops the HTTP server.
 */
package com.obrerio.book.flowingread;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.utils.DensityUtil;

import java.util.List;
import java.util.Map;

public class CxbfBaseActivity extends Activity {
	protected CxbfSwitchView viewContainer;// viewPager容器
	private LayoutInflater layoutInflater;
	protected View topView;// 顶部布局
	protected View bottomView;// 底部布局
	protected View settingView;
	protected View highlightView;
	public static List<Map<String, Object>> catalogList;
	public static List<Map<String, Object>> catalogListFather;
	public String catalog;
	/**
	 * A separately inflated copy of the container layout, used only as the anchor view for every
	 * showAtLocation call.
	 */
	private View parentView;// 父布局
	protected CxbfHttpServer server;
	/**
	 * Static, so every instance of this class shares it, and each new findView reassigns it.
	 */
	public static Button top_borrow;
	/**
	 * Tracks whether the top and bottom bars are up; initSettingPop shows the settings panel only
	 * while this is true.
	 */
	protected boolean popupWindowIsShowing = false;
	protected boolean settingPopIsShowing = false;
	private PopupWindow topPopupWindow, bottomPopupWindow;
	private PopupWindow settingPopupWindow;
	private PopupWindow highlightPopupWindow;

	// 顶部布局组件
	protected ImageView top_previous;
	protected ImageView top_setting;
	protected ImageView top_bookmark;
	protected ImageView top_catalog;
	protected ImageView top_allbookShare;

	// 底部布局组件
	protected SeekBar bottom_progress;// 进度条组件
	protected TextView bottom_page_index_tv;
	protected Button bottom_previous_chapter;
	protected Button bottom_next_chapter;
	// 设置菜单
	protected ImageView setting_font_bigger;// 字体变大
	protected ImageView setting_font_smaller;// 字体变小
	protected TextView setting_font_size_tv;// 字体大小（数字）
	protected RadioButton setting_bg_default;// 默认背景
	protected RadioButton setting_bg_pergamyn;// 羊皮纸背景
	protected RadioButton setting_bg_eyeshield;// 护眼背景（淡绿色）
	protected SeekBar setting_light_sb;// 亮度
	protected CheckBox setting_light_sys;// 跟随系统亮度
	// 划线菜单
	protected Button highlight_copy, highlight_deleteLine, highlight_addNote;// 复制，删除划线，注记

	protected ImageView highlight_color_a, highlight_color_b,
			highlight_color_c, highlight_color_d, highlight_color_e;

	// 阅读页面分页后的组件真实大小（不包括paadding）
	protected int textAreawidth;
	protected int textAreaHeight;

	protected CxbfReaderActivity.MyAdapter adapter;

	float previousX = 0;
	float previousY = 0;

	/**
	 * 关闭所有的弹窗
	 */
	protected void closeAllPopupWindow() {
		// Dismisses the three menu windows without checking isShowing; the highlight panel and
		// CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING are left as they are.
		settingPopupWindow.dismiss();
		topPopupWindow.dismiss();
		bottomPopupWindow.dismiss();
		settingPopIsShowing = false;
		popupWindowIsShowing = false;
		CxbfGlobal.IS_POPWINDOW_CLOSED = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cxbf_container);
		findView();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// While settings are open, the menu key leaves the bars alone, so they are not toggled out
		// from under the settings panel; returning false keeps the system options menu from
		// showing.
		if (!settingPopIsShowing) {
			initPopupWindow();
		}
		return false;
	}

	/**
	 * The null check on bottomPopupWindow turns repeat calls into no-ops, so the windows and their
	 * listeners are built once per activity instance.
	 */
	protected void findView() {
		// 弹窗尚未创建时才初始化
		if (bottomPopupWindow == null) {
			viewContainer = (CxbfSwitchView) findViewById(R.id.container);
			// 初始化一个布局填充器
			layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			topView = layoutInflater.inflate(R.layout.popup_top, null);
			bottomView = layoutInflater.inflate(R.layout.popup_bottom, null);
			parentView = layoutInflater.inflate(
					R.layout.activity_cxbf_container, null);// 父布局
			// 初始化顶部和底部的菜单
			topPopupWindow = new PopupWindow(topView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bottomPopupWindow = new PopupWindow(bottomView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			top_previous = (ImageView) topView.findViewById(R.id.top_previous);
			top_previous.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeAllPopupWindow();
					CxbfBaseActivity.this.finish();
				}
			});
			top_setting = (ImageView) topView.findViewById(R.id.top_setting);
			top_setting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the settings panel, which opens only while the bars are showing, as
					// initSettingPop checks.
					initSettingPop();
				}
			});
			top_borrow = (Button) topView.findViewById(R.id.top_borrow);
			top_bookmark = (ImageView) topView.findViewById(R.id.top_bookmark);
			top_catalog = (ImageView) topView.findViewById(R.id.top_catalog);
			top_allbookShare = (ImageView)topView.findViewById(R.id.top_allbookshare);

			bottom_progress = (SeekBar) bottomView
					.findViewById(R.id.bottom_progress);
			bottom_previous_chapter = (Button) bottomView
					.findViewById(R.id.bottom_previous_chapter);
			bottom_next_chapter = (Button) bottomView
					.findViewById(R.id.bottom_next_chapter);
			bottom_page_index_tv = (TextView) bottomView
					.findViewById(R.id.bottom_page_index_tv);

			// Called here to build the settings window and bind its controls; popupWindowIsShowing
			// is still false at this point, so nothing is shown.
			initSettingPop();

			highlightView = layoutInflater.inflate(R.layout.pop_highlight, null);
			highlightPopupWindow = new PopupWindow(highlightView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// 划线弹窗布局
			highlight_deleteLine = (Button) highlightView
					.findViewById(R.id.text_delete);
			highlight_copy = (Button) highlightView.findViewById(R.id.text_copy);
			highlight_addNote = (Button) highlightView
					.findViewById(R.id.text_line);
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

			// 给顶部菜单和底部菜单添加动画效果
			topPopupWindow.setAnimationStyle(R.style.TopMenuDialogAnimation);
			bottomPopupWindow
					.setAnimationStyle(R.style.BottomMenuDialogAnimation);
			highlightPopupWindow
					.setAnimationStyle(R.style.BottomMenuDialogAnimation);
		}
	}

	@Override
	public void finish() {
		if (server != null) {
			// Stops the HTTP server, if one was set, before the activity closes, whichever path
			// calls finish.
			server.stop();
		}
		super.finish();

	}

	// 划线区域弹出框
	protected void initHighlightPopupWindow(int xOffset, int yOffset) {
		// Toggles on the window's own isShowing state, so the same call both opens and closes it,
		// and keeps CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING in step for onBackPressed.
		if (highlightPopupWindow.isShowing()) {
			highlightPopupWindow.dismiss();
			CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING = false;
		} else {
			highlightPopupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
			CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING = true;
		}
	}

	// 显示PopupWindow
	protected void initPopupWindow() {
		// The bottom window's state decides for both bars, since this class shows and hides them
		// together, so one check is enough.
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

	protected void initSettingPop() {
		// Lazy creation: findView triggers it first, and later calls skip straight to the toggle
		// below.
		if (settingPopupWindow == null) {
			settingView = layoutInflater.inflate(R.layout.popup_setting, null);
			settingPopupWindow = new PopupWindow(settingView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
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

		// 在弹窗显示的情况下才可以显示设置弹窗
		if (popupWindowIsShowing) {
			// When shown, the panel is offset 57 dp, converted to pixels by DensityUtil, down from
			// the top edge of the anchor instead of sitting flush with it.
			if (!settingPopupWindow.isShowing()) {
				// 如果没有显示弹窗，则显示弹窗
				settingPopupWindow.showAtLocation(parentView, Gravity.TOP, 0,
						DensityUtil.dip2px(this, 57));
				settingPopIsShowing = true;
			} else {
				// 如果已经显示了弹窗，则隐藏弹窗
				settingPopupWindow.dismiss();
				settingPopIsShowing = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Closes one layer per press, innermost first: with settings over the bars, the first
		// press hides settings, the second hides both bars, and only a press with nothing open
		// reaches super.onBackPressed.
		if (settingPopIsShowing) {
			initSettingPop();
		} else if (popupWindowIsShowing) {
			initPopupWindow();
		} else if (CxbfGlobal.POPWINDOW_HIGHLIGHT_IS_SHOWING) {
			// The highlight panel is checked through the global flag, because this class keeps no
			// field of its own for it, and it is closed only when neither menu layer is open.
			initHighlightPopupWindow(0, 0);
		} else {
			super.onBackPressed();
		}
	}
}
