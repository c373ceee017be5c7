/*
 * Keeps at most one in-flight legacy rights operation marker per uid in a SupportTextDraftStore,
 * and blocks a new operation while one is pending. There are two marker shapes. begin writes a
 * four-field marker, which archive or endUnknownAfterUserReview clear. beginV5 writes a
 * seven-field marker, which only resolveReceipt clears, after it validates and saves a receipt.
 * Every method locks on the class object, so all instances share one lock. Every write and clear
 * is checked by loading again.
 */
package com.miretia.nativev3.rights;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.UUID;

import org.json.JSONObject;

public final class LegacyRightsOperationStore {
    private final SupportTextDraftStore store;
    private final Context context;
    private final String uid;

    /**
     * The application context is kept for the receipt stores that resolveReceipt creates later.
     */
    public LegacyRightsOperationStore(Context context, String uid) {
        this.uid = uid; this.context = context.getApplicationContext();
        store = new SupportTextDraftStore(context, uid, "original_legacy_rights_operation");
    }

    /**
     * Returns an empty object when nothing is stored. Otherwise it throws unless there are 4 or 7
     * fields, the owner and state match, request_marker is 32 lowercase hex characters, the
     * operation is valid, and any 7-field marker carries the v5 schema.
     */
    public JSONObject pending() throws Exception {
        // The other methods call this while they already hold the same monitor; Java monitors are
        // reentrant, so this does not deadlock.
        synchronized (LegacyRightsOperationStore.class) {
            JSONObject marker = store.load();
            if (marker.length() > 0) {
                if (marker.length() != 4 && marker.length() != 7 ||
                        !uid.equals(marker.getString("owner_uid")) ||
                        !"result_unknown".equals(marker.getString("state")) ||
                        !marker.getString("request_marker").matches("[a-f0-9]{32}")) {
                    throw new IllegalStateException("Original marker");
                }
                LegacyRightsOperationContract.operation(marker.getString("operation"));
                if (isV5(marker)) {
                    // The key must be rebuilt exactly from the uid and the marker. Example: uid
                    // "42" and marker "ab…" give "lf5-42-ab…".
                    if (!marker.getString("client_request_id").equals(
                            "lf5-" + uid + "-" + marker.getString("request_marker"))) {
                        throw new IllegalStateException("Original key mismatch");
                    }
                    // Mining markers carry an empty amount; the others carry a valid money string.
                    if (!"mining_activation".equals(marker.getString("operation"))) {
                        LegacyRightsOperationContract.money(marker.getString("amount"));
                    } else if (!marker.getString("amount").isEmpty()) {
                        throw new IllegalStateException("Original mining fields");
                    }
                } else if (marker.length() != 4) {
                    throw new IllegalStateException("Original marker schema");
                }
            }
            return marker;
        }
    }

    public void begin(String operation) throws Exception {
        synchronized (LegacyRightsOperationStore.class) {
            if (pending().length() > 0) throw new IllegalStateException("Original pending operation");
            JSONObject marker = new JSONObject().put("owner_uid", uid)
                    .put("operation", LegacyRightsOperationContract.operation(operation))
                    .put("state", "result_unknown")
                    .put("request_marker", UUID.randomUUID().toString().replace("-", ""));
            store.save(marker);
            if (!marker.toString().equals(store.load().toString())) {
                throw new IllegalStateException("Original marker not durable");
            }
        }
    }

    /**
     * Returns false and leaves the marker in place when there is none, the caller's copy differs,
     * it is a v5 marker, or the quote does not yet show the operation as completed.
     */
    public boolean archive(JSONObject marker, LegacyRightsOperationContract.Quote quote)
            throws Exception {
        synchronized (LegacyRightsOperationStore.class) {
            JSONObject current = pending();
            if (current.length() == 0 || !current.toString().equals(marker.toString()) ||
                    isV5(current) ||
                    !quote.completed(current.getString("operation"))) return false;
            store.clear();
            if (store.load().length() > 0) throw new IllegalStateException("Original archive not durable");
            return true;
        }
    }

    /**
     * Clears a matching non-v5 marker without any completion check, and throws if the stored
     * marker differs from the caller's copy.
     */
    public void endUnknownAfterUserReview(JSONObject marker) throws Exception {
        synchronized (LegacyRightsOperationStore.class) {
            JSONObject current = pending();
            if (current.length() == 0 || isV5(current) ||
                    !current.toString().equals(marker.toString())) {
                throw new IllegalStateException("Original marker changed");
            }
            store.clear();
            if (store.load().length() > 0) throw new IllegalStateException("Original marker not cleared");
        }
    }

    /**
     * A marker is v5 only if its schema field equals this exact text; a missing field reads as
     * empty and is not v5.
     */
    public static boolean isV5(JSONObject marker) {
        return "miretia-original-financial-local-v5".equals(marker.optString("schema"));
    }

    public void beginV5(String operation, String amount) throws Exception {
        synchronized (LegacyRightsOperationStore.class) {
            if (pending().length() > 0) throw new IllegalStateException("Original pending operation");
            LegacyRightsOperationContract.operation(operation);
            // These are the same amount rules that pending applies, so the marker saved below can
            // pass them.
            if (!"mining_activation".equals(operation)) {
                LegacyRightsOperationContract.money(amount);
            } else if (!amount.isEmpty()) {
                throw new IllegalArgumentException("Original mining fields");
            }
            String marker = UUID.randomUUID().toString().replace("-", "");
            JSONObject value = new JSONObject().put("owner_uid", uid)
                    .put("operation", operation).put("state", "result_unknown")
                    .put("request_marker", marker)
                    .put("schema", "miretia-original-financial-local-v5")
                    .put("client_request_id", "lf5-" + uid + "-" + marker)
                    .put("amount", amount);
            store.save(value);
            // The read-back goes through pending, so the saved marker must also pass every schema
            // check.
            if (!value.toString().equals(pending().toString())) {
                throw new IllegalStateException("Original request not durable");
            }
        }
    }

    /**
     * The receipt must validate, be saved under a name built from request_marker and read back
     * equal before the pending marker is cleared. A failure at any step throws and leaves the
     * marker in place.
     */
    public void resolveReceipt(JSONObject marker, JSONObject receipt) throws Exception {
        synchronized (LegacyRightsOperationStore.class) {
            JSONObject current = pending();
            if (!isV5(current) || !current.toString().equals(marker.toString())) {
                throw new IllegalStateException("Original request changed");
            }
            String requestKey = current.getString("client_request_id");
            String operation = current.getString("operation");
            OriginalFinancialReceipt.validate(receipt, uid, requestKey, operation,
                    OriginalFinancialReceipt.fingerprint(uid, operation,
                            current.getString("amount"), "", ""));
            SupportTextDraftStore receiptStore = new SupportTextDraftStore(context, uid,
                    "financial_v5_receipt_" + current.getString("request_marker"));
            receiptStore.save(receipt);
            if (!receipt.toString().equals(receiptStore.load().toString())) {
                throw new IllegalStateException("Original receipt not durable");
            }
            store.clear();
            if (store.load().length() != 0) {
                throw new IllegalStateException("Original pending clear unknown");
            }
        }
    }
}
