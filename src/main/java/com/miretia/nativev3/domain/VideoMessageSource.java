package com.miretia.nativev3.domain;

import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;

/** A validated video message source and its proof against a later message row; shaped like ImageMessageSource. */
public final class VideoMessageSource {
    /** 50 × 1024 × 1024 bytes, the ranged player's limit. */
    public static final int MAX_BYTES = 50 * 1024 * 1024;

    public final String owner, conversation, target, id, sender, receiver;
    public final String url, size, createdAt, revision, rawType, contentSha;
    public final int expectedBytes, duration;
    public final long generation;

    private VideoMessageSource(String owner, long generation, String conversation, String target,
            String id, String sender, String receiver, String url, int duration, String size,
            String createdAt, String revision, String rawType, String contentSha) {
        this.owner = owner; this.generation = generation; this.conversation = conversation;
        this.target = target; this.id = id; this.sender = sender; this.receiver = receiver;
        this.url = url; this.duration = duration; this.size = size; this.createdAt = createdAt;
        this.revision = revision; this.rawType = rawType; this.contentSha = contentSha;
        // size is capped at MAX_BYTES below, so parseInt cannot overflow; "0" means no declared length.
        this.expectedBytes = Integer.parseInt(size);
    }

    /** Accepts 1..2147483647 with no leading zero. */
    private static void uid(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,9}") || Long.parseLong(value) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Original UID invalid");
        }
    }

    /** Select an original video message; raw type, content hash and a static upload URL are all required. */
    public static VideoMessageSource select(String owner, long generation, String conversation,
            String target, String id, String sender, String receiver, String type, String url,
            int duration, String size, String visibility, String createdAt, String revision,
            String rawType, String contentSha) {
        uid(owner); uid(target); uid(sender);
        if (id == null || !id.matches("[1-9][0-9]{0,19}") || new BigInteger(id).compareTo(new BigInteger("18446744073709551615")) > 0) {
            throw new IllegalArgumentException("Original message ID invalid");
        }
        if (generation < 1L || !"video".equals(type) || rawType == null || rawType.length() > 32
                || !rawType.toLowerCase(Locale.ROOT).equals(type) || !"normal".equals(visibility)
                || duration < 0 || size == null || !size.matches("0|[1-9][0-9]{0,8}")
                || Long.parseLong(size) > MAX_BYTES || createdAt == null || createdAt.isEmpty()
                || revision == null || !revision.matches("[a-f0-9]{64}")
                || contentSha == null || !contentSha.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Original video proof required");
        }
        // In a private chat the pair must be exactly owner→target or target→owner; a group video has receiver "0".
        if ("private".equals(conversation)) {
            uid(receiver);
            if (owner.equals(target) || (!sender.equals(owner) || !receiver.equals(target))
                    && (!sender.equals(target) || !receiver.equals(owner))) {
                throw new IllegalArgumentException("Private video pair changed");
            }
        } else if (!"group".equals(conversation) || !"0".equals(receiver)) {
            throw new IllegalArgumentException("Group video scope invalid");
        }
        try {
            URI parsed = URI.create(url);
            // Only https to the media host, with no user info, port, query or fragment, and a path
            // the ASCII round trip leaves unchanged.
            if (url.length() > 600 || !"https".equals(parsed.getScheme())
                    || !"media.sample-host.example".equals(parsed.getHost())
                    || parsed.getRawUserInfo() != null || parsed.getPort() != -1
                    || parsed.getRawQuery() != null || parsed.getRawFragment() != null
                    || !parsed.getRawPath().matches("/uploads/(?:[A-Za-z0-9_-]{1,80}/){0,4}[A-Za-z0-9_-]{1,160}\\.(mp4|mov|webm)")
                    || !parsed.toASCIIString().equals(url)) {
                throw new IllegalArgumentException();
            }
        } catch (Exception denied) {
            throw new IllegalArgumentException("Original video URL outside static origin");
        }
        return new VideoMessageSource(owner, generation, conversation, target, id, sender, receiver,
                url, duration, size, createdAt, revision, rawType, contentSha);
    }

    public boolean current(String currentOwner, long currentGeneration) {
        return owner.equals(currentOwner) && generation == currentGeneration;
    }

    public enum Proof { EXACT, NOT_VISIBLE, RECALLED, UNVERIFIED }

    public Proof proof(String currentOwner, long currentGeneration, String state,
            String rowRevision, String rowId, String rowSender, String rowReceiver, String rowType,
            String rowVisibility, int rowDuration, String rowSize, String rowCreatedAt, String rowSha) {
        // A stale owner or generation, or another revision or id, is never proof.
        if (!current(currentOwner, currentGeneration) || !revision.equals(rowRevision) || !id.equals(rowId)) {
            return Proof.UNVERIFIED;
        }
        if ("not_visible".equals(state)) return Proof.NOT_VISIBLE;
        if ("recalled".equals(state)) return Proof.RECALLED;
        return "visible".equals(state) && sender.equals(rowSender) && receiver.equals(rowReceiver)
                && rawType.equals(rowType) && "normal".equals(rowVisibility) && duration == rowDuration
                && size.equals(rowSize) && createdAt.equals(rowCreatedAt) && contentSha.equals(rowSha)
                ? Proof.EXACT : Proof.UNVERIFIED;
    }
}
