/*
 * Does decimal arithmetic on amounts passed in as strings, using BigDecimal so no binary
 * floating-point rounding enters the figures.
 */
package com.miretia.nativev3.mall;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MallAmounts {
    private MallAmounts() {}

    /**
     * Takes retained × discount ÷ cash, cut down to 2 places, then caps it at points, also cut to
     * 2 places. For example, "10", "3", "5", 2 gives 20/3 = 6.66, capped to 5.00, which returns
     * "5". A cash of zero throws ArithmeticException.
     */
    public static String maximumCards(String retained, String cash, String points, int discount) {
        String value = new BigDecimal(retained)
                .multiply(BigDecimal.valueOf(discount))
                .divide(new BigDecimal(cash), 2, RoundingMode.DOWN)
                .min(new BigDecimal(points).setScale(2, RoundingMode.DOWN))
                .stripTrailingZeros()
                .toPlainString();
        return value;
    }

    /**
     * Computes retained × quantity + points − (price × discount, cut to 2 places). The last
     * setScale with UNNECESSARY throws ArithmeticException if the sum has nonzero digits past 2
     * places.
     */
    public static String cash(String retained, int quantity, String points, String price, String discount) {
        BigDecimal total = new BigDecimal(retained)
                .multiply(BigDecimal.valueOf(quantity))
                .add(new BigDecimal(points))
                .subtract(new BigDecimal(price)
                        .multiply(new BigDecimal(discount))
                        .setScale(2, RoundingMode.DOWN))
                .setScale(2, RoundingMode.UNNECESSARY);
        return total.toPlainString();
    }
}
