/*
 * Shows a focusable popup menu dropped from an anchor view, with one row per title holding an icon
 * and label, and returns the window to the caller. The titles, icons and actions arrays are read
 * with the same index, so icons and actions must be at least as long as titles or an
 * ArrayIndexOutOfBoundsException is thrown. Tapping a row closes the popup before running that
 * row's action.
 */
package com.miretia.nativev3.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

final class SocialActionMenu {
    static PopupWindow show(MainActivity activity, Ui ui, View anchor,
                            String[] titles, String[] icons, Runnable[] actions,
                            boolean centered) {
        LinearLayout menu = ui.col();
        menu.setPadding(0, ui.d(4), 0, ui.d(4));
        menu.setBackground(ui.bg(0xff2c2c2c, 6, false));
        PopupWindow window = new PopupWindow(
                menu, ui.d(200), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(ui.bg(0xff2c2c2c, 6, false));
        window.setOutsideTouchable(true);
        window.setElevation(ui.d(8));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        for (int i = 0; i < titles.length; i++) {
            // A final copy of the loop index is needed for the click lambda to capture.
            int index = i;
            LinearLayout row = ui.row();
            row.setPadding(ui.d(18), 0, ui.d(14), 0);
            row.addView(SocialStyle.icon(activity, ui, icons[i], 20, SocialStyle.INK),
                    new LinearLayout.LayoutParams(ui.d(22), ui.d(22)));
            TextView label = ui.text(titles[i], 16, SocialStyle.INK, false);
            LinearLayout.LayoutParams width =
                    new LinearLayout.LayoutParams(0, ui.d(46), 1);
            width.leftMargin = ui.d(12);
            label.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(label, width);
            ui.touch(row, 0xff2c2c2c, 0);
            row.setContentDescription(titles[i]);
            row.setOnClickListener(view -> {
                // Dismissed first, so the menu is already gone when the action runs.
                window.dismiss();
                actions[index].run();
            });
            ui.add(menu, row, 46);
        }
        // centered lifts the popup by half the anchor's height so it overlaps the anchor's middle;
        // a 48 px tall anchor gives an offset of -24 px.
        int verticalOffset = centered ? -anchor.getHeight() / 2 : -ui.d(4);
        window.showAsDropDown(anchor, 0, verticalOffset, Gravity.END);
        return window;
    }
}
