/*
 * Checks the settings screen under Robolectric. Preferences are tapped through the settings list's
 * adapter rows, and their effects are read back from the default shared preferences,
 * SeetingActivity's static fields, the image loader's memory cache and Globle.HOST. The server
 * address test takes the change_server preference by reflection and passes it to the activity's
 * own click listener. Dialog buttons are pressed, and the main looper is idled or the test waits,
 * before any result is read.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeetingActivityTest {

	/** 个人中心→设置：阅读选项存入设置并由getPreferences读出；清空图片缓存；关于打开关于页 */
	@Test
	public void readerOptionsAreKeptTheImageCacheIsClearedAndAboutOpens() throws Exception {
		// Position 2 of the person centre's list is the row that opens the settings screen.
		PersonCenterActivity centre = AppRun.launch(PersonCenterActivity.class, new Intent());
		((ListView) centre.findViewById(R.id.lv)).performItemClick(null, 2, 2);
		SeetingActivity settings = AppRun.next(centre, SeetingActivity.class);
		assertEquals("电子书 v1.0", settings.findPreference("about").getSummary());

		// The tap toggles the checkbox preference, which is stored at once; getPreferences then
		// copies the stored value into the static isShow_status_bar.
		click(settings, "status_bar");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("status_bar", false));
		SeetingActivity.getPreferences(settings);
		assertTrue(SeetingActivity.isShow_status_bar);

		// A 4 by 4 bitmap in the memory cache gives the clear something to remove, so an empty key
		// set afterwards shows the clear ran.
		MyApp.getImageLoader().getMemoryCache().put("cover", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		click(settings, "clear_cache");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains("是否清空缓存"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clear may finish after the click returns, so the test waits for it rather than
		// checking at once.
		assertTrue(AppRun.await(() -> MyApp.getImageLoader().getMemoryCache().keys().isEmpty()));

		click(settings, "about");
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** 服务器地址对话框（设置页已把这一项移出列表，由它的监听直接打开）：新地址即成为Globle.HOST，恢复默认回到默认地址 */
	@Test
	public void theServerAddressDialogSetsTheHost() throws Exception {
		SeetingActivity settings = AppRun.launch(SeetingActivity.class, new Intent());
		// change_server is a private field; reflection gets the Preference object the activity
		// holds, since the list has no row for it.
		Field field = SeetingActivity.class.getDeclaredField("change_server");
		field.setAccessible(true);
		Preference server = (Preference) field.get(settings);
		// The address of the local test server, given a trailing slash like the dialog's default.
		String mine = "http://127.0.0.1:" + AppRun.server().port() + "/bookapi/api/";

		settings.onPreferenceClick(server);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// findEdit locates the dialog's text field without needing its id.
		EditText address = findEdit(dialog.getWindow().getDecorView());
		assertEquals("http://www.bookserver.example/bookapi/api/", address.getText().toString());
		address.setText(mine);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the button queued before HOST and the stored
		// preference are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mine, Globle.HOST);
		assertEquals(mine, PreferenceManager.getDefaultSharedPreferences(settings).getString("change_server", null));

		settings.onPreferenceClick(server);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.bookserver.example/bookapi", Globle.HOST);
	}

	/** Clicks a preference's row in the settings list, as a tap does. */
	private static void click(SeetingActivity settings, String key) throws InterruptedException {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		// The list's adapter may be set after launch, so the helper waits for it before searching
		// the rows.
		assertTrue(AppRun.await(() -> list.getAdapter() != null));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the Preference object, not by key; a key with no
			// row fails the test with its name.
			if (adapter.getItem(i) == preference) {
				// The row's own view, with its position as the id, is passed so the list's click
				// listener gets the same arguments a tap gives.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/**
	 * Depth-first search of the view tree, returning the first EditText in child order, or null
	 * when there is none.
	 */
	private static EditText findEdit(android.view.View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
