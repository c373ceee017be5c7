/*
 * Turns raw message timestamps, in seconds or milliseconds, into short Chinese-locale labels
 * relative to a given now. chatTime is the fuller form: time alone for today, a yesterday label
 * plus time, otherwise month, day and time. time is the compact form for lists: it blanks
 * timestamps more than five minutes ahead, shows time of day for today and a word for yesterday,
 * and otherwise shows the date, with the year only when it differs from now's.
 */
package com.miretia.nativev3.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class MessageListPresentation {
    private MessageListPresentation() { }
    static String chatTime(long raw, String fallback, long now) {
        // A zero or negative timestamp shows the fallback, or an empty string when the fallback is
        // null.
        if (raw <= 0) return fallback == null ? "" : fallback;
        // Values below 100,000,000,000 count as seconds: 1,700,000,000 becomes 1,700,000,000,000
        // ms.
        if (raw < 100_000_000_000L) raw *= 1_000L;
        Calendar nowDate = Calendar.getInstance(), messageDate = Calendar.getInstance();
        nowDate.setTimeInMillis(now); messageDate.setTimeInMillis(raw);
        String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(raw));
        if (nowDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
            nowDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) return time;
        // Moving now back one day tests for yesterday; crossing a year boundary is handled because
        // Calendar rolls the year back too.
        nowDate.add(Calendar.DAY_OF_YEAR, -1);
        if (nowDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
            nowDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) return "昨天 " + time;
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(raw));
    }
    static String time(long raw, String fallback, long now) {
        if (raw <= 0) return fallback == null ? "" : fallback;            // Second timestamps become
        if (raw < 100_000_000_000L) raw *= 1_000L;                        // milliseconds.
        // Timestamps more than 300,000 ms (five minutes) ahead of now return an empty label, which
        // allows small clock skew.
        if (raw > now + 300_000L) return "";
        Calendar nowDate = Calendar.getInstance(), messageDate = Calendar.getInstance();
        nowDate.setTimeInMillis(now); messageDate.setTimeInMillis(raw);
        if (nowDate.get(Calendar.ERA) == messageDate.get(Calendar.ERA) &&
            nowDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
            nowDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR))
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(raw));
        nowDate.add(Calendar.DAY_OF_YEAR, -1);
        if (nowDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
            nowDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR))
            return "昨天";
        // A new Calendar is used because nowDate has already been moved back one day, which would
        // give the wrong year when now is the first day of a year.
        Calendar current = Calendar.getInstance(); current.setTimeInMillis(now);
        return new SimpleDateFormat(current.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) ?
            "M/d" : "yyyy/M/d", Locale.CHINA).format(new Date(raw));
    }
}
