/*
 * Validates the fields of an image message into an immutable record and later checks a fresh
 * message row against it. select accepts only a normal image in a private or group conversation
 * whose URL is a hashed community upload on one fixed HTTPS host. selectOriginal accepts any
 * static upload file but requires the raw type and a content hash. Both throw
 * IllegalArgumentException on bad input before constructing anything. The record then supplies a
 * cache key, a MIME type, an owner and generation check, and a proof verdict that compares a later
 * row field by field.
 */
package com.miretia.nativev3.domain;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** A validated image message source and its proof against a later message row. */
public final class ImageMessageSource {
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    public final String owner, conversation, target, id, sender, receiver;
    public final String url, thumb, size, createdAt, revision, extension;
    /**
     * rawType is "image" from select and the caller's raw type from selectOriginal. contentSha is
     * the hash of the URL from select and the caller's hash from selectOriginal.
     */
    public final String rawType, contentSha;
    /**
     * duration is always 0 for records built by select.
     */
    public final int expectedBytes, duration;
    public final long generation;

    private ImageMessageSource(String owner, long generation, String conversation,
            String target, String id, String sender, String receiver, String url,
            String thumb, String size, String createdAt, String revision,
            String extension, String sourceType, String contentSha,
            int duration) {
        this.owner = owner;
        this.generation = generation;
        this.conversation = conversation;
        this.duration = duration;
        this.target = target;
        this.id = id;
        this.sender = sender;
        this.receiver = receiver;
        this.url = url;
        this.thumb = thumb;
        this.size = size;
        this.createdAt = createdAt;
        this.revision = revision;
        this.extension = extension;
        // Both factories limit size to at most eight digits and at most MAX_BYTES before this
        // runs, so parseInt cannot overflow.
        this.expectedBytes = Integer.parseInt(size);
        this.contentSha = contentSha;
        this.rawType = sourceType;
    }

    private static String uid(String value) {
        // Accepts 1 to 2147483647 without leading zeros. "42" passes, while "042", "0" and
        // "2147483648" throw.
        if (value == null || !value.matches("[1-9][0-9]{0,9}")
                || Long.parseLong(value) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Original UID invalid");
        }
        return value;
    }

    private static String uint64(String value) {
        final BigInteger max =
                new BigInteger("18446744073709551615");
        // Accepts up to 20 digits with no leading zero, capped at 2^64−1. BigInteger handles
        // values above the signed long range.
        if (value == null || !value.matches("[1-9][0-9]{0,19}")
                || new BigInteger(value).compareTo(max) > 0) {
            throw new IllegalArgumentException("Original message ID invalid");
        }
        return value;
    }

    /** Select only a current normal image stored under the community upload path. */
    public static ImageMessageSource select(String owner, long generation,
            String conversation, String target, String id, String sender, String receiver,
            String type, String url, String thumb, int duration, String size,
            String visibility, String createdAt, String revision) {
        uid(owner);
        uid(target);
        uid(sender);
        uint64(id);
        // select requires a zero duration and a positive size. A size of 0 is rejected here but is
        // accepted by selectOriginal.
        if (generation < 1L || !"image".equals(type)
                || !"normal".equals(visibility)
                || duration != 0 || size == null
                || !size.matches("[1-9][0-9]{0,7}")
                || Long.parseLong(size) > MAX_BYTES
                || createdAt == null || createdAt.isEmpty()
                || revision == null || !revision.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Image scope not confirmed");
        }
        // In a private chat the pair must run owner to target or target to owner, and a chat with
        // oneself is refused. Example: with owner 5 and target 9, only sender 5 with receiver 9,
        // or sender 9 with receiver 5, passes.
        if ("private".equals(conversation)) {
            uid(receiver);
            if (owner.equals(target)
                    || (!sender.equals(owner) || !receiver.equals(target))
                    && (!sender.equals(target) || !receiver.equals(owner))) {
                throw new IllegalArgumentException("Private message pair mismatch");
            }
        } else if ("group".equals(conversation)) {
            // A group receiver may be "0" or an unsigned 64-bit id.
            if (!"0".equals(receiver)) uint64(receiver);
        } else {
            throw new IllegalArgumentException("Original group scope invalid");
        }
        String extension;
        try {
            URI parsed = URI.create(url);
            String path = parsed.getRawPath();
            // The URL must be plain https on the one host with no credentials, port, query or
            // fragment. Its path must be a cv3_ file named by 64 hex digits.
            if (!"https".equals(parsed.getScheme())
                    || !"media.sample-host.example".equals(parsed.getHost())
                    || parsed.getRawUserInfo() != null
                    || parsed.getPort() != -1 || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null
                    || !path.matches("/uploads/community/cv3_[a-f0-9]{64}\\.(png|jpg|webp)")) {
                throw new IllegalArgumentException();
            }
            // The extension is the text after the last dot, which the pattern limits to png, jpg
            // or webp.
            extension = path.substring(path.lastIndexOf('.') + 1);
        } catch (Exception denied) {
            throw new IllegalArgumentException("Image URL outside reviewed direct origin");
        }
        // For select, the content hash is the SHA-256 of the URL text itself.
        return new ImageMessageSource(owner, generation, conversation, target, id,
                sender, receiver, url, thumb, size, createdAt, revision, extension,
                "image", sha(url), 0);
    }

    /** Select an original image message; its raw type, content hash and a
     *  static upload URL are all required. */
    public static ImageMessageSource selectOriginal(String owner,
            long generation, String conversation, String target, String id,
            String sender, String receiver, String type, String url,
            String thumb, int duration, String size, String visibility,
            String createdAt, String revision, String rawType,
            String contentSha) {
        uid(owner);
        uid(target);
        uid(sender);
        uint64(id);
        // rawType must equal "image" ignoring case and be at most 32 characters long. Here size
        // may be 0, which ImageMessageBytes.readOriginal treats as an undeclared length.
        if (generation < 1L || !"image".equals(type)
                || rawType == null || !rawType.toLowerCase(Locale.ROOT)
                        .equals(type) || rawType.length() > 32 || !"normal".equals(visibility)
                || duration < 0
                || size == null || !size.matches("0|[1-9][0-9]{0,7}")
                || Long.parseLong(size) > MAX_BYTES
                || createdAt == null || createdAt.isEmpty()
                || revision == null || !revision.matches("[a-f0-9]{64}")
                || contentSha == null
                || !contentSha.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Original image proof required");
        }
        if ("private".equals(conversation)) {
            uid(receiver);
            if (owner.equals(target)
                    || (!sender.equals(owner) || !receiver.equals(target))
                    && (!sender.equals(target) || !receiver.equals(owner))) {
                throw new IllegalArgumentException("Private image pair changed");
            }
        } else if (!"group".equals(conversation) || !"0".equals(receiver)) {
            throw new IllegalArgumentException("Group image scope invalid");
        }
        String extension;
        try {
            URI parsed = URI.create(url);
            String path = parsed.getRawPath();
            // Up to four directory segments are allowed under /uploads/. The final check rejects
            // any URL whose ASCII form differs from the text given, such as one containing
            // non-ASCII characters.
            if (url.length() > 600 || !"https".equals(parsed.getScheme())
                    || !"media.sample-host.example".equals(parsed.getHost())
                    || parsed.getRawUserInfo() != null
                    || parsed.getPort() != -1 || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null
                    || !path.matches("/uploads/(?:[A-Za-z0-9_-]{1,80}/){0,4}"
                            + "[A-Za-z0-9_-]{1,160}\\.(png|jpg|jpeg|webp|gif)")
                    || !parsed.toASCIIString().equals(url)) {
                throw new IllegalArgumentException();
            }
            extension = path.substring(path.lastIndexOf('.') + 1);
        } catch (Exception denied) {
            throw new IllegalArgumentException("Original image URL outside static origin");
        }
        return new ImageMessageSource(owner, generation, conversation, target, id,
                sender, receiver, url, thumb, size, createdAt, revision, extension,
                rawType, contentSha, duration);
    }

    public String cacheIdentity() {
        // The key joins the visible scope with a hash of the content fields, so a change in any of
        // those fields yields a new key.
        return conversation + ":" + target + ":" + id + ":"
                + sha(sender + "|" + receiver + "|" + rawType + "|" + contentSha
                        + "|" + url + "|" + size + "|" + duration + "|" + createdAt);
    }

    public boolean current(String currentOwner, long currentGeneration) {
        // A change of owner or generation makes the record stale, and proof then returns
        // UNVERIFIED.
        return owner.equals(currentOwner) && generation == currentGeneration;
    }

    public String mime() {
        // jpg and jpeg map to image/jpeg, while png, webp and gif map to image/ followed by the
        // extension.
        return extension.equals("jpg") || extension.equals("jpeg")
                ? "image/jpeg" : "image/" + extension;
    }

    public enum Proof { EXACT, NOT_VISIBLE, RECALLED, UNVERIFIED }

    public Proof proof(String currentOwner, long currentGeneration, String state,
            String rowRevision, String rowId, String rowSender,
            String rowReceiver, String rowType, String rowVisibility,
            int rowDuration, String rowSize, String rowCreatedAt,
            String rowSha) {
        // If the owner, generation, revision or id does not match, the result is UNVERIFIED before
        // state is examined. Only after these match can not_visible and recalled be reported, and
        // EXACT requires every stored field to equal the row's value.
        if (!current(currentOwner, currentGeneration)
                || !revision.equals(rowRevision) || !id.equals(rowId)) {
            return Proof.UNVERIFIED;
        }
        if ("not_visible".equals(state)) return Proof.NOT_VISIBLE;
        if ("recalled".equals(state)) return Proof.RECALLED;
        return "visible".equals(state) && sender.equals(rowSender)
                && receiver.equals(rowReceiver) && rawType.equals(rowType)
                && "normal".equals(rowVisibility) && duration == rowDuration
                && size.equals(rowSize) && createdAt.equals(rowCreatedAt)
                && contentSha.equals(rowSha)
                ? Proof.EXACT : Proof.UNVERIFIED;
    }

    /**
     * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex characters. A null value also ends
     * as IllegalArgumentException.
     */
    public static String sha(String value) {
        try {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            try {
                StringBuilder result = new StringBuilder();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
                for (byte octet : digest) {
                    result.append(String.format(Locale.ROOT, "%02x", octet & 255));
                }
                return result.toString();
            } finally {
                Arrays.fill(data, (byte) 0);
            }
        } catch (Exception unavailable) {
            throw new IllegalArgumentException("Digest unavailable");
        }
    }
}
