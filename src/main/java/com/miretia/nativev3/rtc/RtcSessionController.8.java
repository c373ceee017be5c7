package com.miretia.nativev3.rtc;

import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    public interface Observer {
        void incoming();

        void changed();

        default void mediaStopping() {
        }
    }

    public interface DirectoryCallback {
        void result(boolean ok, JSONObject message, String exception);
    }

    private static final class RoomCommand {
        final String type;
        final String scope;

        RoomCommand(String commandType, String roomScope) {
            type = commandType;
            scope = roomScope;
        }
    }

    private final RtcSignalingClient signaling;
    private final Set<String> negotiated = new HashSet<>();
    private final Set<Observer> observers = new HashSet<>();
    private final Map<String, DirectoryCallback> directoryCallbacks = new HashMap<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms = new LinkedHashMap<>();
    private String ktvDuetConsent = "";
    private long ktvDuetConsentRevision = -1;
    private String ktvDuetSongTrack;
    private String ktvBackingTrack = "";
    private String ktvStartRequest = "";
    private String abandonedIndependentCreate = "";
    private boolean ktvJoinPreparing;
    private long ktvSongOp;
    private final Map<String, String> ktvMediaRequests = new LinkedHashMap<>();
    private boolean hybridVisible = true;
    private String hybridProbeRequest = "";
    private GroupHybridPlan hybridPlan;
    private String hybridDisplaySource = "";
    private String state = "服务尚未接通";
    private String createKey = "";
    private String error = "";
    private JSONObject room;
    private JSONObject incoming;
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private String liveResumeKey = "";
    private boolean selectedLiveRejoin;
    private boolean disconnected;
    private final Map<String, String> relayBindings = new HashMap<>();
    private final RtcIceLease iceLease = new RtcIceLease();
    private RtcRelayPlan relayPlan;
    private boolean relayCapabilitySent;
    private boolean ktvAccompanimentActive;
    private boolean publishingLive;
    private RtcMediaEngine media;
    private RtcSignalingClient.Ready ready;
    private boolean prepared;
    private boolean accepted;
    private boolean bound;

    @Override
    public void event(JSONObject message) {
        if (presenceEvent(message)) return;
        final String type = message.optString("type");
        final String requestId = message.optString("request_id");
        if (type.equals("hybrid_probe_ready")) {
            probeHybrid(message);
            return;
        }
        if (type.equals("error") && !requestId.isEmpty() && requestId.equals(hybridProbeRequest)) {
            hybridProbeRequest = "";
            roomCommands.remove(requestId);
            return;
        }
        if (type.equals("ice_configuration")) {
            installIce(message);
            return;
        }
        if (type.equals("error") && iceLease.pending(requestId)) {
            roomCommands.remove(requestId);
            final String code = message.optString("code");
            if (code.equals("SERVICE_UNAVAILABLE")) {
                retryIceRefresh(requestId, "正在重新获取直播连接配置…");
            } else if (Arrays.asList(
                    "AUTH_EXPIRED", "ROOM_ENDED", "STALE_EPOCH", "FORBIDDEN"
            ).contains(code)) {
                clearLiveMembership();
                state = error = "原房间已结束或权限已变化";
                changedUi();
            } else {
                iceFailure("当前房间媒体配置未获确认，媒体已停止，请本人核对原房间");
            }
            return;
        }
        if (type.equals("rooms")) {
            final DirectoryCallback callback = directoryCallbacks.remove(requestId);
            if (callback != null) callback.result(true, message, "");
            return;
        }
        if (type.equals("error") && directoryCallbacks.containsKey(requestId)) {
            directoryCallbacks.remove(requestId).result(
                    false,
                    null,
                    message.optString("message", "目录读取未完成")
            );
            return;
        }
        if (type.equals("signal_sent") || type.equals("ack")) {
            roomCommands.remove(requestId);
            ktvMediaRequests.remove(requestId);
            return;
        }
        RoomCommand mutation = null;
        // A room reply that carries a request id, other than the current create, must match a
        // queued room command. If it does not, it is dropped before anything else reads it.
        if (type.equals("room") && !requestId.isEmpty() && !requestId.equals(createKey)) {
            mutation = takeRoomCommand(requestId);
            if (mutation == null) return;
        }
        if (type.equals("sfu_answer")) {
            final String commandScope = takeRoomCommandScope(requestId);
            final String requestedSlot = ktvMediaRequests.remove(requestId);
            final String slot = KtvMediaLane.peer(message.optString("media_slot"));
            // An answer is forwarded only in two cases. One is the plain "sfu" slot with no KTV
            // media request behind it. The other is a KTV slot that equals the slot this request
            // asked for and is already negotiated. In both cases the command scope, room id and
            // epoch must all match the live room.
            if (commandScope != null && commandScope.equals(liveRoomScope())
                    && isSfuRoom() && media != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))
                    && ("sfu".equals(slot) && requestedSlot == null
                    || isKtvRoom() && slot.equals(requestedSlot) && negotiated.contains(slot))) {
                media.signal(
                        room.optString("id"),
                        room.optString("epoch"),
                        slot,
                        "answer",
                        message.optString("negotiation_id"),
                        message.optJSONObject("payload")
                );
            }
            return;
        }
        if (type.equals("error") && handleKtvMediaError(requestId, message)) return;
        // The KTV start request is cleared on any reply to it. Only an error also stops the local
        // backing track.
        if (!requestId.isEmpty() && requestId.equals(ktvStartRequest)) {
            ktvStartRequest = "";
            if ("error".equals(type)) cancelLocalKtvBacking();
        }
        if (type.equals("incoming")) {
            final JSONObject candidate = message.optJSONObject("room");
            if (!validRoom(candidate)) {
                error = "来电房间资料无效";
                changedUi();
                return;
            }
            // A hybrid room kept in the background while hidden is ended before the new invite
            // replaces incoming.
            if (keepsHybridInBackground() && !hybridVisible) end();
            incoming = candidate;
            if (room == null && media == null) {
                state = "收到实时" + (candidate.optString("mode").equals("audio") ? "语音" : "视频") + "邀请";
                for (final Observer observer : new ArrayList<>(observers)) observer.incoming();
            } else {
                error = "当前正在通话，新邀请尚未接听";
            }
            changedUi();
        } else if (type.equals("ended") || type.equals("left")) {
            // Ended or left applies to the joined room, or to the pending invite if none is
            // joined, matched by id and epoch.
            final JSONObject active = room != null ? room : incoming;
            if (active == null
                    || !active.optString("id")
                    .equals(message.optString("room_id"))
                    || !active.optString("epoch")
                    .equals(message.optString("epoch"))) return;
            clearLiveMembership();
            state = type.equals("left") ? "已离开实时房间" : "通话已结束";
            changedUi();
        } else if (type.equals("declined")) {
            if (room != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))) {
                state = "一位成员已拒绝本次邀请";
                changedUi();
            }
        } else if (type.equals("error")) {
            handleRoomError(requestId, message);
        } else if (type.equals("room")) {
            // This must be computed before cancelLiveResume below clears the pending resume.
            // Otherwise the resume ack could not be recognised later in this branch.
            final boolean matchingResumeAck = mutation != null
                    && mutation.type.equals("resume")
                    && liveResume.pending();
            final JSONObject acknowledged = message.optJSONObject("room");
            if (acknowledged == null) {
                error = "房间回执不完整";
                changedUi();
                return;
            }
            // This runs before the room == null guard because a create the user abandoned is never
            // adopted. It is ended instead.
            if (finishAbandonedKtvCreate(requestId, acknowledged)) return;
            if (room == null
                    && (createKey.isEmpty() || !requestId.equals(createKey))) {
                return;
            }
            if (room != null
                    && (!room.optString("id").equals(acknowledged.optString("id"))
                    || !room.optString("epoch").equals(acknowledged.optString("epoch")))) {
                return;
            }
            // An ended status is handled before validRoom. An ended room that fails validation
            // still clears membership.
            if (acknowledged.optString("status").equals("ended")) {
                recentGroupRooms.remove(acknowledged.optLong("group_id"));
                clearLiveMembership();
                state = "通话已结束";
                changedUi();
                return;
            }
            if (!validRoom(acknowledged)) {
                error = "房间回执不完整";
                changedUi();
                return;
            }
            if (room != null
                    && (!room.optString("id").equals(acknowledged.optString("id"))
                    || !room.optString("epoch").equals(acknowledged.optString("epoch")))) {
                error = "拒绝不属于当前通话的房间回执";
                changedUi();
                return;
            }
            // Older revisions are ignored. An equal revision is applied again.
            if (room != null
                    && acknowledged.optLong("revision") < room.optLong("revision")) {
                return;
            }
            // While a rejoin of the chosen live room is pending, only a join reply that lists this
            // user completes it. Every other reply is ignored without updating room.
            if (selectedLiveRejoin) {
                if (mutation == null || !mutation.type.equals("join")
                        || !members(acknowledged).contains(uid())) {
                    return;
                }
                selectedLiveRejoin = false;
                disconnected = false;
                error = "";
                state = "已重新进入原直播间，正在恢复画面…";
            }
            room = acknowledged;
            // The disconnected flag is cleared here only when signaling is ready, the user is a
            // member and no resume is pending.
            if (disconnected && ready != null
                    && members(acknowledged).contains(uid())
                    && !liveResume.pending()) {
                disconnected = false;
                error = "";
            }
            // The resume key is taken only from replies to our own requests, and only as 64
            // lowercase hex characters.
            if (!requestId.isEmpty()
                    && message.optString("live_resume_key").matches("[a-f0-9]{64}")) {
                liveResumeKey = message.optString("live_resume_key");
            }
            // This is reset before applyRoom so the relay capability is sent again on the resumed
            // connection.
            if (matchingResumeAck) relayCapabilitySent = false;
            if (!requestId.isEmpty() && requestId.equals(createKey)) {
                signaling.acknowledgeCreate(createKey);
                createKey = "";
            }
            if (matchingResumeAck) {
                cancelLiveResume();
                disconnected = false;
            }
            applyIndependentJoin();
            applyRoom();
            if (matchingResumeAck) {
                error = "";
                state = "连接已恢复，正在恢复直播画面…";
                // After resume, media recovers first. Then any pending ICE request is dropped and
                // a fresh lease is scheduled and requested.
                if (media != null && bound && currentIce()) {
                    recoverMedia();
                    cancelPendingIceRequest();
                    scheduleIce();
                    requestIce();
                }
            }
            changedUi();
        } else if (type.equals("signal")) {
            if (room != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))) {
                // Signals are queued until media is prepared and the ICE configuration is current,
                // then flushed by applyRoom.
                if (prepared && currentIce()) forwardSignal(message);
                else queueEarlySignal(message);
            }
        }
    }

    private void applyIndependentJoin() {
        anchorKtvSongClock();
        // If the room now names a different track than the one playing locally, local
        // accompaniment stops.
        if (independentKtv() && ktvAccompanimentActive
                && !ktvBackingTrack.equals(room.optString("ktv_track_id"))) {
            cancelLocalKtvBacking();
        }
        // ktvJoinPreparing makes this prepare run once, not on every room update.
        if (!independentKtv() || !accepted || media != null || ktvJoinPreparing
                || !members(room).contains(uid())) {
            return;
        }
        ktvJoinPreparing = true;
        prepare("live", false, audioLive(room), true, false, () -> {});
    }

    private boolean finishAbandonedKtvCreate(String requestId,
                                             JSONObject candidate) {
        if (requestId.isEmpty() || !requestId.equals(abandonedIndependentCreate)
                || !candidate.optBoolean("ktv_independent")
                || !uid().equals(candidate.optString("owner_uid"))
                || !validRoom(candidate)) return false;
        abandonedIndependentCreate = "";
        createKey = "";
        signaling.acknowledgeCreate(requestId);
        // The room field is swapped only for the end command, so that command addresses the
        // abandoned room. The current room is then put back.
        final JSONObject active = room;
        room = candidate;
        sendCommand("end", null);
        room = active;
        return true;
    }

    private void cancelLocalKtvBacking() {
        ktvStartRequest = "";
        ktvAccompanimentActive = false;
        // The counter is bumped so it no longer equals any value read before this cancel.
        ktvSongOp++;
        if (media != null) media.stopKtvAccompaniment();
    }

    private void applyRoom() {
        if (!prepared || media == null || room == null || !accepted) return;
        final boolean ktv = isKtvRoom();
        final boolean host = ktvHosting();
        final boolean guest = ktv && !host && ktvGuestApprovedLocally();
        // A participant in an independent KTV room who is neither host nor approved guest loses
        // any duet consent state.
        if (independentKtv() && !host && !guest) {
            ktvDuetConsent = "";
            ktvDuetConsentRevision = -1;
            ktvDuetSongTrack = null;
        }
        // When the guest role and publishing state disagree, media is prepared again and this pass
        // stops. The rest is applied on a later call.
        if (ktv && !host && guest != publishingLive) {
            prepare("live", guest, guest || audioLive(room), true, false, () -> {});
            return;
        }
        syncListening(false);
        final Set<String> active = members(room);
        // Media is stopped only if it was bound. An unbound client just returns.
        if (!active.contains(uid())) {
            if (bound) {
                stopMedia();
                state = "当前账号已不在房间内";
            }
            return;
        }
        if (ktv) {
            media.setKtvDuetRoles(guest, ktvWantGuestPlayback());
        }
        media.bindRoom(
                room.optString("id"),
                room.optString("epoch"),
                uid(),
                room.optString("owner_uid"),
                active,
                guest ? room.optString("ktv_guest_uid") : ""
        );
        bound = true;
        // The hybrid path applies only to non-owners of an SFU room that carries a hybrid section.
        if (isSfuRoom() && room.has("hybrid")
                && !uid().equals(room.optString("owner_uid"))) {
            try {
                final GroupHybridPlan plan = GroupHybridPlan.parse(
                        room,
                        uid(),
                        SystemClock.elapsedRealtime(),
                        hybridServerNow()
                );
                // The display source is fixed from the first plan only.
                if (hybridPlan == null) hybridDisplaySource = plan.source;
                hybridPlan = plan;
                media.hybridPlan(plan);
                ensureHybridService();
                final Set<String> desired = plan.peers();
                // A peer is kept only if it is still desired with an unchanged binding. Others
                // lose all bookkeeping so they can be negotiated again.
                for (final String peer : new ArrayList<>(negotiated)) {
                    if (desired.contains(peer) && plan.binding(peer).equals(relayBindings.get(peer))) {
                        continue;
                    }
                    // The displayed source keeps its media track after it drops out of the plan.
                    if (desired.contains(peer)
                            || !peer.equals(hybridDisplaySource)) {
                        media.removePeer(peer);
                    }
                    negotiated.remove(peer);
                    relayBindings.remove(peer);
                    transports.remove(peer);
                    evidence.keySet().removeIf(key -> key.startsWith(peer + ":"));
                }
                // Stale peers are removed even without current ICE. New peers wait for the
                // configuration.
                if (!currentIce()) {
                    requestIce();
                    return;
                }
                for (final String peer : desired) {
                    if (!negotiated.add(peer)) continue;
                    relayBindings.put(peer, plan.binding(peer));
                    media.addPeer(
                            peer,
                            peer.equals("sfu")
                                    || new BigInteger(uid()).compareTo(new BigInteger(peer)) < 0
                    );
                }
                flushEarlySignals();
                watchMediaProgress();
                return;
            } catch (JSONException invalid) {
                stopMedia();
                error = "群直播分发授权无效，请重新进入群聊";
                return;
            }
        }
        if (isSfuRoom()) {
            media.useSfu(true);
            final JSONObject profile = room.optJSONObject("media_profile");
            if (profile != null) {
                try {
                    media.sfuQuality(RtcSfuQuality.checked(
                            profile.getInt("width"),
                            profile.getInt("height"),
                            profile.getInt("fps"),
                            profile.getInt("video_bps"),
                            profile.getInt("audio_bps")
                    ));
                } catch (final JSONException | IllegalArgumentException ignored) {
                    // A bad media profile only records an error. SFU media continues with whatever
                    // quality it had.
                    error = "直播画质配置暂未生效";
                }
            }
            if (!currentIce()) {
                requestIce();
                return;
            }
            // The "sfu" peer is added once and always offers.
            if (negotiated.add("sfu")) media.addPeer("sfu", true);
            if (ktv) {
                syncKtvPeers(guest);
                syncKtvPerformance(host);
            }
            watchMediaProgress();
            return;
        }
        // In mesh mode every other member is a peer. Live mode replaces this set with the relay
        // plan's peers.
        final Set<String> desired = new HashSet<>(active);
        desired.remove(uid());
        // One timestamp is used for every plan query so peers, bindings and offer roles agree.
        final long routeElapsedMillis = SystemClock.elapsedRealtime();
        if (room.optString("mode").equals("live")) {
            try {
                relayPlan = RtcRelayPlan.parse(room, uid(), routeElapsedMillis, relayPlan);
            } catch (final JSONException invalid) {
                stopMedia();
                error = "原直播转发路径无效，媒体已停止，请核对房间";
                return;
            }
            media.relayPlan(relayPlan);
            desired.clear();
            desired.addAll(relayPlan.peers(active, routeElapsedMillis));
            // Capability is sent once. The flag is reset when a resume is acknowledged.
            if (currentIce() && relayPlan.supported && !relayCapabilitySent) {
                try {
                    relayCapabilitySent = sendCommand(
                            "relay_capability",
                            new JSONObject()
                                    .put("protocol", "miretia-live-video-forward-v2")
                                    .put("supported", true)
                    );
                } catch (final JSONException ignored) {
                    // Left unsent; a later room update tries again.
                }
            }
        }
        if (!currentIce()) {
            requestIce();
            return;
        }
        for (final String peer : new ArrayList<>(negotiated)) {
            // Without a relay plan every binding is "direct".
            final String desiredBinding = relayPlan == null
                    ? "direct"
                    : relayPlan.binding(peer, routeElapsedMillis);
            if (desired.contains(peer)
                    && desiredBinding.equals(relayBindings.get(peer))) continue;
            media.removePeer(peer);
            negotiated.remove(peer);
            relayBindings.remove(peer);
            transports.remove(peer);
            evidence.keySet().removeIf(key -> key.startsWith(peer + ":"));
        }
        for (final String peer : desired) {
            if (!negotiated.add(peer)) continue;
            relayBindings.put(
                    peer,
                    relayPlan == null ? "direct" : relayPlan.binding(peer, routeElapsedMillis)
            );
            // For video-relay peers the offer follows the relay's sending direction. Otherwise the
            // uid comparison decides.
            final boolean offer = relayPlan != null && relayPlan.videoRelay(peer, routeElapsedMillis)
                    ? relayPlan.sending(peer, routeElapsedMillis)
                    : new BigInteger(uid()).compareTo(new BigInteger(peer)) < 0;
            media.addPeer(peer, offer);
        }
        flushEarlySignals();
        watchMediaProgress();
    }

}
