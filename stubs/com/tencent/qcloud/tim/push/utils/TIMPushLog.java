// Stand-in for the Tencent push SDK's TIMPushLog (not served on Maven Central): logs through android.util.Log.
package com.tencent.qcloud.tim.push.utils;

import android.util.Log;

public final class TIMPushLog {
    private TIMPushLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
