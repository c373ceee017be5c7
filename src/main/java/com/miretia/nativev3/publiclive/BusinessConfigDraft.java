/*
 * Keeps one encrypted JSON journal per owner id and operation name in a private SharedPreferences
 * file under the key "owner:operation". save serializes the record, checks its size, seals it with
 * SecretBox using associated data built from that key, Base64-encodes it and commits
 * synchronously. load reverses these steps and returns an empty object when nothing is stored.
 * Both methods lock only their own instance.
 */
package com.miretia.nativev3.publiclive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Encrypted owner-scoped edit journals for merchant business configuration writes. */
public final class BusinessConfigDraft {
    private final String key;
    private final byte[] aad;
    private final SharedPreferences preferences;
    private final SecretBox box;

    public BusinessConfigDraft(Context context, String ownerUserId, String operation) {
        // A null owner or operation throws NullPointerException here, not
        // IllegalArgumentException.
        if (!ownerUserId.matches("[1-9][0-9]{0,18}") || !operation.matches("[a-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("Business owner/scope required");
        }
        // Operation names cannot contain ':', so each owner and operation pair maps to a distinct
        // key, such as "12:shop-update".
        key = ownerUserId + ":" + operation;
        aad = ("miretia-business33:" + key).getBytes(StandardCharsets.UTF_8);
        preferences = context.getSharedPreferences(
                "native_v33_business_drafts", Context.MODE_PRIVATE);
        box = new SecretBox("com.miretia.reai3");
    }

    public synchronized JSONObject load() throws Exception {
        // A missing entry reads as "" and gives an empty JSONObject.
        String sealed = preferences.getString(key, "");
        if (sealed.isEmpty()) {
            return new JSONObject();
        }
        // Limits the stored text to 131,072 characters. A 64 KiB plaintext from save grows to
        // about 87,400 Base64 characters plus what sealing adds.
        if (sealed.length() > 128 * 1024) {
            throw new IOException("Business journal oversized");
        }
        return new JSONObject(new String(
                box.decrypt(Base64.decode(sealed, Base64.NO_WRAP), aad),
                StandardCharsets.UTF_8));
    }

    public synchronized void save(JSONObject record) throws Exception {
        byte[] plain = record.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > 64 * 1024) {
            throw new IOException("Business journal oversized");
        }
        try {
            String sealed = Base64.encodeToString(
                    box.encrypt(plain, aad), Base64.NO_WRAP);
            // commit writes synchronously and returns false on failure, which becomes an
            // exception.
            if (!preferences.edit().putString(key, sealed).commit()) {
                throw new IOException("Business journal unconfirmed");
            }
        } finally {
            // Only the plaintext byte copy can be wiped. The JSONObject and the sealed String stay
            // in memory.
            Arrays.fill(plain, (byte) 0);
        }
    }

}
