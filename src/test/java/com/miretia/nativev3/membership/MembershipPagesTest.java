/*
 * Checks that the own-membership page accepts a status reply only when it describes a pure read.
 * The reply is a lambda over a one-element array, so flipping purchaseClaimed between reads
 * changes the next reply without registering a new one. PLAN holds the plan fields once and is
 * spliced both into the summary and as the single entry of plans.
 */
package com.miretia.nativev3.membership;

import static org.junit.Assert.assertEquals;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MembershipPagesTest {
	static final String PLAN = "\"plan_key\":\"vip_month\",\"plan_type\":\"vip\",\"started_at\":\"2026-01-01 00:00:00\",\"expires_at\":\"2026-02-01 00:00:00\","
			+ "\"source\":\"membership_entitlements\",\"lifetime\":false";

	@Test
	public void ownMembershipIsShownOnlyFromAReadThatChangesNothing() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// Membership reads stay off in the API until this call.
		screen.runtime.api.enableMembershipReadsAfterVerification();
		boolean[] purchaseClaimed = {true};
		TestServer.INSTANCE.on("api_account_v3.php own_membership_status", f -> "{\"success\":true,\"data\":{\"schema\":\"miretia-native-membership-v1\","
				+ "\"source_fragment_sha256\":\"" + MembershipContract.SOURCE + "\",\"owner_uid\":\"1001\",\"mode\":\"personal\",\"history_source\":\"entitlements\","
				+ "\"read_only\":true,\"asset_operations_performed\":false,\"orders_changed\":false,\"entitlements_changed\":false,\"purchase_enabled\":"
				+ purchaseClaimed[0] + ",\"history_semantics\":\"raw_rows_not_new_access\",\"vip_active_summary_limit\":\"5\",\"server_time\":\"2026-01-15 12:00:00\","
				+ "\"server_timezone\":\"Asia/Shanghai\",\"summary\":{\"mode\":\"personal\",\"active\":true,\"role_access\":false,\"trial_24h_used\":false,"
				+ "\"access_basis\":\"subscription\",\"access_roles\":[]," + PLAN + ",\"plans\":[{" + PLAN + "}]},\"legacy_facts\":[],\"items\":[],"
				+ "\"has_more\":false,\"next_before\":null}}");
		// The first reply claims purchase_enabled true, and the page refuses it with a message
		// that the result is incomplete rather than showing no membership.
		screen.open("membership-rights", null);
		screen.shows("原资格返回不完整，未替换为无会员或零权益。");
		purchaseClaimed[0] = false;
		// After the flag turns false the reread is accepted: the page shows an active entitlement
		// and the expiry taken from PLAN.
		screen.tap("重新读取");
		screen.shows("原规则核对：当前有有效资格");
		screen.shows("2026-02-01 00:00:00");
		// The status request asks for entitlement-based history.
		assertEquals("entitlements", ScreenDriver.sent("own_membership_status").get("history_source"));
	}
}
