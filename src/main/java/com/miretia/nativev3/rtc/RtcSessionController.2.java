package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.R;
import com.miretia.nativev3.session.SessionManager;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    private Boolean appliedListening;
    private boolean backgroundListeningServiceRequested;
    private boolean bound;
    private boolean disconnected;
    private GroupHybridPlan hybridPlan;
    private long hybridReported;
    private boolean hybridServiceActive;
    private boolean hybridServiceRequested;
    private boolean hybridSuppressed;
    private boolean ktvAccompanimentActive;
    private boolean ktvHostedTurnMuted;
    private boolean ktvMutedBeforeTurn;
    private long ktvSongOp;
    private boolean ktvWarmupActive;
    private RtcMediaEngine media;
    private boolean microphoneMuted;
    private boolean playbackFocusNeedsRetry;
    private boolean publishingLive;
    private RtcSignalingClient.Ready ready;
    private JSONObject room;
    private String ktvBackingTrack = "";
    private long ktvAutoStartedRevision = -1L;
    private String interruptedKtvTrack = "";
    private long interruptedKtvRevision = -1L;
    private boolean hybridVisible = true;
    private String hybridDisplaySource = "";
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final LiveAudioPlayout playout = new LiveAudioPlayout();
    private String backgroundListeningTitle = "群直播";
    private String state = "服务尚未接通";
    private String error = "";
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private final Context context;

    public void playKtvAccompaniment() {
        if (!ktvHosting() || !bound || media == null || ktvAccompanimentActive) return;
        String track = room.optString("ktv_track_id");
        Uri wave = KtvBackingSource.officialWave(track);
        if (wave == null) {
            error = "当前曲目没有可用伴奏";
            changedUi();
            return;
        }
        stopKtvWarmup();
        // Each play gets a new operation number. The callbacks and the timer below also compare
        // the engine and the room scope, so events from an earlier play, a replaced engine or
        // another room or epoch do nothing.
        long operation = ++ktvSongOp;
        RtcMediaEngine engine = media;
        String scope = liveRoomScope();
        ktvBackingTrack = track;
        ktvAccompanimentActive = true;
        error = "";
        state = "正在准备伴奏";
        changedUi();
        // Only independent KTV rooms resume from the room's stored offset. Other rooms always
        // start at the beginning.
        long start = independentKtv() ? room.optLong("ktv_song_offset_ms") : 0;
        long duration = room.optLong("ktv_song_duration_ms");
        // An offset at or past a known duration restarts the song from 0, and a negative offset
        // becomes 0. For example, with a duration of 180000 an offset of 185000 plays from 0. A
        // duration of 0 means unknown, and the offset is kept.
        engine.playKtvAccompaniment(wave, duration > 0 && start >= duration ? 0 : Math.max(0, start), new KtvAccompaniment.Listener() {
            @Override public void started() {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope())) return;
                if (ktvSongCommand("start")) {
                    state = "伴奏正在直播";
                    changedUi();
                } else {
                    stopKtvAccompaniment();
                    error = "伴奏进度还未同步，请重试";
                    changedUi();
                }
            }

            @Override public void buffering(boolean stalled, long position) {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope()) || !independentKtv()) return;
                // A missing duration falls back to Long.MAX_VALUE, so the position is not clamped.
                long safePosition = Math.min(position, room.optLong("ktv_song_duration_ms", Long.MAX_VALUE));
                // A stall is reported to the room as a pause at the current position. Recovering
                // from the stall sends start again.
                boolean synced = stalled ? ktvPauseCommand(safePosition) : ktvSongCommand("start");
                if (!synced) {
                    stopKtvAccompaniment();
                    error = "伴奏进度还未同步，请重试";
                } else state = stalled ? "网络较慢，正在缓存伴奏" : "伴奏正在直播";
                changedUi();
            }

            @Override public void finished(boolean failed) {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope())) return;
                stopKtvAccompaniment();
                if (!failed && configuredKtvRoom()) finishKtvSong();
                if (failed) {
                    error = "暂时无法读取这首伴奏，请重试";
                    changedUi();
                }
            }
        });
        // Give up if the backing track has not started playing within 20 seconds.
        iceTimers.postDelayed(() -> {
            // This timer is never cancelled. A later play or a stop changes ktvSongOp, so an old
            // timer does nothing.
            if (operation == ktvSongOp && ktvAccompanimentActive && engine == media && !engine.ktvAccompanimentStarted()) {
                stopKtvAccompaniment();
                error = "伴奏暂未进入直播，请重试";
                changedUi();
            }
        }, 20000);
    }

    private void syncKtvPerformance(boolean batchApplied) {
        if (!batchApplied || !configuredKtvRoom()) return;
        String track = room.optString("ktv_track_id");
        String member = room.optString("ktv_queued_singer");
        // A guest is singing only when a track is set and the queued singer is a positive decimal
        // id of up to 19 digits with no leading zero.
        boolean guestPerforming = !track.isEmpty() && member.matches("[1-9][0-9]{0,18}");
        // The microphone state is saved only when a guest turn begins and restored when it ends,
        // so repeated batches don't overwrite the saved value.
        if (guestPerforming != ktvHostedTurnMuted) {
            ktvHostedTurnMuted = guestPerforming;
            if (guestPerforming) {
                ktvMutedBeforeTurn = microphoneMuted();
                mute(true);
            } else {
                mute(ktvMutedBeforeTurn);
            }
        }
        if (track.isEmpty()) {
            clearInterruptedKtvSong();
            if (!ktvWarmupActive && !ktvAccompanimentActive) startKtvWarmup();
            return;
        }
        stopKtvWarmup();
        long revision = room.optLong("ktv_song_revision");
        // A resume is tried only after the reconnect has finished. The interrupted marker is
        // cleared either way, so only one resume is attempted.
        if (!interruptedKtvTrack.isEmpty() && !liveResume.pending() && !disconnected) {
            // Playback resumes only if the room still holds the same track at the same revision
            // that was interrupted.
            boolean resume = track.equals(interruptedKtvTrack) && revision == interruptedKtvRevision;
            clearInterruptedKtvSong();
            if (resume && room.optLong("ktv_song_offset_ms") < room.optLong("ktv_song_duration_ms")
                    && (!guestPerforming || room.optBoolean("ktv_guest_ready")) && !ktvAccompanimentActive) {
                playKtvAccompaniment();
                return;
            }
        }
        // && binds tighter than ||, so a guest turn blocks auto-start only while ktv_guest_ready
        // is false. Auto-start fires at most once per song revision, because the revision is
        // recorded before playback begins.
        if (!room.optBoolean("ktv_auto_start") || revision == ktvAutoStartedRevision || guestPerforming
                && !room.optBoolean("ktv_guest_ready") || ktvAccompanimentActive) return;
        ktvAutoStartedRevision = revision;
        playKtvAccompaniment();
    }

    private void startKtvWarmup() {
        RtcMediaEngine engine = media;
        String scope = liveRoomScope();
        ktvWarmupActive = true;
        // The waiting piano loops by restarting from finished() for as long as the room has no
        // track.
        Uri piano = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ktv_waiting_piano);
        engine.playKtvAccompaniment(piano, 0, new KtvAccompaniment.Listener() {
            @Override public void started() {}

            @Override public void finished(boolean failed) {
                if (engine != media || !scope.equals(liveRoomScope()) || !ktvWarmupActive) return;
                ktvWarmupActive = false;
                if (!failed && room.optString("ktv_track_id").isEmpty()) startKtvWarmup();
            }
        });
    }

    /**
     * Warmup and accompaniment use the same engine channel, so the engine is stopped only when
     * warmup is what is playing.
     */
    private void stopKtvWarmup() {
        if (!ktvWarmupActive) return;
        ktvWarmupActive = false;
        if (media != null) media.stopKtvAccompaniment();
    }

    public void stopKtvAccompaniment() {
        // A pending resume is dropped even when nothing is playing.
        clearInterruptedKtvSong();
        if (!ktvAccompanimentActive) return;
        ktvAccompanimentActive = false;
        // Raising the operation number turns the current play's callbacks and timeout into no-ops.
        ktvSongOp++;
        if (media != null) media.stopKtvAccompaniment();
        ktvSongCommand("stop");
        changedUi();
    }

    public void pauseKtvAccompaniment() {
        clearInterruptedKtvSong();
        // Rooms that are not independent have no pause state, so the song is stopped instead.
        if (!independentKtv()) {
            stopKtvAccompaniment();
            return;
        }
        if (!ktvHosting() || !ktvAccompanimentActive || media == null) return;
        long position = Math.min(ktvSongPositionMs(), room.optLong("ktv_song_duration_ms", Long.MAX_VALUE));
        ktvAccompanimentActive = false;
        ktvSongOp++;
        media.stopKtvAccompaniment();
        ktvPauseCommand(position);
        changedUi();
    }

    private boolean ktvPauseCommand(long position) {
        try {
            return sendCommand("ktv_song", new JSONObject().put("action", "pause")
                    .put("ktv_song_position_ms", position)
                    .put("ktv_song_revision", room.optLong("ktv_song_revision")));
        } catch (JSONException error) {
            return false;
        }
    }

    private boolean ktvSongCommand(String action) {
        if (!ktvHosting() || ready == null) return false;
        try {
            JSONObject payload = new JSONObject().put("action", action);
            // The revision is sent only for independent rooms.
            if (independentKtv()) payload.put("ktv_song_revision", room.optLong("ktv_song_revision"));
            return sendCommand("ktv_song", payload);
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * The track and revision saved here let syncKtvPerformance restart the same song once the
     * session is back.
     */
    private void suspendKtvSongForResume() {
        if (!configuredKtvRoom() || !ktvHosting() || !ktvAccompanimentActive) return;
        interruptedKtvTrack = ktvBackingTrack;
        interruptedKtvRevision = room.optLong("ktv_song_revision", -1);
        cancelLocalKtvBacking();
    }

    private void clearInterruptedKtvSong() {
        interruptedKtvTrack = "";
        interruptedKtvRevision = -1;
    }

    private boolean ktvSongCommand(String action, String track, String queue) {
        // The track id may be empty or up to 48 lowercase letters, digits and hyphens, and the
        // queue id may be up to 80 characters. Empty values are left out of the payload.
        if (!bound || ready == null || track == null || !track.matches("[a-z0-9-]{0,48}")
                || queue == null || queue.length() > 80) return false;
        try {
            JSONObject payload = new JSONObject().put("action", action);
            if (!track.isEmpty()) payload.put("ktv_track_id", track);
            if (!queue.isEmpty()) payload.put("ktv_queue_id", queue);
            return sendCommand("ktv_song", payload);
        } catch (JSONException error) {
            return false;
        }
    }

    public boolean keepsHybridInBackground() {
        return hybridPlan != null && media != null && hybridServiceActive && !hybridSuppressed;
    }

    public void hybridServiceState(boolean active) {
        hybridServiceActive = active;
        if (!active) {
            hybridServiceRequested = false;
            // Once the service stops, a hidden hybrid session with no background listening is
            // ended.
            if (hybridPlan != null && !hybridVisible && !backgroundListening()) end();
        }
    }

    public void stopHybridParticipation() {
        // While suppressed, ensureHybridService will not start the service again.
        hybridSuppressed = true;
        hybridServiceActive = false;
        hybridServiceRequested = false;
        stopService(GroupHybridService.class);
        if (!hybridVisible && hybridPlan != null && !backgroundListening()) end();
        else hybridReported = 0;
    }

    private String liveAudioScope() {
        return liveRoomScope() + ":" + liveSourceUid();
    }

    private boolean outputVolumeEnabled() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A music stream at volume 0 counts as not audible.
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    public boolean liveAudioAudible() {
        return playout.recent(livePlaybackActive(), SystemClock.elapsedRealtime()) && outputVolumeEnabled();
    }

    private void observeAudio(String sourceUid, String name, long energy) {
        // Only energy samples seen by a viewer of a live room count toward playout. A publisher's
        // own audio is ignored.
        if (!"audio_energy_micro".equals(name) || room == null || publishingLive
                || !"live".equals(room.optString("mode"))) return;
        // In an audio-only live with a hybrid plan, the energy comes from the local monitor and
        // not from the remote source.
        String activeAudioId = audioLive(room) && hybridPlan != null ? "local-monitor" : liveSourceUid();
        if (activeAudioId.equals(sourceUid)) {
            playout.observe(activeAudioId, energy, livePlaybackActive(), SystemClock.elapsedRealtime());
        }
    }

    public void liveViewerVisible(Object owner, long groupId, boolean visible) {
        listening.visible(owner, groupId, visible);
        // A non-owner opening another group's live ends the hybrid session kept in the background,
        // unless background listening holds it.
        if (visible && room != null && room.optLong("group_id") != groupId && keepsHybridInBackground()
                && !listening.background() && !uid().equals(room.optString("owner_uid"))) end();
        syncListening(false);
    }

    public void ktvViewerVisible(Object owner, String roomId, String epoch, boolean visible) {
        listening.visibleIndependent(owner, roomId, epoch, visible);
        syncListening(false);
    }

    public void foregroundListening(boolean visible) {
        listening.foreground(visible);
        syncListening(false);
    }

    public boolean liveListeningRequested() {
        return listening.requested();
    }

    public boolean livePlaybackActive() {
        return listening.requested() && media != null && media.viewerAudible();
    }

    public boolean livePlaybackNeedsResume() {
        return playbackFocusNeedsRetry && listening.requested() && media != null && !media.viewerAudible();
    }

    public boolean liveViewerOf(long groupId) {
        return room != null && room.optLong("group_id") == groupId && "live".equals(room.optString("mode"))
                && !uid().equals(room.optString("owner_uid"));
    }

    public boolean backgroundListening() {
        return listening.background() && room != null && liveViewerOf(room.optLong("group_id"));
    }

    public String backgroundListeningTitle() {
        return backgroundListeningTitle;
    }

    public String liveRoomScope() {
        return room == null ? "" : room.optString("id") + ":" + room.optString("epoch");
    }

    public boolean enableBackgroundListening(String groupName) {
        if (room == null || !liveViewerOf(room.optLong("group_id"))) return false;
        syncListening(false);
        listening.background(true);
        backgroundListeningTitle = groupName == null || groupName.trim().isEmpty()
                ? "群直播" : groupName.trim();
        // The service is requested only once. If it fails to start, the background flag is rolled
        // back and listening is synced again.
        if (!backgroundListeningServiceRequested) {
            backgroundListeningServiceRequested = true;
            try {
                Intent intent = new Intent(context, LiveListeningService.class);
                // From API 26, startForegroundService is required to start this service.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
                else context.startService(intent);
            } catch (SecurityException | IllegalStateException error) {
                backgroundListeningServiceRequested = false;
                listening.background(false);
                syncListening(false);
                this.error = "暂时无法后台收听，请留在直播间重试";
                changedUi();
                return false;
            }
        }
        syncListening(false);
        hybridReported = 0;
        changedUi();
        return true;
    }

    private void stopListeningService() {
        backgroundListeningServiceRequested = false;
        stopService(LiveListeningService.class);
    }

    public void backgroundListeningServiceStopped() {
        // A stop that this controller did not request is ignored.
        if (!backgroundListeningServiceRequested) return;
        backgroundListeningServiceRequested = false;
        listening.background(false);
        if (room == null || !liveViewerOf(room.optLong("group_id")) || listening.viewing()
                || keepsHybridInBackground()) {
            syncListening(false);
            changedUi();
            return;
        }
        end();
    }

    public void closeBackgroundListening() {
        listening.listening(false);
        if (room == null || !liveViewerOf(room.optLong("group_id"))) {
            listening.background(false);
            stopListeningService();
            changedUi();
        }
        else end();
    }

    public void setLiveListening(boolean enabled) {
        listening.listening(enabled);
        if (!enabled) stopListeningService();
        // The error is cleared only if it came from a pending focus retry.
        if (playbackFocusNeedsRetry) error = "";
        playbackFocusNeedsRetry = false;
        syncListening(true);
        changedUi();
    }

    private void syncListening(boolean force) {
        // The room owner is never a listener, so nothing is applied for them.
        if (room == null || !"live".equals(room.optString("mode"))
                || uid().equals(room.optString("owner_uid"))) return;
        if (independentKtv()) listening.bindIndependent(room.optString("id"), room.optString("epoch"));
        else if (room.optLong("group_id") > 0) {
            listening.bind(room.optString("id"), room.optString("epoch"), room.optLong("group_id"));
        } else return;
        boolean requested = listening.requested();
        hybridVisible = listening.viewing();
        // A null appliedListening means no state has been applied yet. Otherwise the engine is
        // updated only on a change, unless forced.
        if (media == null || !force && appliedListening != null && appliedListening == requested) return;
        if (!requested || force) playout.clear();
        // A forced request toggles visibility off and then on, so the engine applies it again.
        if (force && requested) media.viewerVisible(false);
        media.viewerVisible(requested);
        appliedListening = requested;
    }

    public void hybridViewerVisible(boolean visible) {
        // In an audio-only live, hiding the view is ignored so the audio keeps playing.
        if (visible || !audioLive(room)) {
            hybridVisible = visible;
            if (media != null) media.viewerVisible(visible);
        }
    }

    public String liveDisplaySourceUid() {
        return hybridPlan != null && !hybridDisplaySource.isEmpty() ? hybridDisplaySource : liveSourceUid();
    }

    private void ensureHybridService() {
        if (hybridServiceRequested || hybridSuppressed || hybridPlan == null) return;
        hybridServiceRequested = true;
        try {
            Intent intent = new Intent(context, GroupHybridService.class);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (SecurityException | IllegalStateException error) {
            hybridServiceRequested = false;
            hybridServiceActive = false;
        }
    }

    private long hybridServerNow() {
        // Server time is estimated as serverTime plus the time elapsed since it arrived, with
        // negative gaps treated as 0. For example, serverTime 1000000 received at elapsed 5000 and
        // read at 8000 gives 1003000. The result is 0 before the client is ready.
        return ready == null ? 0
                : ready.serverTime + Math.max(0, SystemClock.elapsedRealtime() - ready.receivedElapsed);
    }

}
