/*
 * Checks FinancialFenceJson.verify against a Binding of owner uid, scope, original command key,
 * confirmation id and context hash. retired() builds a complete valid retirement fence, and each
 * case changes one or more of its fields. A consistent fence saying the original ran verifies but
 * is not retired. A field that contradicts the binding or the outcome, has the wrong JSON type, or
 * is unknown is refused with IllegalArgumentException.
 */
package com.miretia.nativev3.funds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class FinancialFenceProofTest {
	/**
	 * KEY is the withdraw_cancel prefix plus 32 hex characters; confirmation id and context hash
	 * are 64-character hex strings.
	 */
	static final String KEY = "funds_wdc_" + "a".repeat(32), CONFIRMATION = "1".repeat(64), CONTEXT = "2".repeat(64);
	static final FinancialFenceProof.Binding BINDING = new FinancialFenceProof.Binding("1001", "withdraw_cancel", KEY, CONFIRMATION, CONTEXT);

	static JSONObject retired() throws Exception {
		// payload_sha256 hashes the confirmation payload built from this uid, confirmation and
		// context, so it only matches this binding.
		return new JSONObject().put("schema", "miretia-financial-execution-fence-v1").put("owner_uid", "1001").put("scope", "withdraw_cancel")
				.put("original_key", KEY).put("payload_sha256", CancellationContract.sha("{\"owner_uid\":\"1001\",\"confirmation_id\":\"" + CONFIRMATION
						+ "\",\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}"))
				.put("confirmation_id", CONFIRMATION).put("context_sha256", CONTEXT).put("outcome", "retired_without_this_key_execution")
				.put("retirement_committed", true).put("late_execution_blocked", true).put("original_key_executed", false)
				.put("financial_operation_performed_by_retirement", false).put("bank_payment_performed", false)
				.put("original_order_current_state_claimed", false).put("original_receipt", JSONObject.NULL);
	}

	@Test
	public void fenceMustNameTheExactOriginalAndMeanWhatItSays() throws Exception {
		assertTrue(FinancialFenceJson.verify(BINDING, retired()).retired);
		// A success fence with every related flag flipped together verifies, but reports retired
		// as false.
		assertFalse(FinancialFenceJson.verify(BINDING, retired().put("outcome", "original_success").put("retirement_committed", false)
				.put("late_execution_blocked", false).put("original_key_executed", true).put("original_receipt", new JSONObject())).retired);
		for (JSONObject forged : new JSONObject[]{
				retired().put("original_key", "funds_wdc_" + "b".repeat(32)),
				retired().put("payload_sha256", "0".repeat(64)),
				retired().put("bank_payment_performed", "false"),
				retired().put("original_receipt", new JSONObject()),
				retired().put("outcome", "original_success"),
				retired().put("extra", 1)}) {
			assertThrows(IllegalArgumentException.class, () -> FinancialFenceJson.verify(BINDING, forged));
		}
		// each scope has its own key prefix and confirmation rule
		assertThrows(IllegalArgumentException.class, () -> new FinancialFenceProof.Binding("1001", "withdraw_create", KEY, CONFIRMATION, CONTEXT));
		assertThrows(IllegalArgumentException.class, () -> new FinancialFenceProof.Binding("1001", "cash_withdraw", "cash_app_" + "a".repeat(32), CONFIRMATION, CONTEXT));
		// A uid of 2147483648, one past the largest int, is refused.
		assertThrows(IllegalArgumentException.class, () -> new FinancialFenceProof.Binding("2147483648", "withdraw_cancel", KEY, CONFIRMATION, CONTEXT));
	}
}
