/*
 * Pure decisions for history viewing: whether a historical message may replay, judged by flags and
 * by comparing its send time with an estimated current server time, and whether the list viewport
 * keeps following new rows.
 */
package com.miretia.nativev3.im;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class LocalHistoryReplay {
    private LocalHistoryReplay() {}

    /** Legacy history never allows replay. */
    public static boolean allows(
            boolean legacy, boolean historicalReceipts,
            boolean senderTimeVerified, String sentAt,
            String historyServerTime, long historyResponseMillis,
            long localResponseMillis) {
        if (legacy || !historicalReceipts) return false;
        if (!senderTimeVerified) return true;
        // The local response time must be a valid stamp at or after the history response time.
        if (historyResponseMillis <= 0 || localResponseMillis < historyResponseMillis) return false;
        try {
            long sent = parse(sentAt);
            long historyNow = parse(historyServerTime);
            long elapsed = localResponseMillis - historyResponseMillis;
            if (elapsed > Long.MAX_VALUE - historyNow) return false;
            // Estimated server now is the history clock plus local time since the response; e.g.
            // server 12:00:00 with stamps 1000 and 4000 ms gives 12:00:03, and only messages sent
            // then or later replay.
            return sent >= historyNow + elapsed;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static long parse(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?")) {
            throw new IllegalArgumentException("Unverified history clock");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Only the first 19 characters are parsed, so fractional seconds accepted by the
            // pattern are dropped.
            return format.parse(value.substring(0, 19)).getTime();
        } catch (ParseException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    /** The historical viewport follows new rows only from its physical bottom. */
    public static boolean followsBottom(
            int firstVisible, int totalCount, int visibleCount, int thresholdRows) {
        // Example: 100 rows, first visible 85, 10 visible and threshold 5 leave 5 rows below, so
        // it follows.
        return totalCount == 0 || totalCount - firstVisible - visibleCount <= thresholdRows;
    }
}
