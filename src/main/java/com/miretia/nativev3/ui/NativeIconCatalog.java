/*
 * Maps short icon keys to drawable resource names in a fixed, read-only table and validates hex
 * code points for font glyphs. renderKey picks which key a caller should draw: it substitutes
 * "more" when the key is missing or cannot be drawn either way. drawableName resolves a vector key
 * and rejects unknown ones. fontCodePoint turns a hex string into a usable code point.
 */
package com.miretia.nativev3.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class NativeIconCatalog {
    /**
     * Insertion-ordered, so vectorKeys iterates in the order of the put calls below; several keys
     * share one drawable name.
     */
    private static final Map<String, String> VECTORS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("discovery-community", "discovery_community");
        m.put("discovery-share", "discovery_share");
        m.put("discovery-miniapps", "discovery_miniapps");
        m.put("discovery-signin", "discovery_signin");
        m.put("discovery-notice", "discovery_notice");
        m.put("discovery-poll", "discovery_poll");
        m.put("discovery-service", "discovery_service");
        m.put("discovery-workbench", "discovery_workbench");
        m.put("discovery-rights", "discovery_rights");
        m.put("discovery-tv", "discovery_tv");
        m.put("discovery-films", "discovery_films");
        m.put("native-group", "native_people");
        m.put("native-contacts", "native_contacts");
        m.put("contact-card", "chat_contact_card");
        m.put("native-tag", "native_tag");
        m.put("emoji", "native_mood");
        m.put("signin", "home_ui_signin");
        m.put("feedback", "home_ui_feedback");
        m.put("idea", "home_ui_idea");
        m.put("receipts", "home_ui_receipts");
        m.put("update", "home_ui_update");
        m.put("advisor", "home_ui_advisor");
        m.put("group", "home_ui_group");
        m.put("notice", "home_ui_notice");
        m.put("almanac", "home_ui_almanac");
        m.put("rights", "home_ui_rights");
        m.put("asset-packet", "native_asset_packet");
        m.put("poll", "native_poll");
        m.put("certificate", "home_ui_certificate");
        m.put("wallet", "home_ui_wallet");
        m.put("security", "home_ui_security");
        m.put("more", "home_ui_more");
        m.put("tv", "home_ui_tv");
        m.put("movies", "home_ui_movies");
        m.put("photo", "home_ui_photo");
        m.put("create", "home_ui_create");
        m.put("nav-home", "home_ui_nav_home");
        m.put("nav-rights", "home_ui_nav_rights");
        m.put("nav-apps", "home_ui_nav_apps");
        m.put("nav-messages", "home_ui_nav_messages");
        m.put("nav-mine", "home_ui_nav_mine");
        m.put("search", "home_ui_search");
        m.put("plus", "home_ui_plus");
        m.put("down", "home_ui_down");
        m.put("right", "home_ui_right");
        m.put("pin", "home_ui_pin");
        m.put("globe", "home_ui_globe");
        m.put("settings", "home_ui_settings");
        m.put("logout", "home_ui_logout");
        m.put("bell", "home_ui_bell");
        m.put("work", "home_ui_work");
        m.put("person", "home_ui_person");
        m.put("heart", "home_ui_heart");
        m.put("clock", "home_ui_clock");
        m.put("shop", "home_ui_shop");
        m.put("list", "home_ui_list");
        m.put("cube", "native_cube");
        m.put("play", "native_play");
        m.put("people", "native_people");
        m.put("tag", "native_tag");
        m.put("social-compass", "social_compass");
        m.put("social-ingot", "social_ingot");
        m.put("social-contacts", "social_contacts");
        m.put("social-person", "social_person");
        m.put("social-chat", "social_chat");
        m.put("social-chat-filled", "social_chat_filled");
        m.put("social-person-filled", "social_person_filled");
        m.put("social-contacts-filled", "social_contacts_filled");
        m.put("social-ingot-filled", "social_ingot_filled");
        m.put("social-reai", "social_reai_filled");
        m.put("social-reai-filled", "social_reai_filled");
        m.put("social-ai-market-filled", "social_ai_market_filled");
        m.put("asset-card-ua", "asset_card_ua");
        m.put("asset-card-ub", "asset_card_ub");
        m.put("asset-card-token", "asset_card_token");
        m.put("asset-card-hong", "asset_card_hong");
        m.put("social-muted", "social_muted");
        m.put("social-qr", "social_qr");
        // Wrapping after filling makes later put calls throw UnsupportedOperationException.
        VECTORS = Collections.unmodifiableMap(m);
    }

    private NativeIconCatalog() {}

    /**
     * Returns a read-only live view of the key set, not a copy.
     */
    static Set<String> vectorKeys() { return VECTORS.keySet(); }
    /**
     * The null check keeps a null key reported as absent.
     */
    static boolean hasVector(String key) { return key != null && VECTORS.containsKey(key); }
    static String renderKey(String key, boolean hasOriginalFont) {
        // A key falls back to "more" when it is null or empty, or when no original font is
        // available and no vector exists. For example, ("foo", false) gives "more", ("foo", true)
        // keeps "foo", and ("bell", false) keeps "bell".
        return key == null || key.isEmpty() || (!hasOriginalFont && !hasVector(key)) ? "more" : key;
    }
    static String drawableName(String key) {
        String value = VECTORS.get(key);
        // A null key also lands here, because the map returns null for it.
        if (value == null) throw new IllegalArgumentException("Unknown native icon " + key);
        return value;
    }
    static int fontCodePoint(String name, String hex) {
        // Four to six hex digits cap the value at 0xFFFFFF, so parseInt below cannot overflow.
        if (name == null || hex == null || !hex.matches("[0-9a-fA-F]{4,6}")) {
            throw new IllegalArgumentException("Missing original icon " + name);
        }
        int code = Integer.parseInt(hex, 16);
        // Rejects values above the Unicode range, zero and the surrogate block. For example,
        // "e8b5" gives 59573, while "d800", "0000" and "110000" throw.
        if (!Character.isValidCodePoint(code) || code == 0 || (code >= 0xd800 && code <= 0xdfff)) {
            throw new IllegalArgumentException("Invalid original icon " + name);
        }
        return code;
    }
}
