/*
 * Unit tests for MallAmounts' card-limit and cash arithmetic and for MallPromotionLink's URL
 * forms, driving each with literal decimal strings and comparing the exact strings returned.
 */
package com.miretia.nativev3.mall;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MallAmountsTest {
	@Test
	public void cardLimitIsTheLowerOfRuleAndBalanceCutToCents() {
		// Two items allow 25.50 × 2 ÷ 3.33 ≈ 15.3 cards, so the balance 5.129 is the lower value,
		// and it is cut, not rounded, to 5.12.
		assertEquals("5.12", MallAmounts.maximumCards("25.50", "3.33", "5.129", 2));
		assertEquals("3.33", MallAmounts.maximumCards("10", "3", "100", 1));
		// A zero balance returns "0", not "0.00".
		assertEquals("0", MallAmounts.maximumCards("10", "3", "0", 1));
		// A rate of 0 makes the division throw instead of returning a limit.
		assertThrows(ArithmeticException.class, () -> MallAmounts.maximumCards("10", "0", "5", 1));
	}

	@Test
	public void cashIsGoodsPlusShippingLessTheTruncatedDeduction() {
		// Goods 25.50 × 2 = 51 plus shipping 8 is 59. The deduction 1.5 × 3.33 = 4.995 is cut to
		// 4.99, and 59 − 4.99 = 54.01.
		assertEquals("54.01", MallAmounts.cash("25.50", 2, "8", "1.5", "3.33"));
		assertEquals("59.00", MallAmounts.cash("25.50", 2, "8", "0", "0"));
		// A deduction of 2 × 1 on goods of 1 yields −1.00, not zero.
		assertEquals("-1.00", MallAmounts.cash("1", 1, "0", "2", "1"));
		// A price with three decimal places throws.
		assertThrows(ArithmeticException.class, () -> MallAmounts.cash("1.005", 1, "0", "0", "0"));
	}

	@Test
	public void promotionLinksParseOnlyTheirOwnForms() {
		String campaign = "0123456789abcdef0123456789abcdef";
		Bundle link = MallPromotionLink.parse(MallPromotionLink.url("7", campaign));
		assertEquals("7", link.getString("id"));
		assertEquals(campaign, link.getString("promotion"));
		assertEquals(campaign, MallPromotionLink.parse("miretia://mall-promotion/7." + campaign).getString("promotion"));
		assertNull(MallPromotionLink.parse("https://shop.example/mall-promotion.html?x=1#7." + campaign));
		assertNull(MallPromotionLink.parse("https://shop.example:8443/mall-promotion.html#7." + campaign));
		assertNull(MallPromotionLink.parse("https://evil.example/mall-promotion.html#7." + campaign));
		// A leading zero in the product id is refused.
		assertNull(MallPromotionLink.parse("https://shop.example/mall-promotion.html#07." + campaign));
		// url refuses an upper-case campaign code rather than lower-casing it.
		assertThrows(IllegalArgumentException.class, () -> MallPromotionLink.url("7", campaign.toUpperCase()));
		// An empty campaign leaves no promotion key in the scope bundle.
		assertFalse(MallPromotionLink.scope("7", "").containsKey("promotion"));
	}
}
