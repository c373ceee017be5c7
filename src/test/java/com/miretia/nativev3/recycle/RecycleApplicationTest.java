/*
 * Checks RecycleApplication's value rules without Android. amount pads to four decimals and
 * rejects more places or zero. Intent accepts only a fiat amount equal to asset × 0.98 rounded
 * half up to two places, and refuses an account containing a space. Receipt accepts only wallet
 * changes that move exactly the intent's asset from quantity into frozen.
 */
package com.miretia.nativev3.recycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RecycleApplicationTest {
	static final RecycleApplication.Owner OWNER = new RecycleApplication.Owner("1001", "e1");
	/**
	 * KEY has the command-key form; H fills every 64-character hash argument.
	 */
	static final String KEY = "recycle_cmd_" + "a".repeat(32), H = "5".repeat(64);

	/**
	 * Fixes every Intent argument except asset, fiat and account, the three under test.
	 */
	static RecycleApplication.Intent intent(String asset, String fiat, String account) {
		return new RecycleApplication.Intent(OWNER, KEY, H, H, "0", asset, fiat, H, account, "张三", "77", H, 1);
	}

	/**
	 * Reuses the intent's payload hash, asset and fiat, so only the four wallet quantities vary
	 * between calls.
	 */
	static RecycleApplication.Receipt receipt(RecycleApplication.Intent i, String quantityBefore, String frozenBefore, String quantityAfter, String frozenAfter) {
		return new RecycleApplication.Receipt(i, "1001", KEY, "42", H, H, i.payloadHash, H, "8001", "0", i.asset, i.fiat,
				quantityBefore, frozenBefore, quantityAfter, frozenAfter);
	}

	@Test
	public void quoteIsTheAssetTimesZeroPointNineEightAndTheReceiptFreezesExactlyIt() {
		assertEquals("1.5000", RecycleApplication.amount("1.5"));
		// Five decimal places are rejected rather than rounded.
		assertThrows(IllegalArgumentException.class, () -> RecycleApplication.amount("1.23456"));
		assertThrows(IllegalArgumentException.class, () -> RecycleApplication.amount("0"));
		// 1.2345 x 0.98 = 1.20981, rounded half up to 1.21
		assertEquals("1.21", intent("1.2345", "1.21", "user@example.com").fiat);
		assertThrows(IllegalArgumentException.class, () -> intent("1.2345", "1.20", "user@example.com"));
		// 1.5 × 0.98 is exactly 1.47, so this rejection comes from the asset not being written
		// with four decimals.
		assertThrows(IllegalArgumentException.class, () -> intent("1.5", "1.47", "user@example.com"));
		// The amounts are valid here, so the space inside the account alone causes the rejection.
		assertThrows(IllegalArgumentException.class, () -> intent("1.5000", "1.47", "user @example.com"));

		RecycleApplication.Intent intent = intent("10.0000", "9.80", "user@example.com");
		assertEquals("8001", receipt(intent, "50.0000", "0.0000", "40.0000", "10.0000").orderId);
		// the cards move from the quantity into the frozen quantity, not the other way
		assertThrows(IllegalArgumentException.class, () -> receipt(intent, "40.0000", "10.0000", "50.0000", "0.0000"));
		// Quantity falls by 10, but frozen grows by only 9, so the receipt is refused.
		assertThrows(IllegalArgumentException.class, () -> receipt(intent, "50.0000", "0.0000", "40.0000", "9.0000"));
	}
}
