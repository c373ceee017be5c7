/*
 * Builds the Android screen for previewing and sending a recorded voice draft, reached through
 * create for one route name. The Send fragment opens a voice send coordinator for the conversation
 * and draft key in its arguments. It decodes the draft bytes on a single background thread into a
 * LocalVoiceFd and hands that descriptor to the main thread, which then allows playback and
 * sending. The view generation and the interruption epoch are bumped whenever the screen closes,
 * so callbacks from older loads throw away their results. Session changes, the RTC observer's
 * incoming callback and onStop all tear the screen down through closeCurrent, and onStart reloads
 * only after a plain stop.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.LocalVoiceFd;
import com.miretia.nativev3.im.SelectedMediaSendCoordinator;
import com.miretia.nativev3.im.VoiceSendCoordinator;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.VoiceSendBindings;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Owns voice send interaction above the voice send coordinator. */
public final class VoiceSendPages {
    private VoiceSendPages() {
    }

    /**
     * Returns null for any other route. Copying values means later edits to the caller's bundle
     * don't reach the fragment's arguments, and a null bundle becomes an empty one.
     */
    public static Fragment create(String route, Bundle values) {
        if (!"chat-voice-send".equals(route)) {
            return null;
        }
        Send send = new Send();
        send.setArguments(values == null ? new Bundle() : new Bundle(values));
        return send;
    }

    public static final class Send extends DetailScreen
            implements SessionManager.Listener, RtcSessionController.Observer {
        /**
         * Holds a descriptor that the worker has decoded but the main thread has not yet claimed.
         * Whichever side removes it with compareAndSet or getAndSet closes it.
         */
        private final AtomicReference<LocalVoiceFd> pending = new AtomicReference<>();
        /**
         * Holds the byte copy currently being decoded, so closeAudio(true) can zero it while the
         * worker is still busy.
         */
        private final AtomicReference<byte[]> decodingBytes = new AtomicReference<>();
        /**
         * Makes the worker's final staleness check and its pending.set atomic with closeAudio's
         * drain, so no descriptor is published after teardown has swept pending.
         */
        private final Object lock = new Object();
        private final Handler main = new Handler(Looper.getMainLooper());
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private VoiceSendCoordinator coordinator;
        private SelectedMediaSendCoordinator.Snapshot latest;
        private AlertDialog confirm;
        private ExecutorService decoder;
        private RtcSessionController rtc;
        private LocalVoiceFd audio;
        private MediaPlayer player;
        private TextView progress;
        private TextView identity;
        private Button listen;
        private Button send;
        private Button query;
        /**
         * Hook run on the worker right after inspect and before publication, when it is set.
         */
        private Consumer<LocalVoiceFd> fixtureBeforeFdRegistration;
        /**
         * Incremented by every load and every closeCurrent. It is volatile because the decoder
         * thread compares it against its captured generation.
         */
        private volatile int view;
        /**
         * Bumped only in closeCurrent. audioEpoch records the epoch at which audio was validated,
         * and selectedCurrent requires the two to match.
         */
        private volatile long interruptionEpoch;
        private long audioEpoch;
        private String validatedKey = "";
        private boolean validated;
        private boolean reloadOnStart;
        private volatile boolean foreground;
        private boolean interrupted;

        @Override
        protected String title() {
            return "发送语音";
        }

        @Override
        protected void load() {
            // Closing first voids an earlier load: view and the epoch move on, so that load's
            // pending lambdas fail their generation checks.
            closeCurrent();
            clear();
            // Stops here when AttachmentRecovery.owner rejects this fragment, leaving the screen
            // cleared.
            if (!AttachmentRecovery.owner(this)) {
                return;
            }
            interrupted = false;
            reloadOnStart = false;
            foreground = true;
            // Every callback below captures this generation and checks it through current, so it
            // ignores work from any later load.
            int generation = ++view;
            long voiceGeneration = interruptionEpoch;
            SessionManager sessionManager = host().runtime().sessions;
            sessions = sessionManager;
            owner = sessionManager.capture();
            // Without a captured session owner nothing is opened, and no listeners are registered.
            if (owner == null) {
                state.setText("请从当前本人会话选择录音。");
                return;
            }
            String chatType = scope().getString("conv_type", "");
            String conversationId = scope().getString("target_id", "");
            String expectedKey = scope().getString("draft_key", "");
            try {
                // A null coordinator and a thrown exception lead to different recovery messages.
                coordinator = VoiceSendBindings.open(
                        host().runtime(), chatType, conversationId,
                        scope().getString("draft_key", ""));
                if (coordinator == null) {
                    AttachmentRecovery.pick(this, "voice", "录音暂时无法发送，可以重新录制");
                    return;
                }
            } catch (Exception e) {
                AttachmentRecovery.pick(this, "voice", "找不到这段录音，可以重新录制");
                return;
            }
            // Listeners are added only once a coordinator exists, and closeCurrent removes both.
            sessionManager.addListener(this);
            rtc = host().runtime().rtc;
            rtc.observe(this);
            // If this generation is already invalid, it stops before building views, and
            // reloadOnStart is cleared so onStart won't retry.
            if (!current(generation)) {
                reloadOnStart = false;
                return;
            }
            decoder = Executors.newSingleThreadExecutor();
            LinearLayout card = card();
            progress = ui.readState("正在准备录音…", 15, Ui.INK, false);
            ui.add(card, progress, ViewGroup.LayoutParams.WRAP_CONTENT);
            identity = ui.text("", 12, Ui.MUTED, false);
            identity.setTextIsSelectable(true);
            ui.add(card, identity, ViewGroup.LayoutParams.WRAP_CONTENT);
            listen = ui.button("试听录音", false, () -> play(generation));
            // Listen and send stay disabled until the decoded audio is validated on the main
            // thread.
            listen.setEnabled(false);
            ui.add(content, listen, 48);
            ui.gap(content, 10);
            send = ui.button("发送语音", true, () -> ask(generation));
            send.setEnabled(false);
            ui.add(content, send, 48);
            ui.gap(content, 10);
            query = ui.button("重试", false, () -> {
                if (current(generation)) {
                    coordinator.reconcile();
                }
            });
            ui.add(content, query, 48);
            coordinator.observe(snapshot -> {
                if (!current(generation)) {
                    return;
                }
                latest = snapshot;
                progress.setText(sendStatus(snapshot));
                // Sending needs both the coordinator's canSend and validated audio from this load.
                send.setEnabled(snapshot.canSend && validated);
                query.setEnabled(snapshot.canQuery);
                query.setVisibility(snapshot.canQuery ? View.VISIBLE : View.GONE);
                identity.setVisibility(View.GONE);
            });
            // Locals captured for the worker thread, because closeCurrent nulls the fields on the
            // main thread.
            SessionManager expectedSessions = sessionManager;
            SessionManager.Capture expectedOwner = owner;
            Context limiterContext = host().runtime().storageContext();
            coordinator.preview(bytes -> {
                // Null bytes count as an unopenable recording, but the message appears only while
                // still current.
                if (!current(generation) || bytes == null) {
                    if (current(generation)) {
                        state.setText("这段录音无法打开，请重新录制。");
                    }
                    return;
                }
                // The worker owns this clone, and its finally zeroes it. decodingBytes also lets
                // teardown zero it early.
                byte[] retained = bytes.clone();
                decodingBytes.set(retained);
                decoder.execute(() -> {
                    LocalVoiceFd prepared = null;
                    boolean submitted = false;
                    try {
                        ChatMediaDraftStore limiter = new ChatMediaDraftStore(
                                limiterContext, expectedOwner.stamp.uid, chatType, conversationId);
                        // Scans the stored drafts for a voice entry with the expected key. If
                        // there are several matches the last one wins, and the duration stays 0
                        // when none match.
                        int selectedDuration = 0;
                        for (ChatMediaDraftStore.Draft selected : limiter.drafts()) {
                            if (selected.key.equals(expectedKey) && selected.type.equals("voice")) {
                                selectedDuration = selected.durationMillis;
                            }
                        }
                        prepared = LocalVoiceFd.inspect(limiterContext, retained, selectedDuration);
                        Consumer<LocalVoiceFd> settled = fixtureBeforeFdRegistration;
                        if (settled != null) {
                            settled.accept(prepared);
                        }
                        // This check and the publish share the lock with closeAudio. A stale
                        // result is closed here instead of reaching pending.
                        synchronized (lock) {
                            if (!foreground || view != generation
                                    || voiceGeneration != interruptionEpoch
                                    || !expectedSessions.current(expectedOwner)) {
                                prepared.close();
                                return;
                            }
                            pending.set(prepared);
                        }
                        LocalVoiceFd ready = prepared;
                        main.post(() -> {
                            // The state may change between the publish and this post, so it
                            // re-checks. An active RTC session also drops the audio.
                            if (!current(generation) || voiceGeneration != interruptionEpoch
                                    || rtc.active()) {
                                // Closes only if this side removed it. If closeAudio already
                                // drained pending, it has closed the descriptor itself.
                                if (pending.compareAndSet(ready, null)) {
                                    ready.close();
                                }
                                return;
                            }
                            if (!pending.compareAndSet(ready, null)) {
                                ready.close();
                                return;
                            }
                            // From here audio owns the descriptor, and closeAudio is the one that
                            // closes it.
                            audio = ready;
                            validated = true;
                            audioEpoch = voiceGeneration;
                            validatedKey = expectedKey;
                            listen.setEnabled(true);
                            send.setEnabled(latest != null && latest.canSend);
                            // For example, a durationMillis of 2500 shows "录音 2.5 秒". Locale.ROOT
                            // keeps the decimal point a dot.
                            state.setText(String.format(Locale.ROOT, "录音 %.1f 秒",
                                    ready.durationMillis / 1000d));
                        });
                        // Set only after main.post, so finally closes only descriptors that never
                        // reached pending.
                        submitted = true;
                    } catch (Exception e) {
                        // Any failure in the draft lookup, inspect or the hook sends the user back
                        // to re-record, if still current.
                        main.post(() -> {
                            if (current(generation)) {
                                AttachmentRecovery.pick(this, "voice", "这段录音无法播放，可以重新录制");
                            }
                        });
                    } finally {
                        // A submitted descriptor is now owned by the main thread; the raw bytes are always wiped.
                        if (!submitted && prepared != null) {
                            prepared.close();
                        }
                        decodingBytes.compareAndSet(retained, null);
                        Arrays.fill(retained, (byte) 0);
                    }
                });
            });
        }

        private String sendStatus(SelectedMediaSendCoordinator.Snapshot snapshot) {
            // PREVIOUSLY_VERIFIED reads the same as VERIFIED. Any stage not listed shows retry or
            // in-progress text, depending on canQuery.
            return switch (snapshot.stage) {
                case VERIFIED, PREVIOUSLY_VERIFIED -> "已发送";
                case RECALLED -> "消息已撤回";
                case LOCAL_ERROR, CLOSED -> "语音未发送，请重试";
                case DRAFT -> "";
                default -> snapshot.canQuery ? "发送未完成，可以重试" : "发送中…";
            };
        }

        private boolean current(int generation) {
            // Fails once the fragment is stopped, detached, superseded by another load, or owned
            // by a different session, and also once the coordinator is gone.
            return foreground && view == generation && isAdded() && getActivity() != null
                    && sessions != null && sessions.current(owner) && coordinator != null;
        }

        private boolean selectedCurrent(int generation) {
            // Also requires audio validated in the current epoch and a draft_key argument
            // unchanged since validation.
            return current(generation) && validated && audioEpoch == interruptionEpoch
                    && validatedKey.equals(scope().getString("draft_key", ""));
        }

        private void ask(int generation) {
            // Nothing happens while an RTC session is active or the coordinator's latest snapshot
            // forbids sending.
            if (!selectedCurrent(generation) || latest == null || !latest.canSend || rtc.active()) {
                return;
            }
            stopPlayback();
            String chatType = scope().getString("conv_type", "");
            String targetId = scope().getString("target_id", "");
            String title = scope().getString("peer_name", "当前会话");
            // A target_id that isn't numeric makes Long.parseLong throw here. The callback returns
            // to the conversation only if this load is still current and the fragment is resumed.
            if (!host().runtime().mediaSends.submit(
                    chatType, Long.parseLong(targetId), "voice", validatedKey,
                    () -> {
                        if (current(generation) && isResumed()) {
                            host().returnFromAttachment(chatType, Long.parseLong(targetId), title);
                        }
                    })) {
                AttachmentRecovery.pick(this, "voice", "无法发送这段录音，可以重新录制");
            }
        }

        /**
         * Toggles the preview. The first tap starts a player, and a tap while a player exists
         * stops it.
         */
        private void play(int generation) {
            if (!selectedCurrent(generation)) {
                return;
            }
            if (rtc.active()) {
                return;
            }
            LocalVoiceFd selected = audio;
            // A missing or closed descriptor triggers a full reload instead of playback.
            if (selected == null || selected.closed()) {
                load();
                return;
            }
            // Stopping also closes the descriptor but keeps the selection. The next tap then finds
            // audio null and reloads.
            if (player != null) {
                stopPlayback();
                closeAudio(false);
                return;
            }
            long voiceGeneration = interruptionEpoch;
            MediaPlayer preview = new MediaPlayer();
            player = preview;
            try {
                // Plays the descriptor's content from offset 0 for selected.bytes bytes.
                preview.setDataSource(selected.descriptor(), 0, selected.bytes);
                preview.setOnPreparedListener(finished -> {
                    // Preparation is asynchronous, so every condition is re-checked before
                    // starting. Any change in the meantime releases the player instead of starting
                    // it.
                    if (!selectedCurrent(generation) || voiceGeneration != interruptionEpoch
                            || player != finished || audio != selected || selected.closed()
                            || rtc.active()) {
                        stopPlayback();
                        return;
                    }
                    finished.start();
                    listen.setText("停止试听");
                });
                // Completion closes the descriptor as well, so a second listen decodes the draft
                // again.
                preview.setOnCompletionListener(finished -> {
                    if (player == finished) {
                        stopPlayback();
                        closeAudio(false);
                    }
                });
                // An error forgets the selection, so sending needs a fresh load. Returning true
                // marks the error handled, so MediaPlayer does not also call the completion
                // listener.
                preview.setOnErrorListener((finished, what, extra) -> {
                    if (player == finished) {
                        stopPlayback();
                        closeAudio(true);
                        if (current(generation)) {
                            state.setText("本机录音暂不能播放。");
                        }
                    }
                    return true;
                });
                listen.setText("准备试听…");
                preview.prepareAsync();
            } catch (Exception e) {
                stopPlayback();
                closeAudio(true);
                state.setText("本机录音暂不能播放。");
            }
        }

        private void stopPlayback() {
            if (player != null) {
                try {
                    // stop can throw in some player states, and release still runs afterwards.
                    player.stop();
                } catch (Exception ignored) {
                }
                player.release();
                player = null;
            }
            if (listen != null) {
                listen.setText("试听录音");
            }
        }

        /**
         * With forgetSelection false, only the descriptors are closed, and the key and validation
         * survive.
         */
        private void closeAudio(boolean forgetSelection) {
            if (forgetSelection) {
                validated = false;
                audioEpoch = -1L;
                validatedKey = "";
                // Zeroes the bytes the worker may still be decoding. The worker's own
                // compareAndSet then finds null and leaves it alone.
                byte[] retained = decodingBytes.getAndSet(null);
                if (retained != null) {
                    Arrays.fill(retained, (byte) 0);
                }
            }
            // Taken together with the worker's publish step, so a descriptor published
            // concurrently is either drained here or rejected there.
            synchronized (lock) {
                LocalVoiceFd discarded = pending.getAndSet(null);
                if (discarded != null) {
                    discarded.close();
                }
                if (audio != null) {
                    audio.close();
                    audio = null;
                }
            }
            if (listen != null) {
                // The listen button stays usable only in the foreground, where a tap reloads the
                // recording.
                listen.setEnabled(foreground);
                listen.setText("重新载入录音");
            }
            if (send != null) {
                send.setEnabled(validated && latest != null && latest.canSend);
            }
        }

        private void closeCurrent() {
            // Invalidating first means callbacks already in flight fail their checks before
            // resources go away.
            foreground = false;
            view++;
            interruptionEpoch++;
            if (confirm != null) {
                confirm.dismiss();
                confirm = null;
            }
            stopPlayback();
            closeAudio(true);
            if (coordinator != null) {
                coordinator.close();
                coordinator = null;
            }
            if (decoder != null) {
                // shutdownNow interrupts the decoder, and the worker's finally still zeroes its
                // byte copy.
                decoder.shutdownNow();
                decoder = null;
            }
            if (rtc != null) {
                rtc.detach(this);
                rtc = null;
            }
            if (sessions != null) {
                sessions.removeListener(this);
                sessions = null;
            }
            owner = null;
            latest = null;
        }

        @Override
        public void incoming() {
            interrupted = true;
            closeCurrent();
            reloadOnStart = false;
            if (query != null) {
                query.setEnabled(false);
            }
            if (state != null) {
                state.setText("来电已停止本机试听，请返回后重新选择录音。");
            }
        }

        @Override
        public void changed() {
            // A session change counts as an interruption. If the session is unchanged but RTC is
            // active, it is handled like an incoming call.
            if (sessions != null && !sessions.current(owner)) {
                interrupted = true;
                closeCurrent();
                if (state != null) {
                    state.setText("当前登录已变化，请返回原会话重新选择。");
                }
            } else if (rtc != null && rtc.active()) {
                incoming();
            }
        }

        @Override
        public void onDestroyView() {
            closeCurrent();
            super.onDestroyView();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reloads only after onStop set reloadOnStart and no interruption has happened since.
            if (reloadOnStart && !interrupted && content != null && getActivity() != null) {
                load();
            }
        }

        @Override
        public void onStop() {
            closeCurrent();
            // Set after closeCurrent, so the next onStart rebuilds the screen.
            reloadOnStart = true;
            super.onStop();
        }
    }
}
