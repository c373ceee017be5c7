/*
 * Turns a verified public-profile response into actions bound to one account. verified
 * canonicalizes the owner and both ids, requires the returned id to match the requested one, and
 * checks the display name. allows bars messaging or noting oneself. intent re-checks that the
 * current account and generation still equal the captured ones before building an Intent with a
 * derived conversation type and local scope.
 */
package com.miretia.nativev3.domain;

/** Actions allowed on a verified public-profile entry, bound to the owning account. */
public final class PublicContactActions {
    public enum Kind { PROFILE, MESSAGE, LOCAL_NOTE }
    public final String ownerUid;
    public final long ownerGeneration;
    public final String targetUid;
    public final String name;

    private PublicContactActions(String ownerUid, long ownerGeneration, String targetUid, String name) {
        this.ownerUid = ownerUid;
        this.ownerGeneration = ownerGeneration;
        this.targetUid = targetUid;
        this.name = name;
    }

    /**
     * Accepts a String, Integer or Long. Its decimal form must have 1 to 10 digits, no leading
     * zero, and be at most 2147483647. Long 3000000000 and "007" are both rejected.
     */
    public static String canonicalUid(Object value) {
        if (!(value instanceof String) && !(value instanceof Integer)
                && !(value instanceof Long)) throw new IllegalArgumentException("Identity type invalid");
        String uid = String.valueOf(value);
        if (!uid.matches("[1-9][0-9]{0,9}")
                || Long.parseLong(uid) > 2147483647L) {
            throw new IllegalArgumentException("Identity outside reviewed original UID range");
        }
        return uid;
    }

    /** Accept only a public-profile response that matches the requested UID. */
    public static PublicContactActions verified(Object owner, long ownerGeneration,
                                                Object requested, Object returned, Object rawName) {
        String ownerUid = canonicalUid(owner);
        String targetUid = canonicalUid(requested);
        // Because both ids are canonicalized first, a returned Integer 5 matches a requested "5".
        if (ownerGeneration < 1 || !targetUid.equals(canonicalUid(returned))
                || !(rawName instanceof String)) {
            throw new IllegalArgumentException("Public response scope mismatch");
        }
        String name = (String) rawName;
        // Length is counted in code points, so a surrogate pair counts once toward the 128 limit.
        // Whitespace-only names are rejected.
        int codePoints = name.codePointCount(0, name.length());
        if (name.trim().isEmpty() || codePoints > 128) {
            throw new IllegalArgumentException("Public display name invalid");
        }
        // Every char is checked, so any ISO control character, including tab or newline, rejects
        // the name.
        for (int index = 0; index < name.length(); index++) {
            if (Character.isISOControl(name.charAt(index))) {
                throw new IllegalArgumentException("Public display name control character");
            }
        }
        return new PublicContactActions(ownerUid, ownerGeneration, targetUid, name);
    }

    /** Self can only be opened as a profile, not messaged or noted. */
    public boolean allows(Kind kind) {
        // PROFILE is always allowed. MESSAGE and LOCAL_NOTE require a target different from the
        // owner, and a null kind is never allowed.
        return kind != null && (kind == Kind.PROFILE || !ownerUid.equals(targetUid));
    }

    public Intent intent(Kind kind, Object currentOwnerUid, long currentOwnerGeneration) {
        // An account or generation change throws IllegalStateException before the kind is checked.
        if (!ownerUid.equals(canonicalUid(currentOwnerUid))
                || ownerGeneration != currentOwnerGeneration) {
            throw new IllegalStateException("Account epoch changed");
        }
        if (!allows(kind)) {
            throw new IllegalArgumentException("Self target cannot open contact message or note");
        }
        return new Intent(kind, ownerUid, targetUid, name);
    }

    public static final class Intent {
        public final Kind kind;
        public final String ownerUid;
        public final String targetUid;
        public final String name;
        public final String conversationType;
        public final String localScope;

        private Intent(Kind kind, String ownerUid, String targetUid, String name) {
            this.kind = kind;
            this.ownerUid = ownerUid;
            this.targetUid = targetUid;
            this.name = name;
            // conversationType is "private" only for MESSAGE. localScope is set only for
            // LOCAL_NOTE, for example "12:contact:34" for owner 12 and target 34. Both are empty
            // otherwise.
            conversationType = kind == Kind.MESSAGE ? "private" : "";
            localScope = kind == Kind.LOCAL_NOTE
                    ? ownerUid + ":contact:" + targetUid : "";
        }
    }
}
