/*
 * Loads one page of the signed-in user's creations from the studio API and saves one creation's
 * media file to a user-picked document. Each request captures the current session, and its result
 * reaches the Reply on the main thread only if the repository is still open and that session is
 * still current. The list calls go through the shared API client. Each save uses its own client
 * with no cookies, and a single background thread copies the file. Every in-flight call is kept in
 * one set, so close() can cancel them all.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PersonalCreationsRepository implements AutoCloseable {
    /**
     * On success, data is non-null and error is the empty string; on failure, data is null and
     * error holds a message for display.
     */
    interface Reply { void done(JSONObject data, String error); }

    private final NativeRuntime runtime;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * This holds the in-flight list and save calls, so close() can cancel them; each callback or
     * save task removes its own call when it finishes.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * This is the most recent list call; starting another list cancels it first.
     */
    private Call reading;
    /**
     * This is volatile because OkHttp callback threads and the save thread read it while close()
     * sets it on the caller's thread.
     */
    private volatile boolean closed;

    PersonalCreationsRepository(NativeRuntime runtime) {
        this.runtime = runtime;
        // callTimeout spans connect, response and body, unlike readTimeout.
        this.http = runtime.api.socketClient().newBuilder().retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false)
                .callTimeout(20, TimeUnit.SECONDS).build();
    }

    /**
     * The before argument is the paging cursor, taken from a previous reply's next_before. An
     * unknown kind throws at once. With no captured session, the method returns without ever
     * calling reply.
     */
    void list(String kind, String before, Reply reply) {
        if (closed) return;
        if (!Arrays.asList("all", "image", "video", "audio").contains(kind))
            throw new IllegalArgumentException("Work type required");
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null) return;
        Request request = new Request.Builder()
                .url("https://chat.studio.example/api_personal_creations_v1.php")
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store")
                .post(new FormBody.Builder().add("action", "list").add("kind", kind).add("before", before).build()).build();
        // The cancelled call then ends through onFailure, which posts its own failure to the reply
        // it was given.
        if (reading != null) reading.cancel();
        Call call = http.newCall(request);
        reading = call;
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException cause) {
                calls.remove(c);
                done(null, "作品暂未刷新，请重试");
            }
            @Override public void onResponse(Call c, Response response) {
                try (Response owned = response) {
                    if (owned.body() == null) throw new IOException();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = owned.body().byteStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            // The body is capped at 1 MiB. For example, with 1,044,480 bytes
                            // already buffered, a full 8192-byte read would reach 1,052,672 and
                            // throw, which ends in the catch below.
                            if (out.size() + read > 1048576) throw new IOException();
                            out.write(buffer, 0, read);
                        }
                    }
                    // The body is parsed before the status is checked, so a non-JSON error page
                    // ends in the catch branch, not the server-message branch.
                    JSONObject envelope = new JSONObject(out.toString("UTF-8"));
                    JSONObject data = envelope.optJSONObject("data");
                    if (!owned.isSuccessful() || !envelope.optBoolean("success")) {
                        // The server's msg is shown when present; otherwise the generic refresh
                        // message is used.
                        done(null, envelope.optString("msg", "作品暂未刷新，请重试"));
                        return;
                    }
                    // Any rule that validate breaks throws here and becomes the "incomplete
                    // record" message, so the caller never sees a partly valid page.
                    validate(data, owner.stamp.uid, kind);
                    done(data, "");
                } catch (Exception bounded) {
                    done(null, "作品记录暂未完整返回，请重试");
                } finally {
                    calls.remove(c);
                }
            }
            // Delivery hops to the main thread and is dropped if close() has run or the user
            // switched sessions after the request started.
            void done(JSONObject data, String error) {
                main.post(() -> {
                    if (!closed && runtime.sessions.current(owner)) reply.done(data, error);
                });
            }
        });
    }

    /**
     * The page must belong to uid, carry a boolean has_more and a string next_before, and hold at
     * most 30 items. Each item needs a unique key such as "image:abc_1" (lowercase letters or
     * hyphens, a colon, then 1 to 80 word characters or hyphens). It also needs a media kind that
     * matches the requested kind unless "all" was asked for, and at most 16 urls.
     */
    static void validate(JSONObject data, String uid, String kind) throws JSONException {
        if (data == null || !uid.equals(data.optString("owner_uid"))
                || !(data.opt("has_more") instanceof Boolean)
                || !(data.opt("next_before") instanceof String)) throw new JSONException("Owner or cursor missing");
        JSONArray items = data.getJSONArray("items");
        if (items.length() > 30) throw new JSONException("Unbounded works");
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = item.getString("key"), itemKind = item.getString("kind");
            if (!key.matches("[a-z-]+:[a-zA-Z0-9_-]{1,80}") || !keys.add(key)
                    || !Arrays.asList("image", "video", "audio").contains(itemKind)
                    || (!kind.equals("all") && !kind.equals(itemKind))
                    || item.getJSONArray("urls").length() > 16) throw new JSONException("Invalid work");
        }
        // When has_more is true, the page cannot be empty and the cursor cannot be empty, since
        // the next request would otherwise fetch the same page again.
        if (data.getBoolean("has_more") && (items.length() == 0 || data.getString("next_before").isEmpty()))
            throw new JSONException("Missing next page");
    }

    /**
     * This returns the normalized URL, or "" when the value is rejected. URLs carrying a user, a
     * password or a fragment are refused. Legacy /uploads/ links are rewritten onto the main host
     * over HTTPS on port 443 and are then held to the same host and path checks as every other
     * URL.
     */
    static String mediaUrl(String value) {
        try {
            HttpUrl url = HttpUrl.parse(value);
            if (url == null || !url.username().isEmpty() || !url.password().isEmpty() || url.fragment() != null) return "";
            if (url.host().equals("im.legacy.example") && url.encodedPath().startsWith("/uploads/"))
                url = url.newBuilder().scheme("https").host("chat.studio.example").port(443).build();
            // Only HTTPS on port 443, to one of the four listed hosts, under /uploads/ or
            // /downloads/, passes; a parse failure also falls through to "".
            if (url.isHttps() && url.port() == 443
                    && Arrays.asList("chat.studio.example", "app.studio.example", "dl.studio.example",
                    "cn.studio.example").contains(url.host())
                    && (url.encodedPath().startsWith("/uploads/") || url.encodedPath().startsWith("/downloads/")))
                return url.toString();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Closed state, no session, or a rejected URL returns without calling reply.
     */
    void save(Context context, Uri target, String value, Reply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        String mediaUrl = mediaUrl(value);
        if (closed || owner == null || mediaUrl.isEmpty()) return;
        // Separate client: no cookies and no auth header.
        OkHttpClient download = new OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
                .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
                .callTimeout(120, TimeUnit.SECONDS).build();
        Call call = download.newCall(new Request.Builder().url(mediaUrl).build());
        // The call is registered before it is queued, so close() can cancel it even before the
        // thread starts it.
        calls.add(call);
        io.execute(() -> {
            String error = "暂未保存成功，请重试";
            File temporary = null;
            try (Response response = call.execute()) {
                // A declared length over 200 MiB fails early; an unknown length (-1) passes here
                // and is bounded during the copy instead.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().contentLength() > 200L * 1024L * 1024L) throw new IOException();
                // The download goes to a cache-dir temporary file first, so a failed or cut-off
                // download never writes into the user's target.
                temporary = File.createTempFile("creation-save-", ".part", context.getCacheDir());
                long copied = 0;
                try (InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        copied += read;
                        // Size, close and session are checked on every chunk, so a switch of
                        // account stops the download within one 32 KiB read.
                        if (copied > 200L * 1024L * 1024L || closed || !runtime.sessions.current(owner)) throw new IOException();
                        out.write(buffer, 0, read);
                    }
                    // An empty body counts as a failure, so a zero-byte file is never saved.
                    if (copied == 0) throw new IOException();
                }
                // Stop if the session changed before writing to the picked target.
                if (closed || !runtime.sessions.current(owner)) throw new IOException();
                try (InputStream source = new FileInputStream(temporary);
                        OutputStream destination = context.getContentResolver().openOutputStream(target, "w")) {
                    if (destination == null) throw new IOException();
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = source.read(buffer)) != -1; ) {
                        if (closed || !runtime.sessions.current(owner)) throw new IOException();
                        destination.write(buffer, 0, read);
                    }
                }
                // The error is cleared only after the whole copy into the target has finished.
                error = "";
            } catch (Exception ignored) {
            } finally {
                // Cleanup runs on every path. The temporary file is deleted, and the per-save
                // client's pooled connections and dispatcher threads are released, since that
                // client is never used again.
                if (temporary != null) temporary.delete();
                calls.remove(call);
                download.connectionPool().evictAll();
                download.dispatcher().executorService().shutdown();
            }
            String result = error;
            // Success is signalled with an empty JSONObject and "" as the error.
            main.post(() -> { if (!closed && runtime.sessions.current(owner)) reply.done(result.isEmpty() ? new JSONObject() : null, result); });
        });
    }

    /**
     * The closed flag is set before cancelling, so any callbacks still running drop their results.
     * shutdownNow also interrupts a save in progress.
     */
    @Override public void close() {
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
        io.shutdownNow();
    }
}
