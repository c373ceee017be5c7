/*
 * Checks saving a moment's photo from the image viewer. The server serves one post with a single
 * jpeg media id, uses the same post JSON for both the feed and detail answers, and returns the
 * photo bytes from the media endpoint. Viewing the image, opening its actions and choosing "保存图片"
 * must write exactly those bytes to the first media store item. Opening the viewer must also have
 * requested the post's detail.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp", shadows = DeviceShadows.ImageBytes.class)
public class MomentsPhotoActionsTest {
	@Test
	public void postPhotoSavedToTheAlbumFromTheViewer() throws Exception {
		// The media id is 32 characters long, and the same post JSON backs both the feed and the
		// detail answers.
		String id = "e".repeat(32), post = "{\"id\":\"501\",\"content\":\"西山\",\"visibility\":\"public\",\"author\":{\"id\":\"7\",\"name\":\"小明\"},"
				+ "\"like_count\":0,\"comment_count\":0,\"likes\":[],\"comments\":[],\"media\":[{\"id\":\"" + id + "\",\"mime\":\"image/jpeg\"}]}";
		byte[] photo = ScreenDriver.photo();
		TestServer server = TestServer.INSTANCE;
		// The bytes are served under the moments media endpoint rather than a file path.
		server.file("api_moments_v3.php media", photo);
		server.on("api_moments_v3.php feed", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"scope\":\"all\",\"author_id\":\"0\",\"has_more\":false,\"items\":[" + post + "]}}");
		server.on("api_moments_v3.php detail", "{\"success\":true,\"data\":" + post + "}");
		ScreenDriver screen = ScreenDriver.start();
		ByteArrayOutputStream album = new ByteArrayOutputStream();
		// Registered before the feed opens, so the first image insert writes into album.
		shadowOf(screen.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
		screen.activity.show(MomentsFragment.feed(), true);
		screen.shows("西山");
		screen.tapDescribed("查看图片");
		screen.tapDescribed("图片操作");
		screen.choose("保存图片");
		// Waits until some bytes have arrived before comparing the whole content.
		screen.until(() -> album.size() > 0);
		assertArrayEquals(photo, album.toByteArray());
		assertEquals("501", ScreenDriver.sent("detail").get("post_id"));
	}
}
