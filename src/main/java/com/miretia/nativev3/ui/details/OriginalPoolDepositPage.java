/*
 * Runs a screen that deposits the user's own asset into an original reward pool. It works in three
 * steps: a server quote, an explicit confirmation, and a commit. Before each commit, a request
 * record is written to a per-user journal and read back to check it. While that record exists, the
 * screen only offers a receipt lookup or a permanent retire, so it never submits a second deposit.
 * The screen uses an epoch counter, the captured session owner and a busy flag, checked through
 * current(), to drop callbacks and dialog clicks that arrive after a pause, a session change or a
 * view teardown.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Account-affecting original pool deposit with quote, recovery, and final confirmation. */
public final class OriginalPoolDepositPage extends RightsScreen implements SessionManager.Listener {
    /**
     * Stored as a public constant; nothing in this class reads it, since requests go through the
     * installed Transport.
     */
    public static final String ENDPOINT = "api_original_pool_deposit_v31.php";

    /**
     * These two static fields are shared by every page instance. While transport is null, load
     * stops with a hint before it builds any input field.
     */
    private static volatile Transport transport;
    /**
     * When this is false, quotes still render, but no confirm button is added, and confirm()
     * returns at once.
     */
    private static volatile boolean writes;

    /**
     * requireNonNull rejects a null transport, so once a transport is installed it can only be
     * replaced, never cleared back to null.
     */
    public static void installAfterVerification(Transport providedTransport, boolean allowWrites) {
        transport = Objects.requireNonNull(providedTransport);
        writes = allowWrites;
    }

    /**
     * The page gets a copy of the caller's Bundle, so later changes the caller makes to it do not
     * reach the page; a null Bundle becomes an empty one.
     */
    public static OriginalPoolDepositPage create(Bundle arguments) {
        OriginalPoolDepositPage page = new OriginalPoolDepositPage();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    /**
     * The transport receives the captured owner with each post, so each request is tied to the
     * session that started it.
     */
    public interface Transport {
        void post(SessionManager.Capture owner, String intent, Map<String, String> fields,
                  LegacyApiClient.Completion completion);
    }

    /**
     * These are bound on the first load() and set to null in onDestroyView, so a recreated view
     * binds them again.
     */
    private SessionManager sessions; private SessionManager.Capture owner;
    private SupportTextDraftStore journal;
    /**
     * Each asynchronous step saves epoch when it starts. Because hide() increments it, any later
     * callback from that step fails current() and does nothing.
     */
    private boolean active; private boolean busy; private int epoch;
    /**
     * This list holds the confirm or retire dialogs that are open; while it is not empty, no new
     * dialog of either kind opens.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();

    @Override protected String title() { return "原奖励池放入"; }

    /**
     * Callbacks use this as their gate. It passes only while the fragment is resumed with a live
     * view and activity, the captured owner is still the current session, and no hide() has run
     * since `expected` was saved.
     */
    private boolean current(int expected) { return active && isAdded() && isResumed()
        && getView() != null && getActivity() != null && !getActivity().isFinishing()
        && sessions != null && owner != null && sessions.current(owner) && epoch == expected; }

    private static String mustString(JSONObject value, String field) throws JSONException {
        return OriginalPoolDepositContract.string(value, field);
    }

    private static String label(String pool) {
        switch (pool) {
            case "small": return "小鲸池";
            case "whale": return "巨鲸池";
            case "associate": return "算力卡伙伴池";
            case "hong": return "特权卡长效奖励池";
            case "partner": return "算力卡合伙人池";
            default: return "原池";
        }
    }

    /**
     * Builds the entry screen, unless a journal entry already exists, in which case it shows that
     * entry's pending screen instead.
     */
    @Override protected void load() {
        if (sessions == null) {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
        }
        // Clearing busy here also frees the "back to edit" path, which calls load() again.
        active = true; busy = false; clear();
        // If the view is not ready, active goes back to false, so onResume will call load() again.
        if (!isResumed() || getView() == null) {
            active = false;
            state.setText("正在准备本人原池…");
            return;
        }
        if (owner == null || !sessions.current(owner)) {
            state.setText("登录已变化，请从本人账号重新进入。");
            return;
        }
        // The journal is keyed by the owner's uid, so each account has its own pending request.
        try {
            journal = new SupportTextDraftStore(host().runtime().storageContext(),
                owner.stamp.uid, "original_pool_deposit");
            // If a request is already recorded, that request must be resolved before a new deposit
            // is offered.
            JSONObject pending = loadPending();
            if (pending.length() > 0) { pending(pending); return; }
        }
        catch (Exception ignored) {
            state.setText("原放入编号未能安全读取，请保留应用资料，当前不提交。");
            return;
        }
        state.setText("");
        String asset = scope().getString("asset_code", "");
        String pool = scope().getString("pool_type", "");
        if (!OriginalPoolDepositContract.pool(asset, pool)) {
            hint("请从本人原权益选择奖励池。"); return;
        }
        fact(card(), "原池", label(pool));
        // UA deposits are closed, so the screen only offers a link to the pool-exit screen,
        // passing the same asset and pool.
        if ("UA".equals(asset)) {
            hint("本轮福利卡确认分红资格已截止（2026-05-01 00:00，北京时间），当前仅支持从分红池提取。");
            Bundle args = args("asset_code", "UA"); args.putString("pool_type", pool);
            nav(card(), "核对本人原池提取", null, "stored-pool-exit", args);
            return;
        }
        if (transport == null) {
            hint("原放入服务尚未接通，请稍后重新进入。"); return;
        }
        boolean hong = "HONG".equals(asset);
        // Only HONG accepts decimals; every other asset takes whole units, so its input type is
        // just TYPE_CLASS_NUMBER.
        EditText input = ui.field(hong ? "放入特权卡数量，至少100" : "放入正整数单位", false, false);
        input.setInputType((hong ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
            | InputType.TYPE_CLASS_NUMBER);
        ui.add(content, input, 52);
        hint(hong ? "每满100张特权卡折算1个奖励指数；放入后进入长效奖励池。本次将减少钱包数量并增加锁定数量。"
            : "partner".equals(pool) ? "原合伙人池每单位10000张算力卡。放入将扣减本人钱包并增加原池单位。"
            : "原伙伴池每单位2000张算力卡。放入将扣减本人钱包并增加原池单位。");
        ui.add(content, ui.button("读取本人原规则与数量", true, () -> {
            if (!current(epoch) || busy) return;
            // OriginalPoolDepositContract.input() normalizes the typed text and throws
            // IllegalArgumentException if it is invalid; that case shows a message for the asset
            // instead of sending a request.
            try { quote(asset, pool, OriginalPoolDepositContract.input(asset, input.getText().toString().trim())); }
            catch (IllegalArgumentException invalid) { state.setText(hong ? "请输入至少100，最多2位小数的特权卡数量。" : "请输入有效正整数单位。"); }
        }), 48);
    }

    /**
     * Callers treat an empty object as "no request pending", and any thrown exception as "state
     * unknown, do not submit".
     */
    private JSONObject loadPending() throws Exception {
        // Every journal read-modify-write is locked on the class, so two page instances cannot
        // both create a pending record.
        synchronized (OriginalPoolDepositPage.class) {
            JSONObject payload = journal.load();
            if (payload.length() == 0) return payload;
            // Nine keys is exactly what confirm() writes: schema, owner_uid, client_request_id,
            // asset_code, pool_type, input_value, amount, expected_revision and state. The
            // input_value check requires the stored text to already be in the form input()
            // returns.
            if (payload.length() != 9
                    || !"original-pool-deposit-native-v1".equals(mustString(payload, "schema"))
                    || !owner.stamp.uid.equals(mustString(payload, "owner_uid"))
                    || !mustString(payload, "client_request_id").matches("pool_deposit_[a-f0-9]{32}")
                    || !OriginalPoolDepositContract.pool(mustString(payload, "asset_code"), mustString(payload, "pool_type"))
                    || "UA".equals(mustString(payload, "asset_code"))
                    || !mustString(payload, "input_value").equals(OriginalPoolDepositContract.input(mustString(payload, "asset_code"), mustString(payload, "input_value")))
                    || !mustString(payload, "expected_revision").matches("[a-f0-9]{64}")
                    || !Arrays.asList("prepared", "sent").contains(mustString(payload, "state")))
                throw new JSONException("Original pending journal");
            // The stored amount must also pass the contract's decimal check, or this call throws.
            OriginalPoolDepositContract.decimal(payload, "amount", 4);
            return payload;
        }
    }

    /**
     * Exceptions thrown from a reply are caught by send() and become a recover() message.
     */
    private interface Reply { void accept(JSONObject data) throws Exception; }

    /**
     * Only one request can be in flight at a time; calls made while busy, stale or without a
     * transport are dropped silently.
     */
    private void send(String intent, Map<String, String> values, Reply reply) {
        if (!current(epoch) || busy || transport == null) return;
        int generation = epoch; busy = true; state.setText("正在核对本人原池…");
        try {
            transport.post(owner, intent, values, result -> {
                // A stale response returns here without touching the UI or busy; hide() has
                // already reset busy.
                if (!current(generation)) return;
                busy = false;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    // On failure the server's message is shown when it is not empty, otherwise a
                    // default message.
                    recover(result.message.isEmpty() ? "结果尚未确认，保留原编号查询。" : result.message); return;
                }
                try { reply.accept(result.data); }
                catch (Exception ignored) {
                    recover("返回记录未完整核实；如已有原编号，将保留且不重复提交。");
                }
            });
        } catch (Exception secure) {
            // If post() itself throws, no callback will run, so busy must be cleared here.
            busy = false; recover("连接结果未确认；保留原编号，不自动重复提交。");
        }
    }

    /**
     * The pending screen is redrawn first because pending() empties the state text; setting the
     * message afterwards keeps it visible.
     */
    private void recover(String message) {
        try {
            JSONObject pending = loadPending();
            if (pending.length() > 0) pending(pending);
        } catch (Exception ignored) {}
        state.setText(message);
    }

    /**
     * A journal entry found here takes priority over the new quote, so a stale quote screen cannot
     * start a second deposit.
     */
    private void quote(String asset, String pool, String input) {
        try {
            JSONObject pending = loadPending();
            if (pending.length() > 0) { pending(pending); return; }
        } catch (Exception invalid) { recover("原编号待核对，未提交新请求。"); return; }
        Map<String, String> values = fields("asset_code", asset, "pool_type", pool, "input_value", input);
        send("quote", values, data -> {
            // The contract checks the quote against this owner, asset, pool and input. A false
            // result means the conditions are not met, so no confirm button is shown.
            boolean quoteFound = OriginalPoolDepositContract.quote(
                data, owner.stamp.uid, asset, pool, input);
            clear(); state.setText("");
            // When the source rule is closed, only the server's closure reason is shown, and there
            // is no confirm button.
            if (data.getBoolean("source_rule_closed")) {
                hint(mustString(data, "closure_reason")); return;
            }
            LinearLayout card = card();
            fact(card, "原池", label(pool));
            fact(card, "本次放入", mustString(data, "amount") + " " + asset);
            // HONG deposits have no unit or pool-amount fields, only wallet and locked quantities.
            if (!"HONG".equals(asset)) fact(card, "原单位", mustString(data, "units"));
            fact(card, "钱包原登记数量", mustString(data, "quantity_before"));
            fact(card, "放入后钱包数量", mustString(data, "quantity_after"));
            fact(card, "原锁定数量", mustString(data, "frozen_before"));
            fact(card, "放入后锁定数量", mustString(data, "frozen_after"));
            if (!"HONG".equals(asset)) {
                fact(card, "放入前原池数量", mustString(data, "pool_amount_before"));
                fact(card, "放入后原池数量", mustString(data, "pool_amount_after"));
                fact(card, "放入后有效单位", mustString(data, "effective_units_after"));
            }
            hint("以上是服务器核对的本次数量；只有本人再次确认才提交。奖励按原计划与实际记录核对，不保证未来收益。");
            if (quoteFound && writes) ui.add(content, ui.button("本人核对并放入", true, () -> confirm(data)), 48);
            else hint(quoteFound ? "原放入服务尚未完成接入验收，当前未提交。" : "本人原条件未满足，当前未提交。");
            ui.add(content, ui.button("返回修改数量", false, () -> {
                // Going back re-runs load(), which checks the journal again before rebuilding the
                // input.
                if (current(epoch) && !busy) load();
            }), 48);
        });
    }

    private void showDialog(AlertDialog dialog) {
        // The dismiss listener removes each dialog from the list, which keeps it in step with the
        // dialogs actually on screen.
        dialogs.add(dialog); dialog.setOnDismissListener(ignored -> dialogs.remove(dialog)); dialog.show();
    }

    /**
     * This writes the pending record and sends the commit only after the user confirms a second
     * time in a dialog.
     */
    private void confirm(JSONObject quote) {
        if (!current(epoch) || busy || !writes || !dialogs.isEmpty()) return;
        int generation = epoch;
        showDialog(RightsPalette.dialog(getActivity()).setTitle("确认放入本人原奖励池？")
            .setMessage(label(quote.optString("pool_type")) + "\n本次放入 "
                + AssetNames.quantity(quote.optString("amount"), quote.optString("asset_code"))
                + "\n确认后按本页原规则扣减钱包并登记原池或锁定数量。")
            .setNegativeButton("返回核对", null)
            .setPositiveButton("本人确认放入", (ignored, which) -> {
                // The click is checked against the generation saved when the dialog opened, so a
                // click after a pause or session change does nothing.
                if (!current(generation) || busy || !writes) return;
                try {
                    JSONObject pending;
                    synchronized (OriginalPoolDepositPage.class) {
                        // An existing record aborts the commit, and recover() shows that record
                        // instead.
                        if (loadPending().length() != 0) throw new IllegalStateException();
                        pending = new JSONObject()
                            .put("schema", "original-pool-deposit-native-v1")
                            .put("owner_uid", owner.stamp.uid)
                            .put("client_request_id", "pool_deposit_"
                                + UUID.randomUUID().toString().replace("-", ""))
                            .put("asset_code", mustString(quote, "asset_code"))
                            .put("pool_type", mustString(quote, "pool_type"))
                            .put("input_value", mustString(quote, "input_value"))
                            .put("amount", mustString(quote, "amount"))
                            .put("expected_revision", mustString(quote, "revision"))
                            .put("state", "prepared");
                        // The record is saved as "prepared", read back and compared, then saved as
                        // "sent" and checked again. A commit goes out only after a verified "sent"
                        // record exists, so a crash leaves an id that can still be looked up.
                        journal.save(pending);
                        if (!pending.toString().equals(loadPending().toString()))
                            throw new IllegalStateException();
                        pending.put("state", "sent");
                        journal.save(pending);
                        if (!pending.toString().equals(loadPending().toString()))
                            throw new IllegalStateException();
                    }
                    // The pending screen is shown before sending, so a failed or lost response
                    // leaves the user on lookup and retire rather than on a fresh quote.
                    pending(pending);
                    // The commit fields are taken from the stored record rather than the quote, so
                    // the server sees the same id and revision that the journal holds.
                    send("commit", fields("asset_code", mustString(pending, "asset_code"),
                        "pool_type", mustString(pending, "pool_type"), "input_value",
                        mustString(pending, "input_value"),
                        "expected_revision", mustString(pending, "expected_revision"),
                        "client_request_id", mustString(pending, "client_request_id"),
                        "confirmed", "1"), data -> receipt(pending, data));
                } catch (Exception e) {
                    recover("原编号保存或提交尚未确认，当前不会重新放入。");
                }
            }).create());
    }

    private void pending(JSONObject pending) {
        clear(); state.setText("");
        fact(card(), "原放入编号", pending.optString("client_request_id"));
        fact(card(), "本次原放入", AssetNames.quantity(pending.optString("amount"), pending.optString("asset_code")));
        hint("此原编号尚待核对。不自动重发或更换编号；暂未查到回执也不能证明没有执行。");
        ui.add(content, ui.button("查询原放入回执", true, () -> send("receipt",
            fields("client_request_id", pending.optString("client_request_id")), data -> {
                // A lookup response is rejected unless it is for this owner and id, is marked
                // read_only, and does not claim that a missing receipt proves nothing was written.
                if (!owner.stamp.uid.equals(mustString(data, "owner_uid"))
                        || !mustString(pending, "client_request_id").equals(mustString(data, "client_request_id"))
                        || !OriginalPoolDepositContract.flag(data, "read_only")
                        || OriginalPoolDepositContract.flag(data, "absence_proves_no_write"))
                    throw new JSONException("Original lookup scope");
                // When no receipt is found, the pending screen is redrawn first, because that
                // clears the state text, and then the message is set.
                if (OriginalPoolDepositContract.flag(data, "found")) receipt(pending, data.getJSONObject("receipt"));
                else { pending(pending); state.setText("暂未查到原回执，可继续查询或永久停止此编号。"); }
            })), 48);
        ui.add(content, ui.button("停止此编号并核对是否完成", false,
            () -> retire(pending)), 48);
    }

    private void retire(JSONObject pending) {
        if (!current(epoch) || busy || !dialogs.isEmpty()) return;
        int generation = epoch;
        showDialog(RightsPalette.dialog(getActivity()).setTitle("永久停止此原编号？")
            .setMessage("已完成则返回原回执；尚未完成则永久阻止此编号迟到提交。不会撤销已经完成的放入。")
            .setNegativeButton("继续查询", null)
            .setPositiveButton("本人确认停止", (ignored, which) -> {
            // The retire response goes through the same receipt() check; saved=false there means
            // the id was stopped without a deposit.
            if (current(generation)) send("retire", fields("client_request_id",
                pending.optString("client_request_id")), data -> receipt(pending, data)); })
            .create());
    }

    /**
     * Persists a verified receipt and only then deletes the journal entry, so at no point is
     * neither record stored.
     */
    private void receipt(JSONObject pending, JSONObject result) throws Exception {
        OriginalPoolDepositContract.receipt(result, pending, owner.stamp.uid);
        String id = mustString(pending, "client_request_id");
        synchronized (OriginalPoolDepositPage.class) {
            // The journal must still hold this same id; a different id, or none, aborts before
            // anything is deleted.
            if (!id.equals(mustString(loadPending(), "client_request_id")))
                throw new IllegalStateException();
            // The receipt is stored under its own key per request id, separate from the journal,
            // and read back to check it.
            SupportTextDraftStore copy = new SupportTextDraftStore(
                host().runtime().storageContext(), owner.stamp.uid, "deposit_receipt_" + id);
            copy.save(result);
            if (!result.toString().equals(copy.load().toString())) throw new IllegalStateException();
            // After clearing, the journal is reloaded to confirm it is empty, so the next load()
            // shows the entry screen.
            journal.clear();
            if (loadPending().length() != 0) throw new IllegalStateException();
        }
        clear(); state.setText("");
        fact(card(), "原编号", id);
        hint(result.getBoolean("saved") ? "已核对服务器原放入回执。钱包及原池数量请返回刷新。"
            : "此原编号已永久停止，未新增放入。");
        if (result.getBoolean("saved")) {
            fact(card(), "本次放入", AssetNames.quantity(mustString(result, "amount"), mustString(result, "asset_code")));
            if (!result.isNull("ledger_id")) fact(card(), "原流水编号", mustString(result, "ledger_id"));
        }
        ui.add(content, ui.button("返回原权益", false, () -> {
            if (current(epoch) && !busy) getFragmentManager().popBackStack(); }), 48);
    }

    /**
     * Incrementing epoch makes in-flight responses and open dialog buttons fail current(). Dialogs
     * are dismissed from a copy of the list because each dismiss removes its dialog from the list.
     */
    private void hide() {
        active = false; epoch++; generation++; busy = false;
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        if (content != null) clear();
    }

    /**
     * This is the session listener; an owner change tears down the screen and asks the user to
     * re-enter from their own account.
     */
    @Override public void changed() {
        if (sessions != null && !sessions.current(owner)) {
            hide();
            if (state != null) state.setText("登录已变化，请从本人账号重新进入。");
        }
    }

    @Override public void onPause() { hide(); super.onPause(); }

    @Override public void onResume() {
        super.onResume();
        // The screen is rebuilt only if hide() ran and the captured owner is still the current
        // session.
        if (sessions != null && !active && sessions.current(owner)) load();
    }

    @Override public void onDestroyView() {
        hide();
        if (sessions != null) sessions.removeListener(this);
        // Nulling these makes the next load() capture a fresh owner and register the listener
        // again.
        sessions = null; owner = null; journal = null;
        super.onDestroyView();
    }
}
