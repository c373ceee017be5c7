/*
 * Builds the home dashboard and a separate apps page out of plain views, and defines the services
 * list fragment reached from the search bar and the plus button. drawContent lays out, from top to
 * bottom, a city-and-search bar, four quick actions, a ten-item utility panel, the live section,
 * recent messages and app cards. Several parts start with placeholder text and are updated later
 * by asynchronous dashboard posts. Every click handler and network callback first checks the
 * caller's live supplier, so views from a page that has been torn down do nothing. Routes go
 * through open(), and page() turns two of those routes into fragments.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Trace;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.BuildConfig;
import com.miretia.nativev3.cache.DashboardReads;
import com.miretia.nativev3.domain.HomeNavigation;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONObject;

/** Home dashboard: city picker, search bar, quick actions, utilities, live section, recent messages and app cards. */
final class ApprovedHomeDashboard {
    /**
     * Background colour applied to the whole home page.
     */
    private static final int PAPER = 0xFFF7F8FA;
    /**
     * Group id used in two places: the member-count request and the official group chat opened by
     * open().
     */
    private static final long GROUP = 50;

    /**
     * Holds only static drawing helpers, so it is never instantiated.
     */
    private ApprovedHomeDashboard() {}

    /**
     * Entry point for the home tab; live must stay true only while the page is shown. The trace
     * section is closed in finally, so it is ended even if drawing throws.
     */
    static void draw(MainActivity host, Ui ui, LinearLayout page,
            java.util.function.BooleanSupplier live) {
        Trace.beginSection("ChenguangHome.draw");
        try {
            drawContent(host, ui, page, live);
        } finally {
            Trace.endSection();
        }
    }

    private static void drawContent(MainActivity host, Ui ui, LinearLayout page,
            java.util.function.BooleanSupplier live) {
        page.setPadding(ui.d(8), ui.d(14), ui.d(8), ui.d(10));
        page.setBackgroundColor(PAPER);
        LinearLayout topBar = ui.row();
        LinearLayout location = ui.col();
        topBar.setPadding(ui.d(6), 0, ui.d(4), 0);
        // city may be null when no city has been chosen. The name text and the caption below it
        // switch to prompt wording in that case, and the name uses 12sp instead of 14sp.
        HomeCityWeather.City city = HomeCityWeather.selected(host);
        LinearLayout cityLine = ui.row();
        TextView cityName = ui.text(city == null ? "选择城市" : city.name,
                city == null ? 12 : 14, 0xFFD6D6D6, true);
        cityName.setSingleLine(true);
        cityName.setEllipsize(TextUtils.TruncateAt.END);
        cityLine.addView(cityName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(21)));
        ImageView chevron = HomeVectorIcons.icon(host, "down");
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(ui.d(11), ui.d(11));
        chevronParams.leftMargin = ui.d(3);
        cityLine.addView(chevron, chevronParams);
        ui.add(location, cityLine, 22);
        TextView locationTitle = ui.text(city == null ? "选择所在城市" : "所在城市", 10, 0xFF909090, false);
        locationTitle.setSingleLine(true);
        locationTitle.setEllipsize(TextUtils.TruncateAt.END);
        ui.gap(location, 3);
        ui.add(location, locationTitle, 15);
        location.setGravity(Gravity.CENTER_VERTICAL);
        location.setContentDescription("所在城市");
        location.setOnClickListener(view -> {
            if (live.getAsBoolean()) host.openDetail("home-city", null);
        });
        location.setFocusable(true);
        // Fixed 65dp width; the ellipsize settings above cut long city names to fit this width.
        topBar.addView(location, new LinearLayout.LayoutParams(ui.d(65), ui.d(46)));

        LinearLayout search = ui.row();
        search.setPadding(ui.d(11), 0, ui.d(12), 0);
        ui.touch(search, 0xFFF3F5F8, 20);
        search.addView(HomeVectorIcons.icon(host, "search"),
                new LinearLayout.LayoutParams(ui.d(17), ui.d(17)));
        TextView searchText = ui.text("搜索晨光服务与应用", 12, 0xFF8B94A3, false);
        searchText.setSingleLine(true);
        searchText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ui.d(19), 1);
        textParams.leftMargin = ui.d(6);
        search.addView(searchText, textParams);
        View vertical = new View(host);
        vertical.setBackgroundColor(0xFFD8DDE5);
        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(ui.d(1), ui.d(14));
        verticalParams.leftMargin = ui.d(6);
        verticalParams.rightMargin = ui.d(9);
        search.addView(vertical, verticalParams);
        search.addView(ui.text("搜索", 13, 0xFFFF6A00, false),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        search.setContentDescription("搜索晨光服务与应用");
        search.setOnClickListener(view -> {
            if (live.getAsBoolean()) host.openDetail("home-search", null);
        });
        // Weight 1 lets the search pill take all the width the location block and plus button
        // leave free.
        topBar.addView(search, new LinearLayout.LayoutParams(0, ui.d(36), 1));
        FrameLayout more = new FrameLayout(host);
        more.addView(HomeVectorIcons.icon(host, "plus"), new FrameLayout.LayoutParams(
                ui.d(22), ui.d(22), Gravity.CENTER));
        more.setContentDescription("主页更多操作");
        ui.touch(more, 0, 18);
        more.setOnClickListener(view -> {
            if (live.getAsBoolean()) host.openDetail("home-services", null);
        });
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(ui.d(32), ui.d(44));
        moreParams.leftMargin = ui.d(5);
        topBar.addView(more, moreParams);
        ui.add(page, topBar, 48);

        LinearLayout quick = ui.row();
        String[] quickTitles = {"每日签到", "反馈问题", "提出意见", "受理情况"};
        String[] quickIcons = {"signin", "feedback", "idea", "receipts"};
        // A one-slot array so the sign-in callback below can reach the first label, which is
        // created inside the loop.
        TextView[] signinLabel = new TextView[1];
        for (int i = 0; i < 4; i++) {
            LinearLayout action = ui.col();
            action.setGravity(Gravity.CENTER);
            ui.touch(action, 0, 12);
            ImageView icon = HomeVectorIcons.icon(host, quickIcons[i]);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(35), ui.d(35));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            action.addView(icon, iconParams);
            ui.gap(action, 9);
            TextView label = ui.text(quickTitles[i], 13, 0xFFD6D6D6, false);
            label.setGravity(Gravity.CENTER);
            ui.add(action, label, 22);
            if (i == 0) signinLabel[0] = label;
            action.setContentDescription(quickTitles[i]);
            final int finalIndex = i;
            // Index 0 opens the sign-in detail and index 3 shows the support list. Indexes 1 and 2
            // both show RootFragment.composer, with false for 1 and true for 2.
            action.setOnClickListener(view -> { if (!live.getAsBoolean()) return; if (finalIndex==0) host.openDetail("signin", null); else host.show(finalIndex==3 ? new SupportListFragment() : RootFragment.composer(finalIndex==2), true); });
            quick.addView(action, new LinearLayout.LayoutParams(0, ui.d(86), 1));
        }
        ui.add(page, quick, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sign-in status is only read here; the label is changed only when the reply says
        // read_only is true and claim_performed is false. signed_today must be a real Boolean, and
        // clock.current_date must equal today's AlmanacDay date. If any of these fail, the label
        // keeps its default text.
        host.runtime().dashboard.post("api_account_v3.php", "own_signin_status", java.util.Collections.emptyMap(), result -> {
            if (!live.getAsBoolean() || result.status != com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS
                    || result.data == null) return;
            JSONObject data = result.data;
            JSONObject clock = data.optJSONObject("clock");
            if (Boolean.TRUE.equals(data.opt("read_only"))
                    && Boolean.FALSE.equals(data.opt("claim_performed"))
                    && data.opt("signed_today") instanceof Boolean
                    && clock != null && com.miretia.nativev3.domain.AlmanacDay.today()
                    .date.equals(clock.optString("current_date")))
                signinLabel[0].setText(data.optBoolean("signed_today") ? "今日已签到" : "每日签到");
        });

        LinearLayout panel = panel(host, ui);
        // Overrides the padding panel() sets, so this panel has slimmer edges than the
        // recent-messages panel.
        panel.setPadding(ui.d(5), ui.d(8), ui.d(5), ui.d(7));
        ui.add(page, panel, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Single-slot holders filled while building the grid and read by the async callbacks and
        // click handlers. advisorId stays empty until the advisor reply is accepted.
        final TextView[] groupCount = new TextView[1];
        final TextView[] advisor = new TextView[1];
        final PublicAvatarView[] advisorAvatar = new PublicAvatarView[1];
        final String[] advisorId = {""};
        final String[] advisorName = {""};
        // Icons and tones are indexed by the same 0-9 index as HomeNavigation.UTILITIES, filled as
        // two rows of five (row 1, column 2 gives index 7).
        String[] utilityIcons = {"update", "advisor", "group", "notice", "almanac", "rights", "certificate", "wallet", "security", "more"};
        int[] tones = {0xFFFFF2ED, 0xFFEDF4FF, 0xFFEAF8F3, 0xFFFFEFF1,
                0xFFFFEFF3, 0xFFFFF7E8, 0xFFF4EFFF, 0xFFFFF5E9, 0xFFEDF4FF, 0xFFF1F3F7};
        for (int row = 0; row < 2; row++) {
            LinearLayout items = ui.row();
            for (int column = 0; column < 5; column++) {
                int index = row * 5 + column;
                HomeNavigation.Entry entry = HomeNavigation.UTILITIES.get(index);
                LinearLayout item = ui.col();
                item.setGravity(Gravity.CENTER);
                ui.touch(item, 0xFF111111, 12);
                FrameLayout icon = new FrameLayout(host);
                icon.setBackground(ui.bg(tones[index], 12, false));
                // Slot 1 shows the advisor's avatar instead of a vector icon; it is loaded after
                // the advisor lookup succeeds.
                if (index == 1) {
                    advisorAvatar[0] = new PublicAvatarView(host, ui, 12);
                    icon.addView(advisorAvatar[0], new FrameLayout.LayoutParams(
                            ui.d(38), ui.d(38), Gravity.CENTER));
                } else icon.addView(HomeVectorIcons.icon(host, utilityIcons[index]),
                        new FrameLayout.LayoutParams(ui.d(25), ui.d(25), Gravity.CENTER));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(40), ui.d(40));
                iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                item.addView(icon, iconParams);
                ui.gap(item, 6);
                TextView text = ui.text(entry.label, 12, 0xFFD6D6D6, false);
                text.setGravity(Gravity.CENTER);
                text.setSingleLine(true);
                ui.add(item, text, 19);
                // The second line under each label starts empty except on slot 0, which shows the
                // app version. Slots 1 and 2 are filled later with the advisor's name and the
                // group member count.
                TextView sub = ui.text(index==0 ? BuildConfig.VERSION_NAME : "", 9, 0xFF909090, false);
                sub.setGravity(Gravity.CENTER);
                sub.setSingleLine(true);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                ui.add(item, sub, 15);
                if (index==1) advisor[0]=sub;
                if(index==2) groupCount[0]=sub;
                item.setContentDescription(entry.label);
                item.setOnClickListener(view -> {
                    if (!live.getAsBoolean()) return;
                    // Once the advisor lookup has stored an id, the advisor tile opens that chat
                    // directly. Before that, it goes through open(), which runs the lookup again.
                    if (entry.route.equals("home-advisor") && !advisorId[0].isEmpty()) {
                        host.openChat("private", Long.parseLong(advisorId[0]), advisorName[0]);
                    } else open(host, entry.route, live);
                });
                items.addView(item, new LinearLayout.LayoutParams(0, ui.d(86), 1));
            }
            ui.add(panel, items, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Fills the advisor slot. advisor() throws when the scope checks fail, and the empty catch
        // then leaves the label unchanged. A null result, meaning no advisor, shows the unassigned
        // text instead.
        host.runtime().dashboard.post("api_original_read_v31.php",
                "own_original_default_advisor", java.util.Collections.emptyMap(), result -> {
                    if (!live.getAsBoolean()) return;
                    try {
                        JSONObject data = advisor(host, result);
                        if (data == null) { advisor[0].setText("未分配"); return; }
                        String id = data.getString("id");
                        advisorId[0] = id; advisorName[0]=data.getString("name");
                        advisor[0].setText(advisorName[0]);
                        // A second request, made only after an advisor id is known, fetches that
                        // user's avatar.
                        host.runtime().dashboard.post("api_app.php", "get_user_profile_by_uid", java.util.Collections.singletonMap("target_user_id", id), profileResult -> {
                            if (live.getAsBoolean() && profileResult.status == com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS && profileResult.data != null) {
                                // The profile may come nested under "user" or as the top-level
                                // object. The avatar is loaded only if its id matches the
                                // requested advisor id.
                                JSONObject profile = profileResult.data.optJSONObject("user"); if (profile == null) profile = profileResult.data;
                                if (id.equals(profile.optString("id"))) advisorAvatar[0].load(host.runtime().api.socketClient(), profile.optString("avatar"), live);
                            }
                        });
                    } catch (Exception ignored) {}
                });
        // The count is shown only for a reply about GROUP itself with a member_count of zero or
        // more. The -1 default means a missing or non-numeric count fails the check, so "人" is
        // never added to an invalid value.
        host.runtime().dashboard.post("api_new_im.php", "get_group_meta", java.util.Collections.singletonMap("group_id", Long.toString(GROUP)), result -> { if(live.getAsBoolean()&&result.status==com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS&&result.data!=null&&result.data.optLong("id")==GROUP&&result.data.has("member_count")&&result.data.optLong("member_count",-1)>=0) groupCount[0].setText(result.data.optLong("member_count")+"人"); });
        // The live section, recent messages and app cards follow in that order, separated by 7dp
        // gaps.
        ui.add(page, new LiveHomeSection(host, live), ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(page, 7);
        recent(host, ui, page, live);
        ui.gap(page, 7);
        apps(host, ui, page, live);
    }

    /** Accepts only a read-only advisor record of the current session; returns null when none is assigned. */
    private static JSONObject advisor(MainActivity host, DashboardReads.Result result) throws Exception {
        JSONObject data = result.data;
        if (result.status != com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS || data == null
                || !host.runtime().sessions.capture().stamp.uid.equals(data.optString("owner_uid"))
                || !Boolean.TRUE.equals(data.opt("read_only"))
                || !Boolean.FALSE.equals(data.opt("relationship_changed"))
                || !Boolean.FALSE.equals(data.opt("session_created"))) throw new org.json.JSONException("Advisor scope");
        JSONObject advisor = data.getJSONObject("advisor"); if (advisor.optString("id").equals("0")) return null;
        // The id must be a decimal from 1 to 19 digits with no leading zero, and source must be
        // one of the three listed values.
        if (!advisor.getString("id").matches("[1-9][0-9]{0,18}") || !java.util.Arrays.asList("lock_advisor","self_node","assigned_group_owner").contains(advisor.getString("source")))
            throw new org.json.JSONException("Advisor source");
        // The regex still admits 19-digit values beyond the long range, such as
        // "9999999999999999999", and parseLong throws on those. So a returned advisor always has
        // an id that parses.
        Long.parseLong(advisor.getString("id")); return advisor;
    }

    /**
     * Dark rounded card used as the container for the utility grid and the recent-messages block.
     */
    private static LinearLayout panel(MainActivity host, Ui ui) {
        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(12), ui.d(9), ui.d(12), ui.d(7));
        panel.setBackground(ui.bg(0xFF111111, 14, false)); return panel;
    }

    /**
     * Route dispatcher shared by the utility grid and the Services list, which passes its own
     * current() as live. The official-group route opens a group chat, and every other unmatched
     * route opens a detail page.
     */
    static void open(MainActivity host, String route,
            java.util.function.BooleanSupplier live) {
        if (!live.getAsBoolean()) return;
        if (route.equals("home-official-group")) {
            host.openChat("group", GROUP, "晨光全球客户中心");
        } else if (route.equals("home-advisor")) {
            // The advisor is looked up fresh on each call. A missing advisor, a failed scope check
            // or any exception falls through to the advisor detail page, so the tap always leads
            // somewhere while live holds.
            host.runtime().dashboard.post("api_original_read_v31.php",
                    "own_original_default_advisor", java.util.Collections.emptyMap(), result -> {
                        if (!live.getAsBoolean()) return;
                        try {
                            JSONObject data = advisor(host, result);
                            if (data != null) {
                                host.openChat("private", Long.parseLong(data.getString("id")),
                                        data.getString("name")); return;
                            }
                        } catch (Exception ignored) {}
                        host.openDetail("my-original-advisor", null);
                    });
        }
        else host.openDetail(route, null);
    }

    private static void messages(MainActivity host) {
        // Finds the fragment in container 12609. Only when it is a RootFragment does it switch
        // that root to index 3; otherwise the tap does nothing.
        android.app.Fragment root = host.getFragmentManager().findFragmentById(12609);
        if (root instanceof RootFragment) ((RootFragment) root).switchRoot(3);
    }

    private static void recent(MainActivity host, Ui ui, LinearLayout page,
                               java.util.function.BooleanSupplier live) {
        // Starts with the empty-state text and a hidden dot. The roster reply then replaces the
        // list and updates the header summary.
        LinearLayout panel = panel(host, ui);
        LinearLayout header = ui.row();
        header.addView(ui.text("最近消息", 14, 0xFFD6D6D6, false), new LinearLayout.LayoutParams(0, ui.d(24), 1));
        TextView all = ui.text("查看消息", 11, 0xFF909090, false);
        header.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View dot = new View(host);
        dot.setBackground(ui.bg(0xFFFF6A00, 4, false));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(ui.d(7), ui.d(7));
        dotParams.leftMargin = ui.d(5); header.addView(dot, dotParams);
        dot.setVisibility(View.GONE);
        header.addView(HomeVectorIcons.icon(host, "right"),
                new LinearLayout.LayoutParams(ui.d(14), ui.d(22)));
        header.setOnClickListener(view -> { if (live.getAsBoolean()) messages(host); }); ui.add(panel, header, 27);
        LinearLayout list = ui.col(); ui.add(panel, list, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView empty = ui.text("暂无会话消息", 12, 0xFF909090, false);
        ui.add(list, empty, 45);
        ui.add(page, panel, ViewGroup.LayoutParams.WRAP_CONTENT);
        host.runtime().dashboard.post("api_new_im.php", "get_roster",
                java.util.Collections.emptyMap(), result -> {
                    if (!live.getAsBoolean()
                            || result.status != com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS
                            || result.data == null) return;
                    // A reply without a sessions array leaves the placeholder as it is.
                    org.json.JSONArray sessions = result.data.optJSONArray("sessions");
                    if (sessions == null) return;
                    java.util.List<JSONObject> rows = new java.util.ArrayList<>();
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    long unread = 0;
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject item = sessions.optJSONObject(i);
                        // Skips non-objects, ids of zero or less, and types other than private and
                        // group. Entries repeating a type-and-id pair are also skipped, since the
                        // key is type plus id, such as "group50", and later copies are dropped.
                        if (item == null || item.optLong("id") <= 0
                                || !java.util.Arrays.asList("private", "group")
                                .contains(item.optString("type"))
                                || !seen.add(item.optString("type") + item.optLong("id")))
                            continue;
                        rows.add(item);
                        // Negative unread counts add nothing, and the total stops at 999999. For
                        // unread values 5, -3 and 2 the total is 7.
                        unread = Math.min(999999, unread + Math.max(0, item.optLong("unread")));
                    }
                    all.setText(unread > 0 ? HomeNavigation.badge(unread) + "条新消息" : "查看消息");
                    dot.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                    // After clearing the list, the same empty TextView is added back when no rows
                    // remain. It is free to add again because removeAllViews detached it.
                    list.removeAllViews();
                    if (rows.isEmpty()) { ui.add(list, empty, 45); return; }
                    // Shows at most the first two valid sessions, in the order the server sent
                    // them.
                    for (int i = 0; i < Math.min(2, rows.size()); i++) {
                        JSONObject item = rows.get(i);
                        LinearLayout row = ui.row();
                        PublicAvatarView avatar = new PublicAvatarView(host, ui, 16);
                        row.addView(avatar, new LinearLayout.LayoutParams(ui.d(27), ui.d(27)));
                        avatar.load(host.runtime().api.socketClient(), item.optString("avatar"), live);
                        TextView name = ui.text(item.optString("name", "会话"), 13, 0xFFD6D6D6, true);
                        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ui.d(85), ViewGroup.LayoutParams.WRAP_CONTENT);
                        nameParams.leftMargin = ui.d(9); row.addView(name, nameParams);
                        TextView preview = ui.text(item.optString("last_msg", ""), 12, 0xFF909090, false);
                        preview.setSingleLine(true); preview.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        previewParams.leftMargin = ui.d(4); row.addView(preview, previewParams);
                        TextView time = ui.text(item.optString("time_str", ""), 10, 0xFFA4ABB6, false);
                        time.setSingleLine(true); time.setEllipsize(TextUtils.TruncateAt.END);
                        time.setGravity(Gravity.END);
                        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(ui.d(49), ViewGroup.LayoutParams.WRAP_CONTENT);
                        timeParams.leftMargin = ui.d(6); row.addView(time, timeParams);
                        row.setContentDescription("最近消息，" + item.optString("name", "会话"));
                        // The click uses the type and id of that session row, so a group row opens
                        // a group chat and a private row opens a private chat.
                        row.setOnClickListener(view -> { if (live.getAsBoolean()) host.openChat(item.optString("type"), item.optLong("id"), item.optString("name", "会话")); });
                        ui.add(list, row, 34);
                    }
                });
    }

    private static void image(MainActivity host, ImageView view, String name,
                               java.util.function.BooleanSupplier live) {
        // Art is read from the app's bundled assets through HomeArtCache, with live passed along.
        HomeArtCache.load(host.getApplicationContext().getAssets(), view, name, live);
    }

    private static void apps(MainActivity host, Ui ui, LinearLayout page,
            java.util.function.BooleanSupplier live) {
        String[] appIcons = {"tv", "movies", "photo", "create"};
        String[] appSubs = {"精彩频道，一键进入", "发现想看的好内容", "让珍贵记忆重新鲜活", "用想象力创造更多可能"};
        // (size + 1) / 2 rows of two: 4 apps give 2 full rows, and 3 apps give 2 rows where the
        // second breaks after one card. appIcons and appSubs use the same index as
        // HomeNavigation.APPS.
        for (int row = 0; row < (HomeNavigation.APPS.size()+1)/2; row++) {
            LinearLayout items = ui.row();
            items.setGravity(Gravity.TOP);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                if (index >= HomeNavigation.APPS.size()) break;
                HomeNavigation.Entry entry = HomeNavigation.APPS.get(index);
                LinearLayout card = ui.col(); card.setBackground(ui.bg(0xFF111111, 14, false));
                // Clipping to the outline keeps the cropped art inside the card's rounded
                // background.
                card.setClipToOutline(true);
                LinearLayout top = ui.row(); top.setPadding(ui.d(10), ui.d(7), ui.d(8), ui.d(6));
                ImageView icon = HomeVectorIcons.icon(host, appIcons[index]);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(26), ui.d(26));
                iconParams.gravity = Gravity.TOP;
                iconParams.topMargin = ui.d(1);
                top.addView(icon, iconParams);
                LinearLayout texts = ui.col();
                TextView title = ui.text(entry.label, 14, 0xFFD6D6D6, true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); ui.add(texts,title,22);
                TextView sub = ui.text(appSubs[index], 11, 0xFF909090, false); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END); ui.add(texts,sub,18);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); textParams.leftMargin=ui.d(7);
                top.addView(texts,textParams);
                top.addView(HomeVectorIcons.icon(host, "right"),
                        new LinearLayout.LayoutParams(ui.d(13), ui.d(25)));
                ui.add(card, top, 52);
                ImageView art = new ImageView(host);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setContentDescription(entry.label + "应用展示图");
                image(host, art, appIcons[index] + ".webp", live); ui.add(card, art, 102);
                card.setContentDescription(entry.label + "，查看应用开放状态");
                card.setOnClickListener(view -> { if (live.getAsBoolean()) host.openDetail(entry.route, null); });
                card.setFocusable(true);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Only the right-hand card gets a left margin, which leaves a 6dp gap between the
                // two columns.
                if (column == 1) p.leftMargin = ui.d(6); items.addView(card, p);
            }
            ui.add(page, items, ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(page, 6);
        }
    }

    /**
     * Standalone apps page: a search pill that opens the same home-search route, followed by the
     * same app cards as the home page.
     */
    static void drawApps(MainActivity host, Ui ui, LinearLayout page,
            java.util.function.BooleanSupplier live) {
        page.setPadding(ui.d(8), ui.d(14), ui.d(8), ui.d(18));
        LinearLayout search = ui.row();
        search.setPadding(ui.d(14), 0, ui.d(14), 0);
        ui.touch(search, 0xFF111111, 22);
        search.addView(HomeVectorIcons.icon(host, "search"),
                new LinearLayout.LayoutParams(ui.d(18), ui.d(18)));
        TextView text = ui.text("搜索应用", 13, 0xFF909090, false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ui.d(8); search.addView(text, textParams); search.setContentDescription("搜索应用");
        search.setOnClickListener(view -> { if (live.getAsBoolean()) host.openDetail("home-search", null); });
        ui.add(page, search, 42); ui.gap(page, 18); apps(host, ui, page, live);
    }

    /**
     * Maps home routes to fragments. The search and plus-button routes share the Services list,
     * and any other route returns null.
     */
    static Fragment page(String route) {
        if (route.equals("home-city")) return new HomeCityWeather.Page();
        if (route.equals("home-services") || route.equals("home-search"))
            return new Services();
        return null;
    }

    /**
     * Searchable list of utilities and apps. Each redraw and each tap is gated by current(), which
     * requires the fragment to be resumed and attached. It also requires that the session captured
     * when the view was created is still the current one.
     */
    public static final class Services extends Fragment {
        private MainActivity host; private Ui ui; private LinearLayout list;
        private SessionManager.Capture owner; private boolean active;
        private boolean current() { return active && isAdded() && owner != null && host.runtime().sessions.current(owner); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            // The owner session is captured once here; after a session change, current() turns
            // false, and drawing and opening stop.
            host=(MainActivity)getActivity(); owner=host.runtime().sessions.capture(); ui=new Ui(host);
            LinearLayout root=ui.col(); root.setPadding(ui.d(20),ui.d(10),ui.d(20),ui.d(24));
            ui.add(root,ui.pageHeader("服务与应用",()->getFragmentManager().popBackStack()),48);
            EditText search=ui.field("搜索功能名称",false,false); uAdd(root,search);
            list=ui.col(); ui.add(root,list,ViewGroup.LayoutParams.WRAP_CONTENT);
            search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int st,int c,int a){}
                // Every text change redraws the list with the full new text.
                public void onTextChanged(CharSequence s,int st,int b,int c){draw(s.toString());}public void afterTextChanged(Editable e){}});
            return ui.scroll(root);
        }
        private void uAdd(LinearLayout parent, EditText edit) { ui.add(parent, edit, 48); }
        /**
         * Lists all utilities except the services entry itself, followed by all apps. An entry is
         * kept when its label contains the trimmed query, and app entries get an extra subtitle
         * line. An empty query matches every label.
         */
        private void draw(String query){
            if(!current()) return; list.removeAllViews();
            java.util.List<HomeNavigation.Entry> all=new java.util.ArrayList<>(HomeNavigation.UTILITIES);
            all.removeIf(entry -> entry.route.equals("home-services")); all.addAll(HomeNavigation.APPS);
            for(HomeNavigation.Entry entry:all) if(entry.label.contains(query.trim())) ui.add(list,ui.item(entry.label,HomeNavigation.APPS.contains(entry)?"开放安排以官方通知为准":null,entry.icon,() -> open(host, entry.route, this::current)),ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        /**
         * Resuming sets active before drawing the full list, which current() needs. Pausing clears
         * it, so text changes while paused do nothing.
         */
        @Override public void onResume(){super.onResume();active=true;draw("");} @Override public void onPause() { active=false; super.onPause(); }
    }
}
