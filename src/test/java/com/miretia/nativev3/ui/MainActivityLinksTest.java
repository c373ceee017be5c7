/*
 * Checks that incoming VIEW links of both kinds, web pages and the app's own scheme, open the page
 * they name. Each link must first resolve through the manifest to MainActivity; launch then
 * optionally signs in and builds the activity from that intent. A link that arrives later is
 * delivered through newIntent. opened asserts the type of the top page and returns its arguments.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.miretia.nativev3.BuildConfig;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MainActivityLinksTest {
	/**
	 * Three 32-character ids built by repetition.
	 */
	private static final String ROOM = "ab".repeat(16), EPOCH = "cd".repeat(16), CAMPAIGN = "ef".repeat(16);

	/** A VIEW of link as the system hands it over: to the activity that the manifest's filters pick. */
	private static Intent view(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Fails, with the link as the message, when the manifest's filters do not resolve the link
		// to MainActivity.
		assertEquals(link, MainActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return view;
	}

	/** The launcher started by the link, signed in as uid unless uid is null. */
	private static ActivityController<MainActivity> launch(String uid, String link) throws Exception {
		// The sign-in must happen before the activity is built, so the first intent is handled
		// signed in.
		if (uid != null) TestApplication.signIn(runtime(), uid);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view(link)).setup();
		settle();
		return controller;
	}

	private static Bundle opened(ActivityController<MainActivity> controller, Class<? extends Fragment> type) {
		Fragment page = page(controller.get());
		assertTrue(String.valueOf(page), type.isInstance(page));
		return page.getArguments();
	}

	@Test
	public void inviteLinksOpenTheCodePageWithTheirCode() throws Exception {
		// The invite code from the query string is upper-cased. The code in the scheme link is
		// kept as given.
		ActivityController<MainActivity> controller = launch("1001", "https://invite.sample-host.example/invite.html?code=g-abc123");
		assertEquals("G-ABC123", opened(controller, InviteCodeFragment.class).getString("code"));
		controller.newIntent(view("miretia://invite/P-XY9"));
		settle();
		assertEquals("P-XY9", opened(controller, InviteCodeFragment.class).getString("code"));
		// The installed package's version code and name match the build config.
		PackageInfo info = controller.get().getPackageManager().getPackageInfo(controller.get().getPackageName(), 0);
		assertEquals(BuildConfig.VERSION_CODE, info.getLongVersionCode());
		assertEquals(BuildConfig.VERSION_NAME, info.versionName);
	}

	@Test
	public void contactLinksOpenThatUsersProfile() throws Exception {
		// The profile uid is taken from the fragment after "#".
		ActivityController<MainActivity> controller = launch("1001", "https://share.example/contact.html#1002");
		assertEquals(1002L, opened(controller, ImPublicProfileFragment.class).getLong("uid"));
		controller.newIntent(view("miretia://contact/1003"));
		settle();
		assertEquals(1003L, opened(controller, ImPublicProfileFragment.class).getLong("uid"));
	}

	@Test
	public void aLiveLinkOpensTheShareWithItsCard() throws Exception {
		// The dot-separated parts, in the order room, epoch, owner, group, created, revision and
		// shared time, become a card whose values are all strings.
		ActivityController<MainActivity> controller = launch("1001", "miretia://live/" + ROOM + "." + EPOCH + ".1002.77.1700000000.3.1700000100");
		assertEquals("{\"type\":\"miretia_live_room\",\"schema\":\"miretia_native_group_live_v2\",\"room_id\":\"" + ROOM + "\",\"epoch\":\"" + EPOCH
				+ "\",\"owner_uid\":\"1002\",\"group_id\":\"77\",\"created_at\":\"1700000000\",\"revision\":\"3\",\"shared_at\":\"1700000100\"}",
				opened(controller, LiveShareFragment.class).getString("card"));
	}

	@Test
	public void aPromotionLinkOpensItsProduct() throws Exception {
		// The fragment after "#" holds the product id and the campaign, separated by a dot.
		ActivityController<MainActivity> controller = launch("1001", "https://shop.example/mall-promotion.html#77." + CAMPAIGN);
		untilShown(controller.get(), "商品详情");
		Bundle product = opened(controller, MallPages.Page.class);
		assertEquals(CAMPAIGN, product.getString("promotion"));
		assertEquals("77", TestServer.INSTANCE.request("detail").get("id"));
	}

	@Test
	public void aLinkOpensNothingSignedOutOrWhenNoReaderTakesIt() throws Exception {
		// Signed out, the link only gets the sign-in page, and signing in afterwards shows the
		// home page, not the invite.
		ActivityController<MainActivity> controller = launch(null, "miretia://invite/G-ABC123");
		opened(controller, AuthFragment.class);
		TestApplication.signIn(runtime(), "1001");
		settle();
		opened(controller, RootFragment.class);
		// A contact link with uid 0 opens nothing and shows no dialog.
		controller.newIntent(view("miretia://contact/0"));
		settle();
		opened(controller, RootFragment.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
