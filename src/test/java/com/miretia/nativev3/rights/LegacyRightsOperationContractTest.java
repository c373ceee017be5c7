/*
 * Checks Quote.eligible against the shared quote fixture. The fixture's original block is changed
 * in place and a new Quote is built after each change, so each change carries into the checks
 * below it. It covers activation options against free TOKEN, one-time activation and mining
 * records, deposit quota, and the real-name flag. It also covers when an availability figure must
 * make the Quote constructor throw.
 */
package com.miretia.nativev3.rights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LegacyRightsOperationContractTest {
	/**
	 * Owner 1001 matches the fixture's owner_uid.
	 */
	static LegacyRightsOperationContract.Quote quote(JSONObject raw) throws Exception { return new LegacyRightsOperationContract.Quote(raw, "1001"); }

	@Test
	public void eligibilityFollowsOptionsFreeBalancesRealnameAndOneTimeRecords() throws Exception {
		JSONObject raw = LegacyRightsOperationPagesTest.quote();
		LegacyRightsOperationContract.Quote quote = quote(raw);
		assertTrue(quote.eligible("ua_activation", "100"));
		// 1000 is an option but only 400 TOKEN are free (100 of the 500 are locked by trade orders)
		assertFalse(quote.eligible("ua_activation", "1000"));
		// 150 is neither of the options 100 and 1000.
		assertFalse(quote.eligible("ua_activation", "150"));
		assertTrue(quote.eligible("mining_activation", ""));
		// No activation record is on file yet, so a deposit is refused.
		assertFalse(quote.eligible("ua_deposit", "10"));

		JSONObject original = raw.getJSONObject("original");
		// Once an activation with quota 25 is recorded, activating again is refused and deposits
		// are allowed up to 25.
		original.put("ua_activation", new JSONObject().put("id", "7").put("max_ua_quota", "25"));
		quote = quote(raw);
		assertFalse(quote.eligible("ua_activation", "100"));
		assertTrue(quote.eligible("ua_deposit", "25"));
		assertFalse(quote.eligible("ua_deposit", "25.0001"));
		// With one pool entry and mining_total 100, both deposit and mining are refused.
		original.put("pool_entry_count", "1").put("mining_total", "100");
		quote = quote(raw);
		assertFalse(quote.eligible("ua_deposit", "10"));
		assertFalse(quote.eligible("mining_activation", ""));
		// Pool and mining are reset, so only the withdrawn real-name approval blocks this deposit.
		original.put("pool_entry_count", "0").put("mining_total", "10").put("realname_approved_record", false);
		assertFalse(quote(raw).eligible("ua_deposit", "10"));

		// an availability the server cannot prove is never shown as a number, and wallet - locked must equal available
		original.getJSONObject("available_balances").put("TOKEN", "450");
		// 450 is not 500 wallet minus 100 locked, so building the Quote throws.
		assertThrows(Exception.class, () -> quote(raw));
		// Marking the state wallet_conflict while 450 remains still throws.
		original.getJSONObject("availability_state").put("TOKEN", "wallet_conflict");
		assertThrows(Exception.class, () -> quote(raw));
		// With the figure nulled under the conflict state, the Quote builds but mining is refused.
		original.getJSONObject("available_balances").put("TOKEN", JSONObject.NULL);
		assertFalse(quote(raw).eligible("mining_activation", ""));
	}
}
