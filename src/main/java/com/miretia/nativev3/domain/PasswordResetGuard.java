package com.miretia.nativev3.domain;

import java.util.UUID;

/**
 * Prevents a retry while an earlier password-reset result is still unverified;
 * the pending token is kept in the Store until it is cleared.
 */
public final class PasswordResetGuard {
    public interface Store {
        String read();
        boolean write(String token);
        boolean clear();
    }

    private final Store store;

    public PasswordResetGuard(Store store) { this.store = store; }

    /**
     * An empty stored token means no unverified reset is outstanding.
     */
    public boolean pending() { return !store.read().isEmpty(); }

    public String begin() {
        if (pending()) throw new IllegalStateException("Prior result requires verification");
        String token = UUID.randomUUID().toString();
        // The token is read back after writing. If it is not stored, the guard throws before the
        // caller proceeds with a reset.
        if (!store.write(token) || !token.equals(store.read())) {
            throw new IllegalStateException("Pending fence not durable");
        }
        return token;
    }

    /** Clears the fence only when the given token is the stored one. */
    public boolean confirmed(String token) {
        // A stale or null token returns false and leaves the fence in place.
        return token != null && token.equals(store.read()) && store.clear();
    }

    /** Clears the fence unconditionally. */
    public boolean acknowledgeChecked() { return store.clear(); }
}
