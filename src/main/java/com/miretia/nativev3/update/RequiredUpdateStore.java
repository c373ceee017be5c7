package com.miretia.nativev3.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.miretia.nativev3.BuildConfig;

/**
 * Remembers the lowest version the app must be updated to. Every newer release found in a
 * verified manifest raises it; until a build at or above it is installed, the app stays on the
 * update page.
 */
public final class RequiredUpdateStore {
    private RequiredUpdateStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("required_update", Context.MODE_PRIVATE);
    }

    public static long minimum(Context context) { return prefs(context).getLong("minimum", 0); }

    public static boolean required(Context context) { return minimum(context) > BuildConfig.VERSION_CODE; }

    /** Only a release from a verified manifest reaches here; the minimum never goes down. */
    public static void record(Context context, NativeUpdateEngine.Release release) {
        if (release == null || release.version <= BuildConfig.VERSION_CODE || release.version <= minimum(context)
                || release.expires <= System.currentTimeMillis() / 1000L) return;
        prefs(context).edit().putLong("minimum", release.version).commit();
    }
}
