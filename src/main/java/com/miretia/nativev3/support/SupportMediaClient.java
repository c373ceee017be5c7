/*
 * Sends and fetches support attachments, each as a form POST to one support endpoint carrying the
 * bearer token of the session captured when the call starts. upload checks the key, type and size,
 * hashes the image and sends it as multipart. receipt asks by the same key, and send maps the
 * bounded JSON answer to ok, retry, data and message. download fetches an attachment and accepts
 * it only if its declared type matches what the bytes decode as. Results go through the ui
 * executor and reach the callback only while that captured session is still current.
 */
package com.miretia.nativev3.support;

import android.graphics.BitmapFactory;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Private feedback images: upload under a client key, receipt lookup by that key, and download by attachment id. */
public final class SupportMediaClient {
    /**
     * The 8 MiB limit shared by inspect, bounded and upload.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private final SessionManager sessions;
    private final OkHttpClient http;
    private final Executor ui;

    /**
     * A derived client, so the caller's client keeps its own redirect and retry settings.
     */
    public SupportMediaClient(SessionManager sessions, OkHttpClient http, Executor ui) {
        this.sessions = sessions; this.ui = ui;
        // No redirects, so the bearer token never follows a 3xx; no silent resend of an upload.
        this.http = http.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
    }

    /** Bounds-only decode: JPEG, PNG or WebP of 1 byte to 8 MiB, each side at most 8192 and at most 16,000,000 pixels. */
    public static BitmapFactory.Options inspect(byte[] image) throws IOException {
        if (image == null || image.length < 1 || image.length > MAX_BYTES) throw new IOException("图片需小于8MB");
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        // A bounds-only decode fills outMimeType, outWidth and outHeight without allocating
        // pixels. Undecodable bytes leave the type null and the sizes negative, so they fail the
        // check below.
        BitmapFactory.decodeByteArray(image, 0, image.length, info);
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(info.outMimeType)
                || info.outWidth < 1 || info.outHeight < 1 || info.outWidth > 8192 || info.outHeight > 8192
                || (long) info.outWidth * info.outHeight > 16_000_000L) {
            throw new IOException("仅支持JPEG、PNG或WebP图片");
        }
        return info;
    }

    /** Reads the whole stream, failing once it passes 8 MiB. */
    public static byte[] bounded(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = input.read(buffer)) != -1;) {
            // The check comes before the write, so exactly 8 MiB is accepted and one byte more
            // fails.
            if (out.size() + read > MAX_BYTES) throw new IOException("图片需小于8MB");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public void upload(byte[] image, String mime, String key, SupportRepository.Callback cb) {
        // The capture is taken once and used both for the token and for the delivery check.
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) { cb.result(false, false, null, "请先登录"); return; }
        StringBuilder sha = new StringBuilder();
        try {
            // The bytes were inspected when the draft took them; here only their stated type is rechecked.
            if (key == null || !key.matches("native3_media_[a-f0-9]{32}") || image == null || image.length < 1 || image.length > MAX_BYTES
                    || !Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mime)) throw new IOException();
            // Lowercase hex SHA-256 of the image, 64 characters, sent alongside the bytes.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) sha.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        } catch (Exception invalid) {
            // Any failed check reports the same message, sends nothing, and does not ask for a
            // retry.
            cb.result(false, false, null, "原图片不能安全核对，尚未上传。");
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload").addFormDataPart("client_upload_key", key)
                .addFormDataPart("media_type", mime).addFormDataPart("sha256", sha.toString())
                .addFormDataPart("size_bytes", Integer.toString(image.length))
                .addFormDataPart("file", "image", RequestBody.create(image, MediaType.get(mime))).build();
        // A lost answer leaves the upload unknown, so it is reported as retry and later read back by key.
        send(owner, body, true, cb);
    }

    public void receipt(String key, SupportRepository.Callback cb) {
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) { cb.result(false, false, null, "请先登录"); return; }
        if (key == null || !key.matches("native3_media_[a-f0-9]{32}")) { cb.result(false, false, null, "原上传编号无效"); return; }
        // Passed as a read, so an unclear answer is reported as a failure without retry.
        send(owner, new FormBody.Builder().add("action", "upload_receipt").add("client_upload_key", key).build(), false, cb);
    }

    /**
     * The write flag decides whether an unclear outcome is reported as retry.
     */
    private void send(SessionManager.Capture owner, RequestBody body, boolean write, SupportRepository.Callback cb) {
        http.newCall(request(owner, body)).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException error) {
                deliver(false, write, null, write ? "上传结果尚未确认，请稍后查询原上传结果。" : "网络异常，请重新读取。");
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    // Parsed by BoundedJson with a 64 KiB limit; anything it throws ends in the
                    // catch below.
                    JSONObject root = BoundedJson.read(response.body(), 64 * 1024);
                    JSONObject data = root.optJSONObject("data");
                    // Success needs status 200, a success field that is the Boolean true, and a
                    // data object.
                    if (response.code() == 200 && Boolean.TRUE.equals(root.opt("success")) && data != null) {
                        deliver(true, false, data, "");
                        return;
                    }
                    String code = root.optString("error_code");
                    // Only a 4xx with an error code is a definite refusal; any other failure of an upload stays unknown.
                    boolean terminal = response.code() >= 400 && response.code() < 500 && !code.isEmpty();
                    // The error code is passed on as data only when the server sent one.
                    deliver(false, write && !terminal, code.isEmpty() ? null : new JSONObject().put("error_code", code),
                            root.optString("msg", "上传回执暂未取得。"));
                } catch (Exception unreadable) {
                    // An unreadable answer counts like a lost one: an upload stays unknown.
                    deliver(false, write, null, "响应无法确认，请稍后查询原上传结果。");
                }
            }
            private void deliver(boolean ok, boolean retry, JSONObject data, String message) {
                // sessions.runIfCurrent receives the start-time capture, so a later account does
                // not get this result.
                ui.execute(() -> sessions.runIfCurrent(owner, () -> cb.result(ok, retry, data, message)));
            }
        });
    }

    public void download(long id, SupportRepository.ImageCallback cb) {
        SessionManager.Capture owner = sessions.capture();
        // Without a session or a positive id, the callback fails at once and no request is made.
        if (owner == null || id <= 0) { cb.result(false, null, null, owner == null ? "请先登录" : "附件编号无效"); return; }
        RequestBody form = new FormBody.Builder().add("action", "attachment").add("attachment_id", Long.toString(id)).build();
        http.newCall(request(owner, form)).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException error) { deliver(null, null); }
            @Override public void onResponse(Call call, Response response) {
                byte[] bytes = null;
                try (Response ignored = response) {
                    MediaType type = response.body() == null ? null : response.body().contentType();
                    // A non-200 status or a missing content type ends in the failure path.
                    if (response.code() != 200 || type == null) throw new IOException();
                    bytes = bounded(response.body().byteStream());
                    // Only type and subtype are compared, so parameters such as a charset are
                    // dropped.
                    String mime = type.type() + "/" + type.subtype();
                    // The declared type must be the one the bytes decode as.
                    if (!mime.equals(inspect(bytes).outMimeType)) throw new IOException();
                    deliver(bytes, mime);
                } catch (Exception unreadable) {
                    // Bytes already read are zeroed before the failure is reported.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                    deliver(null, null);
                }
            }
            private void deliver(byte[] bytes, String mime) {
                ui.execute(() -> {
                    // If the session changed meanwhile, the bytes are zeroed and the callback is
                    // never called.
                    if (sessions.current(owner)) cb.result(bytes != null, bytes, mime, bytes != null ? "" : "附件暂时无法读取，请稍后重试。");
                    else if (bytes != null) Arrays.fill(bytes, (byte) 0);
                });
            }
        });
    }

    /**
     * Every request posts to the same endpoint with the capture's token and a no-store cache
     * header.
     */
    private static Request request(SessionManager.Capture owner, RequestBody body) {
        return new Request.Builder().url(OriginPolicy.endpoint("api_support_v3.php", false))
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store").post(body).build();
    }
}
