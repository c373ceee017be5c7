/*
 * Runs a two-step review of one pending application. A read-only quote request fetches the
 * application details and checks them. After a confirmation dialog, a commit request is sent
 * carrying a client request id that was first written to a per-user journal. While that journal
 * entry exists, load, quote and confirm start no new review and offer only a receipt lookup or a
 * retire request for the same id; a validated receipt clears the entry. The epoch counter, the
 * active flag and the captured session owner gate every callback, so replies arriving after pause,
 * view teardown or a session change are dropped, while busy blocks overlapping requests.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public final class AdvisorNodeReviewPage extends RightsScreen implements SessionManager.Listener {
    public static final String ENDPOINT = "api_advisor_node_review_v31.php";

    public interface Transport {
        void post(SessionManager.Capture owner, String action, Map<String, String> fields,
                  LegacyApiClient.Completion completion);
    }

    /**
     * These are static, so every instance shares them. Until installAfterVerification runs, load
     * shows only a status message and no buttons; while writes is false, the quote screen shows no
     * confirm button.
     */
    private static volatile Transport transport;
    private static volatile boolean writes;

    /**
     * requireNonNull rejects a null transport, so this path can never put the page back into the
     * uninstalled state.
     */
    public static void installAfterVerification(Transport verified, boolean verifiedWriteEnabled) {
        transport = Objects.requireNonNull(verified);
        writes = verifiedWriteEnabled;
    }

    public static AdvisorNodeReviewPage create(Bundle args) {
        AdvisorNodeReviewPage page = new AdvisorNodeReviewPage();
        // The arguments are copied, so later edits to the caller's bundle do not reach the page.
        // Null becomes an empty bundle, which load then rejects because application_id defaults to
        // an empty string.
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }

    private SessionManager sessions;
    private SessionManager.Capture owner;
    private SupportTextDraftStore journal;
    /**
     * hide increments the epoch. Requests and dialogs capture it, and current compares against it,
     * so work started before a hide finds a mismatch and stops.
     */
    private int epoch;
    private boolean active;
    private boolean busy;
    /**
     * Dialogs currently open. confirm and retire refuse while the list is non-empty, so they never
     * stack, and hide dismisses whatever is left.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();

    @Override
    protected String title() {
        return "审核原下挂申请";
    }

    /**
     * Accepts positive decimal integers with no leading zero that fit a signed 32-bit int. For
     * ten-digit values the string compareTo matches numeric order because the lengths are equal,
     * so "2147483647" passes and "2147483648" fails; "0" and "012" fail the pattern.
     */
    private static boolean id(String value) {
        return value != null && value.matches("[1-9][0-9]{0,9}")
            && (value.length() < 10 || value.compareTo("2147483647") <= 0);
    }

    /**
     * The deposit needs exactly 8 decimal places and the refund exactly 4. The refund must then
     * equal the deposit when status is rejected, and zero otherwise. BigDecimal.compareTo ignores
     * scale, so deposit "5.00000000" with refund "5.0000" passes for rejected, and "0.0000" passes
     * for approved.
     */
    private static void quoteAmounts(JSONObject source) {
        String deposit = source.optString("deposit_amount");
        String refund = source.optString("refund_amount");
        if (!deposit.matches("(?:0|[1-9][0-9]{0,11})\\.[0-9]{8}")
            || !refund.matches("(?:0|[1-9][0-9]{0,13})\\.[0-9]{4}"))
            throw new IllegalArgumentException("Original amount format");
        BigDecimal expected = source.optString("status").equals("rejected")
            ? new BigDecimal(deposit) : BigDecimal.ZERO;
        if (expected.compareTo(new BigDecimal(refund)) != 0)
            throw new IllegalArgumentException("Original refund mismatch");
    }

    /**
     * True only while the page is active and attached, the session captured at first load is still
     * the current one, and no hide has happened since expectedEpoch was read.
     */
    private boolean current(int expectedEpoch) {
        return active && isAdded() && sessions != null && sessions.current(owner)
            && epoch == expectedEpoch;
    }

    @Override
    protected void load() {
        // Only the first load after view creation captures the session and registers the listener.
        // onDestroyView nulls sessions, so the next view captures again.
        if (sessions == null) {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
        }
        active = true;
        busy = false;
        clear();
        if (owner == null || !sessions.current(owner)) {
            state.setText("请重新进入本人审核工作区");
            return;
        }
        try {
            journal = new SupportTextDraftStore(host().runtime().storageContext(),
                owner.stamp.uid, "advisor_node_review");
            // A stored journal entry takes priority over the application in the arguments and
            // shows the pending screen instead. Any exception from opening or validating the
            // journal stops the page before any button is added.
            JSONObject pending = loadPending();
            if (pending.length() > 0) {
                pending(pending);
                return;
            }
        } catch (Exception exception) {
            state.setText("原审核编号未能安全读取，当前不发送审核"); return;
        }
        String application = scope().getString("application_id", "");
        if (!id(application)) {
            state.setText("请从本人待审核原申请进入");
            return;
        }
        if (transport == null) {
            state.setText("原审核服务尚未完成接入验收");
            return;
        }
        state.setText("");
        hint("仅处理本人原审核归属的待审申请。通过授予原小节点身份；驳回按原福利卡押金退还，不新增费用。");
        ui.add(content, ui.button("核对并通过", true, () -> quote(application, "approved")), 48);
        ui.add(content, ui.button("核对并驳回", false, () -> quote(application, "rejected")), 48);
    }

    /**
     * The class-level lock is shared with the journal writes in confirm and receipt, so instances
     * in this process never validate and write the entry at the same time. An empty object means
     * nothing is stored. Otherwise the entry must have exactly seven keys with the listed formats
     * and this owner's uid, or it throws.
     */
    private JSONObject loadPending() throws Exception {
        synchronized (AdvisorNodeReviewPage.class) {
            JSONObject value = journal.load();
            if (value.length() == 0) return value;
            if (value.length() != 7 || !"node-review-native-v1".equals(value.optString("schema"))
                || !owner.stamp.uid.equals(value.optString("owner_uid"))
                || !value.optString("client_request_id").matches("node_review_[a-f0-9]{32}")
                || !id(value.optString("application_id"))
                || !Arrays.asList("approved", "rejected").contains(value.optString("status"))
                || !value.optString("expected_revision").matches("[a-f0-9]{64}")
                || !Arrays.asList("prepared", "sent").contains(value.optString("state")))
                throw new IllegalStateException("Original journal contract unavailable");
            return value;
        }
    }

    private void send(String action, Map<String, String> fields,
                      Reply reply) {
        // Returns silently when a request is already in flight, the page is stale, or no transport
        // is installed, so a second tap never sends twice.
        if (busy || !current(epoch) || transport == null) return;
        int generation = epoch;
        busy = true;
        state.setText("正在核对原申请…");
        try {
            // The callback checks the generation captured before posting. A reply arriving after
            // hide is ignored, and busy keeps the false value hide set.
            transport.post(owner, action, fields, result -> {
                if (!current(generation)) return;
                busy = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                    // Validators throw to reject a reply. The page then falls back to the pending
                    // screen if a journal entry exists, so an unclear commit never leads back to a
                    // fresh review.
                    try { reply.accept(result.data); } catch (Exception exception) {
                        state.setText("回执不完整，保留原编号且不重复审核");
                        try {
                            JSONObject pending = loadPending();
                            if (pending.length() > 0) pending(pending);
                        } catch (Exception ignored) {}
                    }
                } else {
                    // With an empty server message a generic status is shown; in both cases a
                    // stored entry replaces the screen with the pending view.
                    state.setText(result.message.isEmpty()
                        ? "结果尚未确认，请保留原编号核对" : result.message);
                    try {
                        JSONObject pending = loadPending();
                        if (pending.length() > 0) pending(pending);
                    } catch (Exception ignored) {
                        state.setText("原编号待核对，请勿重新审核");
                    }
                }
            });
        } catch (Exception unused) {
            // transport.post itself threw, so no callback will clear busy; it is cleared here.
            busy = false; state.setText("结果尚未确认，请保留原编号核对");
            try { JSONObject pending = loadPending(); if (pending.length() > 0) pending(pending); }
            catch (Exception ignored) {}
        }
    }

    private void quote(String application, String decision) {
        if (!current(epoch) || busy) return;
        try {
            // An existing journal entry blocks a new quote and shows its pending screen instead.
            if (loadPending().length() != 0) { pending(loadPending()); return; }
        } catch (Exception exception) { state.setText("原审核编号待核对"); return; }
        // The reply must echo this owner, application and decision, report the application as
        // still pending, and state that nothing was written. Any mismatch throws and is handled in
        // send.
        send("quote", fields("application_id", application, "status", decision), object -> {
            if (!"miretia-node-review-quote-v1".equals(object.optString("schema"))
                || !owner.stamp.uid.equals(object.optString("owner_uid"))
                || !application.equals(object.optString("application_id"))
                || !decision.equals(object.optString("status"))
                || !"pending".equals(object.optString("original_status"))
                || !Boolean.TRUE.equals(object.opt("read_only"))
                || !Boolean.FALSE.equals(object.opt("asset_operation_performed"))
                || !"UA".equals(object.optString("deposit_asset_code"))
                || !id(object.optString("target_uid"))
                || !object.optString("revision").matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException();
            quoteAmounts(object);
            clear();
            LinearLayout card = card();
            fact(card, "原申请编号", application);
            fact(card, "原申请人", object.optString("target_name"));
            fact(card, "原用户标识", object.optString("target_uid"));
            fact(card, "审核决定",
                decision.equals("approved") ? "通过并授原小节点身份" : "驳回并退原福利卡押金");
            fact(card, "原押金", object.optString("deposit_amount") + " 张福利卡");
            fact(card, "本次退款", object.optString("refund_amount") + " 张福利卡");
            // With writes off, the checked facts stay on screen but no confirm action is offered.
            if (!writes) {
                hint("原申请已核对，当前写入尚未完成验收，未审核或退款。");
                return;
            }
            // The whole quote object is passed on, so its revision becomes expected_revision in
            // the commit.
            ui.add(card, ui.button("本人确认本次决定", true, () -> confirm(object)), 48);
            ui.add(content, ui.button("返回，不审核", false, this::load), 48);
            state.setText("");
        });
    }

    private void confirm(JSONObject quote) {
        if (busy || !current(epoch) || !writes || !dialogs.isEmpty()) return;
        int generation = epoch;
        AlertDialog dialog = RightsPalette.dialog(getActivity())
            .setTitle("确认审核此原申请？")
            .setMessage(quote.optString("status").equals("approved")
                ? "将授予该申请人原小节点身份。不会拨付储备或收取新费用。"
                : "将驳回该原申请，并按本页核对的原福利卡押金退款。请确认本次决定。")
            .setNegativeButton("返回核对", null)
            .setPositiveButton("本人确认", (dialogInterface, which) -> {
                // Checked again at click time, because the dialog may outlive a pause, a session
                // change or a request started meanwhile.
                if (!current(generation) || busy || !writes) return;
                try {
                    JSONObject pending;
                    synchronized (AdvisorNodeReviewPage.class) {
                        // Under the lock, an existing entry aborts, so each user's journal holds
                        // at most one request id.
                        if (loadPending().length() != 0) throw new IllegalStateException();
                        // Builds the seven keys loadPending requires. The id is "node_review_"
                        // plus the UUID with its dashes removed, which gives 32 lowercase hex
                        // digits.
                        pending = new JSONObject()
                            .put("schema", "node-review-native-v1")
                            .put("owner_uid", owner.stamp.uid)
                            .put("client_request_id",
                                "node_review_" + UUID.randomUUID().toString().replace("-", ""))
                            .put("application_id", quote.getString("application_id"))
                            .put("status", quote.getString("status"))
                            .put("expected_revision", quote.getString("revision"))
                            .put("state", "prepared");
                        // The entry is saved as prepared and read back, then saved as sent and
                        // read back again, all before the network call. If the app stops after
                        // this, the next load finds the entry and shows the pending screen.
                        journal.save(pending);
                        if (!pending.toString().equals(loadPending().toString()))
                            throw new IllegalStateException();
                        pending.put("state", "sent");
                        journal.save(pending);
                        if (!pending.toString().equals(loadPending().toString()))
                            throw new IllegalStateException();
                    }
                    clear();
                    hint("已保留原审核编号。提交结果未知时只查询此编号，不重新审核。");
                    // The commit carries the journaled id and revision; receipt validates the
                    // reply.
                    send("commit", fields("application_id", pending.getString("application_id"),
                        "status", pending.getString("status"),
                        "expected_revision", pending.getString("expected_revision"),
                        "client_request_id", pending.getString("client_request_id"),
                        "confirmed", "1"), reply -> receipt(pending, reply));
                } catch (Exception exception) {
                    // If saving or sending fails, the page shows whatever entry is stored rather
                    // than allowing another confirm.
                    state.setText("原编号保存或提交结果待核对，当前不重复审核");
                    try { pending(loadPending()); } catch (Exception ignored) {}
                }
            }).create();
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * Shows only the stored application id and two actions, both tied to the stored request id; no
     * new id is made here.
     */
    private void pending(JSONObject pending) {
        if (pending.length() == 0) return;
        clear();
        hint("存在本人尚未核对完成的原审核。不会创建新编号或重发审核。");
        fact(card(), "原申请编号", pending.optString("application_id"));
        String identifier = pending.optString("client_request_id");
        ui.add(content, ui.button("查询原审核回执", true, () -> send("receipt",
            fields("client_request_id", identifier), reply -> {
                // The lookup reply must echo owner and id, be read-only, have
                // absence_proves_no_write set to false, and give found as a boolean. When found is
                // false, the entry is kept and the pending screen is redrawn.
                if (!owner.stamp.uid.equals(reply.optString("owner_uid"))
                    || !identifier.equals(reply.optString("client_request_id"))
                    || !Boolean.TRUE.equals(reply.opt("read_only"))
                    || !Boolean.FALSE.equals(reply.opt("absence_proves_no_write"))
                    || !(reply.opt("found") instanceof Boolean))
                    throw new IllegalArgumentException();
                if (reply.getBoolean("found")) receipt(pending, reply.getJSONObject("receipt"));
                else {
                    pending(pending);
                    state.setText("此编号暂未查到回执，不能据此判断未执行。可继续查询或永久停止此编号。");
                }
            })), 48);
        ui.add(content, ui.button("停止原编号，核对是否已执行", false, () -> retire(pending)), 48);
    }

    /**
     * After confirmation, sends retire for the stored id; its reply goes through the same receipt
     * checks as a commit.
     */
    private void retire(JSONObject pending) {
        if (busy || !current(epoch) || !dialogs.isEmpty()) return;
        int generation = epoch;
        AlertDialog dialog = RightsPalette.dialog(getActivity())
            .setTitle("永久停止此原编号？")
            .setMessage("如审核已经提交，将返回原回执；如尚未提交，将永久围栏此编号。不会撤销已完成审核或退款。")
            .setNegativeButton("继续查询", null)
            .setPositiveButton("本人确认", (dialogInterface, which) -> {
                if (current(generation)) send("retire", fields("client_request_id",
                    pending.optString("client_request_id")),
                    reply -> receipt(pending, reply));
            }).create();
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * Exactly one of saved and retired must be true. For saved, approved needs role_granted true
     * with no asset operation, and rejected needs the reverse plus the refund code and a valid
     * ledger id. For retired, neither may have happened.
     */
    private void receipt(JSONObject pending, JSONObject reply) {
        try {
            String identifier = pending.getString("client_request_id");
            if (!"miretia-node-review-receipt-v1".equals(reply.optString("schema"))
                || !owner.stamp.uid.equals(reply.optString("owner_uid"))
                || !identifier.equals(reply.optString("client_request_id"))
                || !(reply.opt("saved") instanceof Boolean)
                || !(reply.opt("retired") instanceof Boolean)
                || reply.getBoolean("saved") == reply.getBoolean("retired")
                || !Boolean.FALSE.equals(reply.opt("community_migration_performed")))
                throw new IllegalArgumentException();
            if (reply.getBoolean("saved")) {
                boolean rejected = pending.getString("status").equals("rejected");
                if (!pending.getString("application_id").equals(reply.optString("application_id"))
                    || !pending.getString("status").equals(reply.optString("status"))
                    || !pending.getString("expected_revision").equals(reply.optString("revision"))
                    || !Boolean.valueOf(!rejected).equals(reply.opt("role_granted"))
                    || !Boolean.valueOf(rejected).equals(reply.opt("asset_operation_performed"))
                    || (rejected && (!"UA".equals(reply.optString("refund_asset_code"))
                    || !id(reply.optString("ledger_id")))))
                    throw new IllegalArgumentException();
            } else if (!Boolean.FALSE.equals(reply.opt("role_granted"))
                || !Boolean.FALSE.equals(reply.opt("asset_operation_performed")))
                throw new IllegalArgumentException();
            // The entry is cleared only if it still holds this id, then read back to confirm it is
            // empty.
            synchronized (AdvisorNodeReviewPage.class) {
                if (!identifier.equals(loadPending().optString("client_request_id")))
                    throw new IllegalStateException();
                journal.clear();
                if (loadPending().length() != 0) throw new IllegalStateException();
            }
            clear();
            hint(reply.getBoolean("retired") ? "原编号已永久停止，未重复审核。"
                : "已核对服务器原审核回执，不会重复执行。");
            ui.add(content, ui.button("返回原申请核对", false, this::load), 48);
            state.setText("");
        } catch (Exception exception) {
            // Every failure is rethrown; inside send's reply handling it is caught and the pending
            // screen is shown again.
            throw new IllegalArgumentException("Original receipt invalid");
        }
    }

    private void hide() {
        active = false; epoch++; generation++; busy = false;
        // Iterates a copy because each dialog's dismiss listener removes it from the list.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        if (content != null) clear();
    }

    @Override public void changed() {
        // Reacts only when the current session differs from the one captured at first load.
        if (sessions != null && !sessions.current(owner)) {
            hide();
            if (state != null) state.setText("登录已变化，请重新进入本人审核区");
        }
    }

    /**
     * Pausing hides the page, so replies that arrive while paused are ignored.
     */
    @Override public void onPause() { hide(); super.onPause(); }

    @Override public void onResume() {
        super.onResume();
        // Reloads only if the same session is still current and the page was hidden.
        if (sessions != null && sessions.current(owner) && !active) { active = true; load(); }
    }

    @Override public void onDestroyView() {
        hide();
        if (sessions != null) sessions.removeListener(this);
        // Clearing these makes the next load capture the session, journal and listener again.
        sessions = null; journal = null; owner = null;
        super.onDestroyView();
    }

    /**
     * Implementations throw to mark a reply as unusable.
     */
    private interface Reply { void accept(JSONObject data) throws Exception; }
}
