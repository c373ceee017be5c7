/*
 * Shows a read-only quote for the signed-in user's completed order, lets the user pick 1–5 stars,
 * and submits one rating for the order's service advisor. Before a commit is sent, the rating
 * intent is encrypted and committed to shared preferences under the owner's uid, so a lost reply
 * can be reconciled later. The saved intent is reconciled through the same endpoint with "receipt"
 * or "retire". The local copy is removed only after a receipt proves the request either was saved
 * or was retired. Every dialog and network callback checks current(), the generation counter and
 * the captured owner. After leave() or a session change, late results are ignored.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.LinearLayout;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Rates the service advisor of the user's own completed order; the server must report no asset operation. */
public final class NodeRatingPage extends RightsScreen implements SessionManager.Listener {
    /**
     * One endpoint serves all four operations: "quote" goes through read(), while "commit",
     * "receipt" and "retire" go through request().
     */
    private static final String API = "api_node_rating_v31.php";
    private SharedPreferences preferences;
    private SecretBox box;
    private SessionManager sessions;
    /**
     * Captured once and compared in every callback, so a result that arrives under a different
     * sign-in is dropped.
     */
    private SessionManager.Capture owner;
    /**
     * Decrypted intent still awaiting a verified receipt; while it is non-null, confirm() refuses
     * a new intent and load() shows pendingView().
     */
    private JSONObject pending;
    private boolean active;
    private boolean registered;
    private AlertDialog dialog;
    /**
     * Rating held as the text "1" to "5"; choose() preselects list index value minus one.
     */
    private String selected = "5";

    @Override protected String title() { return "原订单评价"; }

    /** Positive decimal id that fits in an unsigned 64-bit value. */
    private static boolean id(String value) {
        // Twenty-digit values compare as text, which matches numeric order at equal length:
        // "18446744073709551615" passes and "18446744073709551616" fails. A leading zero is
        // rejected by the first character class.
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    /**
     * JSONObject.get returns the stored object, so numbers, booleans and JSON null are rejected
     * rather than converted; a missing key throws from get itself.
     */
    private static String strictText(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new JSONException("String required");
        return (String) value;
    }

    /**
     * Each gate must hold: not left, fragment attached and resumed, and the captured owner still
     * the current session.
     */
    private boolean current() {
        return active && isAdded() && isResumed() && sessions != null && owner != null
                && sessions.current(owner);
    }

    @Override protected void load() {
        sessions = host().runtime().sessions;
        // The owner is captured only on first load, so a reload after a sign-in change fails the
        // check below instead of adopting the new user.
        if (owner == null) owner = sessions.capture();
        if (owner == null || !sessions.current(owner)) {
            state.setText("登录已变化，请重新进入本人原单。");
            return;
        }
        active = true;
        // The flag keeps repeated loads from adding the listener twice; leave() clears it.
        if (!registered) { sessions.addListener(this); registered = true; }
        preferences = host().runtime().storageContext().getSharedPreferences(
                "node_rating_intents_v31", Context.MODE_PRIVATE);
        box = new SecretBox("com.miretia.reai3");
        clear();
        state.setText("");
        try {
            // A decrypt or validation failure stops here without touching the stored entry, so the
            // request id is never lost.
            pending = readPending();
        } catch (Exception e) {
            state.setText("本机评价编号无法安全读取，已保留资料，请勿清除应用数据。");
            return;
        }
        // An unfinished rating intent takes precedence over a new quote.
        if (pending != null) { pendingView(); return; }
        // A missing order id defaults to an empty string, which id() rejects.
        String orderId = scope().getString("order_id", "");
        if (!id(orderId)) {
            state.setText("请从本人已完成的原订单进入。");
            return;
        }
        quote(orderId);
    }

    private void quote(String orderId) {
        // Snapshot of the selection, because the user may pick again before this reply arrives and
        // the echo must match what was sent.
        String requested = selected;
        read(API, "quote", fields("order_id", orderId, "rating", requested), result -> {
            JSONObject data = result;
            // The server must echo owner, order and requested rating. The read-only flags are
            // compared by reference with Boolean.TRUE and Boolean.FALSE, so a missing key or the
            // string "true" fails.
            if (!current() || !"miretia-node-rating-quote-v1".equals(strictText(data, "schema"))
                    || !owner.stamp.uid.equals(strictText(data, "owner_uid"))
                    || !orderId.equals(strictText(data, "order_id"))
                    || !requested.equals(strictText(data, "requested_rating"))
                    || data.opt("read_only") != Boolean.TRUE
                    || data.opt("asset_operation_performed") != Boolean.FALSE
                    || data.opt("rating_performed") != Boolean.FALSE
                    || !(data.opt("eligible") instanceof Boolean)) {
                throw new JSONException("Quote scope");
            }
            String node = strictText(data, "node_uid");
            String revision = strictText(data, "revision");
            String original = strictText(data, "original_rating");
            String type = strictText(data, "order_type");
            String status = strictText(data, "order_status");
            if (!id(node) || !revision.matches("[a-f0-9]{64}")
                    || !original.matches("-?[0-9]{1,3}")
                    || !Arrays.asList("deposit", "withdraw").contains(type)) {
                throw new JSONException("Original order fields");
            }
            clear();
            LinearLayout card = card();
            fact(card, "原订单", orderId);
            fact(card, "原业务", type.equals("deposit") ? "买入" : "回收");
            fact(card, "原服务顾问 UID", node);
            fact(card, "原订单状态", status.equals("completed") ? "已完成" : status);
            fact(card, "已记录评分", Integer.parseInt(original) > 0 ? original + " 星" : "尚未评价");
            hint("评价对象来自这笔原订单的服务顾问。仅本人已完成且未评价的订单可评一次，不影响资金或资产。");
            // Only an eligible quote offers the choose and submit buttons; the revision is passed
            // on as the expected revision.
            if (data.getBoolean("eligible")) {
                fact(card, "本次选择", requested + " 星");
                ui.add(content, ui.button("选择评分 1–5 星", false, () -> choose(orderId)), 48);
                ui.add(content, ui.button("核对并提交评价", true,
                        () -> confirm(orderId, node, requested, revision)), 48);
            } else {
                hint("此订单当前不可新增评价。");
            }
            // Reload is ignored while a request is running.
            ui.add(content, ui.button("重新读取原订单", false, () -> { if (current() && !requesting) load(); }), 48);
        });
    }

    private void choose(String orderId) {
        if (!current() || requesting) return;
        // Generation and owner are snapshotted so a pick made after a request began or the session
        // changed is ignored. For example, selected "3" preselects index 2, and tapping index 4
        // sets "5" and re-quotes.
        int expected = generation;
        SessionManager.Capture expectedOwner = owner;
        String[] labels = {"1 星", "2 星", "3 星", "4 星", "5 星"};
        dialog = RightsPalette.dialog(getActivity()).setTitle("选择原订单评分")
                .setSingleChoiceItems(labels, Integer.parseInt(selected) - 1, (d, which) -> {
                    if (!current() || generation != expected || owner != expectedOwner) return;
                    selected = Integer.toString(which + 1);
                    d.dismiss(); dialog = null;
                    quote(orderId);
                }).setNegativeButton("取消", null).create();
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /** Binds the stored intent to the signed-in owner. */
    private byte[] aad() {
        // The same bytes are passed as associated data to both encrypt and decrypt, so the blob
        // stored under a uid is opened with that uid's data.
        return ("node-rating:" + owner.stamp.uid).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject readPending() throws Exception {
        // The preference key is the owner's uid, so each user has at most one pending intent.
        String stored = preferences.getString(owner.stamp.uid, "");
        if (stored.isEmpty()) return null;
        JSONObject data = new JSONObject(new String(box.decrypt(
                Base64.decode(stored, Base64.NO_WRAP), aad()),
                StandardCharsets.UTF_8));
        // These patterns match what confirm() writes, including the prefix plus 32 hex digits of
        // the request id.
        if (!id(strictText(data, "order_id")) || !id(strictText(data, "node_uid"))
                || !strictText(data, "rating").matches("[1-5]")
                || !strictText(data, "client_request_id")
                .matches("native_v31_node_rating_[a-f0-9]{32}")
                || !strictText(data, "expected_revision").matches("[a-f0-9]{64}")) {
            throw new JSONException("Pending invalid");
        }
        return data;
    }

    private void persist(JSONObject data) throws Exception {
        String encrypted = Base64.encodeToString(box.encrypt(
                data.toString().getBytes(StandardCharsets.UTF_8), aad()), Base64.NO_WRAP);
        // commit() writes synchronously and reports failure, which is turned into an exception so
        // nothing is sent without a durable copy.
        if (!preferences.edit().putString(owner.stamp.uid, encrypted).commit()) throw new IOException("Not durable");
    }

    private void confirm(String orderId, String node, String rating, String revision) {
        if (!current() || requesting || pending != null) return;
        int expected = generation;
        SessionManager.Capture expectedOwner = owner;
        dialog = RightsPalette.dialog(getActivity()).setTitle("确认原订单评价？")
                .setMessage("原订单 #" + orderId + "\n原服务顾问 UID "
                        + node + "\n评分：" + rating
                        + " 星\n\n每笔原订单只能评价一次，提交后不能修改。不涉及资金或资产。")
                .setNegativeButton("再核对", null)
                .setPositiveButton("本人确认提交", (d, which) -> {
                    dialog = null;
                    if (!current() || generation != expected || owner != expectedOwner
                            || pending != null) return;
                    // The intent is stored durably before it is sent, so a lost reply can be looked up later.
                    try {
                        // The request id is the prefix plus a random UUID with its dashes removed,
                        // giving exactly the 32 hex characters readPending() expects.
                        JSONObject data = new JSONObject()
                                .put("order_id", orderId).put("node_uid", node)
                                .put("rating", rating).put("expected_revision", revision)
                                .put("client_request_id", "native_v31_node_rating_"
                                        + UUID.randomUUID().toString().replace("-", ""));
                        // pending is set only after persist succeeds, so an in-memory intent
                        // always has a stored copy.
                        persist(data);
                        pending = data;
                    } catch (Exception storageError) {
                        state.setText("评价编号未能安全保存，未提交。"); return;
                    }
                    pendingView();
                    request("commit");
                }).create();
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void pendingView() {
        clear();
        state.setText("");
        LinearLayout card = card();
        fact(card, "原订单", pending.optString("order_id"));
        fact(card, "本次评分", pending.optString("rating") + " 星");
        fact(card, "原评价编号", pending.optString("client_request_id"));
        // The user is warned that an absent receipt does not rule out a late arrival, which is why
        // the id is kept rather than replaced.
        hint("未取得回执时保留原编号；未查到回执也不能证明请求不会迟到，不自动换号提交。");
        ui.add(content, ui.button("查询原评价结果", true, () -> request("receipt")), 48);
        // Retiring lets the server either return an existing receipt or block this id, giving a
        // definite end when lookups keep finding nothing.
        ui.add(content, ui.button("核对并关闭未完成编号", false, () -> {
            if (!current() || requesting) return;
            int expected = generation;
            SessionManager.Capture expectedOwner = owner;
            dialog = RightsPalette.dialog(getActivity()).setTitle("核对并关闭原评价编号？")
                    .setMessage("已提交则返回原回执；尚未提交则永久阻止此编号的迟到提交。不会撤销已完成的评价。")
                    .setNegativeButton("保留编号", null)
                    .setPositiveButton("核对并关闭", (d, which) -> {
                        dialog = null;
                        if (current() && generation == expected && owner == expectedOwner) request("retire");
                    }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }), 48);
    }

    private void request(String operation) {
        if (!current() || requesting || pending == null) return;
        // Incrementing the generation invalidates earlier callbacks and any open dialog that
        // captured the old value.
        int expected = ++generation;
        requesting = true;
        JSONObject intent = pending;
        Map<String, String> values = fields("client_request_id",
                intent.optString("client_request_id"));
        // Only commit carries the full intent; receipt and retire identify the intent by
        // client_request_id alone.
        if (operation.equals("commit")) {
            values.put("order_id", intent.optString("order_id"));
            values.put("rating", intent.optString("rating"));
            values.put("expected_revision", intent.optString("expected_revision"));
        }
        state.setText("正在核对原评价结果…");
        try {
            host().runtime().api.post(API, operation, values, result -> {
            // A stale reply returns before requesting is reset; leave() has already reset it in
            // that case.
            if (!current() || generation != expected || pending != intent) return;
            requesting = false;
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                // A failure or a reply without data keeps the intent stored, so the user can query
                // again with the same id.
                state.setText(result.message.isEmpty() ? "原评价结果尚未确认，请保留编号查询。" : result.message);
                return;
            }
            try {
                JSONObject data = result.data;
                // A lookup reply wraps the receipt in an envelope; absence_proves_no_write must be
                // exactly false, matching the warning shown in pendingView().
                if (operation.equals("receipt")) {
                    if (!owner.stamp.uid.equals(strictText(data, "owner_uid"))
                            || !intent.getString("client_request_id").equals(strictText(data, "client_request_id"))
                            || !(data.opt("found") instanceof Boolean)
                            || data.opt("absence_proves_no_write") != Boolean.FALSE) {
                        throw new JSONException("Lookup owner");
                    }
                    if (!data.getBoolean("found")) {
                        state.setText("尚未查到原回执，继续查询或核对并关闭原编号。");
                        return;
                    }
                    // From here a looked-up receipt is checked exactly like a direct commit or
                    // retire reply.
                    data = data.getJSONObject("receipt");
                }
                // Exactly one of saved / retired must hold.
                if (!"miretia-node-rating-receipt-v1".equals(strictText(data, "schema"))
                        || !owner.stamp.uid.equals(strictText(data, "owner_uid"))
                        || !intent.getString("client_request_id").equals(strictText(data, "client_request_id"))
                        || !(data.opt("saved") instanceof Boolean)
                        || !(data.opt("retired") instanceof Boolean)
                        || data.getBoolean("saved") == data.getBoolean("retired")
                        || !strictText(data, "revision").matches("[a-f0-9]{64}")
                        || !(data.opt("rating_performed") instanceof Boolean)
                        || data.getBoolean("rating_performed") != data.getBoolean("saved")
                        || data.opt("asset_operation_performed") != Boolean.FALSE) {
                    throw new JSONException("Receipt identity");
                }
                boolean saved = data.getBoolean("saved");
                if (saved) {
                    // A saved receipt must describe the same order, advisor and rating as the
                    // stored intent.
                    if (!intent.getString("order_id").equals(strictText(data, "order_id"))
                            || !intent.getString("node_uid").equals(strictText(data, "node_uid"))
                            || !intent.getString("rating").equals(strictText(data, "rating"))) {
                        throw new JSONException("Original intent mismatch");
                    }
                } else if (!data.isNull("order_id") || !data.isNull("node_uid")
                        || !data.isNull("rating")) {
                    throw new JSONException("Retirement fields");
                }
                // The local entry is removed only after full verification; if removal fails,
                // pending stays set so the user can query again.
                if (!preferences.edit().remove(owner.stamp.uid).commit()) {
                    state.setText("服务器原回执已取得，本机编号尚未安全关闭，请保留资料再查询。");
                    return;
                }
                pending = null;
                clear();
                state.setText(saved ? "原订单评价已保存" : "原评价编号已关闭");
                if (saved) {
                    LinearLayout card = card();
                    fact(card, "原订单", intent.getString("order_id"));
                    fact(card, "本人评分", intent.getString("rating") + " 星");
                }
                ui.add(content, ui.button("返回原订单", false,
                        () -> { if (current()) getFragmentManager().popBackStack(); }), 48);
            } catch (Exception e) {
                state.setText("评价回执尚未完整核实，原编号已保留。");
            }
        });
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
            requesting = false; state.setText("原评价服务尚未接通，原编号已保留。");
        }
    }

    private void leave() {
        // Bumping the generation makes any outstanding callback or dialog action a no-op.
        active = false; generation++; requesting = false;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        // Only the in-memory copy is dropped; the encrypted entry remains and readPending()
        // restores it on the next load.
        pending = null;
        if (content != null) content.removeAllViews();
        if (registered) { sessions.removeListener(this); registered = false; }
    }

    @Override public void changed() { leave(); }
    @Override public void onPause() { leave(); super.onPause(); }
    @Override public void onResume() {
        super.onResume();
        // Reloads only after leave() and only for the same owner; a changed session leaves the
        // page empty.
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }
    @Override public void onDestroyView() { leave(); super.onDestroyView(); }
}
