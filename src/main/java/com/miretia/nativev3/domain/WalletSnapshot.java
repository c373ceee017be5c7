package com.miretia.nativev3.domain;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The own wallet_snapshot read: one row per card code. A code with no row is reported as absent, never as zero. */
public final class WalletSnapshot {
    public static final class Asset {
        public final boolean recordAvailable, availabilityVerified;
        /** Wallet quantity, its frozen part, the part held by open exchanges, all holdings, and what is usable now. */
        public final String quantity, frozen, exchangeFrozen, totalHeld, available;

        private Asset() {
            recordAvailable = availabilityVerified = false;
            quantity = frozen = exchangeFrozen = totalHeld = available = null;
        }

        private Asset(JSONObject row) throws JSONException {
            recordAvailable = true;
            quantity = decimal(row, "quantity");
            frozen = decimal(row, "frozen_quantity");
            exchangeFrozen = decimal(row, "exchange_frozen_quantity");
            totalHeld = decimal(row, "total_held");
            available = decimal(row, "available_quantity");
            availabilityVerified = totalHeld != null && available != null;
        }
    }

    private final Map<String, Asset> assets = new HashMap<>();

    public WalletSnapshot(JSONObject root) throws JSONException {
        JSONArray rows = root.getJSONArray("wallets");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String code = row.getString("asset_code");
            // A code appearing twice makes the whole snapshot unreadable.
            if (!code.matches("[A-Z]{1,16}") || assets.put(code, new Asset(row)) != null) {
                throw new JSONException("Wallet snapshot row invalid");
            }
        }
    }

    public Asset get(String code) {
        Asset asset = assets.get(code);
        return asset != null ? asset : new Asset();
    }

    /** Absent or JSON null gives null ("not verified"); any other value must be a plain decimal string. */
    private static String decimal(JSONObject row, String key) throws JSONException {
        Object value = row.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof String)) throw new JSONException("Wallet amount invalid");
        try {
            DecimalAmount.nonNegative((String) value);
            return (String) value;
        } catch (IllegalArgumentException invalid) {
            throw new JSONException("Wallet amount invalid");
        }
    }
}
