/*
 * Checks the voice recording page's recovery paths. A page opened for media owned by a different
 * account only shows a notice and leads back. A page whose draft key has no readable recording
 * offers to record again instead of sending.
 */
package com.miretia.nativev3.ui.details;

import static com.miretia.nativev3.Screens.tap;
import static com.miretia.nativev3.Screens.text;
import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AttachmentRecoveryTest {
	@Test
	public void anotherAccountsPageLeadsBackAndAMissingRecordingToARecord() throws Exception {
		// The activity is built before sign-in, so 1001 becomes the user only after setup.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApplication.signIn(activity.runtime(), "1001");
		Bundle args = new Bundle();
		args.putString("conv_type", "private");
		args.putString("target_id", "1002");
		// The media owner 1002 differs from the signed-in 1001, which must block the recorder and
		// show the changed-login notice.
		args.putString("_media_owner", "1002");
		activity.openDetail("voice-record", args);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("当前登录已变化，请从本人会话重新选择")));
		assertFalse(text(activity.getWindow().getDecorView()).contains("按住录音"));
		tap(activity.getWindow().getDecorView(), "返回");
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("当前登录已变化")));

		// Reuses the same argument bundle, now owned by the signed-in user, and adds a draft key
		// under which nothing was recorded.
		args.putString("_media_owner", "1001");
		args.putString("draft_key", "native3_media_0123456789abcdef0123456789abcdef");
		activity.openDetail("voice-record", args);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("按住录音")));
		// Sending with no readable recording for that draft key must yield the cannot-read message
		// rather than sending.
		tap(activity.getWindow().getDecorView(), "发送这段语音");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("无法读取这段录音，可以重新录制")));
		tap(activity.getWindow().getDecorView(), "重新录制");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("按住录音")));
	}
}
