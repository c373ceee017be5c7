/*
 * Picks at most four portraits for a group avatar. Entries are merged by uid, and a photo replaces
 * a non-photo seen earlier for the same uid. The rest are ordered photos first, then by uid in
 * numeric order, and returned as an unmodifiable copy.
 */
package com.miretia.nativev3.avatar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Selects the ordered portrait sources used by the 1-4 image group avatar. */
public final class GroupAvatarSelection {
    private GroupAvatarSelection() {}

    public static final class Portrait {
        public final String uid;
        public final String avatar;
        public Portrait(String uid, String avatar) { this.uid = uid; this.avatar = avatar; }
    }

    /** Ignores invalid UIDs, keeps one portrait per UID (preferring a photo), and returns at most four, photos first. */
    public static List<Portrait> select(List<Portrait> source) {
        Map<String, Portrait> byUid = new LinkedHashMap<>();
        for (Portrait candidate : source) {
            // Only decimal uids of 1 to 19 digits with no leading zero pass; "0", "007" and null
            // entries are skipped.
            if (candidate == null || candidate.uid == null
                    || !candidate.uid.matches("[1-9][0-9]{0,18}")) continue;
            Portrait existing = byUid.get(candidate.uid);
            // The first entry for a uid stays unless it has no photo and a later one does.
            if (existing == null || (!hasImage(existing) && hasImage(candidate))) {
                byUid.put(candidate.uid, candidate);
            }
        }
        List<Portrait> ordered = new ArrayList<>(byUid.values());
        ordered.sort((left, right) -> {
            int image = Boolean.compare(hasImage(right), hasImage(left));
            if (image != 0) return image;
            // For digit strings without leading zeros, comparing length and then text gives
            // numeric order: "9" sorts before "10".
            int length = Integer.compare(left.uid.length(), right.uid.length());
            return length == 0 ? left.uid.compareTo(right.uid) : length;
        });
        return Collections.unmodifiableList(
                new ArrayList<>(ordered.subList(0, Math.min(4, ordered.size()))));
    }

    /**
     * A photo is an avatar that resolves to a media URL and is not one of the default app-icon
     * paths.
     */
    private static boolean hasImage(Portrait portrait) {
        return !PublicAvatarUrl.localDefault(portrait.avatar)
                && PublicAvatarUrl.resolve(portrait.avatar) != null;
    }
}
