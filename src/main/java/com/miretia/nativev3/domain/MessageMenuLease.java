/*
 * Holds the context in which a message menu was shown, together with a SHA-256 digest of a
 * fingerprint string, and later checks whether an action still applies to that same menu. accepts
 * requires the lease to be open, the view to be mounted, visible, not dismissing and bound, and
 * every context field plus the fingerprint to match. close marks the lease used and zeroes the
 * digest. accepts does not close the lease by itself.
 */
package com.miretia.nativev3.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** In-memory, one-shot authority for one presented message menu. */
public final class MessageMenuLease {
    public final String owner, conversation, target, id;
    public final long epoch;
    public final int generation;
    private final byte[] digest;
    private boolean closed;

    public MessageMenuLease(String owner, long epoch, int generation, String id,
            String conversation, String target, String fingerprint) {
        // generation is not range-checked here, while epoch must be at least 1.
        if (owner == null || epoch < 1L || id == null
                || conversation == null || target == null || fingerprint == null) {
            throw new IllegalArgumentException("Missing menu selection");
        }
        this.owner = owner;
        this.epoch = epoch;
        this.generation = generation;
        this.id = id;
        this.conversation = conversation;
        this.target = target;
        this.digest = hash(fingerprint);
    }

    public boolean accepts(String currentOwner, long currentEpoch, int currentGeneration,
            String currentConversation, String currentTarget, String currentId,
            String fingerprint, boolean mounted, boolean visible, boolean dismissing,
            boolean bindingCurrent) {
        // The cheap field checks come first, and the fingerprint is hashed only if all of them
        // pass.
        if (closed || !mounted || !visible || dismissing || !bindingCurrent
                || !owner.equals(currentOwner) || epoch != currentEpoch
                || generation != currentGeneration
                || !conversation.equals(currentConversation) || !target.equals(currentTarget)
                || !id.equals(currentId) || fingerprint == null) return false;
        byte[] candidate = hash(fingerprint);
        try {
            // MessageDigest.isEqual compares the two digests without stopping at the first
            // differing byte.
            return MessageDigest.isEqual(digest, candidate);
        } finally {
            Arrays.fill(candidate, (byte) 0);
        }
    }

    public void close() {
        // After close, accepts returns false for any arguments, because closed is checked first.
        closed = true;
        Arrays.fill(digest, (byte) 0);
    }

    public boolean closed() { return closed; }

    /**
     * The input bytes are zeroed after hashing, and a missing SHA-256 provider becomes
     * IllegalStateException.
     */
    private static byte[] hash(String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception unavailable) {
            throw new IllegalStateException("Menu digest unavailable");
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }
}
