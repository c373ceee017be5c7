// Stand-in for the Tencent push SDK's TIMPushUtils (not served on Maven Central): callback helpers, device
// brand/model, and the vendor checks DeviceID uses to pick an OAID adapter.
package com.tencent.qcloud.tim.push.utils;

import android.os.Build;

import com.tencent.qcloud.tim.push.TIMPushCallback;

import java.util.Locale;

public final class TIMPushUtils {
    private TIMPushUtils() {
    }

    public static <T> void a(TIMPushCallback<T> callback, T data) {
        if (callback != null) callback.onSuccess(data);
    }

    public static <T> void a(TIMPushCallback<T> callback, int code, String desc, T data) {
        if (callback != null) callback.onError(code, desc, data);
    }

    /** Device brand. */
    public static String a() {
        return Build.BRAND;
    }

    /** Device model. */
    public static String c() {
        return Build.MODEL;
    }

    private static boolean maker(String name) {
        return name.equals(String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT));
    }

    public static boolean o() {
        return maker("honor");
    }

    public static boolean p() {
        return maker("huawei");
    }

    public static boolean q() {
        return maker("meizu");
    }

    public static boolean s() {
        return maker("oppo");
    }

    public static boolean t() {
        return maker("vivo");
    }

    public static boolean u() {
        return maker("xiaomi");
    }
}
