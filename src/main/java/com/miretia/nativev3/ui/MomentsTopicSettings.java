/*
 * Wraps the ui_config object, or an empty one when the input or key is missing; flags default to
 * true, and text() returns the fallback for absent or null keys.
 */
package com.miretia.nativev3.ui;

import org.json.JSONObject;

final class MomentsTopicSettings {
    final JSONObject values;

    MomentsTopicSettings(JSONObject ui) {
        JSONObject config = ui == null ? null : ui.optJSONObject("ui_config");
        values = config == null ? new JSONObject() : config;
    }

    boolean enabled() { return values.optBoolean("enabled", true); }
    boolean show(String key) { return values.optBoolean(key, true); }
    String text(String key, String fallback) {
        return values.has(key) && !values.isNull(key) ? values.optString(key) : fallback;
    }
}
