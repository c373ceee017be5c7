package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DisplayNumbersTest {
	/** Amounts show at most two decimals half-up, grouped, with tiny non-zero values marked; only plain decimals are amounts. */
	@Test
	public void amountsRoundGroupAndMarkTinyValues() {
		assertEquals("1,234,567.01", AmountDisplay.display("1234567.005"));
		assertEquals("-1,000", AmountDisplay.display("-1000.000"));
		assertEquals("<0.01 >-0.01 0.01", AmountDisplay.display("0.004") + " " + AmountDisplay.display("-0.004") + " " + AmountDisplay.display("0.005"));
		for (String bad : new String[]{"1e3", "+1", ".5", "5.", "1,000", null})
			assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> AmountDisplay.display(bad));
		assertEquals(DecimalAmount.parse("1.50"), DecimalAmount.parse("1.5"));
		assertThrows(IllegalArgumentException.class, () -> DecimalAmount.nonNegative("-0.01"));
	}

	/** Prose rounds long decimals but keeps identifiers, versions, links and labelled facts exact; typed entry truncates. */
	@Test
	public void textRoundsOnlyQuantities() {
		assertEquals("余额 12.35 元，−<0.01", DisplayNumbers.text("余额 12.345 元，−0.004"));
		assertEquals("版本 1.2.345 见 https://a.example/x/1.234", DisplayNumbers.text("版本 1.2.345 见 https://a.example/x/1.234"));
		assertEquals("1,234.57", DisplayNumbers.text("1,234.5678"));
		assertEquals("0.123456", DisplayNumbers.fact("订单编号", "0.123456"));
		assertEquals("0.12", DisplayNumbers.fact("数量", "0.123456"));
		assertEquals("1.23 -1.23", DisplayNumbers.entry("1.239") + " " + DisplayNumbers.entry("-1.239"));
		assertEquals("5.00", DisplayNumbers.preserveUnedited("5", "5.00"));
		assertEquals("5", DisplayNumbers.preserveUnedited("5", "5.01"));
	}
}
