/*
 * Shows one group's details page, loading the data through InvitationClient and rebuilding the
 * page from it. onCreateView builds a fixed header, status line, retry button and an empty content
 * column. Each onResume calls load(), which may first render a cached copy under one minute old
 * and then always asks the server, rendering the reply when it arrives. A generation counter,
 * raised by each load and by onPause, together with the session captured at view creation, makes
 * stale replies, avatar loads, clicks and scroll restores do nothing. render() clears the content
 * column and fills it with the member grid, an enter button placed on top, and the settings cards,
 * with an admin card only for managers.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.community.GroupInvitePages;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupDetailsFragment extends Fragment {
    /**
     * Static, so cached replies outlive a fragment instance and are shared by every instance;
     * insertion order lets load() evict the oldest keys once there are more than 24.
     */
    private static final LinkedHashMap<String, Cached> copies = new LinkedHashMap<>();
    private MainActivity host;
    private Ui ui;
    private InvitationClient api;
    private SessionManager.Capture owner;
    private long group;
    private boolean active;
    /**
     * Stamp of the newest load; replies and click handlers keep the stamp they started with and
     * stop working once this moves on.
     */
    private int generation;
    /**
     * Last rendered JSON and its stamp, used to skip a rebuild when the same load produces
     * identical data twice.
     */
    private String rendered = "";
    private int renderedStamp;
    private LinearLayout body;
    private LinearLayout content;
    private TextView state;
    private Button retry;

    /**
     * The group id travels in the arguments Bundle, so onCreateView reads it back from
     * getArguments().
     */
    public static GroupDetailsFragment create(long group) {
        GroupDetailsFragment fragment = new GroupDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("group", group);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup p, Bundle s) {
        host = (MainActivity) getActivity();
        // The session at view creation; isCurrent and load compare against it so work started for
        // one session is dropped after a switch.
        owner = host.runtime().sessions.capture();
        ui = new Ui(host);
        api = new InvitationClient(host, owner);
        group = getArguments().getLong("group");
        body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(4.0F), ui.d(16.0F), ui.d(24.0F));
        body.setBackgroundColor(0xff111111);
        ui.add(body, ui.pageHeader("聊天信息", () -> getFragmentManager().popBackStack()), 52);
        state = ui.status(body, "");
        // Retry simply runs load() again, which starts a new generation.
        retry = ui.button("重试", false, this::load);
        retry.setVisibility(View.GONE);
        ui.add(body, retry, 48);
        content = ui.col();
        ui.add(body, content, LinearLayout.LayoutParams.WRAP_CONTENT);
        return NativeMessageUi.page(ui, body);
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        load();
    }

    /**
     * Arguments for the detail pages opened by open(), with the group id written as a decimal
     * string.
     */
    private Bundle args() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("_system_native", true);
        arguments.putString("group_id", Long.toString(group));
        return arguments;
    }

    private void open(String mode) {
        host.openDetail(mode, args());
    }

    private void row(LinearLayout card, String title, String value, Runnable click) {
        ui.add(card, ui.item(title, value, null, click),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        NativeMessageUi.rule(ui, card, 8);
    }

    /**
     * True only while resumed, attached, on the newest load and still in the captured session.
     */
    private boolean isCurrent(int stamp) {
        return active && isAdded() && stamp == generation
                && host.runtime().sessions.current(owner);
    }

    /**
     * The key holds uid, session generation and group, so entries cached for another account or
     * session generation are not matched; for example uid "7", generation 2 and group 42 give
     * "7:2:42".
     */
    private String cacheKey() {
        return owner.stamp.uid + ":" + owner.stamp.generation + ":" + group;
    }

    private void load() {
        if (!active || !host.runtime().sessions.current(owner)) return;
        // Takes the stamp before any async work so both the cached render and the server reply
        // share it.
        int stamp = ++generation;
        state.setText("");
        retry.setVisibility(View.GONE);
        Cached cached = copies.get(cacheKey());
        // A cached copy counts as fresh only if it was stored less than 60,000 ms ago on the
        // elapsedRealtime clock.
        if (cached != null && SystemClock.elapsedRealtime() - cached.at < 60_000L) {
            try {
                render(new JSONObject(cached.json), stamp);
            } catch (Exception error) {
                // Unparsable cached JSON is discarded; the server read below still runs.
                copies.remove(cacheKey());
            }
        }
        // The server read is made even after a cached render, so a cached page is refreshed in
        // place.
        api.read("group", Collections.singletonMap("group_id", Long.toString(group)), (reply, error) -> {
            if (!isCurrent(stamp)) return;
            // A reply for a different group is treated like a failure; an empty error string is
            // replaced by the default message.
            if (reply == null || reply.optLong("group_id") != group) {
                state.setText(error.isEmpty() ? "群资料暂未读取，请重试" : error);
                retry.setVisibility(View.VISIBLE);
                return;
            }
            // Only replies shorter than 131,072 characters are cached. Replacing an existing key
            // keeps its old insertion position, and the loop removes first-inserted keys until at
            // most 24 remain.
            if (reply.toString().length() < 131_072) {
                copies.put(cacheKey(), new Cached(reply));
                while (copies.size() > 24) copies.remove(copies.keySet().iterator().next());
            }
            render(reply, stamp);
        });
    }

    private void render(JSONObject details, int stamp) {
        String next = details.toString();
        // Skips rebuilding when the same load renders an unchanged payload and the page already
        // has content.
        if (renderedStamp == stamp && rendered.equals(next) && content.getChildCount() > 0) return;
        renderedStamp = stamp;
        rendered = next;
        // The scroll offset is read before the views are removed, so the rebuilt page can return
        // to it instead of jumping to the top.
        ScrollView scroll = body.getParent() instanceof ScrollView ? (ScrollView) body.getParent() : null;
        int y = scroll == null ? 0 : scroll.getScrollY();
        content.removeAllViews();
        JSONArray members = details.optJSONArray("members");
        LinearLayout members_card = NativeMessageUi.group(ui);
        LinearLayout grid = null;
        // One extra cell for the invite button; for example 7 members give count 8: a full row of
        // five, then two members and the invite cell.
        int count = (members == null ? 0 : members.length()) + 1;
        for (int index = 0; index < count; index++) {
            // A new row starts at every fifth cell.
            int column = index % 5;
            if (column == 0) {
                grid = ui.row();
                ui.add(members_card, grid, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            JSONObject member = members != null && index < members.length()
                    ? members.optJSONObject(index) : null;
            LinearLayout cell = ui.col();
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(ui.d(2.0F), ui.d(10.0F), ui.d(2.0F), ui.d(8.0F));
            View avatar;
            // Letter tile used as is for the invite cell; for members it is replaced below by the
            // avatar view.
            TextView fallback = ui.text(member == null ? "＋" : initial(member.optString("name")),
                    22, 0xffff6a00, true);
            fallback.setGravity(Gravity.CENTER);
            fallback.setBackground(ui.bg(0xff242424, 8, false));
            avatar = fallback;
            if (member != null) {
                // The avatar loader gets the isCurrent check so a late image load for an old
                // render can be ignored.
                avatar = NativeMessageUi.person(host, ui, member.optString("avatar"),
                        () -> isCurrent(stamp));
            }
            cell.addView(avatar, new LinearLayout.LayoutParams(ui.d(44.0F), ui.d(44.0F)));
            TextView name = ui.text(member == null ? "邀请" : member.optString("name"),
                    12, 0xffd6d6d6, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            ui.add(cell, name, 28);
            cell.setContentDescription(member == null ? "邀请好友加入群聊" : member.optString("name")
                    + (member.optString("role").equals("owner") ? "，群主"
                    : member.optString("role").equals("admin") ? "，管理员" : ""));
            cell.setFocusable(true);
            // Clicks from an outdated render do nothing; a member without a positive uid opens
            // nothing.
            cell.setOnClickListener(clicked -> {
                if (!isCurrent(stamp)) return;
                if (member == null) host.show(InviteCodeFragment.group(group), true);
                else if (member.optLong("uid") > 0) host.show(ImPublicProfileFragment.create(
                        member.optLong("uid")), true);
            });
            grid.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Pads the last row with weighted empty views so its cells keep a fifth of the width;
            // with count 8 the last cell sits in column 2 and fillers go into columns 3 and 4.
            if (index == count - 1) {
                for (int fill = column + 1; fill < 5; fill++) {
                    grid.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
        }
        final int scrollTo = y;
        row(members_card, "查看全部群成员（" + details.optInt("member_count") + "）", null,
                () -> host.show(ImGroupFragment.create(group, true), true));
        ui.add(content, members_card, LinearLayout.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 12);
        String groupName = details.optString("name", "群聊");
        Button enter = ui.button("进入群聊", true,
                () -> { if (isCurrent(stamp)) host.returnFromAttachment("group", group, groupName); });
        // Inserted at index 0 so the enter button sits above the member card although it is built
        // later; -1 is MATCH_PARENT.
        content.addView(enter, 0, new LinearLayout.LayoutParams(
                -1, ui.d(48.0F)));
        ((LinearLayout.LayoutParams) enter.getLayoutParams()).bottomMargin = ui.d(12.0F);

        LinearLayout basic = NativeMessageUi.group(ui);
        row(basic, "群名称", groupName, () -> open("group-settings"));
        row(basic, "群公告", details.optString("notice").isEmpty() ? "暂无群公告"
                : details.optString("notice"), () -> open("group-announcement"));
        row(basic, "群邀请码", details.optString("code"),
                () -> host.show(InviteCodeFragment.group(group), true));
        row(basic, "邀请好友", null,
                () -> host.show(GroupInvitePages.create("group-invite", args()), true));
        ui.add(content, basic, LinearLayout.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 12);
        LinearLayout chat = NativeMessageUi.group(ui);
        row(chat, "群内直播", "收听、观看或发起群直播",
                () -> host.show(LiveDirectoryFragment.create(group), true));
        row(chat, "聊天设置", "消息免打扰、置顶与查找聊天记录",
                () -> open("group-settings"));
        ui.add(content, chat, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The admin card appears only when the reply sets can_manage to true.
        if (details.optBoolean("can_manage")) {
            ui.gap(content, 12);
            LinearLayout admin = NativeMessageUi.group(ui);
            row(admin, "入群方式", details.optString("join_mode").equals("free") ? "自由加入" : "需要审核",
                    () -> host.show(InviteCodeFragment.rules(group), true));
            int pending = details.optInt("pending_count");
            row(admin, "入群申请", pending > 0 ? pending + "条待处理" : "暂无待处理申请",
                    () -> host.show(InviteCodeFragment.requests(group), true));
            row(admin, "群成员管理", "成员资料、移出成员及群管理",
                    () -> host.show(GroupModerationFragment.create(group), true));
            ui.add(content, admin, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if (scroll != null && scrollTo > 0) {
            // Posted so the scroll runs after the new children have been laid out, and only if
            // this render is still current.
            scroll.post(() -> { if (isCurrent(stamp)) scroll.scrollTo(0, scrollTo); });
        }
    }

    /**
     * Returns the first code point, so a character made of a surrogate pair is not split; an empty
     * name gets a fixed placeholder character.
     */
    private static String initial(String text) {
        if (text.isEmpty()) return "热";
        return text.substring(0, text.offsetByCodePoints(0, 1));
    }

    @Override
    public void onDestroyView() {
        active = false;
        // Closes the client at view teardown; onCreateView makes a new one.
        if (api != null) api.close();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        active = false;
        // Raising the generation makes replies still in flight be ignored; the next onResume
        // starts a fresh load.
        generation++;
        super.onPause();
    }

    private static final class Cached {
        /**
         * Creation time, used by load() for the one-minute freshness check.
         */
        final long at = SystemClock.elapsedRealtime();
        final String json;
        Cached(JSONObject value) { json = value.toString(); }
    }
}
