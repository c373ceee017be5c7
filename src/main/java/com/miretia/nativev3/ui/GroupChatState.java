/*
 * Polls one group's metadata on the main thread, forwarding each valid result and tracking which
 * members are owners or admins for sender badges. The constructor captures the session and posts
 * the first poll; poll sends one request at a time, and onMetadata updates roles, tells the
 * listener when the own role or manager roster changes, and schedules the next poll. refresh asks
 * for a read no sooner than one second after the last start, while idle polling repeats every 15 s
 * when the IM connection is ready and every 5 s otherwise. close stops the loop.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/// Polls the metadata of a visible group and tracks the owner/admin roles
/// used for sender badges. Callbacks are ignored once the state is closed,
/// no longer current, or the session has changed.
final class GroupChatState implements AutoCloseable {
    private static final long MIN_REFRESH_GAP_MS = 1_000L;
    private static final long CONNECTED_POLL_MS = 15_000L;
    private static final long OFFLINE_POLL_MS = 5_000L;

    interface Listener {
        void updated(boolean genuineRemoval,
                boolean metadataUnavailable, String role);
    }

    private final MainActivity host;
    private final Listener listener;
    private final BooleanSupplier current;
    private final Consumer<JSONObject> metadata;
    private final Map<String, String> roles = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::poll;
    private final SessionManager.Capture owner;
    private final long group;
    private boolean closed;
    private boolean loaded;
    private boolean reading;
    private boolean changePending;
    /**
     * Starts one gap in the past so the first refresh can run with no delay.
     */
    private long lastStarted = -MIN_REFRESH_GAP_MS;
    /**
     * Null until the first successful read, so the first role seen is always reported to the
     * listener.
     */
    private String previousRole;

    GroupChatState(MainActivity host, long group,
            BooleanSupplier current, Listener listener,
            Consumer<JSONObject> metadata) {
        this.host = host;
        this.group = group;
        this.current = current;
        this.listener = listener;
        this.metadata = metadata;
        owner = host.runtime().sessions.capture();
        main.post(tick);
    }

    private boolean valid() {
        return !closed && current.getAsBoolean()
                && host.runtime().sessions.current(owner);
    }

    void refresh() {
        if (!valid()) return;
        changePending = true;
        // While a read is in flight only the flag is set, and onMetadata schedules the follow-up.
        // Example: last start at 10 000 ms and now 10 400 ms gives a 600 ms delay.
        if (!reading) schedule(Math.max(0,
                lastStarted + MIN_REFRESH_GAP_MS - SystemClock.elapsedRealtime()));
    }

    private void schedule(long delay) {
        // Removing first keeps at most one pending tick, so a refresh replaces a longer idle
        // delay.
        main.removeCallbacks(tick);
        if (valid()) main.postDelayed(tick, delay);
    }

    private void poll() {
        if (!valid() || reading) return;
        reading = true;
        // The first read and any read asked for by refresh use the normal post; periodic reads use
        // postQuietRead.
        boolean foreground = !loaded || changePending;
        changePending = false;
        lastStarted = SystemClock.elapsedRealtime();
        Map<String, String> form = Collections.singletonMap(
                "group_id", Long.toString(group));
        LegacyApiClient api = host.runtime().api;
        try {
            if (foreground) {
                api.post("api_new_im.php", "get_group_meta",
                        form, this::onMetadata);
            } else {
                api.postQuietRead("api_new_im.php",
                        "get_group_meta", form, this::onMetadata);
            }
        } catch (IllegalStateException exception) {
            reading = false;
            schedule(OFFLINE_POLL_MS);
        }
    }

    private void onMetadata(LegacyApiClient.Result result) {
        reading = false;
        // A closed, non-current or foreign-session state stops here without scheduling, which ends
        // the poll loop.
        if (!valid()) return;
        JSONObject data = result.data;
        if (result.status == LegacyApiClient.Status.SUCCESS
                && data != null && data.optLong("id") == group) {
            loaded = true;
            metadata.accept(data);
            String role = data.optString("my_role");
            boolean recognizedRole = "owner".equals(role)
                    || "admin".equals(role) || "member".equals(role);
            JSONArray managers = data.optJSONArray("managers");
            // Collect the owner/admin roles from the manager list and
            // report a change in either the own role or that roster.
            Map<String, String> nextRoles = new HashMap<>();
            if (managers != null) {
                for (int index = 0; index < managers.length(); index++) {
                    JSONObject manager = managers.optJSONObject(index);
                    if (manager == null) continue;
                    String managerRole = manager.optString("role");
                    if ("owner".equals(managerRole)
                            || "admin".equals(managerRole)) {
                        nextRoles.put(manager.optString("user_id"),
                                managerRole);
                    }
                }
            }
            // A missing manager list neither counts as a change nor clears the roles already
            // known.
            boolean summaryChanged = !role.equals(previousRole)
                    || (managers != null && !roles.equals(nextRoles));
            if (managers != null) {
                roles.clear();
                roles.putAll(nextRoles);
            }
            if (summaryChanged) {
                previousRole = role;
                // genuineRemoval is passed as false here; metadataUnavailable is true when my_role
                // is not owner, admin or member.
                listener.updated(false, !recognizedRole, role);
            }
        }
        // A refresh that arrived during the read gets a prompt follow-up that still keeps the
        // one-second gap.
        if (changePending) {
            schedule(Math.max(0,
                    lastStarted + MIN_REFRESH_GAP_MS
                            - SystemClock.elapsedRealtime()));
        } else {
            boolean connected = host.runtime().im.ready();
            schedule(connected
                    ? CONNECTED_POLL_MS : OFFLINE_POLL_MS);
        }
    }

    /**
     * Returns the badge suffix for an owner or admin sender and an empty string for anyone else,
     * including unknown senders and every sender after close.
     */
    String badge(String senderId) {
        String role = roles.get(senderId);
        return "owner".equals(role) ? "  群主"
                : "admin".equals(role) ? "  管理员" : "";
    }

    /// Fences an in-flight read against the now-inactive conversation.
    @Override
    public void close() {
        closed = true;
        main.removeCallbacks(tick);
        roles.clear();
    }
}
