/*
 * Parses and checks a server-issued forwarding plan for a live room, then answers per-peer
 * questions from it. parse throws on any break of the fixed relay contract. It also moves each
 * edge's server expiry onto the caller's clock and never lets a reissued edge outlive its earlier
 * deadline. The lookups use only edges whose deadline is after now, while nextDeadline does not
 * filter. In video-only plans the owner also pairs with each downstream over a link labelled
 * origin_audio.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Server-issued, bounded forwarding topology for a live room. */
public final class RtcRelayPlan {
    public static final class Edge {
        public final String id;
        public final String origin;
        public final String up;
        public final String down;
        /**
         * Measured on the localNow clock passed to parse, not on server time.
         */
        public final long deadline;
        public final long revision;

        Edge(String id, String origin, String up, String down, long deadline, long revision) {
            this.id = id;
            this.origin = origin;
            this.up = up;
            this.down = down;
            this.deadline = deadline;
            this.revision = revision;
        }
    }

    public final String owner;
    public final long revision;
    public final boolean supported;
    public final boolean enabled;
    public final boolean videoOnly;
    public final String self;
    public final List<Edge> edges;

    private RtcRelayPlan(String owner, String self, long revision, boolean supported,
                         boolean enabled, boolean videoOnly, List<Edge> edges) {
        this.videoOnly = videoOnly;
        this.owner = owner;
        this.self = self;
        this.revision = revision;
        this.supported = supported;
        this.enabled = enabled;
        this.edges = Collections.unmodifiableList(edges);
    }

    private static long integer(org.json.JSONObject object, String name)
            throws org.json.JSONException {
        Object value = object.get(name);
        // Only integral JSON numbers pass, so a string such as "7" or a decimal value throws
        // instead of being coerced.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new org.json.JSONException("Integer required");
        }
        return ((Number) value).longValue();
    }

    private static String uid(org.json.JSONObject object, String name)
            throws org.json.JSONException {
        long value = integer(object, name);
        if (value <= 0L) throw new org.json.JSONException("UID invalid");
        return Long.toString(value);
    }

    public static RtcRelayPlan parse(org.json.JSONObject payload, String self, long localNow,
                              RtcRelayPlan previous)
            throws org.json.JSONException {
        // String.valueOf accepts a JSON number or a string, as long as it is 1 to 19 digits with
        // no leading zero.
        String owner = String.valueOf(payload.get("owner_uid"));
        if (!owner.matches("[1-9][0-9]{0,18}")) {
            throw new org.json.JSONException("Owner invalid");
        }
        long revision = integer(payload, "revision");
        org.json.JSONObject relay = payload.optJSONObject("relay");
        if (relay == null) {
            // With no relay object the plan is unsupported and disabled with no edges, though
            // owner and revision are still checked.
            return new RtcRelayPlan(owner, self, revision, false, false, false, new ArrayList<>());
        }
        // The relay must be in live mode and name one of the two protocols. It must declare fanout
        // 2, two hops and a 300_000 ms TTL, and carry enabled as a JSON boolean.
        if (!"live".equals(payload.getString("mode"))
                || !java.util.Arrays.asList("miretia-live-forward-v1",
                    "miretia-live-video-forward-v2").contains(relay.getString("protocol"))
                || integer(relay, "max_fanout") != 2L
                || integer(relay, "max_hops") != 2L || integer(relay, "ttl_ms") != 300_000L
                || !(relay.get("enabled") instanceof Boolean)) {
            throw new org.json.JSONException("Relay contract invalid");
        }
        boolean videoOnly = relay.getString("protocol").equals("miretia-live-video-forward-v2");
        boolean supported = videoOnly;
        org.json.JSONArray protocols = relay.optJSONArray("supported_protocols");
        if (protocols != null) for (int i = 0; i < protocols.length(); ++i) {
            if ("miretia-live-video-forward-v2".equals(protocols.optString(i))) supported = true;
        }
        Set<String> members = new HashSet<>();
        org.json.JSONArray rawMembers = payload.getJSONArray("members");
        for (int i = 0; i < rawMembers.length(); ++i) {
            String uid = String.valueOf(rawMembers.getJSONObject(i).get("uid"));
            if (!uid.matches("[1-9][0-9]{0,18}") || !members.add(uid)) {
                throw new org.json.JSONException("Member invalid");
            }
        }
        if (!members.contains(owner) || !members.contains(self)) {
            throw new org.json.JSONException("Current member required");
        }
        Set<String> capable = new HashSet<>();
        org.json.JSONArray rawCapable = relay.getJSONArray("capable_uids");
        for (int i = 0; i < rawCapable.length(); ++i) {
            Object value = rawCapable.get(i);
            // Capable UIDs must be JSON integers rather than strings, each one a member and listed
            // once.
            if (!(value instanceof Integer) && !(value instanceof Long)
                    || !members.contains(value.toString()) || !capable.add(value.toString())) {
                throw new org.json.JSONException("Capability invalid");
            }
        }
        long serverNow = integer(relay, "server_time");
        if (serverNow <= 0L) throw new org.json.JSONException("Server clock required");
        Map<String, Long> consents = new HashMap<>();
        org.json.JSONArray rawConsents = relay.getJSONArray("consents");
        for (int i = 0; i < rawConsents.length(); ++i) {
            org.json.JSONObject consent = rawConsents.getJSONObject(i);
            String uid = uid(consent, "uid");
            long expires = integer(consent, "expires_at");
            // Each consent belongs to a capable non-owner member, appears once, and expires after
            // serverNow but no more than 300_000 ms later.
            if (!members.contains(uid) || uid.equals(owner) || !capable.contains(uid)
                    || expires <= serverNow || expires - serverNow > 300_000L
                    || consents.put(uid, expires) != null) {
                throw new org.json.JSONException("Consent invalid");
            }
        }
        List<Edge> edges = new ArrayList<>();
        Set<String> edgeIds = new HashSet<>();
        Set<String> receivers = new HashSet<>();
        Set<String> senders = new HashSet<>();
        Map<String, Integer> hops = new HashMap<>();
        org.json.JSONArray rawEdges = relay.getJSONArray("edges");
        // Each receiver takes one edge and the owner takes none, so more edges than non-owner
        // members cannot all be valid.
        if (rawEdges.length() > members.size() - 1) {
            throw new org.json.JSONException("More relay edges than non-owner members");
        }
        boolean enabled = relay.getBoolean("enabled");
        for (int i = 0; i < rawEdges.length(); ++i) {
            org.json.JSONObject object = rawEdges.getJSONObject(i);
            String id = object.getString("edge_id");
            String origin = uid(object, "origin_uid");
            String up = uid(object, "upstream_uid");
            String down = uid(object, "downstream_uid");
            long expires = integer(object, "expires_at");
            long edgeRevision = integer(object, "revision");
            if (!videoOnly && (up.equals(self) || down.equals(self))) {
                throw new org.json.JSONException("Legacy audio forwarding is not accepted");
            }
            // Any edge throws while enabled is false. Otherwise the id must be unique lowercase
            // hex and the origin the owner, and up and down must differ, exclude the owner and be
            // capable. The upstream's consent must cover the expiry, the revision must fall in
            // 1..plan revision, and hop must be 2. receivers.add allows one upstream per
            // downstream, and merge allows two downstreams per upstream: a third edge from the
            // same up counts 3 and throws.
            if (!enabled || !id.matches("[a-f0-9]{32}") || !edgeIds.add(id)
                    || !origin.equals(owner) || up.equals(down) || up.equals(owner)
                    || down.equals(owner) || !members.contains(up) || !members.contains(down)
                    || !capable.contains(owner) || !capable.contains(up)
                    || !capable.contains(down) || !consents.containsKey(up)
                    || expires > consents.get(up) || expires <= serverNow
                    || expires - serverNow > 300_000L || edgeRevision <= 0L
                    || edgeRevision > revision
                    || integer(object, "hop") != 2L || !receivers.add(down)
                    || hops.merge(up, 1, Integer::sum) > 2) {
                throw new org.json.JSONException("Edge scope invalid");
            }
            senders.add(up);
            // Remaining server time moves to the local clock: serverNow 1_000_000, expiry
            // 1_200_000 and localNow 50_000 give 250_000.
            long localDeadline = localNow + (expires - serverNow);
            // For the same owner and self, an earlier deadline for this edge id wins, so a
            // previous 240_000 stays 240_000.
            if (previous != null && previous.owner.equals(owner)
                    && previous.self.equals(self)) {
                for (Edge old : previous.edges) if (old.id.equals(id)) {
                    localDeadline = Math.min(localDeadline, old.deadline);
                }
            }
            edges.add(new Edge(id, origin, up, down, localDeadline, edgeRevision));
        }
        // A member that both forwards and receives would chain past two hops: edges A to B and B
        // to C put B in both sets and throw.
        if (!Collections.disjoint(senders, receivers)) {
            throw new org.json.JSONException("Two hops exceeded");
        }
        return new RtcRelayPlan(owner, self, revision, supported, enabled, videoOnly, edges);
    }

    public String source(long now) {
        // Downstreams are unique, so at most one edge names self as down, and its upstream feeds
        // self while live; otherwise the owner does.
        for (Edge edge : edges) if (edge.down.equals(self) && edge.deadline > now) return edge.up;
        return owner;
    }

    public Set<String> peers(Set<String> activeMembers, long now) {
        Set<String> peers = new HashSet<>();
        // The owner pairs with every other active member. Legacy plans drop downstreams of live
        // edges, while video-only plans keep them for the audio link.
        if (self.equals(owner)) {
            peers.addAll(activeMembers);
            peers.remove(self);
            for (Edge edge : edges) {
                if (!(edge.deadline > now) || videoOnly) continue;
                peers.remove(edge.down);
            }
        } else {
            // A non-owner ignores activeMembers and pairs with its source, with the owner in
            // video-only plans, and with downstreams it feeds over live edges.
            peers.add(source(now));
            if (videoOnly) peers.add(owner);
            for (Edge edge : edges) if (edge.up.equals(self) && edge.deadline > now) {
                peers.add(edge.down);
            }
        }
        return peers;
    }

    public Edge edge(String peerUid, long now) {
        // && binds tighter than ||, so videoOnly gates only the owner-to-downstream pairing, and
        // the last two clauses match self and the peer as the edge's ends in either direction.
        for (Edge edge : edges) if (edge.deadline > now && (
                videoOnly && ((self.equals(owner) && peerUid.equals(edge.down))
                    || (peerUid.equals(owner) && self.equals(edge.down)))
                || edge.up.equals(self) && edge.down.equals(peerUid)
                || edge.down.equals(self) && edge.up.equals(peerUid))) return edge;
        return null;
    }

    public boolean audioOnly(String peerUid, long now) {
        // Edges never start or end at the owner, so a match that involves the owner can only come
        // from the video-only pairing.
        return edge(peerUid, now) != null && videoOnly && (self.equals(owner) || peerUid.equals(owner));
    }

    public boolean videoRelay(String peerUid, long now) {
        return edge(peerUid, now) != null && !audioOnly(peerUid, now);
    }

    public String channel(String peerUid, long now) {
        return audioOnly(peerUid, now) ? "origin_audio" : "video";
    }

    public boolean sending(String peerUid, long now) {
        Edge edge = edge(peerUid, now);
        return edge != null && edge.up.equals(self);
    }

    public String binding(String peerUid, long now) {
        Edge edge = edge(peerUid, now);
        if (edge == null) return "direct";
        return audioOnly(peerUid, now)
                ? "origin_audio:" + owner + ":" + edge.down : edge.id + ":video";
    }

    public long nextDeadline() {
        long best = Long.MAX_VALUE;
        // Expired edges still count, and with none the result is Long.MAX_VALUE; the owner of a
        // video-only plan watches every edge.
        for (Edge edge : edges) if (edge.up.equals(self) || edge.down.equals(self)
                || videoOnly && self.equals(owner)) best = Math.min(best, edge.deadline);
        return best;
    }
}
