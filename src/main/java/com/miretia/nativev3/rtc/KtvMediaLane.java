/*
 * Maps lane ids to slot names and back. Only the two extra lanes have slots.
 */
package com.miretia.nativev3.rtc;

final class KtvMediaLane {
    static final String PRIMARY = "sfu";
    static final String PUBLISH = "sfu-ktv-publish";
    static final String LISTEN = "sfu-ktv-listen";

    private KtvMediaLane() {
    }

    static boolean extra(String laneId) {
        return PUBLISH.equals(laneId) || LISTEN.equals(laneId);
    }

    static String slot(String laneId) {
        if (PUBLISH.equals(laneId)) {
            return "duet-publish";
        }
        return LISTEN.equals(laneId) ? "duet-listen" : "";
    }

    static String peer(String slot) {
        if ("duet-publish".equals(slot)) {
            return PUBLISH;
        }
        if ("duet-listen".equals(slot)) {
            return LISTEN;
        }
        // An empty or "main" slot maps to the primary lane; any unknown slot maps to "".
        return slot.isEmpty() || "main".equals(slot) ? PRIMARY : "";
    }
}
