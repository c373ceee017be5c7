/*
 * Posts learning page and content chunk requests through LegacyApiClient, tying each to a
 * SessionManager capture. Each call returns a ReadHandle at once; the response callback, the parse
 * on the decode executor and the delivery on the main executor each re-check the handle and the
 * capture, so a cancelled or stale request delivers nothing. Server failures, parse errors and
 * executor rejections are turned into fixed user-facing messages. The session methods simply
 * delegate to SessionManager.
 */
package com.miretia.nativev3.learning;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LearningRepository {

    /**
     * The cancellation flag is an AtomicBoolean because cancel() and the checks in the decode and
     * main tasks can run on different threads.
     */
    public static final class ReadHandle {
        private final AtomicBoolean canceled = new AtomicBoolean();

        public void cancel() {
            canceled.set(true);
        }

        public boolean canceled() {
            return canceled.get();
        }
    }

    /**
     * Receives null with a message on failure; after a parse that did not throw, it receives the
     * parsed page with an empty failure string.
     */
    public interface Completion {
        void done(Learning.Page result, String failure);
    }

    public interface ChunkCompletion {
        void done(LearningChunk result, String failure);
    }

    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final Executor decode;
    private final Executor main;

    public LearningRepository(
            SessionManager sessions, LegacyApiClient api, Executor decode, Executor main) {
        this.sessions = sessions;
        this.api = api;
        this.decode = decode;
        this.main = main;
    }

    public SessionManager.Capture capture() {
        return sessions.capture();
    }

    public boolean current(SessionManager.Capture capture) {
        return sessions.current(capture);
    }

    public void addListener(SessionManager.Listener listener) {
        sessions.addListener(listener);
    }

    public void removeListener(SessionManager.Listener listener) {
        sessions.removeListener(listener);
    }

    public ReadHandle read(
            SessionManager.Capture capture, Learning.Request request, Completion completion) {
        ReadHandle handle = new ReadHandle();
        // A stale capture completes synchronously on the calling thread, before any network call,
        // and the returned handle is never consulted.
        if (!current(capture)) {
            completion.done(null, "登录状态已变化，请重新进入学习。");
            return handle;
        }
        try {
            api.post("api_account_v3.php", request.action(), request.fields(), result -> {
                // A cancelled or stale response is dropped without calling completion.
                if (handle.canceled() || !current(capture)) {
                    return;
                }
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    // Error codes are tested in order: access, then two admin codes, then two size
                    // codes, with a generic message for anything else; this completion runs inside
                    // the api callback, not through the main executor.
                    boolean access = "LEARNING_ACCESS_REQUIRED".equals(result.errorCode);
                    boolean admin = "LEARNING_ADMIN_REQUIRED".equals(result.errorCode)
                            || "LEARNING_ADMIN_CHANGED".equals(result.errorCode);
                    boolean oversized = "LEARNING_MEDIA_TOO_LARGE".equals(result.errorCode)
                            || "LEARNING_RESULT_TOO_LARGE".equals(result.errorCode);
                    completion.done(null, access
                            ? "课程尚未开放，或当前账号尚无访问资格。"
                            : admin
                            ? "课程管理权限未通过核验，请返回重新进入。"
                            : oversized
                            ? "原资料较大，尚未完整读取，请稍后再试。"
                            : "课程资料暂未能读取，请重新核对访问权限。");
                    return;
                }
                JSONObject data = result.data;
                try {
                    // Parse off the main thread, then deliver on the main executor.
                    decode.execute(() -> {
                        Learning.Page page = null;
                        String failure = "课程资料返回不完整，请重新读取。";
                        try {
                            // The capture's uid and the original request are handed to the parser
                            // along with the response data.
                            if (!handle.canceled() && current(capture)) {
                                page = LearningPayload.parse(data, capture.stamp.uid, request);
                            }
                            // Reached even when the parse was skipped; the null page is then
                            // filtered out by the check on the main executor.
                            failure = "";
                        } catch (Exception ignored) {
                            failure = "课程资料返回不完整，请重新读取。";
                        }
                        // Effectively final copies so the mutable locals can be captured by the
                        // main-thread lambda.
                        Learning.Page safePage = page;
                        String safeFailure = failure;
                        main.execute(() -> {
                            // Checked again because cancellation or a session change can happen
                            // while the task waits in the main queue.
                            if (!handle.canceled() && current(capture)) {
                                completion.done(safePage, safeFailure);
                            }
                        });
                    });
                } catch (RuntimeException busy) {
                    if (!handle.canceled() && current(capture)) {
                        completion.done(null, "资料读取繁忙，请稍后重试。");
                    }
                }
            });
        } catch (RuntimeException busy) {
            completion.done(null, "课程读取服务暂不可用，请稍后重新进入。");
        }
        return handle;
    }

    /**
     * Follows the same flow as read but always posts the "own_learning_content_chunk" action, maps
     * every server failure to a single message, and parses with LearningPayload.chunk.
     */
    public ReadHandle readChunk(
            SessionManager.Capture capture,
            LearningChunk.Request request,
            ChunkCompletion completion) {
        ReadHandle handle = new ReadHandle();
        if (!current(capture)) {
            completion.done(null, "登录状态已变化，请重新进入学习。");
            return handle;
        }
        try {
            api.post(
                    "api_account_v3.php",
                    "own_learning_content_chunk",
                    request.fields(),
                    result -> {
                        if (handle.canceled() || !current(capture)) {
                            return;
                        }
                        // No error code is inspected here: any non-success or missing data gives
                        // the same message.
                        if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                            completion.done(
                                    null,
                                    "正文或访问资格已变化，请从课程重新读取，未继续拼接。");
                            return;
                        }
                        try {
                            decode.execute(() -> {
                                LearningChunk value = null;
                                String failure = "分段正文未能完整核对，请重新读取课程。";
                                try {
                                    if (!handle.canceled() && current(capture)) {
                                        value = LearningPayload.chunk(
                                                result.data, capture.stamp.uid, request);
                                    }
                                    // Set to empty even if parsing was skipped; the main-thread
                                    // check keeps a null value from being delivered.
                                    failure = "";
                                } catch (Exception ignored) {
                                    failure = "分段正文未能完整核对，请重新读取课程。";
                                }
                                LearningChunk safeValue = value;
                                String safeFailure = failure;
                                main.execute(() -> {
                                    // Delivery is guarded again on the main executor, so no chunk
                                    // arrives once the handle is cancelled or the capture is no
                                    // longer current.
                                    if (!handle.canceled() && current(capture)) {
                                        completion.done(safeValue, safeFailure);
                                    }
                                });
                            });
                        } catch (RuntimeException busy) {
                            if (!handle.canceled() && current(capture)) {
                                completion.done(null, "分段正文读取繁忙，请稍后重试。");
                            }
                        }
                    });
        } catch (RuntimeException busy) {
            // A synchronous failure of post completes on the calling thread without a capture
            // check.
            completion.done(null, "正文分段读取暂不可用，请重新进入课程。");
        }
        return handle;
    }
}
