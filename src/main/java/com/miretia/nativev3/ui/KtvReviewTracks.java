/*
 * Reads karaoke tracks, their audio and word-timed lyrics from bundled assets under ktv-review/
 * and ktv-lyrics-preview/. Catalog and lyric text pass through one read helper that caps each
 * asset at 64 KiB. Every entry point first checks enabled(), which returns false. As shown, list
 * therefore yields an empty list, stagedIndex yields null, and audio, lyrics and stagedLyrics
 * throw IOException. hasStagedLyrics matches a staged index entry to a track by its duration,
 * title, artist and audio URL.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KtvReviewTracks {
    private static final String DIRECTORY = "ktv-review/";

    private KtvReviewTracks() { }

    static List<KtvTrack> list(Context context) {
        if (!enabled()) return Collections.emptyList();
        try {
            JSONArray catalog = new JSONArray(read(context, DIRECTORY + "catalog.json"));
            List<KtvTrack> tracks = new ArrayList<>();
            for (int i = 0; i < catalog.length(); i++) {
                // Non-object entries and entries for which forReview returns null are dropped
                // without failing the rest of the catalog.
                KtvTrack track = KtvTrack.forReview(catalog.optJSONObject(i));
                if (track != null) tracks.add(track);
            }
            return tracks;
        } catch (IOException | JSONException ignored) {
            return Collections.emptyList();
        }
    }

    static AssetFileDescriptor audio(Context context, KtvTrack track) throws IOException {
        // Only tracks flagged reviewOnly may open an asset path built from their id.
        if (!enabled() || !track.reviewOnly) throw new IOException("Not a review track");
        return context.getAssets().openFd(DIRECTORY + track.id + ".mp3");
    }

    static KtvLyrics lyrics(Context context, KtvTrack track) throws IOException {
        if (!enabled() || !track.reviewOnly) throw new IOException("Not a review track");
        return KtvLyrics.parse(read(context, DIRECTORY + track.id + ".words.lrc"));
    }

    static JSONObject stagedIndex(Context context) {
        if (!enabled()) return null;
        try {
            return new JSONObject(read(context, "ktv-lyrics-preview/catalog.json"));
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    static boolean hasStagedLyrics(JSONObject index, KtvTrack track) {
        // A null index or an index with no entry for this id gives false. Otherwise duration,
        // title, artist and audio URL must all match, with missing keys read as 0 or the empty
        // string.
        JSONObject item = index == null ? null : index.optJSONObject(track.id);
        return item != null
                && item.optInt("duration_ms") == track.durationMs
                && item.optString("title").equals(track.title)
                && item.optString("artist").equals(track.artist)
                && item.optString("audio_url").equals(track.audioUrl);
    }

    static KtvLyrics stagedLyrics(Context context, KtvTrack track) throws IOException {
        // The id pattern allows only 1 to 64 letters, digits, underscores or hyphens, so the id
        // can't add separators or dots to the asset path.
        if (!enabled() || !track.id.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException("Not a preview track");
        }
        return KtvLyrics.parse(read(context, "ktv-lyrics-preview/" + track.id + ".words.lrc"));
    }

    private static String read(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The size check runs before each write, so at most 65536 bytes are kept. An asset
                // of exactly 65536 bytes passes, but one more byte throws.
                if (output.size() + count > 64 * 1024) throw new IOException("Review asset too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static boolean enabled() {
        // Review assets are always disabled.
        return false;
    }
}
