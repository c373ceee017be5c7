/*
 * Shows one support case's details for the signed-in owner and lets the owner confirm a resolution
 * or reopen the case. The owner's choice is stored on the device under a request id before it is
 * sent, so an uncertain result can later be checked by receipt or resent with the same id.
 * onCreateView captures the session and builds a scroll container. onStart restores any stored
 * choice and then calls load, which rebuilds the whole page from the detail response. A generation
 * counter drops stale detail responses, a writing flag lets only one confirm or receipt request
 * run at a time, and current() guards every async callback.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.details.PrivateEvidence;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportDetailFragment extends Fragment {
    private Ui ui;
    private LinearLayout body;
    /**
     * Opens attachment images when a thumbnail is tapped; it is closed in both onStop and
     * onDestroyView.
     */
    private final PrivateEvidence evidence = new PrivateEvidence();
    private long id;
    /**
     * Raised by each load and by onDestroyView; a detail callback renders only while the number it
     * captured still equals this field.
     */
    private int generation;
    /**
     * Set while a confirm or receipt request is in flight; submitDecision and lookupDecision both
     * return early while it is set, so the two never overlap.
     */
    private boolean writing;
    /**
     * Session captured in onCreateView; callbacks compare it with the runtime's current session,
     * so responses that arrive after a session change are ignored.
     */
    private SessionManager.Capture boundOwner;
    private SupportTextDraftStore decisionStore;
    /**
     * An empty string means no decision is pending; otherwise it is the request id sent with the
     * confirm and used to look up its receipt.
     */
    private String pendingKey = "";
    private JSONObject pendingDecision;
    /**
     * Makes restoreDecision run once per fragment instance, even when onStart repeats.
     */
    private boolean decisionLoaded;
    /**
     * When set, confirm() refuses new choices and load shows no confirm button, so the unreadable
     * stored record is never overwritten.
     */
    private boolean decisionReadFailed;
    private PrivateThumbnails thumbnails;

    /**
     * True only while the fragment is attached and its captured session is still current; each
     * async callback checks it before touching the view.
     */
    private boolean current() {
        return isAdded() && boundOwner != null
                && host().runtime().sessions.current(boundOwner);
    }

    /**
     * The id goes into the arguments Bundle so that onCreateView can read it back after the
     * fragment is recreated.
     */
    public static SupportDetailFragment create(long id) {
        SupportDetailFragment fragment = new SupportDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    private MainActivity host() {
        return (MainActivity) getActivity();
    }

    /**
     * Reads the record stored under the session uid and the key "decision_" plus the case id. An
     * empty request_id means nothing is pending and no state changes. Any other record must be a
     * confirm action for this same id, with a 16–80 character request id, a positive version and a
     * 64-hex-digit revision. For example, request_id "abc" fails the length pattern, the read
     * throws, and decisionReadFailed is set instead of the record being discarded.
     */
    private void restoreDecision() {
        if (decisionLoaded) return;
        decisionLoaded = true;
        try {
            String uid = host().runtime().sessions.capture().stamp.uid;
            decisionStore = new SupportTextDraftStore(getActivity(),
                    uid, "decision_" + id);
            JSONObject saved = decisionStore.load();
            if (!saved.optString("request_id").isEmpty()) {
                if (!saved.optString("action").equals("confirm")
                        || saved.optLong("feedback_id") != id
                        || !saved.optString("request_id")
                        .matches("[A-Za-z0-9_-]{16,80}")
                        || saved.optLong("version") <= 0
                        || !saved.optString("revision")
                        .matches("[a-f0-9]{64}")) {
                    throw new IllegalStateException();
                }
                pendingKey = saved.getString("request_id");
                pendingDecision = saved;
            }
        } catch (Exception error) {
            decisionReadFailed = true;
            host().notice("原确认记录暂不能读取",
                    "请保留本机资料，当前不会覆盖原确认记录。");
        }
    }

    /**
     * In-memory state is reset before the store is cleared, so a failing store clear cannot leave
     * the decision active in memory; store errors are ignored.
     */
    private void clearDecision() {
        pendingKey = "";
        pendingDecision = null;
        try {
            if (decisionStore != null) decisionStore.clear();
        } catch (Exception ignored) {}
    }

    /**
     * Sends the stored choice, version, revision and request id; does nothing unless a decision is
     * pending and no request is in flight.
     */
    private void submitDecision() {
        if (!current() || writing || pendingDecision == null) return;
        writing = true;
        host().runtime().support.confirm(id,
                pendingDecision.optBoolean("resolved"), "",
                pendingDecision.optLong("version"),
                pendingDecision.optString("revision"), pendingKey,
                (success, uncertain, data, message) -> {
            // writing is reset before the current() check, so a stale response still releases the
            // flag.
            writing = false;
            if (!current()) return;
            // Success counts only when the response echoes this case's feedback_id; only then is
            // the record dropped.
            if (success && data != null
                    && data.optLong("feedback_id") == id) {
                clearDecision();
            } else if (uncertain || success) {
                host().notice("原确认结果待核对", message.isEmpty()
                        ? "请查询原编号回执，当前未创建新编号。" : message);
            } else {
                // A definite failure drops the record so a new choice can be made.
                clearDecision();
                host().notice("本次确认未提交",
                        message.isEmpty()
                                ? "请查询原编号回执，当前未创建新编号。"
                                : message);
            }
            // Reloading redraws the buttons so they match whether a decision is still pending.
            load();
        });
    }

    private void lookupDecision() {
        if (!current() || writing || pendingKey.isEmpty()) return;
        writing = true;
        // The key is captured so that a response arriving after pendingKey has changed is ignored.
        final String key = pendingKey;
        host().runtime().support.requestReceipt(key,
                (success, uncertain, data, message) -> {
            writing = false;
            if (!current() || !key.equals(pendingKey)) return;
            JSONObject receipt = data == null ? null
                    : data.optJSONObject("receipt");
            // A receipt is accepted only when it echoes this request id and this case id; then the
            // record is dropped and the page reloads.
            if (success && data != null
                    && key.equals(data.optString("client_request_id"))
                    && receipt != null
                    && receipt.optLong("feedback_id") == id) {
                clearDecision();
                load();
            } else if (data != null && data.optString("error_code")
                    .equals("REQUEST_RECEIPT_NOT_FOUND")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("未查到原确认回执")
                        .setMessage("保留原确认选择、版本与编号，按原样再次尝试？")
                        .setNegativeButton("继续保留", null)
                        .setPositiveButton("按原确认重试",
                                (dialog, which) -> submitDecision())
                        .show();
            } else {
                host().notice("原确认结果仍待核对", message.isEmpty()
                        ? "请保留原确认记录，稍后查询。" : message);
            }
        });
    }

    /**
     * Maps event_type to a timeline label; unknown or missing types get the generic label.
     */
    private static String eventName(String type) {
        switch (type) {
            case "submit":
                return "本人提交";
            case "adoption":
                return "意见进展";
            case "reply":
                return "处理回复";
            case "supplement":
                return "补充材料";
            case "owner_confirmation":
                return "本人确认";
            default:
                return "处理记录";
        }
    }

    /**
     * A category of "tech" or "data" gets its own label, and anything else, including a missing
     * category, gets the other label. A null created_at shows a not-recorded text.
     */
    private void metadata(JSONObject feedback) {
        LinearLayout card = ui.card();
        String category = feedback.optString("category");
        metaRow(card, "问题类型", category.equals("tech")
                ? "软件使用" : category.equals("data")
                ? "数据与权益" : "其他问题");
        ui.line(card);
        metaRow(card, "处理状态",
                SupportListFragment.statusName(feedback.optString(
                        "workflow_status")));
        ui.line(card);
        metaRow(card, "提交时间", feedback.isNull("created_at")
                ? "未记录" : feedback.optString("created_at"));
        ui.add(body, card, -2);
        ui.gap(body, 20);
    }

    /**
     * The label has a fixed 100dp width and the value takes the rest through weight 1; -2 is
     * WRAP_CONTENT.
     */
    private void metaRow(LinearLayout card, String label, String value) {
        LinearLayout row = ui.row();
        row.addView(ui.text(label, 13, Ui.MUTED, false),
                new LinearLayout.LayoutParams(ui.d(100.0F), -2));
        row.addView(ui.text(value, 13, Ui.INK, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.setMinimumHeight(ui.d(48.0F));
        ui.add(card, row, -2);
    }

    /**
     * The last flag leaves out the connector stem, so the rail stops at the final event.
     */
    private void timeline(JSONObject event, boolean last) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        LinearLayout rail = ui.col();
        rail.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView dot = ui.text("•", 19, Ui.MUTED, false);
        dot.setGravity(Gravity.CENTER);
        ui.add(rail, dot, 26);
        if (!last) {
            View stem = new View(getActivity());
            stem.setBackgroundColor(Ui.LINE);
            rail.addView(stem, new LinearLayout.LayoutParams(
                    ui.d(1.0F), ui.d(70.0F)));
        }
        // -1 is MATCH_PARENT, so the rail stretches to the row's height.
        row.addView(rail, new LinearLayout.LayoutParams(ui.d(22.0F), -1));
        LinearLayout text = ui.col();
        ui.add(text, ui.text(eventName(event.optString("event_type")),
                15, Ui.INK, true), -2);
        ui.gap(text, 8);
        ui.add(text, ui.text(event.optString("content"),
                14, Ui.MUTED, false), -2);
        ui.gap(text, 8);
        ui.add(text, ui.text(event.optString("created_at"),
                11, Ui.MUTED, false), -2);
        // Only reply events whose id is 1–20 digits with no leading zero get a link; "0" or "12a"
        // get none. The id is passed on as a string.
        if (event.optString("event_type").equals("reply")
                && event.optString("id").matches("[1-9][0-9]{0,19}")) {
            Bundle args = new Bundle();
            args.putLong("feedback_id", id);
            args.putString("event_id", event.optString("id"));
            ui.gap(text, 8);
            ui.add(text, ui.item("查看回复详情", null, null,
                    () -> host().openDetail("support-reply-detail", args)), -2);
        }
        ui.gap(text, 22);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        textParams.leftMargin = ui.d(8.0F);
        row.addView(text, textParams);
        ui.add(body, row, -2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saved) {
        id = getArguments().getLong("id");
        // This captured session is what current() compares against for the life of this view.
        boundOwner = host().runtime().sessions.capture();
        ui = new Ui(getActivity());
        body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(24.0F));
        body.setBackgroundColor(Ui.BG);
        return ui.scroll(body);
    }

    private void load() {
        if (!current()) return;
        // A local copy of the new generation number is captured for the callback to compare
        // against the field.
        final int generation = ++this.generation;
        // Thumbnails are closed and recreated on every load, so entries from the previous render
        // are released.
        if (thumbnails != null) thumbnails.close();
        thumbnails = new PrivateThumbnails(host());
        // The page is rebuilt from nothing, so the page header is always child 0, which the title
        // update below relies on.
        body.removeAllViews();
        ui.add(body, ui.pageHeader("受理详情", () -> getFragmentManager()
                .popBackStack()), 48);
        TextView status = ui.status(body, "正在读取原受理记录…");
        host().runtime().support.detail(id,
                (success, uncertain, data, message) -> {
                    // Drop responses from an earlier load or another session.
                    if (!current() || generation != this.generation) return;
                    // On failure the message is shown along with a retry button that runs load
                    // again.
                    if (!success || data == null) {
                        status.setText(message);
                        ui.add(body, ui.button("重新读取", false,
                                this::load), 48);
                        return;
                    }
                    JSONObject feedback = data.optJSONObject("feedback");
                    JSONObject permissions = data.optJSONObject("permissions");
                    // The page renders only when the case id matches and owner_uid equals the
                    // current session's uid; otherwise only the status line changes.
                    if (feedback == null || feedback.optLong("id") != id
                            || !host().runtime().sessions.capture().stamp.uid
                            .equals(feedback.optString("owner_uid"))) {
                        status.setText("受理编号不匹配，不能显示或操作");
                        return;
                    }
                    status.setText("编号 " + id + " · "
                            + SupportListFragment.statusName(feedback.optString(
                                    "workflow_status")));
                    // Assumes the page header is child 0 of body and its title is child 1 of that
                    // row.
                    LinearLayout titleRow = (LinearLayout) body.getChildAt(0);
                    ((TextView) titleRow.getChildAt(1)).setText(
                            feedback.optString("kind").equals("idea")
                                    ? "意见与采纳进展" : "问题受理详情");
                    ui.gap(body, 18);

                    LinearLayout question = ui.card();
                    question.setBackground(ui.bg(Ui.SOFT, 22, false));
                    question.setMinimumHeight(ui.d(88.0F));
                    question.setGravity(Gravity.CENTER_VERTICAL);
                    ui.add(question, ui.text(feedback.optString("content"),
                            15, Ui.INK, false), -2);
                    ui.add(body, question, -2);
                    ui.gap(body, 16);
                    metadata(feedback);
                    if (feedback.optBoolean("legacy_change_detected")) {
                        ui.status(body, "检测到原反馈回复有更新，"
                                + "已读取当前版本，请据此确认。");
                    }
                    ui.gap(body, 18);
                    ui.add(body, ui.text("处理记录", 17, Ui.INK, true), -2);
                    JSONArray events = data.optJSONArray("events");
                    if (events != null) {
                        for (int index = 0; index < events.length(); index++) {
                            JSONObject event = events.optJSONObject(index);
                            // The stem is left out only at the final array position.
                            if (event != null) timeline(event, index == events.length() - 1);
                        }
                    }
                    JSONObject legacyReply = data.optJSONObject("legacy_reply");
                    if (legacyReply != null && !legacyReply.optString("content").isEmpty()) {
                        LinearLayout card = ui.card();
                        ui.add(card, ui.text("原反馈当前回复",
                                13, Ui.MUTED, true), -2);
                        ui.gap(card, 8);
                        ui.add(card, ui.text(legacyReply.optString("content"),
                                14, Ui.INK, false), -2);
                        // A missing or JSON-null timestamp shows a placeholder; any other value is
                        // printed with String.valueOf.
                        Object timestamp = legacyReply.opt("timestamp");
                        ui.add(card, ui.text(timestamp == null
                                        || timestamp == JSONObject.NULL
                                        ? "原回复时间未记录"
                                        : String.valueOf(timestamp),
                                12, Ui.MUTED, false), -2);
                        ui.add(body, card, -2);
                    }
                    JSONArray attachments = data.optJSONArray("attachments");
                    if (attachments != null && attachments.length() > 0) {
                        ui.gap(body, 16);
                        ui.add(body, ui.text("原记录附件",
                                17, Ui.INK, true), -2);
                        for (int index = 0; index < attachments.length();
                                index++) {
                            JSONObject attachment = attachments.optJSONObject(index);
                            // Entries without a positive id are skipped, but labels count array
                            // positions, so skipped entries leave gaps, for example "图片 1"
                            // followed by "图片 3".
                            if (attachment == null
                                    || attachment.optLong("id") <= 0) continue;
                            long attachmentId = attachment.optLong("id");
                            ui.add(body, thumbnails.entry(attachmentId,
                                            "图片 " + (index + 1),
                                            () -> evidence.open(host(), attachmentId)),
                                    -2);
                            ui.gap(body, 8);
                        }
                    }
                    if (permissions != null
                            && permissions.optBoolean("can_supplement")) {
                        ui.gap(body, 18);
                        ui.add(body, ui.button("补充说明与材料", false,
                                () -> host().show(
                                        FeedbackSupplementFragment.create(id),
                                        true)), 48);
                    }
                    // While a decision is pending, a query button takes the place of a new
                    // confirmation.
                    if (pendingDecision != null) {
                        ui.gap(body, 12);
                        ui.add(body, ui.button("查询原确认结果", true,
                                this::lookupDecision), 48);
                    }
                    // The confirm or reopen button appears only when the stored record was
                    // readable and nothing is pending; can_reopen decides both its label and the
                    // choices offered.
                    if (!decisionReadFailed && pendingDecision == null
                            && permissions != null
                            && (permissions.optBoolean("can_confirm_resolution")
                            || permissions.optBoolean("can_reopen"))) {
                        ui.gap(body, 12);
                        ui.add(body, ui.button(permissions
                                .optBoolean("can_reopen") ? "问题仍未解决，重新打开"
                                : "确认解决结果", true,
                                () -> confirm(feedback, permissions
                                        .optBoolean("can_reopen"))), 48);
                    }
                });
    }

    /**
     * Creates the request id on first use and then returns the same one. A UUID without its dashes
     * is 32 hex characters; with the 16-character prefix the id is 48 characters, which fits
     * restoreDecision's 16–80 pattern.
     */
    private String key() {
        if (pendingKey.isEmpty())
            pendingKey = "native3_support_"
                    + UUID.randomUUID().toString().replace("-", "");
        return pendingKey;
    }

    /**
     * With a decision already pending, this checks the pending decision's receipt instead of
     * starting a new choice.
     */
    private void confirm(JSONObject feedback, boolean reopen) {
        if (!current() || decisionReadFailed) return;
        if (pendingDecision != null) {
            lookupDecision();
            return;
        }
        String[] choices = reopen
                ? new String[] {"仍未解决，重新打开"}
                : new String[] {"已解决", "仍未解决"};
        new AlertDialog.Builder(getActivity())
                .setTitle("以本人的实际结果为准")
                .setItems(choices, (dialog, choice) -> {
                    // resolved is true only for the first item of the two-item list; the single
                    // reopen item always gives false.
                    final boolean resolved = !reopen && choice == 0;
                    new AlertDialog.Builder(getActivity())
                            .setMessage(resolved ? "确认本人问题已经解决？"
                                    : "将按仍未解决记录，并重新进入处理流程。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认", (inner, ignored) -> {
                                // Checked again here because the dialog can outlive the session or
                                // appear while a request is in flight.
                                if (!current() || writing) return;
                                try {
                                    // Every confirmation gets a fresh id in the same 48-character
                                    // format as key().
                                    pendingKey = "native3_support_"
                                            + UUID.randomUUID().toString()
                                            .replace("-", "");
                                    pendingDecision = new JSONObject()
                                            .put("action", "confirm")
                                            .put("feedback_id", id)
                                            .put("resolved", resolved)
                                            .put("version", feedback.optLong("version"))
                                            .put("revision", feedback.optString("revision"))
                                            .put("request_id", pendingKey);
                                    // The record must be stored before anything is sent; without a
                                    // store this throws and the request is never made.
                                    if (decisionStore == null)
                                        throw new IllegalStateException();
                                    decisionStore.save(pendingDecision);
                                } catch (Exception error) {
                                    // If saving fails, the in-memory state is rolled back, so no
                                    // decision is held that was not stored.
                                    pendingKey = "";
                                    pendingDecision = null;
                                    host().notice("确认尚未提交",
                                            "原确认记录未能安全保存，请保留当前受理资料。");
                                    return;
                                }
                                // Submission runs only after the record has been stored.
                                submitDecision();
                            })
                            .show();
                }).show();
    }

    /**
     * The body and view checks make sure onCreateView has run. restoreDecision comes first so that
     * load already sees any pending decision when it draws the buttons.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (body != null && getView() != null) {
            restoreDecision();
            load();
        }
    }

    @Override
    public void onStop() {
        // Releases thumbnails and the image viewer while hidden; the next onStart calls load,
        // which creates new thumbnails.
        if (thumbnails != null) thumbnails.close();
        evidence.close();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releasing writing lets the next view start requests, and raising generation makes
        // in-flight detail callbacks drop their results.
        writing = false;
        generation++;
        if (thumbnails != null) thumbnails.close();
        evidence.close();
        super.onDestroyView();
    }
}
