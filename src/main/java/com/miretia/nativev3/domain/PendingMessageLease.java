/*
 * Binds one pending outgoing message to its owner, epoch, generation, conversation, target, key,
 * state and remote id, plus a SHA-256 digest of its body. The constructor validates and stores
 * these values. accepts reports whether a later set of values describes the same message with the
 * same body. close zeroes the digest, and accepts returns false from then on.
 */
package com.miretia.nativev3.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** Capability for one pending message, bound to its owner, scope and body digest. */
public final class PendingMessageLease {
    /**
     * Once set, closed is never cleared.
     */
    private boolean closed;
    public final String owner, conversation, target, key, state, remoteId;
    public final long epoch;
    public final int generation;
    private final byte[] bodyDigest;

    public PendingMessageLease(String owner, long epoch, int generation, String conversation,
                               String target, String key, String body, String state,
                               String remoteId) {
        // generation is not range-checked. epoch must be at least 1, and state must be one of the
        // five states that pending allows.
        if (owner == null || epoch < 1 || conversation == null || target == null
                || key == null || body == null || remoteId == null || !pending(state)) {
            throw new IllegalArgumentException("Pending selection incomplete");
        }
        this.owner = owner;
        this.epoch = epoch;
        this.generation = generation;
        this.conversation = conversation;
        this.target = target;
        this.key = key;
        this.state = state;
        this.remoteId = remoteId;
        bodyDigest = hash(body);
    }

    public boolean accepts(String owner, long epoch, int generation, String conversation,
                           String target, String key, String body, String state,
                           String remoteId, boolean current) {
        // A closed lease, a non-current caller, or any differing field returns false before the
        // body is hashed.
        if (closed || !current || !this.owner.equals(owner) || this.epoch != epoch
                || this.generation != generation || !this.conversation.equals(conversation)
                || !this.target.equals(target) || !this.key.equals(key)
                || !this.state.equals(state) || !this.remoteId.equals(remoteId)
                || body == null || !pending(state)) return false;
        byte[] digest = hash(body);
        try {
            // The stored and fresh digests are compared with MessageDigest.isEqual, and the fresh
            // digest is zeroed afterwards.
            return MessageDigest.isEqual(bodyDigest, digest);
        } finally {
            Arrays.fill(digest, (byte) 0);
        }
    }

    public void close() {
        closed = true;
        // After close the stored digest is all zeros. accepts never reaches the comparison because
        // it checks closed first.
        Arrays.fill(bodyDigest, (byte) 0);
    }

    public boolean closed() { return closed; }

    private static boolean pending(String state) {
        return "queued".equals(state) || "sending".equals(state) || "unknown".equals(state)
                || "accepted".equals(state) || "rejected".equals(state);
    }

    /**
     * Digest failures surface as IllegalStateException, and the UTF-8 copy is always zeroed.
     */
    private static byte[] hash(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception error) {
            throw new IllegalStateException("Pending digest unavailable");
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
