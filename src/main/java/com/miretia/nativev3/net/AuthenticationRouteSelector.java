/*
 * Tries the secure route first and falls back to the insecure route once. It then calls
 * continueLogin with the chosen flag or runs unavailable. A shared done flag lets at most one of
 * the two run per select. Each result is ignored once current reports false.
 */
package com.miretia.nativev3.net;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AuthenticationRouteSelector {
    public interface Probe {
        void check(boolean secure, Consumer<Boolean> result);
    }

    private AuthenticationRouteSelector() {}

    public static void select(
            Probe probe, BooleanSupplier current,
            Consumer<Boolean> continueLogin, Runnable unavailable) {
        check(probe, current, continueLogin, unavailable, new AtomicBoolean(), true);
    }

    private static void check(
            Probe probe, BooleanSupplier current,
            Consumer<Boolean> continueLogin, Runnable unavailable,
            AtomicBoolean done, boolean secure) {
        // Only the first result of each probe counts.
        AtomicBoolean once = new AtomicBoolean();
        probe.check(secure, reachable -> {
            // A null result counts as unreachable, since Boolean.TRUE.equals(null) is false.
            if (!once.compareAndSet(false, true)
                    || !current.getAsBoolean() || done.get()) return;
            if (Boolean.TRUE.equals(reachable)) {
                if (done.compareAndSet(false, true)) {
                    continueLogin.accept(secure);
                }
            } else if (secure) {
                check(probe, current, continueLogin, unavailable,
                        done, false);
            } else if (done.compareAndSet(false, true)) {
                unavailable.run();
            }
        });
    }
}
