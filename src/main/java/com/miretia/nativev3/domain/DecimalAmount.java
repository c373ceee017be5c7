/*
 * Holds an exact signed decimal parsed from a strict string form and compares by numeric value, so
 * 1.0 and 1.00 are equal and hash alike.
 */
package com.miretia.nativev3.domain;

import java.math.BigDecimal;

/** Signed wire decimal stored as exact BigDecimal; no monetary floating point paths exist. */
public final class DecimalAmount implements Comparable<DecimalAmount> {
    private final BigDecimal value;
    private DecimalAmount(BigDecimal value) { this.value = value; }

    public static DecimalAmount parse(String raw) {
        // Accepts an optional minus, digits and an optional fraction, up to 80 chars; 1e5, +1, .5
        // and 1,000 all throw.
        if (raw == null || !raw.matches("-?[0-9]+(?:\\.[0-9]+)?")
                || raw.length() > 80)
            throw new IllegalArgumentException("Invalid decimal amount");
        return new DecimalAmount(new BigDecimal(raw));
    }

    public static DecimalAmount nonNegative(String raw) {
        DecimalAmount amount = parse(raw);
        // Zero is allowed; only a value below zero is refused.
        if (amount.value.signum() < 0)
            throw new IllegalArgumentException("Negative balance");
        return amount;
    }

    public DecimalAmount add(DecimalAmount other) {
        return new DecimalAmount(value.add(other.value));
    }

    public DecimalAmount subtract(DecimalAmount other) {
        return new DecimalAmount(value.subtract(other.value));
    }

    /**
     * stripTrailingZeros alone would turn 100 into 1E+2; toPlainString writes 100 again, and 1.50
     * becomes 1.5.
     */
    public String plain() { return value.stripTrailingZeros().toPlainString(); }

    @Override
    public int compareTo(DecimalAmount other) { return value.compareTo(other.value); }

    @Override
    public boolean equals(Object other) {
        return other instanceof DecimalAmount && compareTo((DecimalAmount) other) == 0;
    }

    @Override public int hashCode() { return value.stripTrailingZeros().hashCode(); }
    @Override public String toString() { return plain(); }
}
