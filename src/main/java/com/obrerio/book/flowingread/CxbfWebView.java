/*
 * Hosts the reader page in a WebView with JavaScript and DOM storage on, and exposes two bridge
 * objects, "search" and "JAVAMethod", that page scripts call back into. It keeps highlight JSON
 * records identified by "Ruid", note buttons found by tag, and RectBean rectangles reported by
 * script. Selection menus are wrapped so the highlight, note and share items run page JavaScript,
 * while copy and search go to the platform callback. Bridge methods hand results to the reader
 * activity's handler as Messages with what codes 1 to 4, so setReaderActivity must be called
 * before script uses them.
 */
package com.obrerio.book.flowingread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.RectBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CxbfWebView extends WebView {
	/**
	 * Grows by one entry per getNoteRect call and shrinks only through clearRectBeanList, so it
	 * should be cleared before script reports rectangles again; otherwise an older entry with the
	 * same ruid is the one getTargetRectBean finds.
	 */
	private List<RectBean> rectBeanList = new ArrayList<RectBean>();
	/**
	 * clearHighlightArray swaps in a new array instead of emptying this one, so an array taken
	 * earlier from getHighlightJSONArray keeps its old contents.
	 */
	private JSONArray highlightJSONArray = new JSONArray();
	private List<Button> noteBtnList = new ArrayList<Button>();
	private CxbfReaderActivity readerActivity;
	public String selectText;

	public CxbfWebView(Context context) {
		super(context);
		init();
	}

	public CxbfWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CxbfWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CxbfWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		WebSettings settings = this.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		Log.i("USERANGENT", settings.getUserAgentString());
		// 添加js接口，搜索
		/**
		 * 注入JS监听对象至APP端，js中通过 search 调用
		 */
		this.addJavascriptInterface(new SelectedText(), "search");
		// 添加js接口，高亮
		this.addJavascriptInterface(new GetResult(), "JAVAMethod");
		// Returning true consumes the long press and stops WebView from starting its own text
		// selection; that happens whenever CxbfGlobal.IS_POPWINDOW_CLOSED is false.
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return !CxbfGlobal.IS_POPWINDOW_CLOSED;
			}
		});
	}

	/**
	 * 添加一条高亮数据到高亮数据数组
	 * 
	 * @param jsonObject
	 */
	public void addHighlightJSON(JSONObject jsonObject) {
		// Appends without checking the Ruid, so adding a record twice leaves two entries and the
		// lookups return the earlier one.
		highlightJSONArray.put(jsonObject);
	}

	public void addNoteBtnToList(Button btn) {
		this.noteBtnList.add(btn);
	}

	public void clearHighlightArray() {
		highlightJSONArray = new JSONArray();
	}

	public void clearNoteBtnList() {
		noteBtnList.clear();
	}

	public void clearRectBeanList() {
		rectBeanList.clear();
	}

	public void delTargetNoteBtn(Button noteBtn) {
		noteBtnList.remove(noteBtn);
	}

	public JSONArray getHighlightJSONArray() {
		return highlightJSONArray;
	}

	public List<Button> getNoteBtnList() {
		return noteBtnList;
	}

	public List<RectBean> getRectBeanList() {
		return rectBeanList;
	}

	// 根据Ruid 获取目标 JSONObject
	public JSONObject getTargetJSONObject(String ruid) {
		try {
			// Returns the first record whose "Ruid" matches; getString throws for a record lacking
			// "Ruid", which ends the scan with null even if a later record matches.
			for (int i = 0; i < highlightJSONArray.length(); i++) {
				JSONObject json = (JSONObject) highlightJSONArray.get(i);
				if (json.getString("Ruid").equals(ruid))
					return json;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;

		}
		return null;
	}

	// 根据tag获取目标笔记按钮
	public Button getTargetNoteBtn(String tag) {
		for (Button noteBtn : noteBtnList) {
			// Every button in the list needs a non-null tag, since equals is called on the tag
			// itself.
			if (noteBtn.getTag().equals(tag)) {
				return noteBtn;
			}
		}
		return null;
	}

	// 根据Ruid 获取目标 RectBean
	public RectBean getTargetRectBean(String ruid) {
		RectBean rectBean = null;
		for (int i = 0; i < rectBeanList.size(); i++) {
			rectBean = rectBeanList.get(i);
			LogUtils.i("循环检测的坐标是：" + rectBean.toString());
			if (rectBean.ruid.equals(ruid)) {
				return rectBean;
			}
		}
		return null;
	}

	public void replaceHighlightArray(JSONObject jsonObject) {
		// Overwrites the first record with the same Ruid at its own index, keeping the order; when
		// nothing matches, the new object is not added.
		for (int i = 0; i < highlightJSONArray.length(); i++) {
			JSONObject object = highlightJSONArray.optJSONObject(i);
			if (object.optString("Ruid").equals(jsonObject.optString("Ruid"))) {
				try {
					highlightJSONArray.put(i, jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	public void setReaderActivity(CxbfReaderActivity readerActivity) {
		this.readerActivity = readerActivity;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Every selection menu started through this overload gets the wrapping callback, which
		// relabels items and intercepts clicks before delegating.
		return super.startActionMode(new CustomizedSelectActionModeCallback(
				callback));
	}

	public class CustomizedSelectActionModeCallback implements
			ActionMode.Callback {
		private ActionMode.Callback callback;

		public CustomizedSelectActionModeCallback(ActionMode.Callback callback) {
			this.callback = callback;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			String str = item.getTitle().toString();
			// Highlight and note run the page's addLine with mode 'save' or 'note', and share runs
			// getSelectText; those three then drop focus and return true without the wrapped
			// callback seeing the click. Copy and search return whatever the wrapped callback
			// decides, and items with an empty title go straight to it.
			if (item != null && !TextUtils.isEmpty(item.getTitle())) {
				// 为选中文字 添加 高亮的函数 addLine(className,'') js 运行
				if (str == "高亮") {
					CxbfWebView.this.loadUrl("javascript:addLine('','save')");
				} else if (str == "复制") {
					return this.callback.onActionItemClicked(mode, item);
				} else if (str == "笔记") {
					CxbfWebView.this.loadUrl("javascript:addLine('','note')");
				} else if (str == "搜索") {
					return this.callback.onActionItemClicked(mode, item);
				} else if (str == "分享") {
					CxbfWebView.this.loadUrl("javascript:getSelectText()");
				}
				CxbfWebView.this.clearFocus();

			} else {
				handled = this.callback.onActionItemClicked(mode, item);
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return this.callback.onCreateActionMode(mode, menu);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Marks the menu closed before the wrapped callback tears it down; onPrepareActionMode
			// sets the flag back to false.
			CxbfGlobal.IS_ACTIONMODE_CLOSED = true;
			this.callback.onDestroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			CxbfGlobal.IS_ACTIONMODE_CLOSED = false;
			// Relabels the first four items in place, so the wrapped callback's menu must have at
			// least four items or getItem throws; these titles are the strings onActionItemClicked
			// compares against.
			menu.getItem(0).setIcon(R.drawable.light)
					.setTitle("高亮");
			menu.getItem(1).setIcon(R.drawable.copy)
					.setTitle("复制");
			menu.getItem(2).setIcon(R.drawable.note)
					.setTitle("笔记");
			menu.getItem(3).setIcon(R.drawable.d_copy_share)
					.setTitle("分享");

			return callback.onPrepareActionMode(mode, menu);
		}
	}

	private class GetResult {

		// 从js获取点击高亮线回传的json
		@JavascriptInterface
		public void doHighlight(String result) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = result;
			readerActivity.handler.sendMessage(msg);
		}

		// 从js获取 笔记id和 rect
		@JavascriptInterface
		public void getNoteRect(String params) throws JSONException {
			int left = 0, right = 0, top = 0, bottom = 0, height = 0;
			String ruid = "";
			try {
				// Missing keys read as 0 or an empty string, and a parse failure still adds a
				// RectBean of zeros with an empty ruid; for example
				// {"Left":10,"Top":40,"Ruid":"3_15"} adds a RectBean whose right, bottom and
				// height are 0.
				JSONObject json = new JSONObject(params);
				left = json.optInt("Left");
				right = json.optInt("Right");
				top = json.optInt("Top");
				bottom = json.optInt("Bottom");
				height = json.optInt("Height");
				ruid = json.optString("Ruid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RectBean rectBean = new RectBean(left, right, top, bottom, height,
					ruid);
			rectBeanList.add(rectBean);
		}

		// 通知笔记坐标已全部获取
		@JavascriptInterface
		public void getNoteRectDone() {
			Message msg = new Message();
			// Carries no payload; script sends it once its rectangles have been reported through
			// getNoteRect, so rectBeanList holds them when what code 3 arrives.
			msg.what = 3;
			readerActivity.handler.sendMessage(msg);
		}

		/**
		 * 为js回传的高亮数据生成Ruid，加入高亮数组并通知阅读页面
		 */
		@JavascriptInterface
		public void highlightAndSave(String params) {

			JSONObject newJson = new JSONObject();
			try {
				// Ruid = "StartParam + '_' + StartCharIndex"
				JSONObject json = new JSONObject(params);
				// newJson is the parsed object itself, so the Ruid added next is in both the
				// stored record and the message; StartParam 3 and StartCharIndex 15 give Ruid
				// "3_15". If parsing fails, nothing is stored and the message carries "{}".
				newJson = json;
				int startParam = json.optInt("StartParam");
				int startCharIndex = json.optInt("StartCharIndex");
				newJson.put("Ruid", startParam + "_" + startCharIndex);
				addHighlightJSON(newJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			// highlightAndSaveAndNote below repeats this flow and differs only in sending what
			// code 4.
			msg.what = 2;
			msg.obj = newJson.toString();
			readerActivity.handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void saveLine(String params) throws JSONException {
			// Malformed input throws here before BookId is added, so saveUnderline is not called;
			// otherwise BookId from CxbfGlobal.cxbfId and Type "UNDERLINE" are added to the
			// script's record.
			JSONObject json = new JSONObject(params);
			json.put("BookId", CxbfGlobal.cxbfId);
			json.put("Type", "UNDERLINE");
			CxbfReaderUtil.saveUnderline(json, true);
		}

		@JavascriptInterface
		public void highlightAndSaveAndNote(String params) {

			JSONObject newJson = new JSONObject();
			try {
				// Ruid = "StartParam + '_' + StartCharIndex"
				JSONObject json = new JSONObject(params);
				newJson = json;
				int startParam = json.optInt("StartParam");
				int startCharIndex = json.optInt("StartCharIndex");
				newJson.put("Ruid", startParam + "_" + startCharIndex);
				addHighlightJSON(newJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = 4;
			msg.obj = newJson.toString();
			readerActivity.handler.sendMessage(msg);
		}
	}

	/**
	 * Registered under the name "search"; show passes the script's selected text to showShare with
	 * false.
	 */
	private class SelectedText {
		// 分享已选中文字
		@JavascriptInterface
		public void show(String text) {
			readerActivity.showShare(false, text);
		}
	}

}
