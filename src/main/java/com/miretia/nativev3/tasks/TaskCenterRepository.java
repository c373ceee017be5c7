/*
 * Wraps session queries and carries out single task-center reads: it posts the request, parses the
 * response on the worker executor and delivers the page on the main executor. Each read returns a
 * Read handle; cancelling it, or the session no longer matching the captured one, stops the
 * completion at each later step. The four-argument constructor uses a verified supplier that
 * returns false, so reads from such an instance fail at once with the not-integrated message.
 */
package com.miretia.nativev3.tasks;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class TaskCenterRepository {
    /**
     * Receives a page with an empty message on success, or a null page with a user-facing message
     * on failure; the early failures are delivered on the caller's thread.
     */
    public interface Completion { void done(TaskCenter.Page page, String error); }

    public static final class Read {
        /**
         * Set once by cancel and never reset; it is checked on the response thread, on the worker
         * thread and again on the main thread.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        public void cancel() { closed.set(true); }
    }

    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final Executor worker;
    private final Executor main;
    private final BooleanSupplier verified;

    public TaskCenterRepository(SessionManager sessions, LegacyApiClient api,
                                Executor worker, Executor main) {
        this(sessions, api, worker, main, () -> false);
    }

    public TaskCenterRepository(SessionManager sessions, LegacyApiClient api,
                                Executor worker, Executor main, BooleanSupplier verified) {
        this.sessions = sessions;
        this.api = api;
        this.worker = worker;
        this.main = main;
        this.verified = verified;
    }

    // 账号变化监听与会话查询直接转发给会话管理器。
    public void addListener(SessionManager.Listener listener) { sessions.addListener(listener); }
    public void removeListener(SessionManager.Listener listener) { sessions.removeListener(listener); }
    public SessionManager.Capture capture() { return sessions.capture(); }
    public boolean current(SessionManager.Capture captured) { return sessions.current(captured); }

    public Read read(SessionManager.Capture captured, TaskCenter.Request request,
                     Completion completion) {
        Read read = new Read();
        // Both failures here call the completion before read returns, and the handle is returned
        // even then.
        if (!current(captured) || !verified.getAsBoolean()) {
            completion.done(null, "任务资料服务尚未完成接入，请稍后重新读取。");
            return read;
        }
        try {
            api.post("api_account_v3.php", request.action(), request.fields(), result -> {
                // A cancelled read or a changed session drops the response silently, with no
                // completion call.
                if (read.closed.get() || !current(captured)) return;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    completion.done(null, "任务资料暂未完整读取，请重试或提交反馈核对。");
                    return;
                }
                try {
                    // Parsing runs off the main thread; the page is built for the captured uid and
                    // the original request.
                    worker.execute(() -> {
                        TaskCenter.Page page = null;
                        // The message stays at this format error only when parse throws; it
                        // becomes empty when parsing succeeds or is skipped because the read was
                        // cancelled or the session changed.
                        String error = "原任务资料格式或权限已变化，未据此领取奖励。";
                        try {
                            if (!read.closed.get() && current(captured)) {
                                page = TaskCenter.parse(result.data, captured.stamp.uid, request);
                            }
                            error = "";
                        } catch (Exception ignored) {
                        }
                        TaskCenter.Page done = page;
                        String message = error;
                        // 回到主线程后再次确认读取未取消、账号未变化且服务已接入。
                        main.execute(() -> {
                            if (!read.closed.get() && current(captured) && verified.getAsBoolean()) {
                                completion.done(done, message);
                            }
                        });
                    });
                } catch (RuntimeException busy) {
                    completion.done(null, "任务读取繁忙，请稍后重试。");
                }
            });
        } catch (RuntimeException ignored) {
            completion.done(null, "任务读取服务暂不可用。");
        }
        return read;
    }
}
