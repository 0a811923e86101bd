/*
 * Small UI helpers: one puts text on the clipboard, and the others hide the soft keyboard, either
 * for a given field or whenever a touch lands on any view that is not a text field.
 */
package com.obrerio.book.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AnyUtils {

	/**
	 * 复制到剪切板
	 */
	public static void copy(String content, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip gets a null label; only the text matters.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, content));
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 点击输入框以外的地方时隐藏软键盘
	 */
	public static void setupUI(View view, final Activity activity) {
		// EditText views are skipped, so touching a field does not hide the keyboard it needs.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					View focus = activity.getCurrentFocus();
					if (focus != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
					}
					// Returning false leaves the touch to the view's normal handling.
					return false;
				}
			});
		}
		// Recurses into each child, so the whole tree under view gets the listener.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupUI(((ViewGroup) view).getChildAt(i), activity);
			}
		}
	}
}
