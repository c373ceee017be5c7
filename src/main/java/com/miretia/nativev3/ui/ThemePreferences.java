package com.miretia.nativev3.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/** The stored appearance mode. It is read once at start and kept in memory; the app is dark until a mode is chosen. */
public final class ThemePreferences {
    private static Application application;
    private static ThemeMode mode = ThemeMode.DARK;

    private ThemePreferences() {}

    public static void initialize(Application app) {
        application = app;
        try {
            mode = ThemeMode.valueOf(app.getSharedPreferences("native_v3_appearance", Context.MODE_PRIVATE)
                    .getString("mode", ThemeMode.DARK.name()));
        } catch (IllegalArgumentException ignored) {
            // An unknown stored name keeps the dark default.
        }
    }

    public static Application application() { return application; }

    public static ThemeMode mode() { return mode; }

    /** 跟随系统 reads the night flag of the given context's configuration; without a context it stays dark. */
    public static boolean light(Context context) {
        if (mode != ThemeMode.SYSTEM) return mode == ThemeMode.LIGHT;
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
    }

    /** The mode changes and every open page is repainted only once the choice is on disk. */
    public static boolean set(Context context, ThemeMode next) {
        if (!context.getApplicationContext().getSharedPreferences("native_v3_appearance", Context.MODE_PRIVATE)
                .edit().putString("mode", next.name()).commit()) return false;
        mode = next;
        PageTheme.refreshAll();
        return true;
    }
}
