/*
 * A Robolectric test of the first screen after launch. It waits for the two asynchronous results,
 * the banner tips and the update check's log line, and then checks the notice dialog, the banner
 * titles, the six grid labels, and that no update is offered. Last it taps the first banner and
 * checks that the detail screen is started with that banner's id.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.bingoogolapple.bgabanner.BGABanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * 启动后首页显示提示框、服务器返回的广告和六个功能格子，并按服务器上的版本文件检查更新
	 */
	@Test
	public void theFirstScreenShowsTheNoticeBannersAndGridAndChecksForUpdates() throws Exception {
		Activity main = AppRun.launcher();
		assertTrue(main instanceof MainActivity);
		final BGABanner banner = (BGABanner) main.findViewById(R.id.banner_splash_pager);
		// Both the banners and the update check arrive asynchronously, so the test polls until the
		// tips are filled and a MainActivity log line exists.
		assertTrue(AppRun.await(() -> banner.getTips() != null && !banner.getTips().isEmpty() && updateResult() != null));

		String screen = AppRun.screen(main);
		// The notice dialog must be on screen, with its title 提示 and its two buttons, 取消 and 加入.
		assertTrue(screen, screen.contains("dialog: 提示 | "));
		assertTrue(screen, screen.contains(" | 取消 | 加入\n"));
		// 未登录时只有面向所有图书馆的广告
		assertEquals(Arrays.asList("新书速递", "文学经典"), banner.getTips());
		assertTrue(screen, screen.contains("新书速递\n"));
		assertEquals(Arrays.asList("电子书 新书借阅 轻松悦读", "移动图书馆 馆藏查询 在线续借", "报纸 掌上读报 时事速递",
				"期刊 畅销期刊 博览天下", "帮助 常见问题解答", "其他"), AppRun.texts(main.findViewById(R.id.gridView)));
		// 服务器上的版本与安装的相同，不提示更新
		assertFalse(screen, screen.contains("发现新版本"));
		assertEquals("已是最新版本", updateResult());

		// The first banner image opens BannerDetailActivity, with the banner's id passed in the
		// "ruid" extra.
		banner.getItemImageView(0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(BannerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("bn1", detail.getStringExtra("ruid"));
	}

	/** What MainActivity's update check logs when it ends without offering an update. */
	private static String updateResult() {
		// Returns the message of the first log entry whose tag contains "MainActivity", or null
		// while there is none, which is what lets the await above poll it.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.contains("MainActivity")) {
				return item.msg;
			}
		}
		return null;
	}
}
