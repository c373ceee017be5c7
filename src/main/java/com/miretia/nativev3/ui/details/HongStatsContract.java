/*
 * Validates a JSON HONG stats read response before any of its values can be shown. The constructor
 * checks the schema name, that owner_uid equals the given uid, that read_only is true, and that
 * both source hashes equal the pinned constants. It then requires each listed side-effect flag to
 * be false and checks the shape of each date and stats field. Any mismatch throws JSONException,
 * so a built instance holds only checked fields, and value returns a stats entry's raw string.
 */
package com.miretia.nativev3.ui.details;

import org.json.JSONObject;

public final class HongStatsContract {
    public static final String API_SHA = "d64ae25f4f07f7ae89c45c7dbeded635a800208323d79dd721d2981916cd70db";
    public static final String MEMBER_SHA = "46b45738d0d39b4965b1df0e6e0860d94f98f5604a142cc0e08fe19840340cc5";
    public final String date, plannedDate; public final boolean walletExists, activated; private final JSONObject stats;
    /**
     * Uses get, so a missing key throws, and a present value that is not a String (number,
     * boolean, null) also throws instead of being turned into text.
     */
    private static String text(JSONObject r, String k) throws org.json.JSONException{ Object v=r.get(k); if(!(v instanceof String)) throw new org.json.JSONException("Original HONG string"); return (String)v; }
    public HongStatsContract(JSONObject r, String uid) throws org.json.JSONException{
        // opt must return the Boolean.TRUE instance, so a missing read_only, a string "true" or a
        // JSON null all fail.
        if(!"miretia-hong-stats-read-v1".equals(text(r,"schema"))||!uid.equals(text(r,"owner_uid"))||r.opt("read_only")!=Boolean.TRUE||
            !API_SHA.equals(text(r,"source_api_sha256"))||!MEMBER_SHA.equals(text(r,"source_member_sha256")))throw new org.json.JSONException("Original HONG scope");
        for(String k:new String[]{"asset_operation_performed","settlement_performed","wallet_created","schema_created"}) if(r.opt(k)!=Boolean.FALSE) throw new org.json.JSONException("Unexpected HONG side effect");
        if(!(r.opt("source_wallet_exists") instanceof Boolean)) throw new org.json.JSONException("Original HONG wallet presence");
        walletExists=r.getBoolean("source_wallet_exists"); date=text(r,"stats_date"); plannedDate=text(r,"planned_date");
        // Only the digit pattern is checked; month and day ranges are not.
        if(!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")||!plannedDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new org.json.JSONException("Original HONG clock");
        stats=r.getJSONObject("stats");
        // Decimals need exactly four fraction digits and no leading zeros, with an integer part of
        // at most 65 digits: "0.5000" and "-3.1200" pass, while "12.5" and "007.0000" fail.
        for(String k:new String[]{"platform_token_total","platform_token_today","personal_token_total","personal_token_today","available_hong","frozen_hong","today_dividend_token_planned"}) if(!text(stats,k).matches("-?(?:0|[1-9][0-9]{0,64})\\.[0-9]{4}"))throw new org.json.JSONException("Original HONG decimal");
        // Whole-number text with no leading zeros: "0" and "-12" pass, while "012" and "1.0" fail.
        for(String k:new String[]{"dividend_units","platform_dividend_units","platform_dividend_units_public","platform_dividend_units_shareholder","active_dividend_token_plans"}) if(!text(stats,k).matches("-?(?:0|[1-9][0-9]{0,64})"))throw new org.json.JSONException("Original HONG index");
        if(!(stats.opt("is_activated") instanceof Boolean)) throw new org.json.JSONException("Original HONG activation"); activated=stats.getBoolean("is_activated");
    }
    public String value(String k) throws org.json.JSONException{ return text(stats,k); }
}
