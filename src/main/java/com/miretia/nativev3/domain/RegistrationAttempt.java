package com.miretia.nativev3.domain;

/** Allows one registration attempt at a time and blocks retries after an uncertain outcome. */
public final class RegistrationAttempt {
    private boolean inFlight;
    private boolean unconfirmed;

    public boolean begin() {
        if (inFlight || unconfirmed) return false;
        inFlight = true;
        return true;
    }

    /** successful=false with uncertain=true blocks further attempts until a login check. */
    public void complete(boolean successful, boolean uncertain) {
        // Calls made with nothing in flight are ignored, so a late completion cannot change state.
        if (!inFlight) return;
        inFlight = false;
        // Nothing in this class resets `unconfirmed`, so once set it blocks `begin` for the life
        // of the object.
        if (!successful && uncertain) unconfirmed = true;
    }

    /**
     * An interruption is treated like an uncertain failure.
     */
    public void interrupt() {
        if (!inFlight) return;
        inFlight = false;
        unconfirmed = true;
    }

    public boolean needsLoginCheck() { return unconfirmed; }
}
