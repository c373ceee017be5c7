/*
 * Builds the group screens reached by route name: a paged list of the user's groups (also used as
 * a picker for a live-stream group), a group profile page and a paged member list. create picks
 * the fragment for a route and hands it the route arguments. All three screens derive from
 * GroupScreen, which reloads on matching IM pushes or socket readiness and turns forbidden or
 * changed-membership errors into a blocking message. Each request captures a generation counter,
 * and a callback that finds the counter moved drops its result, so only the newest request draws
 * rows.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.community.OrdinaryGroupRefresh;
import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.GroupAvatarView;
import com.miretia.nativev3.ui.GroupDetailsFragment;
import com.miretia.nativev3.ui.GroupModerationFragment;
import com.miretia.nativev3.ui.ImPublicProfileFragment;
import com.miretia.nativev3.ui.LiveConsolePage;
import com.miretia.nativev3.ui.LiveDirectoryFragment;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.NativeMessageUi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Group and ordinary-membership screens. */
public final class OriginalGroupPages {
    private OriginalGroupPages() {}

    /**
     * A group-info route with arguments goes to GroupDetailsFragment, parsing group_id as a long
     * with "0" as the default; an id that fails to parse makes this return null. GroupDetail is
     * only built for group-info when args is null, any other route yields null, and route itself
     * must be non-null.
     */
    public static Fragment create(String route, Bundle args) {
        if (route.equals("group-info") && args != null) {
            try { return GroupDetailsFragment.create(Long.parseLong(args.getString("group_id", "0"))); } catch (Exception ignored) { return null; }
        }
        Fragment page = route.equals("own-groups") ? new Groups() : null;
        if (route.equals("group-info")) page = new GroupDetail();
        if (route.equals("group-members")) page = new Members();
        if (page != null) page.setArguments(args);
        return page;
    }

    /**
     * Maps the three known role codes to display labels; any other value, null included, gets the
     * unavailable-identity label rather than raw server text.
     */
    private static String role(String value) {
        if ("owner".equals(value)) return "群主";
        if ("admin".equals(value)) return "管理员";
        if ("member".equals(value)) return "群成员";
        return "身份暂不可用";
    }

    /**
     * A group without a name shows as the group-number label followed by its id, so id 42 with an
     * empty name reads as "群号 42".
     */
    private static String name(OwnGroups.Group group) {
        return group.name == null || group.name.isEmpty() ? "群号 " + group.id : group.name;
    }

    /**
     * An ambiguous membership shows the unavailable label without reading record.role.
     */
    private static String ownRole(OwnGroups.Membership value) {
        return value.ambiguous ? "群身份暂不可用" : role(value.record.role);
    }

    /**
     * Lists the caller's groups page by page: load fetches the first page, loadMore fetches later
     * ones from cursor, and append renders each page into rows. With choose_live_group set,
     * tapping a row opens the live console for that group instead of its chat.
     */
    public static final class Groups extends GroupScreen {
        /**
         * Ids already rendered; append skips repeats across pages, and whether it is empty decides
         * the empty-state text.
         */
        private final Set<String> seen = new LinkedHashSet<>();
        private LinearLayout rows;
        private Button more;
        /**
         * cursor is the before_id for the next page, null when there is none; firstPage holds the
         * raw JSON text of the last rendered first page, so an identical refresh leaves rows,
         * including pages added by loadMore, untouched.
         */
        private String cursor, firstPage = "";
        /**
         * True while a loadMore request is in flight.
         */
        private boolean paging;

        private boolean liveGroupPicker() {
            return getArguments() != null && getArguments().getBoolean("choose_live_group");
        }

        @Override protected String title() { return liveGroupPicker() ? "选择直播群聊" : "我的群聊"; }

        @Override protected void load() {
            MainActivity activity = host();
            SessionManager.Capture captured = activity.runtime().sessions.capture();
            if (captured == null) return;
                // Rows are rebuilt whenever rows is missing or no longer a child of content, and
                // rebuilding resets all paging state so the next response redraws from scratch.
                if (rows == null || rows.getParent() != content) {
                    seen.clear(); firstPage = ""; cursor = null; paging = false;
                    rows = NativeMessageUi.group(ui);
                    ui.add(content, rows, -2);
                    more = ui.button("加载更多", false, this::loadMore);
                    ui.add(content, more, 48);
                    more.setVisibility(View.GONE);
                    // The first child of body is taken as the action row; outside picker mode its
                    // last action is swapped for a plus icon opening create-group, but only when
                    // the row has more than two children.
                    LinearLayout actions = (LinearLayout) body.getChildAt(0);
                    if (!liveGroupPicker() && actions.getChildCount() > 2) {
                        actions.removeViewAt(actions.getChildCount() - 1);
                        TextView create = ui.icon("plus", 24, 0xffff6a00);
                        NativeMessageUi.interactive(ui, create, 0xff111111, 10, "发起群聊");
                        create.setOnClickListener(value -> NativeMessageUi.open(activity, "create-group", null));
                        actions.addView(create, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
                    }
                }
                // A refresh during loadMore would bump generation and make the loadMore callback
                // drop its result, leaving paging true and the button disabled, so load waits
                // instead.
                if (paging) return;
            int captured_generation = ++generation;
            // The syncing text appears only before any first page has been drawn, so background
            // refreshes don't overwrite the state line above existing rows.
            if (firstPage.isEmpty()) state.setText("正在同步群聊…");
            activity.runtime().dashboard.post("api_account_v3.php", "own_groups", Collections.emptyMap(), true, result -> {
                // Results are ignored once the fragment is detached, a newer load has started, or
                // the session captured at request time is no longer current.
                if (isAdded() && captured_generation == generation && activity.runtime().sessions.current(captured)) {
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) try {
                        OwnGroups.GroupsPage page = new OwnGroups.GroupsPage(result.data, captured.stamp.uid);
                        String text = result.data.toString();
                        // Only a changed first page replaces the list: rows and seen are cleared,
                        // and append then resets cursor and the more button from this page.
                        if (!firstPage.equals(text)) { rows.removeAllViews(); seen.clear(); firstPage = text; append(page, captured); }
                        clearRetry(); state.setText(seen.isEmpty() ? "暂无群聊" : "");
                    } catch (JSONException ignored) {
                        // An unparsable page clears the list and the cached text, so the next
                        // success redraws it.
                        rows.removeAllViews(); seen.clear(); firstPage = ""; more.setVisibility(View.GONE);
                        state.setText("群聊暂未同步，请重试。"); retry(this::load);
                    } else {
                        // A network outage keeps the rows already shown;
                        // any other failure clears them.
                        if (result.status != LegacyApiClient.Status.NETWORK_ERROR) {
                            rows.removeAllViews(); seen.clear(); firstPage = ""; more.setVisibility(View.GONE);
                        }
                        // The message depends on whether any rows survived: none gives the retry
                        // prompt, some gives a not-refreshed note.
                        state.setText(seen.isEmpty() ? "群聊暂未同步，请重试。" : "群聊暂未刷新"); retry(this::load);
                    }
                }
            });
        }

        /**
         * Fetches the page before cursor and appends it below the existing rows; it does nothing
         * without a session, while another page is loading, or when no further page exists.
         */
        private void loadMore() {
            MainActivity host = host();
            SessionManager.Capture captured = host.runtime().sessions.capture();
            if (captured == null || paging || cursor == null) return;
            // generation is read but not incremented, so a later load invalidates this request
            // while this request never cancels a pending load.
            paging = true; more.setEnabled(false); int captured_generation = generation;
            host.runtime().api.post("api_account_v3.php", "own_groups", fields("before_id", cursor), result -> {
                if (isAdded() && captured_generation == generation && host.runtime().sessions.current(captured)) {
                    // The button is freed before the result is examined, so every outcome of an
                    // accepted reply re-enables it.
                    paging = false; more.setEnabled(true);
                    // A page that fails to parse retries from the first page through load, while
                    // other failures not handled by forbidden retry this same page.
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) try {
                        append(new OwnGroups.GroupsPage(result.data, captured.stamp.uid), captured); clearRetry(); state.setText("");
                    } catch (JSONException ignored) { state.setText("群聊暂未同步，请重试。"); retry(this::load); }
                    else if (!forbidden(result)) { state.setText("暂未读取更多群聊"); retry(this::loadMore); }
                }
            });
        }

        /**
         * Renders one page: each unseen group becomes an avatar row with a divider before every
         * row but the first, then cursor and the more button follow the page's next and hasMore.
         */
        private void append(OwnGroups.GroupsPage page, SessionManager.Capture captured) {
            MainActivity host = host();
            for (OwnGroups.Group group : page.items) {
                if (!seen.add(group.id)) continue;
                if (rows.getChildCount() > 0) NativeMessageUi.rule(ui, rows, 60);
                String groupName = name(group);
                // The first callback reports whether this fragment is still attached under the
                // same session; the tap handler rechecks resume state and session before
                // navigating.
                ui.add(rows, NativeMessageUi.avatarRow(host, ui, groupName, group.currentCount + "人", null, group.id, () -> isAdded() && host.runtime().sessions.current(captured), () -> {
                    if (!isResumed() || !host.runtime().sessions.current(captured)) return;
                    long groupId = Long.parseLong(group.id);
                    if (liveGroupPicker()) host.openDetail("live-console", LiveConsolePage.scope(groupId));
                    else host.openChat("group", groupId, groupName);
                }), -2);
            }
            cursor = page.next; more.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows one group's profile and shortcuts: load validates group_id, requests own_group_detail
     * and on success rebuilds three cards for the summary, the info links and the tools.
     */
    public static final class GroupDetail extends GroupScreen {
        @Override protected String title() { return "群资料"; }
        @Override protected void load() {
            clear(); String groupId = scope().getString("group_id", "");
            // An id that OwnGroups.id rejects means the page was opened without a valid group, so
            // no request is made.
            try { OwnGroups.id(groupId); } catch (Exception ignored) { state.setText("请从群聊列表进入。"); return; }
            int captured = ++generation; state.setText("正在读取群资料…");
            host().runtime().api.post("api_account_v3.php", "own_group_detail", fields("group_id", groupId), result -> {
                // Only attachment and generation gate this result; no session check is made here,
                // unlike the list screen.
                if (!isAdded() || captured != generation) return;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) try {
                    // The uid comes from the current capture, and any failure while parsing or
                    // building the page lands in the catch below.
                    OwnGroups.Group group = OwnGroups.detail(result.data, host().runtime().sessions.capture().stamp.uid, groupId);
                    clear(); state.setText("");
                    LinearLayout summary = card();
                    LinearLayout summaryRow = ui.row();
                    GroupAvatarView avatar = new GroupAvatarView(host(), ui);
                    summaryRow.addView(avatar, new LinearLayout.LayoutParams(ui.d(64), ui.d(64)));
                    // The avatar gets the same attachment and generation check as the request.
                    avatar.load(groupId, () -> isAdded() && captured == generation);
                    LinearLayout summaryText = ui.col();
                    TextView summaryName = ui.text(name(group), 18, 0xffd6d6d6, true);
                    summaryName.setMaxLines(2); summaryName.setEllipsize(TextUtils.TruncateAt.END);
                    ui.add(summaryText, summaryName, -2); ui.gap(summaryText, 6);
                    ui.add(summaryText, ui.text("群号 " + group.id, 13, 0xff909090, false), 25);
                    LinearLayout.LayoutParams summaryWeight = new LinearLayout.LayoutParams(0, -2, 1); summaryWeight.leftMargin = ui.d(14);
                    summaryRow.addView(summaryText, summaryWeight);
                    ui.add(summary, summaryRow, 88);
                    LinearLayout items = card();
                    nav(items, "群名称", name(group), "group-settings", args("group_id", groupId));
                    ui.line(items);
                    nav(items, "群公告", group.notice == null || group.notice.isEmpty() ? "暂无群公告" : group.notice, "group-announcement", args("group_id", groupId));
                    ui.line(items);
                    nav(items, "群成员", group.currentCount + "人", "group-members", args("group_id", groupId));
                    LinearLayout tools = card();
                    ui.add(tools, ui.item("群成员与管理", null, "person", () -> host().show(GroupModerationFragment.create(Long.parseLong(groupId)), true)), -2);
                    ui.line(tools);
                    // Invites are offered only when the user's own membership is unambiguous.
                    if (!group.mine.ambiguous) {
                        nav(tools, "邀请好友", null, "group-invite", args("group_id", groupId)); ui.line(tools);
                    }
                    nav(tools, "群聊设置", null, "group-settings", args("group_id", groupId)); ui.line(tools);
                    ui.add(tools, ui.item("群内直播", null, "videocam", () -> host().show(LiveDirectoryFragment.create(Long.parseLong(groupId)), true)), -2);
                    if (!group.ownerState.equals("single") || group.mine.ambiguous) hint("群身份暂不可用，可联系服务顾问。");
                } catch (Exception ignored) {
                    // A failure after clear() can leave a partly built page; denied clears it
                    // again and bumps generation before the retry is offered.
                    denied("群资料暂不可用，请重试。"); retry(this::load);
                }
                else if (!forbidden(result)) { state.setText(result.message); retry(this::load); }
            });
        }
    }

    /**
     * Lists a group's members through Paged, de-duplicated by membership id, with every member row
     * placed in one block under rows.
     */
    public static final class Members extends Paged {
        @Override protected String action() { return "own_group_members"; }
        @Override protected String title() { return "群成员"; }
        @Override protected void load() {
            try { OwnGroups.id(scope().getString("group_id", "")); } catch (Exception ignored) { state.setText("请从群聊列表进入。"); return; }
            begin();
        }
        /**
         * The first page sends only group_id; later pages add before_membership_id set to the
         * previous page's next.
         */
        @Override protected Map<String, String> pageFields(String next) {
            Map<String, String> values = fields("group_id", scope().getString("group_id", ""));
            if (next != null) values.put("before_membership_id", next);
            return values;
        }
        private LinearLayout memberRows() { LinearLayout block = NativeMessageUi.group(ui); ui.add(rows, block, -2); return block; }

        @Override protected void accept(JSONObject data) throws Exception {
            String groupId = scope().getString("group_id", "");
            OwnGroups.MembersPage page = new OwnGroups.MembersPage(
                data, host().runtime().sessions.capture().stamp.uid, groupId);
            for (OwnGroups.Member member : page.items) {
                if (!seen.add(member.membershipId)) continue;
                String displayName = member.displayName == null || member.displayName.isEmpty()
                        ? "UID " + member.uid : member.displayName;
                // The block is created for the first member and reused afterwards, so all pages
                // append into the same list.
                LinearLayout block = rows.getChildCount() == 0 ? memberRows() : (LinearLayout) rows.getChildAt(0);
                // Plain members get no subtitle while other roles show their label, and tapping
                // opens the public profile by uid.
                ui.add(block, NativeMessageUi.avatarRow(host(), ui, displayName,
                        "member".equals(member.role) ? null : role(member.role), member.avatar,
                        null,
                        () -> isAdded(),
                        () -> host().show(ImPublicProfileFragment.create(Long.parseLong(member.uid)), true)), -2);
                // A divider follows each row, including the last.
                NativeMessageUi.rule(ui, block, 60);
            }
            cursor = page.next; more.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared paging for list screens: begin resets state and fetches the first page, the more
     * button fetches from the current cursor, and subclasses supply the action, the request fields
     * and the page rendering through accept.
     */
    private abstract static class Paged extends GroupScreen {
        protected final Set<String> seen = new LinkedHashSet<>();
        protected LinearLayout rows;
        protected Button more;
        protected String cursor;
        /**
         * Allows one request at a time; fetch sets it and an accepted callback clears it.
         */
        protected boolean loading;
        protected abstract String action();
        protected abstract Map<String, String> pageFields(String cursor);
        protected abstract void accept(JSONObject data) throws Exception;

        protected void begin() {
            clear(); seen.clear(); cursor = null; loading = false;
            rows = ui.col(); ui.add(content, rows, -2);
            // The lambda reads cursor when tapped, so it follows the page last accepted.
            more = ui.button("加载更多", false, () -> fetch(cursor));
            ui.add(content, more, 48); more.setVisibility(View.GONE); fetch(null);
        }

        protected void fetch(String next) {
            if (loading) return;
            // Each fetch bumps generation, so when begin resets loading and fetches again, any
            // older reply is discarded.
            loading = true; int captured = ++generation; state.setText("正在读取…");
            host().runtime().api.post("api_account_v3.php", action(), pageFields(next), result -> {
                if (!isAdded() || captured != generation) return;
                loading = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) try {
                    accept(result.data); clearRetry(); state.setText(seen.isEmpty() ? "暂无记录" : "");
                } catch (Exception ignored) { denied("群成员资料暂不可用，请重试。"); retry(this::load); }
                else if (!forbidden(result)) {
                    state.setText(result.message);
                    // A vanished cursor means paging can't resume, so the retry restarts through
                    // load and more is hidden; other errors retry the same page.
                    retry(result.errorCode.equals("GROUP_CURSOR_NOT_FOUND")
                        || result.errorCode.equals("GROUP_MEMBER_CURSOR_NOT_FOUND") ? this::load
                        : () -> fetch(next));
                    if (result.errorCode.equals("GROUP_CURSOR_NOT_FOUND")
                            || result.errorCode.equals("GROUP_MEMBER_CURSOR_NOT_FOUND"))
                        more.setVisibility(View.GONE);
                }
            });
        }

        /**
         * A reply arriving after detach returns before clearing loading, so it is reset here for
         * the next view.
         */
        @Override public void onDestroyView() { loading = false; super.onDestroyView(); }
    }

    /**
     * Adds live updates and access-error handling: while started with a session, an IM listener
     * reloads the screen on pushes matching this group or when the socket reports ready.
     */
    private abstract static class GroupScreen extends OwnGroupScreen {
        /**
         * Records whether onStart registered the listener, since registration is skipped without a
         * session and onStop must only stop a listener that was started.
         */
        private boolean ordinarySocket;
        private NewImSocket.Listener ordinaryListener;

        @Override public void onStart() {
            super.onStart();
            if (host().runtime().sessions.capture() == null) return;
            ordinarySocket = true;
            host().runtime().im.start(ordinaryListener = new NewImSocket.Listener() {
                @Override public void push(String event, JSONObject data) {
                    // Only pushes that OrdinaryGroupRefresh matches against this screen's group_id
                    // are acted on, and only while resumed.
                    if (isAdded() && isResumed()
                            && OrdinaryGroupRefresh.matches(data, scope().getString("group_id", "0")))
                        load();
                }

                @Override public void state(String value) {
                    // A ready state reloads the screen, so it refetches each time the socket
                    // becomes ready while resumed.
                    if ("ready".equals(value) && isAdded() && isResumed())
                        load();
                }
            });
        }

        @Override public void onStop() {
            if (ordinarySocket) {
                ordinarySocket = false;
                host().runtime().im.stop(ordinaryListener);
            }
            super.onStop();
        }

        /**
         * Bumping generation drops every pending reply before the screen is cleared to show only
         * the message; requesting is also reset.
         */
        protected void denied(String message) { generation++; clear(); state.setText(message); requesting = false; }
        protected boolean forbidden(LegacyApiClient.Result result) {
            // Forbidden access and expired auth end with the message alone and no retry, while a
            // membership change offers a full reload; returning true tells callers the error is
            // already shown.
            if (result.errorCode.equals("GROUP_FORBIDDEN") || result.status == LegacyApiClient.Status.AUTH_EXPIRED) {
                denied("暂时无法查看此群，请返回群聊列表。"); return true;
            }
            if (result.errorCode.equals("GROUP_MEMBERSHIP_CHANGED")) {
                denied("群成员身份已变化，请刷新。"); retry(this::load); return true;
            }
            return false;
        }
    }
}
