/*
 * Tests CancellationContract's value rules: money parsing to exact decimals, building a
 * Preparation and an Intent, and the checks a Receipt runs against the Intent it answers. The
 * receipt helper fills in fixed hashes and ids. It varies only the asset amount and the wallet
 * quantity and frozen quantity after the cancellation.
 */
package com.miretia.nativev3.funds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CancellationContractTest {
	static final String H1 = "1".repeat(64), H2 = "2".repeat(64), H3 = "3".repeat(64);

	/**
	 * The wallet before is 100 with 5 frozen; releasing the prepared 5 gives 105 with 0 frozen, so
	 * 105.0000 passes while 104.9999, or 1 still frozen, is refused.
	 */
	static CancellationContract.Receipt receipt(CancellationContract.Intent i, String asset, String after, String frozenAfter) {
		return new CancellationContract.Receipt(i, "1001", i.commandKey, "9001", H1, H2, i.payloadHash, H3, "77", "5", asset, "3.50",
				"100", "5", after, frozenAfter);
	}

	@Test
	public void amountsAreExactDecimalsAndTheReceiptMustReleaseExactlyTheFrozenAmount() {
		assertEquals("12.34", CancellationContract.money("12.34", 2).toPlainString());
		// Refused: three decimals where the scale is 2, a leading zero, no integer digit, a sign,
		// exponent form and a leading space.
		for (String bad : new String[]{"12.345", "012", ".5", "-1", "1e3", " 1"}) {
			assertThrows(IllegalArgumentException.class, () -> CancellationContract.money(bad, 2));
		}
		CancellationContract.Owner owner = new CancellationContract.Owner("1001", "e1");
		// A Preparation whose asset amount is 0 is refused at construction.
		assertThrows(IllegalArgumentException.class, () -> new CancellationContract.Preparation(owner, H1, H2, "77", "5", "0", "3.50", H3, 1));
		CancellationContract.Intent intent = new CancellationContract.Intent(
				new CancellationContract.Preparation(owner, H1, H2, "77", "5", "5", "3.50", H3, 1), "funds_wdc_" + "a".repeat(32));
		assertEquals("9001", receipt(intent, "5", "105.0000", "0").commandId);
		assertThrows(IllegalArgumentException.class, () -> receipt(intent, "5", "104.9999", "0"));
		assertThrows(IllegalArgumentException.class, () -> receipt(intent, "5", "105", "1"));
		// the receipt repeats the prepared amount as written: "5.0" is another amount text
		assertThrows(IllegalArgumentException.class, () -> receipt(intent, "5.0", "105", "0"));
		// owner is uid and session epoch
		assertThrows(IllegalStateException.class, () -> intent.explicit(new CancellationContract.Owner("1001", "e2"), true, true));
		// With the right owner, a false second flag still throws IllegalStateException; both flags
		// must be true.
		assertThrows(IllegalStateException.class, () -> intent.explicit(owner, true, false));
	}
}
