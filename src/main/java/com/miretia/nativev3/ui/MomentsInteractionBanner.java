package com.miretia.nativev3.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The "N条新互动" pill above the feed. It is hidden while the count is zero. */
final class MomentsInteractionBanner extends FrameLayout {
    private final TextView label;

    MomentsInteractionBanner(MainActivity activity, Ui ui) {
        super(activity);
        setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        LinearLayout pill = ui.row();
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(ui.d(14), ui.d(8), ui.d(14), ui.d(8));
        pill.setBackground(ui.bg(0xFF242424, 18, false));
        label = ui.text("", 14, 0xFFD6D6D6, true);
        pill.addView(label, new LinearLayout.LayoutParams(-2, -2));
        pill.addView(ui.icon("right", 12, 0xFF909090), new LinearLayout.LayoutParams(ui.d(18), ui.d(22)));
        addView(pill, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        setCount(0L);
    }

    /** Counts over 99 show as 99+. */
    void setCount(long count) {
        String text = (count > 99 ? "99+" : Long.toString(count)) + "条新互动";
        label.setText(text);
        setContentDescription(text + "，查看互动消息");
        setVisibility(count > 0 ? VISIBLE : GONE);
        setClickable(count > 0);
    }
}
