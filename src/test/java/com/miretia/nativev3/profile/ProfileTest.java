/*
 * Three profile tests. The first saves a trimmed nickname through update_display_name and rejects
 * a too-short one without a request. The second picks a large photo as this device's background
 * and checks the stored copy is a downscaled JPEG. The third proves ProfileBackgroundStore keeps
 * each account's sealed copy to itself and stores only prepared images.
 */
package com.miretia.nativev3.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	/**
	 * One shared server whose stubs and recorded requests all three tests use.
	 */
	private static final TestServer server = TestServer.INSTANCE;

	/**
	 * Encodes a blank bitmap of the given size as PNG; native graphics mode makes the bytes real.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void editsTheNickname() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// Holds the server-side name: the update stub writes new_name into it, so the next profile
		// read returns the saved value.
		String[] name = {"老王"};
		server.on("api_app.php get_user_profile", fields -> "{\"success\":true,\"data\":{\"id\":\"1001\",\"display_name\":\"" + name[0] + "\",\"username\":\"wang\"}}");
		server.on("api_app.php update_display_name", fields -> { name[0] = fields.get("new_name"); return "{\"success\":true,\"data\":{}}"; });
		screen.open("profile-edit", null).shows("老王");
		// The padded input is trimmed to two characters before sending.
		screen.type("显示名称", "  小王 ");
		screen.tap("保存昵称");
		screen.shows("昵称已保存");
		assertEquals("小王", name[0]);
		// A one-character name fails the local 2–20 check; the count of 1 proves no second update
		// was sent.
		screen.type("显示名称", "王");
		screen.tap("保存昵称");
		screen.shows("请填写2至20个字符的昵称");
		assertEquals(1, server.requests.stream().filter(r -> "update_display_name".equals(r.get("action"))).count());
	}

	@Test
	public void setsThisAccountsLocalProfileBackground() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		Uri photo = Uri.parse("content://media/external/images/7");
		// The content uri serves a 2000×1000 PNG, so the picker result resolves to real image
		// bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(2000, 1000)));
		screen.open("profile-background", null).tap("从照片或文件选择");
		Intent picker = shadowOf(screen.activity).peekNextStartedActivityForResult().intent;
		shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
		screen.shows("确认保存本机背景");
		screen.tap("确认保存本机背景");
		screen.tap("保存");
		screen.shows("本机背景已保存。其他设备与其他账户未修改。");
		// Decodes only the bounds of what was stored: a JPEG of 1440×720, the 2000×1000 photo
		// scaled to a 1440 width keeping its 2:1 ratio.
		byte[] saved = new ProfileBackgroundStore(screen.activity, "1001").load();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(saved, 0, saved.length, bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		assertEquals(1440, bounds.outWidth);
		assertEquals(720, bounds.outHeight);
	}

	@Test
	public void backgroundsStayWithTheirAccount() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// save is given prepare()'s output; the last line shows a raw PNG is refused.
		new ProfileBackgroundStore(context, "1001").save(ProfileBackgroundStore.prepare(png(100, 80)));
		assertNotNull(new ProfileBackgroundStore(context, "1001").load());
		// Another account sees no background.
		assertNull(new ProfileBackgroundStore(context, "1002").load());
		File files = context.getFilesDir();
		// 1001's sealed file copied under 1002's name must fail to open, so a sealed copy only
		// opens for its own account.
		Files.copy(new File(files, "profile_background_1001.sealed").toPath(), new File(files, "profile_background_1002.sealed").toPath());
		try { new ProfileBackgroundStore(context, "1002").load(); fail("another account's sealed copy opened"); } catch (Exception expected) { }
		try { new ProfileBackgroundStore(context, "1001").save(png(100, 80)); fail("unprepared PNG stored"); } catch (Exception expected) { }
	}
}
