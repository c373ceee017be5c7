/*
 * Rejects null titles and titles containing control characters or Unicode line or paragraph
 * separators, then returns the trimmed title.
 */
package com.miretia.nativev3.rtc;

/** Validates and trims live room titles. */
public final class LiveRoomTitle {
    private LiveRoomTitle() {}

    public static String normalize(final String title) {
        if (title == null) throw new IllegalArgumentException("直播标题不能为空");
        for (int i = 0; i < title.length(); i++) {
            final char value = title.charAt(i);
            if (Character.isISOControl(value) || value == '\u2028' || value == '\u2029') {
                throw new IllegalArgumentException("直播标题不能换行或包含控制字符");
            }
        }
        final String trimmed = title.trim();
        // Length counts UTF-16 chars after trimming; a title of only spaces fails as empty.
        if (trimmed.isEmpty() || trimmed.length() > 80) {
            throw new IllegalArgumentException("直播标题须为1至80个字符");
        }
        return trimmed;
    }
}
