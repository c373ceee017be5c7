/*
 * Immutable snapshot of one karaoke room listing. It is built from a server JSON object by from(),
 * which validates ids, scope and text lengths and returns null for any entry that fails. The
 * display helpers derive the visible label, a caption showing occupancy or listener count, and
 * whether the room is full. sameDisplay compares only what those helpers and the cover show; group
 * id, owner uid and position are left out.
 */
package com.miretia.nativev3.ui;

import org.json.JSONObject;

final class KtvRoomCard {
    final long group;
    final String groupName;
    /**
     * roomId and epoch are always 32 lowercase hex characters once from() accepts the card.
     */
    final String roomId;
    final String epoch;
    final String title;
    final String trackId;
    final String ownerUid;
    final String scope;
    final String ownerName;
    final long positionMs;
    /**
     * -1 means the count is unknown, and caption then names the room type instead.
     */
    final long listenerCount;
    final boolean video;
    final boolean playing;
    final boolean duet;
    /**
     * A capacity of 0 or less means no seat limit: full() is false and caption shows listeners
     * instead.
     */
    final int capacity;
    final int online;
    final String cover;

    private KtvRoomCard(
            long group,
            String groupName,
            String roomId,
            String epoch,
            String title,
            String trackId,
            String ownerUid,
            String scope,
            String ownerName,
            long positionMs,
            long listenerCount,
            boolean video,
            boolean playing,
            boolean duet,
            int capacity,
            int online,
            String cover) {
        this.group = group;
        this.groupName = groupName;
        this.roomId = roomId;
        this.epoch = epoch;
        this.title = title;
        this.trackId = trackId;
        this.ownerUid = ownerUid;
        this.scope = scope;
        this.ownerName = ownerName;
        this.positionMs = positionMs;
        this.listenerCount = listenerCount;
        this.video = video;
        this.playing = playing;
        this.duet = duet;
        this.capacity = capacity;
        this.online = online;
        this.cover = cover;
    }

    static KtvRoomCard from(JSONObject json) {
        if (json == null) return null;
        long group = json.optLong("group_id");
        String groupName = json.optString("group_name", "").trim();
        String roomId = json.optString("room_id", "");
        String epoch = json.optString("epoch", "");
        String title = json.optString("title", "").trim();
        String trackId = json.optString("track_id", "");
        String ownerUid = json.optString("owner_uid", "");
        // A missing scope is treated as a group room.
        String scope = json.optString("scope", "group");
        String ownerName = json.optString("owner_name", "").trim();
        boolean independent = "independent".equals(scope);
        // Only two scopes pass. "group" needs a group id in 1..Integer.MAX_VALUE and a non-empty
        // group name; "independent" needs group id 0 and a non-empty title. Names and the title
        // are capped at 128 characters. The owner uid must be 1 to 19 digits with no leading zero,
        // room and epoch ids must be 32 lowercase hex, and the track id must be empty or 1 to 64
        // of [A-Za-z0-9_-]. && binds tighter than ||, so each scope's clause groups as written.
        if (!independent
                && (!"group".equals(scope)
                || group <= 0 || group > Integer.MAX_VALUE
                || groupName.isEmpty())
                || independent && (group != 0 || title.isEmpty())
                || groupName.length() > 128
                || ownerName.length() > 128
                || title.length() > 128
                || !ownerUid.matches("[1-9][0-9]{0,18}")
                || !roomId.matches("[a-f0-9]{32}")
                || !epoch.matches("[a-f0-9]{32}")
                || (!trackId.isEmpty()
                && !trackId.matches("[A-Za-z0-9_-]{1,64}"))) {
            return null;
        }
        // Position is clamped to 0..3,600,000 ms, which is one hour.
        long positionMs = Math.max(0, Math.min(3_600_000,
                json.optLong("position_ms")));
        return new KtvRoomCard(
                group,
                groupName,
                roomId,
                epoch,
                title,
                trackId,
                ownerUid,
                scope,
                ownerName,
                positionMs,
                Math.max(-1, json.optLong("listener_count", -1)),
                json.optBoolean("video"),
                json.optBoolean("playing"),
                json.optBoolean("duet"),
                json.optInt("room_capacity"),
                json.optInt("online_count"),
                json.optString("room_cover"));
    }

    String label() {
        // Independent rooms always have a title; group rooms fall back to the group name when the
        // title is empty.
        return title.isEmpty() ? groupName : title;
    }

    boolean independent() {
        return "independent".equals(scope);
    }

    boolean full() {
        return capacity > 0 && online >= capacity;
    }

    boolean sameDisplay(KtvRoomCard other) {
        return roomId.equals(other.roomId)
                && epoch.equals(other.epoch)
                && trackId.equals(other.trackId)
                && label().equals(other.label())
                && caption().equals(other.caption())
                && cover.equals(other.cover)
                && capacity == other.capacity
                && full() == other.full();
    }

    String caption() {
        if (capacity > 0) {
            // Rooms with a capacity show occupancy and state, with duet taking priority over
            // playing. For example, online 3, capacity 8, playing and not duet gives "3 / 8 人 ·
            // 正在唱".
            return online + " / " + capacity + " 人 · "
                    + (duet ? "正在合唱" : playing ? "正在唱" : "候场音乐");
        }
        // Without a capacity, a count of -1 on a video room gives "视频歌房" and a count of 12 gives
        // "12 人在听". Either is prefixed with the owner's name when one exists.
        String audience = listenerCount < 0
                ? video ? "视频歌房" : "语音歌房"
                : listenerCount + " 人在听";
        return ownerName.isEmpty() ? audience : ownerName + " · " + audience;
    }
}
