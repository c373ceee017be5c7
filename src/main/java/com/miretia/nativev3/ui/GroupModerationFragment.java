/*
 * Shows one group's members 50 at a time with keyword search, links to the join-rules,
 * join-request and invite-approval pages, and lets managers remove members and the owner dissolve
 * the group. Each onResume calls reload, which starts a new generation and fetches a member page
 * and the group meta at the same time. The meta sets role, manager and canDissolve, and these
 * decide what a member tap or the dissolve button may do. Every callback carries the generation it
 * was started in and checks current(scope), so a pause, a newer reload or a session change makes
 * pending responses do nothing. busy marks a kick or dissolve in flight, and membersLoading marks
 * a member page request in flight.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.community.GroupInvitePages;
import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.net.LegacyApiClient.Status;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupModerationFragment extends Fragment {
    private MainActivity host; private SessionManager.Capture owner;
    private Ui ui; private LinearLayout root, rows; private TextView state; private Button more, dissolve, previous, retry;
    private long group; private String role = "", query = "";
    private boolean busy, manager, canDissolve, membersLoading, active;
    private int generation, offset, pageStart; private AlertDialog dialog;

    public static GroupModerationFragment create(long group) {
        GroupModerationFragment fragment = new GroupModerationFragment();
        Bundle values = new Bundle();
        values.putLong("group", group);
        fragment.setArguments(values);
        return fragment;
    }

    /**
     * True only while resumed and attached, while scope equals the latest generation, and while
     * the session captured at view creation is still the current one; bumping generation voids
     * every older callback at once.
     */
    private boolean current(int scope) { return active && isAdded() && scope == generation && host.runtime().sessions.current(owner); }
    /**
     * Builds a new map for each request, so callers can add their own keys without affecting other
     * requests.
     */
    private Map<String, String> fields() {
        Map<String, String> values = new HashMap<>();
        values.put("group_id", Long.toString(group));
        return values;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The session is captured once per view; if the user switches session later, current()
        // turns false and every pending callback is ignored.
        host = (MainActivity) getActivity(); owner = host.runtime().sessions.capture(); group = getArguments().getLong("group");
        ui = new Ui(host); root = ui.col(); root.setBackgroundColor(0xFF111111);
        root.setPadding(ui.d(16.0F), 0, ui.d(16.0F), 0);
        ui.add(root, NativeMessageUi.header(host, ui, "群成员与管理"), 52);
        LinearLayout body = ui.col();
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        this.state = ui.status(body, "");
        // Shown only when the meta fails or a member id fails validation; taps are ignored while a
        // write is in flight.
        retry = ui.button("重试读取群资料", false, () -> { if (!busy) reload(); }); retry.setVisibility(View.GONE); ui.add(body, retry, 48);
        ui.add(body, ui.button("入群方式", false, () -> host.show(InviteCodeFragment.rules(group), true)), 48);
        ui.add(body, ui.button("入群申请", false, () -> host.show(InviteCodeFragment.requests(group), true)), 48);
        Button invites = ui.button("好友邀请审批", false, () -> {
            Bundle values = new Bundle(); values.putString("group_id", Long.toString(group));
            host.show(GroupInvitePages.create("group-invite-approvals", values), true);
        }); ui.add(body, invites, 48); ui.gap(body, 12);
        EditText search = ui.field("搜索群成员", false, false); search.setSingleLine(true); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Reacts only to the keyboard search action; the trimmed query takes effect through
        // reload, which resets offset to 0, so results start from the first page.
        ui.add(body, search, 48); search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            if (!busy) { query = search.getText().toString().trim(); NativeMessageUi.dismissKeyboard(host); reload(); }
            return true;
        }); ui.gap(body, 12);
        rows = NativeMessageUi.group(ui); ui.add(body, rows, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Steps back from pageStart, the offset of the page on screen, because offset already
        // points past it; showing members 100–149 gives pageStart 100 and offset 150, so the
        // request uses offset 50, and Math.max keeps page 50 from going below 0.
        previous = ui.button("上一页成员", false, () -> { if (!membersLoading && !busy) { offset = Math.max(0, pageStart - 50); members(generation); } });
        previous.setVisibility(View.GONE); ui.add(body, previous, 48);
        // offset already points past the last accepted page; after a failed load it is unchanged,
        // so this button also serves as re-read.
        more = ui.button("下一页成员", false, () -> members(generation)); ui.add(body, more, 48);
        ui.gap(body, 24);
        dissolve = ui.button("解散群聊", false, () -> confirm("解散群聊",
                "解散后所有成员将退出此群，无法恢复。确定解散？", "owner_dissolve_group", null, false));
        dissolve.setTextColor(0xFFFF8F8F); dissolve.setVisibility(View.GONE); ui.add(body, dissolve, 52);
        return root;
    }

    /**
     * onPause bumped generation, so resuming must refetch both the meta and the members.
     */
    @Override public void onResume() { super.onResume(); active = true; reload(); }

    private void reload() {
        if (!active || !host.runtime().sessions.current(owner)) return;
        // The pre-increment yields the new scope; the permission flags are cleared, so until the
        // meta arrives a member tap only opens a profile and dissolve stays hidden.
        int scope = ++generation; busy = membersLoading = manager = canDissolve = false; role = ""; offset = 0;
        rows.removeAllViews(); dissolve.setVisibility(View.GONE); more.setVisibility(View.GONE); previous.setVisibility(View.GONE); retry.setVisibility(View.GONE);
        state.setText("");
        // The member and meta requests run concurrently, and neither waits for the other.
        members(scope);
        host.runtime().api.post("api_new_im.php", "get_group_meta", fields(), result -> {
            if (!current(scope)) return;
            // Meta counts only if it is for this group; otherwise the server message, or a default
            // prompt when that is empty, is shown together with the retry button.
            if (result.status != Status.SUCCESS || result.data == null
                    || result.data.optLong("id") != group) {
                state.setText(result.message.isEmpty() ? "群资料暂未读取，点击重试" : result.message);
                retry.setVisibility(View.VISIBLE); return;
            }
            role = result.data.optString("my_role");
            // A platform admin counts as a manager whatever the role; dissolving needs owner role,
            // and a missing can_dissolve defaults to allowed.
            manager = result.data.optBoolean("platform_admin") || role.equals("owner") || role.equals("admin");
            canDissolve = role.equals("owner") && result.data.optBoolean("can_dissolve", true);
            dissolve.setEnabled(canDissolve); dissolve.setVisibility(canDissolve ? View.VISIBLE : View.GONE);
        });
    }
    private void members(int scope) {
        // Drops the call if it is stale, a write is in flight or a page is already loading, so
        // repeated taps send one request.
        if (!current(scope) || busy || membersLoading) return;
        membersLoading = true;
        // The callback works from the offset this request was sent with, not from whatever offset
        // holds when the response arrives.
        int requestOffset = offset;
        previous.setEnabled(false);
        Map<String, String> values = fields(); values.put("offset", Integer.toString(offset));
        values.put("per_page", "50");
        values.put("keyword", query);
        more.setEnabled(false);
        host.runtime().api.post("api_new_im.php", "get_group_members", values, result -> {
            // The loading flag and buttons are restored before the busy check, so list controls
            // come back even when a write in flight causes this page to be discarded.
            if (!current(scope)) return; membersLoading = false; more.setEnabled(true); previous.setEnabled(true); if (busy) return;
            if (result.status != Status.SUCCESS || result.data == null) {
                state.setText(result.message); more.setText("重新读取"); more.setVisibility(View.VISIBLE); return;
            }
            JSONArray array = result.data.optJSONArray("members");
            // A page is rejected if it is missing, longer than per_page, or tagged with a
            // different group_id; a page without group_id is accepted.
            if (array == null || array.length() > 50
                    || (result.data.has("group_id") && result.data.optLong("group_id") != group)) {
                state.setText("成员资料暂不可用，请重新读取。"); return;
            }
            // An empty page past the start keeps the rows on screen and hides the next button; an
            // empty first page falls through to the empty-state text.
            if (array.length() == 0 && requestOffset > 0) {
                more.setVisibility(View.GONE); state.setText("当前已到成员列表末尾"); return;
            }
            // Rows are replaced only once a page has passed validation.
            rows.removeAllViews(); pageStart = requestOffset; previous.setVisibility(requestOffset > 0 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i); if (row == null) continue;
                String user = row.optString("role"), id = row.optString("id");
                // Both checks must pass without throwing, since the tap handlers below parse id
                // with Long.parseLong; a failing row is skipped and flagged.
                try { OwnGroups.id(id); Long.parseLong(id); }
                catch (Exception invalid) {
                    state.setText("部分成员资料需要重新核对"); retry.setVisibility(View.VISIBLE); continue;
                }
                String badge = user.equals("owner") ? "群主" : user.equals("admin") ? "管理员" : null;
                LinearLayout member = NativeMessageUi.avatarRow(host, ui, row.optString("display_name"),
                        badge, row.optString("avatar"), null, () -> current(scope), () -> {
                            if (!current(scope)) return;
                            // The profile opens directly unless the viewer is a manager and the
                            // target is neither self nor the owner; an admin target is actionable
                            // only by the owner, so an admin tapping another admin just sees the
                            // profile.
                            if (!manager || id.equals(owner.stamp.uid) || user.equals("owner")
                                    || (!role.equals("owner") && user.equals("admin"))) {
                                host.show(ImPublicProfileFragment.create(Long.parseLong(id)), true); return;
                            }
                            dialog = new AlertDialog.Builder(host)
                                    .setItems(new String[]{"查看资料", "移出群聊"}, (d, which) -> {
                                        if (!current(scope)) return;
                                        if (which == 0) host.show(ImPublicProfileFragment.create(Long.parseLong(id)), true);
                                        else if (which == 1) confirm("移出群聊", "确定将 " + row.optString("display_name")
                                                + " 移出此群？", "admin_kick_user", id, false);
                                    }).show();
                        });
                // Dividers go only between rows, never above the first.
                if (rows.getChildCount() > 0) NativeMessageUi.rule(ui, rows, 60);
                ui.add(rows, member, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Skipped rows still count, since the offset advances by the raw array length: a
            // request at 50 that returns 50 rows makes offset 100. The empty-state text appears
            // only when the first page is empty.
            offset = requestOffset + array.length(); state.setText(offset == 0 ? "暂无成员" : "");
            // A missing has_more hides the next-page button.
            more.setText("下一页成员"); more.setVisibility(result.data.optBoolean("has_more") ? View.VISIBLE : View.GONE);
        });
    }
    private void confirm(String title, String message, String command, String user, boolean muted) {
        // The scope is fixed when the dialog opens; a pause or reload before confirming makes the
        // positive button do nothing.
        int scope = generation;
        dialog = new AlertDialog.Builder(host).setTitle(title).setMessage(message).setNegativeButton("取消", null)
                .setPositiveButton("确认", (d, which) -> {
                    boolean dissolving = command.equals("owner_dissolve_group");
                    // Permissions are checked again at confirm time because the meta may have
                    // changed them; && binds tighter than ||, so only a dissolve needs
                    // canDissolve.
                    if (!current(scope) || busy || !manager || dissolving && !canDissolve) return;
                    busy = true; dissolve.setEnabled(false);
                    // mute is sent only for non-dissolve commands.
                    Map<String, String> values = fields(); if (!dissolving) values.put("mute", muted ? "1" : "0");
                    if (user != null) values.put("target_user_id", user);
                    if (dissolving) state.setText("正在解散群聊…");
                    host.runtime().api.post("api_new_im.php", command, values, result -> {
                        boolean dissolved = dissolving && result.status == Status.SUCCESS && result.data != null
                                && result.data.optLong("group_id") == group;
                        // Snapshot invalidation runs before the current() check, so it happens
                        // even if the fragment was paused during the request.
                        if (dissolved) host.runtime().dashboard.invalidateMessageSnapshots();
                        if (!current(scope)) return;
                        busy = false;
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
                        // leaving the dissolved group's screens behind.
                        if (dissolved) { host.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); return; }
                        // A successful kick triggers a full reload, which refetches the meta and
                        // restarts members at offset 0.
                        if (!dissolving && result.status == Status.SUCCESS) { reload(); return; }
                        // An unknown write result, or a dissolve success whose group_id does not
                        // match, shows a prompt to check again and keeps dissolve disabled; other
                        // failures show the server message and re-enable dissolve if the owner
                        // still may dissolve.
                        state.setText(result.status == Status.UNKNOWN_WRITE_RESULT || result.status == Status.SUCCESS
                                ? "结果待核对，请重新进入查看。" : result.message);
                        dissolve.setEnabled(canDissolve && result.status != Status.UNKNOWN_WRITE_RESULT && result.status != Status.SUCCESS);
                    });
                }).show();
    }
    /**
     * Bumping generation voids pending callbacks and open confirm dialogs, and the dialog is
     * dismissed so it cannot outlive the pause.
     */
    @Override public void onPause() { active = false; generation++; if (dialog != null) dialog.dismiss(); dialog = null; super.onPause(); }
}
