/*
 * Fetches pages of the online directory for the signed-in session. load checks an optional cursor
 * and posts the session token, a limit of 50 and the cursor. A successful JSON envelope is then
 * parsed into a page. Every network result, success or failure, goes through finish, which moves
 * to the ui executor and delivers only if the captured session is still current. The constructor
 * builds a dedicated client from the shared one and refuses to construct if the origin policy
 * denies the directory origin.
 */
package com.miretia.nativev3.rtc;

import android.os.SystemClock;

import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class OnlineDirectoryClient {
    /**
     * On success the page is set and the error is empty; on any failure the page is null and the
     * error holds a message.
     */
    public interface Callback {
        void complete(OnlineDirectoryContract.Page page, String error);
    }

    private final SessionManager sessions;
    private final OkHttpClient http;
    private final Executor ui;

    public OnlineDirectoryClient(
            SessionManager sessions, OkHttpClient sharedClient, Executor ui) {
        this.sessions = sessions;
        // No cache, no retries and no redirects for directory requests.
        http = sharedClient.newBuilder().cache(null)
                .retryOnConnectionFailure(false).followRedirects(false)
                .followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS).build();
        this.ui = ui;
        if (!OriginPolicy.allowedHttp(OriginPolicy.ONLINE_DIRECTORY)) {
            throw new IllegalStateException("directory origin denied");
        }
    }

    public void load(String cursor, Callback callback) {
        // The capture pins the session this request belongs to. Having no session throws instead
        // of reporting through the callback.
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) {
            throw new IllegalStateException("Not authenticated");
        }
        String continuation = cursor == null ? "" : cursor;
        // A cursor must be 12 to 256 letters, digits, underscores or hyphens. Null or empty asks
        // for the first page.
        if (!continuation.isEmpty() && !continuation.matches("[A-Za-z0-9_-]{12,256}")) {
            // This rejection is delivered at once on the caller's thread, without going through
            // the ui executor or the session check.
            callback.complete(null, "目录游标无效");
            return;
        }
        FormBody.Builder form = new FormBody.Builder()
                .add("token", owner.tokenForRequest()).add("limit", "50");
        if (!continuation.isEmpty()) form.add("cursor", continuation);
        Request request = new Request.Builder()
                .url(OriginPolicy.ONLINE_DIRECTORY)
                .header("Cache-Control", "no-store").post(form.build()).build();
        // Results for a session that is no longer current are dropped in finish.
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException cause) {
                finish(owner, callback, null, "在线目录暂不可用");
            }

            @Override public void onResponse(
                    Call call, Response response) {
                try (Response value = response) {
                    // A declared length above 128 KiB fails before any reading. An unknown length
                    // is reported as -1, so it passes here and is bounded in readBounded.
                    if (!value.isSuccessful() || value.body() == null
                            || value.body().contentLength() > 131072L) {
                        throw new IOException();
                    }
                    String body = readBounded(value.body());
                    JSONObject envelope = new JSONObject(body);
                    // Every failure in this block, including a missing success flag and JSON
                    // errors, ends in the same invalid-response error through the catch.
                    if (!envelope.optBoolean("success")) throw new IOException();
                    OnlineDirectoryContract.Page page = OnlineDirectoryContract.page(
                            envelope.getJSONObject("data"), owner.stamp.uid,
                            SystemClock.elapsedRealtime());
                    finish(owner, callback, page, "");
                } catch (Exception ignored) {
                    finish(owner, callback, null, "在线目录返回无效");
                }
            }
        });
    }

    // Content-Length may be missing, so the body is also bounded while it is
    // read incrementally.
    private static String readBounded(ResponseBody body) throws IOException {
        try (InputStream input = body.byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            while (true) {
                int read = input.read(chunk);
                if (read == -1) return output.toString("UTF-8");
                // Checked before writing, so a body of exactly 131072 bytes is accepted and one
                // byte more fails.
                if (output.size() + read > 131072) {
                    throw new IOException("directory body too large");
                }
                output.write(chunk, 0, read);
            }
        }
    }

    private void finish(
            SessionManager.Capture owner, Callback callback,
            OnlineDirectoryContract.Page page, String error) {
        ui.execute(() -> {
            // If the session changed while the request was in flight, the callback is never
            // invoked at all.
            if (sessions.current(owner)) callback.complete(page, error);
        });
    }
}
