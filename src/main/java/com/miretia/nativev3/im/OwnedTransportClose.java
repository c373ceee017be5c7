/*
 * Cancels calls on one dispatcher and evicts one connection pool on a dedicated daemon thread, and
 * reports the outcome through a future. Only the first run schedules the work, and later runs
 * return at once. The second step runs even if the first throws. Afterwards the worker shuts down,
 * and a failed step or a rejected submission completes the future exceptionally with a fixed code.
 */
package com.miretia.nativev3.im;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;

/** Fixed-identity worker that closes only this runtime's Dispatcher and evicts exactly this pool. */
public final class OwnedTransportClose implements Runnable {
    private final AtomicBoolean requested = new AtomicBoolean();
    private final CompletableFuture<Void> finished = new CompletableFuture<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "miretia-owned-transport-close");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable cancelOwn;
    private final Runnable evictOwn;

    OwnedTransportClose(Runnable cancelOwn, Runnable evictOwn) {
        this.cancelOwn = Objects.requireNonNull(cancelOwn);
        this.evictOwn = Objects.requireNonNull(evictOwn);
    }

    public OwnedTransportClose(Dispatcher dispatcher, ConnectionPool connectionPool) {
        this(Objects.requireNonNull(dispatcher)::cancelAll,
                Objects.requireNonNull(connectionPool)::evictAll);
    }

    @Override public void run() {
        // Only the first caller wins the flag, so the close is never scheduled twice.
        if (!requested.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                boolean failed;
                try {
                    cancelOwn.run();
                    failed = false;
                } catch (Throwable ignored) {
                    failed = true;
                }
                // Eviction is attempted even after a failed cancel, and either failure marks the
                // close unconfirmed.
                try { evictOwn.run(); } catch (Throwable ignored) { failed = true; }
                worker.shutdown();
                if (failed) finished.completeExceptionally(new IllegalStateException(
                        "OWNED_TRANSPORT_CLOSE_UNCONFIRMED"));
                else finished.complete(null);
            });
        } catch (RuntimeException rejected) {
            worker.shutdown();
            finished.completeExceptionally(new IllegalStateException("OWNED_TRANSPORT_CLOSE_NOT_SCHEDULED"));
        }
    }

    /**
     * thenApply returns a dependent stage, so callers can wait on the result but cannot complete
     * the internal future themselves.
     */
    public CompletionStage<Void> completion() { return finished.thenApply(ignored -> null); }
}
