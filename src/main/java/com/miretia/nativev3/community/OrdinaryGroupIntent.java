/*
 * Builds an immutable, validated record of one group create or rename request, plus a SHA-256 hash
 * over its payload fields. The journal and protocol treat two records as the same request when
 * uid, key and that hash agree. The constructor validates the fields for each operation,
 * normalizes the name through normalizeName, then hashes a length-prefixed encoding of the fields.
 * Static helpers hash a name as canonical JSON, for comparison with receipts, and check positive
 * 64-bit decimal record ids.
 */
package com.miretia.nativev3.community;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class OrdinaryGroupIntent {
    public final String uid;
    public final String key;
    public final String epoch;
    public final String operation;
    public final String group;
    public final String name;
    public final String expectedNameHash;
    public final List<String> members;
    public final String payloadHash;

    public OrdinaryGroupIntent(String uid, String epoch, String key, String operation,
            String group, String name, String expectedHash, List<String> members) {
        this.uid = GroupIntent.id(uid);
        // The key must be "gop_" followed by exactly 32 lowercase hex digits, and the epoch must
        // be non-empty. The epoch is kept for current() but is not part of the payload hash.
        if (epoch == null || epoch.isEmpty() || key == null || !key.matches("gop_[a-f0-9]{32}"))
            throw new IllegalArgumentException("\u8bf7\u4fdd\u7559\u539f\u7fa4\u64cd\u4f5c\u7f16\u53f7");
        this.epoch = epoch;
        this.key = key;
        this.operation = operation;
        // The name is normalized before the operation is checked, and only create accepts a name
        // that is empty after trimming.
        this.name = normalizeName(name, "create".equals(operation));
        if ("create".equals(operation)) {
            this.group = "0";
            this.expectedNameHash = "";
            // A create carries no group (null or "0") and no expected hash, and it needs between 1
            // and 100 members.
            if ((group != null && !group.equals("0")) || (expectedHash != null && !expectedHash.isEmpty())
                    || members == null || members.isEmpty() || members.size() > 100)
                throw new IllegalArgumentException("\u8bf7\u6838\u5bf9\u6240\u9009\u597d\u53cb");
            // Members are kept in ascending numeric order.
            TreeSet<String> sorted = new TreeSet<>((first, second) -> Long.compare(Long.parseLong(first), Long.parseLong(second)));
            // The comparator parses each member as a long, so duplicates are found numerically.
            // For ["30","4","30"] the third add returns false and the constructor throws, while
            // ["30","4"] is stored as ["4","30"].
            for (String item : members)
                if (GroupIntent.id(item).equals(uid) || !sorted.add(item))
                    throw new IllegalArgumentException("\u4e0d\u80fd\u91cd\u590d\u9009\u62e9\u6216\u9009\u62e9\u672c\u4eba");
            this.members = Collections.unmodifiableList(new ArrayList<>(sorted));
        } else if ("rename".equals(operation)) {
            // A rename needs a 64-digit lowercase hex hash of the current name and must not list
            // any members, so its member list is stored empty.
            this.group = GroupIntent.id(group);
            if (expectedHash == null || !expectedHash.matches("[a-f0-9]{64}")
                    || (members != null && !members.isEmpty()))
                throw new IllegalArgumentException("\u8bf7\u91cd\u65b0\u6838\u5bf9\u539f\u7fa4\u540d\u79f0");
            this.expectedNameHash = expectedHash;
            this.members = Collections.emptyList();
        } else throw new IllegalArgumentException("\u7fa4\u64cd\u4f5c\u65e0\u6548");
        // Length-prefixed encoding of every payload field before hashing.
        List<String> fields = new ArrayList<>(Arrays.asList(operation, this.group, this.name,
                this.expectedNameHash));
        fields.addAll(this.members);
        StringBuilder encoded = new StringBuilder();
        for (String field : fields) {
            // Each field becomes its UTF-8 byte length, a colon and the text, which keeps field
            // boundaries unambiguous. For example, operation "rename" gives "6:rename", a name
            // "a:b" gives "3:a:b", and the empty expected hash of a create gives "0:".
            encoded.append(field.getBytes(StandardCharsets.UTF_8).length).append(':').append(field);
        }
        this.payloadHash = sha(encoded.toString());
    }

    /**
     * Rejects null, more than 4096 UTF-8 bytes, C0 control characters, DEL and unpaired
     * surrogates, then trims the value and cuts it to 80 code points.
     */
    public static String normalizeName(String raw, boolean createAllowsEmpty) {
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > 4096)
            throw new IllegalArgumentException("\u7fa4\u540d\u79f0\u683c\u5f0f\u65e0\u6548");
        for (int index = 0; index < raw.length(); index++) {
            char current = raw.charAt(index);
            if (current < 0x20 || current == 0x7f || Character.isLowSurrogate(current)
                    || (Character.isHighSurrogate(current)
                    && !(index + 1 < raw.length() && Character.isLowSurrogate(raw.charAt(index + 1)))))
                throw new IllegalArgumentException("\u7fa4\u540d\u79f0\u683c\u5f0f\u65e0\u6548");
            // Skips the low half of a valid pair, so the next iteration does not reject it as a
            // lone low surrogate.
            if (Character.isHighSurrogate(current)) index++;
        }
        String value = raw.trim();
        // Truncation counts code points, so a surrogate pair is never split; a name of 100 emoji
        // keeps the first 80, which is 160 chars.
        if (value.codePointCount(0, value.length()) > 80)
            value = value.substring(0, value.offsetByCodePoints(0, 80));
        // Emptiness is tested after trimming, so a name of only spaces fails for rename but
        // becomes "" for create.
        if (!createAllowsEmpty && value.isEmpty())
            throw new IllegalArgumentException("\u8bf7\u8f93\u5165\u7fa4\u540d\u79f0");
        return value;
    }

    /**
     * True only when both the owner and the epoch equal the caller's; the payload hash plays no
     * part.
     */
    public boolean current(String currentUid, String currentEpoch) {
        return uid.equals(currentUid) && epoch.equals(currentEpoch);
    }

    /**
     * A null argument, which pending returns when nothing is open, gives false, and the epoch is
     * ignored.
     */
    public boolean samePayload(OrdinaryGroupIntent other) {
        return other != null && uid.equals(other.uid) && key.equals(other.key)
                && payloadHash.equals(other.payloadHash);
    }

    /**
     * Returns 64 lowercase hex digits. Locale.ROOT keeps the formatting independent of the default
     * locale, and any digest failure surfaces as IllegalStateException.
     */
    public static String sha(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT,
                    "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Digest unavailable");
        }
    }

    /** Hashes the compact JSON object holding the one nullable name field. */
    public static String nameVersion(String value) {
        String canonical;
        if (value == null) {
            // A null name is hashed as the JSON null literal rather than as a quoted string.
            canonical = "{\"name\":null}";
        } else {
            StringBuilder escaped = new StringBuilder("{\"name\":\"");
            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                String replacement;
                switch (current) {
                    case '"': replacement = "\\\""; break;
                    case '\\': replacement = "\\\\"; break;
                    case '\b': replacement = "\\b"; break;
                    case '\f': replacement = "\\f"; break;
                    case '\n': replacement = "\\n"; break;
                    case '\r': replacement = "\\r"; break;
                    case '\t': replacement = "\\t"; break;
                    default:
                        if (current < 0x20 || current == '\u2028' || current == '\u2029')
                            replacement = String.format(Locale.ROOT, "\\u%04x", (int) current);
                        else {
                            escaped.append(current);
                            continue;
                        }
                }
                escaped.append(replacement);
            }
            canonical = escaped.append("\"}").toString();
        }
        return sha(canonical);
    }

    /**
     * Accepts decimal integers from 1 up to the unsigned 64-bit maximum, with no sign and no
     * leading zero. "0" and "01" fail the pattern, while "18446744073709551616" passes the pattern
     * but fails the BigInteger bound.
     */
    public static void positive64(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,19}")
                || new BigInteger(value).compareTo(new BigInteger("18446744073709551615")) > 0)
            throw new IllegalArgumentException("\u539f\u8bb0\u5f55\u7f16\u53f7\u65e0\u6548");
    }

    @Override
    public String toString() {
        // Returns a fixed string, so field values never appear where the object is printed.
        return "OrdinaryGroupIntent[redacted]";
    }
}
