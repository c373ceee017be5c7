/*
 * Lets the signed-in user invite friends who are not yet in a group, check an earlier invite whose
 * result is still unknown, or, in review mode, approve or reject pending invite requests. A
 * factory maps two page names onto one Editor fragment and marks one of them review-only. Every
 * transport reply arrives through a callback that is dropped unless the fragment is still resumed,
 * the generation token still matches, and the transport still reports the uid and epoch captured
 * when the view was created. onResume triggers load, which resets the form and selection. onPause
 * and onDestroyView bump the generation so that late callbacks are ignored.
 */
package com.miretia.nativev3.community;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native bulk-invite page with an explicit selection, confirmation, and pending-intent query flow. */
public final class GroupInvitePages {
    /** Host bridge that supplies the group transport. */
    public interface Provider { GroupTransport groupTransport(); }

    /**
     * Returns null for any other page name. The arguments are copied so that review_only is
     * written into a private bundle and not into the caller's. For example,
     * "group-invite-approvals" yields review_only true, and "group-invite" yields false.
     */
    public static Fragment create(String name, Bundle arguments) {
        if (!"group-invite".equals(name) && !"group-invite-approvals".equals(name)) return null;
        Editor page = new Editor();
        Bundle copy = arguments == null ? new Bundle() : new Bundle(arguments);
        copy.putBoolean("review_only", "group-invite-approvals".equals(name));
        page.setArguments(copy);
        return page;
    }

    /**
     * Only one request runs at a time, guarded by busy. Each request captures the current
     * generation and is ignored on return if the generation has moved on.
     */
    public static final class Editor extends Fragment {
        private Ui ui;
        private LinearLayout body;
        private LinearLayout form;
        private TextView status;
        private GroupTransport api;
        /**
         * Locally recorded invite whose outcome is not yet confirmed. While it is non-null,
         * confirm refuses to start another invite.
         */
        private GroupIntent pending;
        private AlertDialog dialog;
        /**
         * Snapshot of the transport identity taken in onCreateView. owner() compares it with the
         * live values on every check.
         */
        private String uid;
        private String epoch;
        private String group;
        /**
         * Id of the last friend loaded, as a decimal string. It starts at "0" and must always
         * parse as a long, because page compares ids numerically against it.
         */
        private String cursor = "0";
        /**
         * Message carried across a reload. load's capabilities step shows it in the status line
         * once the editor is rebuilt.
         */
        private String notice = "";
        /**
         * Not cleared by load, so the search text is restored into the new field after each
         * reload.
         */
        private String friendQuery = "";
        private EditText friendSearch;
        /**
         * Both maps are keyed by user id in load order. filterFriends reads them to show or hide
         * rows.
         */
        private final Map<String, View> friendViews = new LinkedHashMap<>();
        private final Map<String, String> friendNames = new LinkedHashMap<>();
        /**
         * Ids the user has ticked, capped at 100 by the checkbox listener. Insertion order becomes
         * the member order of the invite.
         */
        private final Set<String> selected = new LinkedHashSet<>();
        /**
         * Every id accepted across all loaded pages. page uses it to reject a friend listed twice.
         */
        private final Set<String> seen = new HashSet<>();
        private boolean more;
        private boolean busy;
        private boolean active;
        private boolean reviewOnly;
        private boolean approvalRequired;
        private boolean canReview;
        /**
         * Incremented by load, onPause and onDestroyView. Tokens captured earlier then fail
         * valid(), so their callbacks and dialogs do nothing.
         */
        private int generation;

        @Override public View onCreateView(LayoutInflater ignored, ViewGroup container, Bundle state) {
            ui = new Ui(getActivity());
            body = ui.col();
            body.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(24.0F));
            body.setBackgroundColor(Ui.BG);
            // Arguments are always set when the fragment comes from create, which writes
            // review_only.
            reviewOnly = getArguments().getBoolean("review_only");
            ui.add(body, ui.pageHeader(reviewOnly ? "邀请审批" : "邀请好友", () -> getFragmentManager().popBackStack()), 48);
            status = ui.status(body, "");
            form = NativeMessageUi.group(ui);
            ui.add(body, form, LinearLayout.LayoutParams.WRAP_CONTENT);
            // If the activity is not a Provider, or it supplies no transport, api stays null.
            // owner() is then false and load only shows the reopen message.
            if (getActivity() instanceof Provider) {
                api = ((Provider) getActivity()).groupTransport();
                if (api != null) { uid = api.uid(); epoch = api.epoch(); }
            }
            // GroupIntent.id throws on a missing or unusable id. A null group also makes load stop
            // at its first check.
            try { group = GroupIntent.id(getArguments().getString("group_id")); }
            catch (Exception ignoredFailure) { group = null; }
            return ui.scroll(body);
        }

        /**
         * Compares the snapshot with the transport's current uid and epoch, so a change of account
         * or epoch after the page opened blocks every further action.
         */
        private boolean owner() {
            return api != null && uid != null && uid.equals(api.uid()) &&
                    epoch != null && epoch.equals(api.epoch());
        }

        /**
         * Combined gate used by every async callback: the fragment is resumed and attached, the
         * token is current, and the owner is unchanged.
         */
        private boolean valid(int token) { return active && isAdded() && generation == token && owner(); }

        private void load() {
            if (!active || !owner() || group == null) {
                status.setText("请重新打开本人已加入的群聊。");
                return;
            }
            // Clearing busy here is safe because the new token makes any in-flight callback return
            // before it touches state.
            busy = false;
            form.removeAllViews();
            selected.clear();
            seen.clear();
            friendViews.clear();
            friendNames.clear();
            friendSearch = null;
            cursor = "0";
            // Token for this load. Every request chained from here carries it.
            int token = ++generation;
            // If the pending record cannot be read, nothing is shown, so no new invite can be
            // started over a record in an unknown state.
            try { pending = api.pending(); }
            catch (Exception ignored) { status.setText("原邀请记录无法安全读取，未覆盖原记录，暂不能提交。"); return; }
            // A pending invite replaces the editor with the check-result view. Review mode still
            // loads, because reviewing others' requests does not create a new invite.
            if (pending != null && !reviewOnly) { pendingView(); return; }
            status.setText("正在读取…");
            api.capabilities(group, (document, failureMessage) -> {
                if (!valid(token)) return;
                try {
                    // The reply must carry the expected schema and echo this user and this group;
                    // anything else is handled as a failed check in the catch below.
                    if (document == null || !"miretia-native-group-invite-v1".equals(document.opt("schema")) ||
                            !uid.equals(document.opt("owner_uid")) || !group.equals(document.opt("group_id"))) {
                        throw new org.json.JSONException("Invalid group capabilities");
                    }
                    ui.add(form, ui.text(GroupJournal.text(document, "group_name"), 20, Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Only a real Boolean true enables invites. A string "true" or a missing key
                    // stops here, and so does a transport that reports writes unavailable.
                    if (!Boolean.TRUE.equals(document.opt("invite_enabled")) || !api.writesAvailable()) {
                        status.setText("邀请链路尚未完成验收，未提交任何邀请。");
                        return;
                    }
                    approvalRequired = Boolean.TRUE.equals(document.opt("approval_required"));
                    canReview = Boolean.TRUE.equals(document.opt("can_review"));
                    if (reviewOnly) {
                        if (!canReview) { status.setText("仅群主和管理员可审核邀请。"); return; }
                        status.setText("");
                        approvalPage(token, "0");
                        return;
                    }
                    // Switches this fragment into review mode and reloads; load then runs
                    // approvalPage instead of the friend list.
                    if (canReview) ui.add(form, ui.button("查看待审批邀请",
                            false, () -> { reviewOnly = true; load(); }), 48);
                    ui.add(form, ui.text(approvalRequired ?
                            "选择好友后提交申请，经群主或管理员批准后入群。每次最多100人。" :
                            "仅可邀请本人已添加、尚未在群内的好友。每次最多100人，确认后加入本群。",
                            13, Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                    friendSearch = ui.field("搜索已加载好友的名字或热爱号", false, false);
                    // Set before the watcher is attached, so restoring the saved query does not
                    // trigger filtering against an empty list.
                    friendSearch.setText(friendQuery);
                    friendSearch.setSingleLine(true);
                    friendSearch.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                            friendQuery = text.toString().trim();
                            filterFriends();
                        }
                        @Override public void afterTextChanged(Editable text) {}
                    });
                    ui.add(form, friendSearch, 48);
                    status.setText(notice);
                    // Loads the first friend page, with the cursor reset to "0" by load.
                    page(token);
                } catch (Exception ignoredFailure) {
                    // A server-supplied message takes precedence over the generic text. The retry
                    // button reruns the whole load.
                    status.setText(failureMessage == null || failureMessage.isEmpty() ? "群主权限未能核对，请重新读取。" : failureMessage);
                    ui.add(form, ui.button("重新核对", false, this::load), 48);
                }
            });
        }

        /**
         * A row stays visible when the query is empty, when the lowercased query is a substring of
         * the id, or when it is a substring of the lowercased display name. For example, the query
         * "Li" becomes "li" and matches "Lily" and "Alice".
         */
        private void filterFriends() {
            String query = friendQuery.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, View> item : friendViews.entrySet()) {
                boolean match = query.isEmpty() || item.getKey().contains(query) ||
                        friendNames.getOrDefault(item.getKey(), "").toLowerCase(Locale.ROOT).contains(query);
                item.getValue().setVisibility(match ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Fetches the next friend page after cursor and appends it, keeping the invite footer as
         * the last child of the form.
         */
        private void page(int token) {
            if (!valid(token) || busy) return;
            // Prevents a second tap on the load-more button from issuing an overlapping request
            // with the same cursor.
            busy = true;
            api.friends(group, cursor, (document, failureMessage) -> {
                if (!valid(token)) return;
                busy = false;
                try {
                    if (document == null || !"miretia-native-group-friends-v1".equals(document.opt("schema")) ||
                            !uid.equals(document.opt("owner_uid")) || !group.equals(document.opt("group_id"))) {
                        throw new org.json.JSONException("owner");
                    }
                    JSONArray rows = document.getJSONArray("friends");
                    // A page of more than 50 rows is rejected whole, not truncated.
                    if (rows.length() > 50) throw new org.json.JSONException("page bound");
                    Object hasMore = document.get("has_more");
                    // has_more must be an actual JSON boolean; a string or number rejects the
                    // page.
                    if (!(hasMore instanceof Boolean)) throw new org.json.JSONException("more");
                    List<String> ids = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    // Ids must rise strictly, start above the cursor, never be the user's own id
                    // and never repeat across pages. For example, with cursor "120", ids 130 then
                    // 145 pass, but 145 then 130, or 120, reject the page. A non-numeric id throws
                    // NumberFormatException, which the catch handles the same way.
                    long previous = Long.parseLong(cursor);
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.getJSONObject(index);
                        String id = GroupIntent.id(GroupJournal.text(row, "user_id"));
                        if (id.equals(uid) || seen.contains(id) || Long.parseLong(id) <= previous) throw new org.json.JSONException("roster");
                        previous = Long.parseLong(id);
                        ids.add(id);
                        names.add(GroupJournal.text(row, "display_name"));
                    }
                    more = (Boolean) hasMore;
                    // When more pages exist, next_cursor must equal the last id of this page. For
                    // example, for ids 130 and 145 it must be "145". An empty page that claims
                    // more is rejected, which keeps the cursor from stalling.
                    String next = more ? GroupIntent.id(GroupJournal.text(document, "next_cursor")) : null;
                    if (more && (ids.isEmpty() || !next.equals(ids.get(ids.size() - 1)))) throw new org.json.JSONException("cursor");
                    // The old footer is removed only after the whole page has validated, so a
                    // rejected page leaves the previously shown rows and footer untouched.
                    View old = form.findViewWithTag("invite-footer");
                    if (old != null) form.removeView(old);
                    for (int index = 0; index < ids.size(); index++) {
                        String id = ids.get(index);
                        // Ids enter seen only here, after validation, so a rejected page never
                        // poisons the duplicate check for a retry.
                        seen.add(id);
                        CheckBox row = new CheckBox(getActivity());
                        row.setText(names.get(index));
                        row.setTextSize(16);
                        row.setMinHeight(ui.d(52.0F));
                        row.setOnCheckedChangeListener((ignored, checked) -> {
                            // When the page is stale or a submit is running, the tick is reverted
                            // to match the selection set instead of changing it.
                            if (!valid(token) || busy) { row.setChecked(selected.contains(id)); return; }
                            if (checked) {
                                // A 101st tick is undone and reported, so selected never exceeds
                                // 100.
                                if (selected.size() >= 100) {
                                    row.setChecked(false); status.setText("每次最多选择100人。");
                                } else selected.add(id);
                            } else selected.remove(id);
                        });
                        LinearLayout chosenRow = NativeMessageUi.selectionRow(getActivity(),
                                ui, row, names.get(index), id, () -> valid(token));
                        friendViews.put(id, chosenRow);
                        friendNames.put(id, names.get(index));
                        ui.add(form, chosenRow, 68);
                    }
                    // Applies the current search text to the newly added rows as well.
                    filterFriends();
                    // The cursor advances only when more pages exist. On the last page it keeps
                    // its old value.
                    cursor = next == null ? cursor : next;
                    LinearLayout footer = ui.col();
                    footer.setTag("invite-footer");
                    if (more) ui.add(footer, ui.button("继续加载好友",
                            false, () -> page(token)), 48);
                    // An empty seen set, across all pages, shows a no-friends note instead of the
                    // submit button.
                    if (seen.isEmpty()) ui.add(footer, ui.text("暂无可邀请好友。已在群内的成员不会重复列出。", 14,
                            Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                    else ui.add(footer, ui.button(approvalRequired ? "提交邀请申请" : "核对并邀请所选好友",
                            true, this::confirm), 48);
                    ui.add(footer, ui.button("重新读取", false, this::load), 44);
                    ui.add(form, footer, LinearLayout.LayoutParams.WRAP_CONTENT);
                } catch (Exception ignoredFailure) {
                    // Rows already added from earlier pages stay visible. The retry button reloads
                    // from the start.
                    status.setText(failureMessage == null || failureMessage.isEmpty() ? "好友名单未能完整核对，请重新读取。" : failureMessage);
                    ui.add(form, ui.button("重新读取", false, this::load), 48);
                }
            });
        }

        /**
         * Builds an invite from the current selection and asks for confirmation. A pending invite,
         * a busy request or an empty selection makes it return silently.
         */
        private void confirm() {
            if (!active || busy || pending != null || !owner() || selected.isEmpty()) return;
            try {
                // The request key is "grp_" plus a random UUID without dashes. The member list is
                // a copy, so ticking boxes while the dialog is open does not change what is sent.
                // A constructor failure lands in the outer catch.
                GroupIntent intent = new GroupIntent(
                        uid, epoch, "grp_" + UUID.randomUUID().toString().replace("-", ""),
                        group, new ArrayList<>(selected));
                // Captured when the dialog opens. A pause before the user taps confirm invalidates
                // it.
                int token = generation;
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("邀请 " + intent.members.size() + " 位好友")
                        .setMessage(approvalRequired ?
                                "提交后由群主或管理员审核，通过后所选好友才会加入本群。" :
                                "确认将所选好友加入当前群聊？服务器会再次核对管理权限、好友关系和现有成员。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(approvalRequired ? "提交申请" : "确认邀请", (ignored, which) -> {
                            if (!valid(token) || busy) return;
                            busy = true;
                            status.setText("正在提交，请勿重复邀请…");
                            try {
                                // The outcome is not taken from the reply. The locally stored
                                // pending record is re-read and, if present, confirmed through
                                // query, so success is never assumed.
                                api.invite(intent, (receipt, failureMessage) -> {
                                    if (!valid(token)) return;
                                    busy = false;
                                    try { pending = api.pending(); }
                                    catch (Exception stillUnknown) {
                                        status.setText("原邀请记录待核对。");
                                        return;
                                    }
                                    if (pending != null) {
                                        query();
                                    } else {
                                        // No pending record after a submit is reported as
                                        // unconfirmed, not as success.
                                        status.setText("原邀请账本状态需要核对，未认定完成。");
                                    }
                                });
                            } catch (Exception failed) {
                                // The invite call threw before starting. The pending record
                                // decides whether the check-result view is shown or the user may
                                // retry.
                                busy = false;
                                try { pending = api.pending(); }
                                catch (Exception ignoredRead) {
                                    status.setText("原邀请记录待核对，禁止重复提交。");
                                    return;
                                }
                                if (pending != null) pendingView();
                                else status.setText("未能开始邀请，请重新核对服务状态。");
                            }
                        })
                        .show();
            } catch (Exception failed) { status.setText("所选好友资料无效，请重新读取。"); }
        }

        /**
         * Replaces the form with actions for the unconfirmed invite and clears the selection, so
         * nothing from the editor can be resubmitted.
         */
        private void pendingView() {
            selected.clear();
            seen.clear();
            form.removeAllViews();
            status.setText("群聊 " + pending.group + " 的原邀请尚未确认，请先查询，避免重复邀请。");
            ui.add(form, ui.text("仅查询原请求和当前成员状态。没有回执时保留待核，不会重新邀请或自动结束原请求。",
                    13, Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.add(form, ui.button("核对原邀请结果", true, this::query), 48);
            try {
                // The abandon button is offered only when the transport can show the invite was
                // never sent. If that check throws, the button is withheld.
                if (api.neverDispatched(pending)) {
                    ui.add(form, ui.button("放弃本机未发送邀请", false, this::abandon), 48);
                }
            } catch (Exception unknown) {
                status.setText("原邀请状态无法核对，请保留原记录。");
            }
        }

        /**
         * Asks the server for the outcome of the stored invite, reports the counts in notice, and
         * clears the pending record only after the reply fully validates.
         */
        private void query() {
            if (!active || busy || !owner() || pending == null) return;
            // The reply is matched against this captured intent's key, not against whatever
            // pending holds when the reply arrives.
            GroupIntent intended = pending;
            int token = generation;
            busy = true;
            api.query(intended, (document, failureMessage) -> {
                if (!valid(token)) return;
                busy = false;
                try {
                    // The reply must carry the expected schema, this owner, the same request key,
                    // and found set to Boolean true.
                    if (document == null || !"miretia-native-group-query-v1".equals(document.opt("schema")) ||
                            !uid.equals(document.opt("owner_uid")) ||
                            !intended.key.equals(document.opt("request_id")) ||
                            !Boolean.TRUE.equals(document.opt("found"))) {
                        throw new org.json.JSONException("query");
                    }
                    JSONObject receiptDocument = document.getJSONObject("receipt");
                    // getInt throws when added_count is missing, which keeps the invite pending
                    // through the catch.
                    int addedCount = receiptDocument.getInt("added_count");
                    if ("rejected".equals(receiptDocument.opt("outcome"))) {
                        notice = "群聊 " + intended.group + " 的原请求已核对并结束，本次未新增成员。";
                    } else {
                        notice = "群聊 " + intended.group + " 的原请求已核对：新增 " + addedCount +
                                " 人，跳过 " + receiptDocument.getJSONArray("skipped_ids").length() + " 人。";
                    }
                    // Awaiting approval overwrites the count message and skips the membership
                    // checks before resolving.
                    if ("pending_approval".equals(receiptDocument.optString("outcome"))) {
                        notice = "邀请申请已提交，等待群主或管理员批准。";
                        api.resolve(intended, receiptDocument);
                        pending = null;
                        load();
                        return;
                    }
                    // Members still present must be listed without duplicates and must all appear
                    // in the receipt's added ids. For example, present [a] with added [a, b]
                    // passes, while present [a, a], or present [c], throws.
                    if (Boolean.TRUE.equals(document.opt("current_membership_verified"))) {
                        List<String> present = GroupJournal.list(document.getJSONArray("current_present_ids"));
                        List<String> added = GroupJournal.list(receiptDocument.getJSONArray("added_ids"));
                        if (new HashSet<>(present).size() != present.size() || !added.containsAll(present)) {
                            throw new org.json.JSONException("verification");
                        }
                        notice += "当前回读仍在群内 " + present.size() + " 人。";
                    } else {
                        notice += "当前群成员权限已变化，未读取现有成员。";
                    }
                    if (addedCount > 0 && "pending".equals(receiptDocument.opt("gateway_status"))) {
                        notice += "群聊通知待网关受理。";
                    }
                    if (addedCount > 0 && "gateway_accepted".equals(receiptDocument.opt("gateway_status"))) {
                        notice += "通知已由网关受理，不代表成员设备已收到。";
                    }
                    // The record is resolved and pending cleared before load, so load shows the
                    // editor and not the check-result view again.
                    api.resolve(intended, receiptDocument);
                    pending = null;
                    load();
                } catch (Exception malformed) {
                    status.setText("原结果尚未完整核对；未以提示文字认定成功，请保留原请求继续查询。");
                    pendingView();
                }
            });
        }

        /**
         * Fetches one page of approval requests after afterCursor and appends a card with approve
         * and reject buttons for each.
         */
        private void approvalPage(int token, String afterCursor) {
            if (!valid(token) || busy) return;
            busy = true;
            api.approvals(group, afterCursor, (document, failureMessage) -> {
                if (!valid(token)) return;
                busy = false;
                try {
                    if (document == null || !"miretia-group-invite-approvals-v1".equals(document.optString("schema")) ||
                            !uid.equals(document.optString("owner_uid")) || !group.equals(document.optString("group_id"))) {
                        throw new org.json.JSONException("scope");
                    }
                    JSONArray rows = document.getJSONArray("items");
                    // More than 30 items rejects the page before anything is drawn.
                    if (rows.length() > 30) {
                        throw new org.json.JSONException("bound");
                    }
                    // The previous load-more button is removed so it reappears only below the
                    // newest items.
                    View old = form.findViewWithTag("approval-more");
                    if (old != null) form.removeView(old);
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject item = rows.getJSONObject(index);
                        // Each request id is validated once and captured by its two buttons.
                        String id = GroupIntent.id(item.getString("id"));
                        JSONArray members = item.getJSONArray("members");
                        StringBuilder names = new StringBuilder();
                        for (int member = 0; member < members.length(); member++) {
                            if (member > 0) names.append("、");
                            names.append(members.getJSONObject(member).getString("name"));
                        }
                        ui.add(form, ui.text(item.getString("requester_name") + " 邀请 " + names, 16,
                                Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT);
                        ui.add(form, ui.text(item.getString("created_at"), 12, Ui.MUTED, false),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout actions = ui.row();
                        Button approve = ui.button("通过", true, () -> review(id, "approve"));
                        Button reject = ui.button("拒绝", false, () -> review(id, "reject"));
                        actions.addView(approve, new LinearLayout.LayoutParams(0, ui.d(48.0F), 1.0F));
                        actions.addView(reject, new LinearLayout.LayoutParams(0, ui.d(48.0F), 1.0F));
                        ui.add(form, actions, ViewGroup.LayoutParams.WRAP_CONTENT);
                        NativeMessageUi.rule(ui, form, 0);
                    }
                    // The empty message appears only for an empty first page.
                    if (rows.length() == 0 && "0".equals(afterCursor)) status.setText("暂无待审批邀请。");
                    if (document.getBoolean("has_more")) {
                        String next = GroupIntent.id(document.getString("next_cursor"));
                        // The next cursor must be strictly greater than the current one. For
                        // example, after "0", "57" passes, while "0" throws, so paging cannot
                        // loop.
                        if (Long.parseLong(next) <= Long.parseLong(afterCursor)) throw new org.json.JSONException("cursor");
                        Button more = ui.button("加载更多申请", false, () -> approvalPage(token, next));
                        more.setTag("approval-more");
                        ui.add(form, more, 48);
                    }
                } catch (Exception unusable) {
                    status.setText(failureMessage == null || failureMessage.isEmpty() ? "申请列表暂不可用，请重新读取。" : failureMessage);
                    ui.add(form, ui.button("重新读取", false, this::load), 48);
                }
            });
        }

        /**
         * Confirms and sends an approve or reject decision. On a valid reply it reloads, so the
         * list is refetched from the start.
         */
        private void review(String requestId, String action) {
            if (!active || busy || !canReview || !owner()) return;
            int token = generation;
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("approve".equals(action) ? "通过邀请" : "拒绝邀请")
                    .setMessage("approve".equals(action) ? "通过后仍会核对邀请人、好友关系及当前群成员状态。" :
                            "确定拒绝这条邀请申请？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", (ignored, which) -> {
                        if (!valid(token) || busy) return;
                        busy = true;
                        status.setText("正在处理…");
                        api.review(group, requestId, action, (decision, message) -> {
                            if (!valid(token)) return;
                            busy = false;
                            // The reply must carry the review schema and echo the same approval
                            // id. Otherwise a recheck button is added and nothing is assumed.
                            if (decision == null || !"miretia-group-invite-review-v1".equals(decision.optString("schema")) ||
                                    !requestId.equals(decision.optString("approval_id"))) {
                                status.setText(message == null || message.isEmpty() ? "结果待核对，请重新读取申请列表。" : message);
                                ui.add(form, ui.button("核对申请状态", false, this::load), 48);
                                return;
                            }
                            // Any status other than "approved" is reported as a rejection.
                            notice = "approved".equals(decision.optString("status")) ? "已通过邀请。" : "已拒绝邀请。";
                            load();
                        });
                    }).show();
        }

        /**
         * Drops a pending invite, but only after the transport confirms it was never sent.
         */
        private void abandon() {
            if (!active || busy || pending == null || !owner()) return;
            GroupIntent intended = pending;
            int token = generation;
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("放弃未发送邀请")
                    .setMessage("仅放弃本机证明尚未发送的邀请，不退出群聊、不移除成员。")
                    .setNegativeButton("保留", null)
                    .setPositiveButton("放弃", (ignored, which) -> {
                        if (!valid(token)) return;
                        try {
                            // A throw here means the invite may have gone out, so pending is kept.
                            api.abandonUnsent(intended);
                            pending = null;
                            notice = "已放弃本机未发送邀请。";
                            load();
                        } catch (Exception ignoredFailure) {
                            status.setText("原邀请可能已发送，未放弃，请查询。");
                        }
                    }).show();
        }

        /**
         * Marks the page active before loading, because load and valid both require active.
         */
        @Override public void onResume() { super.onResume(); active = true; load(); }
        /**
         * Bumping generation and dismissing the dialog make any reply or confirm tap after a pause
         * do nothing. The selection and form are cleared and are rebuilt by the next load.
         */
        @Override public void onPause() {
            active = false;
            generation++;
            busy = false;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            selected.clear();
            seen.clear();
            if (form != null) form.removeAllViews();
            super.onPause();
        }
        /**
         * Detaches the view references after invalidating tokens, so callbacks return before
         * touching the cleared fields.
         */
        @Override public void onDestroyView() {
            active = false; generation++;
            body = null; form = null; status = null;
            super.onDestroyView();
        }
    }
}
