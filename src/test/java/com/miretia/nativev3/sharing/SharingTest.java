/*
 * Checks two outward shares through content providers. The group invite card goes out as a PNG
 * inside a chooser wrapping ACTION_SEND, and the chat camera gets a writable file URI for the
 * camera app. TestServer answers the invitation request with canned JSON. Native graphics mode
 * makes the card really drawn, so the PNG decodes into a bitmap.
 */
package com.miretia.nativev3.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.InviteCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
	@Test
	public void sharesTheGroupInviteCardImageToAnotherApp() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// The canned group invitation supplies the code G-ABC123 that the page must show before
		// sharing.
		TestServer.INSTANCE.on("api_invitation_v1.php group", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"code\":\"G-ABC123\","
				+ "\"name\":\"读书会\",\"join_mode\":\"free\",\"can_manage\":false}}");
		screen.activity.show(InviteCodeFragment.group(77), true);
		screen.shows("G-ABC123");
		screen.tap("分享二维码图片");
		// Polls because the chooser is started some time after the tap rather than during it.
		screen.until(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.miretia.reai3.channelshare", image.getAuthority());
		// The URI is also in ClipData, which lets the platform carry URI read grants to the
		// receiving app.
		assertEquals(image, send.getClipData().getItemAt(0).getUri());
		// The provider answers a query with display name and size. The display name locates the
		// file under the cache's channel_share folder.
		try (Cursor file = screen.activity.getContentResolver().query(image, null, null, null, null)) {
			assertTrue(file.moveToFirst());
			String name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
			byte[] png = Files.readAllBytes(new File(screen.activity.getCacheDir(), "channel_share/" + name).toPath());
			assertNotNull("the shared file is a readable image", BitmapFactory.decodeByteArray(png, 0, png.length));
		}
	}

	@Test
	public void aChatPhotoIsTakenIntoTheCaptureProvidersFile() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// Camera permission is granted first, so tapping to take a photo starts the capture
		// intent.
		shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Bundle chat = new Bundle();
		chat.putString("conv_type", "private");
		chat.putString("target_id", "1002");
		screen.open("chat-attachment", chat).tap("拍摄");
		Intent camera = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.miretia.reai3.chatcapture", output.getAuthority());
		// The output file already exists in the cache before the camera app runs.
		assertTrue(new File(screen.activity.getCacheDir(), "chat_camera/" + output.getLastPathSegment()).isFile());
		// The write grant lets the camera app write into the provider's file.
		assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
	}
}
