/*
 * Drives advisor features for uid 1001 in Robolectric against TestServer, with canned JSON answers
 * keyed by "path action". The complaint test picks an advisor from a dialog list, types a reason
 * and submits, then checks the fields the server recorded. The intent test calls AdvisorOperation
 * and AdvisorOperationJournal directly to check which intents they refuse and how a claim moves
 * from remembered to dispatched. The claim test installs the withdraw pages, enables both withdraw
 * gates and runs prepare, acknowledgement, confirmation and commit. It then expects the journal to
 * hold nothing pending.
 */
package com.miretia.nativev3.advisor;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.AdvisorComplaintFragment;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.details.AdvisorOperationPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Map;

/** Advisor jobs: a member complains about an advisor; an advisor claims an open withdraw order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AdvisorTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * 64 hex characters used as context_sha256, both in locally built intents and in the server
	 * answers, so the three agree.
	 */
	private static final String CONTEXT = "cd".repeat(32);

	/**
	 * Returns the latest recorded request for an action or path. On an empty list get(-1) throws
	 * IndexOutOfBoundsException, so call it only after the request has surely been made.
	 */
	private static Map<String, String> sent(String action) {
		java.util.List<Map<String, String>> sent = SERVER.sent(action);
		return sent.get(sent.size() - 1);
	}

	@Test
	public void memberComplainsAboutAnAdvisor() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		String complaints = "api_advisor_complaints_v3.php";
		// A single advisor with id 42; the item click below passes row id 42, and the submit is
		// expected to carry advisor_id "42".
		SERVER.on(complaints + " advisors", "{\"success\":true,\"data\":{\"list\":[{\"id\":\"42\",\"name\":\"王顾问\"}]}}");
		SERVER.on(complaints + " status", "{\"success\":true,\"data\":{\"found\":false}}");
		// The receipt echoes the request_key the client sent and carries complaint id 77, which
		// the screen must then show.
		SERVER.on(complaints + " submit", fields -> "{\"success\":true,\"data\":{\"schema\":\"miretia-advisor-complaint-v1\",\"owner_uid\":\"1001\","
				+ "\"request_key\":\"" + fields.get("request_key") + "\",\"complaint_id\":\"77\",\"delivery_state\":\"delivered\",\"created_at\":\"今天\"}}");
		activity.show(AdvisorComplaintFragment.create(), true);
		settle();
		tap(root, "选择服务顾问");
		ListView advisors = first(dialog(), ListView.class);
		// Position 0, id 42: the first and only row of the advisor dialog.
		advisors.performItemClick(null, 0, 42);
		settle();
		((EditText) find(root, "请描述发生的事情、时间，以及希望解决的问题", true)).setText("多次不回复消息");
		tap(root, "提交投诉");
		// waitFor is used because the receipt text appears only after the submit round trip.
		assertTrue(waitFor(() -> text(root).contains("投诉编号\n77\n")));
		assertTrue(text(root).contains("服务顾问\n王顾问\n"));
		Map<String, String> submit = sent("submit");
		assertEquals("42", submit.get("advisor_id"));
		assertEquals("多次不回复消息", submit.get("reason"));
		// The status lookup and the submit must share one request_key, of the form "complaint_"
		// plus 32 lowercase hex digits.
		assertEquals(submit.get("request_key"), sent("status").get("request_key"));
		assertTrue(submit.get("request_key").matches("complaint_[a-f0-9]{32}"));
	}

	/**
	 * Computes the payload hash from the same owner, key, action, order 42 and CONTEXT that go
	 * into the intent, so only the varied arguments decide acceptance. Status is "paid" for
	 * complete and "pending_pay" otherwise; the fiat amount is fixed at 35.
	 */
	private static AdvisorOperation.Intent intent(AdvisorOperation.Owner owner, String key, String action, String node, String payee, String asset) {
		String payload = AdvisorOperation.sha("{\"owner_uid\":\"" + owner.uid + "\",\"operation_key\":\"" + key + "\",\"action\":\"" + action
				+ "\",\"order_id\":\"42\",\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}");
		return new AdvisorOperation.Intent(owner, key, action, "42", CONTEXT, payload, asset, "35",
				action.equals("complete") ? "paid" : "pending_pay", node, "张*", payee, 1999999999L);
	}

	@Test
	public void intentsAreBoundAndJournaledOnce() throws Exception {
		start("1001");
		AdvisorOperation.Owner owner = new AdvisorOperation.Owner("1001", "epoch");
		String key = "advisor_op_" + "1".repeat(32);
		assertThrows(IllegalArgumentException.class, () -> intent(owner, key, "claim", "1001", null, "5")); // claim needs an unassigned order
		assertThrows(IllegalArgumentException.class, () -> intent(owner, key, "claim", "0", "6222 0000", "5")); // no payee before claiming
		assertThrows(IllegalArgumentException.class, () -> intent(owner, key, "mark_paid", "1001", null, "5"));
		// The same claim with asset 1.2345 instead of 5 is refused, so the amount's form is part
		// of the check.
		assertThrows(IllegalArgumentException.class, () -> intent(owner, key, "claim", "0", null, "1.2345"));
		assertThrows(IllegalArgumentException.class, () -> new AdvisorOperation.Intent(owner, key, "claim", "42", CONTEXT, "ef".repeat(32),
				"5", "35", "pending_pay", "0", "张*", null, 1L)); // a payload hash not bound to these values
		// 2147483648 is one past Integer.MAX_VALUE.
		assertThrows(IllegalArgumentException.class, () -> AdvisorOperation.id("2147483648"));
		// Pads to the given scale: "12.5" with 4 places gives "12.5000".
		assertEquals("12.5000", AdvisorOperation.decimal("12.5", 4));

		AdvisorOperationJournal journal = new AdvisorOperationJournal(runtime().storageContext());
		AdvisorOperation.Intent claim = intent(owner, key, "claim", "0", null, "5");
		journal.remember(claim);
		// While a claim for this owner is remembered, a second operation key for the same owner is
		// refused.
		assertThrows(IllegalStateException.class, () -> journal.remember(intent(owner, "advisor_op_" + "2".repeat(32), "claim", "0", null, "5")));
		assertTrue(journal.neverDispatched(claim));
		// Once dispatched, the intent no longer counts as never dispatched, and abandoning it as
		// unsent is refused.
		journal.dispatch(claim);
		assertFalse(journal.neverDispatched(claim));
		assertThrows(IllegalStateException.class, () -> journal.abandonUnsent(claim)); // it may have been sent
		// A new journal over the same storage still finds the claim for an Owner with the same uid
		// but a different second value.
		assertEquals(key, new AdvisorOperationJournal(runtime().storageContext()).pending(new AdvisorOperation.Owner("1001", "later")).operationKey);
	}

	@Test
	public void advisorClaimsAnOpenOrder() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// The withdraw area as the released build wires it (FinancialNativeComposition, WRITE_AND_RECOVERY).
		AdvisorOperationPages.install(activity.runtime(), runtime -> new LegacyAdvisorTransport(runtime.storageContext(), runtime.sessions, runtime.api, true));
		activity.runtime().api.enableAdvisorWithdrawTechnicalAfterVerification();
		activity.runtime().api.enableAdvisorWithdrawWritesAfterVerification();
		// A one-element array lets the prepare answer pass the hash it computed to the commit
		// answer, since a lambda can capture only effectively final locals.
		String[] payload = new String[1];
		// The hash covers the operation_key from the request itself, so it matches whatever key
		// the client generated; the order shows node "0" and amounts 5 and 35.
		SERVER.on("api_account_v3.php advisor_withdraw_prepare", fields -> {
			String key = fields.get("operation_key");
			payload[0] = AdvisorOperation.sha("{\"owner_uid\":\"1001\",\"operation_key\":\"" + key + "\",\"action\":\"claim\",\"order_id\":\"42\","
					+ "\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}");
			return "{\"success\":true,\"data\":{\"schema\":\"miretia-advisor-withdraw-confirm-v1\",\"owner_uid\":\"1001\",\"operation_key\":\"" + key
					+ "\",\"action\":\"claim\",\"order_id\":\"42\",\"asset_code\":\"TOKEN\",\"fiat_currency\":\"CNY\",\"technical_confirmation_only\":true,"
					+ "\"asset_operation_performed\":false,\"bank_payment_performed\":false,\"expires_epoch\":1999999999,\"context_sha256\":\"" + CONTEXT
					+ "\",\"payload_sha256\":\"" + payload[0] + "\",\"asset_amount\":\"5\",\"fiat_amount\":\"35\",\"original_status\":\"pending_pay\","
					+ "\"original_node_id\":\"0\",\"payee_name_masked\":\"张*\",\"payee_display\":null}}";
		});
		// The receipt repeats the key and prepare's payload hash, with historical_node_id 1001 and
		// amounts padded to 5.0000 and 35.00.
		SERVER.on("api_account_v3.php advisor_withdraw_commit", fields -> "{\"success\":true,\"data\":{\"schema\":\"miretia-advisor-withdraw-receipt-v1\","
				+ "\"owner_uid\":\"1001\",\"operation_key\":\"" + fields.get("operation_key") + "\",\"action\":\"claim\",\"order_id\":\"42\",\"context_sha256\":\""
				+ CONTEXT + "\",\"payload_sha256\":\"" + payload[0] + "\",\"bank_payment_performed\":false,\"bank_receipt_verified\":false,"
				+ "\"current_order_state_claimed\":false,\"historical_receipt\":true,\"asset_code\":\"TOKEN\",\"fiat_currency\":\"CNY\","
				+ "\"asset_amount\":\"5.0000\",\"fiat_amount\":\"35.00\",\"asset_operation_performed\":false,\"historical_status\":\"pending_pay\","
				+ "\"historical_node_id\":\"1001\",\"original_ledger_id\":null,\"advisor_pool_delta\":\"0.0000\",\"user_frozen_delta\":\"0.0000\"}}");
		Bundle order = new Bundle();
		order.putString("order_id", "42");
		order.putString("operation", "claim");
		activity.openDetail("advisor-withdraw-action", order);
		settle();
		tap(root, "核对本次原操作");
		// The prepared fiat amount 35 is expected to show as 35.00.
		assertTrue(waitFor(() -> text(root).contains("原通用卡数量\n5\n原单金额（CNY）\n35.00\n")));
		// The acknowledgement checkbox must be ticked before the claim button is pressed.
		first(root, CheckBox.class).setChecked(true);
		ArrayList<View> claim = new ArrayList<>(); // the operation's name also shows as a fact above the button
		root.findViewsWithText(claim, "承接这笔回收", View.FIND_VIEWS_WITH_TEXT);
		claim.stream().filter(view -> view instanceof Button).findFirst().get().performClick();
		confirm();
		assertTrue(waitFor(() -> text(root).contains("原单已由本人承接")));
		// The commit must reuse prepare's operation_key and send the same context hash.
		assertEquals(sent("advisor_withdraw_prepare").get("operation_key"), sent("advisor_withdraw_commit").get("operation_key"));
		assertEquals(CONTEXT, sent("advisor_withdraw_commit").get("context_sha256"));
		// After a matching receipt, the journal holds no pending operation for uid 1001.
		assertNull(new AdvisorOperationJournal(activity).pending(new AdvisorOperation.Owner("1001", "any")));
	}
}
