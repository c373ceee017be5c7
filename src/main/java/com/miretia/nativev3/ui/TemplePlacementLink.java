/*
 * Converts between hall slot numbers 1 to 80, their SFG-nnn codes and the hall page URLs. code and
 * url throw on an invalid slot, embeddedPage simply leaves the slot parameter off, and parse
 * returns 0 for anything it rejects, so 0 stands for no placement.
 */
package com.miretia.nativev3.ui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** SFG-xxx codes select one fixed printed hall placement. */
final class TemplePlacementLink {
    static final String ORIGIN = "https://hall.example";
    static final String HALL_PATH = "/temple3d/index.php";
    static final String STANDALONE_PACKAGE = "org.shengfoge.explore";
    static final String STANDALONE_ACTIVITY = "com.godot.game.GodotApp";
    private static final String STANDALONE_APK =
            "https://downloads.example/releases/0.10.0/"
                    + "explorer-0.10.0-Android.apk";
    private static final int SLOT_COUNT = 80;

    private TemplePlacementLink() {
    }

    static String code(int slot) {
        if (!validSlot(slot)) throw new IllegalArgumentException("Unknown hall placement");
        // Zero-pads to three digits, so slot 7 becomes SFG-007.
        return String.format(Locale.ROOT, "SFG-%03d", slot);
    }

    static String url(int slot) {
        return ORIGIN + HALL_PATH + "?slot=" + code(slot);
    }

    static String embeddedPage(int slot) {
        return ORIGIN + HALL_PATH + "?embedded=1"
                + (validSlot(slot) ? "&slot=" + code(slot) : "");
    }

    /**
     * Accepts only an exact string match against the one fixed download link.
     */
    static boolean standaloneDownload(String value) {
        return STANDALONE_APK.equals(value);
    }

    /** Returns zero for malformed, oversized, or otherwise untrusted temple input. */
    static int parse(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() > 512) return 0;
        // A bare code is matched case-insensitively after trimming, so " sfg-012 " parses to 12.
        if (text.regionMatches(true, 0, "SFG-", 0, 4)) return parseCode(text);
        try {
            URI uri = new URI(text);
            // Because && binds tighter than ||, the port clause rejects any explicit port other
            // than 443; the raw path must equal HALL_PATH exactly.
            if (!"https".equals(uri.getScheme()) || !"hall.example".equals(uri.getHost())
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getRawUserInfo() != null || !HALL_PATH.equals(uri.getRawPath())
                    || uri.getRawFragment() != null) return 0;
            String query = uri.getRawQuery();
            // The query must be exactly slot=CODE: any extra parameter leaves trailing text that
            // fails the three-digit pattern, and SFG-000 or SFG-081 fall outside the valid range.
            return query != null && query.startsWith("slot=") ? parseCode(query.substring(5)) : 0;
        } catch (URISyntaxException ignored) {
            return 0;
        }
    }

    private static int parseCode(String value) {
        if (!value.matches("(?i)SFG-[0-9]{3}")) return 0;
        int slot = Integer.parseInt(value.substring(4));
        return validSlot(slot) ? slot : 0;
    }

    static boolean validSlot(int slot) {
        return slot >= 1 && slot <= SLOT_COUNT;
    }
}
