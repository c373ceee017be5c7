/*
 * Checks owner and conversation identifiers and builds the per-owner cache key names from them. It
 * also decides whether a given key belongs to exactly one owner. owner() and conversation() throw
 * on anything outside the accepted shape, so the key builders never return a key for an invalid
 * id.
 */
package com.miretia.nativev3.migration;

import java.math.BigInteger;

/** Exact original cache namespace for one already verified owner. */
public final class LegacyCacheScope {
    private LegacyCacheScope() {
    }

    public static String owner(String ownerId) {
        // Accepts 1 to 10 digits with no leading zero, then caps the value at Integer.MAX_VALUE
        // through BigInteger, so a ten-digit value such as 9999999999 is rejected without
        // overflowing.
        if (ownerId == null || !ownerId.matches("[1-9][0-9]{0,9}")
                || new BigInteger(ownerId).compareTo(BigInteger.valueOf(2147483647L)) > 0) {
            throw new IllegalArgumentException("Original owner outside proven schema");
        }
        return ownerId;
    }

    public static String conversation(String id) {
        if (id == null || !id.matches("[pg]_[1-9][0-9]{0,9}")) {
            throw new IllegalArgumentException("Original conversation invalid");
        }
        // Skips the two-character p_ or g_ tag and reruns the owner check on the digits, so
        // p_2147483648 fails even though its shape matches.
        owner(id.substring(2));
        return id;
    }

    public static String sessions(String owner) {
        return "miretia_newim_clean_sessions_v5_" + owner(owner);
    }

    public static String fast(String owner) {
        return "miretia_newim_fast_sessions_v5_" + owner(owner);
    }

    public static String hidden(String owner) {
        return "miretia_newim_clean_hidden_v5_" + owner(owner);
    }

    public static String messages(String owner, String conversation) {
        return "miretia_newim_clean_messages_v5_" + owner(owner) + "_" + conversation(conversation);
    }

    public static boolean allowed(String owner, String key) {
        owner(owner);
        if (key == null) {
            return false;
        }
        if (key.equals(sessions(owner)) || key.equals(fast(owner)) || key.equals(hidden(owner))) {
            return true;
        }
        // Message keys end in a conversation id, so they are matched by prefix and the remainder
        // must itself be a valid conversation. For owner 7, ..._7_g_12 is allowed and ..._7_x_1 is
        // not.
        String prefix = "miretia_newim_clean_messages_v5_" + owner + "_";
        if (!key.startsWith(prefix)) {
            return false;
        }
        try {
            conversation(key.substring(prefix.length()));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
