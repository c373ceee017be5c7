/*
 * Tests sending a picked photo in the chat with 1002, including the upload to the chat media
 * endpoint, its receipt, send_message with the uploaded URL and the own_im_receipt readback.
 * sendPhoto registers the stub replies and installs an image send factory whose upload client is
 * enabled. It then opens the chat and goes through the attachment sheet, the document picker and
 * the preview's send button. The first two tests watch the chat's single media send row; the last
 * calls mediaSends.submit directly twice with one key.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.im.ChatMediaUploadClient;

import java.util.List;
import java.util.Map;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp", shadows = {DeviceShadows.ImageBytes.class, DeviceShadows.Directories.class})
public class ChatMediaSendsTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	// The uploaded file's URL, ending in 64 hex characters.
	private static final String URL = "https://app.example/uploads/community/cv3_" + "c".repeat(64) + ".jpg";

	/** The upload endpoint's receipt for what was uploaded, as a jpeg of 64x48. */
	private static String receipt(Map<String, String> upload) {
		// Removes every non-digit from the file field, so a value such as "x(1234)" gives a byte
		// size of "1234".
		String size = upload.get("file").replaceAll("\\D", "");
		// The receipt echoes the request's client_request_id and file.sha256, so it describes
		// exactly the bytes that were uploaded.
		return "{\"success\":true,\"url\":\"" + URL + "\",\"data\":{\"category\":\"chat_v3\",\"namespace\":\"chat_v3_upload\",\"receipt_id\":\"" + "d".repeat(64)
				+ "\",\"owner_uid\":\"1001\",\"client_request_id\":\"" + upload.get("client_request_id") + "\",\"raw_sha256\":\"" + upload.get("file.sha256")
				+ "\",\"byte_size\":" + size + ",\"msg_type\":\"image\",\"mime\":\"image/jpeg\",\"duration_ms\":0,\"width\":64,\"height\":48,"
				+ "\"validation_basis\":\"real_pillow_decode\",\"url\":\"" + URL + "\",\"created_at\":1767225600,\"upload_complete\":true,"
				+ "\"im_send_or_ack_performed\":false,\"public_url_is_private_acl\":false,\"original_bytes_preserved\":true}}";
	}

	/** own_im_receipt finding the image message 103 sent with this client id. */
	private static String readback(Map<String, String> query) {
		// The readback echoes the queried client_msg_id and reports content_sha256 as the SHA-256
		// hex of the URL's UTF-8 bytes, matching the URL sent as content.
		return "{\"success\":true,\"data\":{\"read_only\":true,\"read_mark_updated\":false,\"provider\":\"miretia-newim-v1\",\"conv_type\":\"private\","
				+ "\"target_id\":\"1002\",\"conv_id\":\"p_1002\",\"visibility\":\"original_session_delete_and_group_15day_window\",\"found\":true,"
				+ "\"absence_proves_unsent\":false,\"resend_performed\":false,\"message\":{\"id\":\"103\",\"sender_id\":\"1001\",\"client_msg_id\":\""
				+ query.get("client_msg_id") + "\",\"status_raw\":\"normal\",\"msg_type\":\"image\",\"content_sha256\":\"" + ByteString.encodeUtf8(URL).sha256().hex()
				+ "\",\"created_at\":\"2026-01-02 10:01:00\"}}}";
	}

	/** In the chat with 1002 a photo is picked from the attachment sheet and sent from its preview. */
	private static ScreenDriver sendPhoto() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "发张照片看看")));
		SERVER.on("api_chat_media_upload_v3.php", ChatMediaSendsTest::receipt);
		SERVER.on("api_account_v3.php own_im_receipt", ChatMediaSendsTest::readback);
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enableMessageReadsAfterVerification();
		// The factory receives sessions, http client and main handler, and returns an upload
		// client that is already enabled.
		ImageSendBindings.install(screen.runtime, new ImageSendFactory((sessions, http, main) -> {
			ChatMediaUploadClient upload = new ChatMediaUploadClient(sessions, http, main);
			upload.enableAfterVerification();
			return upload;
		}));
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		screen.shows("发张照片看看");
		screen.tapDescribed("聊天附件");
		screen.tap("图片");
		// The image button must launch ACTION_OPEN_DOCUMENT; pick answers it with the given uri
		// and photo bytes.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, screen.pick("content://media.example/photo/7", ScreenDriver.photo()).getAction());
		screen.shows("发送图片");
		// The preview's send button is only tapped once it becomes enabled.
		screen.until(() -> screen.containing("发送图片").isEnabled());
		screen.tap("发送图片");
		screen.shows("输入消息");
		return screen;
	}

	private static ChatMediaSends.Row sending(ScreenDriver screen) {
		List<ChatMediaSends.Row> rows = screen.runtime.mediaSends.rows("private", 1002);
		// Null unless exactly one row exists, so callers keep polling while there is none.
		return rows.size() == 1 ? rows.get(0) : null;
	}

	@Test
	public void imagePickedInTheChatIsUploadedAndSentWithItsReference() throws Exception {
		SERVER.on("api_new_im.php send_message", "{\"success\":true,\"data\":{\"msg_id\":\"103\"}}");
		ScreenDriver screen = sendPhoto();
		screen.until(() -> sending(screen) != null && sending(screen).complete && screen.described("已发送") != null);
		// After completion the row is labelled sent and carries the server's message id 103.
		assertEquals("已发送|103", sending(screen).label + "|" + sending(screen).remoteId);
		Map<String, String> sent = ScreenDriver.sent("send_message");
		assertEquals(URL + "|image|private|1002", sent.get("content") + "|" + sent.get("msg_type") + "|" + sent.get("conv_type") + "|" + sent.get("target_id"));
		assertEquals("image", ScreenDriver.sentTo("api_chat_media_upload_v3.php").get("msg_type"));
	}

	@Test
	public void refusedImageMessageIsResentFromItsRow() throws Exception {
		// Refuses while exactly one send_message has been recorded and accepts afterwards, so only
		// the first attempt fails.
		SERVER.on("api_new_im.php send_message", fields -> ScreenDriver.count("send_message") == 1 ? "{\"success\":false,\"msg\":\"对方已设置拒收\"}"
				: "{\"success\":true,\"data\":{\"msg_id\":\"103\"}}");
		ScreenDriver screen = sendPhoto();
		screen.until(() -> sending(screen) != null && sending(screen).retryable);
		assertEquals("附件发送失败", sending(screen).label);
		screen.tapDescribed("附件发送失败");
		screen.choose("重试发送");
		screen.until(() -> sending(screen).complete);
		// The resend issued a second send_message but reused the single upload.
		assertEquals(2, ScreenDriver.count("send_message"));
		assertEquals(1, ScreenDriver.count("api_chat_media_upload_v3.php"));
	}

	@Test
	public void secondSubmitOfAKeyBeingArmedGetsItsContinuation() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// Key made of the prefix and 32 'a' characters.
		String key = "native3_chat_" + "a".repeat(32);
		int[] continued = {0};
		screen.runtime.mediaSends.submit("private", 1002, "image", key, () -> continued[0]++);
		screen.runtime.mediaSends.submit("private", 1002, "image", key, () -> continued[0]++);
		// Both submits of the same key run their continuation, so the counter reaches 2.
		screen.until(() -> continued[0] == 2);
	}
}
