/*
 * Plain JUnit checks of the C2cOperation.Intent and Receipt constructors, with no Android runtime.
 * intent() computes the payload hash from the same owner, key, action, reference and context it
 * passes in, so a refusal comes only from the varied argument. Receipts are checked against the
 * intent they answer.
 */
package com.miretia.nativev3.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class C2cOperationTest {
	static final C2cOperation.Owner OWNER = new C2cOperation.Owner("1001", "e1");
	static final String KEY = "c2c_op_" + "a".repeat(32), CONTEXT = "c".repeat(64);

	/**
	 * The fiat amount is fixed at 100, the masked payee is shared, and the expiry is 1.
	 */
	static C2cOperation.Intent intent(String action, String reference, String asset, String status, String node, String payee) {
		String payload = C2cOperation.sha("{\"owner_uid\":\"1001\",\"operation_key\":\"" + KEY + "\",\"action\":\"" + action + "\",\"reference_id\":\""
				+ reference + "\",\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}");
		return new C2cOperation.Intent(OWNER, KEY, action, reference, CONTEXT, payload, asset, "100", status, node, "李*", payee, 1);
	}

	@Test
	public void intentIsBoundToItsActionStateAdvisorAndPayee() {
		// A create with node 5 and a payee is accepted, and its asset 97 is padded to 97.0000.
		assertEquals("97.0000", intent("deposit_create", "5", "97", "not_created", "5", "alipay 138****").asset);
		// the payload hash covers the action: another action's hash is refused
		assertThrows(IllegalArgumentException.class, () -> new C2cOperation.Intent(OWNER, KEY, "deposit_cancel", "301", CONTEXT,
				intent("deposit_mark", "301", "97", "pending_pay", "5", null).payloadHash, "97", "100", "pending_pay", "5", "李*", null, 1));
		// Each of these changes one argument from an accepted case: mark with status paid, create
		// with node 6, create without a payee, mark with a payee.
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_mark", "301", "97", "paid", "5", null));
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_create", "5", "97", "not_created", "6", "alipay 138****"));
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_create", "5", "97", "not_created", "5", null));
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_mark", "301", "97", "pending_pay", "5", "alipay 138****"));
		// only the advisor who holds the order may complete it
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_complete", "301", "97", "paid", "5", null));
		// Accepted once node equals the owner's uid 1001.
		assertEquals("paid", intent("deposit_complete", "301", "97", "paid", "1001", null).originalStatus);
		// pool amounts keep two places, except a payment declaration
		assertThrows(IllegalArgumentException.class, () -> intent("deposit_cancel", "301", "97.125", "pending_pay", "5", null));
		// A mark keeps 97.125 and pads it to four places.
		assertEquals("97.1250", intent("deposit_mark", "301", "97.125", "pending_pay", "5", null).asset);
	}

	@Test
	public void receiptMustShowTheEffectOfItsAction() {
		C2cOperation.Intent mark = intent("deposit_mark", "301", "97", "pending_pay", "5", null);
		// A mark receipt is accepted with status paid, the same node and order, no ledger id and
		// the last flag false. Each following line changes one of these and is refused.
		assertEquals("301", new C2cOperation.Receipt(mark, "paid", "5", "301", null, false).orderId);
		assertThrows(IllegalArgumentException.class, () -> new C2cOperation.Receipt(mark, "paid", "5", "301", null, true));
		assertThrows(IllegalArgumentException.class, () -> new C2cOperation.Receipt(mark, "completed", "5", "301", null, false));
		assertThrows(IllegalArgumentException.class, () -> new C2cOperation.Receipt(mark, "paid", "5", "302", null, false));
		C2cOperation.Intent complete = intent("deposit_complete", "301", "97", "paid", "1001", null);
		// A complete receipt with the last flag true must carry a ledger id; 77 is accepted and
		// null is refused.
		assertEquals("77", new C2cOperation.Receipt(complete, "completed", "1001", "301", "77", true).ledgerId);
		assertThrows(IllegalArgumentException.class, () -> new C2cOperation.Receipt(complete, "completed", "1001", "301", null, true));
		// a purchase receives its order id from the receipt
		C2cOperation.Intent create = intent("deposit_create", "5", "97", "not_created", "5", "alipay 138****");
		assertEquals("888", new C2cOperation.Receipt(create, "pending_pay", "5", "888", null, true).orderId);
	}
}
