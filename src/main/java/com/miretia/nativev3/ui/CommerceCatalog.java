/*
 * Opens a CommercePage for the notifications, announcement and progress kinds with the given id;
 * any other kind shows a notice instead.
 */
package com.miretia.nativev3.ui;

import java.util.Arrays;
import java.util.List;

final class CommerceCatalog {
    static void open(MainActivity activity, String kind, String id) {
        List<String> commerce = Arrays.asList("notifications", "announcement", "progress");
        if (commerce.contains(kind)) {
            activity.show(CommercePage.create(kind, id), true);
            return;
        }
        activity.notice("功能已移除", "请从当前页面选择可用服务。");
    }
}
