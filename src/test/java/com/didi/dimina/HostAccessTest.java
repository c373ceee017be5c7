/*
 * Checks that a host access policy which throws is treated as a denial for both API and resource
 * checks, and that web storage counts as restricted under any policy but ALLOW_ALL.
 */
package com.didi.dimina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class HostAccessTest {
	@Test
	public void aThrowingPolicyDeniesAndAnyPolicyButAllowAllIsolatesWebStorage() {
		HostAccessPolicy throwing = new HostAccessPolicy() {
			@Override public boolean allowApi(String appId, String apiName, JSONObject params) { throw new IllegalStateException(); }
			@Override public boolean allowResource(String appId, String url) { throw new IllegalStateException(); }
		};
		try {
			HostAccess.INSTANCE.setPolicy(HostAccessPolicy.ALLOW_ALL);
			assertFalse(HostWebStorage.INSTANCE.getRestricted());
			HostAccess.INSTANCE.setPolicy(throwing);
			assertFalse(HostAccess.INSTANCE.api("reai.notes", "storage", new JSONObject()));
			assertFalse(HostAccess.INSTANCE.resource("reai.notes", "https://appassets.androidplatform.net/jssdk/a.js"));
			// The throwing policy is not ALLOW_ALL, so web storage becomes restricted just as it
			// would under a policy that denies normally.
			assertTrue(HostWebStorage.INSTANCE.getRestricted());
		} finally {
			// The policy sits on a shared singleton, so it is set back to ALLOW_ALL even when an
			// assertion fails, and later tests never run under the throwing policy.
			HostAccess.INSTANCE.setPolicy(HostAccessPolicy.ALLOW_ALL);
		}
	}
}
