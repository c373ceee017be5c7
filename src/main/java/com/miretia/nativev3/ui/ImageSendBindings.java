/*
 * Keeps one image-send factory per runtime in a weak-keyed map, so an entry does not by itself
 * keep its runtime alive. open looks up the runtime's factory and delegates creation to it,
 * returning null when none is installed.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ImageSendCoordinator;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** Per-runtime factories for opening image send coordinators. */
public final class ImageSendBindings {
    private static final Map<NativeRuntime, Factory> accepted =
            new WeakHashMap<>();

    private ImageSendBindings() {
    }

    public interface Factory {
        ImageSendCoordinator create(NativeRuntime runtime, String kind,
                String peer, String groupId) throws Exception;
    }

    /**
     * Replaces any factory already installed for the runtime; a null runtime or factory throws.
     */
    public static synchronized void install(NativeRuntime runtime,
            Factory factory) {
        accepted.put(Objects.requireNonNull(runtime),
                Objects.requireNonNull(factory));
    }

    public static synchronized void remove(NativeRuntime runtime) {
        accepted.remove(runtime);
    }

    /**
     * Only the lookup holds the class lock, so a slow create call does not block install or
     * remove; exceptions from create propagate to the caller.
     */
    public static ImageSendCoordinator open(NativeRuntime runtime,
            String kind, String peer, String groupId) throws Exception {
        Factory factory;
        synchronized (ImageSendBindings.class) {
            factory = accepted.get(runtime);
        }
        return factory == null ? null
                : factory.create(runtime, kind, peer, groupId);
    }
}
