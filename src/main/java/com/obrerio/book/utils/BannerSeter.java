/*
 * Fills the home banner from the server for the logged-in user's library, and opens
 * BannerDetailActivity for a tapped item. bannerPinst records which library the last request was
 * for. resume asks again only when the current library differs from it, and a failed request
 * clears it so that the next resume or connectivity change retries. The owner calls
 * registBroadcast and unregisterReceiver as a pair.
 */
package com.obrerio.book.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.activity.BannerDetailActivity;
import com.obrerio.book.bean.LoginBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.bingoogolapple.bgabanner.BGABanner;

/**
 * 首页广告栏。
 * 请求Banner：{"pinstruid":"<登录用户的pinstid或空>"}，
 * 返回：{"code":1,"BannerList":[{"ruid":"..","titlename":"..","pic":"<图片地址>"}]}，
 * 点击广告进入BannerDetailActivity查看其中的图书
 */
public class BannerSeter {

	private Context context;
	private BGABanner banner;
	/**
	 * 已请求广告的图书馆，切换图书馆或请求失败后重新请求
	 */
	private String bannerPinst;
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 网络恢复时补上没有取到的广告
			if (!isInitialStickyBroadcast()) {
				// The sticky broadcast delivered at registration is skipped, so registering alone
				// sends no request.
				resume();
			}
		}
	};

	public BannerSeter(Context context, BGABanner banner) {
		this.context = context;
		this.banner = banner;
	}

	public void registBroadcast() {
		context.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(netReceiver);
	}

	/**
	 * 取到广告之前显示的图片
	 */
	public void setDefaultView() {
		banner.setData(R.drawable.loading);
	}

	public void firstLaunch() {
		getBanners();
	}

	public void resume() {
		// With no login the id is the empty string, so a first request made with no user is not
		// repeated. The null left after a failure never equals it, so that request is retried.
		if (!getPinstId().equals(bannerPinst)) {
			getBanners();
		}
	}

	private String getPinstId() {
		LoginBean loginbean = MyApp.getLoginbean();
		// Never returns null, which resume relies on for its equals call.
		return loginbean == null || loginbean.getPinstId() == null ? "" : loginbean.getPinstId();
	}

	private void getBanners() {
		// When offline, nothing is recorded, so bannerPinst stays null on a first launch and the
		// next resume or reconnection asks again.
		if (!NetUtils.isNetCanUse(context)) {
			return;
		}
		// Recorded before the reply arrives, so resumes made during the request do not send it
		// again.
		bannerPinst = getPinstId();
		String json = "{\"pinstruid\":\"" + bannerPinst + "\"}";
		HttpUtil.getDataFromServer(Globle.Banner, HttpRequest.HttpMethod.POST, json, context,
				new HttpUtil.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result, String resultJson) {
						JSONArray array = result.optJSONArray("BannerList");
						// An empty or missing list keeps the loading image and leaves bannerPinst
						// set, so no retry follows.
						if (array == null || array.length() == 0) {
							return;
						}
						List<JSONObject> banners = new ArrayList<JSONObject>();
						List<String> tips = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							banners.add(array.optJSONObject(i));
							// Titles become the banner captions, in the same order as the items.
							tips.add(array.optJSONObject(i).optString("titlename"));
						}
						showBanners(banners, tips);
					}

					@Override
					public void onFailure(String error) {
						// Cleared so that the next resume sees a mismatch and asks again.
						bannerPinst = null;
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						// Repeats the request, reading the library id afresh from the current
						// login.
						getBanners();
					}
				});
	}

	private void showBanners(List<JSONObject> banners, List<String> tips) {
		banner.setAdapter(new BGABanner.Adapter<ImageView, JSONObject>() {
			@Override
			public void fillBannerItem(BGABanner banner, ImageView itemView, JSONObject model, int position) {
				// Each item's pic address is loaded into its image view by the app's shared image
				// loader.
				MyApp.getImageLoader().displayImage(model.optString("pic"), itemView, MyApp.getOptions());
			}
		});
		banner.setDelegate(new BGABanner.Delegate<ImageView, JSONObject>() {
			@Override
			public void onBannerItemClick(BGABanner banner, ImageView itemView, JSONObject model, int position) {
				Intent intent = new Intent(context, BannerDetailActivity.class);
				intent.putExtra("ruid", model.optString("ruid"));
				intent.putExtra("titlename", model.optString("titlename"));
				context.startActivity(intent);
			}
		});
		// Replaces the loading image set by setDefaultView.
		banner.setData(banners, tips);
	}
}
