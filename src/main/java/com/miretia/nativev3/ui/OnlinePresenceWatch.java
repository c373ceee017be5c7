/*
 * Keeps one shared cache of online users per NativeRuntime and sends its snapshots to every open
 * OnlinePresenceWatch. The first watch to register attaches IM push and connection-state observers
 * and schedules a load. A load walks the directory page by page by cursor, keeps only online
 * items, and swaps them into the cache once the last page arrives. Each emit prunes expired items,
 * builds a uid-to-expiry map and re-arms a timer for the next expiry. A generation counter and an
 * owner key of uid and session generation make late page replies from an older load, an older
 * session or a fully closed hub drop out.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.rtc.OnlineDirectoryClient;
import com.miretia.nativev3.rtc.OnlineDirectoryContract;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class OnlinePresenceWatch implements AutoCloseable {
    private static final Map<NativeRuntime, Hub> HUBS = new WeakHashMap<>();
    private final Hub hub;
    private final BooleanSupplier current;
    private final Consumer<Map<String, Long>> changed;
    private boolean closed;
    OnlinePresenceWatch(MainActivity activity, BooleanSupplier current,
                        Consumer<Map<String, Long>> changed) {
        this.current = current;
        this.changed = changed;
        hub = hub(activity);
        // add emits the cached snapshot to all listeners at once, so changed may already run
        // before this constructor returns.
        hub.add(this);
    }
    private static Hub hub(MainActivity activity) {
        NativeRuntime runtime = activity.runtime();
        Hub value = HUBS.get(runtime);
        if (value == null) {
            value = new Hub(activity);
            HUBS.put(runtime, value);
        }
        return value;
    }
    /**
     * Reads the cache without pruning it or registering, so it works with no watch open; expired
     * items are only left out of the returned copy.
     */
    static List<OnlineDirectoryContract.Item> items(MainActivity activity) {
        return hub(activity).items();
    }
    private void emit(Map<String, Long> values) {
        // Snapshots are dropped, not queued, while the watch is closed or current reports false;
        // the next emit delivers a full snapshot again.
        if (closed || !current.getAsBoolean()) return;
        changed.accept(values);
    }
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        hub.remove(this);
    }
    private static final class Hub {
        private static final long MIN_REFRESH_MS = 4_000L;
        final NativeRuntime runtime;
        final OnlineDirectoryClient directory;
        final Handler timer = new Handler(Looper.getMainLooper());
        final Set<OnlinePresenceWatch> listeners = new HashSet<>();
        final Map<String, OnlineDirectoryContract.Item> entries = new LinkedHashMap<>();
        /**
         * entries is the published cache; incoming collects the load in progress and replaces
         * entries only after the final page, so a half-read directory is never emitted.
         */
        final Map<String, OnlineDirectoryContract.Item> incoming = new LinkedHashMap<>();
        /**
         * Cursors already requested in the current load, so a server that repeats a cursor cannot
         * make the load loop.
         */
        final Set<String> cursors = new HashSet<>();
        String owner = "", revision = "";
        /**
         * generation changes on each load start, owner change and last-listener removal, and page
         * replies carrying an older value are ignored; failures counts consecutive failed loads,
         * capped at 4.
         */
        int generation, failures;
        boolean loading, revisionPending;
        long scheduledAt, lastStarted;
        final Runnable later = () -> {
            scheduledAt = 0;
            refresh();
        };
        final Runnable expiry = this::emit;
        final NewImSocket.PushObserver push = (seq, message) -> {
            if (!"presence_revision".equals(message.optString("type"))) return;
            String next = message.optString("revision");
            // A new revision marks the cache stale even while a load runs: schedule returns early
            // then, and the load's completion checks revisionPending.
            if (next.equals(revision)) return;
            revision = next;
            revisionPending = true;
            schedule(350);
        };
        final Consumer<String> state = value -> {
            if ("ready".equals(value)) schedule(250);
        };
        Hub(MainActivity activity) {
            runtime = activity.runtime();
            directory = new OnlineDirectoryClient(runtime.sessions, runtime.api.socketClient(),
                    timer::post);
        }
        void add(OnlinePresenceWatch watch) {
            syncOwner();
            boolean first = listeners.isEmpty();
            listeners.add(watch);
            if (first) {
                runtime.im.addPushObserver(push);
                runtime.im.addStateObserver(state);
            }
            emit();
            // With nothing cached the first watch gets an immediate load; with a cache kept from
            // earlier listeners it has already been shown, so the load waits a second.
            if (first && entries.isEmpty()) schedule(0);
            else if (first) schedule(1_000);
        }
        void remove(OnlinePresenceWatch watch) {
            listeners.remove(watch);
            if (!listeners.isEmpty()) return;
            runtime.im.removePushObserver(push);
            runtime.im.removeStateObserver(state);
            // Drops pending refresh and expiry callbacks; with generation bumped and loading
            // reset, any page still in flight is discarded, while entries stay cached for the next
            // add.
            timer.removeCallbacksAndMessages(null);
            scheduledAt = 0;
            generation++;
            loading = false;
        }
        List<OnlineDirectoryContract.Item> items() {
            syncOwner();
            List<OnlineDirectoryContract.Item> values = new ArrayList<>();
            long now = SystemClock.elapsedRealtime();
            for (OnlineDirectoryContract.Item item : entries.values()) {
                if (item.receivedAt + item.validFor > now) values.add(item);
            }
            return values;
        }
        void syncOwner() {
            SessionManager.Capture capture = runtime.sessions.capture();
            String value = capture == null ? "" : capture.stamp.uid + ":" + capture.stamp.generation;
            if (value.equals(owner)) return;
            owner = value;
            entries.clear();
            incoming.clear();
            revision = "";
            generation++;
            loading = false;
            revisionPending = false;
            lastStarted = 0;
        }
        void schedule(long delay) {
            if (listeners.isEmpty() || loading) return;
            long now = SystemClock.elapsedRealtime();
            // Example: lastStarted 10,000, now 11,000, delay 350 gives max(11,350, 14,000) =
            // 14,000, so the timer fires 3,000 ms later.
            long target = Math.max(now + delay, lastStarted + MIN_REFRESH_MS);
            // An earlier or equal pending target wins, so a new request can only move the next
            // load sooner.
            if (scheduledAt != 0 && scheduledAt <= target) return;
            timer.removeCallbacks(later);
            scheduledAt = target;
            timer.postDelayed(later, target - now);
        }
        void refresh() {
            if (listeners.isEmpty() || loading) return;
            SessionManager.Capture capture = runtime.sessions.capture();
            // Without a session the cache is emptied and nothing is scheduled here; a later ready
            // state or revision push schedules the next load.
            if (capture == null) {
                entries.clear();
                emit();
                return;
            }
            String ownerKey = capture.stamp.uid + ":" + capture.stamp.generation;
            if (!ownerKey.equals(owner)) {
                owner = ownerKey;
                entries.clear();
                revision = "";
            }
            loading = true;
            lastStarted = SystemClock.elapsedRealtime();
            int requestGeneration = ++generation;
            revisionPending = false;
            incoming.clear();
            cursors.clear();
            read("", requestGeneration, ownerKey);
        }
        void read(String cursor, int requestGeneration, String requestOwner) {
            // Stops on a stale generation, no listeners, or a cursor already requested in this
            // load.
            if (requestGeneration != generation || listeners.isEmpty() || !cursors.add(cursor)) return;
            directory.load(cursor, (page, error) -> {
                if (requestGeneration != generation || listeners.isEmpty()
                        || !owner.equals(requestOwner)) return;
                if (page == null) {
                    loading = false;
                    failures = Math.min(4, failures + 1);
                    emit();
                    // Backoff doubles per failure: 1 gives 6,000 ms, 2 gives 12,000, 3 gives
                    // 24,000, and 4 would give 48,000 but is capped at 30,000; the cache is left
                    // as it was.
                    schedule(Math.min(30_000L, 3_000L << failures));
                    return;
                }
                for (OnlineDirectoryContract.Item item : page.items) {
                    if (item.online) incoming.put(item.uid, item);
                }
                if (page.hasMore && !page.next.isEmpty() && !cursors.contains(page.next)) {
                    read(page.next, requestGeneration, requestOwner);
                    return;
                }
                // More pages are reported but the cursor is empty or already used: the partial
                // result is not published and a retry is set for 6 s.
                if (page.hasMore) {
                    loading = false;
                    emit();
                    schedule(6_000);
                    return;
                }
                entries.clear();
                entries.putAll(incoming);
                loading = false;
                failures = 0;
                emit();
                if (revisionPending) {
                    schedule(350);
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                long nearest = 90_000L;
                for (OnlineDirectoryContract.Item item : entries.values()) {
                    nearest = Math.min(nearest, item.receivedAt + item.validFor - now);
                }
                // Reloads after two thirds of the time to the nearest expiry, clamped to 1.5–60 s:
                // 30,000 ms gives 20,000, an empty cache keeps 90,000 and gives 60,000, and an
                // already expired item gives 1,500.
                long refresh = Math.max(1_500L, Math.min(60_000L, nearest * 2 / 3));
                schedule(refresh);
            });
        }
        void emit() {
            syncOwner();
            long now = SystemClock.elapsedRealtime();
            entries.values().removeIf(item -> item.receivedAt + item.validFor <= now);
            Map<String, Long> values = new HashMap<>();
            long nearest = Long.MAX_VALUE;
            for (OnlineDirectoryContract.Item item : entries.values()) {
                long until = item.receivedAt + item.validFor;
                values.put(item.uid, until);
                nearest = Math.min(nearest, until);
            }
            Map<String, Long> snapshot = Collections.unmodifiableMap(values);
            // Iterates a copy so a watch that closes itself inside its callback does not change
            // the set being walked.
            for (OnlinePresenceWatch watch : new ArrayList<>(listeners)) watch.emit(snapshot);
            timer.removeCallbacks(expiry);
            if (!listeners.isEmpty() && nearest != Long.MAX_VALUE) {
                // Fires 1 ms past the nearest expiry so that item meets the <= now test; with
                // until 5,000 and now 4,000 the delay is 1,001 ms.
                timer.postDelayed(expiry, Math.max(1, nearest - now + 1));
            }
        }
    }
}
