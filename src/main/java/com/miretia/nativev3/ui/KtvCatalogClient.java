/*
 * Sends authenticated form POSTs to a KTV backend for track searches, single-track lookups, the
 * room directory and invite codes, and plain GETs for lyrics files. Each response is decoded on an
 * OkHttp thread, and the result is posted to the caller's listener on the main looper. Every
 * network call goes through request, which refuses to start once the client is closed or the
 * owning session stops being current, records the Call so close can cancel it, and maps any
 * transport, HTTP-status or decoding failure to one fixed message per endpoint. Listeners get
 * (value, "") on success or (null, message) on failure.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class KtvCatalogClient implements AutoCloseable {
    /**
     * nextOffset is -1 when the server announced no further page; otherwise it is exactly the
     * request's offset plus limit.
     */
    static final class CatalogPage {
        final List<KtvTrack> tracks;
        final int nextOffset;

        CatalogPage(List<KtvTrack> tracks, int nextOffset) {
            this.tracks = tracks;
            this.nextOffset = nextOffset;
        }
    }

    /**
     * Rooms are deduplicated by roomId. The two availability flags are read from the response data
     * and are false when absent.
     */
    static final class RoomDirectory {
        final List<KtvRoomCard> items;
        final boolean independentAvailable;
        final boolean videoAvailable;

        RoomDirectory(List<KtvRoomCard> items, boolean independentAvailable, boolean videoAvailable) {
            this.items = items;
            this.independentAvailable = independentAvailable;
            this.videoAvailable = videoAvailable;
        }
    }

    private final NativeRuntime runtime;
    private final SessionManager.Capture owner;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A concurrent set, because OkHttp callback threads remove calls while close iterates over
     * them.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Staged lyrics index loaded once at construction; both lyrics and hasSynchronizedLyrics
     * consult it.
     */
    private final JSONObject previewLyrics;
    /**
     * Volatile because it is written by close and read from OkHttp threads and the main thread
     * through current().
     */
    private volatile boolean closed;

    KtvCatalogClient(NativeRuntime runtime, SessionManager.Capture owner) {
        this.runtime = runtime;
        this.owner = owner;
        previewLyrics = KtvReviewTracks.stagedIndex(runtime.storageContext());
        // Derived from the runtime's socket client via newBuilder, so it shares that client's
        // connection pool and dispatcher. Redirects, connection retries and cookies are all
        // disabled, and the whole call is limited to 12 seconds.
        http = runtime.api.socketClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .callTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    /**
     * One search of up to 120 tracks starting at offset 0; on failure the listener receives a null
     * list.
     */
    Call catalog(String query, BiConsumer<List<KtvTrack>, String> listener) {
        return catalogRequest("q", query, 120, 0, (page, error) ->
                listener.accept(page == null ? null : page.tracks, error));
    }

    /**
     * Pages of 24 tracks. The caller passes a page's nextOffset back as offset, and -1 means no
     * more pages were announced.
     */
    Call catalogPage(String query, int offset, BiConsumer<CatalogPage, String> listener) {
        return catalogRequest("q", query, 24, offset, listener);
    }

    /**
     * The id must be 1 to 64 letters, digits, underscores or hyphens. Otherwise the failure is
     * still delivered asynchronously, null is returned and no request is made.
     */
    Call track(String id, BiConsumer<KtvTrack, String> listener) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) {
            deliver(listener, null, "曲目暂不可用");
            return null;
        }
        return catalogRequest("id", id, 1, 0, (page, error) -> {
            if (page != null) {
                for (KtvTrack track : page.tracks) {
                    if (id.equals(track.id)) {
                        listener.accept(track, "");
                        return;
                    }
                }
            }
            // A successful response with no exact id match gets the generic unavailable message; a
            // failed request passes on its own failure message.
            listener.accept(null, error.isEmpty() ? "曲目暂不可用" : error);
        });
    }

    /**
     * idMode names the form field that carries query: "q" for a search, "id" for a single lookup.
     */
    private Call catalogRequest(
            String idMode,
            String query,
            int limit,
            int offset,
            BiConsumer<CatalogPage, String> listener
    ) {
        FormBody body = new FormBody.Builder()
                .add("action", "catalog")
                .add(idMode, query)
                .add("limit", Integer.toString(limit))
                .add("offset", Integer.toString(offset))
                .build();
        return request(authenticated(body), response -> {
            // The body is read with a 131072-byte bound passed to BoundedJson.
            JSONObject root = BoundedJson.read(
                    response.body(),
                    131072
            );
            JSONObject data = root.optJSONObject("data");
            JSONArray raw = data == null ? null : data.optJSONArray("tracks");
            // Throwing IOException here routes to the endpoint's failure message. More tracks than
            // the requested limit counts as malformed.
            if (!root.optBoolean("success") || raw == null || raw.length() > limit) {
                throw new IOException();
            }
            List<KtvTrack> tracks = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < raw.length(); index++) {
                KtvTrack track = KtvTrack.from(raw.optJSONObject(index));
                // Entries that yield null, or that repeat an earlier id, are skipped; the first
                // occurrence is kept.
                if (track != null && ids.add(track.id)) {
                    tracks.add(track);
                }
            }
            // A non-empty array in which every entry was dropped is rejected, whereas an empty
            // array is a valid empty page.
            if (raw.length() > 0 && tracks.isEmpty()) {
                throw new IOException();
            }
            int next = data.optBoolean("has_more")
                    ? data.optInt("next_offset", -1)
                    : -1;
            // When has_more is set, next_offset must equal offset plus limit. For example, offset
            // 24 with limit 24 requires 48. A missing value reads as -1 and fails.
            if (data.optBoolean("has_more")
                    && next != offset + limit) {
                throw new IOException();
            }
            return new CatalogPage(tracks, next);
        }, listener, "曲库连接失败，请重试。");
    }

    /**
     * The directory is capped at 80 rooms. Unlike the catalog, an array whose entries are all
     * invalid yields an empty directory rather than a failure.
     */
    Call rooms(BiConsumer<RoomDirectory, String> listener) {
        FormBody body = new FormBody.Builder()
                .add("action", "rooms")
                .build();
        return request(authenticated(body), response -> {
            JSONObject root = BoundedJson.read(
                    response.body(),
                    131072
            );
            JSONObject data = root.optJSONObject("data");
            JSONArray raw = data == null ? null : data.optJSONArray("rooms");
            if (!root.optBoolean("success") || raw == null
                    || raw.length() > 80) {
                throw new IOException();
            }
            List<KtvRoomCard> rooms = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < raw.length(); index++) {
                KtvRoomCard room = KtvRoomCard.from(raw.optJSONObject(index));
                if (room != null && ids.add(room.roomId)) rooms.add(room);
            }
            return new RoomDirectory(
                    rooms,
                    data.optBoolean("independent_available"),
                    data.optBoolean("video_available")
            );
        }, listener, "直播列表暂未刷新");
    }

    /**
     * The code must be exactly 24 lowercase hex characters. The response is bounded to 24576
     * bytes.
     */
    Call invite(String code, BiConsumer<KtvRoomCard, String> listener) {
        if (code == null || !code.matches("[a-f0-9]{24}")) {
            deliver(listener, null, "请输入完整邀请代码");
            return null;
        }
        FormBody body = new FormBody.Builder()
                .add("action", "invite")
                .add("code", code)
                .build();
        return request(authenticated(body), response -> {
            JSONObject root = BoundedJson.read(
                    response.body(),
                    24576
            );
            JSONObject data = root.optJSONObject("data");
            KtvRoomCard room = data == null
                    ? null
                    : KtvRoomCard.from(data.optJSONObject("room"));
            // A failed response, an unparsable room and a room that is not independent all produce
            // the invite failure message.
            if (!root.optBoolean("success") || room == null || !room.independent()) {
                throw new IOException();
            }
            return room;
        }, listener, "无法通过此邀请进房，请检查代码或请主播重新邀请");
    }

    /**
     * The owner's token is fetched each time a request is built, so every request carries the
     * token current at that moment.
     */
    private Request authenticated(FormBody body) {
        return new Request.Builder()
                .url("https://ktv-api.example/api_ktv_v1.php")
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store")
                .post(body)
                .build();
    }

    /**
     * The word-level URL is used only when it is non-empty and differs from the line URL.
     * Otherwise the order is: line URL, then staged lyrics, then empty lyrics.
     */
    Call lyrics(KtvTrack track, BiConsumer<KtvLyrics, String> listener) {
        if (track.wordLyricsUrl.isEmpty()
                || track.wordLyricsUrl.equals(track.lyricsUrl)) {
            if (!track.lyricsUrl.isEmpty()) {
                return readLyrics(track.lyricsUrl, listener);
            }
            if (KtvReviewTracks.hasStagedLyrics(previewLyrics, track)) {
                try {
                    deliver(
                            listener,
                            KtvReviewTracks.stagedLyrics(runtime.storageContext(), track),
                            ""
                    );
                    return null;
                } catch (IOException ignored) {
                    // An unreadable staged bundle falls back to empty lyrics.
                }
            }
            // With no source at all, the listener gets an empty KtvLyrics object and "", which
            // signals success with no lines.
            deliver(listener, KtvLyrics.parse(""), "");
            return null;
        }
        // If the word-level file yields null or empty lyrics, the line URL is tried. That second
        // call is still tracked in calls, so close cancels it, but it is not returned to the
        // caller.
        return readLyrics(track.wordLyricsUrl, (lyrics, error) -> {
            if (lyrics == null || lyrics.isEmpty()) {
                if (!track.lyricsUrl.isEmpty()) {
                    readLyrics(track.lyricsUrl, listener);
                } else {
                    listener.accept(lyrics, error);
                }
            } else {
                listener.accept(lyrics, "");
            }
        });
    }

    /**
     * True when any source exists, even though that source may later yield empty lyrics.
     */
    boolean hasSynchronizedLyrics(KtvTrack track) {
        return !track.lyricsUrl.isEmpty()
                || !track.wordLyricsUrl.isEmpty()
                || KtvReviewTracks.hasStagedLyrics(previewLyrics, track);
    }

    /**
     * Plain GET with no Authorization header. source.request(MAX_BYTES + 1) is true only when the
     * stream holds more than MAX_BYTES bytes, so oversized bodies are rejected even when they
     * declare no length.
     */
    private Call readLyrics(String url, BiConsumer<KtvLyrics, String> listener) {
        return request(new Request.Builder().url(url).get().build(), response -> {
            ResponseBody body = response.body();
            if (body == null
                    || body.contentLength() > KtvLyrics.MAX_BYTES
                    || body.source().request(KtvLyrics.MAX_BYTES + 1L)) {
                throw new IOException();
            }
            return KtvLyrics.parse(body.source().readString(StandardCharsets.UTF_8));
        }, listener, "歌词暂未载入");
    }

    /**
     * Both conditions are checked again at delivery time, not only when a request starts.
     */
    private boolean current() {
        return !closed && runtime.sessions.current(owner);
    }

    /**
     * May throw any Exception; request catches them all and reports the failure message.
     */
    private interface Decoder<T> {
        T read(Response response) throws Exception;
    }

    private <T> Call request(
            Request request,
            Decoder<T> decoder,
            BiConsumer<T, String> listener,
            String failure
    ) {
        // When not current, the method returns null and the listener is never called.
        if (!current()) return null;
        Call call = http.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call failed, IOException error) {
                calls.remove(failed);
                // Cancelled calls, such as those cancelled by close, deliver nothing.
                if (!failed.isCanceled()) deliver(listener, null, failure);
            }
            @Override public void onResponse(Call failed, Response response) {
                // Try-with-resources closes the response on every path. A non-2xx status is
                // treated like a decoding failure.
                try (response) {
                    if (!response.isSuccessful()) throw new IOException();
                    T value = decoder.read(response);
                    if (!failed.isCanceled()) deliver(listener, value, "");
                } catch (Exception ignored) {
                    if (!failed.isCanceled()) deliver(listener, null, failure);
                } finally {
                    calls.remove(failed);
                }
            }
        });
        return call;
    }

    /**
     * Posted to the main looper. current() is checked when the post runs, so results that arrive
     * after close or after the session changes are dropped.
     */
    private <T> void deliver(BiConsumer<T, String> listener, T value, String message) {
        main.post(() -> {
            if (current()) listener.accept(value, message);
        });
    }

    /**
     * closed is set first so that racing callbacks suppress their own deliveries. The calls are
     * then cancelled, and removing all handler messages drops deliveries that were already queued.
     */
    @Override public void close() {
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
        main.removeCallbacksAndMessages(null);
    }
}
