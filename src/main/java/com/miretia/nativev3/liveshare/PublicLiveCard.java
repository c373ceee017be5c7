/*
 * Parses and encodes a public live card. Its JSON must have exactly eight keys, the fixed type and
 * schema, and room and epoch ids of 12 to 128 letters, digits, underscores or hyphens. Title and
 * host label must be non-blank and bounded, url must equal the fixed live path plus the room id,
 * and cover must be empty or an https link on the same host without user info, query or fragment.
 * encode writes the fields back under the same keys, so an empty cover parses again.
 */
package com.miretia.nativev3.liveshare;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Public live card; unknown fields and cover URLs off the service host are rejected. */
public final class PublicLiveCard {
    public static final String SCHEMA = "miretia_public_live_v1";
    public static final String TYPE = "miretia_public_live_card";
    public static final String MESSAGE_TYPE = "public_live_card";
    /**
     * host holds the host_label text, not a network host name.
     */
    public final String room, epoch, title, cover, host, url;

    private PublicLiveCard(String room, String epoch, String title, String cover,
                           String host, String url) {
        this.room = room; this.epoch = epoch; this.title = title;
        this.cover = cover; this.host = host; this.url = url;
    }
    public static PublicLiveCard parse(String raw) throws JSONException {
        if (raw == null || raw.length() > 2048) throw new JSONException("Public live card size");
        JSONObject o = new JSONObject(raw);
        Set<String> names = new HashSet<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) names.add(it.next());
        if (!names.equals(new HashSet<>(Arrays.asList(
                "type", "schema", "room_id", "epoch", "title", "cover_url",
                "host_label", "url")))) throw new JSONException("Public live card fields");
        if (!TYPE.equals(o.optString("type")) || !SCHEMA.equals(o.optString("schema"))) {
            throw new JSONException("Public live card schema");
        }
        // Checked before url, because the expected url is built from the validated room id.
        String room = opaque(o.getString("room_id")), epoch = opaque(o.getString("epoch"));
        String title = text(o.getString("title"), 120), cover = o.optString("cover_url");
        String hostLabel = text(o.getString("host_label"), 60), url = o.getString("url");
        // The url must match exactly: a room of "abcdefghijkl" requires the fixed live path ending
        // in "/live/abcdefghijkl".
        if (!url.equals("https://media.example/live/" + room) || !safeHttps(cover, true)) {
            throw new JSONException("Public live card url");
        }
        return new PublicLiveCard(room, epoch, title, cover, hostLabel, url);
    }
    public String encode() throws JSONException {
        return new JSONObject().put("type", TYPE).put("schema", SCHEMA)
                .put("room_id", room).put("epoch", epoch).put("title", title)
                .put("cover_url", cover).put("host_label", host).put("url", url).toString();
    }
    private static String opaque(String v) throws JSONException {
        if (v == null || !v.matches("[A-Za-z0-9_-]{12,128}")) {
            throw new JSONException("Public live opaque id");
        }
        return v;
    }
    /**
     * Blank means empty after trimming, and the length limit counts UTF-16 units. The untrimmed
     * value is returned.
     */
    private static String text(String v, int max) throws JSONException {
        if (v == null || v.trim().isEmpty() || v.length() > max) {
            throw new JSONException("Public live text");
        }
        return v;
    }
    /**
     * Empty input is allowed only when allowEmpty is set, and unparsable input returns false. The
     * scheme must be lowercase "https", while the host is compared ignoring case.
     */
    private static boolean safeHttps(String raw, boolean allowEmpty) {
        if (raw == null || raw.isEmpty()) return allowEmpty;
        try {
            URI u = new URI(raw);
            return "https".equals(u.getScheme()) && "media.example".equalsIgnoreCase(u.getHost())
                    && u.getUserInfo() == null && u.getFragment() == null && u.getQuery() == null;
        } catch (Exception ignored) { return false; }
    }
}
