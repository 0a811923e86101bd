/*
 * Routes all five xUtils download events (start, progress, success, failure and cancel) to one
 * abstract refreshListItem call, so a subclass handles every event in one place.
 */
package com.obrerio.book.utils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public abstract class DownloadRequestCallBack extends RequestCallBack<File> {

	@Override
	public void onCancelled() {
	    refreshListItem();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		refreshListItem();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		// xUtils reports progress repeatedly during a transfer, so refreshListItem runs once per
		// progress report, not just once per download.
		refreshListItem();
	}

	@Override
	public void onStart() {
		refreshListItem();
	}

	@Override
	public void onSuccess(ResponseInfo<File> responseInfo) {
		refreshListItem();
	}
	
	public abstract void refreshListItem();

}
