package com.miretia.nativev3.learning.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Reads a course's original image list: a JSON array of strings, or URLs separated by commas or
 * line breaks. Anything else, or more than 200 entries, is refused rather than cut.
 */
final class LearningImageList {
    private LearningImageList() {}

    static List<String> parse(String raw) throws Exception {
        String value = raw == null ? "" : raw.trim();
        List<String> out = new ArrayList<>();
        if (value.startsWith("[")) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                if (!(array.get(i) instanceof String)) throw new IllegalArgumentException("Image entry");
                out.add(((String) array.get(i)).trim());
            }
        } else if (!value.isEmpty()) {
            for (String part : value.split("[,\\r\\n]+")) out.add(part.trim());
        }
        out.removeIf(String::isEmpty);
        if (out.size() > 200) throw new IllegalArgumentException("Image list bound");
        for (String item : out) if (item.length() > 8192) throw new IllegalArgumentException("Image entry bound");
        return Collections.unmodifiableList(out);
    }
}
