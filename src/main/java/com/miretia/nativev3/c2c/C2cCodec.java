/*
 * Parses the server's JSON envelopes for C2C lifecycle steps into validated C2cOperation values,
 * and stores an Intent locally. All field reads go through text, flag and nullable, which reject a
 * value of the wrong JSON type instead of converting it. prepared builds the Intent. receipt and
 * retirement then require all six identity fields to echo that Intent, while lookup matches only
 * its uid and key. pack and unpack round-trip an Intent, but the stored form leaves out the owner
 * epoch, which unpack takes from the caller.
 */
package com.miretia.nativev3.c2c;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class C2cCodec {
    private C2cCodec() {}

    /**
     * get throws on a missing key, and only a real JSON string passes, so a number or boolean
     * under the name is rejected rather than turned into text.
     */
    private static String text(JSONObject body, String name) throws JSONException {
        Object value = body.get(name);
        if (!(value instanceof String)) throw new JSONException("Exact original text required");
        return (String) value;
    }

    /**
     * Compares by identity with the Boolean constants. A missing key makes opt return null, so
     * absence fails just like the opposite value or the string "true".
     */
    private static void flag(JSONObject body, String name, boolean expected) throws JSONException {
        if (body.opt(name) != (expected ? Boolean.TRUE : Boolean.FALSE)) {
            throw new JSONException("Original semantic flag");
        }
    }

    /**
     * JSON null becomes Java null, and any other value must be a string. A missing key still
     * throws from get.
     */
    private static String nullable(JSONObject body, String name) throws JSONException {
        Object value = body.get(name);
        return value == JSONObject.NULL ? null : text(body, name);
    }

    /**
     * Ties an envelope to one Intent by exact text comparison. The chained conditional picks the
     * expected value for each name, and payload_sha256 falls through to the last branch.
     */
    private static void identity(JSONObject body, C2cOperation.Intent intent) throws JSONException {
        for (String name : new String[]{"owner_uid", "operation_key", "action", "reference_id", "context_sha256", "payload_sha256"}) {
            String expected = name.equals("owner_uid") ? intent.owner.uid
                    : name.equals("operation_key") ? intent.operationKey
                    : name.equals("action") ? intent.operation
                    : name.equals("reference_id") ? intent.referenceId
                    : name.equals("context_sha256") ? intent.contextHash
                    : intent.payloadHash;
            if (!expected.equals(text(body, name))) throw new JSONException("Original owner/key/context mismatch");
        }
    }

    /**
     * Checks the envelope against the values the caller requested before reading anything else.
     * The remaining fields go to the Intent constructor, which recomputes the payload hash and
     * checks amounts, status and node. Its failures arrive as IllegalArgumentException, not
     * JSONException.
     */
    public static C2cOperation.Intent prepared(JSONObject body, C2cOperation.Owner owner,
                                               String key, String action, String reference) throws Exception {
        if (!"miretia-c2c-lifecycle-confirm-v1".equals(text(body, "schema"))
                || !owner.uid.equals(text(body, "owner_uid"))
                || !key.equals(text(body, "operation_key"))
                || !action.equals(text(body, "action"))
                || !reference.equals(text(body, "reference_id"))
                || !"TOKEN".equals(text(body, "asset_code")) || !"CNY".equals(text(body, "fiat_currency"))) {
            throw new JSONException("Original prepare scope");
        }
        flag(body, "technical_confirmation_only", true);
        flag(body, "asset_operation_performed", false);
        flag(body, "bank_payment_performed", false);
        Object expires = body.get("expires_epoch");
        // A decimal such as 1.5 or a quoted number fails here, and the Intent constructor then
        // rejects values below 1.
        if (!(expires instanceof Integer) && !(expires instanceof Long)) throw new JSONException("Exact expiry");
        return new C2cOperation.Intent(owner, key, action, reference,
                text(body, "context_sha256"), text(body, "payload_sha256"),
                text(body, "asset_amount"), text(body, "fiat_amount"),
                text(body, "original_status"), text(body, "original_node_id"),
                text(body, "payee_name_masked"), nullable(body, "payee_display"),
                ((Number) expires).longValue());
    }

    public static C2cOperation.Receipt receipt(JSONObject body, C2cOperation.Intent intent) throws Exception {
        if (!"miretia-c2c-lifecycle-receipt-v1".equals(text(body, "schema"))) {
            throw new JSONException("Original receipt schema");
        }
        identity(body, intent);
        flag(body, "bank_payment_performed", false);
        flag(body, "bank_receipt_verified", false);
        flag(body, "current_order_state_claimed", false);
        flag(body, "historical_receipt", true);
        flag(body, "notification_delivered", false);
        // Amounts are compared as text with the Intent's normalized strings, so for an asset of
        // "12.5000" a receipt saying "12.5" fails. asset_operation_performed only has to be a
        // boolean here, because Receipt enforces its value per action.
        if (!"TOKEN".equals(text(body, "asset_code")) || !"CNY".equals(text(body, "fiat_currency"))
                || !intent.asset.equals(text(body, "asset_amount"))
                || !intent.fiat.equals(text(body, "fiat_amount"))
                || !(body.opt("asset_operation_performed") instanceof Boolean)) {
            throw new JSONException("Original receipt amount");
        }
        return new C2cOperation.Receipt(intent, text(body, "historical_status"),
                text(body, "historical_node_id"), text(body, "original_order_id"),
                nullable(body, "original_ledger_id"),
                body.getBoolean("asset_operation_performed"));
    }

    public static C2cOperation.Retirement retirement(JSONObject body,
                                                     C2cOperation.Intent intent) throws Exception {
        // The envelope must carry exactly these keys, so any extra or missing field rejects the
        // whole retirement before values are read.
        HashSet<String> exact = new HashSet<>(Arrays.asList(
                "schema", "owner_uid", "operation_key", "action", "reference_id",
                "context_sha256", "payload_sha256", "retirement_committed",
                "late_execution_blocked", "original_key_executed",
                "asset_operation_performed", "bank_payment_performed",
                "current_order_state_claimed"));
        HashSet<String> names = new HashSet<>();
        Iterator<String> iterator = body.keys();
        while (iterator.hasNext()) names.add(iterator.next());
        if (!names.equals(exact) || !"miretia-c2c-lifecycle-retired-v1".equals(text(body, "schema"))) {
            throw new JSONException("Exact retired envelope");
        }
        identity(body, intent);
        flag(body, "retirement_committed", true);
        flag(body, "late_execution_blocked", true);
        for (String name : new String[]{"original_key_executed", "asset_operation_performed",
                "bank_payment_performed", "current_order_state_claimed"}) flag(body, name, false);
        // retired is package-private, so no code outside this package can make a Retirement.
        return C2cOperation.retired(intent);
    }

    public static JSONObject lookup(JSONObject body, C2cOperation.Intent intent) throws Exception {
        // A found result comes back as the raw JSON object. null means found was false, and the
        // envelope must also carry absence_proves_unsent as false.
        if (!"miretia-c2c-original-key-read-v1".equals(text(body, "schema"))
                || !intent.owner.uid.equals(text(body, "owner_uid"))
                || !intent.operationKey.equals(text(body, "operation_key"))
                || !(body.opt("found") instanceof Boolean)) throw new JSONException("Own original key lookup");
        flag(body, "read_only", true);
        flag(body, "absence_proves_unsent", false);
        flag(body, "asset_operation_performed_by_lookup", false);
        if (!body.getBoolean("found")) {
            // When nothing was found, result must still be present as JSON null. A missing key
            // throws from get, and an object is rejected.
            if (body.get("result") != JSONObject.NULL) throw new JSONException("Absent original result");
            return null;
        }
        return body.getJSONObject("result");
    }

    /**
     * Writes under short keys with version 1. A null payee is stored as JSON null so that nullable
     * can restore it.
     */
    public static JSONObject pack(C2cOperation.Intent intent) throws Exception {
        return new JSONObject().put("version", 1).put("uid", intent.owner.uid)
                .put("key", intent.operationKey).put("action", intent.operation)
                .put("order", intent.referenceId).put("context", intent.contextHash)
                .put("payload", intent.payloadHash)
                .put("asset", intent.asset).put("fiat", intent.fiat)
                .put("status", intent.originalStatus).put("node", intent.originalNode)
                .put("masked", intent.payeeMasked)
                .put("payee", intent.payee == null ? JSONObject.NULL : intent.payee)
                .put("expires", intent.expires);
    }

    /**
     * Rebuilding through the constructor reruns every check, including the payload hash
     * recomputation, so an edited stored field fails. Only the uid is matched, and the epoch comes
     * from expected.
     */
    public static C2cOperation.Intent unpack(JSONObject value,
                                             C2cOperation.Owner expected) throws Exception {
        if (value.getInt("version") != 1 || !expected.uid.equals(text(value, "uid"))) {
            throw new JSONException("Original local owner");
        }
        return new C2cOperation.Intent(expected, text(value, "key"), text(value, "action"),
                text(value, "order"), text(value, "context"), text(value, "payload"),
                text(value, "asset"), text(value, "fiat"), text(value, "status"),
                text(value, "node"), text(value, "masked"),
                nullable(value, "payee"), value.getLong("expires"));
    }
}
