/*
 * Builds a screen that lists the signed-in user's assigned leads from the legacy API and lets them
 * claim a lead or record follow-up actions. Two process-wide switches gate reads and writes; the
 * shown code only ever sets them to true. Reads go through overview(), which posts the current tab
 * and redraws the quota card, tab buttons and one card per lead. Writes flow plan() or
 * confirmClaim() → confirm() → prepare() → dispatch(), and each is journaled per user before
 * sending. A journaled write stays marked sent-but-unknown until a matching reply arrives,
 * blocking further writes rather than being repeated. A generation counter and the session owner
 * captured on first load discard replies that arrive after a pause, logout or newer request.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalLeadsPages {
    /**
     * Shared by every Page in the process and volatile, so a flag set on one thread is seen by UI
     * callbacks on another; nothing here resets either flag.
     */
    private static volatile boolean readsVerified;
    /**
     * Decides whether claim and update buttons are enabled when drawn, and is checked again at
     * confirm and dispatch time.
     */
    private static volatile boolean writesVerified;

    private OriginalLeadsPages() {
    }

    public static void enableReadsAfterVerification() {
        readsVerified = true;
    }

    public static void enableWritesAfterVerification() {
        writesVerified = true;
    }

    /**
     * Returns a new Page only for an exact match with one of four aliases; any other path,
     * including null, yields null because List.contains accepts null.
     */
    public static Fragment create(String path, Bundle arguments) {
        return Arrays.asList(
                "original-leads", "legacy-pages-apps-auto-customer-acquisition",
                "pages/apps/auto-customer-acquisition",
                "/pages/apps/auto-customer-acquisition").contains(path) ? new Page() : null;
    }

    /**
     * Each instance serves one captured owner: busy blocks overlapping requests, active is false
     * between pause and resume, and pending mirrors the journaled write not yet confirmed.
     */
    public static final class Page extends RightsScreen
            implements SessionManager.Listener {
        private SessionManager sessions;
        /**
         * Session snapshot taken on first load; current() compares against it, so a later change
         * of session makes every guard fail.
         */
        private SessionManager.Capture owner;
        /**
         * Per-user store that holds either a pending entry or, after a confirmed write, a
         * last_received entry.
         */
        private SupportTextDraftStore journal;
        /**
         * dispatch_state moves from prepared to sent_unknown to received; while this is non-null,
         * every new claim and update path is refused.
         */
        private JSONObject pending;
        private AlertDialog dialog;
        /**
         * Inputs of the latest form dialog, kept so conceal() can blank them.
         */
        private final List<EditText> privateFields = new ArrayList<>();
        private String tab = "pending";
        private boolean active;
        private boolean busy;

        @Override
        protected String title() {
            return "原自动获客";
        }

        /**
         * Every callback and user action runs this check, so a paused view, a detached fragment or
         * a changed session turns each one into a no-op.
         */
        private boolean current() {
            return active && isAdded() && owner != null && sessions != null
                    && sessions.current(owner);
        }

        @Override
        protected void load() {
            // Registration and owner capture happen only while sessions is null, meaning the first
            // load or a load after onDestroyView; after changed() drops owner, later loads fail
            // current() until the view is rebuilt.
            if (sessions == null) {
                sessions = host().runtime().sessions;
                sessions.addListener(this);
                owner = sessions.capture();
            }
            active = true;
            clear();
            if (!current()) {
                state.setText("请重新登录");
                return;
            }
            // The read gate is checked before the journal is opened, so with reads disabled no
            // local or remote data is touched.
            if (!readsVerified) {
                state.setText("原获客服务尚待原权限与链路验收，本次未发送。");
                return;
            }
            // If the journal can't be read, the page stops, because a null pending would re-enable
            // writes while an earlier write might still be unresolved.
            try {
                journal = new SupportTextDraftStore(host().runtime().storageContext(),
                        owner.stamp.uid, "original_leads");
                pending = journal.load().optJSONObject("pending");
            } catch (Exception ignored) {
                state.setText("本人原提交记录无法安全读取，当前不发送。");
                return;
            }
            overview();
        }

        private void overview() {
            // The busy check means a tap during an in-flight fetch does nothing.
            if (!current() || busy) {
                return;
            }
            if (!readsVerified) {
                state.setText("原获客服务尚待验收，本次未读取。");
                return;
            }
            // The inherited generation is bumped so a late reply can be recognised; for example,
            // with request 4 in flight, a pause bumps the counter to 5 and the reply to 4 is
            // dropped.
            int generation = ++this.generation;
            busy = true;
            state.setText("正在核对本人原获客权限与名单…");
            host().runtime().api.post("api_app.php", "lead_acquisition_overview",
                    fields("status", tab), result -> {
                        // Stale replies leave busy alone, because whatever bumped the generation,
                        // conceal() or a newer request, now owns that flag.
                        if (!current() || generation != this.generation) {
                            return;
                        }
                        busy = false;
                        try {
                            if (result.status != LegacyApiClient.Status.SUCCESS
                                    || result.data == null) {
                                state.setText(result.message);
                                // The previous cards are not cleared on this path; overview itself
                                // is handed to retry().
                                retry(this::overview);
                                return;
                            }
                            // Rows are extracted before clear(), so a rejected response lands in
                            // the catch, which clears the view instead of leaving a half-drawn
                            // list.
                            JSONArray rows = OriginalLeadsContract.overview(result.data);
                            clear();
                            state.setText("");
                            // getBoolean throws when allowed is missing, so an absent flag counts
                            // as a contract error, not a denial.
                            if (!result.data.getBoolean("allowed")) {
                                empty("原账号没有获客权限，未创建身份或领取客户。");
                                return;
                            }
                            LinearLayout quota = card();
                            fact(quota, "原身份", result.data.optString("role_label"));
                            fact(quota, "今日原配额", result.data.optString("daily_limit"));
                            fact(quota, "已用 / 剩余", result.data.optString("used_today")
                                    + " / " + result.data.optString("remaining_today"));
                            for (String value : Arrays.asList(
                                    "pending", "following", "won")) {
                                ui.add(quota, ui.button(value.equals("pending") ? "待联系"
                                        : value.equals("following") ? "跟进中" : "已成交",
                                        false, () -> {
                                            // tab changes even if the following overview() call
                                            // returns early because of busy, so the next fetch
                                            // uses the new status.
                                            tab = value;
                                            overview();
                                        }), 44);
                            }
                            // A journaled write replaces the claim button with recovery controls,
                            // so a second write can't start.
                            if (pending != null) {
                                pendingControls();
                            } else {
                                Button claim = ui.button("核对并领取一位原客户", true,
                                        this::confirmClaim);
                                // optInt reads a missing remaining_today as 0, which disables the
                                // claim button.
                                claim.setEnabled(writesVerified
                                        && result.data.optInt("remaining_today") > 0);
                                ui.add(quota, claim, 48);
                            }
                            for (int index = 0; index < rows.length(); index += 1) {
                                draw(rows.getJSONObject(index));
                            }
                            if (rows.length() == 0) {
                                empty("本人此状态暂无客户记录");
                            }
                            hint(result.data.optString("privacy_notice",
                                    "仅用于原平台服务沟通"));
                            if (!writesVerified) {
                                hint("原写操作尚待独立验收，当前只核对原资料。");
                            }
                        } catch (Exception ignored) {
                            clear();
                            state.setText("原权限/配额/名单合同需核对，当前未操作。");
                        }
                    });
        }

        private void draw(JSONObject lead) throws Exception {
            // A missing id, uid or status throws and aborts the whole overview render into its
            // catch; optional fields fall back to empty text.
            String assignmentId = OriginalLeadsContract.id(lead.get("id"));
            String originalUid = OriginalLeadsContract.id(lead.get("uid"));
            LinearLayout card = card();
            fact(card, "原客户", lead.optString("display_name"));
            fact(card, "原记录", assignmentId);
            fact(card, "原状态", lead.getString("status"));
            fact(card, "原区域", lead.optString("region"));
            fact(card, "计划", lead.optString("plan_type"));
            fact(card, "计划说明", lead.optString("plan_note"));
            fact(card, "下次跟进", lead.optString("next_follow_up_at"));
            fact(card, "最近联系", lead.optString("last_contact_at"));
            ui.add(card, ui.button("与本人这位原客户聊天", false, () -> {
                if (current() && !busy) {
                    // The uid is parsed as a long only when the chat button is tapped.
                    host().openChat("private", Long.parseLong(originalUid),
                            lead.optString("display_name", "客户"));
                }
            }), 48);
            for (String operation : Arrays.asList(
                    "contacted", "join_plan", "remove_plan", "mark_won",
                    "release", "delete")) {
                // A won lead gets four actions, because release and delete are skipped for it.
                if (lead.getString("status").equals("won")
                        && (operation.equals("release")
                        || operation.equals("delete"))) {
                    continue;
                }
                Button button = ui.button(label(operation), false,
                        () -> plan(assignmentId, operation));
                // This enabled state is fixed at draw time; plan() checks the same conditions
                // again when tapped.
                button.setEnabled(writesVerified && pending == null);
                ui.add(card, button, 44);
            }
        }

        private String label(String operation) {
            switch (operation) {
                case "contacted":
                    return "记录本次已联系";
                case "join_plan":
                    return "加入或修改跟进计划";
                case "remove_plan":
                    return "移出跟进计划";
                case "mark_won":
                    return "记录原客户已成交";
                case "release":
                    return "释放本人这位原客户";
                // Any other operation, including delete, gets the remove-from-list label.
                default:
                    return "从本人名单移除原客户";
            }
        }

        private void plan(String assignmentId, String operation) {
            if (!current() || busy || pending != null || !writesVerified) {
                return;
            }
            privateFields.clear();
            // Operations without free text go straight to confirmation with empty type, note and
            // follow-up values; join_plan and mark_won first collect them in a form.
            if (!operation.equals("join_plan") && !operation.equals("mark_won")) {
                confirmUpdate(OriginalLeadsContract.update(assignmentId, operation, "", "", ""));
                return;
            }
            LinearLayout form = ui.col();
            EditText type = new EditText(RightsPalette.context(getActivity()));
            EditText note = new EditText(RightsPalette.context(getActivity()));
            EditText follow = new EditText(RightsPalette.context(getActivity()));
            type.setHint(operation.equals("join_plan")
                    ? "原计划类型（最多40字）" : "原成交类型（最多40字）");
            type.setText(operation.equals("join_plan") ? "会员体验" : "其他");
            note.setHint("原跟进说明（最多500字）");
            follow.setHint("下次跟进 YYYY-MM-DD，可空");
            for (EditText field : Arrays.asList(type, note, follow)) {
                // With saving off, typed text is kept out of the instance state that Android
                // restores after recreation.
                field.setSaveEnabled(false);
                privateFields.add(field);
            }
            ui.add(form, type, 54);
            ui.add(form, note, 84);
            // For mark_won the follow-up field is never attached, so its trimmed text is always
            // empty.
            if (operation.equals("join_plan")) {
                ui.add(form, follow, 54);
            }
            dialog = RightsPalette.dialog(getActivity()).setTitle(label(operation)).setView(form)
                    .setNegativeButton("返回", null).setPositiveButton("核对", (ignored, which) -> {
                        // Any exception while building the update map is reported as a length or
                        // date-format problem, and nothing is sent.
                        try {
                            confirmUpdate(OriginalLeadsContract.update(assignmentId, operation,
                                    type.getText().toString().trim(),
                                    note.getText().toString().trim(),
                                    follow.getText().toString().trim()));
                        } catch (Exception invalid) {
                            state.setText("请核对原字段长度与日期格式，尚未提交。");
                        }
                    }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        private void confirmUpdate(Map<String, String> fields) {
            if (!current()) {
                return;
            }
            // Relies on the update map carrying the operation and assignment_id keys.
            String operation = fields.get("operation");
            confirm("确认" + label(operation) + " #" + fields.get("assignment_id") + "？"
                            + (operation.equals("delete")
                            ? "原规则为释放名单，保留原审计，不删除用户账号。"
                            : "本次不改变客户资产或新授予付费身份。"),
                    () -> prepare("lead_acquisition_update", fields));
        }

        private void confirmClaim() {
            if (!current() || busy || pending != null || !writesVerified) {
                return;
            }
            // The request id is generated only when the user confirms: lead_native_ plus the
            // UUID's 32 hex digits. It is journaled with the claim, and a retry resends that same
            // id.
            confirm("按原身份、今日剩余配额及勿扰规则领取一位客户？不会浏览未分配候选池。",
                    () -> prepare("lead_acquisition_claim", fields("client_request_id",
                            "lead_native_" + UUID.randomUUID().toString().replace("-", ""))));
        }

        private void confirm(String message, Runnable ready) {
            if (!current()) {
                return;
            }
            dialog = RightsPalette.dialog(getActivity()).setMessage(message).setNegativeButton("返回", null)
                    .setPositiveButton("本人确认", (ignored, which) -> {
                        // Session, busy and the write gate are re-checked at tap time, since they
                        // may change while the dialog is open.
                        if (current() && !busy && writesVerified) {
                            ready.run();
                        }
                    }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        private void prepare(String action, Map<String, String> fields) {
            // busy and the write gate are not checked here; dispatch() checks them.
            if (!current() || pending != null) {
                return;
            }
            try {
                pending = new JSONObject()
                        .put("owner_uid", owner.stamp.uid)
                        .put("action", action)
                        .put("fields", new JSONObject(fields))
                        .put("dispatch_state", "prepared");
                // If building or saving the record throws, pending is reset and dispatch is never
                // reached, so nothing is sent without a journal entry.
                savePending();
                dispatch(false);
            } catch (Exception ignored) {
                pending = null;
                state.setText("原提交未能安全保存，尚未发送。");
            }
        }

        private void savePending() throws Exception {
            // Replaces the whole journal contents, so only one pending write can be recorded at a
            // time.
            journal.save(new JSONObject().put("pending", pending));
        }

        private void dispatch(boolean explicitUnknownRetry) {
            if (!current() || busy || pending == null || !writesVerified) {
                return;
            }
            try {
                final String action = pending.getString("action");
                // A user-confirmed resend is allowed only for a claim, which carries the journaled
                // client_request_id instead of a new one.
                if (explicitUnknownRetry
                        && !action.equals("lead_acquisition_claim")) {
                    throw new IllegalStateException("Only original idempotent claim may retry");
                }
                if (!owner.stamp.uid.equals(pending.getString("owner_uid"))) {
                    throw new IllegalStateException("Owner changed");
                }
                // Fields are rebuilt from the journaled copy, so a resend posts exactly what was
                // stored.
                final Map<String, String> fields = new LinkedHashMap<>();
                JSONObject data = pending.getJSONObject("fields");
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, data.getString(key));
                }
                // Journal the request as sent before posting, so an unknown outcome is never resent blindly.
                pending.put("dispatch_state", "sent_unknown");
                savePending();
                // busy is set only after the journal write succeeds; the outer catch clears it if
                // saving or posting throws.
                busy = true;
                int generation = ++this.generation;
                host().runtime().api.post("api_app.php", action, fields, result -> {
                    // A stale reply leaves pending at sent_unknown, so the next load or resume
                    // shows recovery controls rather than assuming success.
                    if (!current() || generation != this.generation) {
                        return;
                    }
                    busy = false;
                    try {
                        // A non-success status is treated like a malformed reply: the record stays
                        // sent_unknown instead of being discarded.
                        if (result.status != LegacyApiClient.Status.SUCCESS
                                || result.data == null) {
                            throw new JSONException("Unknown result");
                        }
                        // A claim reply must pass the overview contract and carry the claimed
                        // assignment's id. An update reply must echo the sent assignment id; for
                        // example, sending 42 and getting 43 back counts as unverified.
                        if (action.equals("lead_acquisition_claim")) {
                            OriginalLeadsContract.overview(result.data);
                            OriginalLeadsContract.id(result.data
                                    .getJSONObject("claimed_assignment").get("id"));
                        } else if (!fields.get("assignment_id").equals(OriginalLeadsContract.id(
                                result.data.getJSONObject("assignment").get("id")))) {
                            throw new JSONException("Assignment changed");
                        }
                        pending.put("dispatch_state", "received");
                        // Saving only last_received drops the pending key, so the next load starts
                        // with pending null.
                        journal.save(new JSONObject().put("last_received", pending));
                        pending = null;
                        overview();
                        state.setText("已收到原服务回执，请核对本人最新名单。");
                    } catch (Exception ignored) {
                        // overview() sets its loading text first and this message replaces it
                        // until the overview reply redraws; pending still holds the record, so
                        // recovery controls appear.
                        overview();
                        state.setText("本次原结果尚未完整核实；保留原内容，不创建重复提交。");
                    }
                });
            } catch (Exception ignored) {
                // Reached on a non-claim resend, an owner mismatch, unreadable fields, or a failed
                // save or post; no new request is prepared.
                busy = false;
                state.setText("本次待核记录需核对，未另建请求。");
            }
        }

        private void pendingControls() {
            hint("存在本人原待核操作。先读原名单；未知结果不换标识、不自动重发。");
            ui.add(content, ui.button("仅重新核对本人原名单", false, this::overview), 48);
            // Only a claim gets a resend button; an update without a per-request id is left for
            // the user to resolve after rechecking.
            if (pending.optString("action").equals("lead_acquisition_claim")) {
                ui.add(content, ui.button("本人确认核对同一次原领取", false,
                        () -> confirm("仅原client_request_id再次核对同一领取，不产生新的领取编号。",
                                () -> dispatch(true))), 48);
            } else {
                hint("原update没有逐请求幂等回执；当前不自动或盲目重发。核对原状态后通过本人反馈处理待核记录。");
            }
        }

        private void conceal() {
            // The bump drops any in-flight reply. pending and journal are kept, so resuming after
            // a pause shows the same unresolved write.
            generation++;
            busy = false;
            active = false;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            for (EditText field : privateFields) {
                field.setText("");
            }
            privateFields.clear();
            // content and state may be null if the views were never created.
            if (content != null) {
                clear();
            }
            if (state != null) {
                state.setText("本人客户资料已隐藏。");
            }
        }

        @Override
        public void changed() {
            // Only a session that no longer matches the captured owner triggers this. Dropping
            // owner, journal and pending keeps them from the next user, and onResume won't restart
            // because owner is null.
            if (sessions != null && !sessions.current(owner)) {
                conceal();
                owner = null;
                journal = null;
                pending = null;
            }
        }

        @Override
        public void onDestroyView() {
            conceal();
            // Unregistering and nulling sessions makes the next load register again and capture a
            // fresh owner.
            if (sessions != null) {
                sessions.removeListener(this);
            }
            sessions = null;
            owner = null;
            journal = null;
            pending = null;
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            conceal();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Restarts only after a pause that left the owner valid; it uses the in-memory pending
            // record and does not reload the journal.
            if (sessions != null && owner != null && sessions.current(owner) && !active) {
                active = true;
                overview();
            }
        }
    }
}
