/*
 * Loads one saved video draft on a background thread, wraps it in a LocalVideoFd, then lets the
 * user preview it on a SurfaceView and submit it for sending. create hands out the Send fragment
 * for a single page key, and confirmedShare also records a session capture that can trigger
 * sending once the draft is ready. In Send, load, the background task and every main-thread
 * callback check an integer view token, the foreground flag and the session capture, so work begun
 * by an earlier load is dropped once closeCurrent bumps the token. closeCurrent releases the
 * player, descriptors, byte buffer, executor and listeners; onStart runs load again after a plain
 * stop.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.LocalVideoFd;
import com.miretia.nativev3.im.SelectedMediaSendCoordinator;
import com.miretia.nativev3.im.VideoSendCoordinator;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class VideoSendPages {
    private VideoSendPages() {
    }

    
    /**
     * Returns null for any page key other than the one literal, so callers can offer several keys
     * and route by the result. The arguments are copied into a new Bundle, so later edits to the
     * caller's bundle do not reach the fragment; null arguments give an empty bundle.
     */
    public static Fragment create(String page, Bundle args) {
        if (!"chat-video-send".equals(page)) {
            return null;
        }
        Fragment fragment = new Send();
        fragment.setArguments(args == null ? new Bundle() : new Bundle(args));
        return fragment;
    }

    
    /**
     * The cast holds because create always returns a Send for this fixed key. requireNonNull
     * throws NullPointerException for a null owner before any fragment is handed out.
     */
    public static Fragment confirmedShare(Bundle args, SessionManager.Capture owner) {
        Send fragment = (Send) create(
                "chat-video-send", args);

        fragment.explicitShareOwner =
                Objects.requireNonNull(owner);
        return fragment;
    }

    
    public static final class Send extends DetailScreen
            implements SessionManager.Listener,
            RtcSessionController.Observer {
        /**
         * Hand-off slot between the background task and the main thread: whichever side takes the
         * descriptor out of the slot either adopts it as video or closes it.
         */
        private final AtomicReference<LocalVideoFd> pending =
                new AtomicReference<>();
        /**
         * The draft bytes currently being inspected, published so closeCurrent can zero them even
         * while the background task is still running.
         */
        private final AtomicReference<byte[]> decoding = new AtomicReference<>();
        /**
         * Guards the background task's token recheck together with its writes to decoding and
         * pending against closeCurrent draining pending, so nothing is stored after the slot has
         * been emptied for an old view.
         */
        private final Object lock = new Object();
        private String selected;
        private boolean validated;
        private boolean reload;
        private boolean interrupted;
        private volatile boolean foreground;
        /**
         * Token bumped by each load and each closeCurrent; volatile because the background task
         * compares it against the token it captured.
         */
        private volatile int view;
        private SessionManager.Capture owner;
        /**
         * Set only by confirmedShare, consumed once after validation, and cleared on stop and view
         * teardown so a reload does not send again.
         */
        private SessionManager.Capture
           explicitShareOwner;
        private SessionManager sessions;
        private RtcSessionController rtc;
        private SelectedMediaSendCoordinator.Snapshot latest;
        private Button send;
        private Button play;
        private Button query;
        private SurfaceView surface;
        private MediaPlayer player;
        private TextView progress;
        private TextView localInfo;
        private final Handler main =
                new Handler(Looper.getMainLooper());
        private ExecutorService io;
        private ChatMediaDraftStore drafts;
        private VideoSendCoordinator coordinator;
        private LocalVideoFd video;

        @Override protected String title() {
            return "\u89c6\u9891\u6d88\u606f";
        }

        /**
         * Always begins with closeCurrent, so a repeated load releases the previous player,
         * descriptor and executor before building new ones.
         */
        @Override protected void load() {
            closeCurrent();
            clear();
            if (!AttachmentRecovery.owner(this)) return;
            
            foreground = true;
            
            reload = false;
            interrupted = false;
            // Every callback created below captures this token and ignores itself once view has
            // moved on.
            final int token = ++view;
            sessions = host().runtime().sessions;
            owner = sessions
                    .capture();
            // Without a capture only a message is shown; no listener, executor or views are
            // created.
            if (owner == null) {
                state.setText(
                        "\u8bf7\u4ece\u5f53\u524d\u672c\u4eba\u4f1a\u8bdd\u9009\u62e9\u89c6\u9891\u3002");
                return;
            }
            Context appContext = host()
                    .runtime().storageContext();
            String type =
                    scope().getString("conv_type", "");
            String target =
                    scope().getString("target_id", "");
            selected =
                    scope().getString("draft_key", "");
                        SessionManager.Capture acquired =
                   owner;
            // A failure to open the draft store goes to the recovery path and returns before any
            // listener is registered.
            try {
                drafts = new ChatMediaDraftStore(appContext,
                        acquired.stamp.uid, type, target);
            } catch (Exception e) {
                AttachmentRecovery.pick(this, "video",
                        "\u627e\u4e0d\u5230\u8fd9\u6bb5\u89c6\u9891\uff0c\u53ef\u4ee5\u91cd\u65b0\u9009\u62e9");
                return;
            }
            final String key = selected;
            final String staticConv = type;
            sessions.addListener(this);
            rtc = host().runtime().rtc;
            rtc.observe(this);
            if (!current(token)) return;
            // Final copies for the background lambda, which must not read fields that closeCurrent
            // sets to null on the main thread.
            final Context immutableContext =
                    appContext;
            final SessionManager authority = sessions;
            final SessionManager.Capture bound =
                    acquired;
            final ChatMediaDraftStore
                    immutableDrafts = drafts;
            io = Executors.newSingleThreadExecutor();
            surface = new SurfaceView(getActivity());
            surface.setContentDescription(
                    "\u672c\u4eba\u539f\u89c6\u9891\u672c\u673a\u9884\u89c8");
            // Playback is stopped on surface destruction only when the holder belongs to the
            // surface this screen still holds, since a later load replaces the field.
            surface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(
                        SurfaceHolder holder) { }
                @Override public void surfaceChanged(
                        SurfaceHolder holder, int format,
                        int width, int height) { }
                @Override public void surfaceDestroyed(
                        SurfaceHolder holder) {
                    if (surface != null
                            && surface.getHolder()
                            == holder) stopPlayback();
                }
            });
            ui.add(content, surface, 240);
            play = ui.button(
                    "\u64ad\u653e\u672c\u673a\u539f\u89c6\u9891",
                    false, () -> play(token));
            // Play and send stay disabled until the background check below adopts a descriptor.
            play.setEnabled(false);
            ui.add(content, play, 48);
            ui.gap(content, 10);
            progress = ui.text(
                    "\u6b63\u5728\u6838\u5bf9\u672c\u673a\u539f\u89c6\u9891…",
                    14, 0xff909090, false);
            ui.add(content, progress, LinearLayout.LayoutParams.WRAP_CONTENT);
            localInfo = ui.text("", 12,
                    0xff909090, false);
            ui.add(content, localInfo,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            send = ui.button(
                    "\u53d1\u9001\u89c6\u9891", true,
                    () -> ask(token));
            send.setEnabled(false);
            ui.add(content, send, 48);
            io.execute(() -> {
                byte[] bytes = null;
                LocalVideoFd candidate = null;
                try {
                    // Bails out before any disk read when the screen has already been stopped,
                    // reloaded or the session changed.
                    if (!foreground || view != token
                            || !authority.current(bound)) {
                        return;
                    }
                    int duration = 0;
                    // Scans every draft; when several share the key and the video type, the last
                    // one's duration is used.
                    for (ChatMediaDraftStore.Draft draft :
                            immutableDrafts.drafts()) {
                        if (draft.key.equals(key)
                                && draft.type.equals("video")) {
                            duration = draft
                                    .durationMillis;
                        }
                    }
                    // A missing draft leaves duration at 0, which throws here and ends in the
                    // catch block's recovery prompt.
                    if (duration < 1) {
                        throw new IOException();
                    }
                    bytes = immutableDrafts.read(key);
                    // Rechecks the token under lock before publishing bytes, so closeCurrent
                    // either sees them and zeroes them or this task stops.
                    synchronized (lock) {
                        if (!foreground || view != token
                                || !authority.current(bound)) {
                            return;
                        }
                        decoding.set(bytes);
                    }
                    candidate =
                            LocalVideoFd.inspect(
                            immutableContext, bytes,
                            duration);
                    final LocalVideoFd ready =
                            candidate;
                    // Checked again because inspect can take time, during which the screen may
                    // have been closed.
                    synchronized (lock) {
                        if (!foreground || token != view
                                || !authority.current(bound)) {
                            return;
                        }
                        pending.set(ready);
                        // From here on the pending slot owns the descriptor.
                        candidate = null;
                    }
                    main.post(() -> {
                        // Operator precedence makes this !current(token) || (rtc.active() &&
                        // !keepsLiveInBackground()); in either case the descriptor is taken back
                        // from the slot and closed.
                        if (!current(token)
                                || rtc.active()
                                && !rtc
                                .keepsLiveInBackground()) {
                            if (pending.compareAndSet(
                                    ready, null)) {
                                ready.close();
                            }
                            return;
                        }
                        // If the slot no longer holds this descriptor it was drained elsewhere, so
                        // the screen does not adopt it.
                        if (!pending.compareAndSet(
                                ready, null)) {
                            ready.close();
                            return;
                        }
                        // From here video owns the descriptor, and closeCurrent closes it.
                        video = ready;
                        validated = true;
                        play.setEnabled(true);
                        send.setEnabled(true);
                        state.setText("");
                        // Duration is shown in seconds with one decimal under Locale.ROOT, e.g.
                        // 12345 ms gives 12.3.
                        localInfo.setText(String.format(Locale.ROOT,
                                "\u53d1\u9001\u81f3\uff1a%s \u00b7 %.1f\u79d2",
                                scope().getString("peer_name",
                                        "\u5f53\u524d\u4f1a\u8bdd"),
                                ready.durationMillis / 1000d));
                        // The confirmation is consumed exactly once; sending proceeds
                        // automatically only for a group conversation whose capture is still
                        // current.
                        SessionManager.Capture confirmation =
                                explicitShareOwner;
                        explicitShareOwner = null;
                        if (confirmation != null
                                && sessions.current(
                                confirmation)
                                && "group".equals(staticConv)) {
                            ask(token);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including the zero-duration IOException, disables send and
                    // shows the recovery path, but only if this view is still current.
                    main.post(() -> {
                        if (current(token)) {
                            validated = false;
                            send.setEnabled(false);
                            AttachmentRecovery.pick(this, "video",
                                    "\u8fd9\u6bb5\u89c6\u9891\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u53ef\u64ad\u653e\u7684\u89c6\u9891");
                        }
                    });
                } finally {
                    // Runs on every exit, including early returns: closes a descriptor that never
                    // reached the slot, clears decoding only if it still holds this array, and
                    // zeroes the bytes.
                    if (candidate != null) candidate.close();
                    if (bytes != null) {
                        decoding.compareAndSet(bytes, null);
                        Arrays.fill(bytes, (byte) 0);
                    }
                }
            });
        }

        /**
         * False once closeCurrent has run, because it clears foreground, bumps view and sets
         * sessions to null.
         */
        private boolean current(int token) {
            return foreground && token == view && isAdded()
                    && getActivity() != null && sessions != null
                    && sessions.current(owner);
        }

        /**
         * Also requires that the draft key in the arguments still matches the one loaded and that
         * the adopted descriptor is open.
         */
        private boolean selectedCurrent(int token) {
            return current(token) && validated
                    && selected.equals(scope().getString("draft_key", ""))
                    && video != null && !video.closed();
        }

        /**
         * Long.parseLong throws NumberFormatException for a non-numeric target, including the
         * empty default. Playback stops before submission; the completion callback rechecks the
         * token before leaving the screen, and a false return from submit leaves a message.
         */
        private void ask(int token) {
            if (!selectedCurrent(token) || rtc.active()
                    && !rtc.keepsLiveInBackground()) return;
            String type = scope().getString("conv_type", "");
            String target = scope().getString("target_id", "");
            String peer = scope().getString("peer_name", "\u5f53\u524d\u4f1a\u8bdd");
            stopPlayback();
            if (!host().runtime().mediaSends.submit(type, Long.parseLong(target),
                    "video", selected,
                    () -> {
                        if (current(token)) host().returnFromAttachment(type, Long.parseLong(target), peer);
                    })) {
                state.setText("\u89c6\u9891\u6682\u672a\u53d1\u9001\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5f53\u524d\u4f1a\u8bdd");
            }
        }

        /**
         * Acts as a toggle: with a player already present, a press only stops it. A valid surface
         * is required before a player is created.
         */
        private void play(int token) {
            if (!selectedCurrent(token) || rtc.active()
                    && !rtc.keepsLiveInBackground()
                    || surface == null || !surface.getHolder().getSurface().isValid()) {
                return;
            }
            if (player != null) {
                stopPlayback();
                return;
            }
            // Captured so the prepared callback can tell whether video was replaced while
            // preparation ran.
            final LocalVideoFd proven = video;
            SurfaceHolder holder =
                    surface.getHolder();
            MediaPlayer created = new MediaPlayer();
            player = created;
            try {
                created.setDisplay(holder);
                created.setVideoScalingMode(
                        MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // Reads from offset 0 of the descriptor for proven.bytes bytes.
                created.setDataSource(proven.descriptor(), 0,
                        proven.bytes);
                // prepareAsync finishes later, so every condition is rechecked before starting;
                // any mismatch releases the player instead.
                created.setOnPreparedListener(active -> {
                    if (!selectedCurrent(token)
                            || player != active
                            || video != proven
                            || rtc.active()
                            && !rtc.keepsLiveInBackground()
                            || !holder.getSurface().isValid()) {
                        stopPlayback();
                        return;
                    }
                    active.start();
                    play.setText(
                            "\u505c\u6b62\u672c\u673a\u9884\u89c8");
                });
                created.setOnCompletionListener(active -> {
                    if (player == active) stopPlayback();
                });
                // Returning true marks the error handled, so MediaPlayer does not also invoke the
                // completion listener.
                created.setOnErrorListener((active, what, extra) -> {
                    if (player == active) {
                        stopPlayback();
                        if (current(token)) {
                            state.setText(
                                    "\u672c\u673a\u89c6\u9891\u6682\u4e0d\u80fd\u5b8c\u6574\u64ad\u653e\u3002");
                        }
                    }
                    return true;
                });
                // player already holds this instance while preparing, so a second press or any
                // teardown releases it.
                created.prepareAsync();
            } catch (Exception e) {
                stopPlayback();
                if (current(token)) state.setText("\u672c\u673a\u89c6\u9891\u6682\u4e0d\u80fd\u64ad\u653e\u3002");
            }
        }

        /**
         * stop can throw when the player is not in a state that allows it; that is ignored so
         * release always runs. The button label is reset even when no player exists.
         */
        private void stopPlayback() {
            MediaPlayer active = player;
            if (active != null) {
                try { active.stop(); } catch (Exception ignored) { }
                active.release();
                player = null;
            }
            if (play != null) play.setText("\u64ad\u653e\u672c\u673a\u539f\u89c6\u9891");
        }

        /**
         * Clearing foreground and bumping view come first so background checks fail before the
         * slot is drained under lock. Each step checks for null, so repeated calls from stop,
         * destroy and session events do nothing further.
         */
        private void closeCurrent() {
            foreground = false;
            view++;
            validated = false;
            stopPlayback();
            synchronized (lock) {
                LocalVideoFd abandoned =
                        pending.getAndSet(null);
                if (abandoned !=
                        null) abandoned.close();
                if (video != null) {
                    video.close();
                    video = null;
                }
            }
            byte[] owned = decoding.getAndSet(null);
            if (owned != null) Arrays.fill(owned, (byte) 0);
            if (io != null) {
                // shutdownNow interrupts the running task; its finally block still zeroes its own
                // bytes.
                io.shutdownNow();
                io = null;
            }
            if (coordinator != null) {
                coordinator.close();
                coordinator = null;
            }
            if (rtc != null) rtc.detach(this);
            rtc = null;
            if (sessions != null) sessions.removeListener(this);
            sessions = null;
            owner = null;
            latest = null;
            drafts = null;
            surface = null;
            if (play != null) play.setEnabled(false);
            if (send != null) send.setEnabled(false);
            if (query != null) query.setEnabled(false);
            play = null;
            send = null;
            query = null;
            progress = null;
            localInfo = null;
        }

        /**
         * Marks the screen interrupted so onStart does not reload, and clears reload set by an
         * earlier stop.
         */
        @Override public void incoming() {
            interrupted = true;
            closeCurrent();
            reload = false;
            if (send != null) send.setEnabled(false);
            if (query != null) query.setEnabled(false);
            if (state != null) {
                state.setText(
                        "\u6765\u7535\u5df2\u505c\u6b62\u89c6\u9891\u9884\u89c8\uff0c\u8bf7\u8fd4\u56de\u5f53\u524d\u4f1a\u8bdd\u91cd\u65b0\u9009\u62e9\u3002");
            }
        }

        /**
         * While the capture is still current (or nothing is loaded), only a call that does not
         * keep running in the background matters, handled as an incoming event. Otherwise the
         * session changed, and the screen is torn down and its content cleared.
         */
        @Override public void changed() {
            if (sessions == null || sessions.current(owner)) {
                if (rtc != null && rtc.active()
                        && !rtc.keepsLiveInBackground()) {
                    incoming();
                }
                return;
            }
            interrupted = true;
            closeCurrent();
            if (content != null) clear();
            if (state != null) {
                state.setText(
                        "\u5f53\u524d\u767b\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u539f\u4f1a\u8bdd\u3002");
            }
        }

        /**
         * reload is set after closeCurrent because only load resets it; onStart reads it.
         */
        @Override public void onStop() {
            explicitShareOwner = null;
            closeCurrent();
            reload = true;
            super.onStop();
        }

        @Override public void onDestroyView() {
            explicitShareOwner = null;
            closeCurrent();
            super.onDestroyView();
        }

        /**
         * Reloads only after a plain stop: not after an interruption, and only while the content
         * view and activity exist.
         */
        @Override public void onStart() {
            super.onStart();
            if (reload && !interrupted && content != null
                    && getActivity() != null) {
                load();
            }
        }
    }
}
