package com.miretia.nativev3.crm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalCrmContract {
    public static final String ENDPOINT = "https://www.merchant.example/crm-api.php";
    public static final String LOGIN = "https://www.merchant.example/shop/";
    private OriginalCrmContract() {}
    public static JSONObject status(JSONObject data, String uid) throws JSONException {
        JSONObject membership = data.getJSONObject("membership");
        JSONObject account = data.getJSONObject("account");
        if (!Boolean.TRUE.equals(membership.opt("active")) ||
                !account.getString("username").equals("miretia_" + uid) ||
                !LOGIN.equals(account.getString("login_url")) ||
                !account.getString("status").equals("active")) {
            throw new JSONException("Original merchant authority/account mismatch");
        }
        bounded(membership.optString("expires_at"), 64);
        bounded(data.optString("synced_at"), 64);
        bounded(account.optString("initial_password"), 32);
        return data;
    }
    public static JSONObject successData(JSONObject envelope, String action)
            throws JSONException {
        Object data = envelope.get("data");
        if (action.equals("change_password")) {
            if (data instanceof JSONArray && ((JSONArray) data).length() == 0)
                return new JSONObject();
            if (data instanceof JSONObject && ((JSONObject) data).length() == 0)
                return (JSONObject) data;
            throw new JSONException("Original password acknowledgement mismatch");
        }
        if (!(data instanceof JSONObject))
            throw new JSONException("Original account payload required");
        return (JSONObject) data;
    }
    public static void password(String current, String next, String confirmation) {
        if (current.isEmpty() || current.length() > 256 || next.length() < 8 ||
                next.length() > 32 || !next.matches("[A-Za-z0-9@#$%_+\\-.]+") ||
                !next.equals(confirmation)) {
            throw new IllegalArgumentException("Original password contract");
        }
    }
    private static void bounded(String value, int max) throws JSONException {
        if (value.length() > max || value.indexOf('\u0000') >= 0) {
            throw new JSONException("Bounded original field");
        }
    }
}
