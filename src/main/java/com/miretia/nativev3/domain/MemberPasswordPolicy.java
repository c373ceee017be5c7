/*
 * Static checks for member password changes: which target ids count as operators, which ids are
 * valid non-operator targets, and whether a password's UTF-8 length fits.
 */
package com.miretia.nativev3.domain;

import java.nio.charset.StandardCharsets;

/** Predicates for member password targets and values. */
public final class MemberPasswordPolicy {
    private MemberPasswordPolicy() {}
    public static boolean operator(String target) { return "2".equals(target) || "3".equals(target); }
    public static boolean target(String target) {
        return target != null && target.matches("[1-9][0-9]{0,9}")
                && Long.parseLong(target) <= 2147483647L && !operator(target);
    }
    public static boolean password(String value) {
        if (value == null) return false;
        // This counts UTF-8 bytes rather than characters, so two 3-byte characters make 6 and
        // pass.
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        return length >= 6 && length <= 128;
    }
}
