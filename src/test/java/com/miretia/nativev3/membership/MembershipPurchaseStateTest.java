/*
 * Unit tests for MembershipPurchaseState and MembershipPurchaseContract.Page. The state keeps at
 * most one open payment or order creation per user and refuses anything else until that order
 * reads paid; Page refuses a reply that fails any of its checks. order() builds an order from its
 * four variable fields, with plan, mode and period fixed.
 */
package com.miretia.nativev3.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MembershipPurchaseStateTest {
	static MembershipPurchaseContract.Order order(String id, String amount, String status, String currency) throws Exception {
		return new MembershipPurchaseContract.Order(new JSONObject().put("id", id).put("plan_key", "vip_month").put("membership_mode", "personal")
				.put("amount_token", amount).put("period_days", "30").put("status", status).put("currency", currency));
	}

	@Test
	public void onePaymentAtATimeClearedOnlyByThatOrderReadingPaid() throws Exception {
		MembershipPurchaseState state = new MembershipPurchaseState(RuntimeEnvironment.getApplication(), "1001");
		// paying refuses an order in any currency but TOKEN, and one already paid.
		assertThrows(IllegalStateException.class, () -> state.paying(order("77", "30", "pending", "CNY")));
		assertThrows(IllegalStateException.class, () -> state.paying(order("77", "30", "paid", "TOKEN")));
		state.paying(order("77", "30", "pending", "TOKEN"));
		String marker = state.pending().getString("marker");
		// a retry of the same order keeps its marker; another order is refused
		state.paying(order("77", "30.00", "pending", "TOKEN"));
		assertEquals(marker, state.pending().getString("marker"));
		assertThrows(IllegalStateException.class, () -> state.paying(order("78", "30", "pending", "TOKEN")));
		MembershipPurchaseContract.Plan plan = new MembershipPurchaseContract.Plan(new JSONObject().put("plan_key", "vip_month").put("label", "月度会员")
				.put("amount", "30").put("mode", "personal").put("payment", "token").put("period_days", "30").put("once_per_user", false));
		// While a payment is open, starting a new order for a plan is refused.
		assertThrows(IllegalStateException.class, () -> state.creating(plan));

		// paid returns false and keeps the record unless id, amount and paid status all match; the
		// matching call returns true and clears it.
		assertFalse(state.paid(order("77", "30", "pending", "TOKEN")));
		assertFalse(state.paid(order("77", "31", "paid", "TOKEN")));
		assertFalse(state.paid(order("78", "30", "paid", "TOKEN")));
		assertTrue(state.paid(order("77", "30", "paid", "TOKEN")));
		assertEquals(0, state.pending().length());
		// Once cleared, a creation can start, recorded in phase create_unknown.
		state.creating(plan);
		assertEquals("create_unknown", state.pending().getString("phase"));
	}

	@Test
	public void orderPagesMustDescendAndEndWhereTheyClaim() throws Exception {
		// root is changed in place, so each step below starts from the previous one's state.
		JSONObject root = new JSONObject(MembershipPurchasePagesTest.read("pending")).getJSONObject("data");
		assertEquals(1, new MembershipPurchaseContract.Page(root, "1001").orders.size());
		// The same page read for another owner is rejected.
		assertThrows(Exception.class, () -> new MembershipPurchaseContract.Page(root, "1002"));
		// Appends a copy with id 78 after 77, so ids rise instead of falling, and the page is
		// rejected.
		root.getJSONArray("items").put(new JSONObject(root.getJSONArray("items").getJSONObject(0).toString()).put("id", "78"));
		assertThrows(Exception.class, () -> new MembershipPurchaseContract.Page(root, "1001"));
		// Removes the copy, leaving the single order 77.
		root.getJSONArray("items").remove(1);
		// Claiming more pages with next_before 77 is rejected.
		root.put("has_more", true).put("next_before", "77");
		assertThrows(Exception.class, () -> new MembershipPurchaseContract.Page(root, "1001"));
		// has_more and next_before are restored, so entitlements_changed true is the only
		// difference that makes this page fail.
		root.put("has_more", false).put("entitlements_changed", true).put("next_before", JSONObject.NULL);
		assertThrows(Exception.class, () -> new MembershipPurchaseContract.Page(root, "1001"));
	}
}
