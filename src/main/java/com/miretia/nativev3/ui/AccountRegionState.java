/*
 * Checks and formats a region JSON object whose fields are read in KEYS order. complete needs
 * every field to be non-blank after trimming. summary joins the non-blank values with " · ", shows
 * the country code as a Simplified Chinese country name, and adds a prompt line when any field is
 * blank.
 */
package com.miretia.nativev3.ui;

import java.util.Locale;

import org.json.JSONObject;

public final class AccountRegionState {
    public static final String[] KEYS = {"country_code", "province", "city", "district", "street"};

    private AccountRegionState() {}

    public static boolean complete(JSONObject area) {
        if (area == null) return false;
        for (String key : KEYS) if (area.optString(key, "").trim().isEmpty()) return false;
        return true;
    }

    public static String countryName(String code) {
        // An empty code returns the unfilled label instead of building a Locale.
        return code.isEmpty() ? "未填写" : new Locale("", code).getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
    }

    public static String summary(JSONObject area) {
        StringBuilder out = new StringBuilder();
        for (String key : KEYS) {
            String value = area.optString(key, "").trim();
            if (value.isEmpty()) continue;
            if (out.length() > 0) out.append(" · ");
            out.append(key.equals("country_code") ? countryName(value) : value);
        }
        if (!complete(area)) {
            if (out.length() > 0) out.append("\n");
            out.append("待补全归属区域 ›");
        }
        return out.toString();
    }
}
