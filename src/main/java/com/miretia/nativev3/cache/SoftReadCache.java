/*
 * Serves cached values by string key while refreshing them in the background. read hands over any
 * value within maxAge at once, then decides whether to fetch. Reads that arrive while a fetch is
 * running join it and get its result. The accepted predicate decides whether a result is a value
 * or an error, and a recent error holds back refetching for 10 s. A per-entry revision lets
 * stale() and entry removal cancel the callbacks of fetches already started.
 */
package com.miretia.nativev3.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

public final class SoftReadCache<T> {
    /**
     * start must eventually call result, possibly later on another path; until then the entry
     * stays loading.
     */
    public interface Fetch<T> { void start(Consumer<T> result); }
    /**
     * saved is when value was stored, attempt is when the last fetch began, error is the last
     * rejected result, and revision numbers each fetch.
     */
    private static final class Entry<T> { T value; long saved, attempt, revision; boolean loading, dirty, dirtyAfterRead; T error; final List<Consumer<T>> waiting = new ArrayList<>(); final List<BiConsumer<T, T>> failures = new ArrayList<>(); }
    private final LongSupplier clock;
    private final Predicate<T> accepted;
    private final int capacity;
    private final LinkedHashMap<String, Entry<T>> entries = new LinkedHashMap<>(16, .75f, true);

    public SoftReadCache(LongSupplier clock, Predicate<T> accepted, int capacity) { this.clock = clock; this.accepted = accepted; this.capacity = capacity; }
    public void clear() { entries.clear(); }
    /**
     * Removes least recently accessed entries that are not loading, so the map can stay above
     * capacity while many fetches are running.
     */
    private void trimCompleted() { Iterator<Entry<T>> iterator = entries.values().iterator(); while (entries.size() > capacity && iterator.hasNext()) if (!iterator.next().loading) iterator.remove(); }
    /**
     * Bumping revision makes every in-flight callback return early, and its queued callers are
     * dropped without a result.
     */
    public void stale() { for (Entry<T> entry : entries.values()) { entry.dirty = true; entry.revision++; entry.loading = false; entry.waiting.clear(); entry.failures.clear(); } }
    /**
     * Unlike stale, a running fetch still completes; dirtyAfterRead keeps the value it stores
     * marked dirty.
     */
    public void staleMatching(String fragment) { for (Map.Entry<String, Entry<T>> entry : entries.entrySet()) if (entry.getKey().contains(fragment)) { entry.getValue().dirty = true; if (entry.getValue().loading) entry.getValue().dirtyAfterRead = true; } }
    public void remove(String key) { entries.remove(key); }
    /**
     * The value is backdated by ageMillis and marked dirty, so the first read serves it and also
     * refetches.
     */
    public void seed(String key, T value, long ageMillis) { if (entries.containsKey(key) || ageMillis < 0) return; Entry<T> entry = new Entry<>(); entry.value = value; entry.saved = clock.getAsLong() - ageMillis; entry.dirty = true; entries.put(key, entry); trimCompleted(); }
    public boolean contains(String key) { return entries.containsKey(key); }
    public void removeMatching(String fragment) { entries.keySet().removeIf(key -> key.contains(fragment)); }
    public void read(String key, long freshMillis, long maxAgeMillis, boolean force, Fetch<T> fetch, Consumer<T> result) { read(key, freshMillis, maxAgeMillis, force, fetch, result, null); }
    public void read(String key, long freshMillis, long maxAgeMillis, boolean force, Fetch<T> fetch, Consumer<T> result, BiConsumer<T, T> failed) {
        long now = clock.getAsLong(); Entry<T> entry = entries.get(key);
        if (entry == null) { entry = new Entry<>(); entries.put(key, entry); }
        // For example, maxAge 60000 with saved 1000 and now 50000 gives an age of 49000, so the
        // value is usable.
        boolean usable = entry.value != null && now - entry.saved >= 0 && now - entry.saved <= maxAgeMillis;
        if (usable) result.accept(entry.value);
        // Stops without fetching only when the value is usable, not dirty and younger than
        // freshMillis; with freshMillis 5000 the age 49000 above goes on to fetch.
        if (!force && usable && !entry.dirty && now - entry.saved < freshMillis) return;
        // Within 10 s of a rejected fetch, the error goes to result only if no value was usable.
        // Otherwise failed gets the value and the error, after result has already had the value.
        if (!force && !entry.loading && entry.error != null && now - entry.attempt < 10_000) { if (!usable) result.accept(entry.error); else if (failed != null) failed.accept(entry.value, entry.error); return; }
        entry.waiting.add(result); if (failed != null) entry.failures.add(failed); if (entry.loading) return;
        entry.loading = true; trimCompleted();
        // generation and owner let the callback tell whether stale(), remove or a later fetch has
        // replaced this one.
        entry.attempt = now; entry.dirtyAfterRead = false; long generation = ++entry.revision; Entry<T> owner = entry;
        fetch.start(value -> {
            if (entries.get(key) != owner || owner.revision != generation) return;
            owner.loading = false; boolean fresh = accepted.test(value);
            // The dirty flag takes dirtyAfterRead, so a staleMatching call made during the fetch
            // leaves the new value dirty.
            if (fresh) { owner.value = value; owner.saved = clock.getAsLong(); owner.dirty = owner.dirtyAfterRead; owner.error = null; } else owner.error = value;
            // The queues are copied and cleared before callbacks run, so a callback that calls
            // read starts a new round.
            List<Consumer<T>> waiters = new ArrayList<>(owner.waiting); owner.waiting.clear(); List<BiConsumer<T, T>> failures = new ArrayList<>(owner.failures); owner.failures.clear(); trimCompleted();
            long age = clock.getAsLong() - owner.saved;
            // Uses the maxAgeMillis of the read that started the fetch. When a rejection arrives
            // while a cached value is still usable, only failure callbacks run, with the value and
            // the error.
            if (!fresh && owner.value != null && age >= 0 && age <= maxAgeMillis) { for (BiConsumer<T, T> item : failures) item.accept(owner.value, value); return; }
            for (Consumer<T> item : waiters) item.accept(value);
        });
    }
}
