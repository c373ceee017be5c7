/*
 * Turns a TextView into a status line that is GONE while empty. Any text that replaces the whole
 * content and that NavigationReadPolicy.quiet accepts is changed to empty, which also hides the
 * view. A tag makes binding idempotent.
 */
package com.miretia.nativev3.ui;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.miretia.nativev3.R;

import java.util.Arrays;

/** A status line that stays hidden while empty and drops quiet text that would replace its whole content. */
public final class ReadProgress {
    private ReadProgress() {}

    public static TextView bind(TextView view) {
        // The marker tag makes repeat calls return at once instead of stacking another filter and
        // watcher.
        if (Boolean.TRUE.equals(view.getTag(R.id.quiet_read_status_bound))) return view;
        view.setTag(R.id.quiet_read_status_bound, true);
        InputFilter[] current = view.getFilters();
        InputFilter[] filters = Arrays.copyOf(current, current.length + 1);
        // The filter acts only when the edit spans the whole destination, as setText does, so
        // partial inserts pass. Returning null keeps the source as given, while "" replaces it
        // with nothing.
        filters[current.length] = (source, sourceStart, sourceEnd, destination, destinationStart, destinationEnd) ->
                destinationStart == 0 && destinationEnd == destination.length()
                && NavigationReadPolicy.quiet(source.subSequence(sourceStart, sourceEnd)) ? "" : null;
        view.setFilters(filters);
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Visibility follows length after every change, including changes the filter
                // emptied.
                view.setVisibility(view.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        // Setting the current text again runs existing content through the newly added filter.
        view.setText(view.getText());
        view.setVisibility(view.length() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }
}
