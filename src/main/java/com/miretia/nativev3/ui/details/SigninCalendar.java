/*
 * Builds a Monday-first month grid for the month of a yyyy-MM-dd server date, with today's cell
 * highlighted and its background showing whether today's sign-in is done. The date is parsed by
 * hand and checked against a strict UTC calendar, which also supplies the month length and the
 * weekday of the 1st.
 */
package com.miretia.nativev3.ui.details;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.Ui;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class SigninCalendar {
    static LinearLayout create(Ui ui, String serverDate, boolean signedToday) {
        // Checks only the digit layout; values such as month 13 are caught later by the
        // non-lenient calendar.
        if (!serverDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            throw new IllegalArgumentException("Invalid server date");
        int year = Integer.parseInt(serverDate.substring(0, 4));
        int month = Integer.parseInt(serverDate.substring(5, 7));
        int today = Integer.parseInt(serverDate.substring(8, 10));
        // UTC and Locale.ROOT keep the weekday math independent of the device's zone and locale.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // Clearing drops the current time fields, so only the parsed date is set.
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(year, month - 1, today);
        // Non-lenient calendar rejects impossible dates here.
        calendar.getTimeInMillis();
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Columns start on Monday.
        int leadingBlanks = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        LinearLayout layout = ui.col();
        ui.add(layout, ui.text(year + "年" + month + "月", 17, Ui.INK, true), -2);
        ui.gap(layout, 12);
        LinearLayout weekdays = ui.row();
        String[] labels = {"一", "二", "三", "四", "五", "六", "日"};
        for (String label : labels) {
            TextView cell = ui.text(label, 12, Ui.MUTED, false);
            cell.setGravity(Gravity.CENTER);
            weekdays.addView(cell, new LinearLayout.LayoutParams(0, ui.d(28), 1));
        }
        ui.add(layout, weekdays, -2);
        int cells = leadingBlanks + daysInMonth;
        // Rounds up to whole weeks: 6 blanks plus 31 days is 37 cells, padded to 42, so six rows.
        int padded = ((cells + 6) / 7) * 7;
        for (int rowStart = 0; rowStart < padded; rowStart += 7) {
            LinearLayout row = ui.row();
            for (int column = 0; column < 7; column++) {
                int day = rowStart + column - leadingBlanks + 1;
                // Cells before the 1st or after the month's last day get empty labels but still
                // take up a column.
                String label = (day >= 1 && day <= daysInMonth) ? Integer.toString(day) : "";
                TextView cell = ui.text(label, 14, day == today ? Ui.ACCENT : Ui.MUTED,
                        day == today);
                cell.setGravity(Gravity.CENTER);
                if (day == today) {
                    // A filled accent background with white text means signed today; a soft
                    // background with accent text means not yet signed.
                    cell.setBackground(ui.bg(signedToday ? Ui.ACCENT : Ui.SOFT, 18, false));
                    if (signedToday) cell.setTextColor(Color.WHITE);
                    cell.setContentDescription(serverDate + (signedToday ? " 今日已签到" : " 今日尚未签到"));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.d(40), 1);
                params.setMargins(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
                row.addView(cell, params);
            }
            ui.add(layout, row, -2);
        }
        ui.gap(layout, 8);
        return layout;
    }
}
