package com.miretia.nativev3.trade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardSwapMathTest {
	/** Amounts: positive, no leading zero, two decimals at most; a cost must come out exact at the offer's ratio. */
	@Test
	public void amountsAndExactCost() {
		assertEquals("0.01", CardSwapMath.amount("0.01").toPlainString());
		for (String bad : new String[]{"0", "0.00", "01", "1.234", "-1", "1e3", "", "123456789012345"}) {
			try { CardSwapMath.amount(bad); throw new AssertionError(bad); } catch (IllegalArgumentException expected) {}
		}
		assertEquals("2.00", CardSwapMath.cost("3", "3", "2").toPlainString());
		assertEquals("5.00", CardSwapMath.cost("10", "10", "5").toPlainString());
		try { CardSwapMath.cost("10", "3", "1"); throw new AssertionError("inexact"); } catch (IllegalArgumentException expected) {}
		assertEquals(0, CardSwapMath.ratio("4", "10").compareTo(new java.math.BigDecimal("2.5")));
	}
}
