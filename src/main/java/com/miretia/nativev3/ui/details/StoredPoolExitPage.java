/*
 * Lets the signed-in owner take units back out of a stored 福利卡/算力卡 pool through a quote, confirm
 * and commit flow in which every amount comes from the server. load either resumes a pending
 * request read from encrypted preferences or shows the units form. quote checks the read-only
 * server quote. confirm writes the exit request to disk before request("commit") sends it. request
 * then handles commit, receipt lookups and retirement, and clears the stored copy only after a
 * receipt passes every check. The owner capture, the active flag and the generation counter work
 * together: leave() bumps generation so any callback still in flight drops its result, and each
 * callback rechecks current() before it touches the view.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.PoolExitAvailability;
import com.miretia.nativev3.domain.WalletSnapshot;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page for withdrawing a member's own units from an original 福利卡 or 算力卡 stored pool.
 *
 * <p>The server is authoritative for every amount. The pending exit request is kept encrypted
 * on the device until the server returns a final receipt, and an absent receipt is never
 * treated as proof that no write occurred.</p>
 */
public final class StoredPoolExitPage extends RightsScreen
        implements SessionManager.Listener {
    /**
     * Endpoint name used by the quote, commit, receipt and retire calls, and by the pool re-quote
     * after a receipt.
     */
    private static final String API = "api_stored_pool_exit_v31.php";

    private SessionManager sessions;
    /**
     * Session captured on the first load and kept across leave(), so onStart and onResume reload
     * only while that same session is still current; its uid keys the stored request and is
     * matched against every server reply.
     */
    private SessionManager.Capture owner;
    private boolean active;
    /**
     * Guards addListener so repeated loads never register this page twice; leave() resets it after
     * removing the listener.
     */
    private boolean registered;
    /**
     * The exit request awaiting a final receipt, mirrored encrypted in preferences under the owner
     * uid; while it is set, confirm refuses to start another.
     */
    private JSONObject pending;
    private SecretBox box;
    private SharedPreferences preferences;
    /**
     * Open confirmation dialog, kept so leave() can dismiss it and a late button press cannot act
     * on a page that has gone.
     */
    private AlertDialog dialog;

    @Override protected String title() { return "原池取出"; }

    /** Returns the value only if it is a JSON string. */
    private static String requireString(JSONObject object, String key) throws JSONException {
        // Uses get rather than optString so a missing key throws and a number or boolean is
        // rejected, where optString would turn it into text.
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new JSONException("Original string");
        }
        return (String) value;
    }

    /** Positive decimal id that fits in an unsigned 64-bit value. */
    private static boolean uid(String value) {
        // Accepts 1 to 20 digits with no leading zero; for a 20-digit value, comparing strings of
        // equal length orders them like numbers, so "18446744073709551616" is rejected and
        // "18446744073709551615" passes.
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    /**
     * Checks a server or stored amount as a plain decimal string with up to 14 integer digits and
     * 1 to 4 fractional digits, e.g. "0", "12.5" and "3.0001" pass while "01", "1." and "1.23456"
     * throw.
     */
    private static String money(JSONObject object, String key) throws JSONException {
        String value = requireString(object, key);
        if (!value.matches("(?:0|[1-9][0-9]{0,13})(?:\\.[0-9]{1,4})?")) {
            throw new JSONException("Original decimal");
        }
        return value;
    }

    /**
     * True only while the page is active, attached and resumed and the captured owner is still the
     * current session; each button and callback checks this before it acts.
     */
    private boolean current() {
        return active && isAdded() && isResumed()
                && sessions != null
                && owner != null && sessions.current(owner);
    }

    @Override protected void load() {
        sessions = host().runtime().sessions;
        // Captures the owner only once, so a reload after a pause still checks against the session
        // the page was opened with.
        if (owner == null) owner = sessions.capture();
        if (owner == null || !sessions.current(owner)) {
            state.setText("登录已变化，请重新进入本人原池。");
            return;
        }
        active = true;
        if (!registered) {
            sessions.addListener(this);
            registered = true;
        }
        // Private preferences hold at most one encrypted pending request per owner uid, stored
        // under the uid as key.
        preferences = getActivity().getSharedPreferences(
                "stored_pool_exit_intents_v31",
                Context.MODE_PRIVATE);
        box = new SecretBox("com.miretia.reai3");
        clear();
        state.setText("");
        try {
            // A pending request that is stored but cannot be read stops the page with a warning
            // and leaves the stored value alone, so no new exit can start and the old id is not
            // lost.
            pending = readPending();
        } catch (Exception unavailable) {
            state.setText("本机原退出编号未能安全读取，已保留。请勿清除应用资料。");
            return;
        }
        // An unfinished request takes priority over the form: the only actions offered are to look
        // up or retire that id.
        if (pending != null) {
            pendingView();
            return;
        }

        String asset = scope().getString("asset_code", "");
        String type = scope().getString("pool_type", "");
        // Asset and pool type arrive in the page arguments and must be one of the four accepted
        // pairs before any form is drawn.
        if (!pool(asset, type)) {
            state.setText("请从本人原 福利卡／算力卡 存量池进入。");
            return;
        }
        LinearLayout card = card();
        fact(card, "原资产", AssetNames.name(asset));
        fact(card, "原池类型", label(type));
        EditText units = ui.field("取出整数单位", false, false);
        units.setInputType(InputType.TYPE_CLASS_NUMBER);
        units.setText(scope().getString("units", "1"));
        ui.add(content, units, 52);
        ui.gap(content, 12);
        hint("只取出本人已经持有的原池单位。不创建新投入或新资格；单位及可取数量以真实服务器原记录为准。");
        ui.add(content, ui.button("核对原池与取出数量", true, () -> {
            // requesting blocks a second quote while any call is in flight.
            if (!current() || requesting) return;
            String count = units.getText().toString().trim();
            // Allows a positive whole number of 1 to 12 digits, matching the units rule that
            // readPending applies to stored requests.
            if (!count.matches("[1-9][0-9]{0,11}")) {
                state.setText("请输入大于零的整数单位。");
                return;
            }
            quote(asset, type, count);
        }), 48);
    }

    private static boolean pool(String asset, String type) {
        // Because && binds tighter than ||, this reads as (UA with whale or small) or (UB with
        // partner or associate); UA with partner, for example, is false.
        return "UA".equals(asset)
                && ("whale".equals(type)
                || "small".equals(type))
                || "UB".equals(asset)
                && ("partner".equals(type)
                || "associate".equals(type));
    }

    private static String label(String type) {
        switch (type) {
            case "whale": return "巨鲸池";
            case "small": return "小鲸池";
            case "partner": return "合伙人分红池";
            case "associate": return "伙伴分红池";
            // Unknown types are shown as their raw code; pool() has already rejected them on the
            // form path.
            default: return type;
        }
    }

    private void quote(String asset, String type, String units) {
        read(API, "quote",
                fields("asset_code", asset, "pool_type", type, "units", units),
                data -> {
                    // The reply must echo the owner, asset, pool type and units that were asked
                    // for, state that it is read-only and made no asset change, and carry a 64-hex
                    // revision; otherwise it is rejected before anything is drawn.
                    if (!current() || !"miretia-stored-pool-exit-quote-v1".equals(requireString(data, "schema"))
                            || !owner.stamp.uid.equals(requireString(data, "owner_uid"))
                            || data.opt("read_only") != Boolean.TRUE
                            || data.opt("asset_operation_performed") != Boolean.FALSE
                            || !asset.equals(requireString(data, "asset_code"))
                            || !type.equals(requireString(data, "pool_type"))
                            || !units.equals(requireString(data, "units"))
                            || !(data.opt("eligible") instanceof Boolean)
                            || !requireString(data, "revision").matches("[a-f0-9]{64}")) {
                        throw new JSONException("Original quote scope");
                    }
                    String amount = money(data, "asset_amount");
                    String revision = requireString(data, "revision");
                    clear();
                    LinearLayout card = card();
                    fact(card, "原资产", AssetNames.name(asset));
                    fact(card, "原池", label(type));
                    fact(card, "取出单位", units);
                    fact(card, "本次取回数量", AssetNames.quantity(amount, asset));
                    fact(card, "原池登记数量", requireString(data, "pool_amount"));
                    fact(card, "原有效单位", requireString(data, "effective_units"));
                    hint("这是原池退出，会减少本人原池持有量并将原资产转回本人钱包。不是提现到银行卡，也不涉及新加入或投资。");
                    // A UA whale quote must always include the reconciliation schema and a boolean
                    // flag, so an older reply without them is rejected rather than shown as
                    // eligible.
                    if ("UA".equals(asset)
                            && "whale".equals(type)
                            && (!"legacy-whale-reconstruction-v1"
                            .equals(data.opt("reconciliation_schema"))
                            || !(data.opt("reconciliation_required") instanceof Boolean))) {
                        throw new JSONException("Original whale reconciliation service required");
                    }
                    // When reconciliation is required, the server must also mark the quote
                    // ineligible; a reply that says both is treated as inconsistent and refused.
                    if (Boolean.TRUE.equals(data.opt("reconciliation_required"))) {
                        if (!"legacy-whale-reconstruction-v1"
                                .equals(data.opt("reconciliation_schema"))
                                || data.getBoolean("eligible")) {
                            throw new JSONException("Reconciliation guard mismatch");
                        }
                        hint("原巨鲸登记存在历史重建差异，当前数量仅供核对，不代表已核实有效权益。暂不支持取出，请提交反馈核对；不会自动扣回或更改既有钱包。");
                    } else {
                        hint(PoolExitAvailability.explanation(data.getBoolean("eligible"),
                                requireString(data, "pool_amount"),
                                requireString(data, "effective_units"),
                                units, amount));
                    }
                    // The confirm button appears only for an eligible quote and carries the quoted
                    // amount and revision, which are sent back as expected_revision on commit.
                    if (data.getBoolean("eligible")) {
                        ui.add(content, ui.button("本人核对并取出", true, () ->
                                confirm(asset, type, units, amount, revision)), 48);
                    }
                    ui.add(content, ui.button("重新填写", false, () -> {
                        // Redraws the form through load, which rereads storage first, so a request
                        // saved meanwhile is shown instead of the form.
                        if (current() && !requesting) load();
                    }), 48);
                });
    }

    /**
     * Passes the owner uid as associated data to both encrypt and decrypt, so a stored blob is
     * tied to the uid it was written under.
     */
    private byte[] aad() {
        return ("stored-pool-exit:" + owner.stamp.uid)
                .getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject readPending() throws Exception {
        // An empty string here means no request has been stored for this owner.
        String stored = preferences.getString(owner.stamp.uid, "");
        if (stored.isEmpty()) return null;
        JSONObject object = new JSONObject(new String(
                box.decrypt(Base64.decode(stored, Base64.NO_WRAP), aad()),
                StandardCharsets.UTF_8));
        // Applies the same pool, units, revision and amount rules as a fresh quote, and requires a
        // 16 to 80 character id; a generated id is the 17-character prefix plus 32 hex digits, 49
        // in all.
        if (!pool(requireString(object, "asset_code"), requireString(object, "pool_type"))
                || !requireString(object, "units").matches("[1-9][0-9]{0,11}")
                || !requireString(object, "expected_revision").matches("[a-f0-9]{64}")
                || !requireString(object, "client_request_id").matches("[A-Za-z0-9_-]{16,80}")) {
            throw new JSONException("Pending original request");
        }
        money(object, "asset_amount");
        return object;
    }

    private void persist(JSONObject object) throws Exception {
        String stored = Base64.encodeToString(
                box.encrypt(object.toString().getBytes(StandardCharsets.UTF_8), aad()),
                Base64.NO_WRAP);
        // commit() writes at once and reports failure, which is turned into an exception so the
        // caller never submits an id that was not saved.
        if (!preferences.edit().putString(owner.stamp.uid, stored).commit()) {
            throw new IOException("Pending not durable");
        }
    }

    private void confirm(String asset, String type, String units, String amount, String revision) {
        if (!current() || requesting || pending != null) return;
        // Generation and owner are captured when the dialog opens; if either changes before the
        // positive button is pressed, the press does nothing.
        int marker = generation;
        SessionManager.Capture snapshot = owner;
        dialog = RightsPalette.dialog(getActivity())
                .setTitle("取出本人原池单位？")
                .setMessage(label(type) + "\n取出 " + units + " 单位，取回 "
                        + AssetNames.quantity(amount, asset)
                        + "\n\n确认后减少本人原池持有量，并按原规则从系统账户转回本人钱包。")
                .setNegativeButton("再核对", null)
                .setPositiveButton("本人确认取出", (selected, which) -> {
                    dialog = null;
                    if (!current() || snapshot != owner
                            || marker != generation || pending != null) return;
                    try {
                        // Builds the request with a fresh random id; the id is generated once here
                        // and reused for every later commit, receipt or retire call, never
                        // regenerated.
                        JSONObject object = new JSONObject()
                                .put("asset_code", asset)
                                .put("pool_type", type)
                                .put("units", units)
                                .put("asset_amount", amount)
                                .put("expected_revision", revision)
                                .put("client_request_id",
                                        "stored_pool_exit_"
                                                + UUID.randomUUID().toString().replace("-", ""));
                        // The request is saved before pending is set and before commit is sent, so
                        // a crash after sending still leaves the id on disk to look up.
                        persist(object);
                        pending = object;
                    } catch (Exception unsafeStorage) {
                        state.setText("原退出编号未能安全保存，未提交。");
                        return;
                    }
                    pendingView();
                    request("commit");
                })
                .create();
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * Fills its view only from the pending request, with optString, since readPending or confirm
     * has already checked those fields.
     */
    private void pendingView() {
        clear();
        state.setText("");
        LinearLayout card = card();
        fact(card, "原池", label(pending.optString("pool_type")));
        fact(card, "原退出编号", pending.optString("client_request_id"));
        fact(card, "原确认数量", AssetNames.quantity(pending.optString("asset_amount"),
                pending.optString("asset_code")));
        // The receipt button goes straight to request, which makes its own current, pending and
        // requesting checks.
        hint("未知结果保留同一个原编号。回执未查到也不能证明不会迟到；不会自动重发、换号或再次取出。");
        ui.add(content, ui.button("查询原退出结果", true, () -> request("receipt")), 48);
        ui.gap(content, 12);
        ui.add(content, ui.button("核对并关闭未完成编号", false, () -> {
            if (!current() || requesting) return;
            // Retiring needs a second confirmation; the generation marker drops the press if
            // another call started or the page left while the dialog was open.
            int marker = generation;
            dialog = RightsPalette.dialog(getActivity())
                    .setTitle("核对并关闭原编号？")
                    .setMessage("已完成则返回原回执；未完成则永久阻止此编号迟到提交。不会撤销已完成的原池取出。")
                    .setNegativeButton("保留编号", null)
                    .setPositiveButton("核对并关闭", (selected, which) -> {
                        dialog = null;
                        if (current() && generation == marker) {
                            request("retire");
                        }
                    })
                    .create();
            dialog.show();
            PageTheme.dialog(dialog);
        }), 48);
    }

    /**
     * Sends commit, receipt or retire for the pending id; only commit adds the pool, units and
     * expected revision, while the other two send just the id.
     */
    private void request(String command) {
        if (!current() || pending == null || requesting) return;
        JSONObject request = pending;
        // Bumping generation makes this the only call whose reply is used; the identity check on
        // pending in the callback also drops replies meant for a request that has since been
        // replaced.
        int marker = ++generation;
        requesting = true;
        Map<String, String> fields =
                fields("client_request_id", request.optString("client_request_id"));
        if (command.equals("commit")) {
            for (String key : Arrays.asList("asset_code", "pool_type", "units",
                    "expected_revision")) {
                fields.put(key, request.optString(key));
            }
        }
        state.setText("正在核对原退出结果…");
        try {
            host().runtime().api.post(API, command, fields, completed -> {
                if (!current() || marker != generation || pending != request) return;
                requesting = false;
                // A failed or empty reply leaves the request stored and pending, so the same id
                // can be looked up later.
                if (completed.status != LegacyApiClient.Status.SUCCESS
                        || completed.data == null) {
                    state.setText(completed.message.isEmpty()
                            ? "原结果尚未确认，请保留编号查询。" : completed.message);
                    return;
                }
                try {
                    JSONObject data = completed.data;
                    // A receipt lookup returns a wrapper that must echo the owner and id and state
                    // that absence proves no write did not happen; found=false keeps the id and
                    // the unwrapped receipt is then checked like a commit or retire reply.
                    if (command.equals("receipt")) {
                        if (!owner.stamp.uid.equals(requireString(data, "owner_uid"))
                                || !request.getString("client_request_id")
                                .equals(requireString(data, "client_request_id"))
                                || data.opt("read_only") != Boolean.TRUE
                                || !(data.opt("found") instanceof Boolean)
                                || data.opt("absence_proves_no_write") != Boolean.FALSE) {
                            throw new JSONException("Receipt lookup scope");
                        }
                        if (!data.getBoolean("found")) {
                            state.setText("尚未查到原回执，请继续查询或核对并关闭此编号。");
                            return;
                        }
                        data = data.getJSONObject("receipt");
                    }
                    // Exactly one of saved and retired must be true, and asset_operation_performed
                    // must equal saved, so a reply that retired the id cannot also report an asset
                    // change.
                    if (!"miretia-stored-pool-exit-receipt-v1".equals(requireString(data, "schema"))
                            || !owner.stamp.uid.equals(requireString(data, "owner_uid"))
                            || !request.getString("client_request_id")
                            .equals(requireString(data, "client_request_id"))
                            || !(data.opt("saved") instanceof Boolean)
                            || !(data.opt("retired") instanceof Boolean)
                            || data.getBoolean("saved") == data.getBoolean("retired")
                            || !requireString(data, "revision").matches("[a-f0-9]{64}")
                            || !(data.opt("asset_operation_performed") instanceof Boolean)
                            || data.getBoolean("saved") != data.getBoolean("asset_operation_performed")) {
                        throw new JSONException("Original receipt proof");
                    }
                    boolean saved = data.getBoolean("saved");
                    String transaction = "";
                    // A saved receipt must repeat the stored asset, pool, units and amount and
                    // give a ledger id that passes uid(); a retired one must have all five fields
                    // as JSON null.
                    if (saved) {
                        for (String key : Arrays.asList("asset_code", "pool_type", "units",
                                "asset_amount")) {
                            if (!requireString(request, key).equals(requireString(data, key))) {
                                throw new JSONException("Original receipt payload");
                            }
                        }
                        if (!uid(requireString(data, "transaction_id"))) {
                            throw new JSONException("Original ledger id");
                        }
                        transaction = requireString(data, "transaction_id");
                    } else {
                        for (String key : Arrays.asList("asset_code", "pool_type", "units",
                                "asset_amount", "transaction_id")) {
                            if (!data.isNull(key)) {
                                throw new JSONException("Retirement receipt");
                            }
                        }
                    }
                    // Dashboard data is marked changed as soon as a saved receipt passes, even if
                    // clearing the stored copy below then fails.
                    if (saved) host().runtime().dashboard.financialChanged();
                    // The stored request is removed only after the receipt is fully checked; if
                    // that write fails, pending stays set so the next lookup can finish the
                    // cleanup.
                    if (!preferences.edit().remove(owner.stamp.uid).commit()) {
                        state.setText("已取得原服务器回执，本机编号未能安全关闭，请保留资料再查询。");
                        return;
                    }
                    pending = null;
                    clear();
                    state.setText(saved ? "已取得本人原池取出回执" : "原退出编号已关闭");
                    if (saved) {
                        LinearLayout card = card();
                        fact(card, "原交易流水", transaction);
                        fact(card, "原取回数量", AssetNames.quantity(
                                requireString(request, "asset_amount"),
                                requireString(request, "asset_code")));
                        // Passes the completed request so the refresh can read its asset and pool
                        // type.
                        refreshAfterReceipt(request);
                    } else {
                        hint("未执行取出，原池与钱包不因关闭编号发生变化。");
                    }
                    ui.add(content, ui.button("返回原池", false, () -> {
                        if (current()) getFragmentManager().popBackStack();
                    }), 48);
                } catch (Exception malformed) {
                    // Any check that throws keeps both the stored and in-memory request, so the
                    // user can look up the same id again.
                    state.setText("原回执尚未完整核实，原退出编号已保留。");
                }
            });
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
            requesting = false;
            state.setText("原退出服务尚未接通，编号已保留，未自动重复请求。");
        }
    }

    /**
     * After a saved receipt, reads the server wallet and then a one-unit quote for the same pool
     * to show balances as they now are.
     */
    private void refreshAfterReceipt(JSONObject completed) {
        String asset = completed.optString("asset_code");
        String type = completed.optString("pool_type");
        LinearLayout card = card();
        TextView line = ui.text("正在同步服务器最新钱包与原池…", 13,
                Ui.MUTED, false);
        ui.add(card, line, ViewGroup.LayoutParams.WRAP_CONTENT);
        // requesting doubles here as a lock against overlapping refreshes, and the line's click
        // listener reruns the whole sequence after a failure.
        int marker = generation;
        Runnable query = () -> {
            if (!current() || marker != generation || requesting) return;
            requesting = true;
            line.setText("正在同步服务器最新钱包与原池…");
            try {
                host().runtime().api.post("api_account_v3.php", "wallet_snapshot",
                        Collections.<String, String>emptyMap(), wallet -> {
                            if (!current() || marker != generation) return;
                            try {
                                if (wallet.status != LegacyApiClient.Status.SUCCESS
                                        || wallet.data == null) {
                                    throw new JSONException("Wallet not confirmed");
                                }
                                WalletSnapshot.Asset holding =
                                        new WalletSnapshot(wallet.data).get(asset);
                                // The asset must be present with a quantity in the wallet reply,
                                // or the refresh counts as unsynced.
                                if (!holding.recordAvailable || holding.quantity == null) {
                                    throw new JSONException("Asset absent");
                                }
                                String liquid = holding.quantity;
                                // A one-unit quote is used only to read the pool and effective
                                // unit totals; it is held to the same owner, schema and read-only
                                // checks as quote().
                                host().runtime().api.post(API, "quote", fields(
                                        "asset_code", asset,
                                        "pool_type", type,
                                        "units", "1"), pool -> {
                                    if (!current() || marker != generation) return;
                                    requesting = false;
                                    try {
                                        JSONObject data = pool.data;
                                        if (pool.status != LegacyApiClient.Status.SUCCESS
                                                || data == null
                                                || !owner.stamp.uid.equals(
                                                requireString(data, "owner_uid"))
                                                || !"miretia-stored-pool-exit-quote-v1"
                                                .equals(requireString(data, "schema"))
                                                || !requireString(data, "revision")
                                                .matches("[a-f0-9]{64}")
                                                || !asset.equals(requireString(data, "asset_code"))
                                                || !type.equals(requireString(data, "pool_type"))
                                                || !"1".equals(requireString(data, "units"))
                                                || data.opt("read_only") != Boolean.TRUE
                                                || data.opt("asset_operation_performed")
                                                != Boolean.FALSE
                                                || !(data.opt("eligible") instanceof Boolean)) {
                                            throw new JSONException("Pool not confirmed");
                                        }
                                        String poolAmount = requireString(data, "pool_amount");
                                        String effectiveUnits =
                                                requireString(data, "effective_units");
                                        PoolExitAvailability.explanation(
                                                data.getBoolean("eligible"), poolAmount,
                                                effectiveUnits, "1",
                                                requireString(data, "asset_amount"));
                                        // Replaces the sync line with the three server figures
                                        // only after both replies pass every check.
                                        card.removeAllViews();
                                        fact(card, "服务器当前钱包数量",
                                                AssetNames.quantity(liquid, asset));
                                        fact(card, "服务器当前原池数量", poolAmount);
                                        fact(card, "服务器当前原有效单位", effectiveUnits);
                                    } catch (Exception unavailable) {
                                        line.setText("取出回执已确认，最新余额尚未同步，请点击重试。不会重复取出。");
                                    }
                                });
                            } catch (Exception unavailable) {
                                requesting = false;
                                line.setText("取出回执已确认，最新余额尚未同步，请点击重试。不会重复取出。");
                            }
                        });
            } catch (Exception unavailable) {
                requesting = false;
                line.setText("取出回执已确认，最新余额尚未同步，请点击重试。不会重复取出。");
            }
        };
        line.setOnClickListener(view -> query.run());
        query.run();
    }

    /**
     * Runs on pause, view destruction and session change: bumps generation so pending callbacks
     * are ignored, releases requesting, and drops the in-memory request while its encrypted copy
     * stays in preferences for the next load.
     */
    private void leave() {
        active = false;
        generation++;
        requesting = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        pending = null;
        if (content != null) content.removeAllViews();
        if (registered) {
            sessions.removeListener(this);
            registered = false;
        }
    }

    /**
     * A session change always tears the page down; load runs again only if the captured owner is
     * current once more.
     */
    @Override public void changed() { leave(); }

    @Override public void onPause() { leave(); super.onPause(); }

    @Override public void onStart() {
        super.onStart();
        // Reloads after a pause only while the view still exists and the original owner is
        // current, so a different account never sees this owner's request.
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }

    @Override public void onResume() {
        super.onResume();
        // Same reload rule as onStart, since either callback can be the first to run after leave()
        // has cleared active.
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }

    @Override public void onDestroyView() { leave(); super.onDestroyView(); }
}
