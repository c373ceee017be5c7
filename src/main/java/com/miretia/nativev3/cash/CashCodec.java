/*
 * Parses server JSON for cash application quotes, receipts and lookups, and converts the journal's
 * stored command to and from JSON. Each reader accepts one fixed shape: text requires a real JSON
 * string, flag requires an exact boolean, and the policy, time zone and fee rate strings must
 * match fixed values. preparation builds an Intent from a quote after checking owner, key and
 * amount; pack and unpack give the journal its sealed form; receipt checks a creation response,
 * and lookup checks a read-only query that may wrap such a response.
 */
package com.miretia.nativev3.cash;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closed schemas for the original cash application. Bank facts must be
 * reported as neither performed nor verified.
 */
public final class CashCodec {
    private CashCodec() {}

    private static String text(JSONObject parent, String key) throws Exception {
        // get throws for a missing key, and a number or null is refused too, e.g. {"amount": 10}
        // fails while {"amount": "10.0"} passes.
        Object value = parent.get(key);
        if (!(value instanceof String)) {
            throw new JSONException("Original string required");
        }
        return (String) value;
    }

    private static void flag(JSONObject parent, String key,
                             boolean expected) throws Exception {
        // Compares by reference with the Boolean constants, so a missing key, JSON null or the
        // string "true" all fail.
        if (parent.opt(key) != (expected ? Boolean.TRUE : Boolean.FALSE)) {
            throw new JSONException("Original semantic flag mismatch");
        }
    }

    private static void schema(JSONObject root) throws Exception {
        if (!"miretia-original-cash-application-v1".equals(text(root, "schema"))) {
            throw new JSONException("Cash scope invalid");
        }
    }

    public static CashApplication.Intent preparation(
            JSONObject root,
            CashApplication.Owner owner,
            String requestKey,
            String digits) throws Exception {
        schema(root);
        flag(root, "technical_intent_only", true);
        flag(root, "financial_operation_performed", false);
        flag(root, "bank_receipt_verified", false);
        JSONObject ctx = root.getJSONObject("context");
        JSONObject quote = ctx.getJSONObject("quote");
        // The quote must be for this owner and request key under the fixed policy, time zone and
        // fee rate, and its amount must equal what CashApplication.amount gives for the entered
        // digits.
        if (!owner.uid.equals(text(ctx, "owner_uid"))
                || !requestKey.equals(text(ctx, "request_key"))
                || !"original-hdk-cash-fri-sun-min10-scale1-fee6-v1"
                .equals(text(ctx, "policy"))
                || !"Asia/Shanghai".equals(text(ctx, "time_zone"))
                || !"0.060000"
                .equals(text(quote, "fee_rate"))
                || !CashApplication.amount(digits)
                .equals(text(quote, "amount"))) {
            throw new JSONException("Original quote owner/key/rule mismatch");
        }
        /* Only integral JSON numbers are accepted as expiry. */
        Object rawExpiry = root.get("expires_epoch");
        // A quoted number fails here, so only Integer or Long values reach the longValue
        // conversion below.
        if (!(rawExpiry instanceof Long) && !(rawExpiry instanceof Integer)) {
            throw new JSONException("Expiry not integer");
        }
        // contextHash comes from context_sha256 at the root; fee, payout and the masked payee
        // fields are only required to be strings.
        return new CashApplication.Intent(owner, requestKey,
                text(root, "context_sha256"), text(quote, "amount"),
                text(quote, "fee_amount"), text(quote, "payout_amount"),
                text(ctx, "payee_name_masked"),
                text(ctx, "payee_account_masked"),
                ((Number) rawExpiry).longValue());
    }

    public static JSONObject pack(CashApplication.Intent intent)
            throws Exception {
        // Field names must match unpack's; version 1 is the only version unpack accepts.
        return new JSONObject().put("version", 1)
                .put("uid", intent.owner.uid)
                .put("key", intent.requestKey)
                .put("context", intent.contextHash)
                .put("amount", intent.amount)
                .put("fee", intent.fee)
                .put("payout", intent.payout)
                .put("name", intent.nameMasked)
                .put("account", intent.accountMasked)
                .put("expires", intent.expires);
    }

    public static CashApplication.Intent unpack(
            JSONObject root, CashApplication.Owner owner) throws Exception {
        // The stored uid must equal the requesting owner, so a command decrypted for one owner
        // cannot be returned to another.
        if (root.getInt("version") != 1
                || !owner.uid.equals(text(root, "uid"))) {
            throw new JSONException("Original local owner mismatch");
        }
        return new CashApplication.Intent(owner, text(root, "key"),
                text(root, "context"), text(root, "amount"),
                text(root, "fee"), text(root, "payout"),
                text(root, "name"), text(root, "account"),
                root.getLong("expires"));
    }

    public static CashApplication.Receipt receipt(
            JSONObject response,
            CashApplication.Intent intent) throws Exception {
        schema(response);
        // Requires a created application with no bank payment made or verified; any other
        // combination fails.
        flag(response, "original_application_created", true);
        flag(response, "bank_payment_performed", false);
        flag(response, "bank_receipt_verified", false);
        if (!"original-hdk-cash-fri-sun-min10-scale1-fee6-v1"
                .equals(text(response, "policy"))
                || !"pending_review".equals(
                        text(response, "original_status"))) {
            throw new JSONException("Original receipt semantics invalid");
        }
        JSONObject quote = response.getJSONObject("quote");
        JSONObject before = response.getJSONObject("before");
        JSONObject after = response.getJSONObject("after");
        if (!"0.060000"
                .equals(text(quote, "fee_rate"))) {
            throw new JSONException("Original fee rate invalid");
        }
        // owner_uid, request_key and context_sha256 are not compared to intent in this method;
        // they go to the Receipt constructor with intent.
        return new CashApplication.Receipt(intent,
                text(response, "owner_uid"),
                text(response, "request_key"),
                text(response, "context_sha256"),
                text(response, "original_withdrawal_id"),
                text(quote, "amount"), text(quote, "fee_amount"),
                text(quote, "payout_amount"),
                text(before, "available_balance"),
                text(before, "frozen_balance"),
                text(after, "available_balance"),
                text(after, "frozen_balance"));
    }

    public static CashApplication.Receipt lookup(
            JSONObject response,
            CashApplication.Intent intent) throws Exception {
        flag(response, "read_only", true);
        flag(response, "absence_proves_unsent", false);
        flag(response, "financial_operation_performed_by_lookup", false);
        if (!intent.owner.uid.equals(text(response, "owner_uid"))
                || !intent.requestKey.equals(text(response, "request_key"))
                || !(response.opt("found") instanceof Boolean)) {
            throw new JSONException("Original lookup binding invalid");
        }
        if (response.getBoolean("found")) {
            return receipt(response.getJSONObject("receipt"), intent);
        }
        // opt returns Java null for an absent key, which differs from JSONObject.NULL, so a
        // not-found answer must send receipt as explicit JSON null.
        if (response.opt("receipt") != JSONObject.NULL) {
            throw new JSONException("Absent original receipt mismatch");
        }
        // null means not found; absence_proves_unsent must be false, so this result does not show
        // the command was never sent.
        return null;
    }
}
