/*
 * Checks the release-note array of an update manifest and returns its lines as an unmodifiable
 * list, or an empty list when the array is absent; any bad entry makes the whole array fail with
 * an IOException.
 */
package com.miretia.nativev3.update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** The signed manifest's release notes: at most 20 lines of plain text. */
final class ReleaseNotes {
    private ReleaseNotes() {}

    static List<String> fromManifest(JSONArray notes) throws IOException {
        if (notes == null) return Collections.emptyList();
        // Counted before the loop, so an array of 21 or more entries fails without any of them
        // being read.
        if (notes.length() > 20) throw new IOException("Too many release notes");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < notes.length(); i++) {
            Object item = notes.opt(i);
            // A non-string entry becomes an empty line, which the next check rejects; strings are
            // trimmed first, so a line of only spaces fails too.
            String line = item instanceof String ? ((String) item).trim() : "";
            // A line over 200 characters, or one holding any ASCII control character anywhere (tab
            // and newline included, since (?s) lets the dot cross line ends), is rejected.
            if (line.isEmpty() || line.length() > 200 || line.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw new IOException("Invalid release note");
            out.add(line);
        }
        return Collections.unmodifiableList(out);
    }
}
