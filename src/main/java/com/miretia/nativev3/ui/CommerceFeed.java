/*
 * Builds a notification feed section in a parent layout, either a home card of up to three items
 * or a list of up to 40 grouped by day. draw starts four independent requests: announcements, chat
 * roster, support sessions and friend notices. Each callback counts down a shared pending counter,
 * records failure, replaces items by key prefix and re-renders the whole feed through one shared
 * Runnable. The active supplier gates every callback and tap, so results arriving after the host
 * is inactive are ignored. Items are ordered newest first by parsed time.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.NotificationTime;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommerceFeed {
    static void home(MainActivity activity, CommerceStyle style, LinearLayout parent, BooleanSupplier active) {
        draw(activity, style, parent, active, true);
    }

    /**
     * Each call adds a new section to parent; the retry action removes the old section before
     * calling draw again.
     */
    static void draw(MainActivity activity, CommerceStyle style, LinearLayout parent, BooleanSupplier active, boolean home) {
        LinearLayout section = style.col();
        style.add(parent, section, ViewGroup.LayoutParams.WRAP_CONTENT);
        List<Item> items = new ArrayList<>();
        Map<String, String> avatars = new HashMap<>();
        LinearLayout feed = style.col();
        if (home) style.section(section, "通知", "全部 ›", () -> { if (active.getAsBoolean()) CommerceCatalog.open(activity, "notifications", ""); });
        feed.setPadding(style.d(11), style.d(3), style.d(11), style.d(3));
        feed.setBackground(style.u.bg(Color.WHITE, 14, false));
        style.add(section, feed, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts at 4, one per request, so the empty and retry views appear only after all four
        // have answered. Single-element arrays let the lambdas change these values. Math.max in
        // each callback keeps the count from going below zero.
        int[] pending = {4};
        // Once any request fails this stays true for the section's life; only a retry, which
        // builds a new section, starts again from false.
        boolean[] failed = {false};
        Runnable draw = () -> {
            if (!active.getAsBoolean()) return;
            // Every callback re-renders from scratch using all items gathered so far.
            feed.removeAllViews();
            items.sort((left, right) -> Long.compare(timestamp(right.time), timestamp(left.time)));
            // On the home card, show one item per kind first, then fill up to three.
            List<Item> shown = new ArrayList<>();
            if (home) {
                Set<String> usedTypes = new HashSet<>();
                // The kind is the key text before the first colon, so "message:private:5" counts
                // as "message". For example, newest items of four kinds at 10:00, 9:00, 8:00 and
                // 7:00 are all added here. The next loop adds nothing because size is already at
                // least 3, and the limit then keeps the first three.
                for (Item item : items) if (usedTypes.add(item.key.split(":")[0])) shown.add(item);
                // Item does not override equals, so contains compares by identity.
                for (Item item : items) if (shown.size() < 3 && !shown.contains(item)) shown.add(item);
            } else shown.addAll(items);
            // Sorted again because the two passes can leave items out of time order.
            shown.sort((left, right) -> Long.compare(timestamp(right.time), timestamp(left.time)));
            int limit = home ? 3 : 40;
            int count = Math.min(limit, shown.size());
            for (int i = 0; i < count; i++) {
                Item item = shown.get(i);
                // A day header goes before the first row and wherever the day label differs from
                // the previous row's label.
                if (!home && (i == 0 || !day(shown.get(i - 1).time).equals(day(item.time)))) {
                    style.gap(feed, 12); style.add(feed, style.single(day(item.time), 15, 0xff909090, false), 34);
                }
                // The row's child at index 0 is taken as its icon by the avatar and tint code
                // below.
                LinearLayout row = style.event(item.title, item.preview, shortTime(item.time), item.icon, () -> { if (active.getAsBoolean()) item.open.run(); });
                if (!home) {
                    // Replace the icon with the counterpart's avatar when one is known.
                    String avatarUrl = avatars.get(item.key);
                    // Only chat items get an entry in avatars, so other kinds keep their icon.
                    if (avatarUrl != null && !avatarUrl.isEmpty()) {
                        row.removeViewAt(0);
                        PublicAvatarView avatar = new PublicAvatarView(activity, style.u, 24);
                        avatar.load(activity.runtime().api.socketClient(), avatarUrl, active);
                        row.addView(avatar, 0, style.lp(46, 46));
                    }
                    String notificationUid = activity.runtime().sessions.capture().stamp.uid;
                    // Read per user id with a default of 0, so before anything is marked seen,
                    // every item with a positive parsed time gets a badge.
                    long lastSeen = activity.getSharedPreferences("commerce_ui_" + notificationUid, Context.MODE_PRIVATE).getLong("notice_seen_at", 0);
                    if (timestamp(item.time) > lastSeen) {
                        // The tag lets clearUnread find and hide these badges later.
                        View badge = new View(activity); badge.setTag("commerce-unread"); badge.setBackground(style.u.bg(0xffff6a00, 4, false));
                        LinearLayout.LayoutParams lp = style.lp(6, 6); lp.leftMargin = style.d(8); row.addView(badge, lp);
                    }
                }
                if (home) {
                    row.setPadding(0, style.d(3), 0, style.d(3));
                    // The tone is chosen by key prefix; message and friend items both take the
                    // last tone.
                    int tone = item.key.startsWith("notice:") ? 0xffff7e37 : item.key.startsWith("service:") ? 0xff00b56b : 0xff348fff;
                    View iconView = row.getChildAt(0);
                    // Keeps the tone's RGB and sets alpha to 0x16, giving a faint background; for
                    // example, 0xffff7e37 becomes 0x16ff7e37.
                    iconView.setBackground(style.u.bg((tone & 0x00ffffff) | 0x16000000, 24, false));
                    // Tinted only when the icon is a FrameLayout whose first child is an
                    // ImageView.
                    if (iconView instanceof FrameLayout && ((FrameLayout) iconView).getChildAt(0) instanceof ImageView) ((ImageView) ((FrameLayout) iconView).getChildAt(0)).setColorFilter(tone);
                }
                style.add(feed, row, home ? 52 : 88);
                // A divider goes between rows, not after the last one.
                if (i < count - 1) style.line(feed);
            }
            if (count == 0 && pending[0] == 0) style.add(feed, style.single(failed[0] ? "通知暂未刷新" : "暂无新通知", 13, 0xff909090, false), 48);
            if (pending[0] == 0 && failed[0]) {
                TextView retry = style.single("重新读取", 12, 0xffff6a00, false);
                retry.setMinHeight(style.d(44));
                // Starts four fresh requests with new state in a new section.
                retry.setOnClickListener(v -> { parent.removeView(section); draw(activity, style, parent, active, home); });
                style.add(feed, retry, 44);
            }
        };
        // Accepts only ids that are positive decimal strings of up to 19 digits; other rows are
        // skipped.
        activity.runtime().dashboard.post("api_account_v3.php", "own_announcements", Collections.emptyMap(), result -> {
            if (!active.getAsBoolean()) return; pending[0] = Math.max(0, pending[0] - 1);
            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                // This kind's old items are removed first, so a repeated response replaces them
                // instead of adding duplicates.
                items.removeIf(item -> item.key.startsWith("notice:"));
                JSONArray rows = result.data.optJSONArray("items");
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i); if (row == null) continue;
                    String id = row.optString("id");
                    if (id.matches("[1-9][0-9]{0,18}")) items.add(new Item("notice:" + id, "系统公告", row.optString("title"), row.optString("created_at"), "notice", () -> CommerceCatalog.open(activity, "announcement", id)));
                }
            } else failed[0] = true;
            draw.run();
        });
        activity.runtime().dashboard.post("api_new_im.php", "get_roster", Collections.emptyMap(), result -> {
            if (!active.getAsBoolean()) return; pending[0] = Math.max(0, pending[0] - 1);
            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                items.removeIf(item -> item.key.startsWith("message:"));
                // seen skips a repeated type:id inside one response.
                JSONArray rows = result.data.optJSONArray("sessions"); Set<String> seen = new HashSet<>();
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i); if (row == null || row.optLong("id") <= 0L) continue;
                    if (!Arrays.asList("private", "group").contains(row.optString("type"))) continue;
                    String key = row.optString("type") + ":" + row.optLong("id");
                    if (!seen.add(key)) continue;
                    // Stored under the full item key, which is the key the avatar lookup in the
                    // render uses.
                    avatars.put("message:" + key, row.optString("avatar"));
                    // The time falls back from last_time to time_str; name and preview have fixed
                    // fallbacks.
                    items.add(new Item("message:" + key, row.optString("name", "会话"), row.optString("last_msg", "收到新消息"), row.optString("last_time", row.optString("time_str")), "nav-messages", () -> activity.openChat(row.optString("type"), row.optLong("id"), row.optString("name", "会话"))));
                }
            } else failed[0] = true;
            draw.run();
        });
        // Asks for up to 10 support sessions; a callback without ok or with null sessions counts
        // as a failure.
        activity.runtime().support.list("", 10, "", "", (ok, cached, sessions, message) -> {
            if (!active.getAsBoolean()) return; pending[0] = Math.max(0, pending[0] - 1);
            if (ok && sessions != null) {
                items.removeIf(item -> item.key.startsWith("service:"));
                JSONArray rows = sessions.optJSONArray("items");
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i); if (row == null || row.optLong("id") <= 0L) continue;
                    items.add(new Item("service:" + row.optLong("id"), "服务进度", row.optString("title", row.optString("content", "查看办理进度")), row.optString("updated_at", row.optString("created_at")), "receipts", () -> CommerceCatalog.open(activity, "progress", Long.toString(row.optLong("id")))));
                }
            } else failed[0] = true; draw.run();
        });
        // Uses the api client rather than dashboard. The response counts only if its owner_uid
        // equals the current session's uid and read_only is true; otherwise, including a null
        // capture, it is marked failed.
        activity.runtime().api.post("api_account_v3.php", "own_friend_notices", Collections.emptyMap(), result -> {
            if (!active.getAsBoolean()) return; pending[0] = Math.max(0, pending[0] - 1);
            JSONObject data = result.data;
            SessionManager.Capture capture = activity.runtime().sessions.capture();
            if (result.status == LegacyApiClient.Status.SUCCESS && data != null && capture != null
                    && capture.stamp.uid.equals(data.optString("owner_uid")) && data.optBoolean("read_only")) {
                JSONArray rows = data.optJSONArray("items");
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    // Both uid and id must be positive digit strings, so the uid parsed when the
                    // row is tapped is a plain decimal number.
                    JSONObject row = rows.optJSONObject(i); if (row == null || !row.optString("uid").matches("[1-9][0-9]{0,18}") || !row.optString("id").matches("[1-9][0-9]{0,18}")) continue;
                    String uid = row.optString("uid");
                    items.add(new Item("friend:" + row.optString("id"), row.optString("name"), row.optBoolean("current_friend") ? "已成为好友" : "好友动态", row.optString("created_at"), "nav-messages", () -> activity.show(ImPublicProfileFragment.create(Long.parseLong(uid)), true)));
                }
            } else failed[0] = true; draw.run();
        });
    }

    /**
     * Walks the view tree depth first and hides tagged badges with GONE rather than removing them.
     */
    static void clearUnread(View view) {
        if ("commerce-unread".equals(view.getTag())) view.setVisibility(View.GONE);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clearUnread(((ViewGroup) view).getChildAt(i));
    }
    /**
     * Non-positive timestamps are labelled "更早". The others are compared with now in a fixed time
     * zone, then with yesterday after stepping the calendar back one day. Comparing year and day
     * of year together also handles the new-year boundary. Anything older is formatted as month
     * and day in that same zone.
     */
    static String day(String value) { long t = timestamp(value); if (t<=0) return "更早"; Calendar canonical = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")), c = (Calendar) canonical.clone(); c.setTimeInMillis(t); if (canonical.get(Calendar.YEAR)==c.get(Calendar.YEAR) && canonical.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR)) return "今天"; canonical.add(Calendar.DATE, -1); if (canonical.get(Calendar.YEAR)==c.get(Calendar.YEAR) && canonical.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR)) return "昨天"; SimpleDateFormat format = new SimpleDateFormat("MM月dd日", Locale.CHINA); format.setTimeZone(canonical.getTimeZone()); return format.format(new Date(t)); }
    static long timestamp(String value) { return NotificationTime.parse(value, System.currentTimeMillis()); }
    static String shortTime(String value) { return NotificationTime.label(value, System.currentTimeMillis()); }

    /**
     * Key is "kind:" plus an id and drives type grouping, avatar lookup and tinting; open runs
     * when the row is tapped.
     */
    static final class Item { String key, title, preview, time, icon; Runnable open; Item(String key,String title,String preview,String time,String icon,Runnable open){this.key=key;this.title=title;this.preview=preview;this.time=time;this.icon=icon;this.open=open;} }
}
