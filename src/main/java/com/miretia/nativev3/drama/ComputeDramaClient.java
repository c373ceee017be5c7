/*
 * Sends actions, photo uploads and media requests to the compute drama service through an OkHttp
 * client built from the runtime's socket client, with retries, redirects and cookies turned off
 * and a 45-second call timeout. Each public entry point first captures the current session and
 * returns without replying if there is none or the client is closed. Replies are posted to the
 * main thread and dropped if the client closed or the captured session stopped being current
 * meanwhile. Form actions and uploads share send, while image, prepareGroupVideo and download
 * fetch URLs built by media. In-flight calls sit in a shared set and heavy work runs on one io
 * thread, so close can cancel both.
 */
package com.miretia.nativev3.drama;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatVideoPreparation;
import com.miretia.nativev3.im.LocalChatMediaProbe;
import com.miretia.nativev3.net.BoundedBitmap;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.ReadTransport;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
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

/** Client for the compute drama service: actions, photo upload, media images, and final video download. */
public final class ComputeDramaClient implements AutoCloseable {
    /**
     * Receives the data object on success, a message, and a flag that send derives per outcome:
     * true for a 5xx, 401 or KEY_CONFLICT response, or for a transport failure when the read flag
     * from ReadTransport was false.
     */
    public interface Reply { void done(JSONObject data, String error, boolean unknown); }
    public interface ImageReply { void done(Bitmap image); }
    public interface GroupVideoReply { void done(ChatMediaDraftStore.Draft draft, String error); }
    private final NativeRuntime runtime;
    private final OkHttpClient http;
    /**
     * Bound to the main looper so every reply reaches callers on the UI thread whatever thread
     * finished the work.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Concurrent set because calls are added on the caller thread and removed on OkHttp and io
     * threads; close cancels whatever is still in it.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * A single thread, so photo encoding and video transfers run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because OkHttp callbacks and the io thread read it after close sets it on another
     * thread.
     */
    private volatile boolean closed;

    public ComputeDramaClient(NativeRuntime runtime) {
        this.runtime = runtime;
        // Disabling retry and redirects means a failed or redirected post is not silently resent,
        // and the bearer header stays on the one host.
        http = runtime.api.socketClient().newBuilder().retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
                .callTimeout(45, TimeUnit.SECONDS).build();
    }

    /**
     * Reads arguments as alternating key and value, so obj("saved", true) yields {"saved":true};
     * an odd count or a non-String key throws, and a JSONException is rethrown as
     * IllegalArgumentException.
     */
    public static JSONObject obj(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }

    /** Builds a media URL for a known kind and a 32-hex hash only. */
    public static String media(String kind, String hash) {
        // Accepts only exactly 32 lowercase hex characters and one of the three kinds, so the
        // query string can only take these fixed shapes; anything else throws
        // IllegalArgumentException.
        if (!hash.matches("[a-f0-9]{32}")
                || !Arrays.asList("photo", "job", "poster").contains(kind))
            throw new IllegalArgumentException();
        return "https://drama-service.example/api_compute_drama_media_v1.php?" + kind + "=" + hash;
    }

    /** Posts the action and its params as form fields. */
    public void call(String action, JSONObject params, Reply reply) {
        // The action goes in first, then each param is added in its string form via optString, so
        // nested values are sent as their JSON text.
        FormBody.Builder body = new FormBody.Builder().add("action", action);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            body.add(key, params.optString(key));
        }
        send("api_compute_drama_v1.php", body.build(), reply);
    }

    private void send(String path, RequestBody body, Reply reply) {
        // Capturing before the request is built ties the token and every later liveness check to
        // the same session.
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        Request request = new Request.Builder().url("https://drama-service.example/" + path)
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store").post(body).build();
        // The flag from readBody selects which failure messages are used and is handed to enqueue
        // together with a check that the client is open and the session unchanged.
        boolean unknown = ReadTransport.readBody(request, false);
        ReadTransport.enqueue(http, request, calls, unknown,
                () -> !closed && runtime.sessions.current(owner), new Callback() {
            private void done(JSONObject data, String error, boolean uncertain) {
                // Re-checks on the main thread, because the session may have switched between the
                // network callback and this post.
                main.post(() -> { if (!closed && runtime.sessions.current(owner)) reply.done(data, error, uncertain); });
            }
            @Override public void onFailure(Call call, IOException e) {
                calls.remove(call);
                // When the read flag is set, the reply flag is false and the message asks for a
                // retry; otherwise the flag is true and the message says the original submission
                // is kept and should be looked up.
                done(null, unknown ? "暂未连接到制作服务，请重试读取"
                        : "连接中断，正在保留原提交，请查询原任务", !unknown);
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response raw = response) {
                    // BoundedJson caps the body at 524,288 bytes. Data is passed only when success
                    // is true, yet msg is passed either way; for example a 200 carrying error_code
                    // KEY_CONFLICT gives a true flag.
                    JSONObject json = BoundedJson.read(raw.body(), 524_288);
                    boolean conflict = json.optString("error_code").equals("KEY_CONFLICT");
                    done(json.optBoolean("success") ? json.optJSONObject("data") : null,
                            json.optString("msg"), raw.code() >= 500 || raw.code() == 401 || conflict);
                } catch (Exception e) {
                    // Reached on a parse failure or an oversized body, and it splits on the read
                    // flag the same way as onFailure.
                    done(null, unknown ? "服务返回不完整，请重试读取" : "结果尚未确认，请查询原任务", !unknown);
                } finally { calls.remove(call); }
            }
        });
    }

    /** Decodes, downsamples, and orients the picked photo, then uploads it as
     * a JPEG of at most 8 MiB. */
    public void upload(Context context, Uri selected, Reply reply) {
        // Captured on the caller's thread so the io task checks against the session that asked for
        // the upload.
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        io.execute(() -> {
            try {
                // A bounds-only decode reads the dimensions without allocating pixels; a
                // non-positive size means the stream is not a decodable image and leads to the
                // generic photo error.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(selected)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                    throw new IOException();
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Doubles the sample size until the longer side divided by it is at most 1,600:
                // for 4000x3000, 4000 and 2000 are too large and 1000 is not, so the sample is 4
                // and the decode is about 1000x750.
                while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1_600) {
                    if (decode.inSampleSize == 0) decode.inSampleSize = 1;
                    decode.inSampleSize *= 2;
                }
                // Decode downsampled raster data rather than the full-resolution source.
                Bitmap picture;
                // The content stream is opened anew for each pass because the previous decode
                // consumed it.
                try (InputStream in = context.getContentResolver().openInputStream(selected)) {
                    picture = BitmapFactory.decodeStream(in, null, decode);
                }
                if (picture == null) throw new IOException();
                // Kept in its own try so a missing or unreadable EXIF block leaves the normal
                // orientation instead of failing the upload.
                int cameraOrientation = ExifInterface.ORIENTATION_NORMAL;
                try (InputStream in = context.getContentResolver().openInputStream(selected)) {
                    if (in != null) cameraOrientation = new ExifInterface(in)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException ignored) {}
                Matrix orientation = new Matrix();
                // Maps the EXIF tag to a matrix; transpose and transverse are a 90 or 270 degree
                // rotation followed by a horizontal mirror.
                switch (cameraOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: orientation.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: orientation.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: orientation.setRotate(270); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        orientation.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        orientation.setScale(1, -1); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        orientation.setRotate(90); orientation.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        orientation.setRotate(270); orientation.postScale(-1, 1); break;
                    default: break;
                }
                if (!orientation.isIdentity()) {
                    Bitmap corrected = Bitmap.createBitmap(picture, 0, 0,
                            picture.getWidth(), picture.getHeight(), orientation, true);
                    // createBitmap can hand back the source itself, so the source is recycled only
                    // when a new bitmap was produced; otherwise the result would be recycled.
                    if (corrected != picture) { picture.recycle(); picture = corrected; }
                }
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                // The 8,388,608-byte limit applies to the JPEG at quality 90, not to the source
                // file, and the bitmap is released before the size check.
                picture.compress(Bitmap.CompressFormat.JPEG, 90, encoded);
                picture.recycle();
                if (encoded.size() > 8_388_608) throw new IOException();
                // Encoding can be slow, so the session is checked again; if it changed, the task
                // ends without any reply.
                if (closed || !runtime.sessions.current(owner)) return;
                // send captures the session again itself and queues the multipart post from the io
                // thread.
                send("api_compute_drama_upload_v1.php", new MultipartBody.Builder()
                        .setType(MultipartBody.FORM).addFormDataPart("file", "actor.jpg",
                                RequestBody.create(encoded.toByteArray(), MediaType.get("image/jpeg"))).build(), reply);
            } catch (Exception e) {
                main.post(() -> { if (!closed && runtime.sessions.current(owner))
                    reply.done(null, "无法读取照片，请换一张清晰照片", false); });
            }
        });
    }

    /**
     * Shorthand for image with the photo kind.
     */
    public void photo(String hash, ImageReply reply) { image("photo", hash, reply); }

    /** Downloads an authenticated compute image into bounded app memory. */
    public void image(String kind, String hash, ImageReply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        final String url;
        // An invalid kind or hash is answered with null at once on the caller's thread, not
        // through the main handler.
        try { url = media(kind, hash); }
        catch (IllegalArgumentException e) { reply.done(null); return; }
        Call call = http.newCall(new Request.Builder().url(url)
                .header("Authorization", "Bearer " + owner.tokenForRequest()).build());
        calls.add(call);
        call.enqueue(new Callback() {
            private void done(Bitmap picture) { main.post(() -> {
                // A bitmap arriving after close or a session change is recycled instead of being
                // handed over; a null image covers every failure.
                if (closed || !runtime.sessions.current(owner)) { if (picture != null) picture.recycle(); }
                else reply.done(picture); }); }
            @Override public void onFailure(Call c, IOException e) { calls.remove(c); done(null); }
            @Override public void onResponse(Call c, Response response) {
                Bitmap picture = null;
                try (Response raw = response) {
                    if (raw.isSuccessful())
                        picture = BoundedBitmap.read(raw.body(), 2_097_152, kind.equals("photo") ? 512 : 768);
                } catch (Exception ignored) {} finally { calls.remove(c); }
                done(picture);
            } });
    }

    /** Checks the job and group, downloads the final MP4, verifies the
     * optional SHA-256, and adds it as a group chat video draft. */
    public void prepareGroupVideo(Context context, String token, String expectedSha,
            String groupId, GroupVideoReply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        final String url;
        // Both the job token and the group id are checked before any request; any exception gives
        // an immediate error reply on the caller's thread.
        try { url = media("job", token); OwnGroups.id(groupId); }
        catch (Exception e) { reply.done(null, "无法核对这段成片，请刷新作品"); return; }
        // An empty expected hash skips verification; otherwise it must be 64 lowercase hex
        // characters to match the digest format built below.
        if (!expectedSha.isEmpty() && !expectedSha.matches("[a-f0-9]{64}")) {
            reply.done(null, "成片校验信息无效，请刷新作品"); return;
        }
        // A derived client allowing up to 12 minutes per call, with at most 90 seconds between
        // reads.
        OkHttpClient longHttp = http.newBuilder().callTimeout(12, TimeUnit.MINUTES)
                .readTimeout(90, TimeUnit.SECONDS).build();
        Call call = longHttp.newCall(new Request.Builder().url(url + "&download=1")
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store").build());
        // Registered before the io task starts so close can cancel it even while it waits in the
        // queue.
        calls.add(call);
        io.execute(() -> {
            ChatMediaDraftStore.Draft result = null;
            String error = "";
            byte[] prepared = null;
            File transfer = null;
            // Also fails once the io thread is interrupted, which shutdownNow in close causes.
            BooleanSupplier live = () -> !closed
                    && !Thread.currentThread().isInterrupted()
                    && runtime.sessions.current(owner);
            try {
                // An early return here or below leaves the lambda with no reply posted; the
                // finally block still cleans up.
                if (!live.getAsBoolean()) return;
                // The download lands in a temp file in the private work directory, and finally
                // deletes it.
                transfer = File.createTempFile("work-", ".mp4",
                        ChatVideoPreparation.privateWorkDirectory(context));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    // Requires a 2xx status, a body and a media type of exactly video/mp4 with any
                    // parameters ignored; a 404 gets the unavailable message and other failures
                    // the retry message.
                    if (!response.isSuccessful() || body == null
                            || !response.header("Content-Type", "").split(";", 2)[0]
                                    .equalsIgnoreCase("video/mp4"))
                        throw new IOException(response.code() == 404
                                ? "该作品暂不可用，请刷新作品" : "成片下载未完成，请重试");
                    // contentLength is -1 when unknown; a declared size above 104,857,600 bytes
                    // (100 MiB) is refused before reading, and the loop enforces the same cap on
                    // actual bytes.
                    long declared = body.contentLength();
                    if (declared > 104_857_600L)
                        throw new IOException("成片超过本机处理上限，请先导出较小的视频");
                    try (InputStream in = body.byteStream();
                            OutputStream out = new FileOutputStream(transfer)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            if (!live.getAsBoolean()) return;
                            copied += read;
                            if (copied > 104_857_600L) throw new IOException(
                                    "成片超过本机处理上限，请先导出较小的视频");
                            // Each chunk is hashed as it is written, so the digest covers exactly
                            // the bytes in the temp file.
                            out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        }
                    }
                    // Rejects an empty body, or a byte count that differs from a declared length.
                    if (copied == 0 || (declared >= 0 && copied != declared))
                        throw new IOException("成片下载不完整，请重试");
                }
                if (!expectedSha.isEmpty()) {
                    StringBuilder actual = new StringBuilder(64);
                    // Formats each byte as two lowercase hex digits, matching the validated form
                    // of the expected hash.
                    for (byte value : digest.digest())
                        actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    if (!expectedSha.contentEquals(actual))
                        throw new IOException("成片已更新，请刷新作品后重试");
                }
                if (!live.getAsBoolean()) return;
                // The prepared bytes are probed for a duration before being stored as a group
                // video draft under the session's uid.
                prepared = ChatVideoPreparation.preparePrivateWork(context, transfer, live);
                int durationMillis = LocalChatMediaProbe.video(prepared).durationMillis;
                if (!live.getAsBoolean()) return;
                result = new ChatMediaDraftStore(context, owner.stamp.uid, "group", groupId)
                        .add("video", "video/mp4", durationMillis, prepared);
            } catch (IOException e) {
                // IOException messages raised above are shown as is, with a fallback when absent;
                // any other exception gets a generic storage or draft message.
                error = e.getMessage() != null ? e.getMessage() : "成片未能读取，请重试";
            }
            catch (Exception e) { error = "暂不能准备成片，请检查本机空间或群聊待发附件"; }
            finally {
                calls.remove(call);
                // Zeroes the prepared bytes and deletes the temp file whether or not the draft was
                // added.
                if (prepared != null) Arrays.fill(prepared, (byte) 0);
                if (transfer != null) transfer.delete();
            }
            // Copied into final locals so the posted lambda can capture them.
            ChatMediaDraftStore.Draft finishedDraft = result;
            String finishedError = error;
            main.post(() -> { if (!closed && runtime.sessions.current(owner)) reply.done(finishedDraft, finishedError); });
        });
    }

    /** Streams the final MP4 straight into the destination the user chose. */
    public void download(Context context, String token, Uri destination, Reply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        // A call timeout of 0 means no overall limit in OkHttp, so only a 90-second read gap ends
        // a slow transfer.
        OkHttpClient longHttp = http.newBuilder().callTimeout(0, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS).build();
        // media throws to the caller here if the token is not a 32-hex hash.
        Call call = longHttp.newCall(new Request.Builder().url(media("job", token) + "&download=1")
                .header("Authorization", "Bearer " + owner.tokenForRequest()).build());
        calls.add(call);
        io.execute(() -> {
            boolean success = false;
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null
                        || !"video/mp4".equalsIgnoreCase(response.header("Content-Type", "")
                        .split(";", 2)[0])) throw new IOException();
                long written = 0;
                try (InputStream in = body.byteStream();
                        OutputStream out = context.getContentResolver()
                                .openOutputStream(destination, "wt")) {
                    if (out == null) throw new IOException();
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // A close or session change mid-stream throws, which sends control to the
                        // cleanup that deletes the destination.
                        if (closed || !runtime.sessions.current(owner)) throw new IOException();
                        out.write(buffer, 0, read); written += read;
                    }
                    // Fails on an empty body or a length mismatch, so a partial file is not
                    // reported as saved.
                    if (written == 0 || (body.contentLength() >= 0
                            && written != body.contentLength())) throw new IOException();
                    out.flush();
                }
                success = true;
            } catch (Exception ignored) {
                // Any failure tries to delete the chosen document; if that fails too it is
                // ignored.
                try { DocumentsContract.deleteDocument(
                        context.getContentResolver(), destination); }
                catch (Exception ignoredCleanup) {}
            } finally { calls.remove(call); }
            boolean finished = success;
            // The flag is false here in every case; success carries {"saved":true}.
            main.post(() -> { if (!closed && runtime.sessions.current(owner)) reply.done(
                    finished ? obj("saved", true) : null,
                    finished ? "视频已保存到所选位置" : "下载未完成，可重新选择保存位置", false); });
        });
    }

    @Override public void close() {
        // Setting closed first makes pending posts, loops and liveness checks stop; shutdownNow
        // interrupts the running io task and drops queued ones.
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
        io.shutdownNow();
    }
}
