/*
 * Runs learning write operations and their reads against one captured session. Disk work runs on
 * the worker executor and results come back through the main executor, and each hop checks again
 * that the capture is still current. A write takes three steps: submit makes an intent with a
 * random key and claims it in the store, send marks it before dispatch, posts it and resolves it
 * once the server answers, and reconcile later asks the server for that key's receipt. The writes
 * flag gates submit and recordOpen, and recordOpen reconciles any pending recent intent before it
 * submits a new one.
 */
package com.miretia.nativev3.learning;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.TreeMap;

import org.json.JSONException;

/** Runs learning operations for a captured session; results are dropped once the session changes. */
public final class LearningOperationsRepository {
    /**
     * Issues captures, and its current check decides whether any callback may still run.
     */
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final java.util.concurrent.Executor worker;
    /** Worker results are handed back through this executor. */
    private final java.util.concurrent.Executor main;
    private final LearningOperationStore store;
    /**
     * Read on every submit and recordOpen; while it returns false, neither touches the store nor
     * the network.
     */
    private final java.util.function.BooleanSupplier writes;

    public LearningOperationsRepository(
            SessionManager sessions, LegacyApiClient api,
            java.util.concurrent.Executor worker, java.util.concurrent.Executor main,
            LearningOperationStore store, java.util.function.BooleanSupplier writes) {
        this.sessions = sessions;
        this.api = api;
        this.worker = worker;
        this.main = main;
        this.store = store;
        this.writes = writes;
    }

    /**
     * Failures pass a null value with a non-empty reason, and finished work passes an empty reason
     * even when the value is null, as when reconcile finds no receipt.
     */
    public interface Completion<T> { void done(T value, String reason); }
    /**
     * Anything it throws is caught by work and turned into the default failure reason.
     */
    private interface Work<T> { T run() throws Exception; }

    public SessionManager.Capture capture() { return sessions.capture(); }

    public boolean current(SessionManager.Capture capture) {
        return sessions.current(capture);
    }

    /** Reads the locally pending intent of the given kind for the captured owner. */
    public void pending(SessionManager.Capture capture, String kind,
                        Completion<LearningOperation.Intent> completion) {
        // The store's answer is passed through as is, so callers must treat a null value with an
        // empty reason as nothing pending.
        work(capture, () -> store.pending(capture.stamp.uid, kind), completion);
    }

    /**
     * The worker runs the work and the main executor delivers the result. If the session changes
     * at any point, the completion is never called.
     */
    private <T> void work(SessionManager.Capture capture, Work<T> work, Completion<T> completion) {
        try {
            worker.execute(() -> {
                T value = null;
                // This default reason survives only when work.run throws. A normal return clears
                // it, even when the value is null.
                String reason = "学习原提交尚未核对，请保留原请求后重试。";
                try {
                    if (current(capture)) value = work.run(); // Checked before and after disk I/O.
                    reason = "";
                } catch (Exception ignored) {}
                final T finalValue = value;
                final String finalReason = reason;
                // A session change while the worker ran drops the result without calling the
                // completion.
                main.execute(() -> { if (current(capture)) completion.done(finalValue, finalReason); });
            });
        } catch (RuntimeException ignored) {
            if (current(capture)) completion.done(null, "学习服务繁忙，请稍后重试。");
        }
    }

    /** Loads the editable course metadata for the captured owner. */
    public void editor(SessionManager.Capture capture, String courseId,
                       Completion<LearningOperation.Editor> completion) {
        // The server call comes first, and the Editor is built on the worker only after a
        // successful answer with data.
        call(capture, "own_learning_editor",
                java.util.Collections.singletonMap("course_id", Learning.id(courseId, true)), result -> {
            if (result == null || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                // A null result means post threw synchronously. Any other failure passes on the
                // server's own message.
                completion.done(null, result == null ? "课程编辑服务暂不可用" : result.message);
                return;
            }
            // If the Editor constructor throws, the caller receives work's default reason.
            work(capture, () -> new LearningOperation.Editor(
                    result.data, capture.stamp.uid, courseId), completion);
        });
    }

    /**
     * Posts to a fixed endpoint with the given action. A stale capture returns without calling
     * done at all, and done is also skipped if the session changes before the reply.
     */
    private void call(SessionManager.Capture capture, String action,
                      java.util.Map<String, String> params, LegacyApiClient.Completion done) {
        if (!current(capture)) return;
        try {
            api.post("api_account_v3.php", action, params, result -> {
                if (current(capture)) done.complete(result);
            });
        } catch (RuntimeException ignored) {
            // When post throws synchronously, callers get null, which they report as the service
            // being unavailable.
            if (current(capture)) done.complete(null);
        }
    }

    /** Generates one random key, writes local authority, then explicitly dispatches the request. */
    public void submit(SessionManager.Capture capture, java.util.Map<String, String> fields,
                       Completion<LearningOperation.Result> completion) {
        if (!writes.getAsBoolean()) {
            completion.done(null, "课程维护写入尚未完成链路验收。");
            return;
        }
        // Snapshot caller-owned maps on the calling thread before worker handoff.
        java.util.Map<String, String> request = new TreeMap<>(fields);
        work(capture, () -> {
            // The key is "learn31_" followed by the UUID's 32 hex digits without dashes. Each
            // submit makes a fresh key, so a retry of the same intent must go through send or
            // reconcile, not submit.
            LearningOperation.Intent result = new LearningOperation.Intent(capture.stamp.uid,
                    "learn31_" + java.util.UUID.randomUUID().toString().replace("-", ""), request);
            // The claim is stored before any dispatch. If claim throws, the intent is null, the
            // default reason is reported and nothing is posted.
            store.claim(result);
            return result;
        }, (intent, reason) -> {
            if (intent == null) {
                completion.done(null, reason);
                return;
            }
            // Passing false selects the commit action.
            send(capture, intent, false, completion);
        });
    }

    public void send(SessionManager.Capture capture, LearningOperation.Intent intent, boolean recent,
                     Completion<LearningOperation.Result> completion) {
        // An owner mismatch throws on the caller's thread before any work is queued.
        if (!intent.uid.equals(capture.stamp.uid)) throw new IllegalArgumentException("Owner mismatch");
        work(capture, () -> {
            // This must succeed before the network is touched. On failure the worker yields null
            // and the fixed not-sent message is reported.
            store.beforeDispatch(intent);
            return intent;
        }, (pending, reason) -> {
            if (pending == null) {
                completion.done(null, "原提交尚未耐久保存，未发送，请先核对本机记录。");
                return;
            }
            // When recent is true the cancel_learning_command action is used, otherwise
            // commit_learning_command, and the intent's stored request supplies the parameters.
            call(capture, recent ? "cancel_learning_command" : "commit_learning_command",
                    pending.request(), result -> {
                if (result == null || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    // The intent is left unresolved in the store, so a later reconcile can still
                    // settle it by its key.
                    completion.done(null, "提交结果尚未确认，请先核对原提交。");
                    return;
                }
                work(capture, () -> {
                    // The receipt is parsed before resolve, so a receipt that fails to parse
                    // leaves the intent pending.
                    LearningOperation.Result receipt = new LearningOperation.Result(result.data, pending);
                    store.resolve(pending);
                    return receipt;
                }, completion);
            });
        });
    }

    /** Looks up the server receipt for the intent's key and resolves the intent locally when found. */
    public void reconcile(SessionManager.Capture capture, LearningOperation.Intent intent,
                          Completion<LearningOperation.Result> completion) {
        call(capture, "own_learning_command_receipt",
                java.util.Collections.singletonMap("request_id", intent.key), result -> {
            if (result == null || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                completion.done(null, "原提交回执暂不可用，请稍后核对。");
                return;
            }
            work(capture, () -> {
                // Any exception from this owner check fails the work and reports the default
                // reason.
                LearningOperation.uid(result.data, intent.uid, "miretia-native-learning-receipt-v1");
                // The reply must echo the intent's key, carry read_only exactly true and have
                // found as a real boolean.
                if (!intent.key.equals(LearningOperation.readString(result.data, "request_id"))
                        || !Boolean.TRUE.equals(result.data.get("read_only"))
                        || !(result.data.get("found") instanceof Boolean)) throw new JSONException("Receipt envelope invalid");
                // When found is false, result must be JSON null. The work then returns null with
                // an empty reason and the intent stays pending.
                if (!result.data.getBoolean("found")) {
                    if (!result.data.isNull("result")) throw new JSONException("Receipt null invalid");
                    return null;
                }
                LearningOperation.Result receipt = new LearningOperation.Result(
                        result.data.getJSONObject("result"), intent);
                store.resolve(intent);
                return receipt;
            }, completion);
        });
    }

    /** Reconciles any pending recent intent before submitting a new recent record. */
    public void recordOpen(SessionManager.Capture capture, String courseId, String mediaId,
                           Completion<LearningOperation.Result> completion) {
        // With writes off the caller gets null with an empty reason, so no error is shown.
        if (!writes.getAsBoolean()) { completion.done(null, ""); return; }
        pending(capture, "recent", (pending, reason) -> {
            // A non-empty reason here means the store read failed.
            if (!reason.isEmpty()) { completion.done(null, reason); return; }
            if (pending != null) {
                // A pending recent intent is reconciled instead of submitting another. If no
                // receipt is found yet, the empty error is replaced by the still-pending message,
                // so one call either reconciles or submits, never both.
                reconcile(capture, pending, (result, error) -> completion.done(result,
                        result == null && error.isEmpty() ? "上次最近记录仍待核对，请先处理原提交。" : error));
                return;
            }
            // The insertion order does not matter, because submit copies the map into a TreeMap.
            java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
            fields.put("operation", "recent");
            fields.put("course_id", Learning.id(courseId, false));
            fields.put("media_id", Learning.id(mediaId, false));
            submit(capture, fields, completion);
        });
    }
}
