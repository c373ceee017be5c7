/*
 * Holds one current listening scope, either owner and room ids with a group or a stream and order
 * pair. Owners register, by object identity, which group or independent scope they show. Stopped
 * and background marks store the scope string they were set for, so they apply only while that
 * same scope is bound. requested combines foreground viewing or a background mark with the scope
 * not being stopped.
 */
package com.miretia.nativev3.rtc;

import java.util.IdentityHashMap;
import java.util.Map;

/** Listener-room membership state. */
public final class LiveListeningPolicy {
    /**
     * Keyed by object identity, so distinct owners that compare equal still register separately.
     */
    private final Map<Object, Long> visible = new IdentityHashMap<>();
    private final Map<Object, String> independentViews = new IdentityHashMap<>();
    private long group;
    private String scope = "";
    private String stoppedScope = "";
    private String backgroundScope = "";
    private boolean foreground = true;

    /** Registers or removes an owner that is viewing the given group. */
    public void visible(Object owner, long group, boolean visible) {
        if (owner == null || group <= 0) {
            throw new IllegalArgumentException("Current group viewer required");
        }
        if (visible) this.visible.put(owner, group);
        else this.visible.remove(owner);
    }

    /**
     * roomId must be 32 lowercase hex characters, and a positive group makes viewing depend on
     * group viewers.
     */
    public void bind(String ownerId, String roomId, long group) {
        if (ownerId == null || ownerId.isEmpty() || roomId == null
                || !roomId.matches("[a-f0-9]{32}") || group <= 0) {
            throw new IllegalArgumentException("Current live scope required");
        }
        scope = ownerId + ":" + roomId;
        this.group = group;
    }

    /** Independent viewers are keyed by their song room scope rather than by a group. */
    public void visibleIndependent(Object owner, String streamId, String orderId, boolean visible) {
        if (owner == null) throw new IllegalArgumentException("Current viewer required");
        if (visible) independentViews.put(owner, independentScope(streamId, orderId));
        else independentViews.remove(owner);
    }

    public void bindIndependent(String streamId, String orderId) {
        scope = independentScope(streamId, orderId);
        // A group of 0 makes viewing look at independent viewers instead of group viewers.
        group = 0;
    }

    private static String independentScope(String streamId, String orderId) {
        if (streamId == null || !streamId.matches("[a-f0-9]{32}")
                || orderId == null || !orderId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Current song room required");
        }
        return streamId + ":" + orderId;
    }

    public void foreground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Stopping records the current scope and drops any background mark; resuming clears the stop.
     * With no scope bound, an existing stop mark is left as it was.
     */
    public void listening(boolean listening) {
        if (!scope.isEmpty()) stoppedScope = listening ? "" : scope;
        if (!listening) backgroundScope = "";
    }

    /** Marks only the current scope for background listening. */
    public void background(boolean background) {
        backgroundScope = background && !scope.isEmpty() ? scope : "";
        if (background && !scope.isEmpty()) stoppedScope = "";
    }

    public boolean background() {
        return !scope.isEmpty() && scope.equals(backgroundScope) && !stopped();
    }

    public boolean stopped() {
        return !scope.isEmpty() && scope.equals(stoppedScope);
    }

    /** True while the current scope is viewed or backgrounded and not stopped. */
    public boolean requested() {
        return (viewing() || background()) && !stopped();
    }

    /**
     * Returns false with no scope or while not in the foreground. A group scope asks viewingGroup,
     * and an independent scope looks for an owner registered under the same scope string.
     */
    public boolean viewing() {
        if (scope.isEmpty() || !foreground) return false;
        if (group > 0) return viewingGroup(group);
        for (String viewed : independentViews.values()) {
            if (scope.equals(viewed)) return true;
        }
        return false;
    }

    public boolean viewingGroup(long groupId) {
        if (groupId <= 0 || !foreground) return false;
        // Any registered owner showing this group counts as a viewer.
        for (Long viewed : visible.values()) {
            // viewed is unboxed here, so this compares numeric values rather than Long identity.
            if (viewed != null && viewed == groupId) return true;
        }
        return false;
    }

    /**
     * Viewer registrations and stop or background marks are kept, and they apply again if the same
     * scope is bound later.
     */
    public void clearRoom() {
        scope = "";
        group = 0;
    }

    public void clear() {
        clearRoom();
        stoppedScope = "";
        backgroundScope = "";
        visible.clear();
        independentViews.clear();
    }
}
