/*
 * Exercises the legacy API client's failover, unknown-write and session-expiry handling against
 * the fake server. Each test signs in as 1001 first. post() sends an action with no fields and
 * waits for its result status, and hosts() lists, in order, the hosts that received an action.
 */
package com.miretia.nativev3.net;

import static com.miretia.nativev3.net.LegacyApiClient.Status.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LegacyApiClientTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	@Before
	public void signIn() throws Exception { TestApplication.signIn(Screens.runtime(), "1001"); }

	private static LegacyApiClient.Status post(String endpoint, String action) throws Exception {
		LegacyApiClient.Result[] result = {null};
		Screens.runtime().api.post(endpoint, action, new HashMap<>(), done -> result[0] = done);
		Screens.until(() -> result[0] != null);
		return result[0].status;
	}

	private static List<String> hosts(String action) {
		return SERVER.sent(action).stream().map(sent -> sent.get("_host")).collect(Collectors.toList());
	}

	/** A failing read that ReplayPolicy lists is asked once more on the fallback origin; other actions are never resent. */
	@Test
	public void failoverOnlyForListedReads() throws Exception {
		// The chat host gets no answer and the app host answers success, so the roster only
		// succeeds on the second try.
		SERVER.on("api_new_im.php get_roster", sent -> "app.service.example".equals(sent.get("_host")) ? "{\"success\":true,\"data\":{}}" : null);
		assertEquals(SUCCESS, post("api_new_im.php", "get_roster"));
		assertEquals(List.of("chat.service.example", "app.service.example"), hosts("get_roster"));
		// get_messages is unanswered on both hosts: it is sent twice and ends as NETWORK_ERROR.
		assertEquals(NETWORK_ERROR, post("api_new_im.php", "get_messages"));
		assertEquals(2, hosts("get_messages").size());
		// An unanswered send_message goes to the primary host only and reports
		// UNKNOWN_WRITE_RESULT.
		assertEquals(UNKNOWN_WRITE_RESULT, post("api_new_im.php", "send_message"));
		assertEquals(List.of("chat.service.example"), hosts("send_message"));
		// Once learning reads are enabled, the catalog read is sent, but only once and to the
		// primary host.
		Screens.runtime().api.enableLearningReadsAfterVerification();
		assertEquals(NETWORK_ERROR, post("api_account_v3.php", "own_learning_catalog"));
		assertEquals(List.of("chat.service.example"), hosts("own_learning_catalog"));
	}

	/** A 401, or a 200 that forces logout, ends the session as expired; a closed gate refuses without sending. */
	@Test
	public void expiredSessionIsCleared() throws Exception {
		// Before that gate opens, the learning course read is REJECTED and nothing is sent.
		assertEquals(REJECTED, post("api_account_v3.php", "own_learning_course"));
		assertTrue(hosts("own_learning_course").isEmpty());
		SERVER.on("api_app.php get_user_profile", "401");
		assertEquals(AUTH_EXPIRED, post("api_app.php", "get_user_profile"));
		assertEquals(1, hosts("get_user_profile").size());
		// After AUTH_EXPIRED no session remains, and the runtime records that it expired.
		assertNull(Screens.runtime().sessions.capture());
		assertTrue(Screens.runtime().sessions.expiredSession());
		// Signing in again gives the force_logout case a live session to end.
		signIn();
		SERVER.on("api_app.php get_wallet_data", "{\"success\":true,\"force_logout\":true}");
		assertEquals(AUTH_EXPIRED, post("api_app.php", "get_wallet_data"));
		assertNull(Screens.runtime().sessions.capture());
	}
}
