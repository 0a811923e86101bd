/*
 * Builds dialogs around a given view with the MenuDialogStyle theme; getMenuDialog starts from
 * getDialog, so its menus also close on an outside touch.
 */
package com.obrerio.book.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obrerio.book.R;
import com.obrerio.book.view.MyDialog;

public class DialogUtil {

	/**
	 * 以view为内容的对话框
	 */
	public static MyDialog getDialog(Context context, View view) {
		MyDialog dialog = new MyDialog(context, R.style.MenuDialogStyle, view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 从底部弹出、铺满屏幕宽度的菜单对话框
	 */
	public static Dialog getMenuDialog(Context context, View view) {
		Dialog dialog = getDialog(context, view);
		Window window = dialog.getWindow();
		// Anchors the window to the bottom edge, where MenuDialogAnimation plays.
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.MenuDialogAnimation);
		// Full screen width, with height wrapped to the content view.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		return dialog;
	}
}
