/*
 * Builds the status line shown during a call. callStatus uses the live form, either a reconnect
 * notice or in-call text with the elapsed time, only once the call is active with a start time and
 * remote media has arrived. Otherwise it passes the raw engine message to status, which maps known
 * engine phrases to short user-facing labels.
 */
package com.miretia.nativev3.rtc;

import java.util.Locale;
import java.util.Map;

public final class CallStatusPresentation {
    private CallStatusPresentation() {
    }

    public static String callStatus(String statusMessage,
                                    Map<String, Long> stats,
                                    Map<String, String> states,
                                    long startedAt,
                                    long now,
                                    boolean callActive) {
        if (!callActive || startedAt < 0 || !receivedMedia(stats)) {
            return status(statusMessage);
        }
        boolean transportConnected = states.containsValue("transport_connected");
        // A single transport_connected state outranks any disconnected, failed or closed one, so
        // the reconnect text shows only when no connection remains.
        boolean recovering = states.containsValue("disconnected")
                || states.containsValue("failed")
                || states.containsValue("closed");
        if (!transportConnected && recovering) {
            return "连接中断，正在重新连接…";
        }
        return "通话中 · " + elapsed(startedAt, now);
    }

    public static boolean receivedMedia(Map<String, Long> stats) {
        for (Map.Entry<String, Long> stat : stats.entrySet()) {
            Long value = stat.getValue();
            // Keys are matched by suffix, so any prefix before the colon counts; null and zero
            // counts are ignored.
            if (value != null && value > 0
                    && (stat.getKey().endsWith(":audio_rtp_bytes")
                    || stat.getKey().endsWith(":remote_video_frames"))) {
                return true;
            }
        }
        return false;
    }

    public static String elapsed(long startedAt, long now) {
        // Negative spans clamp to zero. 65,000 ms gives 01:05, and 3,725,000 ms gives 1:02:05.
        long seconds = Math.max(0, now - startedAt) / 1000L;
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    public static String status(String message) {
        // Checks run in order, so a message matching several phrases takes the first label;
        // unmatched messages pass through unchanged.
        if (message == null) return "正在连接…";
        if (message.equals("可以发起实时通话")) return "准备就绪";
        if (message.contains("已收到对方")) return "通话中";
        // Engine transport states are not end-user call stages.
        if (message.contains("传输已连接") || message.startsWith("媒体状态：")
                || message.equals("正在接收实时媒体")) {
            return "正在连接对方…";
        }
        if (message.contains("等待对方接听")) return "正在呼叫，等待对方接听…";
        if (message.contains("确认对方在线")) return "正在确认对方在线…";
        if (message.contains("正在准备本机媒体")
                || message.contains("建立")
                || message.contains("加入原房间")) return "正在连接…";
        if (message.equals("已在本机拒绝接听")) return "已拒绝";
        if (message.equals("一位成员已拒绝本次邀请")) return "对方已拒绝";
        if (message.equals("本机通话已结束")
                || message.equals("已离开实时房间")) return "通话已结束";
        return message;
    }
}
