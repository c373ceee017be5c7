/*
 * Tests the text actions on a moment, using MomentsBookmarksTest.feed. Sharing a public post first
 * fetches its detail, and the text sent is the detail's current text, which differs from the
 * feed's. A friends-only post's menu has just two entries, and "复制全文" copies the feed text to the
 * clipboard.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.ListView;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MomentsTextActionsTest {
	@Test
	public void publicPostTextSharedAsItReadsNow() throws Exception {
		// The detail text is longer than the feed's, so a match proves the share used the freshly
		// fetched text.
		TestServer.INSTANCE.on("api_moments_v3.php detail", "{\"success\":true,\"data\":{\"id\":\"501\",\"visibility\":\"public\",\"content\":\"春游去了西山，人很多\"}}");
		ScreenDriver screen = MomentsBookmarksTest.feed("public");
		screen.containing("春游去了西山").performLongClick();
		screen.idle();
		screen.choose("转发文字");
		screen.until(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		// The started activity carries the share intent in EXTRA_INTENT, the way a chooser wraps
		// it.
		Intent share = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("春游去了西山，人很多", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void friendsOnlyPostCanBeCopiedButNotShared() throws Exception {
		ScreenDriver screen = MomentsBookmarksTest.feed("friends");
		screen.containing("春游去了西山").performLongClick();
		screen.idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Only two entries are offered for a friends-only post, and no share entry is among them.
		assertEquals(2, items.getCount());
		screen.choose("复制全文");
		assertEquals("春游去了西山", screen.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}
}
