/*
 * Holds the active account UID and a counter that every replacement bumps, so a captured stamp
 * stays current only while both are unchanged.
 */
package com.miretia.nativev3.session;

/** Account identity and generation used to check whether a captured stamp is still current. */
public final class AccountEpoch {
    private String uid = "";
    private long generation;

    public static final class Stamp {
        public final String uid;
        public final long generation;

        private Stamp(String uid, long generation) {
            this.uid = uid;
            this.generation = generation;
        }
    }

    public synchronized Stamp replace(String newUid) {
        // Allows the empty signed-out UID, or 1 to 19 digits without a leading zero, so "0" and
        // "01" are rejected.
        if (newUid == null || !newUid.isEmpty() && !newUid.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid account UID");
        }
        uid = newUid;
        // Bumps even when the UID repeats, so older stamps still go stale.
        generation++;
        return capture();
    }

    public synchronized Stamp capture() {
        return new Stamp(uid, generation);
    }

    public synchronized boolean current(Stamp stamp) {
        // An empty UID never matches, so no stamp is current while signed out.
        return stamp != null
                && !uid.isEmpty()
                && uid.equals(stamp.uid)
                && generation == stamp.generation;
    }
}
