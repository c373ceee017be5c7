/*
 * Validates message identifiers as canonical decimal strings of an unsigned 64-bit value and
 * checks them against legacy limits. canonical does the parsing for every other method, and ORDER
 * compares the resulting strings numerically.
 */
package com.miretia.nativev3.im;

import java.util.Comparator;

public final class MessageId {
    private MessageId() {}
    /**
     * Works only on digits without leading zeros: a shorter string is smaller, and equal lengths
     * compare lexically, so "9" < "10" and "18" < "19".
     */
    public static final Comparator<String> ORDER = (a, b) -> a.length() == b.length()
        ? a.compareTo(b)
        : Integer.compare(a.length(), b.length());

    public static String positive(Object value) {
        return canonical(value, false);
    }

    public static String optional(Object value) {
        return canonical(value, true);
    }

    private static String canonical(Object value, boolean allowZero) {
        // Only String, Integer and Long are accepted, so null, Double or BigInteger ids throw
        // rather than being rounded.
        if (!(value instanceof String || value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException("Original message identifier must be exact");
        }
        String text = String.valueOf(value);
        // Up to 20 digits are allowed. At 20 digits the lexical comparison is numeric, so values
        // above 18446744073709551615, the unsigned 64-bit maximum, are rejected.
        if (!text.matches(allowZero ? "0|[1-9][0-9]{0,19}" : "[1-9][0-9]{0,19}")
            || text.length() == 20 && text.compareTo("18446744073709551615") > 0) {
            throw new IllegalArgumentException("Original message identifier out of range");
        }
        return text;
    }

    /**
     * True when the id fits a signed long, up to Long.MAX_VALUE. Invalid input gives false instead
     * of throwing.
     */
    public static boolean legacySigned(Object value, boolean allowZero) {
        try {
            return ORDER.compare(canonical(value, allowZero), "9223372036854775807") <= 0;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * The id must be positive and strictly below Long.MAX_VALUE, so the maximum itself is refused.
     */
    public static boolean trustedLegacyAck(Object value) {
        try {
            return ORDER.compare(positive(value), "9223372036854775807") < 0;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * String ids keep full precision and pass at any valid size. Integer or Long ids pass only up
     * to 2^53 − 1, the largest integer a double holds exactly. For example, Long 9007199254740992
     * gives false, while the same digits as a String give true.
     */
    public static boolean exactLegacySocketId(Object value) {
        try {
            String id = positive(value);
            return value instanceof String || ORDER.compare(id, "9007199254740991") <= 0;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Unlike the legacy checks, this throws on null or invalid input, and a valid "0" counts as
     * absent.
     */
    public static boolean present(String value) {
        return !"0".equals(optional(value));
    }
}
