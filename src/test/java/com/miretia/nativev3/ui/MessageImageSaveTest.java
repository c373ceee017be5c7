/*
 * Tests saving a chat photo to the device album. chatWithPhoto serves one photo as message 104
 * from 1002 and serves its bytes as a file. It also has own_im_states report the photo's URL hash,
 * then opens that chat. The tests long-press the photo and choose "保存到相册". The save must write
 * exactly the served bytes, must finish across an activity recreate, and must be refused once the
 * states answer drops the hash. PHOTO and RECALLED are static so the server lambdas and the tests
 * see what chatWithPhoto set.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.imageRow;
import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.sha;
import static com.miretia.nativev3.HistoryPages.states;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp", shadows = {DeviceShadows.ImageBytes.class, DeviceShadows.Directories.class})
public class MessageImageSaveTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	static final String URL = "https://media.sample-host.example/uploads/chat/p7.jpg";

	// Bytes of the served photo, replaced on each chatWithPhoto call; the album contents are
	// compared against it.
	static byte[] PHOTO;
	/** Set once the server no longer shows message 104. */
	static final AtomicBoolean RECALLED = new AtomicBoolean();

	/** The chat with 1002 showing a photo they sent, served and verified as their message 104. */
	static ScreenDriver chatWithPhoto() throws Exception {
		// The local copy is captured by the states lambda below; the static copy is read by the
		// assertions.
		byte[] photo = PHOTO = ScreenDriver.photo();
		// Reset because the flag is static and an earlier test may have left it set.
		RECALLED.set(false);
		SERVER.file("uploads/chat/p7.jpg", photo);
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", imageRow("104", "1002", "1001", "1002", URL, photo.length)));
		// Evaluated on each request, so once RECALLED is set later answers carry null instead of
		// the URL hash.
		SERVER.on("api_account_v3.php own_im_states", fields -> states("1001", "1002", "104", "1002", "1001", "image", Integer.toString(photo.length), RECALLED.get() ? null : sha(URL)));
		ScreenDriver screen = ScreenDriver.start();
		// Turns on the message-state checks that the own_im_states answer above feeds.
		screen.runtime.api.enableMessageStatesAfterVerification();
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		// The chat counts as loaded once a view with the photo's accessibility description exists.
		screen.until(() -> screen.described("图片，轻点查看") != null);
		return screen;
	}

	@Test
	public void photoInTheChatSavedToTheAlbum() throws Exception {
		ScreenDriver screen = chatWithPhoto();
		// the device's media store takes the first new picture
		ByteArrayOutputStream album = new ByteArrayOutputStream();
		// Writes to the first item in the images collection land in album, so the saved bytes can
		// be compared.
		shadowOf(screen.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
		screen.described("图片，轻点查看").performLongClick();
		screen.idle();
		screen.choose("保存到相册");
		screen.until(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(PHOTO, album.toByteArray());
	}

	/** The save goes on when the screen is recreated meanwhile (a rotation). */
	@Test
	public void photoSavedAcrossARecreatedScreen() throws Exception {
		ScreenDriver screen = chatWithPhoto();
		ByteArrayOutputStream album = new ByteArrayOutputStream();
		shadowOf(screen.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
		screen.described("图片，轻点查看").performLongClick();
		screen.idle();
		screen.choose("保存到相册");
		// Recreated right after choosing, before the result toast, so the save has to outlive the
		// original activity.
		screen.controller.recreate();
		screen.until(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(PHOTO, album.toByteArray());
	}

	@Test
	public void photoNoLongerVisibleIsNotSaved() throws Exception {
		ScreenDriver screen = chatWithPhoto();
		screen.described("图片，轻点查看").performLongClick();
		screen.idle();
		// Set after the menu opens but before choosing, so only the check made at save time can
		// see the recall.
		RECALLED.set(true);
		screen.choose("保存到相册");
		screen.until(() -> "原图已不可用，未保存".equals(ShadowToast.getTextOfLatestToast()));
		// No insert of any kind reached the content resolver.
		assertTrue(shadowOf(screen.activity.getContentResolver()).getInsertStatements().isEmpty());
	}
}
