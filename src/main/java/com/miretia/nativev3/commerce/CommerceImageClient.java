/*
 * Fetches images for preview and uploads user-picked images through a local journal, handing
 * results to callbacks on the main thread only while the captured session is still current. Each
 * operation captures the session owner, queues its network and file work on one shared bounded
 * worker, and reports through main-thread posts that drop the callback if the session changed.
 * select reads the picked content into memory, claims a journal item and hands it to upload;
 * recover and continuePrepared look the item up again and go to query or upload. guard is
 * rechecked around each network call so a session or gate change aborts the work, and byte buffers
 * are zero-filled after use.
 */
package com.miretia.nativev3.commerce;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportMediaClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommerceImageClient {
    /**
     * Success passes the bytes with an empty error; failure passes null bytes and a user message.
     */
    public interface ImageBytes { void done(byte[] bytes, String error); }

    /**
     * Success passes the result URL with an empty error; failure passes a null URL and a user
     * message.
     */
    public interface Completion { void done(String resultUrl, String error); }

    private final Context context;
    private final SessionManager sessions;
    private final OkHttpClient http;
    /**
     * Read gate: checked by preview, recover and every guard call, so uploads need it as well as
     * the upload gate.
     */
    private final BooleanSupplier readAccepted;
    /**
     * Upload gate: checked by select before queueing and by upload before dispatching the journal
     * bytes.
     */
    private final BooleanSupplier accepted;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static, so tasks from every instance share one worker and run one at a time. Core size 0
     * lets the thread end after 15 idle seconds. With one task running and 8 queued, the next
     * submission is rejected by AbortPolicy, which submit and submitPreview turn into a busy
     * message. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), runnable -> {
                Thread out = new Thread(runnable, "commerce-image-owned");
                out.setDaemon(true);
                return out;
            }, new ThreadPoolExecutor.AbortPolicy());

    public CommerceImageClient(Context context, SessionManager sessions, OkHttpClient http,
                               BooleanSupplier readAccepted,
                               BooleanSupplier accepted) {
        this.readAccepted = readAccepted;
        this.context = context.getApplicationContext();
        this.sessions = sessions;
        // With redirects off, a 3xx reaches the code and fails the 200 checks. No connection
        // retries means a failed POST is not resent automatically.
        this.http = http.newBuilder()
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .build();
        this.accepted = accepted;
    }

    public CommerceImageClient(Context context, SessionManager sessions, OkHttpClient http,
                               BooleanSupplier acceptedAndReadable) {
        // One supplier serves as both the read gate and the upload gate.
        this(context, sessions, http, acceptedAndReadable, acceptedAndReadable);
    }

    /**
     * A rejection goes through done, so it reaches the caller only if the session is still
     * current.
     */
    private void submit(SessionManager.Capture owner, Completion done, Runnable work) {
        try {
            IO.execute(work);
        } catch (RejectedExecutionException busy) {
            done(owner, done, null, "图片任务较多，请稍后重试；原提交记录已保留。");
        }
    }

    public void preview(String name, ImageBytes done) {
        SessionManager.Capture owner = sessions.capture();
        // No session means no callback at all.
        if (owner == null) return;
        submitPreview(owner, done, () -> {
            Response response = null;
            byte[] out = null;
            String error = "图片来源或内容暂不能安全核对，请稍后重试。";
            try {
                guard(owner);
                CommerceImageSource source = CommerceImageSource.select(name);
                Request.Builder builder = new Request.Builder().url(source.url)
                        .header("Cache-Control", "no-store").get();
                // The bearer token goes only to sources marked owned; other sources get a request
                // with no Authorization header.
                if (source.owned) builder.header("Authorization", "Bearer " + owner.tokenForRequest());
                response = http.newCall(builder.build()).execute();
                if (response.code() != 200 || response.isRedirect() || response.body() == null) {
                    throw new IOException("Image response");
                }
                try (InputStream input = response.body().byteStream();
                     ByteArrayOutputStream bounded = new ByteArrayOutputStream()) {
                    byte[] bytes = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(bytes)) != -1) {
                        // Checked before writing, so a body of exactly 8,388,608 bytes passes, but
                        // 8,380,000 buffered plus a 16,384-byte read totals 8,396,384 and throws.
                        if (bounded.size() + read > 8 * 1024 * 1024) throw new IOException("Image bound");
                        bounded.write(bytes, 0, read);
                    }
                    out = bounded.toByteArray();
                    Arrays.fill(bytes, (byte) 0);
                }
                // Closed and nulled here so the connection is released before inspection and
                // finally does not close it twice.
                response.close();
                response = null;
                // Any exception from inspect falls into the catch and yields the generic error.
                SupportMediaClient.inspect(out);
                guard(owner);
                byte[] result = out;
                main.post(() -> {
                    // Rechecked when the post runs, because the session or read gate may change
                    // while it waits; undelivered bytes are wiped.
                    if (sessions.current(owner) && readAccepted.getAsBoolean()) {
                        done.done(result, "");
                    } else {
                        Arrays.fill(result, (byte) 0);
                    }
                });
                // Skips the error post below; finally still runs.
                return;
            } catch (Exception rejected) {
                // Any failure is reported below and the partial bytes wiped.
            } finally {
                if (response != null) response.close();
            }
            // Every failure reports the same default message, never the exception text.
            main.post(() -> {
                if (sessions.current(owner)) done.done(null, error);
            });
            // out is set only after a full read, so this wipes bytes that were read but then
            // failed inspection or guard.
            if (out != null) Arrays.fill(out, (byte) 0);
        });
    }

    /**
     * Same as submit, but for ImageBytes callbacks.
     */
    private void submitPreview(SessionManager.Capture owner, ImageBytes done, Runnable work) {
        try {
            IO.execute(work);
        } catch (RejectedExecutionException busy) {
            main.post(() -> {
                if (sessions.current(owner)) done.done(null, "图片任务较多，请稍后重试。");
            });
        }
    }

    public void select(Uri sourceUri, String requestId, String purpose, Completion done) {
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) return;
        // The gate, session and scheme checks run on the caller's thread, so these refusals happen
        // before anything is queued.
        if (!accepted.getAsBoolean()) {
            done(owner, done, null, "图片服务尚未开放，未上传文件。");
            return;
        }
        if (sourceUri == null || !"content".equals(sourceUri.getScheme())) {
            done(owner, done, null, "请从系统相册或文件中选择图片。");
            return;
        }
        submit(owner, done, () -> {
            byte[] original = null;
            String message = "图片提交或回执待核对，请查询原图片编号，勿重复上传。";
            try (CommerceImageJournal journal = new CommerceImageJournal(context)) {
                // A session change while queued ends the task silently.
                if (!sessions.current(owner)) return;
                CommerceImageJournal.Item pending = journal.pending(owner.stamp.uid, requestId);
                // An unresolved item already exists for this uid and request id, so the code asks
                // for its receipt instead of uploading a second time.
                if (pending != null) {
                    query(owner, journal, pending, done);
                    return;
                }
                try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
                     ByteArrayOutputStream bounded = new ByteArrayOutputStream()) {
                    // A null stream from the resolver is treated as a read failure.
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (bounded.size() + read > 8 * 1024 * 1024) {
                            // This message is not shown; the catch replaces it with the generic
                            // one.
                            throw new IOException("图片超过8MB");
                        }
                        bounded.write(buffer, 0, read);
                    }
                    original = bounded.toByteArray();
                    Arrays.fill(buffer, (byte) 0);
                }
                if (!sessions.current(owner)) return;
                // The journal takes the bytes under this uid and request id; the local copy is
                // wiped right after, and upload reads the bytes back through dispatch.
                CommerceImageJournal.Item item = journal.claim(
                        owner.stamp.uid, requestId, purpose, original);
                Arrays.fill(original, (byte) 0);
                original = null;
                upload(owner, journal, item, done);
            } catch (Exception result) {
                done(owner, done, null, message);
            } finally {
                // Wipes the bytes only when failure came after reading but before claim.
                if (original != null) Arrays.fill(original, (byte) 0);
            }
        });
    }

    public void recover(String requestId, Completion done) {
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) return;
        if (!readAccepted.getAsBoolean()) {
            done(owner, done, null, "图片服务尚未开放。");
            return;
        }
        // Needs only the read gate, so receipts can still be checked while uploads are closed.
        submit(owner, done, () -> {
            try (CommerceImageJournal journal = new CommerceImageJournal(context)) {
                CommerceImageJournal.Item item = journal.pending(owner.stamp.uid, requestId);
                if (item == null) {
                    JSONObject latest = journal.latestResolved(owner.stamp.uid, requestId);
                    // With no pending item, a resolved entry gives (url, "") and no entry gives
                    // (null, message).
                    done(owner, done,
                            latest == null ? null : latest.getString("url"),
                            latest == null ? "没有待查询的原图片。" : "");
                    return;
                }
                query(owner, journal, item, done);
            } catch (Exception unknown) {
                done(owner, done, null, "原图片回执暂不能确认，请保留应用资料。");
            }
        });
    }

    public void continuePrepared(String requestId, Completion done) {
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) return;
        submit(owner, done, () -> {
            try (CommerceImageJournal journal = new CommerceImageJournal(context)) {
                guard(owner);
                CommerceImageJournal.Item item = journal.pending(owner.stamp.uid, requestId);
                // Only prepared items are sent again; any other state is sent to receipt lookup so
                // the same id is not uploaded twice.
                if (item == null || !item.state.equals("prepared")) {
                    done(owner, done, null, "原图片已发送或状态待核对，请仅查询回执。");
                    return;
                }
                upload(owner, journal, item, done);
            } catch (Exception unknown) {
                done(owner, done, null, "原图片提交状态待核对，请保留资料。");
            }
        });
    }

    /**
     * Callbacks for a session that has changed are dropped, so the caller may never be called
     * back.
     */
    private void done(SessionManager.Capture owner, Completion done, String url, String error) {
        main.post(() -> {
            if (sessions.current(owner)) done.done(url, error);
        });
    }

    private void guard(SessionManager.Capture owner) throws IOException {
        if (!sessions.current(owner) || !readAccepted.getAsBoolean()) {
            throw new IOException("Owner/gate changed");
        }
    }

    /**
     * Accepts only a 200 whose JSON fits in 64 KiB and whose success is the boolean true; a string
     * "true" fails. A missing data object throws JSONException.
     */
    private JSONObject response(Response response) throws Exception {
        if (response.code() != 200 || response.isRedirect()) throw new IOException("Original image result unknown");
        JSONObject result = BoundedJson.read(response.body(), 64 * 1024);
        if (!Boolean.TRUE.equals(result.opt("success"))) throw new IOException("Original image refused");
        return result.getJSONObject("data");
    }

    private void upload(SessionManager.Capture owner, CommerceImageJournal journal,
                        CommerceImageJournal.Item item, Completion done) throws Exception {
        // Both gates are checked before the journal hands out bytes, and guard runs again after
        // dispatch in case the session changed meanwhile.
        guard(owner);
        if (!accepted.getAsBoolean()) throw new IOException("Upload gate closed");
        byte[] original = journal.dispatch(item);
        try {
            guard(owner);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("request_id", item.key)
                    .addFormDataPart("purpose", item.purpose)
                    .addFormDataPart("shop_type", item.type)
                    .addFormDataPart("raw_sha256", item.sha)
                    .addFormDataPart("raw_size", item.size)
                    .addFormDataPart("file", "image", RequestBody.create(original,
                            MediaType.get("application/octet-stream")))
                    .build();
            Request request = new Request.Builder().url("https://commerce.example/api_commerce_upload_v31.php")
                    .header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "no-store")
                    .post(body).build();
            try (Response response = http.newCall(request).execute()) {
                JSONObject data = response(response);
                // validate runs before resolve, so if it throws the journal is not resolved from
                // unchecked data; exceptions go up to the caller's generic message.
                guard(owner);
                String url = CommerceImageJournal.validate(item, data);
                journal.resolve(item, data);
                done(owner, done, url, "");
            }
        } finally {
            // Wiped whether the upload succeeds or throws.
            Arrays.fill(original, (byte) 0);
        }
    }

    private void query(SessionManager.Capture owner, CommerceImageJournal journal,
                       CommerceImageJournal.Item item, Completion done) throws Exception {
        guard(owner);
        Request request = new Request.Builder().url("https://commerce.example/api_commerce_v31.php")
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store")
                .post(new FormBody.Builder().add("action", "commerce_image_receipt")
                        .add("request_id", item.key).build()).build();
        try (Response response = http.newCall(request).execute()) {
            JSONObject data = response(response);
            guard(owner);
            // A receipt for another uid or request id is rejected even if the server reports
            // success.
            if (!item.uid.equals(data.opt("owner_uid")) || !item.key.equals(data.opt("request_id"))) {
                throw new JSONException("Image owner");
            }
            if (Boolean.TRUE.equals(data.opt("found"))) {
                JSONObject receipt = data.getJSONObject("receipt");
                String url = CommerceImageJournal.validate(item, receipt);
                journal.resolve(item, receipt);
                done(owner, done, url, "");
                return;
            }
            // found must be exactly boolean false here; a missing or non-boolean value counts as
            // an unknown receipt.
            if (!Boolean.FALSE.equals(data.opt("found"))) throw new JSONException("Unknown receipt");
            // A prepared item has not been sent, so continuePrepared may resend it; otherwise the
            // user must keep querying the same id.
            done(owner, done, null, "prepared".equals(item.state)
                    ? "原图片尚未发送，可使用已选择的原图片继续发送。"
                    : "尚未取得完整原图片回执，请保留编号继续查询，不能换编号重传。");
        }
    }
}
