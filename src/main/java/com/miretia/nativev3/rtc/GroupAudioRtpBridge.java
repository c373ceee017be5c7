/*
 * Runs the receive side of a group audio call: a native bridge handles the network peer
 * connections, and a local recv-only WebRTC peer connection (the monitor) takes the bridge's
 * chosen audio and plays it. Nearly all state lives on one routing thread. Every public entry
 * point posts to that thread through execute, blocking negotiation calls run on a separate pool,
 * and their results are posted back and dropped if the link or negotiation token has changed
 * meanwhile. A plan sets which peers are allowed and which one is the playback source, and a
 * source change can keep the old source as a timed backup until the handoff sampler decides.
 * inspect is the periodic heartbeat: it renews leases, reads stats, moves the handoff forward,
 * rebuilds a stalled monitor and reports evidence to the listener.
 */
package com.miretia.nativev3.rtc;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import cyravik.Bridge;
import cyravik.Cyravik;

/**
 * Not thread-safe by field: the mutable fields below are read and written only from worker tasks,
 * apart from the atomics and the volatile monitor, which the stats callback thread also reads.
 */
final class GroupAudioRtpBridge implements AutoCloseable {
    /**
     * Bridge peer id of the local monitor connection; it is always renewed and closed with version
     * 1.
     */
    private static final String MONITOR = "local-group-audio-monitor";
    private final String room;
    private final String epoch;
    private final NativeRtcFoundation rtc;
    private final Executor callbacks;
    private final RtcMediaEngine.Listener listener;
    /**
     * Single routing thread; running tasks one at a time is what keeps links, plan, retiring and
     * the counters consistent without locks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "group-audio-routing"));
    /**
     * Unbounded pool for bridge offer and answer calls that may block, so they don't stall the
     * routing thread.
     */
    private final ExecutorService jobs = Executors.newCachedThreadPool(runnable -> new Thread(runnable, "group-audio-negotiation"));
    /**
     * Keyed by peer uid, one Link per bridge peer; plan and inspect iterate over copies because
     * entries are removed during the walk.
     */
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Local elapsed-realtime at construction, which lease maps to bridge clock value 1_000_000.
     */
    private final long base = SystemClock.elapsedRealtime();
    private final AtomicReference<AudioTrack> monitorAudio = new AtomicReference<>();
    private boolean relayPolicy;
    private String iceSignature = "";
    private Bridge bridge;
    private volatile PeerConnection monitor;
    /**
     * Holds the monitor connection whose getStats call is still outstanding, so only one stats
     * request is in flight at a time.
     */
    private final AtomicReference<PeerConnection> monitorSamplePending = new AtomicReference<>();
    private GroupHybridPlan plan;
    private boolean initialized;
    /**
     * uid of the previous source kept as a backup during a handoff, or empty when no handoff is
     * running; retireAt is the elapsed-realtime time at which the backup is dropped.
     */
    private String retiring = "";
    private long retireAt;
    /**
     * Source currently selected in the bridge for playback; selectSource is the only method that
     * changes it.
     */
    private String playbackSource = "";
    /**
     * Packet count and last-progress time of the link now playing, copied in inspect and used to
     * detect a stalled monitor.
     */
    private long networkPackets;
    private long networkProgressAt;
    private long monitorPackets;
    private long monitorSamples;
    private long monitorRestarts;
    private final GroupAudioHandoff handoff = new GroupAudioHandoff();
    private long lastSample;
    private long monitorCreatedAt;
    /**
     * Set whenever the monitor's effective sample count grows; with monitorCreatedAt it measures
     * local decoding progress.
     */
    private long monitorProgressAt;
    /**
     * Time of the last monitor rebuild, used to space rebuilds at least 10 s apart.
     */
    private long monitorRecoverAt;

    GroupAudioRtpBridge(String room, String epoch, NativeRtcFoundation rtc, List<PeerConnection.IceServer> ice,
            Executor callbacks, RtcMediaEngine.Listener listener, String transport) {
        this.room = room;
        this.epoch = epoch;
        this.rtc = rtc;
        this.callbacks = callbacks;
        this.listener = listener;
        relayPolicy = "relay".equals(transport);
        // Setup is asynchronous: initialized only becomes true after the bridge exists and the
        // monitor is answered, so addPeer before then fails with PEER_SCOPE_REJECTED and inspect
        // does nothing.
        execute(() -> {
            try {
                iceSignature = ice(ice);
                bridge = Cyravik.newGroupAudioViewer(room, epoch, iceSignature);
                // Anchors the bridge clock: elapsed-realtime base corresponds to 1_000_000 on the
                // bridge, matching lease().
                bridge.setServerClock(1_000_000);
                bridge.groupPolicy(relayPolicy);
                // Bridge events arrive on a bridge thread and are posted to the routing thread
                // before touching links.
                bridge.setObserver(message -> execute(() -> event(message)));
                openMonitor();
                initialized = true;
            } catch (Exception | LinkageError ignored) {
                fail("NATIVE_MEDIA_UNAVAILABLE");
            }
        });
    }

    /**
     * Drops the task if closed, both when posting and when it runs, so nothing runs after close;
     * runtime and linkage errors turn into a NATIVE_MEDIA_ERROR failure, and submissions after
     * worker shutdown are ignored.
     */
    private void execute(Runnable action) {
        if (closed.get()) return;
        try {
            worker.execute(() -> {
                if (closed.get()) return;
                try {
                    action.run();
                } catch (RuntimeException | LinkageError ignored) {
                    fail("NATIVE_MEDIA_ERROR");
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Posts listener calls to the caller-supplied executor, never from the routing thread
     * directly, and drops them if the bridge closes before they run.
     */
    private void notifySafe(Runnable action) {
        if (closed.get()) return;
        callbacks.execute(() -> {
            if (!closed.get()) action.run();
        });
    }

    private void fail(String code) {
        notifySafe(() -> listener.failed(code));
    }

    // Maps a local elapsed-realtime deadline onto the clock given to the bridge via setServerClock.
    private long lease(long deadline) {
        // Example: base 5_000 and deadline 65_000 give 65_000 + 1_000_000 - 5_000 = 1_060_000.
        return deadline + 1_000_000 - base;
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Builds a JSON array of {urls, username, credential} objects, leaving out empty credentials;
     * the string also serves as the signature that updateIce compares to detect a change.
     */
    private static String ice(List<PeerConnection.IceServer> ice) throws org.json.JSONException {
        org.json.JSONArray values = new org.json.JSONArray();
        for (PeerConnection.IceServer server : ice) {
            org.json.JSONObject item = new org.json.JSONObject().put("urls", new org.json.JSONArray(server.urls));
            if (!server.username.isEmpty()) item.put("username", server.username);
            if (!server.password.isEmpty()) item.put("credential", server.password);
            values.put(item);
        }
        return values.toString();
    }

    /**
     * No-op for the current source; otherwise resets the network progress counters so the stall
     * check in inspect starts fresh from the new source's link.
     */
    private void selectSource(String source) throws Exception {
        if (source.equals(playbackSource)) return;
        bridge.groupSource(source);
        playbackSource = source;
        networkPackets = 0;
        networkProgressAt = 0;
    }

    /**
     * Decides what to do with the playback source when a plan arrives: nothing if source and
     * binding are unchanged, reuse a retiring SFU link, start a handoff with the old source as
     * backup, or switch directly.
     */
    private void planSource(GroupHybridPlan previous, GroupHybridPlan current) throws Exception {
        if (previous != null && previous.source.equals(current.source)
                && previous.binding(previous.source).equals(current.binding(current.source))) return;
        // Going back to the SFU while it is still the retiring backup: if its link is installed
        // and got a packet in the last 2.2 s, rebind and play it again and end the handoff.
        if ("sfu".equals(current.source) && "sfu".equals(retiring) && now() < retireAt) {
            Link candidate = links.get("sfu");
            if (candidate != null && candidate.installed && candidate.packetAt >= 0
                    && now() - candidate.packetAt < 2_200) {
                candidate.binding = current.binding("sfu");
                selectSource("sfu");
                retiring = "";
                return;
            }
        }
        String oldSource = playbackSource;
        // A backup that is already retiring keeps its earlier retireAt; otherwise the old plan's
        // deadline limits it, and 0 with no previous plan means no backup.
        long expiry = oldSource.equals(retiring) ? retireAt
                : previous == null ? 0 : previous.deadline;
        Link backup = links.get(oldSource);
        retiring = "";
        // Keep the old source as a backup while the handoff to the new source is sampled.
        if (backup != null && !oldSource.equals(current.source) && !current.children.containsKey(oldSource)
                && expiry > now()) {
            retiring = oldSource;
            // The backup lives at most 40 s. Example: now 100_000 and expiry 200_000 give retireAt
            // 140_000, while expiry 120_000 gives 120_000. Playback stays on the old source until
            // advanceHandoff switches it.
            retireAt = Math.min(now() + 40_000, expiry);
            handoff.begin(backup.packets, backup.packetAt, now());
            return;
        }
        selectSource(current.source);
    }

    /**
     * Applies a plan on the routing thread: source handoff first, then the monitor lease, then
     * pruning and renewal of peer links; any bridge error reports HYBRID_AUTH_EXPIRED.
     */
    void plan(GroupHybridPlan newPlan) {
        execute(() -> {
            GroupHybridPlan old = plan;
            plan = newPlan;
            try {
                planSource(old, newPlan);
                renewMonitor(newPlan.deadline);
                for (String uid : new ArrayList<>(links.keySet())) {
                    Link link = links.get(uid);
                    if (!newPlan.peers().contains(uid) || !link.binding.equals(newPlan.binding(uid))) {
                        // The backup is kept despite leaving the plan until retireAt, so the
                        // handoff still has audio to fall back on.
                        if (uid.equals(retiring) && now() < retireAt) continue;
                        links.remove(uid);
                        bridge.closePeer(uid);
                    } else if (link.installed) {
                        // Children of the plan can carry their own lease deadline; other peers use
                        // the plan deadline.
                        long deadline = newPlan.children.containsKey(uid) ? newPlan.children.get(uid).deadline
                                : newPlan.deadline;
                        bridge.renew(uid, link.version, lease(deadline));
                    }
                }
            } catch (Exception ignored) {
                fail("HYBRID_AUTH_EXPIRED");
            }
        });
    }

    void addPeer(String uid, boolean initiate) {
        execute(() -> {
            // Only peers the current plan covers at this moment are accepted, and nothing is
            // accepted before setup finishes.
            if (!initialized || plan == null || !plan.peers().contains(uid) || !plan.current(uid, now())) {
                fail("PEER_SCOPE_REJECTED");
                return;
            }
            Link existing = links.get(uid);
            if (existing != null && existing.binding.equals(plan.binding(uid))) {
                // Same binding means the link is kept; clearing reportedState makes the next state
                // report reach the listener again.
                existing.reportedState = "";
                return;
            }
            if (existing != null) {
                try {
                    // A link with a changed binding is torn down in the bridge before it is
                    // replaced; close errors are ignored so the new link still gets created.
                    bridge.closePeer(uid);
                } catch (Exception ignored) {
                }
            }
            // The version comes from the plan revision and is fixed for the link's life; bridge
            // events with another version are ignored. The link is upstream when its uid is the
            // plan's source.
            Link link = new Link(uid, plan.binding(uid), plan.revisionFor(uid), uid.equals(plan.source));
            links.put(uid, link);
            if (initiate) offer(link, false);
        });
    }

    /**
     * Starts an offer unless one is already in flight for this link; the fresh UUID token (36
     * characters, within the 16–80 signal pattern) ties the later answer to this offer.
     */
    private void offer(Link link, boolean restart) {
        if (link.negotiating) return;
        link.negotiating = true;
        notifySafe(() -> listener.peerState(link.uid, "connecting"));
        link.negotiation = UUID.randomUUID().toString();
        String negotiation = link.negotiation;
        // Read on the routing thread before the hand-off to the pool, because plan must not be
        // read from pool threads.
        long leaseDeadline = lease(plan.deadline);
        jobs.execute(() -> {
            try {
                // A restart on the SFU link closes the peer and makes a new offer, while other
                // links get an ICE-restart offer on the same version.
                boolean replace = restart && link.uid.equals("sfu");
                if (replace) bridge.closePeer(link.uid);
                String sdp = restart && !replace ? bridge.restartOffer(link.uid, link.version, leaseDeadline)
                        : bridge.createOffer(link.uid, link.upstream ? "upstream" : "downstream",
                                leaseDeadline, link.version);
                org.json.JSONObject description = new org.json.JSONObject(sdp);
                execute(() -> {
                    // The result is dropped if the link was replaced, fell out of the plan or
                    // started another negotiation meanwhile.
                    if (!current(link) || !negotiation.equals(link.negotiation)) return;
                    link.negotiating = false;
                    link.installed = true;
                    emit(link, "offer", negotiation, description);
                });
            } catch (Exception | LinkageError ignored) {
                execute(() -> {
                    // negotiating is reset only for a still-current link, so a later offer can
                    // run; stale links are left as they are.
                    if (current(link)) {
                        link.negotiating = false;
                        notifySafe(() -> listener.peerState(link.uid, "failed"));
                    }
                });
            }
        });
    }

    /**
     * True only while the bridge is open, this exact Link object is still in the map, and the plan
     * covers its uid now with an unchanged binding.
     */
    private boolean current(Link link) {
        return !closed.get() && links.get(link.uid) == link && plan != null && plan.current(link.uid, now())
                && link.binding.equals(plan.binding(link.uid));
    }

    /**
     * Handles remote signaling for a peer. The room, epoch, plan scope and negotiation token
     * format are all checked before any state is touched, and a failed check reports
     * STALE_OR_UNAUTHORIZED_SIGNAL.
     */
    void signal(String roomId, String epochId, String uid, String type, String negotiation,
            org.json.JSONObject body) {
        execute(() -> {
            if (!room.equals(roomId) || !epoch.equals(epochId) || plan == null || !plan.current(uid, now())
                    || negotiation == null || !negotiation.matches("[A-Za-z0-9_-]{16,80}")) {
                fail("STALE_OR_UNAUTHORIZED_SIGNAL");
                return;
            }
            Link link = links.get(uid);
            if (link == null) {
                // Only an offer can create a link for an unknown peer; ICE and answers for unknown
                // peers are dropped quietly.
                if (!type.equals("offer")) return;
                link = new Link(uid, plan.binding(uid), plan.revisionFor(uid), uid.equals(plan.source));
                links.put(uid, link);
            }
            Link target = link;
            if (type.equals("ice")) {
                try {
                    // Candidate errors are ignored; one bad candidate doesn't fail the peer.
                    bridge.groupICE(uid, body.toString(), target.version);
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals("answer")) {
                // An answer counts only if it carries the token of the offer this side sent, which
                // drops answers to superseded offers.
                if (!negotiation.equals(target.negotiation)) return;
                try {
                    bridge.acceptAnswer(uid, body.toString(), target.version);
                } catch (Exception ignored) {
                    notifySafe(() -> listener.peerState(uid, "failed"));
                }
                return;
            }
            if (!type.equals("offer")) return;
            // A remote offer takes over the token, so a local offer still in flight loses its
            // result at the token check.
            target.negotiation = negotiation;
            target.negotiating = true;
            long leaseDeadline = lease(plan.deadline);
            jobs.execute(() -> {
                try {
                    // Blocking answer creation runs on the pool with the lease read earlier on the
                    // routing thread.
                    String answer = bridge.groupAnswer(uid, target.upstream ? "upstream" : "downstream",
                            body.toString(), leaseDeadline, target.version);
                    org.json.JSONObject payload = new org.json.JSONObject(answer);
                    execute(() -> {
                        if (!current(target) || !negotiation.equals(target.negotiation)) return;
                        target.negotiating = false;
                        target.installed = true;
                        emit(target, "answer", negotiation, payload);
                    });
                } catch (Exception ignored) {
                    execute(() -> {
                        if (current(target)) {
                            target.negotiating = false;
                            notifySafe(() -> listener.peerState(uid, "failed"));
                        }
                    });
                }
            });
        });
    }

    /**
     * Checks current again so a signal whose link went stale between completion and emission is
     * not sent.
     */
    private void emit(Link link, String type, String negotiation, org.json.JSONObject value) {
        if (current(link)) {
            notifySafe(() -> listener.signal(link.uid, type, negotiation, value));
        }
    }

    /**
     * Sends a state only when it is non-empty and differs from the last one sent; the bridge's
     * "connected" goes out as "transport_connected".
     */
    private void reportState(Link link, String raw) {
        if (raw.isEmpty() || !current(link) || raw.equals(link.reportedState)) return;
        link.reportedState = raw;
        String state = "connected".equals(raw) ? "transport_connected" : raw;
        notifySafe(() -> listener.peerState(link.uid, state));
    }

    /**
     * Bridge observer messages: events for unknown peers, another link version or stale links are
     * dropped, as is malformed JSON.
     */
    private void event(String json) {
        try {
            org.json.JSONObject event = new org.json.JSONObject(json);
            Link link = links.get(event.optString("peer"));
            if (link == null || event.optLong("version") != link.version || !current(link)) return;
            reportState(link, event.optString("state"));
        } catch (org.json.JSONException ignored) {
        }
    }

    void removePeer(String uid) {
        execute(() -> {
            // A peer being retired as backup is not removed before retireAt; releaseBackup or a
            // later plan handles it.
            if (uid.equals(retiring) && now() < retireAt) return;
            links.remove(uid);
            try {
                bridge.closePeer(uid);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The callback gets true only if the bridge accepted the new ICE config. When the servers
     * actually changed under relay policy, the upstream link also starts a restart offer, and the
     * callback does not wait for it.
     */
    void updateIce(List<PeerConnection.IceServer> ice, Consumer<Boolean> callback) {
        execute(() -> {
            boolean accepted = false;
            try {
                String signature = ice(ice);
                boolean changed = !signature.equals(iceSignature);
                bridge.updateICE(signature);
                iceSignature = signature;
                accepted = true;
                if (changed && relayPolicy && plan != null) {
                    Link upstream = links.get(plan.source);
                    if (upstream != null && current(upstream)) offer(upstream, true);
                }
            } catch (Exception ignored) {
            }
            boolean result = accepted;
            notifySafe(() -> callback.accept(result));
        });
    }

    void transport(String mode, Consumer<String> callback) {
        execute(() -> {
            try {
                // The bridge is updated before relayPolicy, so a rejected mode leaves the field
                // unchanged and the callback gets ICE_CONFIGURATION_REJECTED.
                bridge.groupPolicy("relay".equals(mode));
                relayPolicy = "relay".equals(mode);
                Link upstream = plan == null ? null : links.get(plan.source);
                // Every accepted mode change restarts the upstream negotiation so the new policy
                // applies to candidate selection.
                if (upstream != null && current(upstream)) offer(upstream, true);
                notifySafe(() -> callback.accept(""));
            } catch (Exception ignored) {
                notifySafe(() -> callback.accept("ICE_CONFIGURATION_REJECTED"));
            }
        });
    }

    /**
     * Ends a handoff by playing the plan's source; the old source's link is closed only if the
     * plan no longer lists it.
     */
    private void releaseBackup() throws Exception {
        String oldSource = retiring;
        selectSource(plan.source);
        retiring = "";
        if (!plan.peers().contains(oldSource)) {
            links.remove(oldSource);
            bridge.closePeer(oldSource);
        }
    }

    /**
     * Runs one handoff step: it ends once the backup is gone or retireAt has passed, and otherwise
     * the sampler compares packet counts (0 when the new source has no link yet) and picks which
     * source plays.
     */
    private void advanceHandoff(long now) throws Exception {
        if (retiring.isEmpty()) return;
        Link backup = links.get(retiring);
        Link fresh = links.get(plan.source);
        if (backup == null || now >= retireAt) {
            releaseBackup();
            return;
        }
        switch (handoff.sample(fresh == null ? 0 : fresh.packets, backup.packets, now)) {
            case SELECT_CANDIDATE -> selectSource(plan.source);
            case SELECT_BACKUP -> selectSource(retiring);
            case RELEASE_BACKUP -> releaseBackup();
            case RECOVER -> {
                // RECOVER reports the source as failed, except for an SFU source that has no link
                // or no packets yet, which is left to keep connecting.
                if (!"sfu".equals(plan.source) || fresh != null && fresh.packets != 0) {
                    String source = plan.source;
                    notifySafe(() -> listener.peerState(source, "failed"));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Called often by its owner but does work at most every 900 ms; the clock reading is shared by
     * all checks in one pass.
     */
    void inspect() {
        execute(() -> {
            if (!initialized || plan == null) return;
            long now = now();
            if (now - lastSample < 900) return;
            lastSample = now;
            // Past the plan deadline every lease has expired, so the pass stops with
            // HYBRID_AUTH_EXPIRED.
            if (now >= plan.deadline) {
                fail("HYBRID_AUTH_EXPIRED");
                return;
            }
            try {
                renewMonitor(plan.deadline);
            } catch (Exception ignored) {
                fail("LOCAL_AUDIO_DECODER_UNAVAILABLE");
            }
            bridge.checkLeases();
            // Starts an asynchronous stats request; its result updates the monitor counters in a
            // later worker task, so the stall check below sees the previous sample.
            sampleMonitor();
            sampleMonitorQueue();
            for (Link link : new ArrayList<>(links.values())) {
                try {
                    org.json.JSONObject stats = new org.json.JSONObject(bridge.groupStats(link.uid));
                    reportState(link, stats.optString("connection"));
                    long packets = stats.optLong("audio_packets");
                    long lost = stats.optLong("lost");
                    // A missing RTT is reported as 10_000 ms.
                    long rtt = Math.round(stats.optDouble("rtt_ms", 10_000));
                    boolean relay = stats.optBoolean("uses_turn");
                    // packetAt only moves when the count grows, so now - packetAt is the time
                    // since the last new packet and -1 means none yet.
                    if (packets > link.packets) link.packetAt = now;
                    link.packets = packets;
                    notifySafe(() -> {
                        listener.mediaEvidence(link.uid, "audio_inbound-rtp_packetsReceived", packets);
                        listener.mediaEvidence(link.uid, "audio_inbound-rtp_packetsLost", lost);
                        listener.mediaEvidence(link.uid, "network_currentRoundTripTime_ms", rtt);
                        listener.mediaEvidence(link.uid, "selected_relay_pair", relay ? 1 : 0);
                        listener.mediaEvidence(link.uid, "selected_non_relay_pair", relay ? 0 : 1);
                    });
                } catch (Exception ignored) {
                }
            }
            try {
                advanceHandoff(now);
            } catch (Exception ignored) {
                fail("HYBRID_AUTH_EXPIRED");
                return;
            }
            // Stall detection follows the link actually playing, which during a handoff may be the
            // backup.
            Link routed = links.get(playbackSource);
            if (routed != null) {
                networkPackets = routed.packets;
                networkProgressAt = routed.packetAt;
            }
            Link routeOwner = links.get(plan.source);
            String routedUid = plan.source;
            // During a handoff the routed count for the plan source is reported as 0.
            long routedPackets = retiring.isEmpty() && routeOwner != null ? routeOwner.packets : 0;
            notifySafe(() -> listener.mediaEvidence(routedUid, "audio_routed_packets", routedPackets));
            // Network audio is flowing but the local monitor has stalled: rebuild the decoder path.
            long localProgress = Math.max(monitorCreatedAt, monitorProgressAt);
            // Example: now 50_000, networkProgressAt 48_000 (within 2.5 s), monitorProgressAt
            // 44_000 with samples seen (6 s > 3 s) and last rebuild at 39_000 (over 10 s) trigger
            // a rebuild; before any samples the limit is 6 s.
            if (networkPackets > 0 && now - networkProgressAt < 2_500
                    && now - localProgress > (monitorSamples > 0 ? 3_000 : 6_000)
                    && now - monitorRecoverAt > 10_000) {
                try {
                    rebuildMonitor();
                } catch (Exception ignored) {
                    fail("LOCAL_AUDIO_DECODER_UNAVAILABLE");
                }
            }
            // The +1 counts the local monitor connection.
            int peers = links.size() + 1;
            notifySafe(() -> listener.mediaEvidence("group-audio", "engine_peer_count", peers));
        });
    }

    /**
     * This viewer creates no local capture or video, so the fixed publication keys are reported as
     * 0. Only the forward audio sender count comes from the bridge-wide stats (empty uid) and
     * stays 0 if that read fails.
     */
    void inspectPublication(Consumer<java.util.Map<String, Long>> callback) {
        execute(() -> {
            java.util.Map<String, Long> report = new LinkedHashMap<>();
            for (String key : new String[]{"publisher", "beauty_processors", "audio_sources",
                    "audio_tracks", "video_sources", "video_tracks", "camera_capturers",
                    "camera_running", "local_sender_tracks", "forward_video_sender_tracks"}) {
                report.put(key, 0L);
            }
            long forwardAudio = 0;
            try {
                forwardAudio = new org.json.JSONObject(bridge.groupStats("")).optLong("forward_audio_senders");
            } catch (Exception ignored) {
            }
            report.put("forward_sender_tracks", forwardAudio);
            report.put("forward_audio_sender_tracks", forwardAudio);
            notifySafe(() -> callback.accept(Collections.unmodifiableMap(report)));
        });
    }

    /**
     * An empty result means a restart offer was started on the upstream link, not that it
     * succeeded; without a plan or a current upstream link the callback gets NATIVE_MEDIA_ERROR.
     */
    void recover(Consumer<String> callback) {
        execute(() -> {
            Link upstream = plan == null ? null : links.get(plan.source);
            Runnable result;
            if (plan == null) {
                result = () -> callback.accept("NATIVE_MEDIA_ERROR");
            } else if (upstream == null || !current(upstream)) {
                result = () -> callback.accept("NATIVE_MEDIA_ERROR");
            } else {
                offer(upstream, true);
                result = () -> callback.accept("");
            }
            notifySafe(result);
        });
    }

    /**
     * Builds the local recv-only audio connection and pairs it with the bridge's MONITOR peer. It
     * blocks the routing thread for up to about 23 s across the offer, local description,
     * gathering and remote description waits.
     */
    private void openMonitor() throws Exception {
        CompletableFuture<Void> ready = new CompletableFuture<>();
        // No ICE servers: the monitor is local, so gathering finishes with host candidates alone.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.emptyList());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        monitor = rtc.factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                // Keeps the received audio track enabled at full volume; onTrack sends
                // unified-plan tracks through this same path.
                if (!(receiver.track() instanceof AudioTrack)) return;
                AudioTrack audio = (AudioTrack) receiver.track();
                audio.setEnabled(true);
                audio.setVolume(1.0);
                monitorAudio.set(audio);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                if (state == PeerConnection.IceGatheringState.COMPLETE) ready.complete(null);
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                onAddTrack(transceiver.getReceiver(), new MediaStream[0]);
            }

            @Override
            public void onAddStream(MediaStream stream) {}

            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {}

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {}

            @Override
            public void onIceCandidate(IceCandidate candidate) {}

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

            @Override
            public void onRemoveStream(MediaStream stream) {}

            @Override
            public void onDataChannel(org.webrtc.DataChannel channel) {
                channel.close();
            }

            @Override
            public void onRenegotiationNeeded() {}
        });
        if (monitor == null) throw new IllegalStateException();
        monitorCreatedAt = monitorProgressAt = now();
        monitorSamples = monitorPackets = 0;
        // Recording is turned off since the monitor only plays received audio.
        monitor.setAudioRecording(false);
        monitor.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        Promise offer = new Promise();
        monitor.createOffer(offer, new MediaConstraints());
        SessionDescription description = offer.description.get(6, TimeUnit.SECONDS);
        Promise local = new Promise();
        monitor.setLocalDescription(local, description);
        local.set.get(6, TimeUnit.SECONDS);
        try {
            ready.get(5, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException timeout) {
            // If gathering does not finish within 5 s, setup continues as long as the local SDP
            // already holds at least one candidate.
            if (monitor.getLocalDescription() == null || !monitor.getLocalDescription().description.contains("a=candidate:")) throw timeout;
        }
        String sdp = new org.json.JSONObject().put("type", "offer")
                .put("sdp", monitor.getLocalDescription().description).toString();
        org.json.JSONObject answer = new org.json.JSONObject(bridge.answerOffer(MONITOR, "monitor", sdp,
                now() + 1_000_000 - base + 60_000, 1));
        Promise remote = new Promise();
        monitor.setRemoteDescription(remote, new SessionDescription(SessionDescription.Type.ANSWER,
                answer.getString("sdp")));
        remote.set.get(6, TimeUnit.SECONDS);
    }

    /**
     * A failed renewal is taken to mean the bridge lost the monitor peer: it is rebuilt and
     * renewed once more, and a second failure goes to the caller.
     */
    private void renewMonitor(long deadline) throws Exception {
        try {
            bridge.renew(MONITOR, 1, lease(deadline));
        } catch (Exception ignored) {
            rebuildMonitor();
            bridge.renew(MONITOR, 1, lease(deadline));
        }
    }

    /**
     * monitorRecoverAt is set first so a rebuild that throws still holds the next stall-triggered
     * rebuild back by 10 s.
     */
    private void rebuildMonitor() throws Exception {
        monitorRecoverAt = now();
        PeerConnection old = monitor;
        monitor = null;
        monitorAudio.set(null);
        if (old != null) {
            old.close();
            old.dispose();
        }
        bridge.closePeer(MONITOR);
        // Clears the in-flight stats marker so the new connection can be sampled right away; the
        // old callback's result is ignored because monitor no longer matches.
        monitorSamplePending.set(null);
        openMonitor();
        monitorRestarts++;
        notifySafe(() -> {
            listener.mediaEvidence("local-monitor", "audio_inbound-rtp_packetsReceived", 0);
            listener.mediaEvidence("local-monitor", "decoder_restarts", monitorRestarts);
        });
    }

    private void sampleMonitorQueue() {
        try {
            org.json.JSONObject stats = new org.json.JSONObject(bridge.groupStats(MONITOR));
            long output = stats.optLong("output_packets");
            long dropped = stats.optLong("output_dropped");
            long errors = stats.optLong("output_errors");
            notifySafe(() -> {
                listener.mediaEvidence("local-monitor", "queue_output_packets", output);
                listener.mediaEvidence("local-monitor", "queue_dropped_packets", dropped);
                listener.mediaEvidence("local-monitor", "queue_errors", errors);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Missing or non-numeric stats members count as 0.
     */
    private static long numeric(java.util.Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Reads the monitor's inbound audio stats on the WebRTC stats thread and applies them on the
     * routing thread, only while the same connection is still the monitor.
     */
    private void sampleMonitor() {
        PeerConnection sampled = monitor;
        if (sampled == null || !monitorSamplePending.compareAndSet(null, sampled)) return;
        sampled.getStats(report -> {
            try {
                if (closed.get() || monitor != sampled) return;
                long packets = 0;
                long samples = 0;
                long concealed = 0;
                long energy = 0;
                boolean hasDecodedSamples = false;
                boolean hasQualityCounters = false;
                for (RTCStats stats : report.getStatsMap().values()) {
                    if (!"inbound-rtp".equals(stats.getType())) continue;
                    java.util.Map<String, Object> values = stats.getMembers();
                    Object mediaKind = values.containsKey("kind") ? values.get("kind")
                            : values.get("mediaType");
                    // Entries whose kind is missing are counted as audio; only an explicit
                    // non-audio kind is skipped.
                    if (mediaKind != null && !"audio".equals(String.valueOf(mediaKind))) continue;
                    hasDecodedSamples |= values.containsKey("totalSamplesReceived")
                            || values.containsKey("jitterBufferEmittedCount");
                    hasQualityCounters |= values.containsKey("concealedSamples");
                    concealed += numeric(values, "concealedSamples");
                    packets += numeric(values, "packetsReceived");
                    samples += numeric(values, "totalSamplesReceived");
                    // Per entry, jitterBufferEmittedCount is used only where totalSamplesReceived
                    // is absent, so the two are never added together.
                    if (!values.containsKey("totalSamplesReceived")) {
                        samples += numeric(values, "jitterBufferEmittedCount");
                    }
                    Object value = values.get("totalAudioEnergy");
                    if (value instanceof Number) {
                        // Energy is scaled to millionths, e.g. 0.25 becomes 250_000.
                        energy += Math.round(((Number) value).doubleValue() * 1_000_000);
                    }
                }
                boolean decoded = hasDecodedSamples;
                long rawSamples = samples;
                boolean qualityCounters = hasQualityCounters;
                long concealedSamples = concealed;
                long packetCount = packets;
                long energyMicro = energy;
                execute(() -> {
                    if (monitor != sampled) return;
                    // With decoder counters present, genuine samples come from LiveAudioPlayout
                    // (concealed samples, or -1 when that counter is absent); otherwise the packet
                    // count stands in as progress.
                    long effectiveSamples = decoded
                            ? LiveAudioPlayout.genuineSamples(rawSamples,
                                    qualityCounters ? concealedSamples : -1)
                            : packetCount;
                    if (effectiveSamples > monitorSamples) monitorProgressAt = now();
                    monitorPackets = packetCount;
                    monitorSamples = effectiveSamples;
                    long displaySamples = rawSamples;
                    long displayConcealed = concealedSamples;
                    long displayEnergy = energyMicro;
                    notifySafe(() -> {
                        listener.mediaEvidence("local-monitor", "audio_inbound-rtp_packetsReceived", packetCount);
                        listener.mediaEvidence("local-monitor", "audio_decoded_samples",
                                decoded ? displaySamples : -1);
                        listener.mediaEvidence("local-monitor", "audio_genuine_samples", effectiveSamples);
                        listener.mediaEvidence("local-monitor", "audio_energy_micro", displayEnergy);
                        listener.mediaEvidence("local-monitor", "audio_concealed_samples",
                                qualityCounters ? displayConcealed : -1);
                    });
                });
            } finally {
                // Clears the marker only if it still refers to this connection, so it can't clear
                // a marker set for a rebuilt monitor.
                monitorSamplePending.compareAndSet(sampled, null);
            }
        });
    }

    @Override
    public void close() {
        // Only the first close does anything. The bridge observer is detached and the bridge
        // closed on the caller's thread, then the negotiation pool is interrupted.
        if (!closed.compareAndSet(false, true)) return;
        Bridge currentBridge = bridge;
        if (currentBridge != null) {
            currentBridge.setObserver(null);
            currentBridge.close();
        }
        jobs.shutdownNow();
        // Submitted straight to the worker, skipping execute, because execute drops tasks once
        // closed is set. Running on the worker orders the cleanup after queued routing tasks.
        Future<?> cleanup = worker.submit(() -> {
            links.clear();
            PeerConnection current = monitor;
            monitor = null;
            monitorAudio.set(null);
            if (current != null) {
                current.close();
                current.dispose();
            }
        });
        try {
            cleanup.get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            // The worker is shut down even when cleanup times out after 30 s or fails, and the
            // caller gets an IllegalStateException.
            throw new IllegalStateException("Group audio cleanup incomplete", error);
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Per-peer record owned by the routing thread; binding can be rewritten when the SFU is
     * reused, while version and the upstream flag are fixed at creation.
     */
    static final class Link {
        final String uid;
        String binding;
        final long version;
        final boolean upstream;
        String negotiation = "";
        boolean negotiating;
        boolean installed;
        long packets;
        String reportedState = "";
        long packetAt = -1;

        Link(String uid, String binding, long version, boolean upstream) {
            this.uid = uid;
            this.binding = binding;
            this.version = version;
            this.upstream = upstream;
        }
    }

    /**
     * No-op SdpObserver base so Promise only overrides what it needs.
     */
    private static class SdpObserverAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    /**
     * Turns WebRTC SDP callbacks into futures that openMonitor waits on with timeouts; failures
     * complete them exceptionally without the error text.
     */
    private static final class Promise extends SdpObserverAdapter {
        final CompletableFuture<SessionDescription> description = new CompletableFuture<>();
        final CompletableFuture<Void> set = new CompletableFuture<>();

        @Override
        public void onCreateSuccess(SessionDescription value) {
            description.complete(value);
        }

        @Override
        public void onSetSuccess() {
            set.complete(null);
        }

        @Override
        public void onCreateFailure(String error) {
            description.completeExceptionally(new IllegalStateException());
        }

        @Override
        public void onSetFailure(String error) {
            set.completeExceptionally(new IllegalStateException());
        }
    }
}
