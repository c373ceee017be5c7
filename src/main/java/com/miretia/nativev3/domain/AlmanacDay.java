/*
 * Builds display labels and the yi and ji lists for one Gregorian date from the lunar calendar
 * library's Solar and Lunar objects. at() turns an instant into a date in the Shanghai zone and
 * reuses the last built day while the date is unchanged, so repeated calls on the same day share
 * one object; of() always builds a new one.
 */
package com.miretia.nativev3.domain;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class AlmanacDay {
    public static final String ZONE = "Asia/Shanghai";
    public final String date, solarLabel, lunarLabel, ganZhi, jieQi;
    public final List<String> yi, ji;
    /**
     * Shared by all at() callers; it is read and written only inside the synchronized at().
     */
    private static AlmanacDay cached;
    private AlmanacDay(int y, int m, int d) {
        Solar solar = Solar.fromYmd(y, m, d);
        Lunar lunar = solar.getLunar();
        date = solar.toYmd();
        solarLabel = m + "月" + d + "日  周" + solar.getWeekInChinese();
        lunarLabel = "农历" + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
        ganZhi = lunar.getYearInGanZhi() + "年 · " + lunar.getMonthInGanZhi()
                + "月 · " + lunar.getDayInGanZhi() + "日"; jieQi = lunar.getJieQi();
        yi = Collections.unmodifiableList(new ArrayList<String>(lunar.getDayYi()));
        ji = Collections.unmodifiableList(new ArrayList<String>(lunar.getDayJi()));
    }

    public static AlmanacDay of(int year, int month, int day) {
        return new AlmanacDay(year, month, day);
    }

    public static synchronized AlmanacDay at(long instant) {
        Calendar china = Calendar.getInstance(TimeZone.getTimeZone(ZONE), Locale.CHINA);
        china.setTimeInMillis(instant);
        // Calendar.MONTH counts from 0, so 1 is added: January gives m = 1.
        int y = china.get(Calendar.YEAR), m = china.get(Calendar.MONTH) + 1, d = china.get(Calendar.DAY_OF_MONTH);
        // The cache hits only when this key has the same form as date from toYmd(); otherwise each
        // call rebuilds the day.
        String key = String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d);
        if (cached == null || !cached.date.equals(key)) cached = of(y, m, d);
        return cached;
    }

    public static AlmanacDay today() { return at(System.currentTimeMillis()); }

    public static String join(List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) builder.append("  ");
            builder.append(item);
        }
        return builder.toString();
    }

    public String yiText() { return join(yi); }

    public String jiText() { return join(ji); }
}
