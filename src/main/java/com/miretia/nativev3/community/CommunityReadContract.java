/*
 * Validates JSON records for a read-only community view. owner checks a scope object, community
 * and order check an item's fields and return the same object, and orderStatus maps a raw order
 * status to a display label. Every check throws JSONException at the first field that is missing,
 * has the wrong type or breaks a rule, so callers get either the untouched input back or an
 * exception.
 */
package com.miretia.nativev3.community;

import com.miretia.nativev3.domain.DecimalAmount;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityReadContract {
    private CommunityReadContract() {}

    /**
     * Passes only when owner_uid equals uid and the flags are exact Boolean values: read_only is
     * true, and charging_open, asset_operation_performed and provider_contacted are false. A
     * string such as "false" fails, because equals compares against boxed Booleans.
     */
    public static void owner(JSONObject data, String uid) throws JSONException {
        if (!uid.equals(data.getString("owner_uid")) || !Boolean.TRUE.equals(data.get("read_only")) ||
                !Boolean.FALSE.equals(data.get("charging_open")) || !Boolean.FALSE.equals(data.get("asset_operation_performed")) ||
                !Boolean.FALSE.equals(data.get("provider_contacted"))) throw new JSONException("Community owner scope");
    }

    /**
     * Accepts 1 to 19 digits with no leading zero, but 19 digits can still exceed Long.MAX_VALUE.
     * For example, 9999999999999999999 makes parseLong throw, and that is reported as the range
     * error; valid input is returned unchanged.
     */
    public static String id(String value) throws JSONException {
        if (!value.matches("[1-9][0-9]{0,18}")) throw new JSONException("Community ID");
        try { if (Long.parseLong(value) <= 0) throw new Exception(); } catch (Exception e) {
            throw new JSONException("Community ID range");
        }
        return value;
    }

    public static JSONObject community(JSONObject item) throws JSONException {
        // chat_group_id may be "0", meaning no chat group; the other two IDs must be positive.
        id(item.getString("id")); id(item.getString("creator_id")); idOrZero(item.getString("chat_group_id"));
        for (String field : new String[]{"name", "description", "avatar", "join_asset", "condition_asset", "created_at"}) item.getString(field);
        for (String amount : new String[]{"join_fee", "condition_amount"}) DecimalAmount.parse(item.getString(amount));
        if (!item.getString("num_members").matches("0|[1-9][0-9]*")) throw new JSONException("Member count");
        for (String flag : new String[]{"is_joined", "chat_access", "join_open"}) if (!(item.get(flag) instanceof Boolean)) {
            throw new JSONException("Membership boolean");
        }
        if (!item.isNull("holding_qualified") && !(item.get("holding_qualified") instanceof Boolean)) {
            throw new JSONException("Holding proof");
        }
        // Because && binds tighter than ||, the item fails if join_open is true, or if chat_access
        // is true while the user has not joined or the chat group is "0".
        if (item.getBoolean("join_open") || item.getBoolean("chat_access") &&
                (!item.getBoolean("is_joined") || item.getString("chat_group_id").equals("0")))
            throw new JSONException("C read-only membership");
        return item;
    }

    private static void idOrZero(String value) throws JSONException {
        if (!value.equals("0")) id(value);
    }

    public static JSONObject order(JSONObject item) throws JSONException {
        id(item.getString("id")); if (!item.getString("trade_order_id").matches("[A-Za-z0-9_-]{1,64}")) {
            throw new JSONException("Original trade number");
        }
        DecimalAmount.parse(item.getString("amount_rmb")); item.getString("currency"); item.getString("status");
        if (!Boolean.FALSE.equals(item.get("fulfillment_verified")) || !Boolean.FALSE.equals(item.get("automatic_recovery_open"))) {
            throw new JSONException("C fulfillment closed");
        }
        return item;
    }

    /**
     * Known statuses map to fixed Chinese labels, and several aliases share one label; any other
     * value falls through to a generic label that embeds the raw value.
     */
    public static String orderStatus(String value) {
        switch (value) {
            case "pending": case "pending_pay": return "原记录待支付";
            case "created": return "原记录已创建 · 付款未核实";
            case "paid": return "原记录已支付 · 履约需单独核对";
            case "paid_pending_manual": return "原记录已付款 · 待人工核对";
            case "refunded": return "原记录已退款 · 到账另核";
            case "closed": case "canceled": case "cancelled": case "void":
                return "原记录已关闭";
            default: return "原状态：" + value;
        }
    }
}
