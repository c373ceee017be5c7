/*
 * Static tables and mappings for the home screen's four tabs, its utility shortcuts and its app
 * shortcuts. LABELS fixes the tab order, root turns a tab index into a root route number,
 * restoredRoot turns a saved route number back into one of those roots, and badge formats an
 * unread count for display.
 */
package com.miretia.nativev3.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HomeNavigation {
    public static final List<String> LABELS = Collections.unmodifiableList(Arrays.asList("消息", "通讯录", "发现", "我的"));

    public static final class Entry {
        public final String label, icon, route;
        public Entry(String l, String i, String r) { label = l; icon = i; route = r; }
    }

    public static final List<Entry> UTILITIES = Collections.unmodifiableList(Arrays.asList(
            new Entry("检查更新", "refresh", "update"),
            new Entry("服务顾问", "headphones", "home-advisor"),
            new Entry("官方群聊", "staff", "home-official-group"),
            new Entry("今日黄历", "calendar", "almanac"),
            new Entry("历史权益", "gift", "historical-rights"),
            new Entry("资格证书", "auth", "shareholder-certificate"),
            new Entry("收款账户", "wallet", "payment-settings"),
            new Entry("账号安全", "locked", "security"),
            new Entry("更多服务", "folder-add", "home-services")));

    public static final List<Entry> APPS = Collections.unmodifiableList(Arrays.asList(
            new Entry("电视直播", "videocam", "legacy-pages-apps-tv-live-hall"),
            new Entry("热爱影视", "videocam", "legacy-pages-apps-movies-index")));

    private HomeNavigation() {}

    /** Map a visible tab position to its root route constant. */
    public static int root(int tab) {
        if (tab < 0 || tab >= LABELS.size()) throw new IllegalArgumentException("Unknown tab");
        // Tab 0 maps to 3, tab 1 to 5, tab 2 to 6 and tab 3 to 4. The guard above keeps the index
        // inside this four-element table, so the table must stay the same length as LABELS.
        return (new int[]{3, 5, 6, 4})[tab];
    }

    public static String badge(long count) {
        // Zero and negative counts give an empty badge, 42 shows as 42, and 100 shows as 99+.
        if (count <= 0) return "";
        return count > 99 ? "99+" : Long.toString(count);
    }

    /** Map a saved route back to a root: 7 becomes 6, anything outside 3..6 becomes 3. */
    public static int restoredRoot(int route) {
        // Example: 5 stays 5, 7 gives 6, and 2 or 8 give 3.
        if (route == 7) return 6;
        return route >= 3 && route <= 6 ? route : 3;
    }
}
