package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.miretia.nativev3.session.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    public interface Observer {
        void changed();
        void incoming();
        default void mediaStopping() {}
    }

    /**
     * Records the type and room scope of a sent command so an error reply can be routed by request
     * id.
     */
    private static final class RoomCommand {
        final String type;
        final String scope;

        RoomCommand(String type, String scope) { this.type = type; this.scope = scope; }
    }

    private final Context context;
    private final SessionManager sessions;
    private final RtcSignalingClient signaling;
    private EglBase.Context egl;
    private final List<JSONObject> waitingSignals = new ArrayList<>();
    private boolean waitingSignalsDropped;
    private RtcSignalingClient.Ready ready;
    private boolean disconnected;
    private long generation;

    private final Set<Observer> observers = new HashSet<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    private CompletableFuture<Void> mediaDrain = CompletableFuture.completedFuture(null);
    private JSONObject room;
    private boolean accepted;
    private boolean selectedLiveRejoin;
    private boolean microphoneMuted;
    private boolean publishingLive;
    private boolean publishingAudioLive;
    private String state = "服务尚未接通";
    private String createKey = "";
    private String error = "";
    private boolean prepared;
    private boolean bound;
    private RtcMediaEngine media;
    private final Set<String> negotiated = new HashSet<>();
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final Map<String, JSONArray> sfuIceQueue = new LinkedHashMap<>();
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private final RtcVideoProgress liveVideoProgress = new RtcVideoProgress();
    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private final RtcLiveRecoveryGate liveRecovery = new RtcLiveRecoveryGate();
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final LiveAudioPlayout playout = new LiveAudioPlayout();
    private Boolean appliedListening;
    private long decodedProgressAt;
    private long decodedPackets;
    private Runnable mediaProgressWatch;
    private Runnable liveJoinRetry;
    private int liveJoinRetries;
    private Runnable sfuIceFlush;
    private boolean transportBusy;
    private String liveAudioRecovery = "";
    private RtcRelayPlan relayPlan;
    private boolean relayCapabilitySent;
    private final Map<String, String> relayBindings = new HashMap<>();
    private GroupHybridPlan hybridPlan;
    private Call hybridProbeCall;
    private String hybridProbeRequest = "";
    private String hybridDisplaySource = "";
    private boolean hybridServiceActive;
    private boolean hybridServiceRequested;
    private boolean hybridSuppressed;
    private boolean hybridVisible = true;
    private long hybridReported;
    private long hybridRecoveryAt;
    private long hybridNegotiatingUntil;
    private String hybridLossScope = "";
    private long hybridLossLost;
    private long hybridLossPackets;
    private boolean ktvAccompanimentActive;
    private long ktvSongOp;
    private boolean ktvHostedTurnMuted;
    private boolean ktvJoinPreparing;
    private boolean ktvWarmupActive;
    private int ktvPrimaryRetries;
    private Runnable ktvPrimaryRetry;
    private String ktvDuetConsent = "";
    private long ktvDuetConsentRevision = -1L;
    private String ktvInviteCode = "";
    private String ktvInviteScope = "";
    private String ktvStartRequest = "";
    private long ktvSeatRevision = -1L;
    private long ktvAutoStartedRevision = -1L;
    private final Map<String, String> ktvMediaRequests = new LinkedHashMap<>();
    private final Map<String, String> ktvIceSlots = new HashMap<>();
    private final Map<String, Integer> ktvLaneRetries = new HashMap<>();

    // Bounded queue: when full, the oldest ICE candidate is dropped first, otherwise the oldest signal.
    private void queueEarlySignal(JSONObject signal) {
        if (waitingSignals.size() >= 128) {
            int victim = -1;
            for (int i = 0; i < waitingSignals.size(); i++) if ("ice".equals(waitingSignals.get(i).optString("kind"))) { victim = i; break; }
            waitingSignalsDropped = true;
            // A full queue always sets the dropped flag. If nothing queued is an ICE candidate and
            // the incoming signal is one, the incoming candidate itself is discarded.
            if (victim >= 0) waitingSignals.remove(victim); else if ("ice".equals(signal.optString("kind"))) return; else waitingSignals.remove(0);
        }
        waitingSignals.add(signal);
    }

    private void flushEarlySignals() {
        for (JSONObject signal : waitingSignals) forwardSignal(signal);
        waitingSignals.clear();
        // Dropped signals leave negotiation incomplete, so media is recovered once, but only when
        // control, binding and ICE are all current. Otherwise the flag stays set for a later
        // flush.
        if (waitingSignalsDropped && controlReady() && bound && currentIce()) { waitingSignalsDropped = false; recoverMedia(); }
    }

    private void forwardSignal(JSONObject msg) {
        RtcMediaEngine target = media;
        if (target == null) return;
        String source = msg.optString("from_uid");
        if (hybridPlan != null) {
            // Under a hybrid plan, a signal is forwarded only from a plan peer whose edge id and
            // revision both match the plan. Anything else is dropped silently.
            if (!hybridPlan.peers().contains(source) || !hybridPlan.edgeFor(source).equals(msg.optString("hybrid_edge_id")) || hybridPlan.revisionFor(source) != msg.optLong("hybrid_revision")) return;
        } else if (relayPlan != null) {
            RtcRelayPlan.Edge edge = relayPlan.edge(source, SystemClock.elapsedRealtime());
            // With no live relay edge for the sender, signals that still carry relay tags are
            // stale and are dropped. With an edge, the id, revision and channel must all match as
            // of now.
            if (edge == null) {
                if (!msg.optString("relay_edge_id").isEmpty() || !msg.optString("relay_channel").isEmpty()) return;
            } else if (!edge.id.equals(msg.optString("relay_edge_id")) || msg.optLong("relay_revision") != edge.revision || !relayPlan.channel(source, SystemClock.elapsedRealtime()).equals(msg.optString("relay_channel"))) return;
        }
        target.signal(msg.optString("room_id"), msg.optString("epoch"), source, msg.optString("kind"), msg.optString("negotiation_id"), msg.optJSONObject("payload"));
    }

    private boolean ktvWantGuestPlayback() { return isKtvRoom() && room.optBoolean("ktv_guest_ready") && !uid().equals(room.optString("ktv_guest_uid")); }

    private void syncKtvPeers(boolean guest) {
        long revision = room.optLong("ktv_seat_revision");
        // A new seat revision discards both KTV lanes and their retry counts, so the lanes are
        // renegotiated for the new seating.
        if (ktvSeatRevision != revision) {
            ktvSeatRevision = revision;
            ktvLaneRetries.clear();
            removeKtvPeer("sfu-ktv-publish");
            removeKtvPeer("sfu-ktv-listen");
        }
        if (guest) {
            // negotiated.add returns true only on first insertion, so each lane peer is added to
            // the engine once.
            if (negotiated.add("sfu-ktv-publish")) media.addPeer("sfu-ktv-publish", true);
        } else {
            removeKtvPeer("sfu-ktv-publish");
        }
        if (ktvWantGuestPlayback()) {
            if (negotiated.add("sfu-ktv-listen")) media.addPeer("sfu-ktv-listen", true);
        } else {
            removeKtvPeer("sfu-ktv-listen");
        }
    }

    private void removeKtvPeer(String peerId) {
        if (negotiated.remove(peerId) && media != null) media.removePeer(peerId);
        transports.remove(peerId);
        // Evidence entries are keyed as peer id, colon, detail. This clears every entry for the
        // peer.
        evidence.keySet().removeIf(key -> key.startsWith(peerId + ":"));
        ktvMediaRequests.values().removeIf(peerId::equals);
    }

    public boolean ktvAudioRetryAvailable() {
        return isKtvRoom() && isSfuRoom() && ktvPrimaryRetries >= 4 && ktvPrimaryRetry == null;
    }

    public void retryKtvAudio() {
        if (!ktvAudioRetryAvailable()) return;
        cancelKtvPrimaryRetry();
        recoverKtvPrimary(true);
    }

    private void cancelKtvPrimaryRetry() {
        if (ktvPrimaryRetry != null) iceTimers.removeCallbacks(ktvPrimaryRetry);
        ktvPrimaryRetry = null;
        ktvPrimaryRetries = 0;
    }

    private void recoverKtvPrimary(boolean force) {
        if (!isKtvRoom() || !isSfuRoom() || !accepted
                || !bound || disconnected || liveResume.pending() || !currentIce()
                || ready == null || media == null || ktvPrimaryRetry != null) return;
        if (!force && "transport_connected".equals(transports.get("sfu"))) return;
        // After four scheduled attempts, automatic recovery stops and the user is shown a manual
        // retry. ktvAudioRetryAvailable reports this state only while no retry is pending.
        if (ktvPrimaryRetries >= 4) {
            error = "歌房声音暂未接通，点此重试";
            changedUi();
            return;
        }
        String scope = liveRoomScope();
        long attempt = generation;
        // The callback captures the generation and room scope. Because stopMedia increments
        // generation, a timer that fires after a stop or a room change returns without acting.
        ktvPrimaryRetry = () -> {
            ktvPrimaryRetry = null;
            if (attempt != generation || !scope.equals(liveRoomScope()) || !currentIce()
                    || disconnected || ready == null || media == null
                    || (!force && "transport_connected".equals(transports.get("sfu")))) return;
            removeKtvPeer("sfu");
            applyRoom();
            changedUi();
        };
        error = "正在重新连接歌房声音…";
        // Backoff doubles from 900 ms and is capped: 900, 1800, 3600, then 6500 instead of 7200.
        // The counter is incremented after it is read, so the fifth call reaches the limit check
        // above instead of scheduling another attempt.
        iceTimers.postDelayed(ktvPrimaryRetry, Math.min(6500, 900L << ktvPrimaryRetries++));
        changedUi();
    }

    private void handleRoomError(String requestId, JSONObject err) {
        String code = err.optString("code"), message = err.optString("message", "实时服务拒绝了本次请求");
        RoomCommand sent = takeRoomCommand(requestId);
        boolean matchingCreate = !requestId.isEmpty() && requestId.equals(createKey);
        // Errors are ignored unless they expire auth, answer the pending create, or match a
        // command still tracked here.
        if (!code.equals("AUTH_EXPIRED") && !matchingCreate && sent == null) return;
        if (isKtvRoom() && sent != null && ("MEDIA_UNAVAILABLE".equals(code) || "SOURCE_NOT_READY".equals(code))
                && ("sfu_offer".equals(sent.type) || "sfu_ice".equals(sent.type))) {
            // A failed offer forces a new primary attempt even if the transport reports connected.
            // A failed ICE send does not.
            recoverKtvPrimary("sfu_offer".equals(sent.type));
            return;
        }
        if (sent != null && sent.type.equals("resume") && code.equals("RESUME_EXPIRED")) {
            if (liveResume.pending()) finishLiveResume("原直播连接已过期，请重新进入直播间", true);
            return;
        }
        if (sent != null && sent.type.equals("resume") && liveResume.pending()
                && List.of("AUTH_EXPIRED", "FORBIDDEN", "ROOM_ENDED", "STALE_EPOCH", "BUSY").contains(code)) {
            finishLiveResume("原直播连接已结束或权限已变化，请重新进入直播间", false);
            return;
        }
        // A refused auxiliary live command only triggers a membership check instead of leaving the room.
        if (code.equals("FORBIDDEN") && sent != null && accepted
                && "live".equals(room.optString("mode", "audio"))
                && auxiliaryLiveCommand(sent.type)) {
            checkLiveMembership();
            return;
        }
        // A BUSY reply to a chosen live rejoin is retried instead of being shown as an error.
        if (sent != null && sent.type.equals("join") && selectedLiveRejoin && code.equals("BUSY")) { retryLiveJoin(); return; }
        error = message;
        // These codes end the pending create, so the key is acknowledged and cleared before media
        // stops.
        if (matchingCreate && List.of("RESULT_EXPIRED", "REQUEST_CONFLICT", "BUSY", "FORBIDDEN", "BAD_INPUT", "FULL", "ROOM_ENDED", "PEER_OFFLINE").contains(code)) {
            signaling.acknowledgeCreate(createKey);
            createKey = "";
            stopMedia();
        }
        if ("SERVICE_UNAVAILABLE".equals(code) && room != null && "live".equals(room.optString("mode", "audio"))) retryLiveJoin();
        if (List.of("AUTH_EXPIRED", "ROOM_ENDED", "STALE_EPOCH", "FORBIDDEN").contains(code)) { clearLiveMembership(); state = message; }
        else if (room != null && !members(room).contains(uid()) && List.of("FULL", "BUSY", "BAD_INPUT", "KTV_INVITE_REQUIRED", "UPGRADE_REQUIRED").contains(code)) { clearLiveMembership(); state = message; }
        changedUi();
    }

    private boolean handleKtvMediaError(String requestId, JSONObject error) {
        String peer = ktvMediaRequests.remove(requestId);
        if (peer == null) return false;
        // The request is settled here, so it is removed from command tracking as well.
        roomCommands.remove(requestId);
        String code = error.optString("code");
        if (isKtvRoom() && negotiated.contains(peer)) {
            if ((("SOURCE_NOT_READY".equals(code) || "MEDIA_UNAVAILABLE".equals(code)))
                    && "sfu-ktv-listen".equals(peer)) {
                // A listen lane whose source is not ready is retried at most five times. The
                // delays are 550, 950, 1350, 1750 and 2150 ms, and each retry runs only if the
                // generation and seat revision are unchanged.
                int tries = ktvLaneRetries.getOrDefault(peer, 0);
                if (tries < 5) {
                    ktvLaneRetries.put(peer, tries + 1);
                    removeKtvPeer(peer);
                    long seat = ktvSeatRevision;
                    long attempt = generation;
                    iceTimers.postDelayed(() -> {
                        if (attempt == generation && seat == ktvSeatRevision && ktvWantGuestPlayback()) applyRoom();
                    }, 550 + tries * 400L);
                    return true;
                }
            }
            removeKtvPeer(peer);
            this.error = error.optString("message", "连麦音频暂未接通");
            changedUi();
        }
        return true;
    }

    private boolean sendCommand(String type, JSONObject body) {
        if (room == null) return false;
        try {
            JSONObject command = body == null ? new JSONObject() : body;
            // A caller-supplied body is modified in place. Every command gets a fresh request id,
            // and replies are matched by that id.
            command.put("type", type).put("request_id", UUID.randomUUID().toString()).put("room_id", room.optString("id")).put("epoch", room.optString("epoch"));
            String requestId = command.getString("request_id");
            roomCommands.put(requestId, new RoomCommand(type, liveRoomScope()));
            // The invite code is attached only to joins for the same room scope it was recorded
            // for.
            if ("join".equals(type) && independentKtv() && ktvInviteScope.equals(liveRoomScope()) && !ktvInviteCode.isEmpty()) command.put("ktv_invite_code", ktvInviteCode);
            if ("ktv_song".equals(type) && "start".equals(command.optString("action"))) ktvStartRequest = requestId;
            String peer = KtvMediaLane.peer(command.optString("media_slot"));
            if (KtvMediaLane.extra(peer)) ktvMediaRequests.put(requestId, peer);
            // roomCommands keeps insertion order, so the oldest request is evicted first. Its KTV
            // lane mapping is evicted with it, which keeps both maps within 512 entries.
            while (roomCommands.size() > 512) {
                String oldest = roomCommands.keySet().iterator().next();
                roomCommands.remove(oldest);
                ktvMediaRequests.remove(oldest);
            }
            return signaling.send(command);
        } catch (Exception ignored) { error = "本次媒体操作未能确认"; return false; }
    }

    private Set<String> members(JSONObject value) {
        Set<String> result = new HashSet<>();
        JSONArray members = value.optJSONArray("members");
        // Non-object entries are skipped. An entry without a uid adds an empty string, which
        // validRoom then rejects.
        if (members != null) for (int i = 0; i < members.length(); i++) { JSONObject item = members.optJSONObject(i); if (item != null) result.add(item.optString("uid")); }
        return result;
    }

    private boolean validRoom(JSONObject value) {
        // A valid room has a non-empty id, an epoch of 32 lowercase hex characters, a positive
        // revision, and a mode of audio, video or live.
        if (value == null || value.optString("id").isEmpty() || !value.optString("epoch").matches("[a-f0-9]{32}")
                || value.optLong("revision") <= 0 || !List.of("audio", "video", "live").contains(value.optString("mode"))) return false;
        // Non-live rooms allow at most 8 members, and the owner must be one of them.
        Set<String> members = members(value); if (members.isEmpty() || (!value.optString("mode").equals("live") && members.size() > 8) || !members.contains(value.optString("owner_uid"))) return false;
        // Member uids must be decimal strings of 1 to 19 digits with no leading zero.
        for (String uid : members) if (!uid.matches("[1-9][0-9]{0,18}")) return false; return true;
    }

    /**
     * Returns an empty string when there is no session capture.
     */
    private String uid() { SessionManager.Capture stamp = sessions.capture(); return stamp == null ? "" : stamp.stamp.uid; }

    private void stopService(Class<?> value) {
        try { context.stopService(new Intent(context, value)); } catch (SecurityException | IllegalStateException ignored) {}
    }

    private void stopMedia() {
        stopMedia(false);
    }

    private void stopMedia(boolean keepRoom) {
        cancelKtvPrimaryRetry();
        if (ktvAccompanimentActive) {
            ktvAccompanimentActive = false;
            ktvSongOp++;
            ktvSongCommand("stop");
        }
        if (!keepRoom) {
            ktvDuetConsent = "";
            ktvDuetConsentRevision = -1;
            ktvInviteScope = "";
            ktvInviteCode = "";
            ktvJoinPreparing = false;
        }
        ktvSeatRevision = -1;
        ktvWarmupActive = false;
        ktvAutoStartedRevision = -1;
        ktvHostedTurnMuted = false;
        ktvMediaRequests.clear();
        ktvIceSlots.clear();
        ktvLaneRetries.clear();
        // Background listening survives only a keepRoom stop while this user is a live viewer of
        // the room's group.
        if (!keepRoom || room == null || !liveViewerOf(room.optLong("group_id"))) {
            listening.background(false);
            stopListeningService();
            listening.clearRoom();
        }
        playout.clear();
        appliedListening = null;
        decodedProgressAt = 0;
        decodedPackets = 0;
        if (liveJoinRetry != null) iceTimers.removeCallbacks(liveJoinRetry);
        liveJoinRetry = null;
        liveJoinRetries = 0;
        if (sfuIceFlush != null) iceTimers.removeCallbacks(sfuIceFlush);
        sfuIceFlush = null;
        sfuIceQueue.clear();
        publishingLive = false;
        publishingAudioLive = false;
        microphoneMuted = false;
        hybridPlan = null;
        hybridDisplaySource = "";
        hybridServiceActive = false;
        hybridServiceRequested = false;
        hybridSuppressed = false;
        hybridVisible = true;
        hybridProbeRequest = "";
        hybridReported = 0;
        hybridRecoveryAt = 0;
        hybridNegotiatingUntil = 0;
        hybridLossScope = "";
        hybridLossLost = 0;
        hybridLossPackets = 0;
        if (hybridProbeCall != null) hybridProbeCall.cancel();
        hybridProbeCall = null;
        stopService(GroupHybridService.class);
        stopService(ScreenShareService.class);
        stopService(GroupLiveService.class);
        liveVideoProgress.clear();
        liveAudioProgress.clear();
        liveAudioRecovery = "";
        if (mediaProgressWatch != null) iceTimers.removeCallbacks(mediaProgressWatch);
        mediaProgressWatch = null;
        liveRecovery.clear();
        transportBusy = false;
        relayPlan = null;
        relayCapabilitySent = false;
        relayBindings.clear();
        clearIce();
        // Incrementing generation invalidates every delayed callback that captured the old value.
        ++generation;
        RtcMediaEngine closing = media;
        // Media is detached before observers are notified, so callbacks during shutdown see no
        // engine.
        media = null;
        prepared = false;
        bound = false;
        egl = null;
        if (closing != null) {
            // Observers are iterated over a copy so they may unregister inside mediaStopping. One
            // observer's failure is logged and does not skip the rest.
            for (Observer observer : new ArrayList<>(observers)) {
                try { observer.mediaStopping(); }
                catch (RuntimeException ignored) { Log.w("MireTiaRTC", "Media view cleanup incomplete"); }
            }
            // mediaDrain chains every close, so it completes only after all engines stopped so far
            // have finished closing.
            mediaDrain = CompletableFuture.allOf(mediaDrain, closing.closeAsync());
        }
        negotiated.clear();
        waitingSignals.clear();
        waitingSignalsDropped = false;
        transports.clear();
        evidence.clear();
    }
}
