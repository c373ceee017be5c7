/*
 * Turns a catalog JSON entry into an immutable track, rejecting bad entries by returning null
 * instead of throwing. Media URLs are normalised to canonical absolute https form, or emptied, by
 * mediaUrl, which KtvTakeBacking also uses to check accompaniment URLs. The original JSON is kept
 * so toJson can return a fresh parsed copy.
 */
package com.miretia.nativev3.ui;

import java.net.URI;

import org.json.JSONObject;

final class KtvTrack {
    static final String MEDIA_HOST = "media.ktv-app.example";
    private static final String MEDIA_PATH = "/ktv-media/";
    /**
     * One hour is the longest accepted duration, which also keeps the value within int range for
     * the cast below.
     */
    private static final long MAX_DURATION_MS = 60L * 60L * 1000L;

    final String id;
    final String title;
    final String artist;
    final String credits;
    final int durationMs;
    final String audioUrl;
    final String lyricsUrl;
    final boolean reviewOnly;
    final String wordLyricsUrl;
    private final JSONObject source;

    private KtvTrack(JSONObject source, String id, String title, String artist,
                     int durationMs, String audioUrl, String lyricsUrl,
                     String wordLyricsUrl, String credits, boolean reviewOnly) {
        this.source = source;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.durationMs = durationMs;
        this.audioUrl = audioUrl;
        this.lyricsUrl = lyricsUrl;
        this.wordLyricsUrl = wordLyricsUrl;
        this.credits = credits;
        this.reviewOnly = reviewOnly;
    }

    static KtvTrack from(JSONObject object) { return from(object, false); }

    static KtvTrack forReview(JSONObject object) { return from(object, true); }

    private static KtvTrack from(JSONObject object, boolean reviewOnly) {
        if (object == null) return null;
        String id = object.optString("id", "");
        String title = object.optString("title", "").trim();
        String artist = object.optString("artist", "").trim();
        String audioUrl = mediaUrl(object.optString("audio_url", ""), false);
        String lyricsUrl = mediaUrl(object.optString("lyrics_url", ""), true);
        String wordLyricsUrl = mediaUrl(object.optString("word_lyrics_url", ""), true);
        // mediaUrl also accepts plain ".lrc", so word-level lyrics are narrowed to the
        // ".words.lrc" form here.
        if (!wordLyricsUrl.endsWith(".words.lrc")) wordLyricsUrl = "";
        String credits = object.optString("credits", "").trim();
        // An object-valued credits replaces the string read above, preferring "text" and falling
        // back to "license".
        JSONObject creditsObject = object.optJSONObject("credits");
        if (creditsObject != null) {
            credits = creditsObject.optString("text", creditsObject.optString("license", "")).trim();
        }
        long durationMs = object.optLong("duration_ms", 0);
        // The id must be 1–64 letters, digits, '_' or '-'; the title 1–128 characters after
        // trimming; and the duration 1 s to 1 h. The lyrics URLs may be empty.
        if (!id.matches("[A-Za-z0-9_-]{1,64}") || title.isEmpty() || title.length() > 128
                || artist.length() > 128 || credits.length() > 512
                || durationMs < 1_000 || durationMs > MAX_DURATION_MS || audioUrl.isEmpty()) {
            return null;
        }
        return new KtvTrack(object, id, title, artist, (int) durationMs,
                audioUrl, lyricsUrl, wordLyricsUrl, credits, reviewOnly);
    }

    JSONObject toJson() {
        try {
            // Parsing the string form builds a new object, so callers cannot change the stored
            // source.
            return new JSONObject(source.toString());
        } catch (Exception error) {
            throw new IllegalStateException("Invalid catalog snapshot", error);
        }
    }

    /**
     * Returns the canonical URL or "" for anything else. A path such as
     * "/ktv-media/pop/song_1.mp3" gets the https scheme and media host, while the same URL with
     * "?x=1" returns "" because of its query. Up to three directory segments are allowed before
     * the file name.
     */
    static String mediaUrl(String url, boolean lyrics) {
        if (url.isEmpty() || url.length() > 800) return "";
        try {
            URI uri = new URI(url);
            if (url.startsWith(MEDIA_PATH)) {
                uri = new URI("https://" + MEDIA_HOST + url);
            }
            // The raw path is used, so percent-encoded characters fail the pattern below.
            String path = uri.getRawPath();
            if (!"https".equals(uri.getScheme()) || !MEDIA_HOST.equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || uri.getRawQuery() != null || uri.getPort() != -1
                    || path == null || !path.startsWith(MEDIA_PATH)) {
                return "";
            }
            String relative = path.substring(MEDIA_PATH.length());
            String pattern = "(?:[A-Za-z0-9_-]+/){0,3}[A-Za-z0-9_-]+"
                    + (lyrics ? "(?:\\.words)?\\.lrc" : "\\.(?:mp3|m4a|ogg|wav|aac)");
            return relative.matches(pattern) ? uri.toASCIIString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
