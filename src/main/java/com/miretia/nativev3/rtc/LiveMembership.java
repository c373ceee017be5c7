/*
 * Sends status, receipt and purchase requests to one membership endpoint through the runtime's
 * asynchronous API client, and checks the JSON they return against the fixed plans in Plan.
 * validStatus accepts a status payload only if its active flag, expiry, asset code, balance and
 * plan list all agree with Plan; matches accepts a purchase or receipt record only if it carries
 * the same plan, request key and price and a valid period. The same request key is sent by
 * purchase and looked up by receipt.
 */
package com.miretia.nativev3.rtc;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.LegacyApiClient;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native client for the PHP livestream membership service. */
public final class LiveMembership {
    public static final String ENDPOINT = "api_live_membership_v1.php";
    public static final String REQUIRED = "LIVE_MEMBERSHIP_REQUIRED";

    private LiveMembership() {}

    /**
     * Prices are decimal strings compared through BigDecimal, so "9.9" and "9.90" count as equal.
     */
    public enum Plan {
        MONTHLY("monthly", "月度", "9.90", 1),
        YEARLY("yearly", "年度", "99.00", 12);

        public final String id, label, price; final int months;
        Plan(String id, String label, String price, int months) {
            this.id = id; this.label = label; this.price = price; this.months = months;
        }
        /**
         * Matching is exact and case sensitive; an unknown id throws IllegalArgumentException,
         * which the validators catch and turn into false.
         */
        public static Plan from(String id) {
            for (Plan plan : values()) if (plan.id.equals(id)) return plan;
            throw new IllegalArgumentException("Unknown livestream plan");
        }
    }

    public static void status(NativeRuntime runtime, LegacyApiClient.Completion callback) {
        runtime.api.post(ENDPOINT, "status", Collections.<String, String>emptyMap(), callback);
    }

    public static void receipt(NativeRuntime runtime, String key,
                               LegacyApiClient.Completion callback) {
        runtime.api.post(ENDPOINT, "receipt", Collections.singletonMap("request_key", key), callback);
    }

    public static void purchase(NativeRuntime runtime, Plan plan, String requestKey,
                                LegacyApiClient.Completion callback) {
        // Insertion order keeps plan before request_key in the posted fields.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("plan", plan.id);
        fields.put("request_key", requestKey);
        runtime.api.post(ENDPOINT, "purchase", fields, callback);
    }

    /**
     * Active must be a JSON boolean, an active membership needs a positive expiry, the asset code
     * must be TOKEN, balance must parse as a decimal, and the plan list must hold each Plan
     * exactly once with its months and price.
     */
    public static boolean validStatus(JSONObject data) {
        if (data == null || !(data.opt("active") instanceof Boolean)
                || data.optBoolean("active") && data.optLong("expires_at_epoch", 0) <= 0
                || !"TOKEN".equals(data.optString("asset_code"))) return false;
        JSONArray plans = data.optJSONArray("plans");
        // With the count equal to the number of plans and duplicates rejected below, every plan
        // must appear once; two monthly entries fail at seen.add.
        if (plans == null || plans.length() != Plan.values().length) return false;
        Set<Plan> seen = EnumSet.noneOf(Plan.class);
        try {
            // Parsed only to validate; a malformed number throws NumberFormatException, an
            // IllegalArgumentException caught below.
            new BigDecimal(data.getString("balance"));
            for (int i = 0; i < plans.length(); i++) {
                JSONObject item = plans.getJSONObject(i);
                Plan plan = Plan.from(item.getString("id"));
                if (!seen.add(plan) || item.getInt("months") != plan.months
                        || new BigDecimal(item.getString("price")).compareTo(new BigDecimal(plan.price)) != 0) return false;
            }
            return true;
        } catch (JSONException | IllegalArgumentException ignored) { return false; }
    }

    /**
     * Requires the same request key and plan, a positive start, an expiry after the start, and a
     * price numerically equal to the plan's, so "99" matches "99.00".
     */
    public static boolean matches(JSONObject data, Plan plan, String requestKey) {
        if (data == null || !requestKey.equals(data.optString("request_key"))
                || !plan.id.equals(data.optString("plan"))
                || data.optLong("starts_at_epoch") <= 0
                || data.optLong("expires_at_epoch") <= data.optLong("starts_at_epoch")) return false;
        try {
            return new BigDecimal(data.getString("price")).compareTo(new BigDecimal(plan.price)) == 0;
        } catch (JSONException | IllegalArgumentException ignored) { return false; }
    }
}
