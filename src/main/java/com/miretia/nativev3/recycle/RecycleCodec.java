/*
 * Checks server JSON against exact expected values and turns it into RecycleApplication intents
 * and receipts, and also writes and reads a local copy of an intent. preparation validates a
 * withdraw_create preview and builds the Intent, and payload builds the confirmation body from it.
 * pack and unpack store and restore that Intent, and receipt and lookup check later server results
 * against it. Each check throws JSONException at the first mismatch, so a caller gets a fully
 * checked object, null from lookup when nothing was found, or an exception. The class holds no
 * state and cannot be instantiated.
 */
package com.miretia.nativev3.recycle;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecycleCodec {
    private RecycleCodec() {
    }

    /**
     * Passes only when the field holds a String equal to expected, so a missing key, JSON null or
     * the number 5 where "5" is expected all throw, because text rejects anything that is not
     * already a String.
     */
    private static void eq(JSONObject value, String field, String expected) throws Exception {
        if (!expected.equals(text(value, field)))
            throw new JSONException("Original scope mismatch");
    }

    /**
     * Compares by reference with the shared Boolean constants, so a missing key (opt returns null)
     * or the string "false" fails instead of being coerced.
     */
    private static void flag(JSONObject value, String field, boolean expected) throws Exception {
        if (value.opt(field) != (expected ? Boolean.TRUE : Boolean.FALSE))
            throw new JSONException("Exact original boolean required");
    }

    /**
     * get throws when the key is absent, and the instanceof check rejects numbers, booleans and
     * JSON null.
     */
    private static String text(JSONObject value, String field) throws Exception {
        Object item = value.get(field);
        if (!(item instanceof String))
            throw new JSONException("Exact original string required");
        return (String) item;
    }

    /**
     * Checks a payee snapshot against fixed scope, method and source values and against the
     * intent's node, account, name, identity record and payee revision. Both
     * confirmation_payee_revision and source_revision must equal that one revision, and
     * bank_receipt_verified must be an explicit false.
     */
    private static void payee(JSONObject value, RecycleApplication.Intent intent)
            throws Exception {
        eq(value, "scope", "own_withdrawal_only");
        eq(value, "method", "alipay");
        eq(value, "node_id", intent.node);
        eq(value, "account", intent.account);
        eq(value, "payee_name", intent.name);
        eq(value, "realname_record_id", intent.identityRecord);
        eq(value, "confirmation_payee_revision", intent.payeeRevision);
        eq(value, "source_revision", intent.payeeRevision);
        eq(value, "source", "verified_original_owner_withdraw_payee");
        flag(value, "bank_receipt_verified", false);
    }

    /**
     * The preparation must belong to this owner, require explicit confirmation, and report that
     * nothing has happened yet: no order, no financial operation and no notification.
     */
    public static RecycleApplication.Intent preparation(JSONObject server,
            RecycleApplication.Owner owner, String amount, String node, String commandKey)
            throws Exception {
        eq(server, "owner_uid", owner.uid);
        eq(server, "action_name", "withdraw_create");
        flag(server, "requires_explicit_confirmation", true);
        flag(server, "technical_confirmation_recorded", true);
        for (String item : new String[] { "original_order_created",
                "financial_operation_performed", "notification_delivered" })
            flag(server, item, false);
        // Both nested objects must be present, because getJSONObject throws otherwise.
        JSONObject preview = server.getJSONObject("preview");
        JSONObject confirmedPayee = preview
                .getJSONObject("payee_confirmation");
        eq(preview, "type", "withdraw");
        eq(preview, "node_id", node);
        // The preview amount must equal the string RecycleApplication.amount returns for the
        // caller's amount, so a preview for a different sum is rejected.
        eq(preview, "asset_amount", RecycleApplication.amount(amount));
        eq(preview, "fiat_currency", "CNY");
        eq(preview, "asset_code", "TOKEN");
        eq(preview, "effect", "freeze_own_original_TOKEN");
        eq(preview, "notification_state", "not_queued_until_commit");
        flag(preview, "bank_payment_performed", false);
        // order_id must be present as JSON null. A missing key makes opt return Java null, which
        // is not JSONObject.NULL, so a missing key also throws.
        if (preview.opt("order_id") != JSONObject.NULL)
            throw new JSONException("Preparation is not an original order");
        // Only Integer or Long pass, so a value such as 1.5 or a quoted number is rejected before
        // the cast to Number below.
        Object expires = server.get("expires_epoch");
        if (!(expires instanceof Long) && !(expires instanceof Integer))
            throw new JSONException("Exact expiry required");
        RecycleApplication.Intent intent = new RecycleApplication.Intent(
                owner, commandKey, text(server, "confirmation_id"),
                text(server, "context_sha256"), node,
                text(preview, "asset_amount"), text(preview, "fiat_amount"),
                text(preview, "policy_sha256"), text(confirmedPayee, "account"),
                text(confirmedPayee, "payee_name"),
                text(confirmedPayee, "realname_record_id"),
                text(confirmedPayee, "confirmation_payee_revision"),
                ((Number) expires).longValue());
        // The payee fields were read from payee_confirmation above. This call then checks that
        // snapshot against the new intent and enforces its fixed constants.
        payee(confirmedPayee, intent);
        return intent;
    }

    /**
     * Body for the confirmation call. It echoes the server's confirmation id and context hash,
     * adds the caller's command key and sets confirmed to true.
     */
    public static JSONObject payload(RecycleApplication.Intent intent)
            throws Exception {
        return new JSONObject().put("confirmation_id", intent.confirmation)
                .put("context_sha256", intent.contextHash)
                .put("command_key", intent.commandKey).put("confirmed", true);
    }

    /**
     * Local record of an intent at version 1, using short keys that unpack reads back one for one.
     * The owner is stored only as its uid.
     */
    public static JSONObject pack(RecycleApplication.Intent intent)
            throws Exception {
        return new JSONObject().put("version", 1).put("uid", intent.owner.uid)
                .put("key", intent.commandKey)
                .put("confirmation", intent.confirmation)
                .put("context", intent.contextHash).put("node", intent.node)
                .put("asset", intent.asset).put("fiat", intent.fiat)
                .put("policy", intent.policy).put("account", intent.account)
                .put("name", intent.name)
                .put("identity", intent.identityRecord)
                .put("payee_revision", intent.payeeRevision)
                .put("expires", intent.expires)
                .put("payload_sha", intent.payloadHash);
    }

    public static RecycleApplication.Intent unpack(JSONObject value,
            RecycleApplication.Owner owner) throws Exception {
        // The stored uid must match the owner supplied now. It is checked before anything else is
        // read, so one owner's record is never rebuilt for another.
        eq(value, "uid", owner.uid);
        if (value.getInt("version") != 1)
            throw new JSONException("Explicit local version required");
        RecycleApplication.Intent intent = new RecycleApplication.Intent(
                owner, text(value, "key"), text(value, "confirmation"),
                text(value, "context"), text(value, "node"),
                text(value, "asset"), text(value, "fiat"),
                text(value, "policy"), text(value, "account"),
                text(value, "name"), text(value, "identity"),
                text(value, "payee_revision"), value.getLong("expires"));
        // The stored payload_sha must equal the payloadHash of the rebuilt intent. A record whose
        // fields and hash disagree throws instead of being returned.
        eq(value, "payload_sha", intent.payloadHash);
        return intent;
    }

    /**
     * Validates a withdraw_create result. The operation must be reported done, while bank payment,
     * bank receipt, notification and transfer ledger must each be an explicit false, and the
     * notification must be pending in the outbox.
     */
    public static RecycleApplication.Receipt receipt(JSONObject value,
            RecycleApplication.Intent intent) throws Exception {
        eq(value, "action_name", "withdraw_create");
        flag(value, "financial_operation_performed", true);
        flag(value, "historical_receipt_not_current_order_state", true);
        for (String item : new String[] { "bank_payment_performed",
                "bank_receipt_verified", "notification_delivered",
                "original_transfer_ledger_created" })
            flag(value, item, false);
        eq(value, "notification_state", "pending_outbox");
        payee(value.getJSONObject("confirmed_payee_snapshot"), intent);
        JSONObject order = value.getJSONObject("original_order");
        JSONObject before = value.getJSONObject("before");
        JSONObject after = value.getJSONObject("after");
        eq(order, "type", "withdraw");
        eq(order, "status", "pending_pay");
        // The before and after states must both name the intent's node. node_frozen_delta must be
        // present as JSON null, the same rule as order_id above.
        flag(before, "other_advisor_pool_totals_disclosed", false);
        eq(before, "selected_node_id", intent.node);
        eq(after, "selected_node_id", intent.node);
        if (after.opt("node_frozen_delta") != JSONObject.NULL)
            throw new JSONException("Creation cannot credit advisor reserve");
        JSONObject beforeWallet = before.getJSONObject("own_wallet");
        JSONObject afterWallet = after.getJSONObject("own_wallet");
        // Beyond the checks above, nothing else is compared with the intent here. The remaining
        // ids, hashes, amounts and wallet quantities are copied as strings into the Receipt.
        return new RecycleApplication.Receipt(intent, text(value, "owner_uid"),
                text(value, "command_key"), text(value, "command_id"),
                text(value, "confirmation_id"), text(value, "context_sha256"),
                text(value, "payload_sha256"), text(value, "policy_sha256"),
                text(order, "id"), text(order, "node_id"),
                text(order, "asset_amount"), text(order, "fiat_amount"),
                text(beforeWallet, "quantity"),
                text(beforeWallet, "frozen_quantity"),
                text(afterWallet, "quantity"),
                text(afterWallet, "frozen_quantity"));
    }

    public static RecycleApplication.Receipt lookup(JSONObject value,
            RecycleApplication.Intent intent) throws Exception {
        // All three flags must be exact Booleans, and found must be a real Boolean before
        // getBoolean reads it. A found result goes through receipt with the same intent.
        flag(value, "read_only", true);
        flag(value, "absence_proves_unsent", false);
        flag(value, "financial_operation_performed_by_lookup", false);
        if (!(value.opt("found") instanceof Boolean))
            throw new JSONException("Exact found required");
        if (value.getBoolean("found"))
            return receipt(value.getJSONObject("receipt"), intent);
        // When found is false, receipt must be present as JSON null. The null return then means
        // only that no receipt was found.
        if (value.opt("receipt") != JSONObject.NULL)
            throw new JSONException("Absent receipt must be null");
        return null;
    }
}
