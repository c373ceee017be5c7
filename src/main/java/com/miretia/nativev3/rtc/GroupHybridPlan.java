/*
 * Parses and holds one relay plan for a group call. The plan has an upstream source, either sfu or
 * a member uid, with its edge id and revision and a lease deadline on the local clock, plus up to
 * three child members, each with its own edge, revision and lease. parse throws JSONException
 * unless the contract fields, member list, source and every child pass their checks. The lookup
 * methods then answer, per peer uid, which edge and revision to bind and whether its lease is
 * current, using plan-level values for any uid that is not a child.
 */
package com.miretia.nativev3.rtc;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupHybridPlan {
    public static final class Child {
        public final String uid;
        public final String edge;
        public final long revision;
        public final long deadline;

        Child(String uid, String edge, long revision, long deadline) {
            this.uid = uid;
            this.edge = edge;
            this.revision = revision;
            this.deadline = deadline;
        }
    }

    public final String source;
    public final String edge;
    public final long revision;
    public final long deadline;
    public final boolean probeRequired;
    public final Map<String, Child> children;

    private GroupHybridPlan(
            String source,
            String edge,
            long revision,
            long deadline,
            boolean probeRequired,
            Map<String, Child> children
    ) {
        this.source = source;
        this.edge = edge;
        this.revision = revision;
        this.deadline = deadline;
        this.probeRequired = probeRequired;
        // Callers get a read-only view that keeps the payload's child order.
        this.children = Collections.unmodifiableMap(children);
    }

    private static long integer(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // Only Integer or Long count, so 5.0 or "5" throw.
        if (!(value instanceof Long) && !(value instanceof Integer)) {
            throw new JSONException("Integer required");
        }
        return ((Number) value).longValue();
    }

    private static String uid(Object value) throws JSONException {
        // A JSON Double becomes text such as 42.0 and fails. Accepted ids are 1 to 16 digits with
        // no leading zero and at most 9007199254740991, the largest integer a double holds
        // exactly.
        String number = String.valueOf(value);
        if (!number.matches("[1-9][0-9]{0,15}")
                || Long.parseLong(number) > 9_007_199_254_740_991L) {
            throw new JSONException("UID required");
        }
        return number;
    }

    private static String edge(JSONObject object) throws JSONException {
        String value = object.getString("edge_id");
        if (!value.matches("[a-f0-9]{32}")) throw new JSONException("Edge required");
        return value;
    }

    /**
     * Converts a server expiry to the local clock: expires_at 1,000,030,000 with serverNow
     * 1,000,000,000 leaves 30,000, so now 5,000 gives a deadline of 35,000. Expired leases, and
     * leases more than 65,000 ahead, are rejected.
     */
    private static long lease(JSONObject object, long now, long serverNow) throws JSONException {
        long expires = integer(object, "expires_at");
        if (expires <= 0 || expires > 9_007_199_254_740_991L) {
            throw new JSONException("Expiry invalid");
        }
        long remaining = expires - serverNow;
        if (remaining <= 0 || remaining > 65_000) {
            throw new JSONException("Current bounded lease required");
        }
        return now + remaining;
    }

    public static GroupHybridPlan parse(
            JSONObject payload,
            String localUid,
            long now,
            long serverNow
    ) throws JSONException {
        JSONObject hybrid = payload.getJSONObject("hybrid");
        if (!"miretia-group-hybrid-av-v1".equals(hybrid.getString("protocol"))
                || integer(hybrid, "max_children") != 3
                || integer(hybrid, "max_depth") != 12
                || !hybrid.getBoolean("official_fallback")) {
            throw new JSONException("Hybrid contract required");
        }
        Set<String> members = new HashSet<>();
        JSONArray memberArray = payload.getJSONArray("members");
        for (int index = 0; index < memberArray.length(); index++) {
            String member = uid(memberArray.getJSONObject(index).get("uid"));
            if (!members.add(member)) throw new JSONException("Duplicate member");
        }
        String owner = uid(payload.get("owner_uid"));
        // localUid is compared as given, so it must already be in canonical decimal form to match.
        if (!members.contains(localUid) || !members.contains(owner)
                || localUid.equals(owner)) {
            throw new JSONException("Current viewer required");
        }
        String source = String.valueOf(hybrid.get("source_uid"));
        // The literal sfu skips the member checks; any other source must be a member other than
        // the local uid and the owner.
        if (!source.equals("sfu")) {
            source = uid(source);
            if (!members.contains(source) || source.equals(localUid)
                    || source.equals(owner)) {
                throw new JSONException("Original room upstream required");
            }
        }
        long planRevision = integer(hybrid, "revision");
        if (planRevision <= 0) throw new JSONException("Revision required");
        Map<String, Child> children = new LinkedHashMap<>();
        JSONArray array = hybrid.getJSONArray("children");
        // At most three children are allowed, each a distinct member other than the local uid, the
        // owner and the source, with a positive revision.
        if (array.length() > 3) throw new JSONException("Fanout exceeded");
        for (int index = 0; index < array.length(); index++) {
            JSONObject child = array.getJSONObject(index);
            String uid = uid(child.get("uid"));
            long childRevision = integer(child, "revision");
            if (childRevision <= 0 || uid.equals(localUid) || uid.equals(owner)
                    || uid.equals(source) || !members.contains(uid)
                    || children.containsKey(uid)) {
                throw new JSONException("Child scope invalid");
            }
            children.put(uid, new Child(
                    uid,
                    edge(child),
                    childRevision,
                    lease(child, now, serverNow)
            ));
        }
        return new GroupHybridPlan(source, edge(hybrid), planRevision,
                lease(hybrid, now, serverNow), hybrid.optBoolean("probe_required"),
                children);
    }

    public Set<String> peers() {
        Set<String> peers = new HashSet<>(children.keySet());
        // When the source is sfu, that literal sits in the set alongside the child uids.
        peers.add(source);
        return peers;
    }

    public String binding(String uid) {
        Child child = children.get(uid);
        // Any uid that is not a child, including unknown ones, gets the plan's edge:revision.
        return child == null ? edge + ":" + revision
                : child.edge + ":" + child.revision;
    }

    public String edgeFor(String uid) {
        Child child = children.get(uid);
        return child == null ? edge : child.edge;
    }

    public long revisionFor(String uid) {
        Child child = children.get(uid);
        return child == null ? revision : child.revision;
    }

    public boolean current(String uid, long now) {
        Child child = children.get(uid);
        if (child != null) return child.deadline > now;
        // A non-child counts only if it is the source and the plan lease is unexpired. A deadline
        // equal to now already counts as expired.
        return source.equals(uid) && deadline > now;
    }
}
