package com.miretia.nativev3.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The community row's unread marks: a dot for posts newer than the last one viewed, and the count
 * of new interactions. It watches while attached and shown.
 */
final class CommunityUnreadCounts extends LinearLayout {
    private final MainActivity activity;
    private final View dot;
    private final TextView badge;
    private MomentsUnreadWatch watch;

    CommunityUnreadCounts(MainActivity activity, Ui ui) {
        super(activity);
        this.activity = activity;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        dot = new View(activity);
        dot.setBackground(ui.bg(0xFFFA5151, 4, false));
        dot.setVisibility(GONE);
        addView(dot, new LayoutParams(ui.d(8), ui.d(8)));
        badge = ui.text("", 12, 0xFFFFFFFF, true);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(ui.d(6), 0, ui.d(6), 0);
        badge.setMinWidth(ui.d(18));
        badge.setBackground(ui.bg(0xFFFA5151, 9, false));
        badge.setVisibility(GONE);
        LayoutParams badgeSize = new LayoutParams(-2, ui.d(18));
        badgeSize.leftMargin = ui.d(6);
        badgeSize.rightMargin = ui.d(4);
        addView(badge, badgeSize);
    }

    /** Reads the counts again now, as when the discovery page comes back to the front. */
    void refresh() {
        if (watch != null) watch.close();
        watch = new MomentsUnreadWatch(activity, this::isShown,
                status -> dot.setVisibility(status.optLong("post_count") > 0 ? VISIBLE : GONE),
                count -> {
                    badge.setText(count > 99 ? "99+" : Long.toString(count));
                    badge.setVisibility(count > 0 ? VISIBLE : GONE);
                    setContentDescription(count > 0 ? count + "条新互动" : null);
                });
        watch.start("all");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        if (watch != null) watch.close();
        watch = null;
        super.onDetachedFromWindow();
    }
}
