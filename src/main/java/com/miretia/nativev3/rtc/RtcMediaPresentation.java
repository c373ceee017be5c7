/*
 * Picks fixed user-facing status and title texts from media counters and the session mode.
 */
package com.miretia.nativev3.rtc;

import java.util.Map;

public final class RtcMediaPresentation {
    private RtcMediaPresentation() {
    }

    /** Describes which remote media has arrived, based on positive per-key counters. */
    public static String state(Map<String, Long> bytes) {
        boolean video = false;
        boolean media = false;
        for (Map.Entry<String, Long> item : bytes.entrySet()) {
            Long value = item.getValue();
            // Null or non-positive counters are skipped, so an empty map yields the third text,
            // and any video counter wins over audio ones.
            if (value == null || value <= 0L) continue;
            String key = item.getKey();
            video |= key.endsWith(":remote_video_frames");
            media |= key.endsWith(":audio_rtp_bytes")
                    || key.endsWith(":audio_inbound-rtp_packetsReceived");
        }
        return video ? "已收到对方视频画面"
                : media ? "已收到对方音频数据，声音以实际听到为准" : "正在接收实时媒体";
    }

    /**
     * A true live flag wins over any mode. Otherwise mode must be non-null, and unknown modes get
     * the last title.
     */
    public static String title(boolean live, String mode) {
        return live ? "实时来电" : mode.equals("audio") ? "实时语音"
                : mode.equals("live") ? "群内直播" : "实时视频";
    }
}
