package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** A chat title that can carry a small green online mark after the name. */
final class OnlineNameView extends TextView {
    private final GradientDrawable mark = new GradientDrawable();

    OnlineNameView(Context context, int color, boolean strong) {
        super(context);
        setTextSize(17);
        PageTheme.text(this, color);
        setIncludeFontPadding(false);
        setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        int size = Math.round(7 * getResources().getDisplayMetrics().density);
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(0xFF07C160);
        mark.setSize(size, size);
        setCompoundDrawablePadding(size);
    }

    void online(boolean value) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, value ? mark : null, null);
    }
}
