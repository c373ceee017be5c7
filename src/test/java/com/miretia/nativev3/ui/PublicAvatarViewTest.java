/*
 * Robolectric test of PublicAvatarView's handling of stale cached pictures, with image bytes
 * handled by DeviceShadows.ImageBytes and two avatar files served by the test server. It loads two
 * pictures in turn, reloads the first from memory, and advances the main looper 31 minutes. It
 * then loads the second, whose picture is now stale, so the fallback child must show again instead
 * of the picture left from the reload.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.time.Duration;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = DeviceShadows.ImageBytes.class)
public class PublicAvatarViewTest {
	/** Back on a portrait whose picture went stale, the view shows the fallback while fetching, not the picture it showed in between. */
	@Test
	public void staleReturnDoesNotKeepThePictureShownInBetween() throws Exception {
		MainActivity activity = Screens.start("1001");
		TestServer.INSTANCE.file("uploads/avatars/stale-a.png", ScreenDriver.photo());
		TestServer.INSTANCE.file("uploads/avatars/stale-b.png", ScreenDriver.photo());
		PublicAvatarView avatar = new PublicAvatarView(activity, new Ui(activity));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(avatar);
		// Child 0 is treated as the fallback view; it is GONE while a picture is shown.
		View fallback = avatar.getChildAt(0);
		OkHttpClient base = activity.runtime().api.socketClient();
		for (String url : new String[]{"stale-b.png", "stale-a.png"}) {
			avatar.load(base, url, () -> true);
			// Each first load must finish with a picture shown, which puts both pictures in
			// memory.
			Screens.until(() -> fallback.getVisibility() == View.GONE);
		}
		avatar.load(base, "stale-b.png", () -> true); // fresh in memory: shown at once, with no fetch
		// The test takes 31 minutes to be past the age at which a cached picture counts as stale.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		avatar.load(base, "stale-a.png", () -> true);
		assertEquals(View.VISIBLE, fallback.getVisibility());
	}
}
