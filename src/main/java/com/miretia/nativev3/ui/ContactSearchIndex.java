package com.miretia.nativev3.ui;

import java.util.Locale;

/** Sections, sort keys and matching for the contact list, over the Latin index text of each contact. */
final class ContactSearchIndex {
    private ContactSearchIndex() {}

    /** Upper case with spaces and punctuation removed; null gives "". */
    static String normalize(String value) {
        return value == null ? "" : value.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** A to Z from the first character of the index text; anything else goes to "#". */
    static String initial(String converted) {
        String value = normalize(converted);
        char first = value.isEmpty() ? '#' : value.charAt(0);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    /** Letters in order, with "#" after Z. */
    static int compareSection(String a, String b) {
        if (a.equals(b)) return 0;
        if (a.equals("#")) return 1;
        if (b.equals("#")) return -1;
        return a.compareTo(b);
    }

    /**
     * An empty query matches all. Otherwise the query, with case and spaces ignored, must occur in
     * the name, the note, the uid or the Latin index text, or be a prefix of the index text's word
     * initials (so "ZS" finds 张三).
     */
    static boolean matches(String query, String name, String id, String note, String latin) {
        String wanted = normalize(query);
        if (wanted.isEmpty()) return true;
        if (normalize(name).contains(wanted) || normalize(note).contains(wanted)
                || id != null && id.contains(wanted) || normalize(latin).contains(wanted)) return true;
        StringBuilder initials = new StringBuilder();
        if (latin != null) for (String word : latin.trim().split("\\s+")) {
            if (!word.isEmpty()) initials.append(word.charAt(0));
        }
        return normalize(initials.toString()).startsWith(wanted);
    }
}
