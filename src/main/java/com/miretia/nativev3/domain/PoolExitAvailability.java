/*
 * Chooses a user-facing explanation for a pool exit check from four decimal quantity strings and a
 * satisfiable-quote flag. It throws IllegalArgumentException on malformed or contradictory input.
 */
package com.miretia.nativev3.domain;

import java.math.BigDecimal;

/** Integer-only UI precheck storing no wallet or account balances. */
public final class PoolExitAvailability {
    private PoolExitAvailability() {}
    /**
     * Accepts unsigned decimals with up to 16 integer digits, no leading zeros, and an optional 1
     * to 8 fraction digits. "0.5" passes, while "01" and "-1" are rejected.
     */
    private static BigDecimal amount(String value) {
        if (value == null || !value.matches(
                "(?:0|[1-9][0-9]{0,15})(?:\\.[0-9]{1,8})?")) {
            throw new IllegalArgumentException("Original quantity required");
        }
        return new BigDecimal(value);
    }

    public static String explanation(boolean quoteSatisfiable, String entryQuantity,
                                     String availableUnits, String requestedUnits,
                                     String selectedPoints) {
        BigDecimal entry = amount(entryQuantity);
        BigDecimal available = amount(availableUnits);
        BigDecimal requested = amount(requestedUnits);
        BigDecimal selected = amount(selectedPoints);
        // requested must be a positive whole number, and "3.00" passes because stripping zeros
        // gives scale 0. selected must be positive but may be fractional.
        if (requested.signum() <= 0 || selected.signum() <= 0
                || requested.stripTrailingZeros().scale() > 0) {
            throw new IllegalArgumentException("Integer units required");
        }
        // Entitlement requires entry to cover selected and available to cover requested.
        boolean entitled = entry.compareTo(selected) >= 0
                && available.compareTo(requested) >= 0;
        // A satisfiable quote that contradicts entitlement throws rather than returning text.
        if (quoteSatisfiable && !entitled) {
            throw new IllegalArgumentException("Inconsistent original quote");
        }
        if (quoteSatisfiable) {
            return "已通过本次原池核对，确认时服务器会再次核验。";
        }
        // Because selected is positive, an all-zero pool is never entitled. This branch must
        // therefore precede the not-entitled one to be reachable.
        if (entry.signum() == 0 && available.signum() == 0) {
            return "本人在此原池暂无可取单位，未提交取出。";
        }
        if (!entitled) {
            return "本人原池可取整数单位或登记数量不足，请减少单位后重新核对。未提交取出。";
        }
        return "本人原池数量符合本次取出要求，但系统账户可用数量不足，暂不能转回钱包。"
                + "未扣减本人原池，请等待平台处理。";
    }
}
