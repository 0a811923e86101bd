/*
 * Drives the About screen from the personal centre under Robolectric and follows an update from
 * the check to the download. The stub server's catalogue is raised to versionCode 2 so the check
 * finds a newer version, the prompt is confirmed, and the service that the confirmation starts is
 * captured. UpdateService then runs with that intent. The test expects an error toast, a non-empty
 * book.apk and no activity started to install it.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.Service.UpdateService;
import com.obrerio.book.utils.MyApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * 个人中心→关于：显示版本；服务器的版本文件有更新的版本时提示更新，UpdateService下载安装包，
	 * 包不是用本应用的密钥签名的，因此不安装
	 */
	@Test
	public void aNewerVersionIsDownloadedAndRefusedWithoutTheAppsSignature() throws Exception {
		// Item 0 of the centre's list opens AboutActivity; AppRun.next returns the activity that
		// click started.
		PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, new Intent());
		((ListView) centre.findViewById(R.id.lv)).performItemClick(null, 0, 0);
		AboutActivity about = AppRun.next(centre, AboutActivity.class);
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.viresion)).getText().toString());

		JSONObject update = AccountRun.data().getJSONObject("update");
		// The catalogue is the live object the server answers from, so the next request sees this
		// change; the finally block sets versionCode back to 1 so later tests see no update.
		update.put("versionCode", 2);
		Intent start;
		try {
			about.findViewById(R.id.check_new_version).performClick();
			assertTrue(AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the button click posted before the started
			// service is read.
			shadowOf(Looper.getMainLooper()).idle();
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} finally {
			update.put("versionCode", 1);
		}
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("http://www.bookplatform.example/basedata/android_client/book.apk", start.getStringExtra("url"));

		// Robolectric only records a started service, so the service is built and given the
		// captured intent here to make the download actually run.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		assertTrue(AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("下载过程发生错误!", ShadowToast.getTextOfLatestToast());
		// The apk has content even though the toast reports an error, so the file itself was
		// fetched before the install was refused.
		assertTrue(new File(MyApp.getMyNewAppPath(), "book.apk").length() > 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
