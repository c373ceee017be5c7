/*
 * Describes a holding in one of four asset and pool-type pairs, fixing its per-unit amount and
 * display label from the pair and storing quantities as checked plain decimals. Construction
 * rejects any other pair or a malformed amount, and verifyOneUnitQuote checks that two quoted
 * prices both equal the unit amount.
 */
package com.miretia.nativev3.domain;

public final class OriginalPoolHolding {
    public final String asset, type, quantity, effectiveUnits, label, unitAmount;

    public static String unit(String asset, String type) {
        if ("UA".equals(asset)) {
            if ("whale".equals(type)) return "100000";
            if ("small".equals(type)) return "10000";
        }
        if ("UB".equals(asset)) {
            if ("partner".equals(type)) return "10000";
            if ("associate".equals(type)) return "2000";
        }
        throw new IllegalArgumentException("Original asset/pool mismatch");
    }

    public static String label(String asset, String type) {
        // Called for its check: an unknown pair throws here, so the ternaries below only see the
        // four valid pairs.
        unit(asset, type);
        if ("UA".equals(asset)) {
            return "whale".equals(type) ? "巨鲸池 · 福利卡" : "小鲸池 · 福利卡";
        }
        return "partner".equals(type) ? "合伙人池 · 算力卡" : "伙伴池 · 算力卡";
    }

    private static String decimal(String value, int whole, int fraction) {
        // For whole 16 and fraction 4, this accepts up to 16 integer digits with no leading zero
        // and up to 4 decimals, such as "12.5" but not "012" or "1.23456".
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,"
                + (whole - 1) + "})(?:\\.[0-9]{1," + fraction + "})?")) {
            throw new IllegalArgumentException("Exact original pool decimal required");
        }
        return DecimalAmount.nonNegative(value).plain();
    }

    public OriginalPoolHolding(String asset, String type, String quantity,
                               String units) {
        unitAmount = unit(asset, type);
        label = label(asset, type);
        this.asset = asset;
        this.type = type;
        this.quantity = decimal(quantity, 16, 4);
        effectiveUnits = decimal(units, 12, 8);
    }

    public void verifyOneUnitQuote(String usdt, String ub) {
        if (!unitAmount.equals(decimal(usdt, 14, 4))
                || !unitAmount.equals(decimal(ub, 14, 4))) {
            throw new IllegalArgumentException("Original unit rule mismatch");
        }
    }
}
