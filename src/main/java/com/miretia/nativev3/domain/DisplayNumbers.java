package com.miretia.nativev3.domain;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Numeric display policy. Raw input values are not changed. */
public final class DisplayNumbers {
    public static final int MAX_DECIMALS = 2;
    /**
     * Matches only fractions of three or more digits, with a plain or comma-grouped integer part.
     * The lookarounds skip numbers touching word chars, dots, slashes, colons, @ or hyphens.
     */
    private static final Pattern DECIMAL = Pattern.compile(
            "(?<![\\w./:@-])([+\u2212-]?)([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)\\.([0-9]{3,})"
                    + "(?![\\w./:@-])");
    /**
     * uid, uuid, url, ip and id match only at the end of the label, in any case. The Chinese words
     * match anywhere in it.
     */
    private static final Pattern IDENTITY = Pattern.compile(
            "编号|单号|账号|帐号|标识|名称|姓名|昵称|标题|备注|说明|地址|邮箱|电话|手机|链接|网址|"
                    + "版本|时间|日期|内容|证件|口令|密钥|签名|哈希|(?i:uid|uuid|url|ip|id)$");
    /**
     * URLs, email addresses and dotted versions of three or more parts, such as 1.2.3, are never
     * rounded.
     */
    private static final Pattern PROTECTED = Pattern.compile(
            "(?i)(?:https?://|[a-z][a-z0-9+.-]*://|www\\.)[^\\s<>]+"
                    + "|[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}|(?<![\\w.])(?:v(?:ersion)?\\s*)?"
                    + "\\d+(?:\\.\\d+){2,}(?![\\w.])");

    private DisplayNumbers() { }

    /** Two-decimal half-up display for balances, amounts, values, counts, and metrics. */
    public static String plain(String raw) {
        // Still throws NumberFormatException for other non-numeric input.
        BigDecimal exact = new BigDecimal(raw.replace(",", "").replace('\u2212', '-'));
        BigDecimal value = exact.setScale(MAX_DECIMALS, RoundingMode.HALF_UP);
        // A non-zero value that rounds to zero gets a marker: 0.004 gives "<0.01" and -0.004 gives
        // ">-0.01". 0.005 rounds up to "0.01".
        if (value.signum() == 0 && exact.signum() != 0)
            return exact.signum() > 0 ? "<0.01" : ">-0.01";
        return value.stripTrailingZeros().toPlainString();
    }

    /** Rounds only Latin decimal quantities in prose whose fraction has three or more digits. */
    public static String text(String raw) {
        if (raw == null || raw.indexOf('.') < 0) return raw;
        Matcher match = DECIMAL.matcher(raw);
        Matcher protected_match = PROTECTED.matcher(raw);
        ArrayList<int[]> reserved = new ArrayList<int[]>();
        while (protected_match.find())
            reserved.add(new int[] {protected_match.start(), protected_match.end()});
        StringBuffer output = new StringBuffer();
        boolean changed = false;
        next: while (match.find()) {
            for (int[] item : reserved) {
                // Any overlap with a protected span leaves the match unchanged.
                if (match.start() < item[1] && match.end() > item[0]) continue next;
            }
            String sign = match.group(1);
            String magnitude = match.group(2) + "." + match.group(3);
            String replacement = plain((sign.equals("-") || sign.equals("\u2212") ? "-" : "") + magnitude);
            // A tiny value keeps its own sign, so "-0.004" becomes "-<0.01".
            if (replacement.equals(">-0.01")) replacement = sign + "<0.01";
            if (match.group(2).contains(",")
                    && !replacement.startsWith("<") && !replacement.startsWith(">"))
                replacement = groupRounded(replacement);
            if (sign.equals("+") && !replacement.startsWith("-")) replacement = "+" + replacement;
            if (sign.equals("\u2212") && replacement.startsWith("-"))
                replacement = "\u2212" + replacement.substring(1);
            match.appendReplacement(output, Matcher.quoteReplacement(replacement));
            changed = true;
        }
        // When nothing matched, the original string is returned unchanged.
        if (!changed) return raw;
        match.appendTail(output);
        return output.toString();
    }

    /** Keeps identifiers, names, timestamps, addresses, and similar non-measurements exact. */
    public static String fact(String label, String value) {
        return label != null && IDENTITY.matcher(label).find() ? value : text(value);
    }

    /** Normalizes editable numeric entry; it deliberately rounds down. */
    public static String entry(String raw) {
        // DOWN truncates toward zero: 1.239 gives "1.23" and -1.239 gives "-1.23".
        return new BigDecimal(raw)
                .setScale(MAX_DECIMALS, RoundingMode.DOWN).stripTrailingZeros()
                .toPlainString();
    }

    /** Preserves a loaded value only when the typed text is exactly its normalized entry form. */
    public static String preserveUnedited(String typed, String loaded) {
        // typed must be non-null. When the loaded value normalizes to typed, such as "5.00"
        // against "5", the loaded value is kept.
        return loaded != null && typed.equals(entry(loaded)) ? loaded : typed;
    }

    /** Adds comma group separators after rounding without changing the numeric value. */
    static String groupRounded(String rounded) {
        int dot = rounded.indexOf('.');
        int integer_end = dot < 0 ? rounded.length() : dot;
        boolean negative = rounded.startsWith("-");
        int first = negative ? 1 : 0;
        StringBuilder output = new StringBuilder();
        if (negative) output.append('-');
        for (int i = first; i < integer_end; i++) {
            char digit = rounded.charAt(i);
            // Commas are counted from the end of the integer part, skipping the sign: "-1234567.5"
            // gives "-1,234,567.5".
            if (i > first && (integer_end - i) % 3 == 0) output.append(',');
            output.append(digit);
        }
        if (dot >= 0) output.append(rounded.substring(dot));
        return output.toString();
    }
}
