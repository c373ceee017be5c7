/*
 * Pure rules for the chat screen: which row range to keep within a 120-row window, which link URLs
 * may open, and when scrolling should fetch older messages.
 */
package com.miretia.nativev3.im;

import java.net.URI;

public final class ChatWindowPolicy {
    public static final int MAX_ROWS = 120;

    /**
     * The start index is the lesser of requested and existing minus 120, never below 0; for
     * example, requested 300 with existing 250 gives 130.
     */
    public static int first(int requested, int existing) {
        return Math.max(0, Math.min(requested, existing) - MAX_ROWS);
    }

    public static int end(int requested, int existing) {
        // A negative existing count is treated as unknown, and the requested end is returned
        // unclamped.
        if (existing < 0) {
            return requested;
        }
        return Math.max(0, Math.min(requested, existing));
    }

    public static boolean permittedLink(String raw) {
        // Only http or https links with a non-empty host and no user-info pass; null, anything
        // over 4096 characters, and anything URI.create rejects return false.
        if (raw == null || raw.length() > 4096) {
            return false;
        }
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean autoOlder(
            boolean dragging,
            boolean hasOldest,
            boolean loading,
            boolean hasMore,
            boolean top,
            int firstVisible,
            int loadMargin) {
        // Every condition must hold: the user is dragging near the top, no load is running, and
        // more history exists.
        return dragging && hasOldest && !loading && hasMore && top
                && firstVisible <= loadMargin;
    }

    private ChatWindowPolicy() {
    }
}
