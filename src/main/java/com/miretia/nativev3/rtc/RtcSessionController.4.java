package com.miretia.nativev3.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {

    private static final class RoomCommand {
        final String scope;
        final String type;
        RoomCommand(String type, String scope) {
            this.type=type;
            this.scope=scope;
        }
    }

    private final Context context;
    private final SessionManager sessions;
    private final Set<Observer> observers = new HashSet<>();

    private RtcSignalingClient.Ready ready;
    private RtcMediaEngine media;
    private GroupHybridPlan hybridPlan;
    private RtcRelayPlan relayPlan;
    private JSONObject room;
    private JSONObject incoming;
    private long generation;
    private boolean bound;
    private boolean disconnected;
    private boolean transportBusy;
    private long hybridNegotiatingUntil;
    private boolean accepted;
    private boolean selectedLiveRejoin;
    private long liveMembershipCheckAt;
    private long viewerRetryAt;
    private Runnable mediaProgressWatch;
    private final LinkedHashMap<String,RoomCommand> roomCommands = new LinkedHashMap<>();
    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    private String state = "服务尚未接通";
    private String error = "";
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final RtcVideoProgress liveVideoProgress = new RtcVideoProgress();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private final RtcLiveRecoveryGate liveRecovery = new RtcLiveRecoveryGate();
    private String liveAudioRecovery = "";
    private final RtcIceLease iceLease = new RtcIceLease();
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private String liveResumeKey = "";
    private Runnable liveResumeTick;

    /**
     * Keys live video progress by room id, epoch, source and relay binding (or "direct"), so
     * progress seen on one route never counts for another. Example: room "r1", epoch 3, source
     * "u9" with no relay plan gives "r1:3:u9:direct".
     */
    private String liveVideoScope() {
        String source = liveSourceUid();
        return room==null ? "" : room.optString("id")+":"+room.optString("epoch")+":"+source+":"+(relayPlan==null?"direct":
                relayPlan.binding(source, SystemClock.elapsedRealtime()));
    }

    public boolean liveVideoRecent() {
        return liveVideoProgress.recent(liveVideoScope(), SystemClock.elapsedRealtime());
    }

    private String resumeScope() {
        return room==null ? "" : room.optString("id")+":"+room.optString("epoch")+":"+uid();
    }

    private void cancelLiveResume() {
        liveResume.clear();
        if (liveResumeTick!=null) iceTimers.removeCallbacks(liveResumeTick);
        liveResumeTick=null;
    }

    /**
     * Runs once a second on the main looper while a resume is pending. It stops quietly when the
     * scope changed or the invite is no longer accepted. It gives up and rejoins when the resume
     * window lapsed, media is gone or the server lacks live resume.
     */
    private void resumeLive() {
        if (!liveResume.pending()) return;
        long now = SystemClock.elapsedRealtime();
        if (!liveResume.matches(resumeScope()) || !accepted) { cancelLiveResume(); return; }
        if (!liveResume.current(resumeScope(), now) || media==null ||
                (ready!=null && !ready.supportsLiveResume())) {
            finishLiveResume("直播连接未能恢复，请重新进入直播间", true); return;
        }
        if (ready!=null && liveResume.due(resumeScope(), now)) {
            liveResume.sent(now);
            try { sendCommand("resume", new JSONObject().put("resume_key", liveResumeKey)); }
            catch (JSONException ignored) {
                finishLiveResume("直播连接暂未恢复", true); return;
            }
        }
        // The runnable is created once so removeCallbacks always matches the posted instance.
        // Removing before posting leaves at most one tick queued.
        if (liveResumeTick==null) liveResumeTick=this::resumeLive;
        iceTimers.removeCallbacks(liveResumeTick);
        iceTimers.postDelayed(liveResumeTick, 1_000L);
    }

    /**
     * With rejoinContent, and when a viewer reconnect is wanted, it keeps the room but drops this
     * user from its member list. It then stops media and retries entering the same room. Otherwise
     * the whole live membership is cleared and the message is shown as both state and error.
     */
    private void finishLiveResume(String message, boolean rejoinContent) {
        cancelLiveResume();
        liveResumeKey="";
        if (rejoinContent && wantsLiveViewerReconnect()) {
            JSONArray members = room.optJSONArray("members");
            JSONArray kept = new JSONArray();
            for (int index=0; members != null && index<members.length(); index++) {
                JSONObject member=members.optJSONObject(index);
                if (member!=null && !uid().equals(member.optString("uid"))) kept.put(member);
            }
            // The key is a constant, so JSONException is not expected here; AssertionError
            // surfaces it if it ever happens.
            try { room.put("members", kept); } catch (JSONException e) { throw new AssertionError(e); }
            // Pending commands belong to the old membership and must not be matched after
            // rejoining.
            roomCommands.clear();
            stopMedia(true);
            selectedLiveRejoin=true;
            viewerRetryAt=0L;
            disconnected=true;
            error="";
            state="网络波动，正在重新进入原直播间…";
            retryVisibleLiveViewer(room.optLong("group_id"));
        } else {
            clearLiveMembership();
            state=message;
            error=message;
        }
        changedUi();
    }

    private void clearLiveMembership() {
        clearInterruptedKtvSong();
        selectedLiveRejoin=false;
        liveMembershipCheckAt=0L;
        liveResumeKey="";
        cancelLiveResume();
        roomCommands.clear();
        stopMedia();
        room=null; incoming=null; accepted = false;
    }

    private boolean auxiliaryLiveCommand(String command) {
        return command.equals("signal") || command.equals("sfu_offer") || command.equals("sfu_ice") ||
                command.startsWith("hybrid_") || command.startsWith("relay_");
    }

    private void checkLiveMembership() {
        long now = SystemClock.elapsedRealtime();
        // Snapshots are throttled to one per 5 s and are not sent while a resume or a selected
        // rejoin is in progress.
        if (ready == null || liveResume.pending() || selectedLiveRejoin || now < liveMembershipCheckAt) return;
        liveMembershipCheckAt = now + 5_000L;
        sendCommand("snapshot", null);
    }

    /**
     * The entry is always removed, even when it no longer matches the live room scope, so stale
     * commands cannot linger; in that case null is returned.
     */
    private RoomCommand takeRoomCommand(String type) {
        RoomCommand pended = roomCommands.remove(type);
        return pended == null || room == null || !pended.scope.equals(liveRoomScope())
                ? null : pended;
    }

    /** Removes any pended command and returns its scope if it still matches the live room. */
    private String takeRoomCommandScope(String type) {
        RoomCommand pended = takeRoomCommand(type);
        return pended == null ? null : pended.scope;
    }

    public boolean relaySupported() { return relayPlan != null && relayPlan.supported; }

    private boolean isSfuRoom() {
        return room != null && "live".equals(room.optString("mode")) &&
                "miretia-live-sfu-v1".equals(room.optString("media_transport"));
    }

    /**
     * Precedence: the hybrid plan source, then "sfu" for SFU live rooms, then the relay plan
     * source, else the room owner. Empty without a room.
     */
    public String liveSourceUid() {
        if (hybridPlan != null) return hybridPlan.source;
        if (isSfuRoom()) return "sfu";
        return relayPlan == null ? room == null ? "" : room.optString("owner_uid") :
                relayPlan.source(SystemClock.elapsedRealtime());
    }

    public void relayPolicy(boolean enabled) {
        relayCommand("relay_policy", enabled, null, null, null);
    }

    public void relayConsent(boolean enabled) {
        relayCommand("relay_consent", enabled, null, null, null);
    }

    public void relayAttach(String lowerUid, String higherSeat) {
        relayCommand("relay_attach", null, lowerUid, higherSeat, null);
    }

    public void relayDetach(String edgeId) {
        relayCommand("relay_detach", null, null, null, edgeId);
    }

    /**
     * Nothing is sent unless the session is current, signaling is ready, the room is bound and
     * relay is supported. A failed send is reported and never retried. Only non-null fields go
     * into the body.
     */
    private void relayCommand(String type, Boolean enabled, String lowerUid,
                              String higherSeat, String edgeId) {
        SessionManager.Capture drive = sessions.capture();
        if (drive == null || !sessions.current(drive) || ready == null || room == null ||
                !bound || !relaySupported()) {
            error = "请先核对支持转发的原直播间"; changedUi(); return;
        }
        try {
            JSONObject body = new JSONObject();
            if (enabled != null) body.put("enabled", enabled);
            if (lowerUid != null) body.put("upstream_uid", RtcWireIdentity.uid(lowerUid));
            if (higherSeat != null) body.put("downstream_uid", RtcWireIdentity.uid(higherSeat));
            if (edgeId != null) body.put("edge_id", edgeId);
            if (sendCommand(type, body)) {
                state = "转发安排已请求，等待原房间确认";
            } else {
                error = "转发安排未确认，没有自动重发";
            }
        } catch (Exception ignored) { error = "转发参数无效，未发送"; }
        changedUi();
    }

    /**
     * Only non-owner viewers of a bound live room with current ICE and no transport change in
     * flight try recovery. Hybrid, SFU and relay routes are handled in that order, and each
     * returns on its own.
     */
    private void recoverLiveRoute(boolean bypassAudioGrace) {
        if (room == null || media == null || transportBusy || !bound || !controlReady() ||
                !currentIce() || !"live".equals(room.optString("mode")) ||
                uid().equals(room.optString("owner_uid"))) return;
        // Grace period: while hybrid negotiation is still within its window and no audio packets
        // have arrived, recovery waits unless bypassed.
        if (!bypassAudioGrace && hybridPlan != null && audioLive(room) &&
                evidence.getOrDefault(hybridPlan.source + ":audio_inbound-rtp_packetsReceived", 0L) == 0L &&
                SystemClock.elapsedRealtime() < hybridNegotiatingUntil) return;
        if (hybridPlan != null && !hybridPlan.source.equals("sfu")) {
            long now = SystemClock.elapsedRealtime();
            String audioEvidence = hybridPlan.source + (audioLive(room) ?
                    ":audio_inbound-rtp_packetsReceived" : ":remote_video_frames");
            Long frames = evidence.get(audioEvidence);
            liveRecovery.bind(resumeScope(), hybridPlan.binding(hybridPlan.source), now);
            if (frames != null) liveRecovery.frames(frames, now);
            RtcLiveRecoveryGate.Action action = audioLive(room)
                    ? liveRecovery.nextAudioHybrid(true, bypassAudioGrace, false,
                    true, "connecting".equals(transports.get(hybridPlan.source)), now)
                    : liveRecovery.next(true, bypassAudioGrace, false,
                    true, "connecting".equals(transports.get(hybridPlan.source)), now);
            // Any recovery action on a hybrid route is handled by recoverHybrid, whatever its
            // kind.
            if (action != RtcLiveRecoveryGate.Action.NONE) recoverHybrid();
            return;
        }
        if (isSfuRoom()) {
            long now = SystemClock.elapsedRealtime();
            liveRecovery.bind(resumeScope(), "sfu", now);
            Long frames = evidence.get(audioLive(room) ?
                    "sfu:audio_inbound-rtp_packetsReceived" : "sfu:remote_video_frames");
            if (frames != null) liveRecovery.frames(frames, now);
            RtcLiveRecoveryGate.Action action = audioLive(room) && hybridPlan != null
                    ? liveRecovery.nextAudioHybrid(true, bypassAudioGrace, false,
                    "relay".equals(transportPolicy()),
                    "connecting".equals(transports.get("sfu")), now)
                    : liveRecovery.next(true, bypassAudioGrace, false,
                    "relay".equals(transportPolicy()),
                    "connecting".equals(transports.get("sfu")), now);
            // TRY_TURN switches the policy to relay; any other action restarts the transport under
            // the current policy.
            if (action == RtcLiveRecoveryGate.Action.TRY_TURN) {
                transportAction("relay", false);
            } else if (action != RtcLiveRecoveryGate.Action.NONE) {
                transportAction(transportPolicy(), true);
            }
            return;
        }
        if (relayPlan == null) return;
        long now = SystemClock.elapsedRealtime();
        String source = relayPlan.source(now);
        RtcRelayPlan.Edge edge = relayPlan.edge(source, now);
        liveRecovery.bind(room.optString("id") + ":" + room.optString("epoch") +
                ":" + uid(), relayPlan.binding(source, now), now);
        Long frames = evidence.get(source + ":remote_video_frames");
        if (frames != null) liveRecovery.frames(frames, now);
        RtcLiveRecoveryGate.Action action = liveRecovery.next(true, bypassAudioGrace,
                edge != null && edge.down.equals(uid()), "relay".equals(transportPolicy()), now);
        if (action == RtcLiveRecoveryGate.Action.RETURN_TO_SOURCE) {
            relayCommand("relay_recover", null, null, null, edge.id);
            state = "画面连接中断，正在切换可用连接并恢复观看…";
            changedUi();
        } else if (action == RtcLiveRecoveryGate.Action.TRY_TURN) {
            transportAction("relay", false);
        } else if (action == RtcLiveRecoveryGate.Action.RESTART_TRANSPORT) {
            transportAction(transportPolicy(), true);
        }
    }

    /** Once a second inspects media, refreshes ICE when due and recovers the live route while the room stays bound. */
    private void watchMediaProgress() {
        if (mediaProgressWatch != null || room == null) return;
        final long stamp = generation;
        mediaProgressWatch = new Runnable() {
            @Override public void run() {
                if (stamp != generation || room == null || media == null || !bound) {
                    mediaProgressWatch = null; return;
                }
                media.inspectMedia();
                reportHybrid();
                if (ready != null && currentIce() &&
                        iceLease.refreshDue(SystemClock.elapsedRealtime()) && !iceLease.awaiting()) {
                    requestIce();
                }
                // Route recovery runs only while someone observes or a hybrid route is kept in the
                // background.
                if (!observers.isEmpty() || keepsHybridInBackground()) {
                    recoverLiveRoute(false);
                }
                iceTimers.postDelayed(this, 1_000L);
            }
        };
        iceTimers.post(mediaProgressWatch);
    }

    /**
     * Switches to relay at most once per room, epoch and audio-only binding; liveAudioRecovery
     * remembers the last scope, so repeated calls do not switch again.
     */
    private void recoverLiveAudio(String lowerUid) {
        long now = SystemClock.elapsedRealtime();
        if (room == null || media == null || !bound || transportBusy || !controlReady() ||
                !currentIce() || relayPlan == null || !relayPlan.audioOnly(lowerUid, now) ||
                "relay".equals(transportPolicy())) return;
        String scope = room.optString("id")+":"+room.optString("epoch")+":"+
                relayPlan.binding(lowerUid, now);
        if (scope.equals(liveAudioRecovery)) return;
        liveAudioRecovery = scope;
        transportAction("relay", false);
    }

    public String transportPolicy() { return media == null ? "all" : media.transportPolicy(); }

    public String transportEvidence() {
        boolean relay = false;
        boolean direct = false;
        for (Map.Entry<String, Long> entry : evidence.entrySet()) {
            // Only positive counters count as observed evidence.
            if (entry.getValue()==null || entry.getValue()<=0L) continue;
            relay |= entry.getKey().endsWith(":selected_relay_pair");
            direct |= entry.getKey().endsWith(":selected_non_relay_pair");
        }
        return relay && direct ? "已观测线路：中继与非中继混用" :
                relay ? "已观测线路：TURN中继" : direct ? "已观测线路：非中继连接" : "实际线路尚未核验";
    }

    public void transport(String requestedPolicy) { transportAction(requestedPolicy, false); }

    public void recoverMedia() { transportAction(transportPolicy(), true); }

    /**
     * The result arrives asynchronously, and transportBusy blocks a second request until then. An
     * empty result means success.
     */
    private void transportAction(String requestedPolicy, boolean forceCurrentPolicy) {
        SessionManager.Capture drive = sessions.capture();
        if (drive == null || !sessions.current(drive) || transportBusy) {
            error = "连接操作尚在处理，请稍后核验"; changedUi(); return;
        }
        if (ready == null || room == null || media == null || !bound || !currentIce()) {
            error = "请先核对原房间和有效媒体配置；没有重新创建或加入房间";
            changedUi(); return;
        }
        RtcMediaEngine engine = media;
        String previous = engine.transportPolicy();
        long guard = generation;
        transportBusy = true;
        error = "";
        Consumer<String> done = result -> {
            // A late result is ignored if the generation, the media engine or the session changed
            // meanwhile.
            if (guard != generation || media != engine || !sessions.current(drive)) return;
            transportBusy = false;
            if (result.isEmpty()) {
                // Counters and progress describe the previous route, so they are reset only when
                // the policy actually changed.
                if (!previous.equals(engine.transportPolicy())) {
                    evidence.clear();
                    transports.clear();
                    liveVideoProgress.clear();
                    liveAudioProgress.clear();
                    liveRecovery.clear();
                }
                state = forceCurrentPolicy ? "已请求恢复原连接，请核验实际音视频" :
                        "连接策略已设置，正在核验实际线路";
                engine.inspectMedia();
            } else {
                error = result.equals("TURN_UNAVAILABLE") ?
                        "当前房间未返回可用TURN服务，未切换中继" :
                        result.equals("RESTART_THROTTLED") ?
                        "刚刚已请求连接调整，请稍后核验" : "连接调整未完成，未重新创建房间";
            }
            changedUi();
        };
        // Forcing keeps the current policy and asks the engine to recover; otherwise the requested
        // policy is applied.
        if (forceCurrentPolicy) engine.recover(done);
        else engine.transport(requestedPolicy, done);
    }

    public BeautySettings beautySettings() {
        SessionManager.Capture drive = sessions.capture();
        // Without a session, defaults are returned; otherwise the settings are stored per user id.
        if (drive == null) return BeautySettings.defaults();
        return new BeautyPreferences(context, drive.stamp.uid).load();
    }

    /** Applies the settings to the running media without saving them. */
    public void previewBeauty(SessionManager.Capture drive, BeautySettings settings) {
        if (media != null && sessions.current(drive)) media.beauty(settings);
    }
}
