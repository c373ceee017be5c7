/*
 * Shared colors and small view builders for the social screens: a centered heading, an icon view,
 * a tappable icon action, a one-pixel divider and a navigation row with icon, label and trailing
 * arrow. icon prefers a vector drawable when NativeIconCatalog reports one and otherwise falls
 * back to ui.icon; action and entry both build their icons through it. entryColor maps a symbol
 * name to a tint, with a default for names it does not list.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;

final class SocialStyle {
    static final int PAGE = 0xff111111;
    static final int NAV = 0xff1f1f1f;
    static final int LIST = 0xff181818;
    static final int LINE = 0xff222222;
    static final int INK = 0xffd6d6d6;
    static final int MUTED = 0xff888888;
    static final int ORANGE = 0xfffa9d3b;
    static final int GREEN = 0xff07c160;
    static final int BLUE = 0xff2782d7;
    static final int RED = 0xfffa5151;
    static final int ROOT_TOOLBAR_HEIGHT = 48;

    private SocialStyle() {}

    static TextView rootHeading(Ui ui, String title) {
        TextView heading = ui.text(title, 17, INK, true);
        heading.setGravity(Gravity.CENTER);
        heading.setBackgroundColor(PAGE);
        // setAccessibilityHeading exists only from Android P, so older versions skip it and the
        // label reads as plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        return heading;
    }

    static View icon(Context quality,
                     Ui ui, String icon, int dp, int color) {
        // Names without a vector drawable return whatever ui.icon builds, so callers get a View
        // that is not always an ImageView.
        if (!NativeIconCatalog.hasVector(icon)) return ui.icon(icon, dp, color);
        ImageView view = new ImageView(quality);
        view.setImageResource(HomeVectorIcons.resource(quality, icon));
        // The filter uses PageTheme.ink of the color, while the tag keeps the untransformed color,
        // so the original value stays readable from the view.
        view.setColorFilter(PageTheme.ink(color));
        view.setTag(R.id.appearance_icon_tint, color);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is hidden from accessibility; the row or action around it carries the content
        // description.
        view.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static View action(Context quality,
                                Ui ui, String symbol,
                                String label, Runnable action) {
        FrameLayout view = new FrameLayout(quality);
        view.addView(icon(quality, ui, symbol, 22, INK),
                new FrameLayout.LayoutParams(ui.d(22), ui.d(22), Gravity.CENTER));
        ui.touch(view, 0, 0);
        view.setContentDescription(label);
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    static void rule(Ui ui, LinearLayout parent, int startDp) {
        View rule = new View(parent.getContext());
        rule.setBackgroundColor(LINE);
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, 1);
        layout.leftMargin = ui.d(startDp);
        parent.addView(rule, layout);
    }

    static int entryColor(String symbol) {
        // symbol must not be null, since a switch on a null String throws NullPointerException;
        // for example shop maps to its own tint and any unlisted name takes the default.
        switch (symbol) {
            case "wallet": case "rights": case "notice": return 0xfffa9d3b;
            case "fire": case "shop": return 0xffef7852;
            case "discovery-notice": case "discovery-poll": return 0xfff2a64d;
            case "movies": return 0xff8b6cdb;
            case "discovery-films": return 0xff9a86d8;
            case "videocam": return 0xffdf686c;
            case "link": return 0xff687dd5;
            case "clock": case "receipts":
            case "list": case "nav-apps": case "tv":
            case "settings": case "discovery-workbench":
            case "discovery-tv": case "discovery-miniapps":
            case "discovery-service":
                return 0xff2782d7;
            default: return 0xffff6a00;
        }
    }

    static LinearLayout entry(MainActivity activity, Ui ui,
                              String label, String symbol, Runnable action) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(24), 0, ui.d(14), 0);
        // The icon tint comes from entryColor of the same symbol, so rows built here cannot
        // override the color per route.
        row.addView(icon(activity, ui, symbol, 23, entryColor(symbol)),
                new LinearLayout.LayoutParams(ui.d(24), ui.d(24)));
        TextView title = ui.text(label, 17, INK, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelLayout =
                new LinearLayout.LayoutParams(0, ui.d(56), 1);
        labelLayout.leftMargin = ui.d(16);
        row.addView(title, labelLayout);
        row.addView(icon(activity, ui, "right",
                15, 0xff595959), new LinearLayout.LayoutParams(
                ui.d(20), ui.d(24)));
        ui.touch(row, LIST, 0);
        row.setContentDescription(label);
        row.setOnClickListener(clicked -> action.run());
        return row;
    }
}
