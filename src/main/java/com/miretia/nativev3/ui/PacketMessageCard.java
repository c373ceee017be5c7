/*
 * Lays out a message card with an icon, a greeting title, a status label, a divider and a caption
 * built from totalDisplay. A null or blank greeting gets a default title. Tapping runs open,
 * long-pressing runs menu, and the width is held at 236 dp or less.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PacketMessageCard extends LinearLayout {
    PacketMessageCard(Context context, Ui ui, String greeting, String totalDisplay,
               String status, Runnable open, Runnable menu) {
        super(context);
        setOrientation(VERTICAL);
        // status must not be null; empty and "active" share the brighter background, and every
        // other status uses the muted one.
        setBackground(ui.bg(status.isEmpty() || status.equals("active")
                ? 0xFFBB593C : 0xFF8D6250, 7, false));
        // Children are clipped to the background's outline.
        setPadding(0, 0, 0, 0); setClipToOutline(true); setTag("message-content");
        LinearLayout row = ui.row();
        row.setPadding(ui.d(13), ui.d(14), ui.d(13), ui.d(12));
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new PacketVisuals.Icon());
        row.addView(icon, new LayoutParams(ui.d(32), ui.d(40)));
        LayoutParams textLayout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLayout.leftMargin = ui.d(12); LinearLayout text = ui.col();
        row.addView(text, textLayout);
        TextView title = ui.text((greeting == null || greeting.trim().isEmpty())
                ? "恭喜发财，大吉大利" : greeting, 17, 0xFFF2D39E, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(text, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(text, 5);
        String label = "领取红包";
        // Only these three statuses change the label; any other value keeps the default one.
        if (status.equals("claimed")) label = "已领取";
        else if (status.equals("finished")) label = "已领完";
        else if (status.equals("expired")) label = "已过期";
        ui.add(text, ui.text(label, 12, 0xFFF2D39E, false), ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View line = new View(context); line.setBackgroundColor(0x247F412D);
        addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(1)));
        TextView caption = ui.text(totalDisplay + "红包", 11, 0xFFF2D3BE, false);
        caption.setPadding(ui.d(13), ui.d(5), ui.d(13), ui.d(6));
        addView(caption, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(view -> open.run());
        setOnLongClickListener(view -> { menu.run(); return true; });
        setFocusable(true);
        // The spoken description joins total, status label and title, since they sit in separate
        // views.
        setContentDescription(totalDisplay + "红包，" + label + "，" + title.getText());
    }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Example: at density 2.75, 236 dp rounds to 649 px; a parent offering at most 600 px gets
        // exactly 600, and an unspecified parent gets 649.
        int fixedWidth = Math.round(236 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? fixedWidth : Math.min(fixedWidth, MeasureSpec.getSize(widthSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }
}
