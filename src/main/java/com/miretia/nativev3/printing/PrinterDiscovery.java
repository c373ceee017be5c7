/*
 * Runs one bounded DNS-SD search for a service type and reports once which services resolved to a
 * private IPv4 host with a valid port. NSD listener callbacks are re-posted to the main looper, so
 * the queue, the device map and the two flags are only touched there. Found services are queued,
 * and resolveNext and resolved call each other so that one service resolves at a time. finish runs
 * on the 4.8 s timeout or on a start failure: it copies the results, closes, then calls back.
 * Calling close first drops the results and no callback follows.
 */
package com.miretia.nativev3.printing;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Bounded mDNS/DNS-SD resolver. Services are resolved one at a time and only
 * private IPv4 results are kept.
 */
public final class PrinterDiscovery implements AutoCloseable {
    /**
     * complete runs at most once, on the main thread, and the list may be empty.
     */
    public interface Result { void complete(List<NsdServiceInfo> devices); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final Result result;
    private final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
    /**
     * Keyed by "host:port", so one endpoint found under two service names is kept once, in
     * first-found order.
     */
    private final LinkedHashMap<String, NsdServiceInfo> devices = new LinkedHashMap<>();
    /**
     * A single Runnable instance, so close can cancel the pending timeout with removeCallbacks.
     */
    private final Runnable timeout = this::finish;
    private boolean closed;
    private boolean resolving;

    public PrinterDiscovery(Context context, String serviceType, Result callback) {
        result = callback;
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        try {
            // A missing NSD service takes the same catch path, so the callback still fires, posted
            // to run after the constructor returns.
            if (nsd == null) throw new IllegalStateException();
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
            main.postDelayed(timeout, 4_800);
        } catch (RuntimeException e) { main.post(this::finish); }
    }

    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onDiscoveryStarted(String serviceType) {
            // Defend against a close that raced ahead of NSD's asynchronous start.
            main.post(() -> { if (closed) stop(); });
        }
        @Override public void onStartDiscoveryFailed(String serviceType, int error) { main.post(PrinterDiscovery.this::finish); }
        @Override public void onServiceFound(NsdServiceInfo service) {
            main.post(() -> {
                // No more than 12 services wait in the queue and 12 are kept; later finds are
                // dropped.
                if (!closed && queue.size() < 12 && devices.size() < 12) {
                    queue.add(service);
                    resolveNext();
                }
            });
        }
        @Override public void onServiceLost(NsdServiceInfo service) {}
        @Override public void onDiscoveryStopped(String serviceType) {}
        @Override public void onStopDiscoveryFailed(String serviceType, int error) {}
    };

    private void resolveNext() {
        // The resolving flag keeps only one resolve request in flight; the next request starts
        // from resolved.
        if (closed || resolving || queue.isEmpty()) return;
        resolving = true;
        try {
            nsd.resolveService(queue.remove(), new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                    main.post(() -> resolved(null));
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    main.post(() -> resolved(info));
                }
            });
        } catch (RuntimeException e) { resolved(null); }
    }

    private void resolved(NsdServiceInfo info) {
        // Answers that arrive after close are ignored.
        if (closed) return;
        resolving = false;
        if (info != null && info.getHost() instanceof Inet4Address &&
            LanPrinter.privateAddress(info.getHost().getHostAddress()) &&
            info.getPort() > 0 && info.getPort() <= 65_535) {
            devices.put(info.getHost().getHostAddress() + ":" + info.getPort(), info);
        }
        resolveNext();
    }

    private void finish() {
        if (closed) return;
        // The copy is taken before close, because close clears devices.
        ArrayList<NsdServiceInfo> copy = new ArrayList<>(devices.values());
        close();
        result.complete(copy);
    }

    private void stop() {
        if (nsd != null) try { nsd.stopServiceDiscovery(discovery); }
            catch (RuntimeException ignored) {}
    }

    /** Stops discovery and drops pending work; safe to call more than once. */
    @Override public void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacks(timeout);
        queue.clear();
        devices.clear();
        stop();
    }
}
