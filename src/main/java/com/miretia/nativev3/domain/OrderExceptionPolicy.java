/*
 * Sorts an order into one of four exception buckets from its type, status and original time, and
 * parses the two timestamp formats that this bucketing uses. Status decides first: failure
 * statuses win, unknown statuses are ignored, and only a withdrawal awaiting payment whose
 * original time has been reached is overdue. Every other known in-progress status is pending.
 */
package com.miretia.nativev3.domain;

import java.util.Arrays;

public final class OrderExceptionPolicy {
    private OrderExceptionPolicy() {}

    public enum Bucket { OVERDUE, FAILED, PENDING, NONE }

    public static Bucket classify(String type, String status,
                                  String originalTimeText, long now) {
        if (status == null) return Bucket.NONE;
        if (Arrays.asList("failed", "error", "payment_failed",
                "payout_failed").contains(status)) return Bucket.FAILED;
        if (!Arrays.asList("pending", "pending_review", "approved",
                "processing", "pending_pay", "paid").contains(status)) {
            return Bucket.NONE;
        }
        if (type.equals("withdraw") && status.equals("pending_pay")) {
            long originalTime = originalTime(originalTimeText);
            // Both times must be positive, so an unparsable original time leaves the order pending
            // instead of overdue.
            if (originalTime > 0 && now > 0 && now >= originalTime) {
                return Bucket.OVERDUE;
            }
        }
        return Bucket.PENDING;
    }

    public static long originalTime(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?")) return 0;
        // The first 19 characters hold the whole-second part; any fraction is handled separately
        // because the parser pattern has no fraction field.
        String second = value.substring(0, 19);
        java.text.SimpleDateFormat parser =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        java.util.Locale.ROOT);
        parser.setLenient(false);
        parser.setTimeZone(java.util.TimeZone
                .getTimeZone("Asia/Shanghai"));
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        java.util.Date parsed = parser.parse(second, position);
        if (parsed == null || position.getIndex() != second.length()) return 0;
        long fractionMillis = 0;
        if (value.length() > 19) {
            // Fraction as microseconds, rounded up to whole milliseconds
            fractionMillis = Long.parseLong(
                    (value.substring(20) + "000000").substring(0, 6));
            // For example, ".5" pads to 500000 µs and gives 500 ms, while ".000001" gives 1 ms.
            fractionMillis = (fractionMillis + 999) / 1000;
        }
        return parsed.getTime() + fractionMillis;
    }

    public static long httpDate(String value) {
        if (value == null) return 0;
        java.text.SimpleDateFormat parser =
                new java.text.SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        parser.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        parser.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        java.util.Date parsed = parser.parse(value, position);
        return parsed == null || position.getIndex() != value.length()
                ? 0 : parsed.getTime();
    }
}
