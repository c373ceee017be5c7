/*
 * Plain JUnit checks of the static rules the network clients use. They cover which endpoint files
 * resolve to which URL on the primary and fallback hosts, which URLs pass allowedHttp, and which
 * actions may be resent or count as unknown after a transport failure. No Android runtime is used,
 * so there is no Robolectric runner.
 */
package com.miretia.nativev3.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OriginPolicyTest {
	/** Shared endpoints resolve on either origin, primary-only ones refuse a fallback, unknown names are refused. */
	@Test
	public void endpointsResolveOnlyToTheirOrigins() {
		assertEquals("https://chat.service.example/api_app.php", OriginPolicy.endpoint("api_app.php", false));
		// On the fallback host, endpoint files sit under the /api/ path.
		assertEquals("https://app.service.example/api/api_app.php", OriginPolicy.endpoint("api_app.php", true));
		assertEquals("https://chat.service.example/api_moments_v3.php", OriginPolicy.endpoint("api_moments_v3.php", false));
		// The moments endpoint exists on the primary host only, so asking for its fallback throws.
		assertThrows(IllegalArgumentException.class, () -> OriginPolicy.endpoint("api_moments_v3.php", true));
		assertThrows(IllegalArgumentException.class, () -> OriginPolicy.endpoint("api_unknown.php", false));
	}

	/** Only https on the two hosts, default port, no user info, fragment, encoding or "..", and fallback files under /api/. */
	@Test
	public void onlyListedHttpsUrlsAllowed() {
		assertTrue(OriginPolicy.allowedHttp("https://chat.service.example/api_app.php?action=login"));
		// An explicit :443 is the https default port, so it is accepted.
		assertTrue(OriginPolicy.allowedHttp("https://app.service.example:443/api/api_new_im.php"));
		// Each entry breaks one rule, and null is included. The URL is passed as the assertion
		// message, so a failure names the case.
		for (String refused : new String[]{"http://chat.service.example/api_app.php", "https://chat.service.example:8443/api_app.php",
				"https://u@chat.service.example/api_app.php", "https://chat.service.example/api_app.php#x", "https://chat.service.example/api%5Fapp.php",
				"https://chat.service.example/x/../api_app.php", "https://app.service.example/api_app.php", "https://app.service.example/api/x/api_app.php",
				"https://other.example/api_app.php", "https://app.service.example/api/api_moments_v3.php", "https://chat.service.example/api_moments_v3.php/", null})
			assertFalse(refused, OriginPolicy.allowedHttp(refused));
	}

	/** Reads may be repeated safely; writes on a lost reply are of unknown outcome. */
	@Test
	public void replayRules() {
		// A read such as get_roster may fail over; a write such as send_message may not.
		assertTrue(ReplayPolicy.mayFailOver("api_new_im.php", "get_roster"));
		assertFalse(ReplayPolicy.mayFailOver("api_new_im.php", "send_message"));
		// Learning reads and receipt lookups are not marked unknown; commits, purchases, likes and
		// similar writes are.
		assertFalse(ReplayPolicy.unknownResultOnTransportFailure("api_account_v3.php", "own_learning_course"));
		assertFalse(ReplayPolicy.unknownResultOnTransportFailure("api_account_v3.php", "own_learning_command_receipt"));
		assertTrue(ReplayPolicy.unknownResultOnTransportFailure("api_account_v3.php", "commit_learning_command"));
		assertTrue(ReplayPolicy.unknownResultOnTransportFailure("api_live_membership_v1.php", "purchase"));
		assertFalse(ReplayPolicy.unknownResultOnTransportFailure("api_live_membership_v1.php", "status"));
		assertTrue(ReplayPolicy.unknownResultOnTransportFailure("api_moments_v3.php", "like"));
	}
}
