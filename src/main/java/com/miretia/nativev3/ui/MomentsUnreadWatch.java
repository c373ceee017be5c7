package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.domain.InteractionReadCursor;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread community interactions of the signed-in user. One read cursor per account lives in memory
 * and its read position on disk. A watch polls the quiet "unread" status every 30 s while visible;
 * each poll carries the local read position, which the server acknowledges in its answer. All
 * calls run on the main thread.
 */
final class MomentsUnreadWatch implements AutoCloseable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, InteractionReadCursor> CURSORS = new HashMap<>();
    private static final ArrayList<MomentsUnreadWatch> WATCHES = new ArrayList<>();
    private final MainActivity host;
    private final SessionManager.Capture owner;
    private final BooleanSupplier visible;
    private final Consumer<JSONObject> status;
    private final LongConsumer count;
    private String scope = "all";
    private boolean running;
    private int request;
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (visible.getAsBoolean()) read();
            MAIN.postDelayed(this, 30_000);
        }
    };

    /** status gets each accepted unread snapshot; count gets the interaction count whenever it changes. */
    MomentsUnreadWatch(MainActivity host, BooleanSupplier visible, Consumer<JSONObject> status, LongConsumer count) {
        this.host = host;
        this.visible = visible;
        this.status = status;
        this.count = count;
        owner = host.runtime().sessions.capture();
    }

    void start(String scope) {
        this.scope = scope;
        if (running || owner == null) return;
        running = true;
        WATCHES.add(this);
        count.accept(cursor(host, owner).count());
        poll.run();
    }

    @Override public void close() {
        running = false;
        request++;
        MAIN.removeCallbacks(poll);
        WATCHES.remove(this);
    }

    private void read() {
        if (!host.runtime().sessions.current(owner)) return;
        InteractionReadCursor cursor = cursor(host, owner);
        int wanted = ++request;
        host.runtime().api.postQuietRead("api_moments_v3.php", "unread", MomentsFragment.fields(
                "scope", scope, "read_through", Long.toString(cursor.through()),
                "viewed_post", preferences(host).getString(owner.stamp.uid + ":viewed:" + scope, "0")), result -> {
            if (!running || wanted != request || !host.runtime().sessions.current(owner)
                    || result.status != LegacyApiClient.Status.SUCCESS || result.data == null
                    || !owner.stamp.uid.equals(result.data.optString("owner_uid"))) return;
            JSONObject data = result.data;
            long unread = Math.max(0, data.optLong("unread_count"));
            // An answer without read_through comes from a server that keeps no read position.
            if (!data.has("read_through")) cursor.legacyCount(unread);
            else cursor.ack(data.optLong("read_through"), data.optLong("latest_id"), unread);
            status.accept(data);
            publish(owner);
        });
    }

    private static SharedPreferences preferences(MainActivity host) {
        return host.runtime().storageContext().getSharedPreferences("moments_unread_v1", Context.MODE_PRIVATE);
    }

    private static InteractionReadCursor cursor(MainActivity host, SessionManager.Capture owner) {
        InteractionReadCursor cursor = CURSORS.get(owner.stamp.uid);
        if (cursor == null) {
            cursor = new InteractionReadCursor();
            cursor.restore(preferences(host).getLong(owner.stamp.uid + ":read", 0));
            CURSORS.put(owner.stamp.uid, cursor);
        }
        return cursor;
    }

    private static void publish(SessionManager.Capture owner) {
        long value = CURSORS.get(owner.stamp.uid).count();
        for (MomentsUnreadWatch watch : new ArrayList<>(WATCHES)) {
            if (watch.owner.stamp.uid.equals(owner.stamp.uid)) watch.count.accept(value);
        }
    }

    /** Moves the read position to the newest interaction seen and keeps it on disk. */
    private static void readThrough(MainActivity host, SessionManager.Capture owner, long through) {
        if (owner == null || !host.runtime().sessions.current(owner)) return;
        InteractionReadCursor cursor = cursor(host, owner);
        cursor.open(through);
        preferences(host).edit().putLong(owner.stamp.uid + ":read", cursor.through()).apply();
        publish(owner);
    }

    /** Opening the interaction list counts everything seen so far as read. */
    static void openInteractions(MainActivity host, SessionManager.Capture owner) {
        if (owner != null && host.runtime().sessions.current(owner))
            readThrough(host, owner, cursor(host, owner).observed());
    }

    /** The first page of the interaction list: its newest id and the server's unread count. */
    static void inboxLoaded(MainActivity host, SessionManager.Capture owner, JSONObject data) {
        if (owner == null || data == null || !host.runtime().sessions.current(owner)) return;
        JSONArray items = data.optJSONArray("items");
        long newest = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) newest = Math.max(newest, item.optLong("id"));
        }
        InteractionReadCursor cursor = cursor(host, owner);
        if (cursor.snapshot(Math.max(0, data.optLong("unread_count")), newest, cursor.through())) publish(owner);
    }

    static void interactionsRead(MainActivity host, SessionManager.Capture owner, long unread) {
        if (owner == null || unread < 0 || !host.runtime().sessions.current(owner)) return;
        InteractionReadCursor cursor = cursor(host, owner);
        if (cursor.snapshot(unread, cursor.observed(), cursor.through())) publish(owner);
    }

    /** Shown rows are read through their newest id; the next poll tells the server. */
    static void interactionsDisplayed(MainActivity host, SessionManager.Capture owner, JSONArray ids) {
        long newest = 0;
        for (int i = 0; i < ids.length(); i++) newest = Math.max(newest, ids.optLong(i));
        readThrough(host, owner, newest);
    }

    /** Remembers the newest post seen in a feed scope, which the status read uses to count newer posts. */
    static void viewed(MainActivity host, SessionManager.Capture owner, String scope, String postId) {
        if (owner == null || !postId.matches("[1-9][0-9]{0,17}") || !host.runtime().sessions.current(owner)) return;
        preferences(host).edit().putString(owner.stamp.uid + ":viewed:" + scope, postId).apply();
    }
}
