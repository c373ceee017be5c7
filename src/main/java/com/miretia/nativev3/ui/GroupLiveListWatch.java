/*
 * Keeps a per-group "live now" flag for the group rows a list shows, polling the rtc controller
 * from a main-looper Handler. start() captures the session and posts the first tick; each poll
 * either waits, resets after a session change, or sends a single request, using one batched badge
 * query when supported and otherwise one directory read per group. A group seen live stays flagged
 * for 25 seconds, and nextQuery holds when each group may be asked again. The changed callback
 * runs when any flag appears or disappears or the state is reset, and live() answers from the
 * flags. close() stops the timer, clears state and raises the generation so late replies are
 * dropped.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupLiveListWatch implements AutoCloseable {
    private final NativeRuntime runtime;
    private final Supplier<List<Long>> visible;
    private final BooleanSupplier current;
    private final Runnable changed;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Group id to the elapsedRealtime time of its next allowed query; a missing group is due now.
     */
    private final Map<Long, Long> nextQuery = new HashMap<>();
    /**
     * Group id to the time its live flag expires; presence in this map is what live() reports.
     */
    private final Map<Long, Long> activeUntil = new HashMap<>();
    private final Runnable tick = this::poll;
    private boolean running;
    private boolean inFlight;
    /**
     * Replies keep the value they started with and are ignored once close() has raised it.
     */
    private int generation;
    private SessionManager.Capture owner;

    GroupLiveListWatch(NativeRuntime runtime, Supplier<List<Long>> visible,
                       BooleanSupplier current, Runnable changed) {
        this.runtime = runtime;
        this.visible = visible;
        this.current = current;
        this.changed = changed;
    }

    void start() {
        // Repeated calls while running do nothing.
        if (running) return;
        owner = runtime.sessions.capture();
        running = true;
        timer.post(tick);
    }

    boolean live(long group) {
        return running && runtime.sessions.current(owner)
                && activeUntil.getOrDefault(group, 0L) > SystemClock.elapsedRealtime();
    }

    private void later(long delay) {
        // Removing the pending tick first keeps at most one tick queued, and nothing is queued
        // after close().
        timer.removeCallbacks(tick);
        if (running) timer.postDelayed(tick, delay);
    }

    private void poll() {
        // inFlight allows one request at a time; the reply clears it and schedules the next tick.
        if (!running || inFlight) return;
        // While the host reports it is not current, nothing is queried; the check repeats every
        // 1.5 s.
        if (!current.getAsBoolean()) {
            later(1500L);
            return;
        }
        // After a session switch all flags and schedules are dropped and the listener is told;
        // with no session the watch waits 2 s.
        if (!runtime.sessions.current(owner)) {
            nextQuery.clear();
            activeUntil.clear();
            owner = runtime.sessions.capture();
            changed.run();
            if (owner == null) {
                later(2000L);
                return;
            }
        }
        long now = SystemClock.elapsedRealtime();
        // Expired flags are removed before querying, and the listener runs if any disappeared.
        if (activeUntil.entrySet().removeIf(item -> item.getValue() <= now)) changed.run();
        if (!runtime.rtc.controlReady()) {
            // The control channel is not ready: connect if the rtc layer is verified, then retry
            // in 1.5 s.
            if (runtime.rtc.verified()) runtime.rtc.connect();
            later(1500L);
            return;
        }
        List<Long> rows = visible.get();
        // Schedules of groups no longer visible are forgotten, so such a group is due at once if
        // it returns.
        nextQuery.keySet().retainAll(rows);
        if (runtime.rtc.supportsLiveBadges()) {
            List<Long> batch = new ArrayList<>();
            for (Long item : rows) {
                // Collects up to 16 due groups in the order the list shows them.
                if (batch.size() >= 16) break;
                if (nextQuery.getOrDefault(item, 0L) <= now) batch.add(item);
            }
            if (batch.isEmpty()) {
                later(1250L);
                return;
            }
            inFlight = true;
            int stamp = generation;
            runtime.rtc.liveBadges(batch, (ok, payload, ignored) -> {
                if (!running || generation != stamp) return;
                inFlight = false;
                if (!runtime.sessions.current(owner) || !current.getAsBoolean()) {
                    later(1000L);
                    return;
                }
                // Only a version 1 payload is read; anything else counts as a failed read, which
                // keeps existing flags until they expire.
                JSONArray items = ok && payload != null
                        && payload.optInt("live_badges_version") == 1
                        ? payload.optJSONArray("items") : null;
                long finished = SystemClock.elapsedRealtime();
                boolean changedAny = false;
                for (Long group : batch) {
                    boolean before = activeUntil.containsKey(group);
                    if (items != null) {
                        if (activeRoom(items, group)) {
                            activeUntil.put(group, finished + 25_000L);
                        } else {
                            activeUntil.remove(group);
                        }
                    }
                    // Drops a flag that has already run out, for example after a failed read left
                    // an old expiry in place.
                    if (activeUntil.getOrDefault(group, 0L) <= finished) {
                        activeUntil.remove(group);
                    }
                    // Success waits 9 s and failure 10 s; a batch finishing at 100,000 ms next
                    // queries its groups at 109,000 or 110,000.
                    nextQuery.put(group, finished + (items == null ? 10_000L : 9_000L));
                    changedAny |= before != activeUntil.containsKey(group);
                }
                if (changedAny) changed.run();
                later(1250L);
            });
            return;
        }
        // Without batch support, only the first due group is read per tick, and a 250 ms tick
        // follows to reach the next one.
        for (Long group : rows) {
            if (nextQuery.getOrDefault(group, 0L) > now) continue;
            inFlight = true;
            int stamp = generation;
            runtime.rtc.directory(group, null, (ok, payload, ignored) -> {
                if (!running || generation != stamp) return;
                inFlight = false;
                if (!runtime.sessions.current(owner) || !current.getAsBoolean()) {
                    later(1000L);
                    return;
                }
                long finished = SystemClock.elapsedRealtime();
                boolean before = activeUntil.containsKey(group);
                // The payload must name the same group, or it is treated as a failed read.
                JSONArray items = ok && payload != null
                        && payload.optLong("group_id") == group
                        ? payload.optJSONArray("items") : null;
                if (items != null) {
                    if (activeRoom(items, group)) {
                        activeUntil.put(group, finished + 25_000L);
                    } else {
                        activeUntil.remove(group);
                    }
                }
                if (activeUntil.getOrDefault(group, 0L) <= finished) {
                    activeUntil.remove(group);
                }
                // Failed reads retry sooner; live groups are polled more often than quiet ones.
                long schedule = items == null ? 6_500L : activeUntil.containsKey(group)
                        ? 13_000L : 35_000L;
                // For example a live group finishing at 50,000 ms is due again at 63,000, a quiet
                // one at 85,000.
                nextQuery.put(group, finished + schedule);
                if (before != activeUntil.containsKey(group)) changed.run();
                later(250L);
            });
            return;
        }
        // No visible group is due yet.
        later(1250L);
    }

    /**
     * A group counts as live if any item has its group id, mode live, status active, a non-empty
     * id and an epoch of exactly 32 lowercase hex characters.
     */
    static boolean activeRoom(JSONArray items, long group) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optLong("group_id") == group
                    && "live".equals(item.optString("mode"))
                    && "active".equals(item.optString("status"))
                    && !item.optString("id").isEmpty()
                    && item.optString("epoch").matches("[a-f0-9]{32}")) return true;
        }
        return false;
    }

    @Override
    public void close() {
        running = false;
        inFlight = false;
        generation++;
        timer.removeCallbacksAndMessages(null);
        nextQuery.clear();
        activeUntil.clear();
        owner = null;
    }
}
