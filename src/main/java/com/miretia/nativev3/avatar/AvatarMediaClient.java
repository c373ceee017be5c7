/*
 * Validates avatar images locally, sends either an upload or a receipt lookup to the server, and
 * checks server candidate records. Both public request methods first pass through begin, which
 * needs enableAfterVerification to have been called and a session capture to exist. They then
 * share request, which runs the call on a dedicated HTTP client. Every network outcome goes to the
 * ui executor and is dropped unless the captured session is still current.
 */
package com.miretia.nativev3.avatar;

import android.graphics.BitmapFactory;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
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

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarMediaClient {
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    private final SessionManager sessions;
    private final OkHttpClient http;
    private final Executor ui;
    /**
     * Volatile so that a flag set on one thread is seen by begin running on another.
     */
    private volatile boolean verified;
    /**
     * retryable is true only for upload failures whose server outcome is unclear; the caller can
     * then look it up with receipt under the same request id.
     */
    public interface Completion { void result(boolean success, boolean retryable, JSONObject data, String message); }
    public AvatarMediaClient(SessionManager sessions, OkHttpClient http, Executor ui) {
        this.sessions = sessions;
        // Derived from the shared client, with redirects and automatic connection retries off and
        // a 30-second limit on the whole call.
        this.http = http.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(30, java.util.concurrent.TimeUnit.SECONDS).build();
        this.ui = ui;
    }
    public void enableAfterVerification() { verified = true; }
    public boolean verified() { return verified; }
    /**
     * Only the header is decoded, so the pixels are never allocated. The long cast keeps the area
     * check from overflowing. A 4096x4096 image passes the per-side limit, but its area of
     * 16,777,216 is over 16,000,000, so it is rejected.
     */
    public static BitmapFactory.Options inspect(byte[] input) throws IOException { if (input == null || input.length == 0 || input.length > MAX_BYTES) throw new IOException("请选择8MiB以内的头像图片"); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(input, 0, input.length, bounds); List<String> mimes = Arrays.asList("image/jpeg", "image/png", "image/webp"); if (!mimes.contains(bounds.outMimeType) || bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4096 || bounds.outHeight > 4096 || bounds.outWidth * (long) bounds.outHeight > 16_000_000L) throw new IOException("请选择JPEG、PNG或WebP，最长边4096像素以内"); return bounds; }
    /**
     * Reads in 8 KiB chunks and throws as soon as the running total passes limit. Bytes past the
     * limit are never written to the output.
     */
    public static byte[] bounded(InputStream input, int limit) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int total = 0, read; while ((read = input.read(buf)) != -1) { total += read; if (total > limit) throw new IOException("Avatar image exceeds bound"); output.write(buf, 0, read); } return output.toByteArray(); }
    /**
     * The token goes in a Bearer header, and write is false, so any failure reported here is never
     * retryable.
     */
    public void receipt(String requestId, Completion completion) { if (!requestId.matches("[A-Za-z0-9:_-]{16,80}")) { completion.result(false, false, null, "原头像编号无效"); return; } SessionManager.Capture protectedCapture = begin(completion); if (protectedCapture == null) return; request(protectedCapture, new Request.Builder().url("https://app.service.example/api/api_avatar_receipt_v3.php").header("Authorization", "Bearer " + protectedCapture.tokenForRequest()).header("Cache-Control", "no-store").post(new FormBody.Builder().add("client_request_id", requestId).build()).build(), false, completion); }
    /**
     * The caller's mime must match the decoded type. Every validation exception, including a null
     * requestId, collapses into one message. Here the token travels as a multipart field instead.
     */
    public void upload(byte[] input, String mime, String requestId, Completion completion) { try { BitmapFactory.Options actual = inspect(input); if (!actual.outMimeType.equals(mime) || !requestId.matches("[A-Za-z0-9:_-]{16,80}")) throw new IOException("Avatar input invalid"); } catch (Exception exception) { completion.result(false, false, null, "头像图片格式或原编号无效"); return; } SessionManager.Capture protectedCapture = begin(completion); if (protectedCapture == null) return; RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", protectedCapture.tokenForRequest()).addFormDataPart("category", "avatar").addFormDataPart("msg_type", "image").addFormDataPart("client_request_id", requestId).addFormDataPart("file", "avatar-input", RequestBody.create(input, MediaType.get(mime))).build(); request(protectedCapture, new Request.Builder().url("https://app.service.example/api/api_upload_community.php").header("Cache-Control", "no-store").post(body).build(), true, completion); }
    /**
     * Rejections here call completion at once on the caller's thread, not through ui, and return
     * null so the caller stops.
     */
    private SessionManager.Capture begin(Completion completion) { if (!verified) { completion.result(false, false, null, "头像更换服务尚未接通，请稍后重试。"); return null; } SessionManager.Capture protectedCapture = sessions.capture(); if (protectedCapture == null) completion.result(false, false, null, "请先登录"); return protectedCapture; }
    private void request(SessionManager.Capture protectedCapture, Request request, boolean write, Completion completion) { http.newCall(request).enqueue(new Callback() {
        // retryable mirrors write, so a dropped upload is flagged for lookup but a dropped receipt
        // is not.
        @Override public void onFailure(Call call, IOException error) { deliver(false, write, null, "头像结果尚未确认，请查询原操作编号。"); }
        @Override public void onResponse(Call call, Response response) {
            try (response) {
                // The body is parsed before the status is checked. A parse failure, even on a 401,
                // ends in the catch block's generic message.
                JSONObject body = BoundedJson.read(response.body());
                // Reports first and then clears the session, both only if the capture is still
                // current.
                if (response.code() == 401) { ui.execute(() -> sessions.runIfCurrent(protectedCapture, () -> { completion.result(false, false, null, "登录已失效"); sessions.clearIfCurrent(protectedCapture); })); return; }
                // The identity comparison means a string "true" or the number 1 does not count as
                // success.
                boolean success = response.isSuccessful() && body.opt("success") == Boolean.TRUE;
                // a failed write whose server-side outcome may be unknown is flagged for a later receipt lookup
                boolean retryable = write && !success && (response.code() >= 500 || "AVATAR_RESULT_UNKNOWN".equals(body.optString("error_code")));
                deliver(success, retryable, body.optJSONObject("data"), body.optString("msg", success ? "" : "头像请求未通过"));
            } catch (Exception exception) { deliver(false, write, null, "头像回执尚未确认，请保留原操作编号查询。"); }
        }
        // The guard is checked on the ui executor at delivery time, so a session that changed
        // mid-flight drops the result.
        private void deliver(boolean success, boolean retryable, JSONObject data, String message) { ui.execute(() -> sessions.runIfCurrent(protectedCapture, () -> completion.result(success, retryable, data, message))); }
    }); }
    /**
     * Missing keys throw through getString or get. Count fields must be integral, not Double or
     * Float. byte_size is limited to 1..1048576 and width/height to 1..512. The returned object is
     * a fresh parse of the input.
     */
    public static JSONObject candidate(JSONObject value, String uid, String requestId) throws JSONException { if (value == null || !uid.equals(value.getString("owner_uid")) || !requestId.equals(value.getString("client_request_id")) || !value.getString("receipt_id").matches("[a-f0-9]{64}") || !value.getString("url").matches("https://app\\.service\\.example/uploads/avatars/av3_[a-f0-9]{64}\\.jpg") || !value.getString("sha256").matches("[a-f0-9]{64}") || !value.getString("category").equals("avatar") || !value.getString("mime").equals("image/jpeg") || value.opt("candidate_only") != Boolean.TRUE || value.opt("account_commit_performed") != Boolean.FALSE) throw new JSONException("Avatar candidate mismatch"); for (String key : new String[]{"byte_size", "width", "height"}) { Object raw = value.get(key); if (!(raw instanceof Number) || raw instanceof Double || raw instanceof Float) throw new JSONException("Avatar candidate integer"); int number = value.getInt(key); if (number < 1 || number > (key.equals("byte_size") ? 1048576 : 512)) throw new JSONException("Avatar candidate bound"); } return new JSONObject(value.toString()); }
}
