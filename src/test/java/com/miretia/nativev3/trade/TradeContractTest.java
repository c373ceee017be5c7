/*
 * Unit checks of trade rules that need no device. It covers price and amount parsing, pair
 * direction and card swap cost, and percentage sizing from a balance. It also checks cancel quotes
 * against the order whose lock they release, and the market read budget, which lets one read run
 * at a time within an owner and pair scope. OWNER and PAIR are the shared owner 1001 and the
 * UB/TOKEN pair 1.
 */
package com.miretia.nativev3.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class TradeContractTest {
	static final TradeContract.Owner OWNER = new TradeContract.Owner("1001", "e1");
	static final TradeContract.Pair PAIR = new TradeContract.Pair("1", "UB", "TOKEN", "1", "1000", true);

	@Test
	public void priceAmountAndSwapInputsKeepTheirDecimalRules() {
		// 0.25 and 2.5 pass while 2.55 and 0.255 are refused, so the allowed decimals are not one
		// fixed count.
		assertEquals("0.25", TradeContract.inputPrice("0.25").toPlainString());
		assertEquals("2.5", TradeContract.inputPrice("2.5").toPlainString());
		for (String bad : new String[]{"2.55", "0.255", "-1", "1e2"}) {
			assertThrows(IllegalArgumentException.class, () -> TradeContract.inputPrice(bad));
		}
		// Amounts refuse 1.25 and zero.
		assertThrows(IllegalArgumentException.class, () -> TradeContract.inputAmount("1.25"));
		assertThrows(IllegalArgumentException.class, () -> TradeContract.inputAmount("0"));
		// a value the old service receives as a double must survive the round trip
		assertThrows(IllegalArgumentException.class, () -> TradeContract.inputAmount("123456789012345678.1"));
		// A pair with TOKEN as base and UB as quote is refused, so the base and quote order is
		// fixed.
		assertThrows(IllegalArgumentException.class, () -> new TradeContract.Pair("1", "TOKEN", "UB", "1", "10", true));
		// Card swap cost for 1.5 at 1 to 2 is 1.5 × 2 / 1 = 3.00; 1 at 3 to 1 gives 1 / 3, which
		// is not exact and throws.
		assertEquals("3.00", CardSwapMath.cost("1.5", "1", "2").toPlainString());
		assertThrows(IllegalArgumentException.class, () -> CardSwapMath.cost("1", "3", "1"));
	}

	@Test
	public void percentageIsTakenFromAFreshBalanceRoundedDown() {
		TradeContract.Access access = new TradeContract.Access(OWNER, PAIR, "7.77", "100", true, false, 1000);
		// 100 TOKEN at 3 per UB buys 33.3, of which 50% is 16.6 (rounded down, never up)
		assertEquals("16.6", TradeSizing.percentage(access, OWNER, TradeContract.Side.BUY, "3", 50, 2000, 15000));
		// Selling is refused with this access.
		assertThrows(IllegalStateException.class, () -> TradeSizing.percentage(access, OWNER, TradeContract.Side.SELL, "3", 50, 2000, 15000));
		// Raising the sixth argument from 2000 to 17000, past the 15000 after it, makes the same
		// call throw, which is how a stale balance shows up here.
		assertThrows(IllegalStateException.class, () -> TradeSizing.percentage(access, OWNER, TradeContract.Side.BUY, "3", 50, 17000, 15000));
		// An owner with e2 instead of e1 does not match the access.
		assertThrows(IllegalStateException.class, () -> TradeSizing.percentage(access, new TradeContract.Owner("1001", "e2"), TradeContract.Side.BUY, "3", 50, 2000, 15000));
		// One percent is refused, and so is a price of 80 at 25 percent: 100 / 80 = 1.25, a
		// quarter of which rounds down to 0.3.
		assertThrows(IllegalArgumentException.class, () -> TradeSizing.percentage(access, OWNER, TradeContract.Side.BUY, "3", 1, 2000, 15000));
		assertThrows(IllegalArgumentException.class, () -> TradeSizing.percentage(access, OWNER, TradeContract.Side.BUY, "80", 25, 2000, 15000));
	}

	/**
	 * Builds a cancel quote for order 501 on pair 1; the release asset follows the side, TOKEN for
	 * buy and UB for sell, while remaining, release and budget vary per case.
	 */
	static JSONObject quote(String type, String remaining, String release, Object budget) throws Exception {
		return new JSONObject().put("schema", "miretia-original-trade-cancel-quote-v1").put("owner_uid", "1001").put("request_id", "v31c-" + "a".repeat(36))
				.put("technical_confirmation_only", true).put("asset_operation_performed", false).put("payload_sha256", "9".repeat(64))
				.put("release_asset", type.equals("buy") ? "TOKEN" : "UB").put("release_amount", release)
				.put("order", new JSONObject().put("id", "501").put("pair_id", "1").put("type", type).put("user_id", "1001").put("status", "open")
						.put("price", "2.5").put("amount", "10").put("remaining", remaining).put("buy_quote_budget", budget))
				.put("pair", new JSONObject().put("id", "1").put("base_code", "UB").put("quote_code", "TOKEN").put("quote_asset_id", "3").put("base_asset_id", "2"));
	}

	@Test
	public void cancelQuoteReleasesExactlyTheUnfilledLock() throws Exception {
		String key = "v31c-" + "a".repeat(36);
		// A buy with 4 remaining at 2.5 releases 10.0 of TOKEN, whose asset id in the pair is 3.
		assertEquals("3", new TradeCancelQuote(OWNER, key, "501", quote("buy", "4", "10.0", JSONObject.NULL)).releaseId);
		// A sell releases its remaining 4 UB as is.
		assertEquals("4", new TradeCancelQuote(OWNER, key, "501", quote("sell", "4", "4", JSONObject.NULL)).release.toPlainString());
		// a buy placed with a quote budget locks the budget itself
		assertEquals("4", new TradeCancelQuote(OWNER, key, "501", quote("buy", "4", "4", "25")).release.toPlainString());
		// Rejected: a buy releasing 4 without a budget, 11 remaining on an order of only 10, and a
		// sell releasing 10.0 instead of 4.
		for (JSONObject bad : new JSONObject[]{quote("buy", "4", "4", JSONObject.NULL), quote("buy", "11", "27.5", JSONObject.NULL),
				quote("sell", "4", "10.0", JSONObject.NULL)}) {
			assertThrows(Exception.class, () -> new TradeCancelQuote(OWNER, key, "501", bad));
		}
		// Order id 502 does not match the quote's 501.
		assertThrows(Exception.class, () -> new TradeCancelQuote(OWNER, key, "502", quote("buy", "4", "10.0", JSONObject.NULL)));
		assertTrue(TradeReleasePolicy.rejectsNewCommand("trade_execute_original"));
	}

	@Test
	public void marketReadsRunOneAtATimeWithinTheirScope() {
		// The budget needs at least 1500 between read starts; time is passed in as plain numbers.
		MarketReadBudget budget = new MarketReadBudget(1500);
		budget.scope(OWNER, "1", true);
		long first = budget.begin(10_000);
		// A read at 10100 is refused while the first is still running.
		assertEquals(-1, budget.begin(10_100));
		assertTrue(budget.finish(first, OWNER, "1"));
		// After finishing, 11000 is still refused, only 1000 after the start at 10000; 11600 is
		// 1600 later and passes.
		assertEquals(-1, budget.begin(11_000));
		long second = budget.begin(11_600);
		budget.scope(OWNER, "2", true);
		// the reply of a read started for another pair is not applied
		assertEquals(false, budget.finish(second, OWNER, "1"));
		// 13200 is 1600 after the last start and a new read begins, so the budget is free again
		// after the dropped reply.
		assertTrue(budget.begin(13_200) > 0);
	}
}
