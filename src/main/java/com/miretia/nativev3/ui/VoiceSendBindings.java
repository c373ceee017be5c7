/*
 * Maps each runtime to a factory for voice send coordinators; install adds or replaces, remove
 * drops, and open builds one for a chat and peer. Every method is synchronized on the class.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.VoiceSendCoordinator;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** Registry of voice send coordinator factories, weakly keyed by runtime. */
public final class VoiceSendBindings {
    public interface Factory {
        VoiceSendCoordinator create(
                NativeRuntime runtime, String chatType, String peerId,
                String peerName) throws Exception;
    }

    /**
     * Weakly keyed, so a runtime no longer strongly referenced elsewhere loses its factory.
     */
    private static final Map<NativeRuntime, Factory> FACTORIES =
            new WeakHashMap<>();

    private VoiceSendBindings() {}

    public static synchronized void install(
            NativeRuntime runtime, Factory factory) {
        // Null arguments throw NullPointerException; a second install for a runtime overwrites the
        // first.
        FACTORIES.put(
                Objects.requireNonNull(runtime),
                Objects.requireNonNull(factory));
    }

    public static synchronized void remove(NativeRuntime runtime) {
        FACTORIES.remove(runtime);
    }

    public static synchronized VoiceSendCoordinator open(
            NativeRuntime runtime, String chatType, String peerId,
            String peerName) throws Exception {
        Factory factory = FACTORIES.get(runtime);
        // Null means no factory is installed; factory exceptions reach the caller. The factory
        // runs under the class lock, blocking other calls meanwhile.
        return factory == null ? null :
                factory.create(runtime, chatType, peerId, peerName);
    }
}
