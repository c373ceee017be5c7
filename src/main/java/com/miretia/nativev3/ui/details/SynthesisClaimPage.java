/*
 * Shows a quote for one of the signed-in owner's orders and lets the owner confirm a claim on it.
 * Confirming first writes an encrypted claim intent under the owner's uid, then posts "commit".
 * While that intent is stored, the page shows only the intent and offers "receipt" and "retire"
 * requests. The intent is deleted only after a server receipt passes every check. The captured
 * owner, the `active` flag and the inherited `generation` and `requesting` fields gate each dialog
 * and network callback, so results that arrive after a pause, a session change or a newer request
 * are ignored. `load` must run first because it sets `sessions`, `owner`, `preferences` and `box`,
 * which every other method uses.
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
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SynthesisClaimPage extends RightsScreen implements SessionManager.Listener {
    /**
     * A single endpoint serves the quote, commit, receipt and retire actions, chosen by the action
     * argument passed with each call.
     */
    private static final String API = "api_synthesis_claim_v31.php";
    private SessionManager sessions;
    /**
     * Captured once on the first successful `load` and kept across reloads and `leave`. Every
     * preference key, AAD and response owner check uses its uid.
     */
    private SessionManager.Capture owner;
    /**
     * `registered` makes adding and removing the session listener happen once each. `active` is
     * true only between a successful `load` and the next `leave`.
     */
    private boolean registered, active;
    private SharedPreferences preferences;
    private SecretBox box;
    /**
     * The stored intent, whether read back or just created. While non-null, the page is in pending
     * mode and `confirm` refuses to start another intent.
     */
    private JSONObject pending;
    /**
     * Kept so that `leave` can dismiss an open confirmation dialog.
     */
    private AlertDialog dialog;

    @Override protected String title() {
        return "\u539f\u5408\u6210\u5355\u9886\u53d6";
    }

    // Positive decimal id that fits in an unsigned 64-bit integer.
    private static boolean id(String value) {
        // Without leading zeros, strings of equal length compare like numbers. So
        // "18446744073709551615" passes and "18446744073709551616" (also 20 digits) fails. "0" is
        // rejected by the first digit rule.
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    private static String requiredText(JSONObject body, String key) throws JSONException {
        // `get` throws `JSONException` for a missing key. The type check then rejects numbers and
        // booleans instead of converting them, so 5 does not pass where "5" would.
        Object value = body.get(key);
        if (!(value instanceof String)) throw new JSONException("Original string required");
        return (String) value;
    }

    private static String amount(JSONObject body, String key) throws JSONException {
        String value = requiredText(body, key);
        // At most 14 integer digits and up to 4 decimals. For example, "0.5" passes, while ".5",
        // "00.5", "-1" and "1.12345" fail. The original string is returned, so later comparisons
        // are textual and "1.0" differs from "1.00".
        if (!value.matches("(?:0|[1-9][0-9]{0,13})(?:\\.[0-9]{1,4})?")) {
            throw new JSONException("Original amount invalid");
        }
        return value;
    }

    private boolean current() {
        // Every callback checks this before acting, so work finished for a paused, detached or
        // signed-out view is dropped.
        return active && isAdded() && isResumed() && sessions != null && owner != null
                && sessions.current(owner);
    }

    @Override protected void load() {
        sessions = host().runtime().sessions;
        // Only captured once. After a session switch, the old owner fails the check below and the
        // page stops instead of adopting the new user.
        if (owner == null) owner = sessions.capture();
        if (owner == null || !sessions.current(owner)) {
            state.setText("\u767b\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u672c\u4eba\u539f\u5355\u3002");
            return;
        }
        active = true;
        if (!registered) { sessions.addListener(this); registered = true; }
        preferences = getActivity().getSharedPreferences(
                "synthesis_claim_intents_v31", Context.MODE_PRIVATE);
        // Created again on each load with a fixed label; used for both encrypting and decrypting
        // intents.
        box = new SecretBox("com.miretia.reai3");
        clear();
        state.setText("");
        try {
            pending = readPending();
        } catch (Exception error) {
            // An intent that cannot be decrypted or validated stops the page without erasing it,
            // so no new claim can be started for this owner.
            state.setText("\u672c\u673a\u539f\u9886\u53d6\u8d44\u6599\u672a\u80fd\u5b89\u5168\u8bfb\u53d6\uff0c\u5df2\u4fdd\u7559\u539f\u7f16\u53f7\u3002\u8bf7\u52ff\u6e05\u9664\u5e94\u7528\u8d44\u6599\u3002");
            return;
        }
        // A stored intent takes priority over the order passed in the arguments, so an unresolved
        // claim must be settled before any other quote is shown.
        if (pending != null) { pendingView(); return; }
        String order = scope().getString("order_id", "");
        if (!id(order)) {
            state.setText("\u8bf7\u4ece\u672c\u4eba\u539f\u5408\u6210\u8ba2\u5355\u8fdb\u5165\u9886\u53d6\u9875\u9762\u3002");
            return;
        }
        // Any failed check throws `JSONException` out of the callback before anything is rendered,
        // so partial quote data never reaches the view.
        read(API, "quote", fields("order_id", order), data -> {
            if (!current()) throw new JSONException("Retired view");
            // The quote must match this owner and order, must be marked read-only with no asset
            // operation, and must carry a Boolean `claimable`.
            if (!"miretia-synthesis-claim-quote-v1".equals(requiredText(data, "schema"))
                    || !owner.stamp.uid.equals(requiredText(data, "owner_uid"))
                    || !order.equals(requiredText(data, "order_id"))
                    || data.opt("read_only") != Boolean.TRUE
                    || data.opt("asset_operation_performed") != Boolean.FALSE
                    || !"UB".equals(requiredText(data, "asset_code"))
                    || !(data.opt("claimable") instanceof Boolean)) {
                throw new JSONException("Original quote scope");
            }
            String revision = requiredText(data, "revision");
            String value = amount(data, "asset_amount");
            String round = requiredText(data, "round_id");
            // The 64-char lowercase hex revision is carried as `expected_revision` on commit.
            // `source_uid` must be exactly "0".
            if (!revision.matches("[a-f0-9]{64}") || !id(round)
                    || !"0".equals(requiredText(data, "source_uid"))) {
                throw new JSONException("Original quote fields");
            }
            clear();
            LinearLayout card = card();
            fact(card, "\u539f\u8ba2\u5355", order);
            fact(card, "\u539f\u671f\u6b21", round);
            fact(card, "\u539f\u9886\u53d6\u7b97\u529b\u5361", value + " \u5f20\u7b97\u529b\u5361");
            fact(card, "\u539f\u7ed3\u675f\u65f6\u95f4", requiredText(data, "end_time"));
            fact(card, "\u670d\u52a1\u5668\u5f53\u524d\u65f6\u95f4", requiredText(data, "server_time"));
            String status = requiredText(data, "order_status");
            // Status "0" and "1" map to fixed labels. Any other value is shown raw after a prefix.
            fact(card, "\u539f\u72b6\u6001", status.equals("0") ? "\u672a\u9886\u53d6"
                    : status.equals("1") ? "\u5df2\u9886\u53d6"
                    : "\u539f\u72b6\u6001 " + status);
            hint("\u4ec5\u5904\u7406\u672c\u4eba\u5df2\u6709\u5408\u6210\u5355\u7684\u5230\u671f\u9886\u53d6\u3002"
                    + "\u6ca1\u6709\u521b\u5efa\u65b0\u5408\u6210\u3001\u6295\u5165\u8d44\u4ea7\u6216\u5f00\u542f\u65b0\u6743\u76ca"
                    + "\uff1b\u662f\u5426\u53ef\u9886\u53d6\u4ee5\u670d\u52a1\u5668\u539f\u8bb0\u5f55\u53ca\u8d44\u91d1\u6761\u4ef6"
                    + "\u4e3a\u51c6\u3002");
            // Safe to read here because its Boolean type was checked above. The button passes this
            // quote's order, revision and amount to `confirm`.
            if (data.getBoolean("claimable")) {
                ui.add(content, ui.button("\u6838\u5bf9\u5e76\u9886\u53d6\u539f\u5355", true,
                        () -> confirm(order, revision, value)), 48);
            } else {
                hint("\u672c\u6b21\u539f\u6761\u4ef6\u672a\u6ee1\u8db3\uff0c\u672a\u53d1\u8d77\u9886\u53d6\u3002"
                        + "\u53ef\u91cd\u65b0\u8bfb\u53d6\u672c\u4eba\u539f\u5355\u3002");
            }
            ui.add(content, ui.button("\u91cd\u65b0\u8bfb\u53d6\u539f\u5355", false, () -> {
                // Reloads only while the view is current and no request is in flight.
                if (current() && !requesting) load();
            }), 48);
        });
    }

    // Binds the stored intent to the signed-in owner.
    private byte[] aad() {
        return ("synthesis-claim:" + owner.stamp.uid).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject readPending() throws Exception {
        // With no entry, the empty default means there is no pending intent and `null` is
        // returned.
        String encoded = preferences.getString(owner.stamp.uid, "");
        if (encoded.isEmpty()) return null;
        JSONObject body = new JSONObject(new String(box.decrypt(
                Base64.decode(encoded, Base64.NO_WRAP), aad()), StandardCharsets.UTF_8));
        if (!id(body.getString("order_id"))
                || !body.getString("client_request_id").matches("[A-Za-z0-9_-]{16,80}")
                || !body.getString("expected_revision").matches("[a-f0-9]{64}")) {
            throw new JSONException("Saved original intent invalid");
        }
        // Called only to validate the amount format; the returned value is not used.
        amount(body, "asset_amount");
        return body;
    }

    private void persist(JSONObject body) throws Exception {
        String encoded = Base64.encodeToString(
                box.encrypt(body.toString().getBytes(StandardCharsets.UTF_8), aad()),
                Base64.NO_WRAP);
        // `commit()` writes synchronously and reports failure, so the intent is on disk before any
        // commit request is sent.
        if (!preferences.edit().putString(owner.stamp.uid, encoded).commit()) {
            throw new IOException("Intent not durable");
        }
    }

    private void confirm(String order, String revision, String value) {
        // The `pending` check stops a second intent from overwriting an unresolved one.
        if (!current() || requesting || pending != null) return;
        // The ticket and captured owner let the positive button detect a session change, pause or
        // newer request between showing the dialog and the tap.
        int ticket = generation;
        SessionManager.Capture captured = owner;
        dialog = RightsPalette.dialog(getActivity())
                .setTitle("\u9886\u53d6\u672c\u4eba\u539f\u5408\u6210\u5355\uff1f")
                .setMessage("\u539f\u5355 #" + order + "\n\u539f\u9886\u53d6\u6570\u91cf\uff1a"
                        + value + " \u5f20\u7b97\u529b\u5361\n\n\u786e\u8ba4\u540e\uff0c\u6309\u539f\u89c4"
                        + "\u5219\u4ece\u7cfb\u7edf\u8d26\u6237\u8f6c\u5165\u672c\u4eba\u7b97\u529b\u5361"
                        + "\uff0c\u5e76\u5c06\u539f\u5355\u6807\u8bb0\u5df2\u9886\u53d6\u3002\u4e0d\u4f1a"
                        + "\u521b\u5efa\u65b0\u5408\u6210\u6216\u6295\u5165\u8d44\u4ea7\u3002")
                .setNegativeButton("\u518d\u6838\u5bf9", null)
                .setPositiveButton("\u672c\u4eba\u786e\u8ba4\u9886\u53d6", (d, w) -> {
                    dialog = null;
                    if (!current() || owner != captured || generation != ticket
                            || pending != null) return;
                    try {
                        JSONObject body = new JSONObject()
                                .put("order_id", order)
                                .put("asset_amount", value)
                                .put("expected_revision", revision)
                                .put("client_request_id", "synthesis_claim_"
                                        + UUID.randomUUID().toString().replace("-", ""));
                        // Persisting before setting `pending` and posting means a failed write
                        // sends nothing. If the process dies after sending, the stored id still
                        // allows a receipt lookup.
                        persist(body);
                        pending = body;
                    } catch (Exception error) {
                        state.setText("\u672c\u673a\u539f\u9886\u53d6\u7f16\u53f7\u672a\u80fd\u5b89\u5168"
                                + "\u4fdd\u5b58\uff0c\u672a\u63d0\u4ea4\u3002");
                        return;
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
        // `optString` is enough here because `pending` has already passed `readPending` checks or
        // was built in `confirm`.
        fact(card, "\u539f\u8ba2\u5355", pending.optString("order_id"));
        fact(card, "\u539f\u9886\u53d6\u7f16\u53f7", pending.optString("client_request_id"));
        hint("\u53ea\u67e5\u8be2\u8fd9\u4e2a\u539f\u7f16\u53f7\uff1b\u672a\u67e5\u5230\u56de\u6267\u4e5f"
                + "\u4e0d\u80fd\u8bc1\u660e\u8bf7\u6c42\u4e0d\u4f1a\u8fdf\u5230\uff0c\u4e0d\u81ea\u52a8"
                + "\u6362\u53f7\u6216\u91cd\u590d\u9886\u53d6\u3002");
        ui.add(content, ui.button("\u67e5\u8be2\u539f\u9886\u53d6\u7ed3\u679c", true,
                () -> request("receipt")), 48);
        ui.gap(content, 12);
        ui.add(content, ui.button("\u6838\u5bf9\u5e76\u5173\u95ed\u672a\u5b8c\u6210\u7f16\u53f7", false, () -> {
            if (!current() || requesting) return;
            int ticket = generation;
            dialog = RightsPalette.dialog(getActivity())
                    .setTitle("\u6838\u5bf9\u5e76\u5173\u95ed\u539f\u7f16\u53f7\uff1f")
                    .setMessage("\u5df2\u9886\u53d6\u5219\u8fd4\u56de\u539f\u56de\u6267\uff1b\u672a\u5b8c\u6210"
                            + "\u5219\u6c38\u4e45\u963b\u6b62\u8fd9\u4e2a\u7f16\u53f7\u7684\u8fdf\u5230"
                            + "\u63d0\u4ea4\u3002\u672c\u64cd\u4f5c\u4e0d\u64a4\u9500\u5df2\u7ecf\u5b8c"
                            + "\u6210\u7684\u9886\u53d6\u3002")
                    .setNegativeButton("\u4fdd\u7559\u7f16\u53f7", null)
                    .setPositiveButton("\u6838\u5bf9\u5e76\u5173\u95ed", (d, w) -> {
                        dialog = null;
                        // The intent is only retired if nothing has changed since the dialog
                        // opened.
                        if (current() && generation == ticket) request("retire");
                    }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }), 48);
    }

    private void request(String action) {
        if (!current() || pending == null || requesting) return;
        JSONObject source = pending;
        // Incrementing invalidates any open dialog ticket and any earlier response still in
        // flight.
        int ticket = ++generation;
        requesting = true;
        Map<String, String> values = fields(
                "client_request_id", source.optString("client_request_id"));
        // Receipt and retire send only `client_request_id`; commit also sends the order and
        // expected revision.
        if (action.equals("commit")) {
            values.put("order_id", source.optString("order_id"));
            values.put("expected_revision", source.optString("expected_revision"));
        }
        state.setText("\u6b63\u5728\u6838\u5bf9\u539f\u9886\u53d6\u7ed3\u679c\u2026");
        try {
            host().runtime().api.post(API, action, values, response -> {
                // Only the response to the latest request, for the same intent object, is applied.
                if (!current() || ticket != generation || pending != source) return;
                requesting = false;
                // On failure the intent stays stored and shown, so the user can query the receipt
                // again.
                if (response.status != LegacyApiClient.Status.SUCCESS
                        || response.data == null) {
                    state.setText(response.message.isEmpty()
                            ? "\u539f\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u4fdd\u7559\u7f16"
                            + "\u53f7\u67e5\u8be2\u3002" : response.message);
                    return;
                }
                try {
                    JSONObject data = response.data;
                    // A receipt lookup wraps the receipt. `found == false` keeps the intent, and
                    // `absence_proves_no_write` must be exactly false.
                    if (action.equals("receipt")) {
                        if (!owner.stamp.uid.equals(requiredText(data, "owner_uid"))
                                || !source.getString("client_request_id")
                                    .equals(requiredText(data, "client_request_id"))
                                || !(data.opt("found") instanceof Boolean)
                                || data.opt("absence_proves_no_write") != Boolean.FALSE) {
                            throw new JSONException("Receipt lookup scope");
                        }
                        if (!data.getBoolean("found")) {
                            state.setText("\u5c1a\u672a\u67e5\u5230\u539f\u56de\u6267\uff0c\u7ee7\u7eed"
                                    + "\u67e5\u8be2\u6216\u6838\u5bf9\u5e76\u5173\u95ed\u8be5\u7f16\u53f7"
                                    + "\uff0c\u4e0d\u80fd\u636e\u6b64\u91cd\u590d\u9886\u53d6\u3002");
                            return;
                        }
                        data = data.getJSONObject("receipt");
                    }
                    // Exactly one of `saved` and `retired` must be true, and
                    // `asset_operation_performed` must equal `saved`. A retirement must therefore
                    // report no asset operation.
                    if (!"miretia-synthesis-claim-receipt-v1".equals(
                                requiredText(data, "schema"))
                            || !owner.stamp.uid.equals(requiredText(data, "owner_uid"))
                            || !source.getString("client_request_id")
                                    .equals(requiredText(data, "client_request_id"))
                            || !(data.opt("saved") instanceof Boolean)
                            || !(data.opt("retired") instanceof Boolean)
                            || data.getBoolean("saved") == data.getBoolean("retired")
                            || !requiredText(data, "revision").matches("[a-f0-9]{64}")
                            || !"UB".equals(requiredText(data, "asset_code"))
                            || !(data.opt("asset_operation_performed") instanceof Boolean)
                            || data.getBoolean("asset_operation_performed")
                                != data.getBoolean("saved")) {
                        throw new JSONException("Receipt invalid");
                    }
                    boolean saved = data.getBoolean("saved");
                    String transaction = "";
                    String value = "";
                    if (saved) {
                        // For a saved claim, the order must match the stored intent, and the
                        // transaction id must be a valid decimal id.
                        if (!source.getString("order_id").equals(requiredText(data, "order_id"))
                                || !id(requiredText(data, "transaction_id"))) {
                            throw new JSONException("Original order receipt");
                        }
                        transaction = requiredText(data, "transaction_id");
                        value = amount(data, "asset_amount");
                        // Compared as text against the amount recorded at confirmation, so a
                        // receipt with any other amount string is rejected.
                        if (!value.equals(amount(source, "asset_amount"))) {
                            throw new JSONException("Original quoted amount changed");
                        }
                    } else if (!data.isNull("order_id") || !data.isNull("asset_amount")
                            || !data.isNull("transaction_id")) {
                        throw new JSONException("Retirement receipt");
                    }
                    // The stored intent is removed only after full validation. If removal fails,
                    // `pending` stays set and the pending view remains.
                    if (!preferences.edit().remove(owner.stamp.uid).commit()) {
                        state.setText("\u539f\u670d\u52a1\u5668\u56de\u6267\u5df2\u53d6\u5f97\uff0c"
                                + "\u672c\u673a\u7f16\u53f7\u5c1a\u672a\u5b89\u5168\u5173\u95ed\uff0c"
                                + "\u8bf7\u4fdd\u7559\u5e94\u7528\u8d44\u6599\u518d\u67e5\u8be2\u3002");
                        return;
                    }
                    pending = null;
                    clear();
                    state.setText(saved ? "\u5df2\u53d6\u5f97\u672c\u4eba\u539f\u9886\u53d6\u56de\u6267"
                            : "\u539f\u9886\u53d6\u7f16\u53f7\u5df2\u5173\u95ed");
                    if (saved) {
                        LinearLayout card = card();
                        fact(card, "\u539f\u6d41\u6c34\u7f16\u53f7", transaction);
                        fact(card, "\u539f\u9886\u53d6\u7b97\u529b\u5361", value + " \u5f20\u7b97\u529b\u5361");
                    }
                    hint("\u56de\u6267\u63cf\u8ff0\u672c\u6b21\u539f\u64cd\u4f5c\uff0c\u5f53\u524d\u94b1\u5305"
                            + "\u4f59\u989d\u8bf7\u53e6\u884c\u5237\u65b0\u6838\u5bf9\u3002");
                    ui.add(content, ui.button("\u8fd4\u56de\u539f\u8ba2\u5355", false, () -> {
                        if (current()) getFragmentManager().popBackStack();
                    }), 48);
                } catch (Exception error) {
                    state.setText("\u539f\u56de\u6267\u5c1a\u672a\u5b8c\u6574\u6838\u5b9e\uff0c"
                            + "\u9886\u53d6\u7f16\u53f7\u5df2\u4fdd\u7559\u3002");
                }
            });
        } catch (IllegalArgumentException | IllegalStateException error) {
            requesting = false;
            state.setText("\u539f\u9886\u53d6\u670d\u52a1\u5c1a\u672a\u63a5\u901a\uff0c\u5df2"
                    + "\u4fdd\u7559\u539f\u7f16\u53f7\uff0c\u672a\u81ea\u52a8\u91cd\u590d\u8bf7"
                    + "\u6c42\u3002");
        }
    }

    private void leave() {
        // Invalidates callbacks, dismisses any dialog, and drops the in-memory intent while
        // leaving the stored one. `owner` is kept so a later start or resume can reload for the
        // same session.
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
     * A session change retires the view the same way a pause does.
     */
    @Override public void changed() { leave(); }
    @Override public void onPause() { leave(); super.onPause(); }
    @Override public void onStart() {
        super.onStart();
        // After `onStart` reloads, `active` is true, so the matching check in `onResume` skips a
        // second load.
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }
    @Override public void onResume() {
        super.onResume();
        if (content != null && !active && owner != null && sessions.current(owner)) load();
    }
    @Override public void onDestroyView() { leave(); super.onDestroyView(); }
}
