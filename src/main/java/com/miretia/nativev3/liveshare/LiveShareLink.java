package com.miretia.nativev3.liveshare;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveShareLink {
    private static final String HOST = "media.example";
    private static final String LANDING = "/group-live.html";
    /**
     * Two 32-character hex parts followed by exactly five canonical positive numbers, giving seven
     * dot-separated parts in all.
     */
    private static final String LOCATOR =
            "[a-f0-9]{32}\\.[a-f0-9]{32}(?:\\.[1-9][0-9]{0,15}){5}";
    private LiveShareLink() {}

    /**
     * The field order here must match the part indices that parse reads.
     */
    public static String url(LiveCard card) {
        return "https://" + HOST + LANDING + "#" + card.room + "." + card.epoch + "."
                + card.owner + "." + card.group + "." + card.created + "."
                + card.revision + "." + card.shared;
    }

    public static LiveCard parse(String raw) {
        try {
            // Rejects oversized input, and any URI carrying user info, an explicit port or a
            // query.
            if (raw == null || raw.length() > 256) return null;
            URI uri = new URI(raw);
            if (uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawQuery() != null) {
                return null;
            }
            String locator;
            // The https form must match host and path exactly and carries the locator in the
            // fragment. The custom form must have no fragment and carries it after the leading
            // slash of the path.
            if ("https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                    && LANDING.equals(uri.getRawPath())) {
                locator = uri.getRawFragment();
            } else if ("miretia".equalsIgnoreCase(uri.getScheme())
                    && "live".equalsIgnoreCase(uri.getHost())
                    && uri.getRawFragment() == null && uri.getRawPath() != null
                    && uri.getRawPath().startsWith("/")) {
                locator = uri.getRawPath().substring(1);
            } else {
                return null;
            }
            if (locator == null || !locator.matches(LOCATOR)) return null;
            // Safe to index 0..6 because LOCATOR has already guaranteed exactly seven parts.
            String[] parts = locator.split("\\.");
            return LiveCard.parse(new JSONObject()
                    .put("type", "miretia_live_room").put("schema", LiveCard.SCHEMA)
                    .put("room_id", parts[0]).put("epoch", parts[1])
                    .put("owner_uid", parts[2]).put("group_id", parts[3])
                    .put("created_at", parts[4]).put("revision", parts[5])
                    .put("shared_at", parts[6]).toString());
        } catch (IllegalArgumentException | URISyntaxException | JSONException ignored) {
            return null;
        }
    }
}
