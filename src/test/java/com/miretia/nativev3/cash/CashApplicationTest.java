/*
 * Unit tests for the rules CashApplication applies to a withdrawal amount, its six percent fee and
 * the server's receipt. intent() builds an Intent from a fixed owner, key, context and masked
 * payee, so each case changes only the amount, fee and payout. Each refusal shows up as an
 * IllegalArgumentException from amount() or from a constructor.
 */
package com.miretia.nativev3.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CashApplicationTest {
	static final CashApplication.Owner OWNER = new CashApplication.Owner("1001", "e1");
	/**
	 * The key is a prefix followed by 32 characters and the context is 64 characters long; the
	 * transport test checks values of these shapes on the wire.
	 */
	static final String KEY = "cash_app_" + "a".repeat(32), CONTEXT = "4".repeat(64);

	static CashApplication.Intent intent(String amount, String fee, String payout) {
		return new CashApplication.Intent(OWNER, KEY, CONTEXT, amount, fee, payout, "张*", "138****5678", 1);
	}

	@Test
	public void amountAndSixPercentFeeFollowTheOneDecimalRule() {
		assertEquals("10.0", CashApplication.amount("10"));
		// Refused in turn: an amount below 10.0, two decimals, a leading zero, exponent notation
		// and a negative sign.
		for (String bad : new String[]{"9.9", "10.05", "010", "1e2", "-20"}) {
			assertThrows(IllegalArgumentException.class, () -> CashApplication.amount(bad));
		}
		// 25.5 minus the fee of 1.5 gives 24.0, and the result keeps one decimal.
		assertEquals("24.0", intent("25.5", "1.5", "24.0").payout);
		assertEquals("0.6", intent("10", "0.6", "9.4").fee);
		// 6% of 12.5 is 0.75: half up gives 0.8
		assertEquals("11.7", intent("12.5", "0.8", "11.7").payout);
		// 0.7 is the fee rounded down from 0.75, so the quote is refused.
		assertThrows(IllegalArgumentException.class, () -> intent("12.5", "0.7", "11.8"));
		// 6% of 25.5 is 1.53, rounded half up to 1.5; a quote rounding otherwise, or an unrounded fee, is refused
		assertThrows(IllegalArgumentException.class, () -> intent("25.5", "1.6", "23.9"));
		assertThrows(IllegalArgumentException.class, () -> intent("25.5", "1.53", "23.97"));
		// The fee is correct but the payout is not the amount minus the fee.
		assertThrows(IllegalArgumentException.class, () -> intent("25.5", "1.5", "24.5"));
	}

	@Test
	public void receiptMustMoveExactlyTheAmountFromCashIntoFrozen() {
		CashApplication.Intent intent = intent("25.5", "1.5", "24.0");
		// The balances carry four decimals: available goes from 100 to 74.5 and frozen from 0 to
		// 25.5, each moving by the full amount of 25.5.
		assertEquals("5001", new CashApplication.Receipt(intent, "1001", KEY, CONTEXT, "5001", "25.5", "1.5", "24.0",
				"100.0000", "0.0000", "74.5000", "25.5000").withdrawalId);
		// An available balance of 76.0 would mean only the payout of 24.0 left available, so the
		// receipt is refused.
		assertThrows(IllegalArgumentException.class, () -> new CashApplication.Receipt(intent, "1001", KEY, CONTEXT, "5001", "25.5", "1.5", "24.0",
				"100.0000", "0.0000", "76.0000", "25.5000"));
		// The same movement written with one decimal is refused, so the balances must use the
		// four-decimal form.
		assertThrows(IllegalArgumentException.class, () -> new CashApplication.Receipt(intent, "1001", KEY, CONTEXT, "5001", "25.5", "1.5", "24.0",
				"100.0", "0.0", "74.5", "25.5"));
		// A receipt whose request key differs from the intent's key is refused.
		assertThrows(IllegalArgumentException.class, () -> new CashApplication.Receipt(intent, "1001", "cash_app_" + "b".repeat(32), CONTEXT, "5001",
				"25.5", "1.5", "24.0", "100.0000", "0.0000", "74.5000", "25.5000"));
	}
}
