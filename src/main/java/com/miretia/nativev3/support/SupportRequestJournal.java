package com.miretia.nativev3.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Encrypted per-account record of support writes. The same intent (action and fields, without the
 * request id) claimed again within a day gets the request id it was first sent with, so a retry
 * can never be taken by the server as a new write.
 */
final class SupportRequestJournal {
    private static final long KEEP = 24L * 60L * 60L * 1000L;
    private final SharedPreferences preferences;
    private final SecretBox box;

    SupportRequestJournal(Context context, SecretBox box) {
        preferences = context.getSharedPreferences("native_v3_support_requests", Context.MODE_PRIVATE);
        this.box = box;
    }

    synchronized String claim(String uid, String action, Map<String, String> fields) throws Exception {
        String offered = fields.get("client_request_id");
        if (uid == null || !uid.matches("[1-9][0-9]{0,18}") || offered == null || !offered.matches("[A-Za-z0-9_-]{16,80}")) {
            throw new IllegalArgumentException("Support request identity invalid");
        }
        byte[] aad = ("support-requests:" + uid).getBytes(StandardCharsets.UTF_8);
        String sealed = preferences.getString(uid, "");
        JSONObject entries = sealed.isEmpty() ? new JSONObject()
                : new JSONObject(new String(box.decrypt(Base64.decode(sealed, Base64.NO_WRAP), aad), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // Expired entries, and any written in the future by a clock change, are dropped.
        String oldest = null;
        for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
            String key = keys.next();
            long at = entries.getJSONObject(key).getLong("at");
            if (at > now || now - at > KEEP) keys.remove();
            else if (oldest == null || at < entries.getJSONObject(oldest).getLong("at")) oldest = key;
        }
        StringBuilder intent = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(RequestIntent.canonical(action, fields).getBytes(StandardCharsets.UTF_8))) {
            intent.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        JSONObject earlier = entries.optJSONObject(intent.toString());
        if (earlier != null) return earlier.getString("id");
        // At most 64 intents are kept; the oldest gives way.
        if (entries.length() >= 64) entries.remove(oldest);
        entries.put(intent.toString(), new JSONObject().put("id", offered).put("at", now));
        String next = Base64.encodeToString(box.encrypt(entries.toString().getBytes(StandardCharsets.UTF_8), aad), Base64.NO_WRAP);
        // commit() so the id is on disk before the request that carries it is sent.
        if (!preferences.edit().putString(uid, next).commit()) throw new IOException("Support request journal unsaved");
        return offered;
    }
}
