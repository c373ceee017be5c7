/*
 * Two static hooks accept a Context with a role and event map or a reason string; both return
 * without acting.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;

import java.util.Map;

public final class RtcSdpDiagnostics {
    private RtcSdpDiagnostics() {}

    public static synchronized void append(Context context, String role, Map<String, Object> event) {
    }

    public static void nativeError(Context context, String reason) {
    }
}
