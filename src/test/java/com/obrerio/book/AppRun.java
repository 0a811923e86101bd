package com.obrerio.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * Runs the app as its host does: the stubs/ server on a free local port as the JVM's HTTP proxy,
 * the manifest's permissions granted, activities launched under the manifest's MyApp, and the
 * main looper run while requests come back.
 */
public final class AppRun {

	private static StubServer server;

	private AppRun() {
	}

	/** Starts the stubs/ server once and points plain-http requests at it. */
	public static synchronized StubServer server() throws Exception {
		// One server per JVM, on port 0, which picks a free port.
		if (server == null) {
			server = StubServer.start(0);
		}
		// Reset on every call because answer() redirects the proxy port. These properties cover
		// plain http only.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Grants the manifest's permissions, then creates, starts, resumes and shows the activity. */
	public static <T extends Activity> T launch(Class<T> activity, Intent intent) throws Exception {
		server();
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		// All requested permissions are granted, so runtime permission checks pass.
		shadowOf(app).grantPermissions(permissions);
		// setup() runs create, start, postCreate, resume and makes the activity visible.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Launches the manifest's launcher activity with the intent a home screen sends. */
	public static Activity launcher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest must declare a launcher activity, or the intent is null.
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Runs the main looper, where replies arrive, until the condition holds; false after 20 s. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Posted replies run only when the main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Gives background threads time to finish requests before the next idle.
			Thread.sleep(20);
		}
	}

	/** What the screen shows: the activity's texts, then each dialog shown and the latest toast. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		for (String text : texts(activity.getWindow().getDecorView())) {
			out.append(text).append('\n');
		}
		// getShownDialogs also keeps dismissed dialogs, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView()))).append('\n');
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	/**
	 * The visible texts under a view in order (a hint where a field is empty); each item of a list
	 * or grid, taken from its adapter, is one entry of its texts joined by spaces.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Only the view's own visibility is checked; a hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Items are built fresh from the adapter, so rows scrolled out of view are listed too.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				out.add(String.join(" ", texts(adapter.getView(i, null, (ViewGroup) view))));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// The hint is used only when the text is empty.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Stands in as the HTTP proxy while the app sends: answers its request for the path with the
	 * status and body given (any other request with 404) and returns the body the app sent, then
	 * points the app at the stubs/ server again.
	 */
	public static String answer(String path, int status, String body, Runnable send) throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			// Must be set before send runs, so that the app's connection goes to this socket.
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			send.run();
			// If no matching request arrives within 20 s, accept throws and the call fails.
			proxy.setSoTimeout(20000);
			while (true) {
				try (Socket client = proxy.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					// Through a proxy the request line carries the full URL. Any request whose
					// line contains path as a substring counts as asked.
					boolean asked = in.readLine().contains(path);
					int length = 0;
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						if (line.toLowerCase().startsWith("content-length:")) {
							// 15 is the length of "content-length:".
							length = Integer.parseInt(line.substring(15).trim());
						}
					}
					char[] sent = new char[length];
					for (int read = 0; read < length; read += in.read(sent, read, length - read)) {
					}
					byte[] reply = (asked ? body : "").getBytes(StandardCharsets.UTF_8);
					// Connection: close stops the client from reusing the socket, so each request
					// arrives on a new accept.
					client.getOutputStream().write(("HTTP/1.1 " + (asked ? status : 404) + " X\r\nContent-Length: "
							+ reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					client.getOutputStream().write(reply);
					// Other requests are answered with 404 and the loop waits for the next one.
					if (asked) {
						return new String(sent);
					}
				}
			}
		} finally {
			server();
		}
	}

	/** Takes the intent the activity started last, checks it names the class, and launches it. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		// getNextStartedActivity consumes the intent, so a second call does not return it again.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + intent + ", not " + expected.getName());
		}
		return launch(expected, intent);
	}

	/** Hands the result a finished activity set back to the activity that started it for a result. */
	public static void returnResult(Activity caller, Activity finished) {
		// finished's intent must be the one caller started for a result; that match supplies the
		// request code for onActivityResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}
}
