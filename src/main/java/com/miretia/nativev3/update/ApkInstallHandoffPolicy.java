/*
 * Holds the pure rules ApkInstallHandoff uses: which resolved installer activities may receive the
 * update URI, and when recorded grants must be revoked.
 */
package com.miretia.nativev3.update;

public final class ApkInstallHandoffPolicy {
    private ApkInstallHandoffPolicy() {}

    public static boolean eligible(boolean preloadedSystem, boolean updatedSystem, boolean applicationEnabled,
                                   boolean componentEnabled, boolean exported, boolean apkMime,
                                   boolean permissionAccepted) {
        return (preloadedSystem || updatedSystem) && applicationEnabled && componentEnabled
                && exported && apkMime && permissionAccepted;
    }

    /**
     * A missing version stamp or expiry, a current version above the stamp, or now at or past the
     * expiry all revoke; expiry 1000 with now 1000 revokes.
     */
    public static boolean revoke(long currentVersion, long grantVersion, long expiryMs, long nowMs) {
        return grantVersion <= 0L || expiryMs <= 0L || currentVersion > grantVersion || nowMs >= expiryMs;
    }
}
