/*
 * Drives a user's avatar change as a saved state machine: a read-only account snapshot, a private
 * local copy of the chosen image, an upload confirmed by receipt lookup, and a commit checked
 * against that receipt. Each step runs on one background thread with an AvatarIntentStore opened
 * for the captured session's uid. Results return through the ui executor only while that session
 * is still current. A phase is saved before each network write, so a repeated uploadOrQuery or
 * commitOrQuery queries receipts instead of writing twice. Snapshot, prepare, upload and commit
 * all refuse to start until the media client reports verification.
 */
package com.miretia.nativev3.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarRepository {
    private final Context context;
    private final SessionManager sessions;
    private final LegacyApiClient api;
    public final AvatarMediaClient media;
    private final Executor ui;
    /**
     * A single thread runs every store load, save and decode in turn, so two avatar operations
     * never interleave their reads and writes of the saved state; the daemon flag keeps it from
     * holding the process open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "avatar-private-io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * ok tells success; data is the saved state or server data and may be null on failure; message
     * may be empty on success.
     */
    public interface Completion { void result(boolean ok, JSONObject data, String message); }
    public interface PreviewCompletion { void result(Bitmap bitmap); }

    public AvatarRepository(Context context, SessionManager sessions, LegacyApiClient api, Executor ui) {
        this.context = context; this.sessions = sessions; this.api = api; this.ui = ui;
        this.media = new AvatarMediaClient(sessions, api.socketClient(), ui);
    }

    /**
     * Both the media client and the api avatar path are switched on, but verified() afterwards
     * reads only the media client's flag.
     */
    public void enableAfterVerification() {
        media.enableAfterVerification();
        api.enableAvatarAfterVerification();
    }

    public boolean verified() { return media.verified(); }
    /**
     * With nobody logged in, failure is reported at once on the caller's thread and null is
     * returned; every caller must stop on null.
     */
    private SessionManager.Capture owner(Completion completion) {
        SessionManager.Capture capture = sessions.capture();
        if (capture == null) completion.result(false, null, "请先登录");
        return capture;
    }

    /**
     * Delivery moves to the ui executor and happens only if the capture is still current, so a
     * result for a user who has since logged out or switched is dropped and the completion is
     * never called.
     */
    private void done(SessionManager.Capture capture, Completion completion, boolean ok,
                      JSONObject data, String message) {
        ui.execute(() -> sessions.runIfCurrent(capture, () -> completion.result(ok, data, message)));
    }

    /**
     * Any exception thrown by the step, whether from JSON access or the store, becomes one generic
     * failure result delivered through done().
     */
    private void work(Completion completion, Work work) {
        SessionManager.Capture capture = owner(completion);
        if (capture == null) return;
        io.execute(() -> {
            // The session may have changed while the task waited in the queue; then nothing runs
            // and no result is delivered.
            if (!sessions.current(capture)) return;
            try { work.run(new AvatarIntentStore(context, capture.stamp.uid), capture); }
            catch (Exception unreadable) {
                done(capture, completion, false, null, "头像原操作未能安全读取或保存，请保留应用数据后重试。");
            }
        });
    }

    public void current(Completion completion) {
        // The stored state is reported as loaded; preview treats a zero-length object as nothing
        // prepared.
        work(completion, (store, capture) -> done(capture, completion, true, store.load(), ""));
    }

    /** Loads only the user-selected private image for current-window preview; no network/account write. */
    public void preview(PreviewCompletion completion) {
        SessionManager.Capture capture = sessions.capture();
        // Without a session the completion gets null at once, on the caller's thread.
        if (capture == null) { completion.result(null); return; }
        io.execute(() -> {
            Bitmap bitmap = null;
            try {
                AvatarIntentStore store = new AvatarIntentStore(context, capture.stamp.uid);
                JSONObject state = store.load();
                byte[] image = state.length() == 0 ? null : store.image(state);
                try {
                    if (image != null) {
                        BitmapFactory.Options bounds = AvatarMediaClient.inspect(image);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The sample size doubles until the longer side, divided by it, is at most
                        // 512: for 3000x2000, 3000/1, 3000/2 and 3000/4=750 are too large,
                        // 3000/8=375 fits, so about 375x250 is decoded.
                        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) {
                            options.inSampleSize *= 2;
                        }
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
                    }
                } finally { if (image != null) Arrays.fill(image, (byte) 0); }
            } catch (Exception unreadable) { bitmap = null; }
            Bitmap finalBitmap = bitmap;
            ui.execute(() -> {
                // If the session changed during decoding, the bitmap is recycled instead of being
                // shown to whoever is now signed in.
                if (!sessions.current(capture)) {
                    if (finalBitmap != null) finalBitmap.recycle();
                    return;
                }
                completion.result(finalBitmap);
            });
        });
    }

    /** Reads the account's current mutable avatar reference without a client write surface. */
    public void snapshot(Completion completion) {
        if (!verified()) {
            completion.result(false, null, "头像更换服务尚未接通，请稍后重试。");
            return;
        }
        SessionManager.Capture capture = owner(completion);
        if (capture == null) return;
        // This result skips done(), so the completion runs on whatever thread the api client calls
        // back on.
        api.post("api_account_v3.php", "own_avatar", Collections.emptyMap(), result -> {
            try {
                JSONObject data = result.data;
                if (result.status != LegacyApiClient.Status.SUCCESS || data == null) {
                    completion.result(false, null, result.message);
                    return;
                }
                // Accepted only for the captured uid, with read_only the boolean true,
                // account_commit_performed the boolean false and a 64-character lowercase hex
                // state_revision; any mismatch or missing key falls to the catch below.
                if (!capture.stamp.uid.equals(data.getString("owner_uid"))
                        || data.opt("read_only") != Boolean.TRUE
                        || data.opt("account_commit_performed") != Boolean.FALSE
                        || !data.getString("state_revision").matches("[a-f0-9]{64}")) {
                    throw new JSONException("Avatar snapshot mismatch");
                }
                completion.result(true, data, "");
            } catch (Exception corrupt) {
                completion.result(false, null, "头像原状态校验未通过，请重新读取。");
            }
        });
    }

    /** Stores a private copy of the chosen image against the owner's read-only snapshot; the account avatar is not changed. */
    public void prepare(byte[] source, JSONObject ownerSnapshot, Completion completion) {
        if (!verified()) {
            completion.result(false, null, "头像更换服务尚未接通，请稍后重试。");
            return;
        }
        // Cloning keeps the caller's array untouched by the zeroing below and fixes the bytes that
        // will be stored.
        byte[] image = source.clone();
        work(completion, (store, capture) -> {
            try {
                // The snapshot must come from snapshot() for the same uid; its state_revision is
                // stored so commitOrQuery can send it as expected_state_revision.
                if (!capture.stamp.uid.equals(ownerSnapshot.getString("owner_uid"))
                        || ownerSnapshot.opt("read_only") != Boolean.TRUE) {
                    throw new JSONException("Owner snapshot required");
                }
                // The MIME type comes from inspecting the image bytes, not from anything the
                // caller supplies.
                String mime = AvatarMediaClient.inspect(image).outMimeType;
                JSONObject state = store.prepare(image, mime, ownerSnapshot.getString("state_revision"));
                done(capture, completion, true, state, "已保留本机选图，尚未更换头像。");
            } finally { Arrays.fill(image, (byte) 0); }
        });
    }

    public void uploadOrQuery(Completion completion) {
        if (!verified()) {
            completion.result(false, null, "头像更换服务尚未接通，请稍后重试。");
            return;
        }
        work(completion, (store, capture) -> {
            JSONObject state = store.load();
            String phase = state.getString("phase");
            // States past the upload step are reported unchanged, so a repeat call never uploads
            // again.
            if (phase.equals("candidate") || phase.equals("commit_started") || phase.equals("committed")) {
                done(capture, completion, true, state, ""); return;
            }
            String uploadKey = state.getString("upload_key");
            // The receipt is looked up before any upload, so if an earlier attempt reached the
            // server its receipt is found and nothing is sent twice.
            ui.execute(() -> sessions.runIfCurrent(capture, () -> media.receipt(uploadKey, (ok, status, data, message) -> {
                if (!ok) { done(capture, completion, false, state, message); return; }
                io.execute(() -> {
                    try {
                        if (data == null || !(data.opt("found") instanceof Boolean)
                                || data.opt("account_commit_performed") != Boolean.FALSE) {
                            throw new JSONException("Avatar receipt envelope");
                        }
                        if (data.getBoolean("found")) {
                            candidate(store, state, capture, data.getJSONObject("receipt"), completion);
                            return;
                        }
                        // In any phase but prepared (for example upload_started after an
                        // interrupted try), a missing receipt does not prove nothing was uploaded,
                        // so the user is asked to query again rather than re-send.
                        if (!phase.equals("prepared")) {
                            done(capture, completion, false, state,
                                    "尚未查到原上传回执，不能据此判定未上传，请稍后继续查询。");
                            return;
                        }
                        byte[] image = store.image(state);
                        // upload_started is saved before the bytes leave the device, so after a
                        // crash or lost callback the next call only queries by upload_key.
                        state.put("phase", "upload_started");
                        store.save(state);
                        ui.execute(() -> sessions.runIfCurrent(capture, () ->
                                media.upload(image, state.optString("mime"), uploadKey, (uploaded, code, body, msg) -> {
                                    // The image copy is zeroed as soon as the upload callback
                                    // fires, whatever the outcome.
                                    Arrays.fill(image, (byte) 0);
                                    if (!uploaded) { done(capture, completion, false, state, msg); return; }
                                    // A receipt not yet visible leaves the phase at
                                    // upload_started, and the next call resumes at the lookup.
                                    media.receipt(uploadKey, (receiptOk, receiptCode, receiptData, receiptMessage) -> {
                                        if (!receiptOk || receiptData == null || receiptData.opt("found") != Boolean.TRUE) {
                                            done(capture, completion, false, state, "图片已提交，原回执尚待确认，请继续查询。");
                                            return;
                                        }
                                        io.execute(() -> {
                                            try { candidate(store, state, capture,
                                                    receiptData.getJSONObject("receipt"), completion); }
                                            catch (Exception invalid) { done(capture, completion, false, state,
                                                    "原头像候选回执不匹配，请保留原编号核对。"); }
                                        });
                                    });
                                })));
                    } catch (Exception invalid) {
                        done(capture, completion, false, state, "原头像上传记录校验未通过，请保留应用数据核对。");
                    }
                });
            })));
        });
    }

    /**
     * The receipt is validated against the uid and the stored upload_key, and the phase is saved
     * as candidate before success is reported; validation failures propagate to the caller's
     * catch.
     */
    private void candidate(AvatarIntentStore store, JSONObject state, SessionManager.Capture capture,
                           JSONObject receiptEnvelope, Completion completion) throws Exception {
        state.put("candidate", AvatarMediaClient.candidate(receiptEnvelope, capture.stamp.uid,
                state.getString("upload_key")))
                .put("phase", "candidate");
        store.save(state);
        done(capture, completion, true, state, "图片处理完成，请确认保存为本人头像。");
    }

    public void commitOrQuery(Completion completion) {
        if (!verified()) {
            completion.result(false, null, "头像更换服务尚未接通，请稍后重试。");
            return;
        }
        work(completion, (store, capture) -> {
            JSONObject state = store.load();
            String phase = state.getString("phase");
            if (phase.equals("committed")) {
                done(capture, completion, true, state, "已保存"); return;
            }
            // commit_started means a commit was already sent, so this call asks for its receipt
            // under the same commit_key instead of committing again.
            boolean query = phase.equals("commit_started");
            if (!query && !phase.equals("candidate")) {
                done(capture, completion, false, state, "请先核对图片处理回执。");
                return;
            }
            // The saved candidate is validated again, so a damaged state fails here before any
            // request is sent.
            JSONObject candidate = AvatarMediaClient.candidate(state.getJSONObject("candidate"),
                    capture.stamp.uid, state.getString("upload_key"));
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("client_request_id", state.getString("commit_key"));
            if (!query) {
                fields.put("receipt_id", candidate.getString("receipt_id"));
                // The snapshot's revision goes with the commit; an AVATAR_STATE_CHANGED error gets
                // its own message below.
                fields.put("expected_state_revision", state.getString("state_revision"));
                // commit_started is saved before sending, so a lost response leads the next call
                // to query rather than commit twice.
                state.put("phase", "commit_started");
                store.save(state);
            }
            // This local name shadows the field, which is why the call below uses this.api.
            String api = query ? "avatar_commit_receipt" : "avatar_commit";
            ui.execute(() -> sessions.runIfCurrent(capture, () ->
                    this.api.post("api_account_v3.php", api, fields, result -> io.execute(() -> {
                        try {
                            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                                // Only a rejected fresh commit moves to rejected; other failures,
                                // and any failed query, keep commit_started so a later call
                                // queries again.
                                if (result.status == LegacyApiClient.Status.REJECTED && !query) {
                                    state.put("phase", "rejected").put("error_code", result.errorCode);
                                    store.save(state);
                                }
                                done(capture, completion, false, state,
                                        result.errorCode.equals("AVATAR_STATE_CHANGED")
                                                ? "头像已在其他位置变更，请重新核对后选择图片。"
                                                : result.message);
                                return;
                            }
                            JSONObject data = result.data;
                            if (query) {
                                if (data.opt("found") != Boolean.TRUE) {
                                    done(capture, completion, false, state, "原保存回执尚未查到，请稍后继续查询，不要重复保存。");
                                    return;
                                }
                                // A query answer wraps the commit receipt under receipt, so the
                                // same checks below serve both paths.
                                data = data.getJSONObject("receipt");
                            }
                            // The receipt must match the uid, commit key, candidate receipt_id,
                            // url and sha256, confirm the account commit, report no IM identity
                            // created, and carry a boolean current_avatar_matches.
                            if (!capture.stamp.uid.equals(data.getString("owner_uid"))
                                    || !state.getString("commit_key").equals(data.getString("client_request_id"))
                                    || !candidate.getString("receipt_id").equals(data.getString("receipt_id"))
                                    || !candidate.getString("url").equals(data.getString("avatar_url"))
                                    || !candidate.getString("sha256").equals(data.getString("sha256"))
                                    || data.opt("account_commit_performed") != Boolean.TRUE
                                    || data.opt("im_identity_created") != Boolean.FALSE
                                    || !(data.opt("current_avatar_matches") instanceof Boolean)) {
                                throw new JSONException("Avatar commit mismatch");
                            }
                            state.put("phase", "committed").put("commit_receipt", data);
                            store.save(state);
                            // A false current_avatar_matches still counts as success: the commit
                            // is recorded, but the account avatar has changed again elsewhere.
                            done(capture, completion, true, state,
                                    data.getBoolean("current_avatar_matches")
                                            ? "头像已更新" : "此前保存已有回执，当前头像已在其他位置更新。");
                        } catch (Exception invalid) {
                            // On a mismatch or parse error the saved phase stays commit_started,
                            // so the user can still query the same request id.
                            done(capture, completion, false, state, "原头像保存结果尚未确认，请查询原操作编号。");
                        }
                    }))));
        });
    }

    /**
     * A step run on the io thread with the store for the captured uid; anything it throws becomes
     * a failure inside work().
     */
    private interface Work { void run(AvatarIntentStore store, SessionManager.Capture capture) throws Exception; }
}
