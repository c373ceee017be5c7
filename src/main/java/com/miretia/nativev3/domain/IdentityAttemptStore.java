/*
 * Keeps a per-user, per-operation marker in a SupportTextDraftStore journal so that an identity
 * operation is not started while an earlier attempt is unresolved. begin runs before the operation
 * and refuses to start while a marker exists. pending reports whether a marker exists and
 * remembers its fingerprint. acknowledgeRead clears the marker only if its fingerprint still
 * matches the one this instance last saw. All three lock on the class, so instances for any user
 * or operation serialize against each other.
 */
package com.miretia.nativev3.domain;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/** Durable recovery marker for realname/agreement/application operations. */
public final class IdentityAttemptStore {
    private final String uid, operation;
    private final SupportTextDraftStore journal;
    /**
     * Fingerprint seen by the last pending or begin call on this instance, or empty when none was
     * seen. An instance that never saw a marker can therefore only acknowledge when none is
     * stored.
     */
    private String observed = "";

    public IdentityAttemptStore(Context context, String uid, String operation) throws Exception {
        // Only these three operation names are accepted. The name also forms the journal key, so
        // each operation has its own marker.
        if (!Arrays.asList("realname", "agreement", "application").contains(operation))
            throw new IllegalArgumentException("Original identity operation required");
        this.uid = uid;
        this.operation = operation;
        journal = new SupportTextDraftStore(context, uid, "identity_attempt_" + operation);
    }

    public boolean pending() throws Exception {
        synchronized (IdentityAttemptStore.class) {
            JSONObject value = load();
            observed = value.optString("request_fingerprint", "");
            return value.length() != 0;
        }
    }

    public void begin() throws Exception {
        synchronized (IdentityAttemptStore.class) {
            // A marker left by an earlier attempt blocks a new one until acknowledgeRead clears
            // it.
            if (load().length() != 0) throw new IOException("上次本人操作结果待核对");
            // load later accepts the stored fingerprint only as 64 lowercase hex characters.
            String fingerprint = OriginalIdentityInput.hash(
                    UUID.randomUUID().toString() + UUID.randomUUID().toString());
            JSONObject value = new JSONObject().put("owner_uid", uid).put("operation", operation)
                    .put("request_fingerprint", fingerprint).put("state", "unknown");
            journal.save(value);
            // Reading back and comparing confirms that the save took effect before the caller
            // proceeds.
            if (!value.toString().equals(load().toString()))
                throw new IOException("Identity marker durability unconfirmed");
            observed = value.getString("request_fingerprint");
        }
    }

    public void acknowledgeRead() throws Exception {
        synchronized (IdentityAttemptStore.class) {
            JSONObject current = load();
            // A mismatch means the stored marker is not the one this instance read, so it is left
            // in place.
            if (!observed.equals(current.optString("request_fingerprint", "")))
                throw new IOException("Identity marker changed after original read");
            journal.clear();
            if (load().length() != 0) throw new IOException("Identity marker clear unconfirmed");
            observed = "";
        }
    }

    private JSONObject load() throws Exception {
        JSONObject value = journal.load();
        if (value.length() == 0) return value;
        // A stored marker must have exactly the four fields written by begin, with matching owner
        // and operation. A malformed or foreign marker throws rather than being treated as absent.
        if (value.length() != 4 || !uid.equals(value.optString("owner_uid"))
                || !operation.equals(value.optString("operation"))
                || !"unknown".equals(value.optString("state"))
                || !value.optString("request_fingerprint").matches("[a-f0-9]{64}")) {
            throw new IOException("Original identity marker requires reconciliation");
        }
        return value;
    }
}
