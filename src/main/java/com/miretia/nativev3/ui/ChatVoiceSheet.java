/*
 * Records a voice message while a view is held down and sends it when the finger is released.
 * Touch events on the bound view drive start(), finish() and cancel(). The recorder runs on a
 * single background thread, while the main-thread tick shows elapsed seconds and enforces the
 * 60-second cap. Because the executor has one thread, start, finish and cancel tasks run in the
 * order they were submitted, which lets finish and cancel see whatever recorder start created.
 * Finished audio is saved to the draft store and handed to mediaSends, and each stage is reported
 * as a Bundle to the completed consumer under a shared local id.
 */
package com.miretia.nativev3.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.LocalVoiceRecorder;
import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ChatVoiceSheet implements AutoCloseable {
    private final MainActivity host;
    private final Ui ui;
    private final String type;
    private final String target;
    private final BooleanSupplier visible;
    private final Consumer<Bundle> completed;
    private final SessionManager sessions;
    private final SessionManager.Capture owner;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    /**
     * Volatile because the io thread checks it before creating a recorder, so releasing early
     * stops a recording that has not started yet.
     */
    private volatile boolean holding;
    private boolean cancelled;
    /**
     * True from finish() until the save result is posted back. While it is set, no new recording
     * can start.
     */
    private boolean saving;
    private float downY;
    private volatile LocalVoiceRecorder recorder;
    private Dialog dialog;
    private Dialog overlay;
    private TextView hold;
    private TextView hint;
    /**
     * Repeats every 100 ms while the hold lasts and stops rescheduling once the hold ends or the
     * context stops being current. idle() also removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!current() || !holding) return;
            LocalVoiceRecorder active = recorder;
            if (active != null) {
                int seconds = active.elapsedMillis() / 1000;
                // Recordings are capped at 60 s. Reaching 60,000 ms sends automatically unless
                // cancel is armed, while 59,999 ms still shows 59.
                if (seconds >= 60) {
                    holding = false;
                    if (cancelled) cancel();
                    else finish();
                    return;
                }
                if (hint != null && !cancelled) hint.setText(seconds + "秒 · 松开发送，上滑取消");
            }
            main.postDelayed(this, 100L);
        }
    };

    /**
     * target is kept as a decimal string and parsed back to long in send(). owner pins all later
     * work to the session that was current at construction.
     */
    ChatVoiceSheet(MainActivity host, String type, long target, BooleanSupplier visible, Consumer<Bundle> completed) {
        this.host = host;
        this.ui = new Ui(host);
        this.type = type;
        this.target = Long.toString(target);
        sessions = host.runtime().sessions;
        owner = sessions.capture();
        this.visible = visible;
        this.completed = completed;
    }

    private boolean current() {
        return !closed && owner != null && sessions.current(owner)
                && visible.getAsBoolean() && !host.runtime().rtc.active();
    }

    /**
     * Every event returns true, so the view receives the whole gesture after ACTION_DOWN.
     */
    void bind(TextView value) {
        hold = value;
        value.setText("按住 说话");
        value.setContentDescription("按住说话，松开发送，上滑取消");
        value.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!current() || saving) return true;
                    downY = event.getRawY();
                    cancelled = false;
                    start();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (holding) {
                        // Cancel is armed only while the finger is more than ui.d(64) above where
                        // it went down, and moving back disarms it. For example, if downY is 1000
                        // and the offset is 192, a rawY of 800 arms cancel because 800 < 808.
                        cancelled = event.getRawY() < downY - ui.d(64.0F);
                        if (hint != null) hint.setText(cancelled ? "松开取消" : "松开发送，上滑取消");
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (holding) {
                        holding = false;
                        if (cancelled) cancel();
                        else finish();
                    }
                    return true;
                // A system-cancelled gesture always discards the recording, even if cancel was not
                // armed.
                case MotionEvent.ACTION_CANCEL:
                    holding = false;
                    cancel();
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Dismissing the dialog, by any path, cancels an in-progress hold.
     */
    void show() {
        if (!current()) return;
        dialog = new Dialog(host);
        TextView button = ui.text("按住 说话", 17, 0xffd6d6d6, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(ui.d(24.0F), ui.d(32.0F), ui.d(24.0F), ui.d(32.0F));
        button.setBackground(ui.bg(0xff242424, 16, false));
        bind(button);
        dialog.setContentView(button);
        dialog.setOnDismissListener(ignored -> {
            dialog = null;
            cancelGesture();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * holding is set before the recorder exists. After a quick tap, ACTION_UP clears holding, so
     * the queued start task returns without recording, and the finish task that follows finds no
     * recorder and reports a save failure. The overlay is non-focusable and non-touchable so the
     * gesture stays with the hold view.
     */
    private void start() {
        if (!current() || holding || saving) return;
        holding = true;
        hold.setText("松开 发送");
        host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overlay = new Dialog(host);
        hint = ui.text("松开发送，上滑取消", 17, 0xffd6d6d6, true);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(ui.d(28.0F), ui.d(28.0F), ui.d(28.0F), ui.d(28.0F));
        hint.setBackground(ui.bg(0xff242424, 18, false));
        overlay.setContentView(hint);
        Window window = overlay.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        overlay.show();
        PageTheme.dialog(overlay);
        io.execute(() -> {
            try {
                if (!current() || !holding) return;
                // Each user's recording file lives under native_voice_recording in files storage,
                // named by that user's uid.
                LocalVoiceRecorder value = new LocalVoiceRecorder(new File(
                        new File(host.runtime().storageContext().getFilesDir(), "native_voice_recording"),
                        owner.stamp.uid));
                recorder = value;
                value.start();
                main.post(tick);
            } catch (Exception ignored) {
                main.post(() -> {
                    holding = false;
                    idle();
                    toast("无法录音，请检查麦克风权限");
                });
            }
        });
    }

    private void idle() {
        main.removeCallbacks(tick);
        if (overlay != null) {
            overlay.dismiss();
            overlay = null;
        }
        if (hold != null) hold.setText("按住 说话");
        // The keep-screen-on flag is left in place while a call is active.
        if (!host.runtime().rtc.active()) host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void toast(String message) {
        if (!closed) Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the update when this sheet is no longer current. A null draft key or message id
     * becomes an empty string, and a null length becomes "0".
     */
    private void emit(
            String localId,
            String root,
            int duration,
            String label,
            boolean terminal,
            String messageId,
            String length,
            boolean verified) {
        if (!current()) return;
        Bundle result = new Bundle();
        result.putString("local_id", localId);
        result.putString("draft_key", root == null ? "" : root);
        result.putInt("duration_ms", duration);
        result.putString("label", label);
        result.putBoolean("terminal", terminal);
        result.putBoolean("verified", "已发送".equals(label));
        result.putString("message_key", messageId == null ? "" : messageId);
        result.putString("remote_id", length == null ? "0" : length);
        result.putBoolean("local_unknown", verified);
        completed.accept(result);
    }

    /**
     * localId ties the interim sending update to the final outcome. The interim duration is only
     * the elapsed time snapshot, and the saved recording's own duration replaces it later.
     */
    private void finish() {
        String localId = UUID.randomUUID().toString();
        LocalVoiceRecorder pending = recorder;
        int duration = pending == null ? 0 : pending.elapsedMillis();
        idle();
        saving = true;
        emit(localId, "", duration, "发送中", false, "", "0", false);
        try {
            io.execute(() -> {
                // A one-element array lets the try block update the duration from inside the
                // lambda.
                int[] captured = new int[]{duration};
                String key = null;
                String label = "录音未能保存，请重新录制";
                boolean unknown = false;
                LocalVoiceRecorder active = recorder;
                recorder = null;
                try {
                    // A missing recorder or a switched session falls into the generic catch below
                    // and produces the generic save-failure label.
                    if (active == null || !sessions.current(owner)) throw new IllegalStateException();
                    try (LocalVoiceRecorder.Recording finished = active.finish()) {
                        captured[0] = finished.durationMillis;
                        key = new ChatMediaDraftStore(host.runtime().storageContext(), owner.stamp.uid, type, target)
                                .add("voice", "audio/mp4", finished.durationMillis, finished.bytes).key;
                    }
                } catch (ChatMediaDraftStore.AddOutcomeUnknown outcome) {
                    key = outcome.originalKey;
                    label = "语音未发送，轻点重试";
                    unknown = true;
                } catch (Exception rejected) {
                    // Only a failure whose message contains the too-short marker gets its own
                    // label. All other failures keep the generic label.
                    if (rejected.getMessage() != null && rejected.getMessage().contains("太短")) {
                        label = "录音太短，未发送，请重新录制";
                    }
                } finally {
                    // Runs on every path. The finished Recording has already been closed by
                    // try-with-resources.
                    if (active != null) active.close();
                }
                String finalKey = key;
                int finalDuration = captured[0];
                String finalLabel = label;
                boolean finalUnknown = unknown;
                main.post(() -> {
                    saving = false;
                    // After a session switch the result is dropped silently, but saving is still
                    // cleared first so recording can resume.
                    if (!sessions.current(owner)) return;
                    if (finalKey == null || finalUnknown) {
                        emit(localId, finalKey, finalDuration, finalLabel, true, "", "0", finalUnknown);
                        toast(finalLabel);
                    } else send(localId, finalKey, finalDuration);
                });
            });
        } catch (RejectedExecutionException rejected) {
            saving = false;
            emit(localId, "", duration, "录音未能保存，请重新录制", true, "", "0", false);
        }
    }

    /**
     * If mediaSends.submit returns false, a terminal retry state is reported. The callback passed
     * to submit later reports a managed_send bundle carrying the same local id and draft key.
     */
    private void send(String localId, String root, int duration) {
        if (!sessions.current(owner)) return;
        emit(localId, root, duration, "发送中", false, "", "0", false);
        if (!host.runtime().mediaSends.submit(type, Long.parseLong(target), "voice", root, () -> {
            if (!current()) return;
            Bundle result = new Bundle();
            result.putString("local_id", localId);
            result.putString("draft_key", root);
            result.putBoolean("managed_send", true);
            completed.accept(result);
        })) {
            emit(localId, root, duration, "语音未发送，轻点重试", true, "", "0", false);
        }
    }

    void cancelGesture() {
        holding = false;
        cancel();
    }

    /**
     * The recorder is closed on the io thread, behind any pending start task, so a recorder that
     * task creates is still closed. After shutdown the task is refused and skipped.
     */
    private void cancel() {
        idle();
        try {
            io.execute(() -> {
                LocalVoiceRecorder active = recorder;
                recorder = null;
                if (active != null) active.close();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * cancel() is queued before shutdown(). Because shutdown, unlike shutdownNow, still runs
     * queued tasks, both that close and any pending finish save complete.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        holding = false;
        idle();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        cancel();
        io.shutdown();
    }
}
