/*
 * Decides when a live route that stopped delivering frames should be recovered, and which way.
 * bind starts the timers for a scope and route, and frames records progress from a rising frame
 * counter. The next methods return at most one action per call and space attempts 15 seconds
 * apart. New frame progress clears that spacing.
 */
package com.miretia.nativev3.rtc;

/** Converts a live interruption into an ordered, route-aware recovery plan. */
public final class RtcLiveRecoveryGate {
    public enum Action { NONE, RETURN_TO_SOURCE, TRY_TURN, RESTART_TRANSPORT }

    private static final long STALL_MS = 5_000L;
    private static final long AUDIO_STALL_MS = 3_500L;
    private static final long HYBRID_AUDIO_PRIORITY_MS = 20_000L;
    private static final long AUDIO_HYBRID_GRACE_MS = 35_000L;
    private static final long AUDIO_GRACE_MS = 10_000L;
    private static final long ATTEMPT_DELAY_MS = 15_000L;

    private String scope = "";
    private String route = "";
    private long started;
    private long lastFrames;
    private long lastProgress;
    private boolean attempted;
    private long lastAttempt;
    private int attempts;

    public void bind(String nextScope, String nextRoute, long now) {
        if (nextScope == null || nextScope.isEmpty() || nextRoute == null
                || nextRoute.isEmpty() || now < 0L) throw new IllegalArgumentException("Current route required");
        // Rebinding the same scope and route keeps the timers, so only a real change restarts the
        // stall clock.
        if (scope.equals(nextScope) && route.equals(nextRoute)) return;
        scope = nextScope;
        route = nextRoute;
        started = now;
        lastProgress = now;
        lastFrames = 0L;
        attempted = false;
        lastAttempt = 0L;
        attempts = 0;
    }

    public void frames(long frames, long now) {
        if (scope.isEmpty() || frames < 0L || now < lastProgress) return;
        // A counter that went backwards is treated as a reset, so any positive value after it
        // counts as progress.
        if (frames < lastFrames) lastFrames = 0L;
        if (frames > lastFrames) {
            lastFrames = frames;
            lastProgress = now;
            attempted = false;
            attempts = 0;
        }
    }

    public Action next(boolean delivered, boolean trusted, boolean routeCanReturn,
                       boolean onTurn, long now) {
        return next(delivered, trusted, routeCanReturn, onTurn, false, now);
    }

    public Action next(boolean delivered, boolean trusted, boolean routeCanReturn,
                       boolean onTurn, boolean hybridRoute, long now) {
        return nextWithStall(delivered, trusted, routeCanReturn, onTurn, hybridRoute, now, STALL_MS);
    }

    private Action nextWithStall(boolean delivered, boolean trusted, boolean routeCanReturn,
                       boolean onTurn, boolean hybridRoute, long now, long stallMs) {
        // Returns NONE while unbound, when now precedes bind, or within 15 seconds of the previous
        // attempt.
        if (!delivered || scope.isEmpty() || now < started
                || (attempted && now - lastAttempt < ATTEMPT_DELAY_MS)) return Action.NONE;
        // The time since bind and the time since the last progress must both reach the window, so
        // a fresh bind never counts as stalled at once.
        boolean stalled = now - started >= stallMs && now - lastProgress >= stallMs;
        // Without trusted, a hybrid route also waits 20 seconds from the later of last progress
        // and the last attempt, or from bind if there was none. Bound at 0 with no frames, a stall
        // seen at 6_000 still returns NONE until 20_000.
        if (!trusted && (!stalled || (hybridRoute && now - Math.max(lastProgress,
                attempted ? lastAttempt : started) < HYBRID_AUDIO_PRIORITY_MS))) return Action.NONE;
        // Preference order: return to the source, then restart the transport when already on
        // TURN, otherwise try TURN.
        Action result = routeCanReturn ? Action.RETURN_TO_SOURCE
                : onTurn ? Action.RESTART_TRANSPORT : Action.TRY_TURN;
        attempted = true;
        lastAttempt = now;
        attempts++;
        return result;
    }

    /** Keeps reliable relay setup quiet, then lets lost/degraded probes use fallbacks. */
    public Action nextAudioHybrid(boolean delivered, boolean trusted, boolean routeCanReturn,
                                  boolean onTurn, boolean hybridRoute, long now) {
        long graceMs = hybridRoute ? AUDIO_HYBRID_GRACE_MS : AUDIO_GRACE_MS;
        // Before any frame arrives, calls without trusted get 35 seconds of grace on a hybrid
        // route and 10 seconds otherwise.
        if (!trusted && lastFrames == 0L && now >= started && now - started < graceMs) return Action.NONE;
        // After the grace the shorter 3.5-second stall applies, and the hybrid wait holds only
        // while no frame has ever been seen.
        return nextWithStall(delivered, trusted, routeCanReturn, onTurn,
                hybridRoute && lastFrames == 0L, now, AUDIO_STALL_MS);
    }

    public void clear() {
        scope = "";
        route = "";
        started = 0L;
        lastFrames = 0L;
        lastProgress = 0L;
        lastAttempt = 0L;
        attempted = false;
        attempts = 0;
    }
}
