/*
 * Opens the public profile of uid 1003 with stubbed profile, contact list and friend_status
 * replies. The friend_status reply depends on whether a delete_friend request has been recorded
 * yet. The tests cover adding a stranger as a friend, and a removal that the status reply settles
 * with peer_is_friend false, after which the profile loads again. They also cover a removal that
 * stays unsettled: confirming the notice rechecks the status and never sends a second delete.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class ImPublicProfileFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/**
	 * Status reply in which 1003 is already a friend, used as the before answer in both removal
	 * tests.
	 */
	private static final String FRIEND = "{\"success\":true,\"data\":{\"target_uid\":1003,\"is_friend\":true}}";

	/** The profile of 1003; friend_status answers before, then after once a delete was sent. */
	private static ScreenDriver profile(String friendsJson, String before, String after) throws Exception {
		SERVER.on("api_app.php get_user_profile_by_uid", "{\"success\":true,\"data\":{\"user\":{\"id\":\"1003\",\"name\":\"小林\",\"username\":\"lin03\"}}}");
		SERVER.on("api_new_im.php list_contacts", "{\"success\":true,\"data\":{\"friends\":" + friendsJson + ",\"groups\":[]}}");
		// The reply is chosen per request: the before answer until any delete_friend request is
		// recorded, the after answer from then on.
		SERVER.on("api_new_im.php friend_status", fields -> SERVER.request("delete_friend") == null ? before : after);
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(ImPublicProfileFragment.create(1003), true);
		// Waiting for the account line ensures the profile has loaded before a test taps anything.
		screen.shows("账号    lin03");
		return screen;
	}

	@Test
	public void strangerAddedAsFriend() throws Exception {
		SERVER.on("api_new_im.php add_friend_by_uid", "{\"success\":true,\"data\":{}}");
		// 1003 is neither in the contacts nor a friend by status, so the page offers 添加为好友.
		ScreenDriver screen = profile("[{\"id\":1002,\"name\":\"阿远\"}]", "{\"success\":true,\"data\":{\"target_uid\":1003,\"is_friend\":false}}", null);
		screen.shows("添加为好友");
		screen.tap("添加为好友");
		screen.confirm();
		screen.shows("已添加好友");
		assertEquals("1003", ScreenDriver.sent("add_friend_by_uid").get("target_uid"));
	}

	@Test
	public void friendRemovedFromTheProfileMenuOnceBothSidesAreSettled() throws Exception {
		SERVER.on("api_new_im.php delete_friend", "{\"success\":true,\"data\":{}}");
		ScreenDriver screen = profile("[{\"id\":1003,\"name\":\"小林\"}]", FRIEND,
				"{\"success\":true,\"data\":{\"target_uid\":1003,\"is_friend\":false,\"peer_is_friend\":false}}");
		// The menu is opened only after at least one status check, so it reflects the known friend
		// relation.
		screen.until(() -> ScreenDriver.sent("friend_status") != null);
		screen.tapDescribed("更多资料操作");
		screen.choose("删除好友");
		screen.confirm();
		// A second profile request shows that the page reloaded after the removal was settled.
		screen.until(() -> ScreenDriver.count("get_user_profile_by_uid") == 2);
		assertEquals("1003", ScreenDriver.sent("delete_friend").get("target_uid"));
		assertEquals(1, ScreenDriver.count("delete_friend"));
	}

	@Test
	public void unconfirmedRemovalIsRecheckedNotDeletedAgain() throws Exception {
		SERVER.on("api_new_im.php delete_friend", "{\"success\":true,\"data\":{}}");
		// after the delete the status reply lacks peer_is_friend, so nothing is settled
		ScreenDriver screen = profile("[{\"id\":1003,\"name\":\"小林\"}]", FRIEND, "{\"success\":true,\"data\":{\"target_uid\":1003,\"is_friend\":false}}");
		screen.until(() -> ScreenDriver.sent("friend_status") != null);
		screen.tapDescribed("更多资料操作");
		screen.choose("删除好友");
		screen.confirm();
		// Without peer_is_friend in the reply the page shows the unconfirmed notice; confirming it
		// starts a recheck.
		screen.shows("删除结果尚未确认，可重新核对好友关系。");
		screen.confirm();
		// Three status requests in all, while delete_friend stays at one, show that the recheck
		// only asks again and deletes nothing more.
		screen.until(() -> ScreenDriver.count("friend_status") == 3);
		assertEquals(1, ScreenDriver.count("delete_friend"));
	}
}
