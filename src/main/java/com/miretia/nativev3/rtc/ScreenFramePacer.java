/*
 * Thins frames to 15 fps: each accepted frame sets the next allowed time one 66,666,666 ns
 * interval later, counted from the previous slot unless the frame is more than an interval late,
 * and a backward timestamp resets the schedule.
 */
package com.miretia.nativev3.rtc;

final class ScreenFramePacer {
    private static final long INTERVAL_NS = 1_000_000_000L / ScreenCaptureProfile.FPS;
    private long next = Long.MIN_VALUE;
    private long last = Long.MIN_VALUE;

    boolean accept(long timestamp) {
        if (timestamp < last) {
            next = Long.MIN_VALUE;
        }
        last = timestamp;
        if (timestamp < next) {
            return false;
        }
        next = next == Long.MIN_VALUE || timestamp - next >= INTERVAL_NS
                ? timestamp + INTERVAL_NS
                : next + INTERVAL_NS;
        return true;
    }
}
