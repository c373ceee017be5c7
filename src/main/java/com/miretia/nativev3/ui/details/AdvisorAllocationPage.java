/*
 * Runs a two-step reserve transfer from the signed-in advisor to a lower advisor. First a
 * read-only quote is checked field by field and shown for confirmation. Only after the user
 * confirms is an intent with a fresh request id sealed into per-uid shared preferences and the
 * commit posted. While that intent exists, the page offers only receipt lookup or retirement, and
 * it deletes the stored record only after a receipt passes every check. A generation counter, the
 * requesting flag and current() drop callbacks that arrive after a pause, a session change or a
 * newer request. leave() clears live state, and onStart/onResume reload it.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvisorAllocationPage extends RightsScreen implements SessionManager.Listener {
    private static final String ENDPOINT = "api_advisor_node_management_v31.php";
    private static final String OP = "allocate_token_to_small";
    /**
     * Captured once on first load and kept across reloads, so every later check compares the live
     * session against the account that opened the page.
     */
    private SessionManager.Capture owner;
    private SharedPreferences preferences;
    private SecretBox box;
    /**
     * registered makes the session listener be added and removed exactly once; active is set by a
     * successful load and cleared by leave(), which gates reloads and current().
     */
    private boolean registered, active;
    private SessionManager sessions;
    /**
     * Kept so leave() can dismiss an open dialog before its button handler can act on stale state.
     */
    private AlertDialog confirmation;
    /**
     * Decrypted unfinished intent; while non-null, quote() refuses to start and the page shows
     * only this request id.
     */
    private JSONObject pending;

    @Override
    protected String title() {
        return "下挂顾问储备拨付";
    }

    @Override
    protected void load() {
        sessions = host().runtime().sessions;
        // Only the first load captures; a later reload after pause keeps the original owner, so a
        // switched account fails the check below.
        if (owner == null) {
            owner = sessions.capture();
        }
        if (owner == null || !sessions.current(owner)) {
            state.setText("请从当前账户重新进入本人下挂顾问工作区。");
            return;
        }
        active = true;
        if (!registered) {
            sessions.addListener(this);
            registered = true;
        }
        // One preferences file holds intents for all users, each keyed by uid, so a second account
        // on the device has its own slot.
        preferences = getActivity().getSharedPreferences("advisor_node_allocation_intents_v31", Context.MODE_PRIVATE);
        box = new SecretBox("com.miretia.reai3");
        clear();
        // A record that cannot be decrypted or validated stops the page without deleting it, so an
        // unresolved request id is never silently dropped.
        try {
            pending = readPending();
        } catch (Exception e) {
            state.setText("原拨付编号暂不能安全读取，记录已保留。请勿清除应用资料。");
            return;
        }
        if (pending != null) {
            showPending();
            return;
        }
        String targetId = scope().getString("target_id", "");
        // Target must be a positive decimal of 1 to 19 digits with no leading zero, and must
        // differ from the owner's own uid.
        if (!targetId.matches("[1-9][0-9]{0,18}") || targetId.equals(owner.stamp.uid)) {
            state.setText("请从本人已通过下挂顾问原记录进入。");
            return;
        }
        state.setText("");
        LinearLayout recipient = card();
        fact(recipient, "原下挂顾问 UID", targetId);
        ui.add(recipient, ui.text("拨付通用卡储备数量", 13, Ui.MUTED, false), -2);
        ui.gap(recipient, 10);
        EditText amount = ui.field("填写大于0的整数", false, false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        ui.add(recipient, amount, 52);
        hint("这是本人顾问储备池向原下挂顾问储备池的互转，不是充值、提现或向外付款。服务器将重新核对本人资格、原隶属关系及双方储备。");
        ui.add(content, ui.button("核对原关系与储备", true, () -> {
            if (!current() || requesting) return;
            String atom = amount.getText().toString().trim();
            // Accepts 1 to 16 digits with no leading zero: "25" passes, while "0", "007" and "-5"
            // are rejected before any request is sent.
            if (!atom.matches("[1-9][0-9]{0,15}")) {
                state.setText("请填写原储备范围内的大于0整数。");
                return;
            }
            try {
                quote(new JSONObject().put("target_id", targetId).put("amount", atom));
            } catch (JSONException invalid) {
                state.setText("请重新核对原拨付资料。");
            }
        }), 48);
    }

    private boolean current() {
        // Each async callback and button rechecks this, because the fragment may have paused or
        // the session may have changed while the call was pending.
        return active && isAdded() && isResumed() && sessions != null && sessions.current(owner);
    }

    private byte[] aad() {
        // The same bytes go to both encrypt and decrypt, tying a sealed record to the uid it was
        // written for.
        return ("advisor-node-allocation:" + owner.stamp.uid).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject readPending() throws Exception {
        // An empty string means no stored intent, so this returns null.
        String sealed = preferences.getString(owner.stamp.uid, "");
        if (sealed.isEmpty()) return null;
        JSONObject restored = new JSONObject(new String(box.decrypt(Base64.decode(sealed, Base64.NO_WRAP), aad()), StandardCharsets.UTF_8));
        // Re-applies the same id, revision and operation patterns used when the intent was built,
        // so a tampered or foreign record is refused.
        if (!restored.getString("client_request_id").matches("[A-Za-z0-9_-]{16,80}")
                || !restored.getString("expected_revision").matches("[a-f0-9]{64}")
                || !OP.equals(restored.getString("operation"))) throw new JSONException("Original intent unavailable");
        JSONObject restoredPayload = new JSONObject(restored.getString("payload_json"));
        if (!restoredPayload.getString("target_id").matches("[1-9][0-9]{0,18}")
                || !restoredPayload.getString("amount").matches("[1-9][0-9]{0,15}")) throw new JSONException("Original allocation scope");
        return restored;
    }

    private void persist(JSONObject intent) throws Exception {
        String sealed = Base64.encodeToString(box.encrypt(intent.toString().getBytes(StandardCharsets.UTF_8), aad()), Base64.NO_WRAP);
        // commit() writes synchronously and returns false on failure; throwing here keeps the
        // caller from submitting an intent that was not stored.
        if (!preferences.edit().putString(owner.stamp.uid, sealed).commit()) throw new IOException("Original intention not durable");
    }

    private static String exactPool(JSONObject receipt, String name) throws JSONException {
        Object value = receipt.get(name);
        // Only a JSON string is accepted; a JSON number is refused. DecimalAmount then parses it,
        // and any parse error or negative result becomes a JSONException.
        if (!(value instanceof String)) throw new JSONException("Exact pool quantity required");
        try {
            String atomic = DecimalAmount.parse((String) value).plain();
            if (atomic.startsWith("-")) throw new IllegalArgumentException();
            return atomic;
        } catch (Exception invalid) { throw new JSONException("Original pool amount invalid"); }
    }

    private void quote(JSONObject allocationPayload) {
        // A second quote cannot run while an intent is pending or another request is in flight.
        if (!current() || pending != null || requesting) return;
        read(ENDPOINT, "quote", fields("operation", OP, "payload_json", allocationPayload.toString()), data -> {
            if (!current()) throw new JSONException("Retired allocation view");
            // The quote must confirm it is read-only and performed no asset operation, and it must
            // belong to this owner and operation.
            if (!"miretia-advisor-node-quote-v1".equals(data.getString("schema"))
                    || !owner.stamp.uid.equals(data.getString("owner_uid"))
                    || !OP.equals(data.getString("operation"))
                    || data.opt("read_only") != Boolean.TRUE
                    || data.opt("asset_operation_performed") != Boolean.FALSE
                    || !"TOKEN".equals(data.getString("asset_code"))) throw new JSONException("Original allocation quote");
            JSONObject returnedPayload = data.getJSONObject("payload");
            // The server must echo target and amount unchanged; a payload altered in transit or by
            // the server aborts before the dialog.
            for (String key : new String[]{"target_id", "amount"}) {
                if (!allocationPayload.getString(key).equals(returnedPayload.getString(key))) throw new JSONException("Original allocation changed");
            }
            String revision = data.getString("revision");
            if (!revision.matches("[a-f0-9]{64}") || !data.getString("application_id").matches("[1-9][0-9]{0,18}")) throw new JSONException("Original reviewer relation");
            String localAtoms = exactPool(data, "source_pool");
            String counterpartyAtoms = exactPool(data, "target_pool");
            // Captured so the confirm handler can tell whether the page reloaded, the owner
            // changed or another request ran since the quote arrived.
            int expected = generation;
            SessionManager.Capture expectedOwner = owner;
            final String approvedRevision = revision;
            confirmation = RightsPalette.dialog(getActivity()).setTitle("确认本人储备拨付？")
                    .setMessage("目标：" + data.getString("target_name") + "（UID " + returnedPayload.getString("target_id") + "）\n"
                            + "通用卡储备：" + returnedPayload.getString("amount") + "\n"
                            + "本人原储备：" + localAtoms + "\n"
                            + "对方原储备：" + counterpartyAtoms + "\n\n"
                            + "按原下挂关系从本人储备扣减并增加对方储备。请核对后本人确认。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认拨付", (dialog, which) -> {
                        confirmation = null;
                        // A confirm tap on a stale dialog does nothing; the pending check prevents
                        // a second intent from overwriting a stored one.
                        if (!current() || owner != expectedOwner || generation != expected || pending != null) return;
                        // The intent is stored before submitting so an interrupted commit can still be looked up.
                        try {
                            JSONObject intention = new JSONObject().put("operation", OP)
                                    .put("payload_json", allocationPayload.toString())
                                    .put("expected_revision", approvedRevision)
                                    .put("client_request_id", "advisor_alloc_" + UUID.randomUUID().toString().replace("-", ""));
                            persist(intention);
                            // pending is set only after persist succeeds, so memory never claims
                            // an intent that is not on disk.
                            pending = intention;
                        } catch (Exception unavailable) {
                            state.setText("原拨付意图未能安全保存，未向服务器提交。");
                            return;
                        }
                        showPending();
                        request("commit");
                    }).create();
            confirmation.show();
            PageTheme.dialog(confirmation);
        });
    }

    private void showPending() {
        clear();
        state.setText("");
        fact(card(), "原拨付编号", pending.optString("client_request_id"));
        hint("此编号结果需要核对。不会自动换号再拨付；网络中断也必须先查原回执。");
        // This button has no guard here because request() checks current(), pending and requesting
        // itself.
        ui.add(content, ui.button("查询原拨付结果", true, () -> request("receipt")), 48);
        ui.gap(content, 12);
        ui.add(content, ui.button("核对并关闭未完成编号", false, () -> {
            if (!current() || requesting) return;
            int expected = generation;
            confirmation = RightsPalette.dialog(getActivity()).setTitle("核对并关闭原编号？")
                    .setMessage("已完成的拨付会返回原回执；未完成编号会被永久阻止迟到提交。此操作不撤回已经完成的储备拨付。")
                    .setNegativeButton("继续保留", null)
                    .setPositiveButton("核对并关闭", (dialog, which) -> {
                        confirmation = null;
                        // Retirement runs only if no reload or other request happened while the
                        // dialog was open.
                        if (current() && generation == expected) request("retire");
                    }).create();
            confirmation.show();
            PageTheme.dialog(confirmation);
        }), 48);
    }

    private void request(String kind) {
        if (!current() || pending == null || requesting) return;
        JSONObject requested = pending;
        // Bumping generation makes any earlier callback fail its generation check; requesting
        // blocks overlapping calls until this one returns.
        int expected = ++generation; requesting = true;
        Map<String, String> form = fields("client_request_id", requested.optString("client_request_id"));
        // Only commit resends operation, payload and approved revision; receipt and retire send
        // just the request id.
        if (kind.equals("commit")) {
            form.put("operation", OP);
            form.put("payload_json", requested.optString("payload_json"));
            form.put("expected_revision", requested.optString("expected_revision"));
        }
        state.setText("正在核对原拨付结果…");
        host().runtime().api.post(ENDPOINT, kind, form, result -> {
            // Stale callbacks return here without touching state; requesting is reset by leave(),
            // which is what made the callback stale.
            if (!current() || generation != expected || pending != requested) return;
            requesting = false;
            // Any non-success response keeps pending and the stored record, so the user can still
            // query the same id.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                state.setText(result.message.isEmpty() ? "结果尚未确认，请保留原编号查询。" : result.message); return;
            }
            try {
                JSONObject data = result.data;
                if (kind.equals("receipt")) {
                    if (!owner.stamp.uid.equals(data.getString("owner_uid"))
                            || !requested.getString("client_request_id").equals(data.getString("client_request_id"))
                            || !(data.opt("found") instanceof Boolean) || data.opt("absence_proves_no_write") != Boolean.FALSE) {
                        throw new JSONException("Original lookup scope");
                    }
                    // A not-found answer leaves the intent in place, because the original commit
                    // may still arrive later.
                    if (!data.getBoolean("found")) {
                        state.setText("尚未查到回执，不代表原请求不会迟到。请继续查询，或核对关闭这个原编号。");
                        return;
                    }
                    data = data.getJSONObject("receipt");
                }
                // A receipt is either a saved allocation or a retired request id, never both.
                if (!"miretia-advisor-node-receipt-v1".equals(data.getString("schema"))
                        || !owner.stamp.uid.equals(data.getString("owner_uid"))
                        || !requested.getString("client_request_id").equals(data.getString("client_request_id"))
                        || !(data.opt("saved") instanceof Boolean) || !(data.opt("retired") instanceof Boolean)
                        || data.getBoolean("saved") == data.getBoolean("retired")
                        || !(data.opt("asset_operation_performed") instanceof Boolean)
                        || !(data.opt("deduplicated") instanceof Boolean)
                        || !data.getString("revision").matches("[a-f0-9]{64}")) throw new JSONException("Original allocation receipt");
                boolean saved = data.getBoolean("saved"), duplicate = data.getBoolean("deduplicated"), assetPerformed = data.getBoolean("asset_operation_performed");
                if (saved) {
                    // For a saved receipt, exactly one of asset-performed and deduplicated is
                    // true: a first transfer is true/false, and a replayed one is false/true.
                    if (!OP.equals(data.getString("operation")) || !uint64(data.getString("transfer_id"))
                            || assetPerformed == duplicate) throw new JSONException("Saved allocation proof");
                    exactPool(data, "source_pool");
                    exactPool(data, "target_pool");
                } else if (!"retired".equals(data.getString("operation")) || assetPerformed || duplicate
                        || !data.isNull("transfer_id") || !data.isNull("source_pool") || !data.isNull("target_pool")) {
                    throw new JSONException("Retired allocation proof");
                }
                // The local record is removed before success is shown; if the removal fails,
                // pending stays so the id is not lost.
                if (!preferences.edit().remove(owner.stamp.uid).commit()) {
                    state.setText("已取得原回执，本机编号尚未安全关闭。请保留应用资料再查询。");
                    return;
                }
                pending = null; clear();
                state.setText(saved ? (duplicate ? "已核对为原重复拨付回执，未再次扣减储备" : "已取得原拨付完成回执")
                        : "原编号已关闭，没有撤销已完成拨付");
                if (saved) {
                    LinearLayout saveCard = card();
                    fact(saveCard, "原拨付流水", data.getString("transfer_id"));
                    fact(saveCard, "本人回执储备", exactPool(data, "source_pool"));
                    fact(saveCard, "对方回执储备", exactPool(data, "target_pool"));
                }
                // The return button rechecks current() because it can be tapped long after the
                // receipt rendered.
                ui.add(content, ui.button("返回本人下挂顾问", false, () -> { if (current()) host().openDetail("advisor-small-nodes", null); }), 48);
            } catch (Exception invalid) { state.setText("回执未通过完整核对，原拨付编号已保留。"); }
        });
    }

    private void leave() {
        // Incrementing generation invalidates every in-flight callback and open dialog handler,
        // even though pending is dropped only from memory.
        active = false; generation++; requesting = false;
        if (confirmation != null) { confirmation.dismiss(); confirmation = null; }
        pending = null;
        if (content != null) content.removeAllViews();
        if (registered) { sessions.removeListener(this); registered = false; }
    }

    /**
     * A session change tears the page down the same way a pause does.
     */
    @Override public void changed() { leave(); }

    // Accepts only decimal values within the unsigned 64-bit range.
    private static boolean uint64(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,19}")) return false;
        // Values under 20 digits always fit. At 20 digits, equal lengths make string order match
        // numeric order: "18446744073709551616" compares greater and is rejected.
        return value.length() < 20 || value.compareTo("18446744073709551615") <= 0;
    }

    @Override public void onPause() {
        leave();
        super.onPause();
    }

    @Override public void onStart() {
        super.onStart();
        // Reloads only if leave() ran and the captured owner is still current; the active flag
        // stops onResume from reloading again after onStart succeeded.
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }

    @Override public void onResume() {
        super.onResume();
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }

    @Override public void onDestroyView() {
        // Runs leave() before the views go away, so later callbacks see active false and do not
        // touch the destroyed content.
        leave();
        super.onDestroyView();
    }
}
