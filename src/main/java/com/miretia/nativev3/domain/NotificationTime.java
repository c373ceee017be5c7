/*
 * Turns notification time text into epoch milliseconds and into a short display label, reading
 * every wall-clock form in the Asia/Shanghai zone. parse accepts epoch seconds or milliseconds, a
 * bare HH:mm, or one of several date-time patterns, and returns 0 for anything it cannot read.
 * label builds on parse and shows an hour-minute form for same-day events and a month-day form
 * otherwise.
 */
package com.miretia.nativev3.domain;

public final class NotificationTime {
    private static final java.util.TimeZone CHINA =
            java.util.TimeZone.getTimeZone("Asia/Shanghai");

    private NotificationTime() {}

    public static long parse(String value, long now) {
        // Empty, null or over-long input short-circuits to 0, the same result as a failed parse.
        if (value == null || value.isEmpty() || value.length() > 40) return 0;
        try {
            if (value.matches("[0-9]{10}|[0-9]{13}")) {
                long epoch = Long.parseLong(value);
                // Ten digits are read as seconds and thirteen as milliseconds; any other length
                // falls through to the date patterns.
                return value.length() == 10 ? epoch * 1000L : epoch;
            }
            if (value.matches("[0-9]{2}:[0-9]{2}")) {
                int hour = Integer.parseInt(value.substring(0, 2));
                int minute = Integer.parseInt(value.substring(3));
                if (hour > 23 || minute > 59) return 0;
                java.util.Calendar expected = java.util.Calendar
                        .getInstance(CHINA, java.util.Locale.ROOT);
                expected.setTimeInMillis(now);
                expected.set(java.util.Calendar.HOUR_OF_DAY, hour);
                expected.set(java.util.Calendar.MINUTE, minute);
                expected.set(java.util.Calendar.SECOND, 0);
                expected.set(java.util.Calendar.MILLISECOND, 0);
                // A time of day more than a minute ahead belongs to the previous day
                if (expected.getTimeInMillis() > now + 60_000L) {
                    // With now at 08:00, "09:30" resolves to 09:30 yesterday, while "08:00" and
                    // "08:01" stay today.
                    expected.add(java.util.Calendar.DATE, -1);
                }
                return expected.getTimeInMillis();
            }
            String[] formats = new String[] {
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
                    "yyyy-MM-dd"
            };
            // Each pattern is parsed strictly, and the full-consumption check rejects a pattern
            // that reads only a prefix of the value.
            for (String format : formats) {
                java.text.SimpleDateFormat parser =
                        new java.text.SimpleDateFormat(format,
                                java.util.Locale.ROOT);
                parser.setTimeZone(CHINA);
                parser.setLenient(false);
                java.text.ParsePosition position =
                        new java.text.ParsePosition(0);
                java.util.Date parsed = parser.parse(value, position);
                if (parsed != null && position.getIndex() == value.length()) {
                    return parsed.getTime();
                }
            }
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
        return 0;
    }

    public static String label(String value, long now) {
        long timestamp = parse(value, now);
        if (timestamp <= 0) return "";
        java.util.Calendar today = java.util.Calendar
                .getInstance(CHINA, java.util.Locale.ROOT);
        java.util.Calendar event = java.util.Calendar
                .getInstance(CHINA, java.util.Locale.ROOT);
        today.setTimeInMillis(now);
        event.setTimeInMillis(timestamp);
        boolean sameDay = today.get(java.util.Calendar.YEAR)
                == event.get(java.util.Calendar.YEAR)
                && today.get(java.util.Calendar.DAY_OF_YEAR)
                == event.get(java.util.Calendar.DAY_OF_YEAR);
        // A bare date carries no time of day, so even on the same day it is shown as month-day
        // rather than as 00:00.
        boolean compact = sameDay
                && !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}");
        java.text.SimpleDateFormat out = new java.text.SimpleDateFormat(
                compact ? "HH:mm" : "MM-dd", java.util.Locale.ROOT);
        out.setTimeZone(CHINA);
        return out.format(new java.util.Date(timestamp));
    }
}
