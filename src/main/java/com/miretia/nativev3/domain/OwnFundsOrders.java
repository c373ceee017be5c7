/*
 * Checks JSON responses for the caller's own funds orders of one kind, as a single detail or a
 * bounded page, and builds immutable Order objects. flags verifies the read-only envelope. Order
 * checks ownership, kind, id and decimal formats and the queue rule. Page adds shape, size,
 * duplicate and cursor checks. Most envelope flags are read with opt, so a missing key fails the
 * comparison instead of throwing a missing-key error.
 */
package com.miretia.nativev3.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnFundsOrders {
  private OwnFundsOrders() {}

  /**
   * Same bounds as the commerce id check: 1 to 20 digits with no leading zero, "0" only when
   * zeroOk, and 20-digit values capped at the unsigned 64-bit maximum by an equal-length string
   * comparison.
   */
  public static String id(final Object value, final boolean zeroOk) throws JSONException {
    if (!(value instanceof String)) throw new JSONException("Original ID must be string");
    final String id = (String) value;
    if (!id.matches(zeroOk ? "0|[1-9][0-9]{0,19}" : "[1-9][0-9]{0,19}"))
      throw new JSONException("Original ID invalid");
    if (id.length() == 20 && id.compareTo("18446744073709551615") > 0)
      throw new JSONException("Original ID overflow");
    return id;
  }

  /**
   * o.get throws when the key is absent, so every field read this way must be present, even if its
   * value is JSON null.
   */
  private static String nullable(final JSONObject o, final String k) throws JSONException {
    final Object v = o.get(k);
    if (v == JSONObject.NULL) return null;
    if (!(v instanceof String)) throw new JSONException("Original text must remain string");
    return (String) v;
  }

  /**
   * Allows an optional minus sign, 1 to 30 integer digits and an optional 1 to 18 digit fraction.
   * "-12.50" passes, while "1e5", ".5" and "+3" fail.
   */
  private static String amount(final JSONObject o, final String k) throws JSONException {
    final String v = nullable(o, k);
    if (v != null && !v.matches("-?[0-9]{1,30}(\\.[0-9]{1,18})?"))
      throw new JSONException("Original decimal invalid");
    return v;
  }

  private static void flags(final JSONObject o) throws JSONException {
    // opt returns null for a missing key, which never equals Boolean.TRUE, so an absent read_only
    // flag is rejected.
    if (o.opt("read_only") != Boolean.TRUE || !o.getString("scope").equals("own_original_c2c_orders"))
      throw new JSONException("Funds read scope mismatch");
    for (final String k : new String[]{
        "asset_operation_performed", "realname_rejection_performed",
        "wallet_or_node_created", "payment_receipt_verified"}) {
      if (o.opt(k) != Boolean.FALSE) throw new JSONException("Funds read mutation/receipt mismatch");
    }
  }

  public static OwnFundsOrders.Order detail(
      final JSONObject body, final String owner, final String kind, final String id)
      throws JSONException {
    // The envelope is checked first, then its kind, then the row, and finally the row id against
    // the requested id.
    flags(body);
    if (!body.getString("kind").equals(kind)) throw new JSONException("Funds detail kind mismatch");
    final Order order = new Order(body.getJSONObject("order"), owner, kind);
    if (!order.id.equals(id)) throw new JSONException("Funds selected original mismatch");
    return order;
  }

  public static final class Order {
    public final String id, owner, kind, serial, node, assignedNode, amount, assetAmount,
        status, clientApp, assignmentMode, claimStatus, claimedAt, claimDeadlineAt,
        createdAt, updatedAt, queue;

    private Order(final JSONObject o, final String owner, final String kind) throws JSONException {
      this.id = OwnFundsOrders.id(o.get("id"), false);
      this.owner = OwnFundsOrders.id(o.get("user_id"), false);
      if (!this.owner.equals(owner)) throw new JSONException("Original owner mismatch");
      this.kind = o.getString("type");
      if (!kind.equals(this.kind)) throw new JSONException("Original order kind mismatch");
      serial = OwnFundsOrders.nullable(o, "order_sn");
      node = OwnFundsOrders.nullable(o, "node_id");
      assignedNode = OwnFundsOrders.nullable(o, "assigned_node_id");
      // Node ids are only validated here, with "0" allowed, and are stored as the original
      // strings.
      if (node != null) OwnFundsOrders.id(node, true);
      if (assignedNode != null) OwnFundsOrders.id(assignedNode, true);
      amount = OwnFundsOrders.amount(o, "amount");
      assetAmount = OwnFundsOrders.amount(o, "asset_amount");
      status = OwnFundsOrders.nullable(o, "status");
      clientApp = OwnFundsOrders.nullable(o, "client_app");
      assignmentMode = OwnFundsOrders.nullable(o, "assignment_mode");
      claimStatus = OwnFundsOrders.nullable(o, "claim_status");
      claimedAt = OwnFundsOrders.nullable(o, "claimed_at");
      claimDeadlineAt = OwnFundsOrders.nullable(o, "claim_deadline_at");
      createdAt = OwnFundsOrders.nullable(o, "created_at");
      updatedAt = OwnFundsOrders.nullable(o, "updated_at");
      queue = OwnFundsOrders.nullable(o, "queue_state");
      // Only a withdraw order with status pending_pay and node "0" counts as open. A null node
      // fails "0".equals, so the order is not open.
      final boolean openWithdraw = kind.equals("withdraw") && "pending_pay".equals(status)
          && "0".equals(node);
      // An open withdraw needs queue_state "open_unassigned", and every other order needs it null.
      // For example, a pending_pay withdraw on node "5" must have a null queue. A missing
      // amount_currency key also fails, because opt returns null rather than JSONObject.NULL.
      if (!Objects.equals(queue, openWithdraw ? "open_unassigned" : null)
          || o.opt("amount_currency") != JSONObject.NULL
          || o.opt("amount_currency_verified") != Boolean.FALSE
          || o.opt("bank_receipt_verified") != Boolean.FALSE) {
        throw new JSONException("Original payment evidence mismatch");
      }
    }
  }

  public static final class Page {
    public final List<Order> items;
    public final boolean hasMore;
    public final String next;

    public Page(final JSONObject body, final String owner, final String kind) throws JSONException {
      flags(body);
      if (!body.getString("kind").equals(kind)
          || !body.getString("sort").equals("original_created_at_desc_numeric_id_desc")
          || body.getInt("page_size") != 30
          || !(body.opt("has_more") instanceof Boolean))
        throw new JSONException("Funds page shape mismatch");
      final JSONArray array = body.getJSONArray("items");
      if (array.length() > 30) throw new JSONException("Funds page bound");
      final List<Order> out = new ArrayList<>();
      final Set<String> ids = new HashSet<>();
      for (int i = 0; i < array.length(); i++) {
        final Order order = new Order(array.getJSONObject(i), owner, kind);
        // Duplicate ids within one page are rejected.
        if (!ids.add(order.id)) throw new JSONException("Duplicate original order");
        out.add(order);
      }
      items = Collections.unmodifiableList(out);
      hasMore = body.getBoolean("has_more");
      final Object rawNext = body.get("next_before");
      // next_before is either JSON null or a nonzero id.
      next = rawNext == JSONObject.NULL ? null : OwnFundsOrders.id(rawNext, false);
      // When more rows exist, the page must be non-empty and the cursor must name its last row.
      // When no more rows exist, the cursor must be null.
      if (hasMore && (items.isEmpty() || !items.get(items.size() - 1).id.equals(next))
          || !hasMore && next != null) {
        throw new JSONException("Funds original cursor mismatch");
      }
    }
  }
}
