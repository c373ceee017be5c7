package com.miretia.nativev3.ui;

/** Grants the launch claim at most once, on the first call. */
final class BrandLaunchPolicy {
    private boolean entrySeen;

    synchronized boolean claim(boolean launcherStart, boolean splashEligible, boolean alreadyFinishing) {
        // The first call uses up the claim even when it returns false, so later calls never
        // succeed.
        if (entrySeen) return false;
        entrySeen = true;
        return launcherStart && splashEligible && !alreadyFinishing;
    }
}
