package com.miretia.nativev3.domain;

/** Monetary display policy. */
public final class AmountDisplay {
    private AmountDisplay() { }

    /** Two-decimal monetary display; financial values are never scientific notation. */
    public static String display(String amount) {
        return group(amount);
    }

    public static String group(String amount) {
        // Throws IllegalArgumentException for anything other than a plain signed decimal.
        String exact = DisplayNumbers.plain(DecimalAmount.parse(amount).plain());
        // The "<0.01" and ">-0.01" markers are passed through without grouping.
        return exact.startsWith("<") || exact.startsWith(">")
                ? exact : DisplayNumbers.groupRounded(exact);
    }
}
