/*
 * Keeps one authenticated WebSocket control channel for real-time rooms, bound to the session
 * captured when start runs. start opens the socket and onOpen sends an auth frame. A valid "ready"
 * frame becomes a Ready, which stops the handshake timer and starts a 20-second heartbeat.
 * Failures, closes, handshake timeouts and heartbeat expiry all go through disconnected, which
 * schedules a reconnect using the retry policy. Every callback and timer checks a generation
 * counter, the socket identity and the session through current(), so work from a replaced or
 * stopped socket is dropped. Outgoing commands require a Ready, and create commands are journaled
 * so they can be resent or acknowledged.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.session.SessionManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * All mutable state is guarded by the instance monitor; timers and heartbeats run on one dedicated
 * scheduler thread, and listener calls run on the callbacks executor.
 */
public final class RtcSignalingClient implements SessionManager.Listener, AutoCloseable {
    /**
     * Offered in the handshake header; onOpen closes with 1002 unless the server echoes exactly
     * this value.
     */
    public static final String PROTOCOL = "miretia-rtc-v3.1";
    public static final String ENDPOINT = "wss://signal.example/rtc-v3/";
    private final SessionManager sessions;
    private final OkHttpClient http;
    private final Executor callbacks;
    private final ScheduledExecutorService timers;
    private Listener listener;
    private SessionManager.Capture owner;
    private WebSocket socket;
    /**
     * Incremented by every stop and every open; callbacks capture the value of their own open, so
     * any later increment marks them stale.
     */
    private long generation;
    /**
     * Starts true so nothing connects or sends before start succeeds.
     */
    private boolean stopped = true;
    /**
     * Null until a ready frame is accepted and cleared again on stop or disconnect; most outgoing
     * calls refuse to send while it is null.
     */
    private Ready configuration;
    /**
     * Records the last generation already handled by disconnected, so a failure, a close and a
     * timeout on one socket schedule only one reconnect.
     */
    private long disconnectedGeneration = -1;
    /**
     * Count of consecutive reconnects passed to the retry policy; reset by start and by each
     * accepted ready frame.
     */
    private int attempt;
    private String connectionEndpoint = ENDPOINT;
    /**
     * Milliseconds the handshake timer waits for a ready frame after open.
     */
    private long readyTimeout = 15_000L;
    private ScheduledFuture<?> reconnect;
    private ScheduledFuture<?> heartbeat;
    private ScheduledFuture<?> handshake;
    private long heartbeatSent;
    private long pongs;
    private long readyElapsed;
    private long lastPongElapsed;
    private long disconnectElapsed;
    /**
     * Codes written by this class: 1 socket timeout, 2 EOF, 3 TLS, 4 other I/O, 5 any other
     * failure, 6 close handshake finished, 7 heartbeat health expired, 8 no ready frame in time.
     */
    private long disconnectKind;
    private long closeCode;

    /**
     * Returns a read-only snapshot in insertion order; heartbeat_scheduled is 1 only while a
     * heartbeat future exists and has not been cancelled.
     */
    public synchronized Map<String, Long> controlEvidence() {
        Map<String, Long> value = new LinkedHashMap<>();
        value.put("heartbeat_sent", heartbeatSent);
        value.put("pong_received", pongs);
        value.put("ready_elapsed", readyElapsed);
        value.put("disconnect_elapsed", disconnectElapsed);
        value.put("disconnect_kind", disconnectKind);
        value.put("close_code", closeCode);
        value.put("heartbeat_scheduled", heartbeat != null && !heartbeat.isCancelled() ? 1L : 0L);
        return Collections.unmodifiableMap(value);
    }
    /**
     * Stores each create command per user id, so retryCreate can resend it by request id and
     * acknowledgeCreate can mark it done.
     */
    private final RtcCommandJournal journal;

    /**
     * Callbacks arrive on the callbacks executor, and only while the connection that produced them
     * is still current.
     */
    public interface Listener {
        void state(String value);
        void ready(Ready value);
        void event(JSONObject value);
    }

    /**
     * Registers as a session listener, so any session change stops the channel through changed().
     */
    public RtcSignalingClient(Context context, SessionManager sessions, OkHttpClient http, Executor callbacks) {
        this.sessions = sessions;
        this.http = http;
        this.callbacks = callbacks;
        this.journal = new RtcCommandJournal(context, new SecretBox("com.miretia.reai3"));
        this.timers = Executors.newSingleThreadScheduledExecutor(
                runnable -> new Thread(runnable, "reai-rtc-signaling"));
        sessions.addListener(this);
    }

    RtcSignalingClient(Context context, SessionManager sessions, OkHttpClient http,
                       Executor callbacks, String endpoint, long readyTimeout) {
        this(context, sessions, http, callbacks);
        throw new IllegalArgumentException("Local debug fixture only");
    }

    /**
     * Calls stop first so callbacks from an earlier socket become stale. If no session can be
     * captured it returns with stopped still true, and no socket is opened. The evidence counters
     * are reset here, not in stop, so they survive a stop until the next start.
     */
    public synchronized void start(Listener listener) {
        stop();
        owner = sessions.capture();
        if (owner == null) return;
        this.listener = listener;
        stopped = false;
        attempt = 0;
        heartbeatSent = 0L;
        pongs = 0L;
        readyElapsed = 0L;
        disconnectElapsed = 0L;
        disconnectKind = 0L;
        closeCode = 0L;
        open();
    }

    /**
     * Bumping generation invalidates every pending callback and timer of the old socket.
     * cancel(false) does not interrupt a task that is already running, so such tasks rely on
     * current() to do nothing.
     */
    public synchronized void stop() {
        stopped = true;
        generation++;
        configuration = null;
        if (heartbeat != null) heartbeat.cancel(false);
        if (reconnect != null) reconnect.cancel(false);
        if (handshake != null) handshake.cancel(false);
        WebSocket current = socket;
        socket = null;
        if (current != null) current.close(1000, "RTC lifecycle");
    }

    @Override
    public void changed() {
        stop();
    }

    // True only while the given generation and socket are still the live connection of the current session.
    private synchronized boolean current(long value, WebSocket candidate) {
        return !stopped && generation == value && socket == candidate && sessions.current(owner);
    }

    /**
     * Holding the monitor here means listener callbacks, which call synchronized current(), block
     * until socket has been assigned, so they never compare against the previous socket.
     */
    private synchronized void open() {
        if (stopped || !sessions.current(owner)) return;
        final long gen = ++generation;
        final SessionManager.Capture connectionOwner = owner;
        Request request = new Request.Builder().url(connectionEndpoint)
                .header("Sec-WebSocket-Protocol", PROTOCOL).build();
        final WebSocket connection = socket = http.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket conn, Response response) {
                // A socket whose generation was replaced is closed rather than authenticated.
                if (!current(gen, conn)) {
                    conn.close(1000, "stale");
                } else if (!PROTOCOL.equals(response.header("Sec-WebSocket-Protocol"))) {
                    conn.close(1002, "protocol");
                } else {
                    try {
                        // The auth frame carries the session token and the protocol feature
                        // versions this client speaks.
                        conn.send(new JSONObject()
                                .put("type", "auth")
                                .put("token", connectionOwner.tokenForRequest())
                                .put("live_resume_version", 1)
                                .put("live_sfu_version", 1)
                                .put("group_hybrid_version", 1)
                                .put("group_audio_hybrid_version", 1)
                                .put("ktv_version", 1)
                                .put("ktv_independent_version", 1)
                                .toString());
                    } catch (JSONException error) {
                        conn.close(1008, "auth frame");
                    }
                }
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                if (!current(gen, conn)) return;
                // The cheap char count is checked first; the byte count also catches multi-byte
                // text, e.g. 50,000 three-byte characters is 150,000 bytes and is rejected.
                if (text.length() > 131072
                        || text.getBytes(StandardCharsets.UTF_8).length > 131072) {
                    conn.close(1009, "frame limit");
                    return;
                }
                try {
                    JSONObject object = new JSONObject(text);
                    final String type = object.optString("type");
                    if (type.equals("ready")) {
                        // Parsing happens outside the lock, so currency is checked again inside it
                        // before the result is stored.
                        final Ready ready = parseReady(object, connectionOwner);
                        synchronized (RtcSignalingClient.this) {
                            if (!current(gen, conn)) return;
                            configuration = ready;
                            Log.i("MireTiaRTC", "Control ready");
                            // lastPongElapsed starts at the ready time, so the health check
                            // measures from this moment rather than from an older pong.
                            if (handshake != null) handshake.cancel(false);
                            readyElapsed = SystemClock.elapsedRealtime();
                            lastPongElapsed = readyElapsed;
                            attempt = 0;
                            if (heartbeat != null) heartbeat.cancel(false);
                            // The first heartbeat goes out 20 seconds after ready, then 20 seconds
                            // after each previous run ends.
                            heartbeat = timers.scheduleWithFixedDelay(
                                    () -> sendHeartbeat(gen, conn),
                                    20L, 20L, TimeUnit.SECONDS);
                        }
                        notifyCurrent(gen, conn, () -> listener.ready(ready));
                    } else if (type.equals("error")
                            && object.optString("code").equals("AUTH_EXPIRED")) {
                        notifyCurrent(gen, conn, () -> {
                            listener.event(object);
                            sessions.clearIfCurrent(owner);
                        });
                    } else if (Arrays.asList("incoming", "room", "signal", "sfu_answer",
                            "hybrid_probe_ready", "error", "pong",
                            "ack", "ended", "declined", "left", "signal_sent",
                            "rooms", "ice_configuration", "peer_presence")
                            .contains(type)) {
                        if (type.equals("pong")) {
                            synchronized (RtcSignalingClient.this) {
                                pongs++;
                                lastPongElapsed = SystemClock.elapsedRealtime();
                            }
                        }
                        // Signals must be addressed to this user and carry a known kind.
                        if (type.equals("signal") && (!connectionOwner.stamp.uid.equals(
                                object.optString("to_uid")) || !Arrays.asList(
                                "offer", "answer", "ice")
                                .contains(object.optString("kind")))) {
                            conn.close(1008, "signal scope");
                            return;
                        }
                        notifyCurrent(gen, conn, () -> listener.event(object));
                    }
                } catch (Exception error) {
                    // Catches malformed JSON and the JSONExceptions thrown by parseReady, for
                    // example an identity mismatch; the close then leads to the normal disconnect
                    // path.
                    conn.close(1008, "invalid control frame");
                }
            }

            @Override
            public void onMessage(WebSocket conn, ByteString bytes) {
                // The protocol is text only, so any binary frame closes the connection with 1003.
                conn.close(1003, "text protocol required");
            }

            @Override
            public void onFailure(WebSocket conn, Throwable error, Response response) {
                synchronized (RtcSignalingClient.this) {
                    // Only the first cause seen for a generation is recorded, so a later failure
                    // does not overwrite a timeout or health code.
                    if (current(gen, conn) && disconnectedGeneration != gen) {
                        disconnectKind = error instanceof SocketTimeoutException ? 1 :
                                error instanceof EOFException ? 2 :
                                        error instanceof SSLException ? 3 :
                                                error instanceof IOException ? 4 : 5;
                        disconnectElapsed = SystemClock.elapsedRealtime();
                    }
                }
                // An HTTP 401 on the upgrade response is passed as an auth failure to the retry
                // delay.
                disconnected(gen, conn, response != null && response.code() == 401);
            }

            @Override
            public void onClosing(WebSocket conn, int code, String reason) {
                // The peer's close code is kept, and the close is echoed with 1000 to complete the
                // handshake.
                synchronized (RtcSignalingClient.this) {
                    if (current(gen, conn)) closeCode = code;
                }
                conn.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket conn, int code, String reason) {
                synchronized (RtcSignalingClient.this) {
                    if (current(gen, conn)) {
                        disconnectKind = 6;
                        closeCode = code;
                        disconnectElapsed = SystemClock.elapsedRealtime();
                    }
                }
                // Close codes 4401 and 4001 are treated as auth failures for the retry delay.
                disconnected(gen, conn, code == 4401 || code == 4001);
            }
        });
        // Gives up on the connection if no ready frame arrives in time.
        handshake = timers.schedule(() -> {
            synchronized (this) {
                if (current(gen, connection) && configuration == null) {
                    disconnectKind = 8;
                    disconnectElapsed = SystemClock.elapsedRealtime();
                    disconnected(gen, connection, false);
                    connection.cancel();
                }
            }
        }, readyTimeout, TimeUnit.MILLISECONDS);
        // The state callback is bound to the generation and socket just created.
        notifyState("connecting");
    }

    /**
     * The ready frame must name the captured user id, carry a connection_id and service_epoch of 1
     * to 160 characters, and carry a positive server_time; otherwise a JSONException ends the
     * connection. Capabilities chain: audio live needs SFU, KTV needs audio live, and independent
     * KTV needs KTV. For example, live_sfu_version 0 with ktv_version 1 still gives ktv false.
     */
    private Ready parseReady(JSONObject object, SessionManager.Capture capture) throws JSONException {
        if (!capture.stamp.uid.equals(object.optString("uid"))) throw new JSONException("Identity mismatch");
        String connectionId = object.optString("connection_id");
        String serviceEpoch = object.optString("service_epoch");
        long serverTime = object.optLong("server_time");
        if (connectionId.isEmpty() || connectionId.length() > 160 || serviceEpoch.isEmpty()
                || serviceEpoch.length() > 160 || serverTime <= 0) {
            throw new JSONException("Missing service evidence");
        }
        List<PeerConnection.IceServer> servers =
                RtcIceConfiguration.parse(object.optJSONArray("ice_servers"), false).servers;
        Ready ready = new Ready(capture.stamp.uid, connectionId, serviceEpoch, serverTime,
                servers);
        ready.liveBadges = object.optInt("live_badges_version") == 1;
        ready.liveResume = object.optInt("live_resume_version") == 1;
        ready.groupSfu = object.optInt("live_sfu_version") == 1;
        ready.groupHybrid = object.optInt("group_hybrid_version") == 1;
        ready.groupAudioLive = ready.groupSfu
                && object.optInt("group_audio_live_version") == 1;
        ready.ktv = ready.groupAudioLive
                && object.optInt("ktv_version") == 1;
        ready.ktvIndependent = ready.ktv
                && object.optInt("ktv_independent_version") == 1;
        return ready;
    }

    /**
     * Runs on the timer thread. If the health check reports no pong for too long, it records kind
     * 7, goes through disconnected and cancels the socket. heartbeatSent counts only frames that
     * send() accepted into its queue.
     */
    private synchronized void sendHeartbeat(long value, WebSocket candidate) {
        if (!current(value, candidate) || configuration == null) return;
        long now = SystemClock.elapsedRealtime();
        if (RtcSignalHealth.expired(readyElapsed, lastPongElapsed, now)) {
            disconnectKind = 7;
            disconnectElapsed = SystemClock.elapsedRealtime();
            disconnected(value, candidate, false);
            candidate.cancel();
            return;
        }
        try {
            if (candidate.send(new JSONObject()
                    .put("type", "heartbeat")
                    .put("request_id", UUID.randomUUID().toString())
                    .toString())) heartbeatSent++;
        } catch (JSONException ignored) {
        }
    }

    /**
     * Runs at most once per generation and only for the live socket. The delay uses attempt before
     * incrementing it, so the first retry is computed with 0. The reconnect task reopens only if
     * this socket is still current; a stop or a newer open in the meantime bumps generation and
     * suppresses it.
     */
    private synchronized void disconnected(long value, WebSocket candidate, boolean auth) {
        if (!current(value, candidate) || disconnectedGeneration == value) return;
        disconnectedGeneration = value;
        configuration = null;
        if (heartbeat != null) heartbeat.cancel(false);
        if (handshake != null) handshake.cancel(false);
        notifyState("disconnected_needs_snapshot");
        long delay = RtcConnectPolicy.retryDelay(attempt++, auth);
        Log.i("MireTiaRTC", "Control reconnect kind=" + disconnectKind
                + " code=" + closeCode + " delay_ms=" + delay);
        if (reconnect != null) reconnect.cancel(false);
        reconnect = timers.schedule(() -> {
            synchronized (this) {
                if (current(value, candidate)) open();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Plain call or group create with no title, no audio live, no public flag and no KTV track.
     */
    public synchronized String create(String mode, String peer, long group, List<String> invited)
            throws Exception {
        return create(mode, peer, group, invited, "", false, false, "");
    }

    public synchronized String createLive(long group, String title) throws Exception {
        return createLive(group, title, false);
    }

    public synchronized String createLive(long group, String title, boolean audioLive)
            throws Exception {
        return createLive(group, title, audioLive, false);
    }

    public synchronized String createLive(long group, String title, boolean audioLive,
                                          boolean merchantPublic)
            throws Exception {
        // Live rooms are created for a group with no peer and no invitees; the title is normalized
        // before sending.
        return create("live", "", group, Collections.<String>emptyList(),
                LiveRoomTitle.normalize(title), audioLive, merchantPublic, "");
    }

    public synchronized String createKtv(long group, String title, String trackId) throws Exception {
        // The track id must be 1 to 48 lowercase letters, digits or hyphens.
        if (trackId == null || !trackId.matches("[a-z0-9-]{1,48}")) {
            throw new IllegalArgumentException("无效点歌曲目");
        }
        return create("live", "", group, Collections.<String>emptyList(),
                LiveRoomTitle.normalize(title), true, false, trackId);
    }

    /**
     * Needs a Ready that supports independent KTV and a live socket of the current session.
     * Visibility must be public or invite, and the track id may be empty here (0 to 48
     * characters). Capacity and cover are sent only when capacity is positive.
     */
    public synchronized String createIndependentKtv(String title, String visibility,
            boolean videoLive, String trackId, int capacity, String cover) throws Exception {
        Ready currentReady = configuration;
        if (currentReady == null || !currentReady.supportsIndependentKtv() || socket == null
                || stopped || !sessions.current(owner))
            throw new IllegalStateException("KTV unavailable");
        if (!Arrays.asList("public", "invite").contains(visibility)
                || trackId == null || !trackId.matches("[a-z0-9-]{0,48}"))
            throw new IllegalArgumentException("歌房设置无效");
        JSONObject command = new JSONObject()
                .put("type", "create").put("request_id", UUID.randomUUID().toString())
                .put("mode", "live").put("service_epoch", configuration.serviceEpoch)
                .put("command_created_at", configuration.commandTimestamp())
                .put("title", LiveRoomTitle.normalize(title))
                .put("live_media", videoLive ? "video" : "audio")
                .put("ktv_mode", true).put("ktv_independent", true)
                .put("ktv_visibility", visibility)
                .put("ktv_track_id", trackId);
        if (capacity > 0) command.put("ktv_room_capacity", capacity)
                .put("ktv_room_cover", cover);
        // The command is journaled before sending, so a failed send can still be resent by request
        // id; the id is returned even when send() refuses it.
        journal.save(owner.stamp.uid, command);
        if (!socket.send(command.toString())) notifyState("create_result_unknown");
        return command.getString("request_id");
    }

    /**
     * Shared builder for every create except independent KTV. RtcCreationPolicy.creationScope runs
     * before the command is built, so any exception it throws aborts the create. A positive group
     * sends group_id and invited_uids; otherwise peer_uid is sent.
     */
    private String create(String mode, String peer, long group, List<String> invited,
                          String title, boolean audioLive, boolean merchantPublic,
                          String ktvTrackId) throws Exception {
        if (configuration == null || socket == null || stopped || !sessions.current(owner)) {
            throw new IllegalStateException("RTC control not ready");
        }
        RtcCreationPolicy.creationScope(mode, owner.stamp.uid, peer, group, invited);
        JSONObject command = new JSONObject()
                .put("type", "create")
                .put("request_id", UUID.randomUUID().toString())
                .put("mode", mode)
                .put("service_epoch", configuration.serviceEpoch)
                .put("command_created_at", configuration.commandTimestamp());
        if (group > 0) command.put("group_id", group)
                .put("invited_uids", numericUids(invited));
        else command.put("peer_uid", RtcWireIdentity.uid(peer));
        if (!title.isEmpty()) command.put("title", title);
        if (merchantPublic) command.put("merchant_public", true);
        // A KTV track or audio live request fails with IllegalStateException when the Ready lacks
        // that capability, and the journal is not written.
        if (!ktvTrackId.isEmpty()) {
            if (!configuration.supportsKtv()) throw new IllegalStateException("KTV unavailable");
            command.put("ktv_mode", true).put("ktv_track_id", ktvTrackId);
        }
        if (audioLive) {
            if (!configuration.supportsGroupAudioLive()) {
                throw new IllegalStateException("Audio live unavailable");
            }
            command.put("live_media", "audio");
        }
        journal.save(owner.stamp.uid, command);
        if (!socket.send(command.toString())) notifyState("create_result_unknown");
        return command.getString("request_id");
    }

    /**
     * Resends the journaled JSON unchanged, including its original request_id and
     * command_created_at.
     */
    public synchronized void retryCreate(String requestId) throws Exception {
        if (configuration == null || stopped || !sessions.current(owner)) {
            throw new IllegalStateException("RTC control not ready");
        }
        JSONObject intent = journal.load(owner.stamp.uid, requestId);
        if (intent == null) throw new IllegalArgumentException("Original create intent missing");
        if (!socket.send(intent.toString())) notifyState("create_result_unknown");
    }

    /**
     * Each invited id is converted by RtcWireIdentity.uid, in list order.
     */
    private JSONArray numericUids(List<String> invited) {
        JSONArray invitedUids = new JSONArray();
        for (String uid : invited) invitedUids.put(RtcWireIdentity.uid(uid));
        return invitedUids;
    }

    /**
     * Empty when start never captured a session; otherwise lists the captured user's journal
     * entries.
     */
    public synchronized List<String> pendingCreates() {
        SessionManager.Capture current = owner;
        return current == null ? Collections.<String>emptyList()
                : journal.pending(current.stamp.uid);
    }

    /**
     * Returns false when not ready; otherwise whether send() queued the frame.
     */
    public synchronized boolean peerPresence(String peer, String requestId) throws JSONException {
        if (configuration == null || stopped || socket == null || !sessions.current(owner))
            return false;
        return socket.send(new JSONObject()
                .put("type", "peer_presence").put("peer_uid", RtcWireIdentity.uid(peer))
                .put("request_id", requestId).put("service_epoch", configuration.serviceEpoch)
                .toString());
    }

    /**
     * Acknowledgements are dropped once the captured session is no longer current, so another
     * user's journal is never touched.
     */
    public synchronized void acknowledgeCreate(String requestId) {
        SessionManager.Capture current = owner;
        if (current != null && sessions.current(current))
            journal.acknowledged(owner.stamp.uid, requestId);
    }

    /**
     * Accepts 1 to 16 group ids and needs the live-badges capability; otherwise it returns false
     * without sending.
     */
    public synchronized boolean listLiveBadges(List<Long> groups, String requestId)
            throws JSONException {
        if (groups == null || groups.isEmpty() || groups.size() > 16) return false;
        Ready currentReady = configuration;
        if (currentReady == null || !currentReady.supportsLiveBadges() || stopped || socket == null
                || !sessions.current(owner)) return false;
        return socket.send(new JSONObject()
                .put("type", "list_live_badges").put("group_ids", new JSONArray(groups))
                .put("request_id", requestId).toString());
    }

    public synchronized boolean listRooms(long groupId, JSONObject before, String requestId)
            throws JSONException {
        // Group ids must lie between 1 and 9,007,199,254,740,991 (2^53 − 1), the largest integer a
        // double holds exactly.
        if (groupId <= 0 || groupId > 9_007_199_254_740_991L || configuration == null
                || stopped || socket == null || !sessions.current(owner)) return false;
        JSONObject command = new JSONObject()
                .put("type", "list_rooms").put("group_id", groupId)
                .put("mode", "live").put("request_id", requestId);
        if (before != null) command.put("before", before);
        return socket.send(command.toString());
    }

    /**
     * Returns false when the channel is not ready, but throws for a malformed command. The type
     * must be on the room list, request_id and room_id must be non-empty, and epoch must be 32
     * lowercase hex characters. The encoded frame may not exceed the 131072-byte limit used for
     * incoming frames.
     */
    public synchronized boolean send(JSONObject command) {
        if (configuration == null || stopped || socket == null || !sessions.current(owner))
            return false;
        String type = command.optString("type");
        if (!Arrays.asList("join", "resume", "sfu_offer", "sfu_ice", "decline", "leave", "end",
                "signal", "snapshot", "get_ice", "relay_capability",
                "relay_policy", "relay_consent", "relay_attach", "relay_detach",
                "relay_recover", "hybrid_progress", "hybrid_recover", "hybrid_probe",
                "ktv_duet", "ktv_song", "ktv_chat").contains(type)
                || command.optString("request_id").isEmpty()
                || command.optString("room_id").isEmpty()
                || !command.optString("epoch").matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Incomplete room command");
        }
        String text = command.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length > 131072) {
            throw new IllegalArgumentException("RTC frame limit exceeded");
        }
        return socket.send(text);
    }

    // Delivers a callback only if the session and connection are still current when it runs.
    private void notifyCurrent(long value, WebSocket candidate, Runnable action) {
        final SessionManager.Capture expected = owner;
        callbacks.execute(() -> sessions.runIfCurrent(expected, () -> {
            synchronized (RtcSignalingClient.this) {
                if (current(value, candidate) && listener != null) action.run();
            }
        }));
    }

    /**
     * Binds the state to whatever generation and socket are live when it is called, so a later
     * reconnect makes it stale.
     */
    private synchronized void notifyState(String value) {
        notifyCurrent(generation, socket, () -> listener.state(value));
    }

    /**
     * After close the scheduler rejects new tasks, so a later start would fail when open schedules
     * its handshake timer.
     */
    @Override
    public void close() {
        stop();
        sessions.removeListener(this);
        timers.shutdownNow();
    }

    /**
     * Snapshot of one accepted ready frame; capability flags are set only by parseReady.
     */
    public static final class Ready {
        public final String uid;
        public final String connectionId;
        public final String serviceEpoch;
        public final long serverTime;
        /**
         * Elapsed-realtime clock reading at construction, paired with serverTime to derive command
         * timestamps.
         */
        public final long receivedElapsed;
        public final List<PeerConnection.IceServer> iceServers;
        private boolean groupSfu;
        private boolean groupHybrid;
        private boolean liveBadges;
        private boolean liveResume;
        private boolean groupAudioLive;
        private boolean ktv;
        private boolean ktvIndependent;

        private Ready(String uid, String connectionId, String serviceEpoch, long serverTime,
                List<PeerConnection.IceServer> iceServers) {
            this.uid = uid;
            this.connectionId = connectionId;
            this.serviceEpoch = serviceEpoch;
            this.serverTime = serverTime;
            this.receivedElapsed = SystemClock.elapsedRealtime();
            this.iceServers = Collections.unmodifiableList(iceServers);
        }

        public boolean supportsGroupAudioLive() { return groupAudioLive; }
        public boolean supportsGroupHybrid() { return groupHybrid; }
        public boolean supportsGroupSfu() { return groupSfu; }
        public boolean supportsKtv() { return ktv; }
        public boolean supportsLiveBadges() { return liveBadges; }
        public boolean supportsLiveResume() { return liveResume; }
        public boolean supportsIndependentKtv() { return ktvIndependent; }

        @Override
        public String toString() {
            // Returns a fixed string, so logging a Ready never prints its ids or ICE servers.
            return "RtcReady[redacted]";
        }

        /**
         * Derived by RtcCreationPolicy.commandTime from the server time, the receive instant and
         * the current elapsed-realtime clock.
         */
        public long commandTimestamp() {
            return RtcCreationPolicy.commandTime(
                    serverTime, receivedElapsed, SystemClock.elapsedRealtime());
        }
    }
}
