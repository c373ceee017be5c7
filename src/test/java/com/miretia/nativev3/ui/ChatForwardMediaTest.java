/*
 * Forwards an image message into another chat through ChatMessageForward and checks that it
 * becomes a single image row in the target chat's media send queue. The stub server serves the
 * photo bytes and a roster holding chat 1003. own_im_states vouches for message 104 with the
 * photo's byte length and the url's hash. The forward's media client downloads through an OkHttp
 * client that uses the test server as its interceptor, so the attachment fetch never leaves the
 * test.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.sha;
import static com.miretia.nativev3.HistoryPages.states;
import static org.junit.Assert.assertEquals;


import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.session.SessionManager;


import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp", shadows = {DeviceShadows.ImageBytes.class, DeviceShadows.Directories.class})
public class ChatForwardMediaTest {
	@Test
	public void forwardedPhotoIsQueuedAsAnImageSendInTheTargetChat() throws Exception {
		String url = "https://media.sample-host.example/uploads/chat/p7.jpg";
		byte[] photo = ScreenDriver.photo();
		TestServer server = TestServer.INSTANCE;
		server.file("uploads/chat/p7.jpg", photo);
		server.on("api_new_im.php get_roster", "{\"success\":true,\"data\":{\"sessions\":[{\"type\":\"private\",\"id\":1003,\"name\":\"小林\"}]}}");
		// The byte size and hash reported here must equal the ones the ImageMessageSource below
		// carries, or the forward would not be vouched for.
		server.on("api_account_v3.php own_im_states", states("1001", "1002", "104", "1002", "1001", "image", Integer.toString(photo.length), sha(url)));
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enableMessageStatesAfterVerification();
		SessionManager.Capture owner = screen.runtime.sessions.capture();
		// The source is tied to the captured session generation, so it belongs to the signed-in
		// owner 1001.
		ImageMessageSource image = ImageMessageSource.selectOriginal("1001", owner.stamp.generation, "private", "1002", "104", "1002", "1001", "image",
				url, null, 0, Integer.toString(photo.length), "normal", "2026-01-02 10:00:00", "ab".repeat(32), "image", sha(url));
		// as the image viewer's 转发 does, with the attachment download going to the test server
		new ChatMessageForward(screen.activity, owner, new ChatMessageForward.Source("private", 1002, null, image, null), () -> true, () -> { },
				new ChatForwardMedia(new OkHttpClient.Builder().addInterceptor(server).build())).show();
		screen.shows("小林");
		screen.tap("小林");
		screen.confirm();
		// Polls until exactly one send row exists for chat 1003.
		screen.until(() -> screen.runtime.mediaSends.rows("private", 1003).size() == 1);
		assertEquals("image", screen.runtime.mediaSends.rows("private", 1003).get(0).kind);
	}
}
