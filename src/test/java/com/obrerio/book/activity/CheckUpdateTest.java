/*
 * Drives the About screen's version check against the shared account data. The test raises the
 * stored update versionCode by one so the server reports a newer build, then clicks the check
 * button and waits for the offer dialog. It accepts the offer and checks that the started service
 * is UpdateService, with a url built from the data's apk path. The finally block puts the old code
 * back, because AccountRun.data() is shared state that other tests read.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.Service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 关于→检查新版本：服务器上的版本比安装的新时提示，确定后由UpdateService下载安装包
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {

	@Test
	public void aNewerVersionIsOfferedAndItsPackageDownloaded() throws Exception {
		JSONObject update = AccountRun.data().getJSONObject("update");
		int installed = update.getIntValue("versionCode");
		update.put("versionCode", installed + 1);
		try {
			AboutActivity about = AppRun.launch(AboutActivity.class, new Intent());
			about.findViewById(R.id.check_new_version).performClick();
			// The dialog appears only after the check's reply arrives, so the test polls for it
			// instead of reading it at once.
			assertTrue(AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click posted, so the service start is
			// recorded before it is read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
			assertEquals("http://www.bookplatform.example" + update.getString("apk"), service.getStringExtra("url"));
		} finally {
			update.put("versionCode", installed);
		}
	}
}
