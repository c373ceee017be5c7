/*
 * Builds the group announcement screen for the group-announcement key and returns null for every
 * other key. The screen checks group_id locally first, then requests the group detail and renders
 * its name, number and notice in one card.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.ui.Ui;

public final class GroupReadPages {
    public static Fragment create(String key, Bundle arguments) {
        if (!key.equals("group-announcement")) return null;
        Announcement screen = new Announcement(); screen.setArguments(arguments); return screen;
    }

    public static final class Announcement extends OwnGroupScreen {
        @Override protected String title() { return "群公告"; }
        @Override protected void load() {
            clear(); String group = scope().getString("group_id", "");
            // Accepts 1 to 10 digits with no leading zero, then caps the value at
            // Integer.MAX_VALUE, and parseLong cannot overflow on ten digits; for example,
            // 2147483647 passes, while 2147483648, 0 and 012 show the prompt with no request.
            if (!group.matches("[1-9][0-9]{0,9}")
                    || Long.parseLong(group) > Integer.MAX_VALUE) {
                state.setText("请从本人群聊中选择原群。");
                return;
            }
            read("api_account_v3.php", "own_group_detail", fields("group_id", group),
                    json -> {
                        OwnGroups.Group item = OwnGroups.detail(json, host().runtime().sessions.capture().stamp.uid, group);
                        clear(); LinearLayout c = card();
                        // A null name falls back to the group number as the title.
                        ui.add(c, ui.text(item.name == null ? "群号 " + group : item.name, 18, Ui.INK, true), -2);
                        ui.gap(c, 8); ui.add(c, ui.text("群号 " + group, 12, Ui.MUTED, false), -2); ui.gap(c, 24);
                        // The notice is rendered as inert text without link detection.
                        TextView notice = ui.text(item.notice == null || item.notice.isEmpty()
                                ? "暂无群公告" : item.notice, 15, Ui.INK, false);
                        notice.setTextIsSelectable(true); notice.setAutoLinkMask(0); notice.setLinksClickable(false); ui.add(c, notice, -2);
                    });
        }
    }
}
