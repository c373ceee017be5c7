/*
 * Checks the settings pages. Turning off chat message alerts must persist for the next sign-in of
 * the same account. Clearing the cache must first report its size and, once confirmed, delete
 * every file and folder in it.
 */
package com.miretia.nativev3.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class SettingsPagesTest {
	@Test
	public void messageAlertsOffIsKept() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("notification-settings", new Bundle());
		Screens.untilShown(activity, "聊天消息提醒");
		Switch alerts = (Switch) Screens.find(activity.getWindow().getDecorView(), "聊天消息提醒", false);
		// Alerts start switched on for a fresh account.
		assertTrue(alerts.isChecked());
		alerts.performClick();
		// The next sign-in of the same account reads the stored choice.
		MainActivity next = Screens.start("1001");
		next.openDetail("notification-settings", new Bundle());
		Screens.untilShown(next, "聊天消息提醒");
		assertFalse(((Switch) Screens.find(next.getWindow().getDecorView(), "聊天消息提醒", false)).isChecked());
	}

	@Test
	public void cacheIsClearedAfterConfirming() throws Exception {
		MainActivity activity = Screens.start("1001");
		File nested = new File(activity.getCacheDir(), "thumbs/a");
		assertTrue(nested.mkdirs());
		// 1536 bytes plus the 512 written below make 2048 bytes, which the page is expected to
		// show as 2.0 KB.
		Files.write(new File(nested, "one.jpg").toPath(), new byte[1536]);
		Files.write(new File(activity.getCacheDir(), "two.tmp").toPath(), new byte[512]);
		activity.openDetail("cache-settings", new Bundle());
		Screens.untilShown(activity, "2.0 KB");
		View root = activity.getWindow().getDecorView();
		Screens.tap(root, "核对可清理项");
		Screens.untilShown(activity, "确认清理缓存");
		Screens.tap(root, "确认清理缓存");
		Screens.untilShown(activity, "已清理");
		// Both temporary files are counted as deleted, including the one nested two folders down.
		assertTrue(Screens.text(root).contains("已删除临时文件\n2"));
		// The cache root must be left empty, so the nested thumbs folders are removed too, not
		// just the files.
		assertEquals(0, activity.getCacheDir().list().length);
	}
}
