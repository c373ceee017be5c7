package com.miretia.nativev3.im;

public final class OriginalMessageContent {
    private OriginalMessageContent() {}

    public static String canonical(String value) {
        if (value == null) throw new IllegalArgumentException("Missing content");
        int start = 0;
        int end = value.length();
        while (start < end && trimmed(value.charAt(start))) start++;
        while (end > start && trimmed(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }

    private static boolean trimmed(char unit) {
        return unit == ' ' || unit == '\t' || unit == '\n' || unit == '\r'
                || unit == '\u0000' || unit == '\u000B';
    }
}
