/*
 * Parses a read-only subscription page, a plan catalog plus one page of past orders, into typed
 * Plan, Order and Page objects. Page is the entry point: it checks that the payload belongs to the
 * given owner and matches two pinned source digests. It also checks that the payload reports no
 * changes, then builds each Plan and Order, whose constructors run the static value checks. Every
 * check throws on failure, so a constructed Page holds only values that passed. The static
 * checkers return their input unchanged.
 */
package com.miretia.nativev3.membership;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Source-pinned subscription/order contract. */
public final class MembershipPurchaseContract {
    /**
     * Page requires root.source_sha256 to equal this exactly.
     */
    public static final String SOURCE = "d59d169332f8469d4035aca168fa772d1173eccbe0b942f527be6620e960db97";
    /**
     * Page requires root.catalog_source_sha256 to equal this exactly.
     */
    public static final String CATALOG = "908151f8f9c43d0bab81f3579bc2f90efba9e2fa8f3cc6ade3708d78231c8800";
    private MembershipPurchaseContract() {}
    /**
     * Positive canonical decimal up to the unsigned 64-bit maximum, with zero rejected. It is also
     * used for period_days, so a period must be at least 1.
     */
    public static String id(String value) { if (value == null || !value.matches("[1-9][0-9]{0,19}") || value.length() == 20 && value.compareTo("18446744073709551615") > 0) throw new IllegalArgumentException("原订单编号无效"); return value; }
    /**
     * One to 80 chars of lowercase ASCII letters, digits or underscore. Uppercase or an empty key
     * fails.
     */
    public static String planKey(String value) { if (value == null || !value.matches("[a-z0-9_]{1,80}")) throw new IllegalArgumentException("原套餐标识无效"); return value; }
    public static String mode(String value) { if (!Arrays.asList("personal", "merchant").contains(value)) throw new IllegalArgumentException("原订阅类型无效"); return value; }
    /**
     * Plain decimal with up to 20 integer digits and 1 to 8 fraction digits, strictly positive.
     * "0.5" passes, "0.00" fails on signum, and "01", "1." and "-1" fail the pattern.
     */
    public static String money(String value) { if (value == null || !value.matches("(?:0|[1-9][0-9]{0,19})(?:\\.[0-9]{1,8})?") || new BigDecimal(value).signum() <= 0) throw new IllegalArgumentException("原订阅金额无效"); return value; }

    /**
     * once_per_user must be present as a boolean but is not kept. payment is limited to token or
     * alipay, and label to 1 to 256 chars.
     */
    public static final class Plan { public final String key, label, amount, mode, payment, days; public Plan(JSONObject item) throws JSONException { key = planKey(requireString(item, "plan_key")); label = requireString(item, "label"); amount = money(requireString(item, "amount")); mode = mode(requireString(item, "mode")); payment = requireString(item, "payment"); days = id(requireString(item, "period_days")); if (label.isEmpty() || label.length() > 256 || !Arrays.asList("token", "alipay").contains(payment) || !(item.opt("once_per_user") instanceof Boolean)) throw new JSONException("Original plan invalid"); } }
    /**
     * amount comes from amount_token whatever the currency is. status is kept as text of 1 to 64
     * chars with no allowed-value list.
     */
    public static final class Order { public final String id, key, mode, amount, days, status, currency; public Order(JSONObject item) throws JSONException { id = id(requireString(item, "id")); key = planKey(requireString(item, "plan_key")); mode = mode(requireString(item, "membership_mode")); amount = money(requireString(item, "amount_token")); days = id(requireString(item, "period_days")); status = requireString(item, "status"); currency = requireString(item, "currency"); if (!Arrays.asList("TOKEN", "CNY", "unknown").contains(currency)) throw new JSONException("Original currency unavailable"); if (status.isEmpty() || status.length() > 64) throw new JSONException("Original order state unavailable"); } }
    /**
     * Proof fields are read with opt, so a missing key fails the same check as a wrong value. Plan
     * keys must be unique, and order ids must fall strictly in numeric order, for example 900,
     * 850, 12. next_before may be absent or null, giving null. has_more true needs exactly 30
     * orders with next equal to the last id, and false needs next null.
     */
    public static final class Page { public final List<Plan> plans = new ArrayList<>(); public final List<Order> orders = new ArrayList<>(); public final boolean more; public final String next; public Page(JSONObject root, String owner) throws JSONException { if (!"miretia-original-membership-purchase-read-v1".equals(root.opt("schema")) || !owner.equals(root.opt("owner_uid")) || !SOURCE.equals(root.opt("source_sha256")) || !CATALOG.equals(root.opt("catalog_source_sha256")) || !Boolean.TRUE.equals(root.opt("read_only")) || !Boolean.FALSE.equals(root.opt("orders_changed")) || !Boolean.FALSE.equals(root.opt("asset_operations_performed")) || !Boolean.FALSE.equals(root.opt("entitlements_changed")) || !Boolean.FALSE.equals(root.opt("create_receipt_claimed"))) throw new JSONException("Original subscription owner proof required"); JSONArray payloadPlans = root.getJSONArray("plans"); JSONArray records = root.getJSONArray("items"); if (payloadPlans.length() < 1 || payloadPlans.length() > 100 || records.length() > 30 || !(root.opt("has_more") instanceof Boolean)) throw new JSONException("Original subscription bounds"); Set<String> seen = new HashSet<>(); for (int i = 0; i < payloadPlans.length(); i++) { Plan plan = new Plan(payloadPlans.getJSONObject(i)); if (!seen.add(plan.key)) throw new JSONException("Duplicate plan"); plans.add(plan); } String previous = null; for (int i = 0; i < records.length(); i++) { Order order = new Order(records.getJSONObject(i)); if (previous != null && (order.id.length() > previous.length() || order.id.length() == previous.length() && order.id.compareTo(previous) >= 0)) throw new JSONException("Order cursor changed"); previous = order.id; orders.add(order); } more = root.getBoolean("has_more"); next = root.isNull("next_before") ? null : id(requireString(root, "next_before")); if ((more && (orders.size() != 30 || !Objects.equals(previous, next))) || (!more && next != null)) throw new JSONException("Original next cursor unavailable"); } }
    /**
     * get throws when the key is absent. JSON null and any non-string value are rejected, with no
     * length limit.
     */
    private static String requireString(JSONObject item, String key) throws JSONException { Object value = item.get(key); if (!(value instanceof String)) throw new JSONException("Original string required"); return (String) value; }
}
