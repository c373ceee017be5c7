/*
 * Uploads a chat attachment and looks up its server receipt for the account captured at
 * construction. Both actions are refused until enableAfterVerification is called, and they stop if
 * that account is no longer current. Each action loads the journal entry, checks that it belongs
 * to this uid, and sends a request through a shared asynchronous callback. The callback checks the
 * JSON wrapper, builds a receipt, records it in the journal and posts a Result on the UI executor.
 * A first upload needs an earlier query for the same key that returned unknown while no attempt
 * was recorded; the chat path records its attempt itself.
 */
package com.miretia.nativev3.im;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

import org.json.JSONObject;

public final class ChatMediaUploadClient {
    private static final String UPLOAD =
            "https://app.media-host.example/api/api_chat_media_upload_v3.php";
    private static final String RECEIPT =
            "https://app.media-host.example/api/api_chat_media_receipt_v3.php";

    /**
     * GATED means verification is not enabled yet, and RESULT_UNKNOWN means the upload may or may
     * not have reached the server. REJECTED covers 4xx replies other than 401 and 408, and also
     * local ordering refusals. AUTH_EXPIRED comes from a 401 reply.
     */
    public enum State {GATED, UPLOAD_CONFIRMED, QUERY_COMPLETE, QUERY_PENDING,
        QUERY_UNKNOWN, REJECTED, AUTH_EXPIRED, UNAVAILABLE, RESULT_UNKNOWN}

    public interface Completion {void complete(Result result);}

    /**
     * receipt is non-null only for QUERY_COMPLETE and UPLOAD_CONFIRMED, and errorCode is empty
     * when there is no code; toString shows only the state.
     */
    public static final class Result {
        public final State state;
        public final ChatUploadReceipt receipt;
        public final String errorCode;

        private Result(State state, ChatUploadReceipt receipt, String errorCode) {
            this.state = state;
            this.receipt = receipt;
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return "ChatMediaResult[" + state + "]";
        }
    }

    private final SessionManager sessions;
    private final SessionManager.Capture owner;
    private final Executor ui;
    private final OkHttpClient http;
    private final OkHttpClient videoHttp;
    /**
     * Upload keys whose query returned not-found while the journal had no recorded attempt.
     * uploadFirst removes the key, so each such query permits at most one first upload.
     */
    private final Set<String> preparedUnknownQueries = ConcurrentHashMap.newKeySet();
    /**
     * volatile because it is set by callers and read by gate, possibly on different threads.
     */
    private volatile boolean verified;

    public ChatMediaUploadClient(SessionManager sessions, OkHttpClient baseHttp, Executor ui) {
        this.sessions = sessions;
        // Every later guard, bearer token and completion is tied to this one snapshot, so signing
        // in as another account does not retarget this client.
        this.owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("请先登录");
        this.ui = ui;
        // With no cache, no silent retry on connection failure and no redirect following, OkHttp
        // sends each request body at most once by itself, and replies are never served from cache.
        // The 25 s call timeout bounds the whole exchange.
        this.http = baseHttp.newBuilder().cache(null).retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS).callTimeout(25_000, TimeUnit.MILLISECONDS)
                .build();
        // Used only for video uploads (see call). It is built from http, so it keeps the no-cache,
        // no-retry and no-redirect settings but allows longer transfers.
        this.videoHttp = http.newBuilder().readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS).callTimeout(10, TimeUnit.MINUTES).build();
    }

    public void enableAfterVerification() {verified = true;}

    public boolean verified() {return verified;}

    /**
     * Throws instead of returning false: inside try blocks this becomes a result, but from gate it
     * propagates to the caller.
     */
    private void guard() {
        if (!sessions.current(owner)) throw new IllegalStateException("登录已变化");
    }

    /**
     * The completion is dropped without notice if the account changed before the UI task ran, so
     * after a logout the caller may never hear back.
     */
    private void done(Completion completion, State state, ChatUploadReceipt receipt,
                      String code) {
        ui.execute(() -> {
            if (sessions.current(owner)) {
                completion.complete(new Result(state, receipt, code));
            }
        });
    }

    /**
     * Returns false after posting GATED, so callers must stop there; a changed session throws from
     * guard before the flag is checked.
     */
    private boolean gate(Completion completion) {
        guard();
        if (!verified) {
            done(completion, State.GATED, null, "");
            return false;
        }
        return true;
    }

    private ChatMediaSendJournal.Operation selected(ChatMediaSendJournal journal,
                                                    String uploadKey) throws Exception {
        ChatMediaSendJournal.Operation operation = journal.get(uploadKey);
        // The entry's IM key must carry this account's uid prefix, so one account cannot act on
        // another's journal entry.
        if (!operation.imKey.startsWith("native3_" + owner.stamp.uid + "_")) {
            throw new IOException("媒体归属不符");
        }
        return operation;
    }

    public void uploadFirst(ChatMediaSendJournal journal, String uploadKey, byte[] bytes,
                            Completion completion) {
        upload(journal, uploadKey, bytes, completion, false);
    }

    // Package-private: records the attempt with beforeChatUpload instead of requiring
    // a prior unknown query result.
    void uploadFromChat(ChatMediaSendJournal journal, String uploadKey, byte[] bytes,
                        Completion completion) {
        upload(journal, uploadKey, bytes, completion, true);
    }

    private void upload(ChatMediaSendJournal journal, String uploadKey, byte[] bytes,
                        Completion completion, boolean chatPrepared) {
        if (!gate(completion)) return;
        byte[] copy = null;
        try {
            ChatMediaSendJournal.Operation operation = selected(journal, uploadKey);
            // Length and SHA-256 hex must both match the journal entry. A mismatch goes to the
            // catch block and reports RESULT_UNKNOWN.
            if (bytes == null || bytes.length != operation.bytes
                    || !sha(bytes).equals(operation.sha)) {
                throw new IOException("原附件内容不符");
            }
            if (chatPrepared) journal.beforeChatUpload(uploadKey);
            else {
                // A recorded attempt means the server may already hold the file, so this path
                // refuses and asks for a query of the original key.
                if (operation.uploadAttempted) {
                    done(completion, State.RESULT_UNKNOWN, null, "QUERY_ORIGINAL_KEY_REQUIRED");
                    return;
                }
                // Consumes the permission left by an unknown query; a second uploadFirst for the
                // same key without a fresh query gets REJECTED.
                if (!preparedUnknownQueries.remove(uploadKey)) {
                    done(completion, State.REJECTED, null, "QUERY_ORIGINAL_KEY_FIRST");
                    return;
                }
                journal.beforeFirstUpload(uploadKey);
            }
            // Rechecked after the journal write, because the session may have changed while the
            // attempt was being recorded.
            guard();
            // The request and the later zeroing use this clone, so the caller's array is never
            // wiped.
            copy = bytes.clone();
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("category", "chat_v3")
                    .addFormDataPart("msg_type", operation.type)
                    .addFormDataPart("client_request_id", operation.uploadKey)
                    .addFormDataPart("file", "original",
                            RequestBody.create(copy, MediaType.get("application/octet-stream")))
                    .build();
            Request request = new Request.Builder().url(UPLOAD)
                    .header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "no-store").post(body).build();
            // Once enqueued, the callback wipes the copy after the request has finished.
            call(journal, operation, request, false, copy, completion);
        } catch (Exception ex) {
            // The journal may already show an attempt by this point, which is why the result is
            // unknown rather than a rejection.
            done(completion, State.RESULT_UNKNOWN, null, "LOCAL_INTENT_OR_ORIGINAL_NEEDS_RECHECK");
            if (copy != null) Arrays.fill(copy, (byte) 0);
        } catch (Throwable t) {
            if (copy != null) Arrays.fill(copy, (byte) 0);
            throw t;
        }
    }

    /**
     * Asks the server whether a receipt exists for the entry's upload key. The reply is handled by
     * call with query set.
     */
    public void query(ChatMediaSendJournal journal, String uploadKey, Completion completion) {
        if (!gate(completion)) return;
        try {
            ChatMediaSendJournal.Operation operation = selected(journal, uploadKey);
            Request request = new Request.Builder().url(RECEIPT)
                    .header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "no-store")
                    .post(new FormBody.Builder()
                            .add("client_request_id", operation.uploadKey).build())
                    .build();
            call(journal, operation, request, true, null, completion);
        } catch (Exception ex) {
            done(completion, State.UNAVAILABLE, null, "LOCAL_INTENT_NEEDS_RECHECK");
        }
    }

    private void call(ChatMediaSendJournal journal,
                      ChatMediaSendJournal.Operation operation, Request request,
                      boolean query, byte[] body, Completion completion) {
        // Receipt queries always use the short-timeout client, even for video entries.
        OkHttpClient selected = !query && "video".equals(operation.type) ? videoHttp : http;
        selected.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                String code = "";
                if (!query && (e instanceof UnknownHostException
                        || e instanceof ConnectException)) {
                    try {
                        if (journal.uploadNeverConnected(operation.uploadKey)) {
                            code = "UPLOAD_CONNECT_FAILED";
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (body != null) Arrays.fill(body, (byte) 0);
                done(completion, query ? State.UNAVAILABLE : State.RESULT_UNKNOWN,
                        null, code);
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    // No result is posted for a replaced session, but finally still wipes the body
                    // and closes the response.
                    if (!sessions.current(owner)) return;
                    JSONObject wrapper = BoundedJson.read(response.body(), 65_536);
                    // Any wrapper key outside these five fails the response as malformed instead
                    // of being ignored.
                    for (Iterator<String> i = wrapper.keys(); i.hasNext(); ) {
                        String key = i.next();
                        if (!Arrays.asList("success", "url", "data",
                                "error_code", "message").contains(key)) {
                            throw new IOException("Unreviewed chat wrapper");
                        }
                    }
                    if (!(wrapper.get("success") instanceof Boolean)) {
                        throw new IOException("Malformed chat response");
                    }
                    if (!wrapper.getBoolean("success")) {
                        Object raw = wrapper.opt("error_code");
                        // Only uppercase codes of up to 80 characters pass, so "QUOTA_EXCEEDED" is
                        // kept and "bad code" becomes "".
                        String code = raw instanceof String
                                && ((String) raw).matches("[A-Z][A-Z0-9_]{0,79}")
                                ? (String) raw : "";
                        // Handled inline rather than through done, so the session is cleared on
                        // the UI thread right after the completion, and only while this snapshot
                        // is still current.
                        if (response.code() == 401) {
                            String stableCode = code;
                            ui.execute(() -> {
                                if (sessions.current(owner)) {
                                    completion.complete(new Result(State.AUTH_EXPIRED, null,
                                            stableCode));
                                    // Clear only this exact account snapshot.
                                    sessions.clearIfCurrent(owner);
                                }
                            });
                        } else {
                            // For example, 404 gives REJECTED, while 408 or 503 gives UNAVAILABLE
                            // for a query and RESULT_UNKNOWN for an upload.
                            done(completion, response.code() >= 400 && response.code() < 500
                                            && response.code() != 408
                                            ? State.REJECTED
                                            : (query ? State.UNAVAILABLE : State.RESULT_UNKNOWN),
                                    null, code);
                        }
                        return;
                    }
                    // A success wrapper with any status other than 200 is treated as malformed.
                    if (response.code() != 200) throw new IOException("Unexpected chat status");
                    JSONObject data = wrapper.getJSONObject("data");
                    ChatUploadReceipt receipt;
                    JSONObject receiptJson = data;
                    if (query) {
                        ChatUploadReceipt.Query result = new ChatUploadReceipt.Query(data,
                                owner.stamp.uid, operation.uploadKey, operation.type,
                                operation.sha, operation.bytes);
                        if (!result.found) {
                            // Permission for uploadFirst is granted only when no attempt is
                            // recorded; otherwise a not-found answer changes nothing locally.
                            if (!operation.uploadAttempted) {
                                preparedUnknownQueries.add(operation.uploadKey);
                            }
                            done(completion, State.QUERY_UNKNOWN, null, "");
                            return;
                        }
                        if (result.receipt == null) {
                            done(completion, State.QUERY_PENDING, null, "");
                            return;
                        }
                        receipt = result.receipt;
                        // For a query the journal stores the nested receipt object, and for an
                        // upload it stores the whole data object.
                        receiptJson = data.getJSONObject("receipt");
                    } else {
                        receipt = new ChatUploadReceipt(data, owner.stamp.uid,
                                operation.uploadKey, operation.type, operation.sha,
                                operation.bytes);
                        // The top-level url must match the receipt's url exactly; a missing or
                        // different value makes the outcome unknown.
                        if (!(wrapper.opt("url") instanceof String)
                                || !receipt.url.equals(wrapper.getString("url"))) {
                            throw new IOException("Upload wrapper URL mismatch");
                        }
                    }
                    // If the account changed, this throws before the journal write, and the
                    // catch's done is then dropped.
                    guard();
                    journal.receiptConfirmed(operation.uploadKey, receiptJson);
                    done(completion, query ? State.QUERY_COMPLETE : State.UPLOAD_CONFIRMED,
                            receipt, "");
                } catch (Exception ex) {
                    done(completion, query ? State.UNAVAILABLE : State.RESULT_UNKNOWN,
                            null, "");
                } finally {
                    if (body != null) Arrays.fill(body, (byte) 0);
                    if (response != null) response.close();
                }
            }
        });
    }

    /**
     * Returns lowercase hex, two characters per digest byte, 64 in all, in the same form as the
     * journal's sha for comparison.
     */
    private static String sha(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
