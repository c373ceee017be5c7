/*
 * Draws a two-by-two grid of group member portraits and fills it from a shared per-account memory
 * cache, a persisted snapshot and a throttled network fetch. load fences the request, paints any
 * cached copy, then joins or starts a pending request for the group; it reads the persisted copy
 * on the IO executor and queues fetch on the main thread. drain runs queued fetches up to the
 * in-flight limit, and fetch selects, caches and persists portraits. publish hands a snapshot to
 * every waiter of that key. All static state is shared by every instance and is reset when the
 * session owner changes.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.miretia.nativev3.avatar.GroupAvatarSelection;
import com.miretia.nativev3.cache.MessageDisplaySnapshotStore;
import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/// Four-slot group portraits. Every callback is fenced to the session
/// identity, the scheduler epoch and the view generation, so stale
/// portraits can neither repaint a rebound view nor cross accounts.
public final class GroupAvatarView extends FrameLayout {
    /// A shared queue limits how many member fetches run at once.
    private static final int MAXIMUM_IN_FLIGHT = 3;
    private static final int MAXIMUM_CACHED_GROUPS = 64;
    private static final long MINIMUM_REFRESH_MS = 60_000L;
    /**
     * Insertion-ordered, so the first key is the oldest inserted and is evicted first once more
     * than 64 groups are cached; putting an existing key again keeps its original position.
     */
    private static final LinkedHashMap<String, Snapshot> CACHE =
            new LinkedHashMap<>();
    /**
     * Waiters per cache key. A key's presence means a disk read or fetch for it is outstanding,
     * and later loads of the same group join this list instead of starting another request.
     */
    private static final Map<String, List<Consumer<Snapshot>>> PENDING =
            new HashMap<>();
    private static final ArrayDeque<Runnable> QUEUE =
            new ArrayDeque<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Count of fetches started by drain and not yet finished; it is reset to zero when the
     * scheduler scope changes.
     */
    private static int active;
    /**
     * schedulerScope holds the uid:generation string of the last loading session, and the epoch
     * rises on each scope change so queued fetches and completions from the previous account are
     * recognised and dropped.
     */
    private static int schedulerEpoch;
    private static String schedulerScope = "";

    private final MainActivity host;
    private final Ui ui;
    private final PublicAvatarView[] tiles = new PublicAvatarView[4];

    /// Increments on every load and on window detach, so callbacks from
    /// an older request are ignored.
    private long generation;

    private static final class Snapshot {
        final List<GroupAvatarSelection.Portrait> members;
        /**
         * elapsedRealtime when the snapshot was fetched; 0 marks a copy restored from disk, which
         * is only published to waiters and never stored in CACHE.
         */
        final long at;

        Snapshot(List<GroupAvatarSelection.Portrait> members, long at) {
            this.members = members;
            this.at = at;
        }
    }

    public GroupAvatarView(MainActivity host, Ui ui) {
        super(host);
        this.host = host;
        this.ui = ui;
        setBackground(ui.bg(0xFF242424, 10, false));
        setClipToOutline(true);
        setContentDescription("四位群成员头像");
        for (int index = 0; index < 4; index++) {
            tiles[index] = new PublicAvatarView(host, ui, 2);
            tiles[index].setBackground(ui.bg(0xFF181818, 2, false));
            addView(tiles[index]);
        }
    }

    @Override
    protected void onLayout(boolean changed,
            int left, int top, int right, int bottom) {
        int gap = ui.d(2.0F);
        // Each square tile is the shorter side minus three gaps, halved. Example: 100 px with a 4
        // px gap gives (100-12)/2 = 44, so tiles start at x 4 and 52 and end at 96.
        int tile = (Math.min(right - left, bottom - top) - gap * 3) / 2;
        for (int index = 0; index < 4; index++) {
            int column = index % 2;
            int row = index / 2;
            int x = gap + column * (tile + gap);
            int y = gap + row * (tile + gap);
            tiles[index].layout(x, y, x + tile, y + tile);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Tiles are measured exactly at (shorter side minus 6 dp) / 2, at least 1 px, which
        // matches the three 2 dp gaps used in onLayout up to rounding in ui.d.
        int side = Math.max(1,
                (Math.min(getMeasuredWidth(), getMeasuredHeight())
                        - ui.d(6.0F)) / 2);
        int size = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        for (PublicAvatarView tile : tiles) {
            tile.measure(size, size);
        }
    }

    public void load(String groupId, BooleanSupplier attached) {
        // Bumping first invalidates consumers from any earlier load on this view, even when this
        // call returns early below.
        long requestGeneration = ++generation;
        SessionManager.Capture identity = host.runtime().sessions.capture();
        // Only a positive decimal id of up to ten digits without a leading zero is accepted;
        // anything else, or no captured session, leaves the tiles as they are.
        if (identity == null || !groupId.matches("[1-9][0-9]{0,9}")) {
            return;
        }
        String owner = identity.stamp.uid + ":"
                + identity.stamp.generation;
        // A different uid or session generation starts a new epoch and discards queued work,
        // waiters and the in-flight count, so nothing from the previous account is delivered or
        // holds a slot.
        if (!owner.equals(schedulerScope)) {
            schedulerScope = owner;
            schedulerEpoch++;
            QUEUE.clear();
            PENDING.clear();
            active = 0;
        }
        int epoch = schedulerEpoch;
        // Applies a snapshot only while this view still belongs to this request and the session is
        // unchanged; slots past the member count get an empty uid and avatar. Each tile receives
        // the same fence for its own asynchronous image load.
        Consumer<Snapshot> consumer = snapshot -> {
            if (requestGeneration != generation 
                    || !attached.getAsBoolean()
                    || !host.runtime().sessions.current(identity)) {
                return;
            }
            for (int index = 0; index < 4; index++) {
                String avatar = index < snapshot.members.size()
                        ? snapshot.members.get(index).avatar : "";
                tiles[index].loadIdentity(
                        host.runtime().api.socketClient(),
                        index < snapshot.members.size()
                                ? snapshot.members.get(index).uid : "",
                        avatar, () -> requestGeneration == generation
                                && attached.getAsBoolean()
                                && host.runtime().sessions.current(identity));
            }
        };
        // The key carries uid and session generation, so cached portraits never cross accounts.
        String key = owner + ":" + groupId;
        Snapshot cached = CACHE.get(key);
        // A cached snapshot is painted at once; if it is younger than 60 s nothing more happens,
        // otherwise the code goes on to refresh it.
        if (cached != null) {
            consumer.accept(cached);
            if (SystemClock.elapsedRealtime() - cached.at
                    < MINIMUM_REFRESH_MS) {
                return;
            }
        }
        // A request already outstanding for this key will also deliver to this consumer.
        List<Consumer<Snapshot>> waiters = PENDING.get(key);
        if (waiters != null) {
            waiters.add(consumer);
            return;
        }
        // Caps outstanding keys at 96; beyond that the call returns without registering, so the
        // view keeps only what the cache painted.
        if (PENDING.size() >= 96) return;
        ArrayList<Consumer<Snapshot>> queued = new ArrayList<>();
        queued.add(consumer);
        PENDING.put(key, queued);
        Context storage = host.runtime().storageContext();
        // Reads the persisted portrait list off the main thread; any failure, including malformed
        // JSON, just leaves nothing restored.
        PublicAvatarDiskCache.IO.execute(() -> {
            Snapshot persisted = null;
            try {
                MessageDisplaySnapshotStore store =
                        new MessageDisplaySnapshotStore(storage,
                                identity.stamp.uid);
                MessageDisplaySnapshotStore.Saved saved =
                        store.load("group_portraits_" + groupId);
                if (saved != null) {
                    ArrayList<GroupAvatarSelection.Portrait> restored =
                            new ArrayList<>();
                    JSONArray rows = saved.data.getJSONArray("portraits");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        restored.add(new GroupAvatarSelection.Portrait(
                                row.getString("uid"),
                                row.optString("avatar")));
                    }
                    // Persisted portraits are shown at once but marked
                    // stale, so a live fetch still follows.
                    persisted = new Snapshot(restored, 0L);
                }
            } catch (Exception ignored) {}
            Snapshot fromDisk = persisted;
            // Back on the main thread, where all static state is touched: a changed session drops
            // the pending entry; otherwise the disk copy goes to waiters without completing the
            // request, and the live fetch is queued.
            MAIN.post(() -> {
                if (!host.runtime().sessions.current(identity)) {
                    PENDING.remove(key);
                    return;
                }
                if (fromDisk != null) publish(key, fromDisk, false);
                QUEUE.add(() -> fetch(groupId, key, identity,
                        storage, epoch));
                drain();
            });
        });
    }

    /**
     * Starts queued fetches until three are active; each fetch must decrement active and call
     * drain again when it ends, or its slot stays taken.
     */
    private static void drain() {
        while (active < MAXIMUM_IN_FLIGHT && !QUEUE.isEmpty()) {
            active++;
            QUEUE.remove().run();
        }
    }

    private void fetch(String groupId, String key,
            SessionManager.Capture identity, Context storage,
            int epoch) {
        // A task from an earlier epoch is dropped without touching active, because the counter was
        // already reset for the new scope.
        if (epoch != schedulerEpoch) return;
        // A session change after queueing releases the waiters and the slot without sending a
        // request.
        if (!host.runtime().sessions.current(identity)) {
            PENDING.remove(key);
            active--;
            drain();
            return;
        }
        // post may throw synchronously; the catch below then releases waiters and the slot just as
        // a completed request would.
        try {
        host.runtime().api.post("api_account_v3.php", "own_group_members",
                Collections.singletonMap("group_id", groupId), result -> {
            Snapshot built = null;
            try {
                // Returning here still runs the finally block, which removes the waiters with a
                // null snapshot, so none is called, and frees the slot.
                if (!host.runtime().sessions.current(identity)
                        || result.status != LegacyApiClient.Status.SUCCESS
                        || result.data == null) {
                    return;
                }
                OwnGroups.MembersPage page = new OwnGroups.MembersPage(
                        result.data, identity.stamp.uid, groupId);
                ArrayList<GroupAvatarSelection.Portrait> members =
                        new ArrayList<>();
                for (OwnGroups.Member member : page.items) {
                    members.add(new GroupAvatarSelection.Portrait(
                            member.uid, member.avatar));
                }
                // The timestamp starts the 60 s freshness window that load checks before
                // refreshing.
                built = new Snapshot(
                        GroupAvatarSelection.select(members),
                        SystemClock.elapsedRealtime());
                CACHE.put(key, built);
                while (CACHE.size() > MAXIMUM_CACHED_GROUPS) {
                    CACHE.remove(CACHE.keySet().iterator().next());
                }
                Snapshot resolved = built;
                // Persists the selected portraits on the IO executor under the same name load
                // reads, unless the session changed; save errors are ignored.
                PublicAvatarDiskCache.IO.execute(() -> {
                    if (!host.runtime().sessions.current(identity)) {
                        return;
                    }
                    try {
                        JSONArray rows = new JSONArray();
                        for (GroupAvatarSelection.Portrait member
                                : resolved.members) {
                            rows.put(new JSONObject()
                                    .put("uid", member.uid)
                                    .put("avatar", member.avatar));
                        }
                        new MessageDisplaySnapshotStore(
                                storage, identity.stamp.uid)
                                .save("group_portraits_" + groupId,
                                        new JSONObject()
                                                .put("portraits", rows),
                                        System.currentTimeMillis());
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {
            } finally {
                // Runs once per sent request: removes the waiters, delivering built if it was
                // made, and frees the slot only when the epoch still matches, since a scope change
                // already zeroed active.
                publish(key, built, true);
                if (epoch == schedulerEpoch) {
                    active--;
                    drain();
                }
            }
        });
        } catch (IllegalStateException | IllegalArgumentException e) {
            publish(key, null, true);
            if (epoch == schedulerEpoch) {
                active--;
                drain();
            }
        }
    }

    private static void publish(String key, Snapshot snapshot,
            boolean completesRequest) {
        // A completing publish removes the waiter list so the next load starts a new request; a
        // disk publish only reads it, leaving waiters for the live result. With a null snapshot
        // nobody is called.
        List<Consumer<Snapshot>> waiters = completesRequest
                ? PENDING.remove(key) : PENDING.get(key);
        if (waiters == null || snapshot == null) return;
        // Walks a copy, so waiters added to this key while delivering are not visited in this
        // pass.
        for (Consumer<Snapshot> waiter : new ArrayList<>(waiters)) {
            waiter.accept(snapshot);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Every earlier consumer now fails the generation check, so a reattached view shows
        // nothing new until load runs again.
        generation++;
        super.onDetachedFromWindow();
    }
}
