/*
 * Checks a server's account of an earlier financial request before the client relies on it.
 * fingerprint hashes the request fields into the hex value that a receipt must echo as
 * payload_sha256. query vets a lookup response and yields its receipt or null, and validate then
 * matches that receipt to the owner, request id, operation and fingerprint and checks its outcome.
 * Each failed check throws JSONException; no method returns a failure flag.
 */
package com.miretia.nativev3.rights;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalFinancialReceipt {
    private OriginalFinancialReceipt() {
    }

    /**
     * Each value is prefixed with its UTF-8 byte length and a colon, so field boundaries can't
     * shift: ("ab","c") encodes as 2:ab1:c and ("a","bc") as 1:a2:bc. The output is 64 lowercase
     * hex characters.
     */
    public static String fingerprint(
            String ownerUid,
            String operation,
            String amount,
            String requestKey,
            String tradeId
    ) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (String value : new String[]{ownerUid, operation, amount, requestKey, tradeId}) {
            encoded.append(value.getBytes(StandardCharsets.UTF_8).length)
                    .append(':')
                    .append(value);
        }
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(encoded.toString().getBytes(StandardCharsets.UTF_8))) {
            digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return digest.toString();
    }

    public static JSONObject query(
            JSONObject response,
            String ownerUid,
            String clientRequestId
    ) throws Exception {
        // get throws for a missing key, so every field here must be present, and found and pending
        // must both be booleans.
        if (!"miretia-original-financial-query-v1".equals(response.get("schema"))
                || !ownerUid.equals(response.get("owner_uid"))
                || !clientRequestId.equals(response.get("client_request_id"))
                || !(response.get("found") instanceof Boolean)
                || !(response.get("pending") instanceof Boolean)
                || response.get("absence_proves_no_write") != Boolean.FALSE
                || response.get("read_only") != Boolean.TRUE
        ) {
            throw new JSONException("Original query proof");
        }
        boolean found = response.getBoolean("found");
        // Found with pending is contradictory, but not found with pending passes and returns null
        // below.
        if (found && response.getBoolean("pending")) {
            throw new JSONException("Original state conflict");
        }
        if (!found) {
            // isNull covers a missing key or JSON null, so any real receipt alongside found=false
            // is rejected.
            if (!response.isNull("receipt")) {
                throw new JSONException("Unconfirmed receipt");
            }
            return null;
        }
        return response.getJSONObject("receipt");
    }

    public static void validate(
            JSONObject receipt,
            String ownerUid,
            String clientRequestId,
            String operation,
            String payloadFingerprint
    ) throws Exception {
        if (!"miretia-original-financial-receipt-v1".equals(receipt.get("schema"))
                || !ownerUid.equals(receipt.get("owner_uid"))
                || !clientRequestId.equals(receipt.get("client_request_id"))
                || !operation.equals(receipt.get("operation"))
                || !payloadFingerprint.equals(receipt.get("payload_sha256"))
        ) {
            throw new JSONException("Original request mismatch");
        }
        for (String key : new String[]{
                "original_rules_changed",
                "automatic_settlement_performed",
                "automatic_claim_performed",
                "bank_receipt_verified",
        }) {
            // Each flag must be present and false; a missing key throws from get.
            if (receipt.get(key) != Boolean.FALSE) {
                throw new JSONException("Unexpected original side effect");
            }
        }
        String outcome = receipt.getString("execution_outcome");
        JSONObject result = receipt.getJSONObject("original_result");
        if (outcome.equals("rejected")) {
            // opt yields null for a missing ok, which fails just as true does.
            if (result.opt("ok") != Boolean.FALSE) {
                throw new JSONException("Original rejection");
            }
            return;
        }
        if (!outcome.equals("committed")) {
            throw new JSONException("Original terminal proof");
        }
        String identifier;
        if (operation.startsWith("ua_") || operation.equals("mining_activation")) {
            if (result.opt("ok") != Boolean.TRUE) {
                throw new JSONException("Original success");
            }
            // ua_activation reads activation_id and ua_deposit reads entry_id; any other ua_
            // operation, and mining_activation, reads mining_activation_id.
            identifier = operation.equals("ua_activation")
                    ? "activation_id"
                    : operation.equals("ua_deposit") ? "entry_id" : "mining_activation_id";
        } else if (operation.equals("voucher_publish")) {
            identifier = "trade_id";
        } else if (operation.equals("voucher_cancel")) {
            // Cancellation is proved by cancelled alone, and no identifier is checked.
            if (result.opt("cancelled") != Boolean.TRUE) {
                throw new JSONException("Original cancellation");
            }
            return;
        } else {
            throw new JSONException("Original operation");
        }
        positive(result.get(identifier));
    }

    /**
     * Only an Integer or Long above zero passes: 7.0 or "7" fail on type and 0 fails on value. The
     * cast runs only after the type test.
     */
    private static void positive(Object value) throws Exception {
        if (
                !(value instanceof Integer) && !(value instanceof Long)
                        || ((Number) value).longValue() <= 0
        ) {
            throw new JSONException("Original identifier");
        }
    }
}
