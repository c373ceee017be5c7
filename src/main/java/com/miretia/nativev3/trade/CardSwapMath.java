/*
 * Exact decimal checks for card-swap quantities and their cost.
 */
package com.miretia.nativev3.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CardSwapMath {
  private CardSwapMath() {}

  public static BigDecimal amount(String text) {
    // Allows up to 14 integer digits with no leading zero and at most two decimals: "12.5" passes,
    // "012" and "1.234" throw.
    if (text == null || !text.matches("(?:0|[1-9][0-9]{0,13})(?:\\.[0-9]{1,2})?")) {
      throw new IllegalArgumentException("数量最多保留两位小数");
    }
    BigDecimal value = new BigDecimal(text);
    if (value.signum() <= 0) throw new IllegalArgumentException("请输入大于0的数量");
    return value;
  }

  public static BigDecimal cost(String quantity, String step, String rate) {
    try {
      // Cost is quantity × rate ÷ step, which must be exact at two decimals: quantity 1, rate 1,
      // step 3 throws.
      return amount(quantity).multiply(new BigDecimal(rate)).divide(new BigDecimal(step), 2, RoundingMode.UNNECESSARY);
    } catch (ArithmeticException ignored) {
      throw new IllegalArgumentException("该数量不能按原比例精确兑换，请按页面提示的步长填写");
    }
  }

  public static BigDecimal ratio(String base, String target) {
    // Scale is 36 with HALF_UP; a zero base throws ArithmeticException.
    return new BigDecimal(target).divide(new BigDecimal(base), 36, RoundingMode.HALF_UP);
  }
}
