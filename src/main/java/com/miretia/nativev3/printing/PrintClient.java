/*
 * Wraps one OkHttp client for a 3D-printing web service: form-encoded actions, image uploads,
 * authenticated asset, mesh and camera fetches, public catalog previews, and streamed file
 * downloads. Most entry points capture the current session, add its bearer token, and register the
 * in-flight Call in a shared set so close() can cancel it. Network callbacks run on OkHttp
 * threads, then post results to the main looper, where they are delivered only if the client is
 * still open and the captured session is still current. Otherwise results are dropped and any
 * decoded bitmap is recycled. Most entry points return silently, with no callback, when the client
 * is closed or no session exists.
 */
package com.miretia.nativev3.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.BoundedBitmap;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.ReadTransport;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrintClient implements AutoCloseable {
    public static final String URL = "https://print.example/api_print3d_v1.php";

    private final NativeRuntime runtime;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because OkHttp worker threads remove calls while close() may iterate on another
     * thread.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is read on network, upload and main threads after close() sets it.
     */
    private volatile boolean closed;

    public PrintClient(NativeRuntime runtime) {
        this.runtime = runtime;
        // Derived with newBuilder, so it shares the base client's connection pool and dispatcher.
        // Retries on connection failure are off, so OkHttp never silently resends a POST.
        // Redirects are not followed, and each call is capped at 35 seconds in total.
        http = runtime.api.socketClient().newBuilder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(35, TimeUnit.SECONDS)
                .build();
    }

    /**
     * In call and upload, success gives the response's data object (null if absent) with an empty
     * error. Failure gives null data with a message, and 4xx messages carry a leading separator.
     */
    public interface Reply {
        void done(JSONObject data, String error);
    }

    /**
     * The bitmap is null on any failure, including non-2xx responses and decode errors.
     */
    public interface Photo {
        void done(Bitmap bitmap);
    }

    /**
     * Takes alternating key and value arguments, e.g. obj("id", 7, "role", "front") builds two
     * entries. An odd count fails on the index past the end. A non-String key fails the cast. A
     * value JSONObject rejects, such as NaN, surfaces as IllegalArgumentException.
     */
    public static JSONObject obj(Object... values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                json.put((String) values[i], values[i + 1]);
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return json;
    }

    public static String key() {
        // Each call returns a fresh random UUID with a fixed prefix.
        return "print-" + UUID.randomUUID();
    }

    public void call(String action, JSONObject fields, Reply callback) {
        // Captured before anything else so every later check compares against this same session.
        // If the user switches sessions, replies for the old one are dropped.
        SessionManager.Capture session = runtime.sessions.capture();
        if (session == null || closed) {
            return;
        }
        FormBody.Builder form = new FormBody.Builder().add("action", action);
        Iterator<String> names = fields.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Every field value is sent as its string form, because form bodies carry only text.
            form.add(name, fields.optString(name));
        }
        request(session, new Request.Builder()
                .url(URL)
                .header("Authorization", "Bearer " + session.tokenForRequest())
                .post(form.build())
                .build(), callback);
    }

    private void request(SessionManager.Capture session, Request request, Reply callback) {
        // The read flag decides which failure message the user sees. A failed read only asks for a
        // retry. A failed write warns that the submission may already have gone through.
        boolean read = ReadTransport.readBody(request, true);
        ReadTransport.enqueue(http, request, calls, read, () -> !closed && runtime.sessions.current(session),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException error) {
                        calls.remove(call);
                        finish(null, read ? "暂未连接到打印服务，请重试读取；没有发起打印操作。" : "提交结果待核对，请查询原作品，避免重复提交或开印。");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try (response) {
                            // The body is parsed with a 2 MiB cap. An oversized or malformed body
                            // throws into the catch below.
                            JSONObject body = BoundedJson.read(response.body(), 2 * 1024 * 1024);
                            // The service's own success flag decides the outcome, not the HTTP
                            // status, so a 200 reply can still carry an error message.
                            if (body.optBoolean("success")) {
                                finish(body.optJSONObject("data"), "");
                            } else {
                                // A leading unit separator marks messages from 4xx responses.
                                finish(null, (response.code() >= 400 && response.code() < 500 ? "\u001F" : "")
                                        + body.optString("msg", "操作未完成，请刷新核对"));
                            }
                        } catch (Exception ignored) {
                            finish(null, "返回结果未能核对，请刷新原作品。");
                        } finally {
                            // Removal happens in finally so parse failures also untrack the call.
                            calls.remove(call);
                        }
                    }

                    private void finish(JSONObject data, String error) {
                        main.post(() -> {
                            // The second check runs on the main thread because close() or a
                            // session switch may happen between the network reply and this post.
                            if (!closed && runtime.sessions.current(session)) callback.done(data, error);
                        });
                    }
                });
    }

    public void upload(Context context, String requestKey, Uri uri, String role, Reply callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        if (session == null || closed) {
            return;
        }
        // Reading a content URI can block, so it runs on a dedicated thread. The request itself
        // then goes through the shared asynchronous path.
        new Thread(() -> {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) {
                    throw new IOException();
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a file of exactly 10,000,000 bytes passes. If
                    // output holds 9,995,000 bytes and 8,192 more arrive, the sum of 10,003,192
                    // aborts.
                    if (output.size() + read > 10000000) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, read);
                }
                // Checked again after reading because a slow read may outlast close() or a session
                // change. Returning here sends no callback.
                if (closed || !runtime.sessions.current(session)) {
                    return;
                }
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", requestKey)
                        .addFormDataPart("role", role)
                        .addFormDataPart("file", "image",
                                RequestBody.create(output.toByteArray(), MediaType.get("application/octet-stream")))
                        .build();
                request(session, new Request.Builder()
                        .url(URL)
                        .header("Authorization", "Bearer " + session.tokenForRequest())
                        .post(body)
                        .build(), callback);
            } catch (Exception failure) {
                main.post(() -> {
                    if (!closed && runtime.sessions.current(session)) {
                        callback.done(null, "请选择不超过10MB的图片");
                    }
                });
            }
        }, "print-image-upload").start();
    }

    public void photo(String asset, Photo callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        // The asset must be exactly 32 lowercase hex characters. Anything else returns silently
        // before any URL is built.
        if (session == null || closed || !asset.matches("[a-f0-9]{32}")) {
            return;
        }
        Call call = http.newCall(new Request.Builder()
                .url(URL + "?asset=" + asset)
                .header("Authorization", "Bearer " + session.tokenForRequest())
                .build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                calls.remove(call); done(null);
            }
            @Override public void onResponse(Call call, Response response) {
                Bitmap image = null;
                try (response) {
                    if (response.isSuccessful()) {
                        // The two numeric arguments are passed straight to BoundedBitmap.read. A
                        // null result or an exception leaves image null.
                        image = BoundedBitmap.read(response.body(), 10000000, 1100);
                    }
                } catch (Exception ignored) {
                } finally {
                    calls.remove(call);
                }
                done(image);
            }
            private void done(Bitmap image) {
                main.post(() -> {
                    if (closed || !runtime.sessions.current(session)) {
                        // Nobody will receive this bitmap, so it is recycled here to free its
                        // pixel memory.
                        if (image != null) image.recycle();
                    } else {
                        callback.done(image);
                    }
                });
            }
        });
    }

    /**
     * Uses the same asset URL as photo, but parses the reply as JSON mesh data instead of an
     * image.
     */
    public void geometry(String asset, Reply callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        if (session == null || closed || !asset.matches("[a-f0-9]{32}")) {
            return;
        }
        Call call = http.newCall(new Request.Builder()
                .url(URL + "?asset=" + asset)
                .header("Authorization", "Bearer " + session.tokenForRequest())
                .build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                calls.remove(call);
                main.post(() -> {
                    if (!closed && runtime.sessions.current(session)) {
                        callback.done(null, "模型载入失败，请重试");
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) {
                JSONObject result = null;
                try (response) {
                    if (response.isSuccessful()) result = meshJson(response.body());
                } catch (Exception ignored) {
                } finally {
                    calls.remove(call);
                }
                JSONObject data = result;
                main.post(() -> {
                    if (!closed && runtime.sessions.current(session)) {
                        // Any failed or unsuccessful response arrives as null data with a
                        // non-empty message. A parsed mesh arrives with an empty error.
                        callback.done(data, data == null ? "模型暂不可用" : "");
                    }
                });
            }
        });
    }

    private static JSONObject meshJson(ResponseBody body) throws Exception {
        // A missing body or a declared length over 8 MiB fails early. An unknown length (-1)
        // passes and is enforced while streaming below.
        if (body == null || body.contentLength() > 8 * 1024 * 1024) {
            throw new IOException("Mesh too large");
        }
        try (InputStream input = body.byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Same pre-write check as the upload loop, with a cap of 8 MiB (8,388,608 bytes).
                if (output.size() + read > 8 * 1024 * 1024) throw new IOException("Mesh too large");
                output.write(buffer, 0, read);
            }
            // Decoded as UTF-8. Invalid JSON throws JSONException, which geometry turns into a
            // null result.
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Needs no session and sends no token. If the closed flag is set, it returns without a
     * callback.
     */
    public void libraryPhoto(String id, Photo callback) {
        if (!PrintStudioCatalog.validModelId(id) || closed) {
            return;
        }
        // Ids unknown to the catalog go straight to the per-model preview. Known ids try the
        // featured image first.
        if (PrintStudioCatalog.item(id) == null) {
            fetchLibraryPhoto(catalogFile(id, "preview.webp"), callback);
            return;
        }
        String remote = "https://print.example/print3d/featured-v1/" + id + ".webp";
        fetchLibraryPhoto(remote, image -> {
            // The fallback runs on the main thread and only after a null result. fetchLibraryPhoto
            // rechecks closed before starting it.
            if (image != null) callback.done(image);
            else fetchLibraryPhoto(catalogFile(id, "preview.webp"), callback);
        });
    }

    private static String catalogFile(String id, String name) {
        return "https://print.example/print3d/models/" + id + "/" + name;
    }

    /**
     * Public catalog fetch. Delivery depends only on the closed flag, not on any session.
     */
    private void fetchLibraryPhoto(String url, Photo callback) {
        if (closed) {
            return;
        }
        Call call = http.newCall(new Request.Builder().url(url).build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                calls.remove(call); done(null);
            }
            @Override public void onResponse(Call call, Response response) {
                Bitmap image = null;
                try (response) {
                    if (response.isSuccessful()) image = BoundedBitmap.read(
                            response.body(), 2000000, 1000);
                } catch (Exception ignored) {
                } finally {
                    calls.remove(call);
                }
                done(image);
            }
            private void done(Bitmap image) {
                main.post(() -> {
                    if (closed) {
                        if (image != null) image.recycle();
                    } else callback.done(image);
                });
            }
        });
    }

    public void camera(String room, Photo callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        // The room id follows the same 32-hex-character rule as asset ids.
        if (session == null || closed || !room.matches("[a-f0-9]{32}")) return;
        Call call = http.newCall(new Request.Builder()
                .url(URL + "?camera=" + room)
                .header("Authorization", "Bearer " + session.tokenForRequest())
                .build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                calls.remove(call); done(null);
            }
            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    // A declared length over 2,000,000 bytes is rejected without reading. An
                    // unknown length (-1) falls through to BoundedBitmap's own limit.
                    if (!response.isSuccessful() || response.body() == null
                            || response.body().contentLength() > 2000000L) {
                        done(null);
                        return;
                    }
                    done(BoundedBitmap.read(response.body(), 2000000, 1000));
                } catch (Exception ignored) {
                    done(null);
                } finally { calls.remove(call); }
            }
            private void done(Bitmap image) { main.post(() -> {
                // A late image is recycled instead of delivered. A null image needs no cleanup.
                if (!closed && runtime.sessions.current(session)) callback.done(image);
                else if (image != null) image.recycle(); });
            }
        });
    }

    public void download(Context context, String asset, Uri target, Reply callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        if (session == null || closed || !asset.matches("[a-f0-9]{32}")) return;
        Request request = new Request.Builder().url(URL + "?asset=" + asset)
                .header("Authorization", "Bearer " + session.tokenForRequest()).build();
        downloadTo(context, target, callback, session, request);
    }

    /**
     * Unlike the other entry points, an invalid id calls back immediately on the caller's thread.
     * The request carries no token, but delivery is still tied to the session.
     */
    public void downloadCatalog(Context context, String id, Uri target, Reply callback) {
        SessionManager.Capture session = runtime.sessions.capture();
        if (session == null || closed) {
            return;
        }
        if (!PrintStudioCatalog.validModelId(id)) {
            callback.done(null, "文件信息已失效。");
            return;
        }
        downloadTo(context, target, callback, session,
                new Request.Builder().url(catalogFile(id, "model.stl")).build());
    }

    /**
     * Streams straight into the chosen document instead of buffering, so files up to the
     * 80,000,000-byte cap never sit fully in memory.
     */
    private void downloadTo(Context context, Uri target, Reply callback, SessionManager.Capture session, Request request) {
        Call call = http.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                calls.remove(call); done("下载中断，请重新选择保存位置");
            }
            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    try (InputStream input = response.body().byteStream();
                         OutputStream output = context.getContentResolver().openOutputStream(target, "wt")) {
                        if (output == null) throw new IOException();
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked per 64 KiB chunk, so close(), a session switch or thread
                            // interruption stops a long download within one buffer.
                            if (closed || !runtime.sessions.current(session) || Thread.currentThread().isInterrupted()) {
                                throw new IOException();
                            }
                            total += read;
                            if (total > 80000000L) throw new IOException();
                            output.write(buffer, 0, read);
                        }
                        // Guards against truncated bodies. A declared length of 1,000,000 with
                        // only 999,000 bytes received fails. An unknown length skips this check.
                        if (response.body().contentLength() >= 0
                                && total != response.body().contentLength()) throw new IOException();
                    }
                    done("文件已保存");
                } catch (Exception failure) {
                    done("保存未完成，请检查存储空间后重试");
                } finally { calls.remove(call); }
            }
            private void done(String message) { main.post(() -> {
                // Success and failure both deliver an empty object and a non-empty message, so
                // callers tell them apart by the text.
                if (!closed && runtime.sessions.current(session)) callback.done(obj(), message); }); }
        });
    }

    @Override
    public void close() {
        // Set before cancelling, so callbacks triggered by the cancellation see closed and drop
        // their results.
        closed = true;
        // Cancelling makes each call fail, and its onFailure then removes it and posts a result
        // that is discarded.
        for (Call call : calls) call.cancel();
        calls.clear();
    }
}
