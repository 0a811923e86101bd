/*
 * Fetches the version file and compares its versionCode with the installed one. When it is newer,
 * the update is reported through onSuccess and the user is asked before UpdateService starts with
 * the download address. onStart is called before the request, and exactly one of onSuccess or
 * onFailure follows it. onFailure carries a message for a bad file, for no newer version, or for a
 * failed request.
 */
package com.obrerio.book.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.Service.UpdateService;

/**
 * 检查新版本。
 * Globle.CHECK_NEW_VERSION 是纯文本文件，两行：第一行新版本的versionCode（整数），第二行安装包的下载地址，例如
 * <pre>
 * 12
 * http://www.bookplatform.example/basedata/android_client/CXreader.apk
 * </pre>
 * versionCode大于已安装的版本时提示更新，确定后由UpdateService下载安装包。
 */
public class CheckUpdate {

	public interface OnComplete {
		void onStart();

		void onSuccess(String url, int versionCode);

		void onFailure(String msg);
	}

	public static void checkNewVersion(final OnComplete onComplete, final Context context) {
		onComplete.onStart();
		MyApp.getHttpUtils().send(HttpRequest.HttpMethod.GET, Globle.CHECK_NEW_VERSION, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Final so the dialog's click listener can read it; it is assigned once inside the
				// try.
				final String url;
				int versionCode;
				try {
					// Splitting on any whitespace accepts either line ending and stray spaces; a
					// well-formed file gives the code first and the address second.
					String[] lines = responseInfo.result.trim().split("\\s+");
					versionCode = Integer.parseInt(lines[0]);
					url = lines[1];
				} catch (Exception e) {
					onComplete.onFailure("版本信息有误");
					return;
				}
				// Equal codes count as up to date: 12 in the file against an installed 12 reports
				// the latest version.
				if (versionCode <= MyApp.getApp().getVersionCode()) {
					onComplete.onFailure("已是最新版本");
					return;
				}
				// Reported before the dialog, so the caller learns of the update even if the
				// dialog cannot be shown.
				onComplete.onSuccess(url, versionCode);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("发现新版本").setMessage("是否下载并安装新版本？")
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(context, UpdateService.class);
								intent.putExtra("url", url);
								context.startService(intent);
							}
						}).setNegativeButton("以后再说", null);
				// 界面已关闭时无法显示对话框
				try {
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				onComplete.onFailure("检查新版本失败");
			}
		});
	}
}
