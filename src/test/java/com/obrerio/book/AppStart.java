package com.obrerio.book;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.bingoogolapple.bgabanner.BGABanner;

/**
 * Starts the app as its host does (README, "Start the app"), prints what the first screen shows
 * and draws it, with the dialogs shown over it, to target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// AppRun.launcher() hands back the home activity as the launcher starts it, so the screen
		// drawn below is the real first screen.
		Activity main = AppRun.launcher();
		final BGABanner banner = (BGABanner) main.findViewById(R.id.banner_splash_pager);
		// The banner has no pages until the server's list of ads arrives. Its tips being filled is
		// the sign that the pages exist.
		AppRun.await(() -> banner.getTips() != null && !banner.getTips().isEmpty());
		// the pictures: one is in the memory cache and no page of the banner is still loading
		final ViewGroup pages = banner.getViewPager();
		final ImageLoader images = MyApp.getImageLoader();
		AppRun.await(() -> {
			for (int i = 0; i < pages.getChildCount(); i++) {
				if (images.getLoadingUriForView((ImageView) pages.getChildAt(i)) != null) {
					return false;
				}
			}
			// No page loading is not enough on its own: before any request starts, nothing is
			// loading either. The non-empty cache shows that at least one picture has arrived.
			return !images.getMemoryCache().keys().isEmpty();
		});
		System.out.println(AppRun.screen(main));

		View decor = main.getWindow().getDecorView();
		// The bitmap takes the window's own size, so the PNG matches the laid-out screen pixel for
		// pixel.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// Dialogs are drawn in the order they were shown, each over the last. Dialogs that have
		// since been dismissed stay in this list, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View window = dialog.getWindow().getDecorView();
			if (dialog.isShowing()) {
				// ARGB 0x99000000 is black at alpha 153 of 255, about 60%. It dims everything
				// drawn so far, as the dim behind a dialog does.
				canvas.drawColor(0x99000000);
				canvas.save();
				// Centres the dialog with integer halves. For example, a 480x800 screen and a
				// 400x300 dialog put its corner at (40, 250).
				canvas.translate((decor.getWidth() - window.getWidth()) / 2, (decor.getHeight() - window.getHeight()) / 2);
				window.draw(canvas);
				canvas.restore();
			}
		}
		// FileOutputStream does not create folders, so target/ must exist before the stream is
		// opened.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
