/*
 * Validates and holds one create request for a shop, product or order owned by one account, whose
 * key must name the same kind as the action. payload parses the stored JSON and requires every
 * field to be a string with no blocked names, matchesReceipt checks a server reply against this
 * request, and s reads one required string field.
 */
package com.miretia.nativev3.commerce;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/** One commerce create request owned by one account. */
public final class CommerceIntent {
    public final String stream = "commerce";
    public final String uid;
    public final String key;
    /**
     * Sorted, unmodifiable copy holding exactly the keys original_action and fields_json.
     */
    public final Map<String, String> fields;

    public CommerceIntent(String uid, String key, Map<String, String> fields) {
        // uid is 1 to 19 digits with no leading zero; key is commerce_v31_, one of the three
        // kinds, an underscore and 32 lowercase hex digits.
        if (uid == null || !uid.matches("[1-9][0-9]{0,18}")
                || key == null || !key.matches(
                        "commerce_v31_(shop|product|order)_[a-f0-9]{32}")
                || !fields.keySet().equals(new HashSet<>(Arrays.asList(
                        "original_action", "fields_json")))) {
            throw new IllegalArgumentException("Original owner/input required");
        }
        String action = fields.get("original_action");
        // Maps the action to the kind its key must carry, so create_product needs a key starting
        // commerce_v31_product_; any other action gives an empty prefix and throws.
        String prefix = "create_shop".equals(action) ? "shop"
                : "create_product".equals(action) ? "product"
                : "create_order".equals(action) ? "order" : "";
        // fields_json must be present and no longer than 24000 characters.
        if (prefix.isEmpty() || !key.startsWith(
                "commerce_v31_" + prefix + "_")
                || fields.get("fields_json") == null
                || fields.get("fields_json").length() > 24000) {
            throw new IllegalArgumentException("Original commerce input required");
        }
        this.uid = uid;
        this.key = key;
        this.fields = Collections.unmodifiableMap(new TreeMap<>(fields));
    }

    public JSONObject payload() throws JSONException {
        // Parses again on every call, and the JSON must repeat this key as request_id.
        JSONObject root = new JSONObject(fields.get("fields_json"));
        if (!key.equals(root.opt("request_id"))) {
            throw new JSONException("Original request key missing");
        }
        for (Iterator<String> i = root.keys(); i.hasNext();) {
            String name = i.next();
            // Every value must be a JSON string, so numbers, booleans, nulls and nested objects
            // fail, and the listed credential, payment and owner names are refused outright.
            if (!(root.opt(name) instanceof String)
                    || Arrays.asList("token", "password", "online_paid",
                    "paid_amount", "user_id", "owner_uid").contains(name)) {
                throw new JSONException("Original field type/scope");
            }
        }
        return root;
    }

    /**
     * asset_operation_performed must be true for create_order and false for the other actions;
     * read_only and bank_payment_performed must be false, and original_data must be an object.
     */
    public boolean matchesReceipt(JSONObject root) {
        return root != null && uid.equals(root.opt("owner_uid"))
                && key.equals(root.opt("request_id"))
                && fields.get("original_action").equals(root.opt("action_name"))
                && Boolean.FALSE.equals(root.opt("read_only"))
                && Boolean.FALSE.equals(root.opt("bank_payment_performed"))
                && Boolean.valueOf("create_order".equals(
                        fields.get("original_action")))
                        .equals(root.opt("asset_operation_performed"))
                && root.optJSONObject("original_data") != null;
    }

    /**
     * Unlike optString, a missing key throws from get and a non-string value is rejected instead
     * of converted.
     */
    public static String s(JSONObject root, String name)
            throws JSONException {
        Object value = root.get(name);
        if (!(value instanceof String)) {
            throw new JSONException("Original string field required");
        }
        return (String) value;
    }
}
