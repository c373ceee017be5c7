/*
 * Maps a raw failure text to a short user-facing status. The checks run in order and the first
 * match wins: network faults, then server error output, then gateway codes 502–504. Anything else
 * is returned unchanged.
 */
package com.miretia.nativev3.ui;

import java.util.Locale;

/** Converts transport exceptions and backend failure HTML into a short reader-facing status. */
public final class ReadErrorText {
    private ReadErrorText() {}

    public static String message(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "暂时无法刷新，请重试";
        // The text is lowercased with the ROOT locale so that matching ignores case the same way
        // on every device locale.
        String text = raw.toLowerCase(Locale.ROOT);
        if (text.contains("socket") || text.contains("ioexception")
                || text.contains("connection reset") || text.contains("timeout")
                || text.contains("unknownhost") || text.contains("unable to resolve host")
                || text.contains("failed to connect")) {
            return "网络连接不稳定，请稍后重试。已有内容会保留。";
        }
        if (text.contains("jsonexception") || text.contains("nullpointerexception")
                || text.contains("illegalstateexception") || text.contains("<!doctype")
                || text.contains("<html") || text.contains("sqlstate")
                || text.contains("stack trace") || text.contains("php warning")
                || text.contains("fatal error")) {
            return "服务暂时不可用，请稍后重试";
        }
        // This matches forms such as "HTTP/1.1 503 …", "status code: 502" or text that starts with
        // "504". The \b keeps "5030" from matching.
        if (text.matches("(?s).*(http(?:/\\S+)?\\s+|status(?:\\s*code)?[=: ]+)(502|503|504)\\b.*")
                || text.matches("(?s)^(502|503|504)\\b.*")) {
            return "服务暂时繁忙，请稍后重试";
        }
        // Unmatched text is returned in its original case, not lowercased.
        return raw;
    }
}
