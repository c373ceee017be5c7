/*
 * Builds two manager-side feedback screens: a paged queue of feedback items, and a detail screen
 * where a manager reads one item and posts a reply or an adoption progress update. Both screens
 * first confirm the account's manage capability through gate, then call the support service. Each
 * callback is dropped unless the fragment is still added and the generation it captured is still
 * current. The queue walks pages with a descending numeric id cursor and checks each page before
 * merging it. The detail screen saves each write request, with its request id, to a per-user draft
 * store before sending, so a write whose outcome is unknown can be checked by receipt or resent
 * under the same id.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.SupportCapabilities;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.SupportListFragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManagerFeedbackPages {
    /**
     * Maps a route name to a new screen and hands it the caller's bundle as arguments; any route
     * other than the two handled ones yields null, so callers must expect that.
     */
    public static Fragment create(String route, Bundle scope) {
        Fragment page = route.equals("advisor-feedback") ? new Queue() : route.equals("advisor-feedback-detail") ? new Detail() : null;
        if (page != null) {
            page.setArguments(scope);
        }
        return page;
    }

    /**
     * Shared base that puts every load behind a capability check, drops screen state when the
     * fragment stops, and reloads when it comes back.
     */
    private abstract static class ManagementScreen extends DetailScreen {
        /**
         * Set in onStop so onStart can tell a return from the background apart from a first start,
         * which is left to the base class.
         */
        private boolean background;

        /**
         * Common failure path: clears the in-flight flag, lets the subclass drop its own state
         * through forgetManagement, empties the content and hands load to retry. An empty message
         * falls back to a fixed prompt to read again.
         */
        protected void denyManagement(String message) {
            requesting = false; forgetManagement(); clear();
            state.setText(message.isEmpty() ? "反馈处理权限暂未核对，请重新读取。" : message);
            retry(this::load);
        }

        /**
         * Hook for subclasses to drop state tied to management access; the base does nothing.
         */
        protected void forgetManagement() {}

        /**
         * Runs ready only when the capability call succeeds and the capabilities parsed for the
         * current session uid report manage. attempt is the generation the caller took; if a newer
         * request or a stop has bumped generation, or the fragment is detached, the answer is
         * ignored.
         */
        protected void gate(int attempt, Runnable ready) {
            host().runtime().support.capabilities((ok, _s, data, message) -> {
                if (!isAdded() || attempt != generation) {
                    return;
                }
                try {
                    if (ok && new SupportCapabilities(data, host().runtime().sessions.capture().stamp.uid).manage) {
                        ready.run();
                        return;
                    }
                } catch (Exception ignored) {
                }
                // Any exception while parsing the capabilities counts as a denial. A successful
                // call without manage shows a fixed no-permission text; a failed call shows the
                // service message.
                denyManagement(ok ? "当前账号没有反馈受理权限。" : message);
            });
        }

        @Override
        public void onStop() {
            // Bumping generation makes every pending callback stale, so nothing reaches a stopped
            // screen; requesting is reset so a later fetch is not blocked by a request whose
            // answer will be ignored.
            background = true; generation++; requesting = false; forgetManagement(); clear(); super.onStop();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reload only after a real stop, and only once the content view exists.
            if (background && content != null) {
                background = false; load();
            }
        }
    }

    /**
     * Keeps the loaded rows keyed by id in arrival order, the filter kind, and the cursor for the
     * next older page.
     */
    public static final class Queue extends ManagementScreen {
        /**
         * before holds the cursor for the next page and is empty when there is none; an empty kind
         * lists all kinds.
         */
        private String before = "", kind = "";
        /**
         * received marks that at least one page was accepted, so the empty-list text appears only
         * after a real answer; more mirrors the last has_more.
         */
        private boolean more, received;
        private final LinkedHashMap<Long, JSONObject> rows = new LinkedHashMap<>();
        @Override protected String title() { return "反馈待办"; }
        /**
         * Draws the tabs on first display so they are visible while the first page loads.
         */
        @Override protected void load() { if (content.getChildCount() == 0) render(); fetch(false); }
        private void fetch(boolean append) {
            if (requesting) { return; }
            // Each fetch takes a new generation, which makes any earlier pending answer stale. A
            // first-page fetch sends an empty cursor.
            requesting = true; int attempt = ++generation; state.setText(""); clearRetry();
            String request = append ? before : "";
            gate(attempt, () -> host().runtime().support.managerList(request, kind, (ok, _s, data, message) -> {
                if (!isAdded() || attempt != generation) { return; }
                requesting = false;
                JSONArray items = ok && data != null ? data.optJSONArray("items") : null;
                // A page needs an items array and a boolean has_more. A successful answer missing
                // either gets an error text and a retry of the same fetch; a failed call goes to
                // the denial path.
                if (!ok || data == null || items == null || !(data.opt("has_more") instanceof Boolean)) {
                    if (ok && data != null) { state.setText("队列没有返回完整记录与分页状态"); }
                    else { denyManagement(message); return; }
                    retry(() -> fetch(append));
                    return;
                }
                // Ids must lie strictly below the cursor and strictly decrease down the page.
                // Example: with cursor "50", ids 49, 40, 31 pass and leave lowerId at 31, while 49
                // then 52, or 49 twice, stops the whole page. The first page starts from
                // Long.MAX_VALUE so any positive id passes. Nothing is merged until every item
                // passes.
                long lowerId = request.isEmpty() ? Long.MAX_VALUE : Long.parseLong(request);
                LinkedHashMap<Long, JSONObject> batch = new LinkedHashMap<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null || item.optLong("id") <= 0 || item.optLong("id") >= lowerId) {
                        state.setText("队列分页未完整确认"); retry(() -> fetch(append)); return;
                    }
                    lowerId = item.optLong("id"); batch.put(lowerId, item);
                }
                boolean hasMore = data.optBoolean("has_more");
                Object nextValue = data.opt("next_before");
                // JSON null and a missing key both become an empty cursor; a numeric value becomes
                // its decimal text.
                String nextBefore = nextValue == null || nextValue == JSONObject.NULL ? "" : String.valueOf(nextValue);
                // When more pages exist, the cursor must equal the last id on this page; in the
                // example above next_before must be 31. A has_more page with no items is rejected
                // too. This keeps before numeric, so the parseLong above does not fail on a later
                // append.
                if (hasMore && (items.length() == 0 || !nextBefore.equals(String.valueOf(lowerId)))) {
                    state.setText("队列游标未完整返回，未确认是否还有记录"); retry(() -> fetch(append)); return;
                }
                // A first-page fetch replaces all rows; an append adds the older rows after those
                // already shown.
                if (!append) { rows.clear(); }
                rows.putAll(batch); received = true; more = hasMore; before = hasMore ? nextBefore : "";
                state.setText(""); render();
            }));
        }
        private void render() {
            // Rebuilds the whole screen from rows each time, so it can run after any change to the
            // filter or the list.
            clear(); LinearLayout tabs = ui.row(); ui.add(content, tabs, -2);
            // labels and values are parallel arrays.
            String[] labels = {"全部", "问题", "意见", "历史"}; String[] values = {"", "problem", "idea", "legacy"};
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                TextView tab = ui.link(labels[i], () -> {
                    // Tapping the selected tab just reloads the first page, unless a request is
                    // already running.
                    if (value.equals(kind)) { if (!requesting) { fetch(false); } return; }
                    // Switching filter bumps generation so the old filter's pending answer is
                    // dropped, clears requesting so the new fetch is not blocked, and resets
                    // cursor and rows before drawing the empty tabs and loading.
                    generation++; requesting = false; kind = value; before = ""; rows.clear(); received = false; more = false;
                    render(); fetch(false);
                });
                // The selected tab is drawn orange and the others grey.
                tab.setSelected(value.equals(kind)); tab.setTextColor(value.equals(kind) ? 0xFFFF6A00 : 0xFF909090);
                tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            if (received && rows.isEmpty()) { empty("暂无反馈"); }
            for (Map.Entry<Long, JSONObject> entry : rows.entrySet()) {
                JSONObject feedback = entry.getValue(); LinearLayout card = card();
                ui.add(card, ui.text(feedback.optString("content"), 15, 0xFFD6D6D6, true), -2);
                fact(card, "受理编号", String.valueOf(entry.getKey())); fact(card, "当前进度", SupportListFragment.statusName(feedback.optString("workflow_status")));
                fact(card, "提出时间", text(feedback, "created_at")); Bundle child = new Bundle(); child.putLong("feedback_id", entry.getKey());
                // Opens the detail route with only the feedback id; the detail screen reads the
                // rest itself.
                nav(card, "查看原问题并回复", null, "advisor-feedback-detail", child);
            }
            // Loads the next older page from the saved cursor.
            if (more) { ui.add(content, ui.button("读取更早反馈", false, () -> fetch(true)), 48); }
        }
    }

    public static final class Detail extends ManagementScreen {
        private final PrivateEvidence evidence = new PrivateEvidence();
        /**
         * pendingData is the write request saved before sending and kept until its outcome is
         * known; pendingStore holds it per user and per feedback id across restarts.
         */
        private JSONObject pendingData; private SupportTextDraftStore pendingStore;
        /**
         * originalRetry resends the current request under its original id. pendingReadFailed
         * blocks writes once the saved request could not be read or was invalid; unknownResult
         * means a sent request's outcome is still unconfirmed.
         */
        private Runnable originalRetry; private boolean pendingReadFailed, restored, sending, unknownResult;
        /**
         * Identifies the newest receipt lookup, so only that lookup's answer clears sending.
         */
        private String draftReply = "", draftReason = ""; private Object lookupToken;

        private void restore() {
            // Runs once per screen instance. A saved entry with no request id means nothing is
            // pending.
            if (restored) { return; } restored = true;
            try {
                long feedbackId = scope().getLong("feedback_id");
                pendingStore = new SupportTextDraftStore(getActivity(), host().runtime().sessions.capture().stamp.uid, "manager_" + feedbackId);
                JSONObject saved = pendingStore.load();
                if (saved.optString("request_id").isEmpty()) { return; }
                // A saved entry must match this feedback id, name one of the two actions, carry a
                // request id of 16 to 80 letters, digits, underscores or hyphens, a positive
                // version and a 64-character lowercase hex revision. Any mismatch, or any failure
                // opening or reading the store, sets pendingReadFailed.
                if (saved.optLong("feedback_id") != feedbackId
                        || !java.util.Arrays.asList("reply", "adoption").contains(saved.optString("action"))
                        || !saved.optString("request_id").matches("[A-Za-z0-9_-]{16,80}")
                        || saved.optLong("version") <= 0 || !saved.optString("revision").matches("[a-f0-9]{64}")) {
                    throw new IllegalStateException();
                }
                // A valid entry is treated as a request with unknown outcome, and its resend is
                // rebuilt from the stored fields.
                pendingData = saved; unknownResult = true; bindRetry(saved);
            } catch (Exception ignored) { pendingReadFailed = true; }
        }

        /**
         * The closure replays the stored request with the same request id, version and revision,
         * so a resend repeats the original rather than starting a new request. For adoption the
         * stored text is the reason and the stored status is the progress value.
         */
        private void bindRetry(JSONObject saved) {
            long feedbackId = saved.optLong("feedback_id");
            long version = saved.optLong("version");
            String action = saved.optString("action"), text = saved.optString("text");
            String status = saved.optString("status"), revision = saved.optString("revision");
            String requestId = saved.optString("request_id");
            originalRetry = () -> {
                if (action.equals("reply")) { sendReply(feedbackId, text, status, version, revision, requestId); }
                else { sendAdoption(feedbackId, status, text, version, revision, requestId); }
            };
        }

        /**
         * Saves the request before it is sent. Returns false, with nothing sent, when the restore
         * failed, no store exists, or saving throws; callers must stop on false.
         */
        private boolean persist(String action, long feedbackId, String text, String status, long version, String revision, String requestId) {
            try {
                if (pendingReadFailed || pendingStore == null) { throw new IllegalStateException(); }
                JSONObject saved = new JSONObject().put("action", action).put("feedback_id", feedbackId).put("text", text)
                        .put("status", status).put("version", version).put("revision", revision).put("request_id", requestId);
                pendingStore.save(saved); pendingData = saved; unknownResult = true; return true;
            } catch (Exception ignored) { state.setText("原请求未能安全保存，当前没有提交或更换编号"); return false; }
        }
        /**
         * Drops the pending request from memory and from the store; a store error here is ignored.
         */
        private void clearPending() { pendingData = null; originalRetry = null; unknownResult = false; try { if (pendingStore != null) { pendingStore.clear(); } } catch (Exception ignored) {} }
        private void lookupPending() {
            // Only one lookup or send runs at a time, and there must be a saved request to look
            // up.
            if (sending || pendingData == null) { return; }
            // The generation is read but not bumped, so a lookup does not cancel other work.
            sending = true; int attempt = generation; Object token = lookupToken = new Object(); String originalRequest = pendingData.optString("request_id");
            host().runtime().support.requestReceipt(originalRequest, (ok, _s, data, message) -> {
                // sending is cleared only if this is still the newest lookup; forgetManagement
                // nulls the token, so an old answer arriving after a stop changes nothing.
                if (token == lookupToken) { sending = false; lookupToken = null; }
                if (!isAdded() || attempt != generation) { return; }
                // The pending request may have been cleared or replaced while the lookup ran; then
                // this answer no longer applies.
                if (pendingData == null || !originalRequest.equals(pendingData.optString("request_id"))) { return; }
                JSONObject receipt = data == null ? null : data.optJSONObject("receipt");
                // A receipt counts only if its client request id equals the saved id and it names
                // this screen's feedback; then the write is taken as done, drafts are dropped and
                // the record reloads.
                if (ok && data != null && originalRequest.equals(data.optString("client_request_id")) && receipt != null && receipt.optLong("feedback_id") == scope().getLong("feedback_id")) {
                    clearPending(); draftReply = ""; draftReason = ""; load(); return;
                }
                // A missing receipt offers a resend with the original id and content; the dialog
                // re-checks sending and originalRetry at tap time.
                if (data != null && data.optString("error_code").equals("REQUEST_RECEIPT_NOT_FOUND")) {
                    new AlertDialog.Builder(getActivity()).setTitle("未查询到原请求回执")
                            .setMessage("保留原内容、版本与编号，再次尝试？不会创建新编号。")
                            .setNegativeButton("继续保留", null)
                            .setPositiveButton("按原内容与编号重试", (_d, _w) -> { if (!sending && originalRetry != null) { originalRetry.run(); } })
                            .show();
                } else { state.setText(message.isEmpty() ? "原请求结果仍待核对，请保留当前记录" : message); }
            });
        }

        @Override protected String title() { return "受理与回复"; }
        @Override protected void load() {
            // The id comes from the bundle that create passed; 0 when absent.
            long feedbackId = scope().getLong("feedback_id", 0);
            if (feedbackId <= 0) { state.setText("请从有权限的反馈队列选择原记录"); return; }
            // The saved request is restored before the first read so the answer can decide which
            // controls are drawn.
            restore(); requesting = true; int attempt = ++generation; state.setText("正在读取原反馈与处理权限…");
            gate(attempt, () -> host().runtime().support.detail(feedbackId, (ok, _s, data, message) -> {
                if (!isAdded() || attempt != generation) { return; }
                requesting = false;
                if (!ok || data == null) { denyManagement(message); return; }
                JSONObject feedback = data.optJSONObject("feedback"), permissions = data.optJSONObject("permissions");
                // The answer must carry both objects and name the requested id, otherwise nothing
                // is drawn.
                if (feedback == null || permissions == null || feedback.optLong("id", 0) != feedbackId) {
                    state.setText("原记录编号或权限未完整核对，不能显示或操作"); return;
                }
                clear(); state.setText("");
                if (!permissions.optBoolean("can_reply")) { state.setText("当前账号没有此反馈的处理权限。"); return; }
                LinearLayout card = card(); ui.add(card, ui.text(feedback.optString("content"), 16, 0xFFD6D6D6, true), -2);
                fact(card, "原反馈编号", String.valueOf(feedbackId)); fact(card, "当前进度", SupportListFragment.statusName(feedback.optString("workflow_status")));
                fact(card, "提出时间", text(feedback, "created_at"));
                JSONArray events = data.optJSONArray("events");
                if (events != null) {
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.optJSONObject(i); if (event == null) { continue; }
                        // The author role picks the label: legacy_source and owner have their own
                        // texts, and every other role is shown as a processing record.
                        LinearLayout item = card(); String label = event.optString("author_role").equals("legacy_source") ? "历史回复观察，原回复人未核" : event.optString("author_role").equals("owner") ? "本人补充或确认" : "处理记录";
                        ui.add(item, ui.text(label, 12, 0xFF909090, false), -2);
                        ui.add(item, ui.text(event.optString("content"), 14, 0xFFD6D6D6, false), -2);
                        fact(item, "记录时间", text(event, "created_at"));
                    }
                }
                JSONObject legacy = data.optJSONObject("legacy_reply");
                if (legacy != null && !legacy.optString("content").isEmpty()) {
                    LinearLayout item = card(); ui.add(item, ui.text("原反馈回复", 13, 0xFF909090, false), -2);
                    ui.add(item, ui.text(legacy.optString("content"), 14, 0xFFD6D6D6, false), -2);
                }
                JSONArray attachments = data.optJSONArray("attachments");
                if (attachments != null) {
                    for (int i = 0; i < attachments.length(); i++) {
                        // Entries that are not objects or lack a positive id get no button.
                        JSONObject attachment = attachments.optJSONObject(i); long attachmentId = attachment == null ? 0 : attachment.optLong("id", 0);
                        if (attachmentId > 0) { LinearLayout item = card(); ui.add(item, ui.button("查看原反馈受控图片 #" + attachmentId, false, () -> evidence.open(host(), attachmentId)), 48); }
                    }
                }
                // A failed restore shows the record but no form, so the stored request is not
                // overwritten.
                if (pendingReadFailed) {
                    hint("原处理请求暂不能安全读取，当前不会覆盖旧记录或发送新请求。"); return;
                }
                if (!permissions.optBoolean("can_reply")) { hint("当前账号没有此反馈的处理权限。"); return; }
                long version = feedback.optLong("version", -1); String revision = feedback.optString("revision", "");
                // Writes need a non-negative version and a 64-character lowercase hex revision,
                // both sent with each request.
                if (version < 0 || !revision.matches("[a-f0-9]{64}")) {
                    hint("当前记录版本尚未核对，暂不能提交处理。"); return;
                }
                // While an earlier request is unconfirmed, only the check and lookup controls are
                // shown, so no second request can start.
                if (unknownResult) {
                    unknownControls(); return;
                }
                replyForm(feedbackId, version, revision);
                // The adoption form is added only for feedback of kind idea.
                if (feedback.optString("kind").equals("idea")) { adoptionForm(feedbackId, version, revision, feedback.optString("adoption_status")); }
            }));
        }

        /**
         * Also closes the evidence viewer; runs on denial and on stop.
         */
        @Override protected void forgetManagement() { draftReply = ""; draftReason = ""; sending = false; lookupToken = null; evidence.close(); }
        private void replyForm(long feedbackId, long version, String revision) {
            LinearLayout card = card(); ui.add(card, ui.text("回复并更新处理进度", 16, 0xFFD6D6D6, true), -2);
            // Refilled from draftReply, which keeps the text across a reload or a failed send.
            EditText reply = ui.field("具体事实、处理结果或还缺的材料", false, true); reply.setText(draftReply);
            ui.gap(card, 12); ui.add(card, reply, 140); Spinner status = new Spinner(getActivity());
            String[] labels = {"已回复", "处理中", "待补充材料", "处理结果待本人确认"};
            String[] values = {"replied", "processing", "waiting_for_info", "awaiting_confirmation"};
            status.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels)); ui.add(card, status, 52);
            ui.add(card, ui.button("发送回复并记录进度", true, () -> {
                if (sending) { return; }
                // The trimmed text is kept as draft before the empty check, so the field keeps
                // what was typed.
                String body = reply.getText().toString().trim(); draftReply = body; if (body.isEmpty()) { state.setText("请填写具体回复"); return; }
                // Each tap makes a new request id; resends of the same request go through
                // originalRetry instead. The spinner position indexes values, which runs parallel
                // to labels.
                String requestId = "feedback_reply_" + UUID.randomUUID(); String nextStatus = values[status.getSelectedItemPosition()];
                originalRetry = () -> sendReply(feedbackId, body, nextStatus, version, revision, requestId); originalRetry.run();
            }), 48);
        }
        private void adoptionForm(long feedbackId, long version, String revision, String current) {
            LinearLayout card = card(); ui.add(card, ui.text("意见采纳与进展", 16, 0xFFD6D6D6, true), -2);
            fact(card, "当前意见进展", current); Spinner status = new Spinner(getActivity());
            String[] labels = {"评估中", "已采纳", "已计划", "实施中", "已实施", "暂不采纳"};
            String[] values = {"evaluating", "accepted", "planned", "implementing", "completed", "declined"};
            status.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels)); ui.add(card, status, 52);
            EditText reason = ui.field("说明采纳理由、依据与实际进展", false, true); reason.setText(draftReason); ui.add(card, reason, 120); ui.gap(card, 10);
            ui.add(card, ui.button("保存意见进展与理由", false, () -> {
                if (sending) { return; }
                // Same pattern as the reply form: the reason is kept as draft first, then checked
                // for emptiness.
                String body = reason.getText().toString().trim(); draftReason = body; if (body.isEmpty()) { state.setText("请填写理由与已核进展"); return; }
                String requestId = "feedback_adoption_" + UUID.randomUUID(); String nextStatus = values[status.getSelectedItemPosition()];
                originalRetry = () -> sendAdoption(feedbackId, nextStatus, body, version, revision, requestId); originalRetry.run();
            }), 48);
        }
        private void sendReply(long id, String content, String progress, long version, String revision, String requestId) {
            // If saving the request fails, nothing goes out and sending stays unset.
            if (!persist("reply", id, content, progress, version, revision, requestId)) { return; }
            sending = true;
            // Captures the generation without bumping it; an answer after a stop or a newer load
            // is dropped.
            state.setText("正在发送…"); int attempt = generation;
            host().runtime().support.reply(id, content, progress, version, revision, requestId, (ok, unknown, data, message) -> {
                if (isAdded() && attempt == generation) { written(ok, unknown, data, message); }
            });
        }
        private void sendAdoption(long id, String progress, String reason, long version, String revision, String requestId) {
            if (!persist("adoption", id, reason, progress, version, revision, requestId)) { return; }
            sending = true;
            state.setText("正在保存意见进展…"); int attempt = generation;
            host().runtime().support.adoption(id, progress, reason, version, revision, requestId, (ok, unknown, data, message) -> {
                if (isAdded() && attempt == generation) { written(ok, unknown, data, message); }
            });
        }
        private void written(boolean ok, boolean unknown, JSONObject data, String message) {
            if (!isAdded()) { return; }
            sending = false;
            // A permission error ends the pending request and takes the denial path.
            if (!ok && data != null && java.util.Arrays.asList("FORBIDDEN", "CAPABILITY_UNCONFIRMED").contains(data.optString("error_code"))) {
                clearPending(); denyManagement(message); return;
            }
            // A success whose feedback id does not match this screen is handled as an unknown
            // outcome, which keeps the saved request.
            if (ok && (data == null || data.optLong("feedback_id", 0) != scope().getLong("feedback_id", 0))) {
                ok = false; unknown = true; message = "处理回执编号未匹配原反馈，请先核对原记录。";
            }
            unknownResult = unknown;
            if (ok) {
                draftReply = ""; draftReason = ""; clearPending(); load(); return;
            }
            state.setText(message);
            // Unknown outcome: the screen is emptied and only the check and lookup controls
            // remain, with the saved request kept. Known failure: the saved request is dropped and
            // a reload is offered.
            if (unknown) { clear(); unknownControls(); } else { clearPending(); retry(this::load); }
        }
        private void unknownControls() {
            hint("本次结果尚未确认。保留原请求标识与内容，先核对原记录；重试使用同一标识，不新增回复。");
            ui.add(content, ui.button("核对最新原记录", false, this::load), 48);
            // The lookup button appears only when a resend closure exists.
            if (originalRetry != null) { ui.gap(content, 10); ui.add(content, ui.button("查询原请求回执", false, this::lookupPending), 48); }
        }
        /**
         * Closes the evidence viewer before the base stop resets the rest.
         */
        @Override public void onStop() { evidence.close(); super.onStop(); }
        /**
         * Clears sending when the view goes, so a later view's buttons are not blocked by an
         * earlier send.
         */
        @Override public void onDestroyView() { sending = false; evidence.close(); super.onDestroyView(); }
    }

}
