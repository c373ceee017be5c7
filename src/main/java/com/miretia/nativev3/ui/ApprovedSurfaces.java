/*
 * Static helpers for the dark surfaces these pages use: a flat fill color, a padded rounded card,
 * adding children to a group with 8dp spacing, thin divider rules with an optional left inset, and
 * tappable rows that combine an icon, a title, optional detail text and a trailing arrow.
 */
package com.miretia.nativev3.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class ApprovedSurfaces {
    static final int PAPER = 0xff111111;

    private ApprovedSurfaces() {
    }

    static Drawable wash(Ui ui) {
        return new ColorDrawable(PAPER);
    }

    static LinearLayout card(Ui ui) {
        LinearLayout card = ui.col();
        card.setPadding(ui.d(12.0F), ui.d(10.0F), ui.d(12.0F), ui.d(8.0F));
        card.setBackground(ui.bg(0xff181818, 15, false));
        return card;
    }

    static void add(Ui ui, LinearLayout group, View child) {
        // A gap is added only before the second and later children, so the card never starts with
        // empty space.
        if (group.getChildCount() > 0) {
            ui.gap(group, 8);
        }
        ui.add(group, child, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static void rule(Ui ui, LinearLayout group, int inset) {
        View rule = new View(group.getContext());
        rule.setBackgroundColor(0xff222222);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.d(1.0F));
        // inset is in dp and is converted with ui.d; 0 gives a full-width rule.
        params.leftMargin = ui.d(inset);
        group.addView(rule, params);
    }

    static LinearLayout entry(MainActivity activity, Ui ui, String title, String detail, String icon,
                              Runnable action) {
        LinearLayout row = ui.row();
        // Rows with a detail line are 62dp tall instead of 52dp to fit the second line of text.
        row.setMinimumHeight(ui.d(detail == null ? 52.0F : 62.0F));
        row.addView(HomeVectorIcons.icon(activity, icon), new LinearLayout.LayoutParams(ui.d(23.0F), ui.d(23.0F)));
        LinearLayout copy = ui.col();
        ui.add(copy, ui.text(title, 15, 0xffd6d6d6, false), 22);
        if (detail != null) {
            ui.gap(copy, 3);
            ui.add(copy, ui.text(detail, 11, 0xff909090, false), 17);
        }
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLayout.leftMargin = ui.d(14.0F);
        row.addView(copy, textLayout);
        row.addView(HomeVectorIcons.icon(activity, "right"), new LinearLayout.LayoutParams(ui.d(15.0F), ui.d(18.0F)));
        row.setContentDescription(title);
        ui.touch(row, Color.TRANSPARENT, 12);
        // The action runs on every click with no liveness check, so callers that need one must
        // include it in the action.
        row.setOnClickListener(view -> action.run());
        return row;
    }
}
