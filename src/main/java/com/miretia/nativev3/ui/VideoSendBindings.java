/*
 * Maps each runtime to a factory that builds video send coordinators for a chat: install registers
 * or replaces, remove drops, and open looks the factory up and calls it. All three are
 * synchronized on the class, so the map is only touched under that lock.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.VideoSendCoordinator;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** Registry of video send coordinator factories, weakly keyed by runtime. */
public final class VideoSendBindings {
    public interface Factory {
        VideoSendCoordinator create(
                NativeRuntime runtime, String chatType, String peerId,
                String peerName) throws Exception;
    }

    /**
     * Weak keys let an entry disappear once its runtime is no longer strongly reachable elsewhere.
     */
    private static final Map<NativeRuntime, Factory> FACTORIES =
            new WeakHashMap<>();

    private VideoSendBindings() {}

    public static synchronized void install(
            NativeRuntime runtime, Factory factory) {
        // Null runtime or factory throws NullPointerException; installing again for the same
        // runtime replaces the earlier factory.
        FACTORIES.put(
                Objects.requireNonNull(runtime),
                Objects.requireNonNull(factory));
    }

    public static synchronized void remove(NativeRuntime runtime) {
        FACTORIES.remove(runtime);
    }

    public static synchronized VideoSendCoordinator open(
            NativeRuntime runtime, String chatType, String peerId,
            String peerName) throws Exception {
        Factory factory = FACTORIES.get(runtime);
        // Returns null when nothing is installed; exceptions from the factory propagate. create
        // runs while the class lock is held, so a slow factory delays other calls.
        return factory == null ? null :
                factory.create(runtime, chatType, peerId, peerName);
    }
}
