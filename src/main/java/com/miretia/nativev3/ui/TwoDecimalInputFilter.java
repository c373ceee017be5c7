/*
 * Limits decimal number inputs to at most two digits after the point. install acts only on
 * number-class inputs with the decimal flag, appends this filter once, and re-sets any current
 * text with three or more decimals so it passes through the filter. filter builds the text the
 * edit would produce, accepts it when it fits, converts whole-text replacements with too many
 * decimals via DisplayNumbers.entry, and rejects everything else.
 */
package com.miretia.nativev3.ui;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

import com.miretia.nativev3.domain.DisplayNumbers;

import java.util.Arrays;

final class TwoDecimalInputFilter implements InputFilter {
    static void install(EditText input) {
        int type = input.getInputType();
        if ((type & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_NUMBER
                || (type & InputType.TYPE_NUMBER_FLAG_DECIMAL) == 0) {
            return;
        }
        InputFilter[] filters = input.getFilters();
        for (InputFilter filter : filters) if (filter instanceof TwoDecimalInputFilter) return;
        InputFilter[] next = Arrays.copyOf(filters, filters.length + 1);
        next[filters.length] = new TwoDecimalInputFilter();
        input.setFilters(next);
        String current = input.getText().toString();
        // setText runs the filters with an empty destination, so the value arrives as a full
        // replacement and reaches the conversion branch in filter.
        if (current.matches("[+-]?[0-9]+\\.[0-9]{3,}")) input.setText(current);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned destination, int destinationStart, int destinationEnd) {
        String next = destination.subSequence(0, destinationStart).toString()
                + source.subSequence(start, end)
                + destination.subSequence(destinationEnd, destination.length());
        // Returning null keeps the edit as typed; "", "-", "." and "12.3" all pass, while typing a
        // third decimal digit fails.
        if (next.matches("[+-]?[0-9]*(?:\\.[0-9]{0,2})?")) return null;
        // Only a replacement of the whole text is converted; a partial edit that yields three or
        // more decimals is dropped by returning "".
        if (destinationStart == 0 && destinationEnd == destination.length()
                && next.matches("[+-]?[0-9]+\\.[0-9]{3,}")) {
            return DisplayNumbers.entry(next);
        }
        return "";
    }
}
