package com.miretia.nativev3.domain;

import android.text.TextUtils;

import java.util.regex.Pattern;

/** Turns untrusted notice content into markup that runs nothing and loads nothing remote. */
public final class NoticeBody {
    /** Elements dropped with everything inside them. */
    private static final Pattern BLOCKS = Pattern.compile(
            "(?is)<(script|style|iframe|object|embed|svg|math|template|noscript|video|audio)\\b.*?</\\1\\s*>");
    /** Tags dropped on their own, including any left unclosed by the pattern above. */
    private static final Pattern TAGS = Pattern.compile(
            "(?is)</?(script|style|iframe|object|embed|svg|math|template|noscript|video|audio|img|image|source|link|meta|base|form|input|frame|frameset)\\b[^>]*>");

    private static final Pattern ANY_TAG = Pattern.compile("</?[A-Za-z][^>]*>");

    private NoticeBody() {}

    public static String inertMarkup(String content) {
        String value = content == null ? "" : content;
        // Plain text is escaped and keeps its line breaks.
        if (!ANY_TAG.matcher(value).find()) return TextUtils.htmlEncode(value).replace("\n", "<br>");
        return TAGS.matcher(BLOCKS.matcher(value).replaceAll("")).replaceAll("");
    }
}
