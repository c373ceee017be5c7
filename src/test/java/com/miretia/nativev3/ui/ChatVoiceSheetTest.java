/*
 * Checks that a voice hold released at once is dropped. After granting the microphone permission
 * and feature, the test opens the voice sheet from the chat's attachment sheet and presses and
 * releases its hold button. It then expects the too-short toast, no media send row and no
 * send_message.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class ChatVoiceSheetTest {
	/**
	 * Sends a touch at (10, 10) with matching down and event times straight to the view, without
	 * going through the window.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void holdTooShortIsNotSent() throws Exception {
		TestServer.INSTANCE.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "说句话")));
		ScreenDriver screen = ScreenDriver.start();
		// Permission and microphone feature are both granted before the sheet opens, so the hold
		// reaches the recording state shown by the 0-second status line.
		shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(screen.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		screen.shows("说句话");
		screen.tapDescribed("聊天附件");
		screen.tap("语音消息");
		View hold = ScreenDriver.containing(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "按住 说话");
		touch(hold, MotionEvent.ACTION_DOWN);
		// Recording has started and shows 0 seconds with the release and slide-up hints.
		screen.shows("0秒 · 松开发送，上滑取消");
		touch(hold, MotionEvent.ACTION_UP);
		// Released at 0 seconds, the recording is discarded with this toast.
		screen.until(() -> "录音太短，未发送，请重新录制".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.runtime.mediaSends.rows("private", 1002).isEmpty());
		assertEquals(0, ScreenDriver.count("send_message"));
	}
}
