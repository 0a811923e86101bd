/*
 * Shows the settings screen defined by the settings XML and also holds static helpers that reader
 * screens call. getPreferences copies stored values into static fields and into Globle.HOST, and
 * on first launch it also writes a default server address. applyReaderOptions calls
 * getPreferences, so keepScreenOn and volumeKeyStep then read current values; calling them without
 * a prior load leaves them using the field defaults. Clicks on the about, server and clear-cache
 * entries start other screens, open a server dialog that writes to the default SharedPreferences
 * and Globle.HOST, or run an AsyncTask that empties the image caches.
 */
package com.obrerio.book.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

public class SeetingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	/**
	 * These static defaults match the fallbacks in getPreferences, so behaviour is the same before
	 * and after a load on a fresh install.
	 */
	public static boolean isShow_status_bar = false;
	public static boolean isShow_volume_key = true;
	public static boolean isShow_synchronization = true;
	public static boolean isShow_readposition = true;
	/**
	 * Minutes as a string, because ListPreference stores strings; keepScreenOn parses it.
	 */
	public static String screen_close_time = "2";
	/**
	 * Main-looper handler created on first use and shared by all windows; each window is the token
	 * for its own pending timeout.
	 */
	private static Handler screenHandler;

	private CheckBoxPreference status_bar;
	private CheckBoxPreference volume_key;
	private CheckBoxPreference synchronization;
	private ListPreference lispre;
	private CheckBoxPreference readposition;
	private Preference clear_cache;
	private Preference feedback;
	private Preference about;
	private Preference change_server;
	private TextView title;
	private TextView exit;
	private MyApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.seeting);

		app = (MyApp) getApplication();
		app.addActivity(this);
		// Each key passed to findPreference must match a key in the settings XML, or the result is
		// null and setting the listener on it fails.
		lispre = (ListPreference) findPreference("screen_close_time");
		title = (TextView) findViewById(R.id.tv);
		title.setText("设置");
		exit = (TextView) findViewById(R.id.tv_left);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		status_bar = (CheckBoxPreference) findPreference("status_bar");
		volume_key = (CheckBoxPreference) findPreference("volume_key");
		synchronization = (CheckBoxPreference) findPreference("synchronization");
		readposition = (CheckBoxPreference) findPreference("readposition");
		clear_cache = findPreference("clear_cache");
		feedback = findPreference("feedback");
		about = findPreference("about");
		change_server = findPreference("change_server");
		feedback.setOnPreferenceClickListener(this);
		about.setOnPreferenceClickListener(this);
		change_server.setOnPreferenceClickListener(this);
		clear_cache.setOnPreferenceClickListener(this);
		about.setSummary(getString(R.string.app_name) + " v" + MyApp.getApp().getVersionName());

		// Shows the stored server address, or the built-in address if none has been saved yet.
		change_server.setSummary(change_server.getSharedPreferences()
				.getString("change_server", "http://www.bookserver.example/bookapi"));

		// 移除不想显示的选项
		((PreferenceGroup) findPreference("read"))
				.removePreference(synchronization);
		((PreferenceGroup) findPreference("read"))
				.removePreference(readposition);
		((PreferenceGroup) findPreference("other"))
				.removePreference(change_server);
		((PreferenceGroup) findPreference("other")).removePreference(feedback);
	}

	private void test(final String oldServer, final String newServer) {
	}

	@Override
	public void finish() {
		super.finish();
		// Applied on every close, including the title-bar exit button.
		overridePendingTransition(R.animator.right_in, R.animator.right_out);
	}

	public static void getPreferences(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		isShow_status_bar = preferences.getBoolean("status_bar", false);
		isShow_volume_key = preferences.getBoolean("volume_key", true);
		screen_close_time = preferences.getString("screen_close_time", "2");
		// FIRST_LAUNCH_TAG defaults to 0, so the block below runs once and then the tag is set to
		// 1.
		int launch = SharedPreferencesUtil.getPrefInt(context,
				Globle.FIRST_LAUNCH_TAG, 0);
		// 首次启动时写入默认服务器地址
		if (launch == 0) {
			// commit writes synchronously, so the read of change_server below already sees the
			// address with Globle.SPLICE_API added.
			PreferenceManager
					.getDefaultSharedPreferences(context)
					.edit()
					.putString("change_server",
							"http://www.bookserver.example/bookapi"
									+ Globle.SPLICE_API).commit();
			SharedPreferencesUtil.setPrefInt(context,
					Globle.FIRST_LAUNCH_TAG, launch + 1);
		}
		Globle.HOST = preferences
				.getString("change_server", "http://www.bookserver.example/bookapi");
	}

	/**
	 * Applies the reader options to a reader before it sets its content: reloads the settings and
	 * shows the reader full screen unless the status bar is to show.
	 */
	public static void applyReaderOptions(Activity reader) {
		// Refreshes the static fields so the later checks here and in keepScreenOn and
		// volumeKeyStep use stored values.
		getPreferences(reader);
		if (!isShow_status_bar) {
			reader.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Keeps a reader's screen on until the set screen-off time has passed since its last action.
	 */
	public static void keepScreenOn(final Window window) {
		if (screenHandler == null) screenHandler = new Handler(Looper.getMainLooper());
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Removing the window's pending runnable before posting a new one restarts the countdown
		// at each action, so the flag clears only after a full idle period.
		screenHandler.removeCallbacksAndMessages(window);
		screenHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}, window, SystemClock.uptimeMillis() + Integer.parseInt(screen_close_time) * 60000L);
	}

	/**
	 * The pages a key turns in a reader: volume down the next, volume up the one before, when the
	 * volume keys turn pages; 0 otherwise.
	 */
	public static int volumeKeyStep(int keyCode) {
		if (!isShow_volume_key) return 0;
		return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : keyCode == KeyEvent.KEYCODE_VOLUME_UP ? -1 : 0;
	}

	@Override
	protected void onDestroy() {
		// Matches the addActivity in onCreate, so the application's activity list drops this
		// screen.
		app.removeActivity(this);
		super.onDestroy();
	}

	public boolean onPreferenceClick(final Preference preference) {
		if (preference.getKey().equals("feedback")) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (preference.getKey().equals("about")) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (preference.getKey().equals("change_server")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The title warns about logout only when someone is logged in by a mode other than
			// Globle.LOGIN_IP.
			builder.setTitle(MyApp.getLoginbean() != null && MyApp.getLoginbean().getLoginMode() != Globle.LOGIN_IP ? "更改服务器地址将会注销当前账号!"
							: "更换服务器地址");
			final EditText edit = new EditText(this);
			edit.setText(preference.getSummary());
			builder.setView(edit);
			// Captured when the dialog is built, before any edit, so it holds the address shown in
			// the summary.
			final String oldServer = edit.getText().toString().trim();
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The trimmed text is saved as is to the summary, the stored preference and
					// Globle.HOST, so requests made after this use the new address.
					String newServer = edit.getText().toString().trim();
					preference.setSummary(newServer);
					preference.setDefaultValue(newServer);
					PreferenceManager.getDefaultSharedPreferences(SeetingActivity.this)
							.edit().putString("change_server", newServer)
							.commit();
					Globle.HOST = newServer;
					test(oldServer, Globle.HOST);
				}
			});
			// The negative button does not dismiss without action: it restores the built-in
			// address in all three places.
			builder.setNegativeButton("恢复默认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preference.setSummary("http://www.bookserver.example/bookapi");
					preference
							.setDefaultValue("http://www.bookserver.example/bookapi");
					PreferenceManager
							.getDefaultSharedPreferences(SeetingActivity.this)
							.edit()
							.putString("change_server",
									"http://www.bookserver.example/bookapi").commit();
					Globle.HOST = "http://www.bookserver.example/bookapi";
					test(oldServer, Globle.HOST);
				}
			});
			try {
				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (preference.getKey().equals("clear_cache")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("是否清空缓存");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					MyAsyncTask task = new MyAsyncTask();
					task.execute();
				}
			});
			builder.setNegativeButton("取消", null);
			AlertDialog dialog = builder.create();
			dialog.show();

		}

		// Runs after every click, so the slide animation applies to the activity started just
		// before it.
		overridePendingTransition(R.animator.push_left_in,
				R.animator.push_left_out);
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}

	/**
	 * The progress dialog shows on the UI thread before work starts, both caches are cleared on a
	 * background thread, and the dialog closes when the work ends.
	 */
	class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(SeetingActivity.this);

		@Override
		protected Void doInBackground(Void... params) {
			MyApp.getImageLoader().clearMemoryCache();
			MyApp.getImageLoader().clearDiskCache();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("清理中...");
			dialog.show();
		}

	}
}
