/*
 * Computes the amount for a 25/50/75/100 percent sizing choice from a fresh Access snapshot, with
 * the same owner, age, activity and direction checks as Access.validate. The result is truncated
 * to one decimal and checked through inputAmount.
 */
package com.miretia.nativev3.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Computes an order amount as a fixed percentage of the fresh available balance. */
public final class TradeSizing {
    private TradeSizing() {}
    public static String percentage(TradeContract.Access access, TradeContract.Owner owner,
            TradeContract.Side side, String unitPrice, int percent, long nowElapsedMs, long maxAgeMs) {
        if (percent != 25 && percent != 50 && percent != 75 && percent != 100) {
            throw new IllegalArgumentException("Invalid percentage");
        }
        // The age check here runs before the maxAgeMs <= 0 test, but any call with a nonpositive
        // maxAgeMs is still rejected.
        if (!access.owner.equals(owner) || nowElapsedMs < access.observedElapsedMs
                || nowElapsedMs - access.observedElapsedMs > maxAgeMs || maxAgeMs <= 0 || !access.pair.active) {
            throw new IllegalStateException("请先刷新本人可用余额");
        }
        if (side == TradeContract.Side.BUY ? !access.canBuy : !access.canSell) {
            throw new IllegalStateException("该方向未获原服务授权");
        }
        BigDecimal capacity;
        if (side == TradeContract.Side.BUY) {
            BigDecimal price = TradeContract.inputPrice(unitPrice);
            if (price.signum() == 0) {
                throw new IllegalArgumentException("零价委托请手动输入数量");
            }
            // Buy capacity is available quote divided by price, truncated to one decimal: 10 at
            // 0.3 gives 33.3.
            capacity = access.availableQuote.divide(price, 1, RoundingMode.DOWN);
        } else {
            capacity = access.availableBase.setScale(1, RoundingMode.DOWN);
        }
        if (access.pair.maximum.signum() > 0) capacity = capacity.min(access.pair.maximum);
        // The percentage is truncated to one decimal: 33.3 at 50 gives 16.65, which becomes 16.6.
        BigDecimal amount = capacity.multiply(BigDecimal.valueOf(percent))
                .divide(new BigDecimal("100"), 1, RoundingMode.DOWN);
        if (amount.compareTo(access.pair.minimum) < 0) {
            throw new IllegalArgumentException("该比例不足原最小委托数量");
        }
        // This call rechecks the one-decimal form, positivity and the double round trip before the
        // string is returned.
        TradeContract.inputAmount(amount.toPlainString());
        return amount.toPlainString();
    }
}
