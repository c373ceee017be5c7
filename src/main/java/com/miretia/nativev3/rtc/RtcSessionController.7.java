package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    private final Context context;
    private final Executor ui;
    private final Set<String> negotiated = new HashSet<>();
    private RtcMediaEngine media;
    private RtcSignalingClient.Ready ready;
    private JSONObject room;
    private GroupHybridPlan hybridPlan;
    private RtcRelayPlan relayPlan;
    private boolean publishingLive;
    private boolean publishingAudioLive;
    private boolean playbackFocusNeedsRetry;
    private String publisherServiceToken = "";
    private EglBase.Context egl;
    private String state = "服务尚未接通";
    private String error = "";
    private boolean prepared;
    private long generation;
    private long privateStartEpoch;
    private CompletableFuture<Void> mediaDrain = CompletableFuture.completedFuture(null);
    private KtvSoundSettings ktvSound = KtvSoundSettings.DEFAULT;
    private String hybridDisplaySource = "";
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    private final RtcVideoProgress liveVideoProgress = new RtcVideoProgress();
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final Map<String, String> relayBindings = new HashMap<>();
    private long decodedPackets;
    private long decodedProgressAt;
    private long hybridNegotiatingUntil;
    private int ktvPrimaryRetries;

    private void prepare(String mode, boolean publisher, boolean audio, boolean ktv, boolean ktvPrimary, Runnable callback) {
        final RtcSignalingClient.Ready ready = this.ready;
        if (ready == null) {
            error = "媒体连接已变化，请重新连接后重试。";
            changedUi();
            return;
        }
        stopMedia(true);
        if (!mediaDrain.isDone()) {
            // Retry once the previous media session has fully released its resources.
            final long earlier = ++generation;
            final long drainEpoch = privateStartEpoch;
            state = "正在等待上次媒体安全退出…";
            changedUi();
            // whenComplete may run on the thread that finishes the drain, so the retry is moved
            // onto the ui executor, where this controller's fields are used.
            mediaDrain.whenComplete((ignored, drainError) -> ui.execute(() -> {
                // Go ahead only if no newer prepare or stop changed the generation and the private
                // start epoch is unchanged since waiting began.
                if (earlier != generation || drainEpoch != privateStartEpoch) return;
                if (drainError != null) {
                    error = "上次媒体资源尚未安全释放，请重新启动应用后重试";
                    state = "媒体未启动";
                    changedUi();
                    return;
                }
                // The retry repeats the full prepare, including stopMedia and a fresh generation.
                prepare(mode, publisher, audio, ktv, ktvPrimary, callback);
            }));
            return;
        }
        // The drain finished but failed, so no new engine is started on resources that may still
        // be held.
        if (mediaDrain.isCompletedExceptionally()) {
            error = "上次媒体资源尚未安全释放，请重新启动应用后重试";
            state = "媒体未启动";
            changedUi();
            return;
        }
        publishingLive = "live".equals(mode) && publisher;
        publishingAudioLive = publishingLive && audio;
        playbackFocusNeedsRetry = false;
        if (publishingLive) {
            // Each live publishing start gets a new token, which is passed to the service.
            publisherServiceToken = UUID.randomUUID().toString();
            try {
                Intent service = new Intent(context, GroupLiveService.class)
                        .putExtra("publisher_service_token", publisherServiceToken);
                // From API 26 a service started from the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
                else context.startService(service);
            } catch (SecurityException | IllegalStateException privilege) {
                // Clear both publishing flags so a failed start leaves no live publishing state.
                // This returns before the generation bump, so no engine is created.
                publishingLive = false;
                publishingAudioLive = false;
                error = audio ? "后台直播服务未能启动，请检查麦克风权限" : "后台直播服务未能启动，请检查相机和麦克风权限";
                changedUi();
                return;
            }
        }
        // Every listener callback below compares against this value and ignores events from
        // replaced engines.
        final long current = ++generation;
        prepared = false;
        media = new RtcMediaEngine(context, ui, new RtcMediaEngine.Listener() {
            @Override public void prepared(EglBase.Context sharedContext) {
                if (current != generation) return;
                prepared = true;
                egl = sharedContext;
                // The caller's callback runs before the room is applied to the new engine.
                callback.run();
                applyRoom();
                changedUi();
            }
            @Override public void signal(String peerUid, String kind, String negotiationId, JSONObject payload) {
                if (current != generation || room == null) return;
                // && binds tighter than ||, so extra KTV lanes count only in KTV rooms. Both go to
                // the SFU as sfu_offer instead of peer-to-peer signal.
                if (isSfuRoom() && ("sfu".equals(peerUid) || isKtvRoom() && KtvMediaLane.extra(peerUid))) {
                    if ("ice".equals(kind)) queueSfuIce(peerUid, negotiationId, payload);
                    else try {
                        JSONObject body = new JSONObject().put("kind", kind).put("negotiation_id", negotiationId).put("payload", payload);
                        String slot = KtvMediaLane.slot(peerUid);
                        // media_slot is sent only when the lane has a non-empty slot.
                        if (!slot.isEmpty()) body.put("media_slot", slot);
                        sendCommand("sfu_offer", body);
                    } catch (JSONException malformed) {
                        error = "直播媒体协商格式异常";
                    }
                    return;
                }
                try {
                    JSONObject body = new JSONObject()
                            .put("to_uid", RtcWireIdentity.uid(peerUid))
                            .put("kind", kind).put("negotiation_id", negotiationId).put("payload", payload);
                    if (hybridPlan != null) {
                        // Signals for peers outside the hybrid plan are dropped without sending.
                        if (!hybridPlan.peers().contains(peerUid)) return;
                        body.put("hybrid_edge_id", hybridPlan.edgeFor(peerUid))
                                .put("hybrid_revision", hybridPlan.revisionFor(peerUid));
                    } else if (relayPlan != null) {
                        // The same timestamp is used for peers, edge and channel, so all three
                        // come from one snapshot of the relay plan.
                        long now = SystemClock.elapsedRealtime();
                        if (!relayPlan.peers(members(room), now).contains(peerUid)) return;
                        RtcRelayPlan.Edge edge = relayPlan.edge(peerUid, now);
                        if (edge != null) body.put("relay_edge_id", edge.id)
                                .put("relay_revision", edge.revision)
                                .put("relay_channel", relayPlan.channel(peerUid, now));
                    }
                    if (!sendCommand("signal", body)) {
                        state = "媒体协商发送未确认";
                        changedUi();
                    }
                } catch (JSONException malformed) { error = "媒体协商格式异常"; changedUi(); }
            }
            @Override public void peerState(String peerUid, String nativeState) {
                if (current != generation || !currentIce()) return;
                if (isKtvRoom() && "sfu".equals(peerUid) && nativeState.equals("transport_connected") && ktvPrimaryRetries > 0) {
                    cancelKtvPrimaryRetry();
                    error = "";
                }
                if (nativeState.equals("connecting") && hybridPlan != null && audioLive(room) && peerUid.equals(hybridPlan.source)) {
                    // Open a 35 s negotiation window. For example, connecting at elapsedRealtime
                    // 100_000 lasts until 135_000 unless the transport connects or audio arrives
                    // first.
                    hybridNegotiatingUntil = SystemClock.elapsedRealtime() + 35_000L;
                }
                if (nativeState.equals("transport_connected") && hybridPlan != null && peerUid.equals(hybridPlan.source)) hybridNegotiatingUntil = 0L;
                transports.put(peerUid, nativeState);
                state = nativeState.equals("transport_connected") ? "传输已连接，正在核验音视频" : "媒体状态：" + nativeState;
                if (nativeState.equals("transport_connected") && media != null) media.inspectMedia();
                if (nativeState.equals("failed")) {
                    // Failure of the live source reroutes the whole route. Other peers only get
                    // their audio recovered.
                    if (peerUid.equals(liveSourceUid())) recoverLiveRoute(true);
                    else recoverLiveAudio(peerUid);
                }
                changedUi();
            }
            @Override public void mediaEvidence(String peerUid, String metric, long value) {
                if (current != generation) return;
                // Screen sharing changes refresh the UI even when ICE is not current.
                if ("screen_sharing".equals(metric)) { changedUi(); return; }
                if (!currentIce()) return;
                observeAudio(peerUid, metric, value);
                if (metric.equals("audio_inbound-rtp_packetsReceived") && peerUid.equals(liveSourceUid())) {
                    liveAudioProgress.observe(liveAudioScope(), value, SystemClock.elapsedRealtime());
                }
                if (metric.equals("remote_video_frames") && value > 0 && hybridPlan != null && peerUid.equals(hybridPlan.source)) {
                    hybridDisplaySource = peerUid;
                }
                if (metric.equals("remote_video_frames") && peerUid.equals(liveSourceUid())) {
                    liveVideoProgress.observe(liveVideoScope(), value, SystemClock.elapsedRealtime());
                }
                if (metric.equals("audio_inbound-rtp_packetsReceived") && value > 0 && hybridPlan != null
                        && peerUid.equals(hybridPlan.source) && "transport_connected".equals(transports.get(peerUid))) hybridNegotiatingUntil = 0L;
                // A counter below the last value means it restarted. For example, last 500 and new
                // 20 resets the baseline to 0, and the next check counts 20 as progress.
                if (peerUid.equals("local-monitor") && metric.equals("audio_genuine_samples") && value < decodedPackets) { decodedPackets = 0; decodedProgressAt = 0; }
                if (peerUid.equals("local-monitor") && metric.equals("audio_genuine_samples") && value >= 0 && value > decodedPackets) {
                    decodedPackets = value; decodedProgressAt = SystemClock.elapsedRealtime();
                }
                // Key is "peer:metric". A newer value replaces the older one.
                evidence.put(peerUid + ":" + metric, value);
                if ("remote_video_frames".equals(metric) || "audio_rtp_bytes".equals(metric)
                        || "audio_inbound-rtp_packetsReceived".equals(metric)) {
                    String presentation = RtcMediaPresentation.state(evidence);
                    // The UI is refreshed only when the derived text actually changes.
                    if (!presentation.equals(state)) { state = presentation; changedUi(); }
                }
            }
            @Override public void failed(String reason) {
                if (current != generation) return;
                if ("PLAYBACK_FOCUS_INTERRUPTED".equals(reason) || "PLAYBACK_FOCUS_UNAVAILABLE".equals(reason)) {
                    // Focus loss is ignored when listening was not requested or playback already
                    // runs. Otherwise a retry is marked and the error is reported.
                    if (!listening.requested() || livePlaybackActive()) return;
                    playbackFocusNeedsRetry = true;
                }
                error = mediaError(reason);
                if (reason.equals("HYBRID_AUTH_EXPIRED")) { negotiated.clear(); relayBindings.clear(); snapshot(); }
                if (reason.equals("HYBRID_TRACK_BIND_FAILED")) recoverHybrid();
                if (reason.equals("RELAY_AUTH_EXPIRED")) { negotiated.clear(); relayBindings.clear(); snapshot(); }
                // Only these reasons tear down media. Other failures keep the engine running.
                if (reason.equals("MIC_PERMISSION_REQUIRED") || reason.equals("CAMERA_PERMISSION_REQUIRED")
                        || reason.equals("MEDIA_PREPARE_FAILED") || reason.equals("ICE_CONFIGURATION_REJECTED")
                        || reason.equals("NATIVE_MEDIA_ERROR")
                        || reason.equals("NATIVE_MEDIA_UNAVAILABLE") || reason.equals("VIDEO_RENDERER_UNAVAILABLE")) stopMedia();
                changedUi();
            }
        });
        if (mode.equals("live") && publisher && !audio) {
            media.beauty(beautySettings());
        }
        state = "正在准备本机媒体…";
        changedUi();
        // Before a room is known, SFU use follows server support. After that, the room decides.
        media.useSfu("live".equals(mode) && (room == null ? ready.supportsGroupSfu() : isSfuRoom()));
        // Without a room, KTV video is on unless the session is audio-only. With a room, its
        // live_media decides.
        media.configureKtv(ktv, ktvPrimary, ktv && (room == null ? !audio : "video".equals(room.optString("live_media"))));
        if (ktv && publisher) media.ktvSound(ktvSound());
        syncListening(false);
        media.prepare(mode, publisher, ready.iceServers, null, audio);
    }

}
