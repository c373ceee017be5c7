/*
 * Keeps one owner's beauty settings in a private SharedPreferences file named after the owner id.
 * load rebuilds BeautySettings from that file, but while defaults_version is below 3 it first
 * stores the defaults and returns them. save writes every field together with that version stamp.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.SharedPreferences;

public final class BeautyPreferences {
    private static final int DEFAULTS_VERSION = 3;

    private final SharedPreferences preferences;

    public BeautyPreferences(Context context, String ownerId) {
        // The id must be 1 to 19 digits with no leading zero: 42 passes, while 042 and 0 fail.
        if (ownerId == null || !ownerId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Beauty preference owner required");
        }
        preferences = context.getApplicationContext()
                .getSharedPreferences("native_v31_beauty_" + ownerId, Context.MODE_PRIVATE);
    }

    public BeautySettings load() {
        try {
            // A never-written file reads 0 here. The fallbacks below matter only for keys that are
            // missing after a version-3 save.
            if (preferences.getInt("defaults_version", 0) < DEFAULTS_VERSION) {
                BeautySettings defaults = BeautySettings.defaults();
                save(defaults);
                return defaults;
            }
            return new BeautySettings(
                    preferences.getBoolean("enabled", true),
                    preferences.getBoolean("smooth_enabled", true),
                    preferences.getInt("smooth", 30),
                    preferences.getBoolean("slim_enabled", true),
                    preferences.getInt("slim", 15),
                    preferences.getBoolean("tone_enabled", false),
                    preferences.getInt("tone", 20),
                    preferences.getString("filter", "natural")
            );
        } catch (RuntimeException exception) {
            // Out-of-range stored values make the constructor throw, and a key stored as another
            // type throws ClassCastException; both cases return defaults without rewriting the
            // file.
            return BeautySettings.defaults();
        }
    }

    public boolean save(BeautySettings settings) {
        return preferences.edit()
                .putInt("defaults_version", DEFAULTS_VERSION)
                .putBoolean("enabled", settings.enabled)
                .putBoolean("smooth_enabled", settings.smoothEnabled)
                .putInt("smooth", settings.smooth)
                .putBoolean("slim_enabled", settings.slimEnabled)
                .putInt("slim", settings.slim)
                .putBoolean("tone_enabled", settings.toneEnabled)
                .putInt("tone", settings.tone)
                .putString("filter", settings.filter)
                .commit();
    }
}
