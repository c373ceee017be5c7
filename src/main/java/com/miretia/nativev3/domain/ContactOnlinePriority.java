package com.miretia.nativev3.domain;

/** Decides when optional contact presence overrides chat-based online state. */
public final class ContactOnlinePriority {
    private ContactOnlinePriority() { }

    /**
     * Returns true only when a present contact snapshot is still valid at a
     * non-negative current time, i.e. its expiry lies after now.
     */
    public static boolean fresh(Long expiresAtMillis, long nowMillis) {
        // A null expiry means there is no snapshot, so the chat-based state stays in effect.
        return expiresAtMillis != null && nowMillis >= 0
                && expiresAtMillis > nowMillis;
    }
}
