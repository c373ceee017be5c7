package com.miretia.nativev3.rtc;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSessionController implements RtcSignalingClient.Listener,
        SessionManager.Listener, AutoCloseable {
    private boolean accepted;
    private boolean backgroundListeningServiceRequested;
    private boolean disconnected;
    private long decodedPackets;
    private long decodedProgressAt;
    private long generation;
    private long hybridLossLost;
    private long hybridLossPackets;
    private GroupHybridPlan hybridPlan;
    private long hybridProbeAt;
    private Call hybridProbeCall;
    private long hybridRecoveryAt;
    private long hybridReported;
    private boolean hybridServiceActive;
    private JSONObject incoming;
    private RtcMediaEngine media;
    private boolean microphoneMuted;
    private boolean privateStartChecking;
    private long privateStartEpoch;
    private boolean publishingAudioLive;
    private boolean publishingLive;
    private RtcSignalingClient.Ready ready;
    private JSONObject room;
    private boolean selectedLiveRejoin;
    private boolean serviceVerified;
    private Runnable sfuIceFlush;
    private long viewerRetryAt;
    private final Set<Observer> observers = new HashSet<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    private CompletableFuture<Void> mediaDrain = CompletableFuture.completedFuture(null);
    private final Map<String, String> ktvIceSlots = new HashMap<>();
    private boolean hybridVisible = true;
    private String hybridProbeRequest = "";
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    private String hybridLossScope = "";
    private String qaHybridMetrics = "";
    private String publisherServiceToken = "";
    private String state = "服务尚未接通";
    private String error = "";
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final Map<String, PresenceCallback> presenceCallbacks = new HashMap<>();
    private final Map<String, String> presencePeers = new HashMap<>();
    private final Map<String, JSONArray> sfuIceQueue = new LinkedHashMap<>();
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private final SessionManager sessions;
    private final Executor ui;
    private final OkHttpClient hybridHttp;
    private final GroupHybridResources hybridResources;
    private final RtcSignalingClient signaling;

    public interface PresenceCallback {
        void result(PeerAvailability availability);
    }

    private void reportHybrid() {
        if (hybridPlan == null || room == null || media == null || !currentIce()
                || ready == null) return;
        long now = SystemClock.elapsedRealtime();
        // Reports go out at most once every 5 seconds. A finished probe resets hybridReported to
        // send the next report sooner.
        if (now - hybridReported < 5_000L) return;
        hybridReported = now;
        // A probe request unanswered after 20 seconds is dropped, so a new probe can be scheduled.
        if (!hybridProbeRequest.isEmpty() && now - hybridProbeAt > 20_000L) {
            roomCommands.remove(hybridProbeRequest);
            hybridProbeRequest = "";
        }
        String periodUid = hybridPlan.source;
        try {
            JSONObject metrics = hybridResources.sample(keepsHybridInBackground())
                    .put("visible", hybridVisible)
                    .put("background_listening", backgroundListening())
                    .put("audio_audible", liveAudioAudible())
                    .put("edge_id", hybridPlan.edge)
                    .put("revision", hybridPlan.revision)
                    .put("frames", evidence.getOrDefault(periodUid + ":remote_video_frames", 0L))
                    .put("audio_packets", evidence.getOrDefault(
                            periodUid + (audioLive(room)
                                    ? ":audio_routed_packets"
                                    : ":audio_inbound-rtp_packetsReceived"), 0L))
                    .put("uses_turn", evidence.getOrDefault(
                            periodUid + ":selected_relay_pair", 0L) > 0L);
            String lossMedia = audioLive(room) ? "audio" : "video";
            long packets = evidence.getOrDefault(
                    periodUid + ":" + lossMedia + "_inbound-rtp_packetsReceived", 0L);
            long lost = evidence.getOrDefault(
                    periodUid + ":" + lossMedia + "_inbound-rtp_packetsLost", 0L);
            String lossScope = room.optString("id") + ":" + room.optString("epoch")
                    + ":" + hybridPlan.binding(periodUid);
            // A change of room, epoch or source binding restarts the baseline, so the raw counters
            // count as growth.
            long deltaPackets = lossScope.equals(hybridLossScope)
                    ? (packets >= hybridLossPackets ? packets - hybridLossPackets : packets)
                    : packets;
            // If a counter went backwards within the same scope, its whole current value is taken
            // as the delta; a negative lost count is clamped to zero.
            long deltaLost = lossScope.equals(hybridLossScope)
                    ? (lost >= hybridLossLost ? lost - hybridLossLost : Math.max(0, lost))
                    : Math.max(0, lost);
            long deltaTotal = deltaPackets + deltaLost;
            // Loss is measured over the counters' growth since the last sample
            // of the same room, epoch and source binding.
            double loss = deltaTotal > 0
                    ? deltaLost / (double) deltaTotal
                    : packets > 0 ? 0.0 : 1.0;
            hybridLossScope = lossScope;
            hybridLossPackets = packets;
            hybridLossLost = Math.max(0, lost);
            metrics.put("loss", loss)
                    .put("rtt", evidence.getOrDefault(
                            periodUid + ":network_currentRoundTripTime_ms", 10_000L));
            qaHybridMetrics = metrics.toString();
            sendCommand("hybrid_progress", new JSONObject().put("metrics", metrics));
            // At most one probe is pending or in flight, and probes start at least 30 seconds
            // apart.
            if (hybridPlan.probeRequired && hybridServiceActive && hybridProbeRequest.isEmpty()
                    && hybridProbeCall == null && now - hybridProbeAt > 30_000L) {
                hybridProbeAt = now;
                hybridProbeRequest = sendScopedHybridProbe();
            }
        } catch (JSONException ignored) {
            error = "协助传输状态暂未确认";
        }
    }

    private String sendScopedHybridProbe() throws JSONException {
        // The probe's request id is the newest room command key.
        String requestId = "";
        if (sendCommand("hybrid_probe", null)) {
            // roomCommands is insertion-ordered, so the last key is the command that sendCommand
            // just added. If the send fails, "" is returned and hybridProbeAt still delays the
            // next try by 30 seconds.
            for (String key : roomCommands.keySet()) {
                requestId = key;
            }
        }
        return requestId;
    }

    private void probeHybrid(JSONObject probeRequest) {
        String requestId = probeRequest.optString("request_id");
        // The scope is taken before the id check, so a probe request with any id consumes its
        // command's scope.
        String scope = takeRoomCommandScope(requestId);
        if (!requestId.equals(hybridProbeRequest)) return;
        hybridProbeRequest = "";
        String token = probeRequest.optString("probe_token");
        // The probe runs only for the current room and epoch, with a 64-character lowercase hex
        // token and the size fixed for the media type: 256 KiB for audio live, 1 MiB otherwise.
        if (room == null || scope == null
                || !scope.equals(room.optString("id") + ":" + room.optString("epoch"))
                || !token.matches("[a-f0-9]{64}")
                || probeRequest.optInt("max_bytes")
                != (audioLive(room) ? 256 * 1024 : 1024 * 1024)
                || !keepsHybridInBackground()) return;
        long expected = generation;
        int maxBytes = probeRequest.optInt("max_bytes");
        // The probe body is random filler of the requested size.
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return maxBytes;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] chunk = new byte[16 * 1024];
                new SecureRandom().nextBytes(chunk);
                // Both accepted sizes are multiples of the 16 KiB chunk, so the body is written as
                // 16 or 64 whole chunks and matches contentLength exactly.
                for (int i = 0; i < maxBytes / chunk.length; i++) {
                    sink.write(chunk);
                }
                Arrays.fill(chunk, (byte) 0);
            }
        };
        Request request = new Request.Builder()
                .url("https://probe.service.example/rtc-v3/group-probe")
                .header("X-Miretia-Group-Probe", token)
                .post(body)
                .build();
        hybridProbeCall = hybridHttp.newCall(request);
        hybridProbeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ignored) {
                ui.execute(() -> {
                    // OkHttp runs callbacks off the ui executor, so state is touched only inside
                    // ui.execute. The generation and call checks keep a stale callback from
                    // clearing a newer probe.
                    if (expected == generation && hybridProbeCall == call) {
                        hybridProbeCall = null;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response closing = response) {
                    if (closing.body() != null) {
                        closing.body().close();
                    }
                } finally {
                    ui.execute(() -> {
                        if (expected == generation && hybridProbeCall == call) {
                            hybridProbeCall = null;
                            // Report again on the next tick after a completed probe.
                            hybridReported = 0L;
                        }
                    });
                }
            }
        });
    }

    private void recoverHybrid() {
        if (hybridPlan == null) return;
        long now = SystemClock.elapsedRealtime();
        // Recovery requests go out at most once every 15 seconds. A JSON failure only skips this
        // attempt.
        if (now - hybridRecoveryAt < 15_000L) return;
        hybridRecoveryAt = now;
        try {
            sendCommand("hybrid_recover", new JSONObject()
                    .put("edge_id", hybridPlan.edge)
                    .put("hybrid_revision", hybridPlan.revision));
        } catch (JSONException ignored) {
        }
    }

    public boolean keepsLiveInBackground() { return publishingLive && media != null; }

    boolean ownsPublisherService(String serviceId) {
        // An empty or missing service id never matches, even while publisherServiceToken is still
        // "".
        return keepsLiveInBackground()
                && serviceId != null
                && !serviceId.isEmpty()
                && serviceId.equals(publisherServiceToken);
    }

    void publisherServiceStopped(String serviceId) {
        if (ownsPublisherService(serviceId)) publisherServiceUnavailable();
    }

    /** True while publishing an audio-only live room. */
    public boolean isAudioLivePublisher() {
        return publishingLive && publishingAudioLive;
    }

    public boolean canShareLiveScreen() {
        return keepsLiveInBackground() && !publishingAudioLive;
    }

    public boolean audioLiveReady() {
        return ready != null && ready.supportsGroupAudioLive();
    }

    public static boolean audioLive(JSONObject roomData) {
        return roomData != null && "live".equals(roomData.optString("mode"))
                && "audio".equals(roomData.optString("live_media"));
    }

    /** Current remote-audio evidence, not join/transport state. */
    public boolean liveAudioReceived() {
        // In audio live with a hybrid plan, received audio means packets were decoded in the last
        // 5 seconds.
        return audioLive(room) && hybridPlan != null
                ? decodedPackets > 0 && SystemClock.elapsedRealtime() - decodedProgressAt < 5_000L
                : liveAudioProgress.recent(liveAudioScope(), SystemClock.elapsedRealtime());
    }

    public boolean liveAudioConnected() {
        return "transport_connected".equals(transports.get(liveSourceUid()))
                && !disconnected && currentIce();
    }

    /**
     * Retries joining the live room of the given group as a viewer, at most
     * once every ten seconds.
     */
    public void retryVisibleLiveViewer(long groupId) {
        if (room == null || room.optLong("group_id") != groupId
                || !"live".equals(room.optString("mode"))
                || uid().equals(room.optString("owner_uid")) || !accepted
                || media != null || ready == null) return;
        // A shared-media rejoin waits until the previous media has drained without error.
        if (!independentKtv() && (!mediaDrain.isDone() || mediaDrain.isCompletedExceptionally())) return;
        long now = SystemClock.elapsedRealtime();
        if (now < viewerRetryAt) return;
        // The next retry is pushed back before the attempt, so a failed attempt is also limited to
        // one per ten seconds.
        viewerRetryAt = now + 10_000L;
        if (independentKtv()) {
            if (!wantsLiveViewerReconnect()) return;
            // The state text changes only if the join was sent. The retry schedule runs either
            // way.
            if (sendCommand("join", null)) state = "正在重新连接原歌房…";
            retryLiveJoin();
        } else {
            incoming = room;
            acceptIncoming();
        }
    }

    public boolean liveViewerNeedsRetry() {
        return accepted && room != null && "live".equals(room.optString("mode"))
                && !uid().equals(room.optString("owner_uid")) && media == null;
    }

    private boolean wantsLiveViewerReconnect() {
        if (!accepted || room == null) return false;
        long groupId = room.optLong("group_id");
        // && binds tighter than ||, so background listening counts only when the background
        // listening service was also requested.
        return (groupId > 0 || independentKtv()) && liveViewerOf(groupId)
                && ((independentKtv()
                ? listening.viewing()
                : listening.viewingGroup(groupId))
                || backgroundListening()
                && backgroundListeningServiceRequested);
    }

    public void retryBackgroundListening() {
        if (!backgroundListening() || room == null) return;
        retryVisibleLiveViewer(room.optLong("group_id"));
    }

    public boolean microphoneMuted() { return microphoneMuted; }

    public boolean callable(PeerAvailability availability) {
        return ready != null && availability != null
                && availability.callable(availability.peer, ready.connectionId,
                ready.serviceEpoch, SystemClock.elapsedRealtime());
    }

    public boolean online(PeerAvailability availability) {
        return ready != null && availability != null
                && availability.onlineNow(availability.peer, ready.connectionId,
                ready.serviceEpoch, SystemClock.elapsedRealtime());
    }

    public void peerAvailability(String peer, PresenceCallback callback) {
        // A peer must be a decimal id with no leading zero and at most 19 digits. At most 8
        // lookups are pending at once. Every refused request still gets an unknown result.
        if (ready == null || !serviceVerified || peer.equals(uid())
                || !peer.matches("[1-9][0-9]{0,18}")
                || presenceCallbacks.size() >= 8) {
            callback.result(PeerAvailability.unknown(peer));
            return;
        }
        SessionManager.Capture capture = sessions.capture();
        RtcSignalingClient.Ready readyAtRequest = ready;
        String requestId = UUID.randomUUID().toString();
        presenceCallbacks.put(requestId, status -> {
            // A result that arrives after the session or the ready handshake changed is reported
            // as unknown.
            if (sessions.current(capture) && ready == readyAtRequest) callback.result(status);
            else callback.result(PeerAvailability.unknown(peer));
        });
        presencePeers.put(requestId, peer);
        try {
            if (!signaling.peerPresence(peer, requestId)) {
                finishPresence(requestId, PeerAvailability.unknown(peer));
                return;
            }
        } catch (Exception ignored) {
            finishPresence(requestId, PeerAvailability.unknown(peer));
            return;
        }
        // After 4 seconds the lookup resolves as unknown. finishPresence removes the entry, so
        // only the first of reply, failure and timeout reaches the callback.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> finishPresence(requestId, PeerAvailability.unknown(peer)), 4_000L);
    }

    private void finishPresence(String requestId, PeerAvailability availability) {
        PresenceCallback callback = presenceCallbacks.remove(requestId);
        presencePeers.remove(requestId);
        if (callback != null) callback.result(availability);
    }

    private void clearPresence() {
        // The keys are copied because finishPresence removes entries while the loop runs.
        for (String requestId : new ArrayList<>(presenceCallbacks.keySet())) {
            finishPresence(requestId, PeerAvailability.unknown(presencePeers.get(requestId)));
        }
        cancelPendingStart();
    }

    public void cancelPendingStart() {
        privateStartEpoch++;
        privateStartChecking = false;
    }

    private boolean presenceEvent(JSONObject value) {
        String requestId = value.optString("request_id");
        // Returns false only for ids with no pending lookup. A matching event of the wrong type or
        // shape still ends the lookup, as unknown.
        if (!presenceCallbacks.containsKey(requestId)) return false;
        String peer = presencePeers.get(requestId);
        PeerAvailability result = PeerAvailability.unknown(peer);
        // A reply counts only for the asked peer and the current service epoch, with boolean
        // online and busy flags and a validity of 1 to 10 000 ms.
        if (value.optString("type").equals("peer_presence")
                && ready != null && peer.equals(value.optString("peer_uid"))
                && ready.serviceEpoch.equals(value.optString("service_epoch"))
                && value.opt("online") instanceof Boolean
                && value.opt("busy") instanceof Boolean
                && value.optLong("valid_for_ms") > 0
                && value.optLong("valid_for_ms") <= 10_000)
            result = new PeerAvailability(peer, ready.connectionId, ready.serviceEpoch,
                    true, value.optBoolean("online"), value.optBoolean("busy"),
                    SystemClock.elapsedRealtime(), value.optLong("valid_for_ms"));
        finishPresence(requestId, result);
        return true;
    }

    private Runnable liveJoinRetry;
    private int liveJoinRetries;

    private void retryLiveJoin() {
        if (liveJoinRetry != null || room == null || !accepted
                || !"live".equals(room.optString("mode"))
                || members(room).contains(uid())) return;
        long expected = generation;
        String scope = resumeScope();
        SessionManager.Capture capture = sessions.capture();
        liveJoinRetry = () -> {
            // Cleared first, so the retryLiveJoin call below can schedule the next attempt.
            liveJoinRetry = null;
            if (expected != generation || !sessions.current(capture)
                    || !scope.equals(resumeScope()) || (media == null && !independentKtv())
                    || !accepted || members(room).contains(uid())
                    || (selectedLiveRejoin ? !wantsLiveViewerReconnect() : observers.isEmpty())) return;
            // liveJoinRetries grows each time a retry is scheduled, so this gives up on the fourth
            // run, about 15 seconds (1 + 2 + 4 + 8) after the first retry was scheduled.
            if ((independentKtv() || selectedLiveRejoin) && liveJoinRetries >= 4) {
                // Give up after repeated unacknowledged joins.
                clearLiveMembership();
                state = "进房请求未获确认，请重试";
                error = state;
                changedUi();
                return;
            }
            if (ready != null) sendCommand("join", null);
            retryLiveJoin();
        };
        // The delay doubles from 1 second and stays at 8 seconds from the fourth retry on.
        iceTimers.postDelayed(liveJoinRetry,
                Math.min(8_000L, 1_000L << Math.min(liveJoinRetries++, 3)));
    }

    private void queueSfuIce(String lane, String negotiationId, JSONObject candidate) {
        String slot = KtvMediaLane.slot(lane);
        if (!slot.isEmpty()) {
            // Remember the KTV media slot of this negotiation for the flush.
            ktvIceSlots.put(negotiationId, slot);
        }
        JSONArray candidates = sfuIceQueue.get(negotiationId);
        if (candidates == null) {
            candidates = new JSONArray();
            sfuIceQueue.put(negotiationId, candidates);
        }
        candidates.put(candidate);
        // Candidates arriving within 40 ms share one flush, sent as one command per negotiation in
        // arrival order.
        if (sfuIceFlush != null) return;
        long expected = generation;
        String scope = resumeScope();
        sfuIceFlush = () -> {
            sfuIceFlush = null;
            Map<String, JSONArray> batch = new LinkedHashMap<>(sfuIceQueue);
            Map<String, String> slots = new HashMap<>(ktvIceSlots);
            // Queues are emptied before the checks, so candidates from a stale generation, scope
            // or room are dropped, not resent later.
            sfuIceQueue.clear();
            ktvIceSlots.clear();
            if (expected != generation || !scope.equals(resumeScope())
                    || !isSfuRoom() || ready == null) return;
            for (Map.Entry<String, JSONArray> entry : batch.entrySet()) {
                try {
                    JSONObject ice = new JSONObject().put("kind", "ice")
                            .put("negotiation_id", entry.getKey())
                            .put("payload", new JSONObject().put(
                                    "candidates", entry.getValue()));
                    if (slots.containsKey(entry.getKey())) {
                        ice.put("media_slot", slots.get(entry.getKey()));
                    }
                    sendCommand("sfu_ice", ice);
                } catch (JSONException ignored) {
                    error = "直播候选线路暂未提交";
                }
            }
        };
        iceTimers.postDelayed(sfuIceFlush, 40L);
    }

}
