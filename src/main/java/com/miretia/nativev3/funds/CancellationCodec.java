/*
 * Checks server JSON for a withdrawal-order cancellation against exact expected shapes, turns it
 * into CancellationContract values, and writes those values back out as a request body and a
 * journal record. preparation reads the first server answer into a Preparation; an Intent built
 * from it is sent through payload, saved through pack and reloaded through unpack. receipt and
 * lookup then check the server's result against that same Intent. Each check throws a plain
 * Exception on the first mismatch, and the contract constructors add format checks on identifiers,
 * hashes and amounts.
 */
package com.miretia.nativev3.funds;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public final class CancellationCodec {
  private CancellationCodec() {}

  /**
   * Requires a real JSON string: a number or boolean at key is rejected rather than converted, and
   * org.json's get throws if the key is absent.
   */
  private static String text(JSONObject object, String key) throws Exception {
    Object value = object.get(key);
    if (!(value instanceof String)) throw new Exception("Typed string required");
    return (String) value;
  }

  /**
   * Passes only when the stored value is a JSON boolean equal to expected; the string "true" or
   * the number 1 fails because Boolean.equals needs a Boolean.
   */
  private static void flag(JSONObject object, String key, boolean expected) throws Exception {
    if (!Boolean.valueOf(expected).equals(object.get(key))) {
      throw new Exception("Exact boolean required");
    }
  }

  private static void eq(JSONObject object, String key, String expected) throws Exception {
    if (!expected.equals(text(object, key))) throw new Exception("Original scope differs");
  }

  /**
   * The field names must match expected exactly as a set, so an extra field and a missing one both
   * fail.
   */
  private static void keys(JSONObject object, String... expected) throws Exception {
    Set<String> actual = new HashSet<>();
    Iterator<String> names = object.keys();
    while (names.hasNext()) actual.add(names.next());
    if (!actual.equals(new HashSet<>(Arrays.asList(expected)))) {
      throw new Exception("Unreviewed response fields");
    }
  }

  /**
   * Binds the preparation to the caller's owner uid and to the orderId the caller asked about, not
   * to values the server chooses.
   */
  public static CancellationContract.Preparation preparation(
      JSONObject response, CancellationContract.Owner owner, String orderId) throws Exception {
    keys(
        response,
        "confirmation_id",
        "context_sha256",
        "expires_epoch",
        "owner_uid",
        "action_name",
        "preview",
        "requires_explicit_confirmation",
        "technical_confirmation_recorded",
        "original_order_created",
        "financial_operation_performed",
        "notification_delivered");
    eq(response, "owner_uid", owner.uid);
    eq(response, "action_name", "withdraw_cancel");
    flag(response, "requires_explicit_confirmation", true);
    flag(response, "technical_confirmation_recorded", true);
    for (String key :
        new String[] {
          "original_order_created", "financial_operation_performed", "notification_delivered"
        }) flag(response, key, false);
    // Only Integer or Long pass, so a fractional or string expiry is rejected before the cast
    // below.
    Object expires = response.get("expires_epoch");
    if (!(expires instanceof Integer) && !(expires instanceof Long)) {
      throw new Exception("Exact expiry required");
    }
    JSONObject preview = response.getJSONObject("preview");
    keys(
        preview,
        "type",
        "order_id",
        "node_id",
        "fiat_currency",
        "fiat_amount",
        "asset_code",
        "asset_amount",
        "payee_confirmation",
        "effect",
        "policy_sha256",
        "notification_state",
        "bank_payment_performed");
    eq(preview, "type", "withdraw");
    eq(preview, "order_id", orderId);
    eq(preview, "asset_code", "TOKEN");
    eq(preview, "fiat_currency", "CNY");
    eq(preview, "effect", "release_exact_original_pending_order_freeze");
    eq(preview, "notification_state", "not_queued_until_commit");
    flag(preview, "bank_payment_performed", false);
    // payee_confirmation must be present and JSON null; a missing key makes get throw.
    if (preview.get("payee_confirmation") != JSONObject.NULL) {
      throw new Exception("Cancellation must not return a payout account");
    }
    // The Preparation constructor further checks hash, id and positive amount formats and may
    // throw IllegalArgumentException.
    return new CancellationContract.Preparation(
        owner,
        text(response, "confirmation_id"),
        text(response, "context_sha256"),
        orderId,
        text(preview, "node_id"),
        text(preview, "asset_amount"),
        text(preview, "fiat_amount"),
        text(preview, "policy_sha256"),
        ((Number) expires).longValue());
  }

  /**
   * Request body for the confirm call; the Intent's payload hash covers owner uid, confirmation,
   * context and confirmed, but not command_key.
   */
  public static JSONObject payload(CancellationContract.Intent intent) throws Exception {
    return new JSONObject()
        .put("confirmation_id", intent.preparation.confirmation)
        .put("context_sha256", intent.preparation.contextHash)
        .put("command_key", intent.commandKey)
        .put("confirmed", true);
  }

  /**
   * Version 1 journal record of an intent; payload_sha is stored so unpack can recompute and
   * compare it.
   */
  public static JSONObject pack(CancellationContract.Intent intent) throws Exception {
    CancellationContract.Preparation p = intent.preparation;
    return new JSONObject()
        .put("version", 1)
        .put("uid", p.owner.uid)
        .put("key", intent.commandKey)
        .put("confirmation", p.confirmation)
        .put("context", p.contextHash)
        .put("order", p.order)
        .put("node", p.node)
        .put("asset", p.assetAmount)
        .put("fiat", p.fiatAmount)
        .put("policy", p.policy)
        .put("expires", p.expires)
        .put("payload_sha", intent.payloadHash);
  }

  /**
   * Accepts only records with exactly the keys pack writes and a version of exactly the integer 1;
   * the stored uid must equal the caller's owner uid, while the owner epoch comes from the caller,
   * not the record.
   */
  public static CancellationContract.Intent unpack(
      JSONObject pack, CancellationContract.Owner owner) throws Exception {
    keys(
        pack, "version", "uid", "key", "confirmation", "context", "order", "node", "asset", "fiat",
        "policy", "expires", "payload_sha");
    if (!Integer.valueOf(1).equals(pack.get("version"))) {
      throw new Exception("Explicit journal version required");
    }
    eq(pack, "uid", owner.uid);
    Object expires = pack.get("expires");
    if (!(expires instanceof Integer) && !(expires instanceof Long)) {
      throw new Exception("Exact expiry required");
    }
    CancellationContract.Intent intent =
        new CancellationContract.Intent(
            new CancellationContract.Preparation(
                owner,
                text(pack, "confirmation"),
                text(pack, "context"),
                text(pack, "order"),
                text(pack, "node"),
                text(pack, "asset"),
                text(pack, "fiat"),
                text(pack, "policy"),
                ((Number) expires).longValue()),
            text(pack, "key"));
    // The Intent constructor recomputed the hash from the record's uid, confirmation and context,
    // so a record whose values differ from when it was packed fails here.
    eq(pack, "payload_sha", intent.payloadHash);
    return intent;
  }

  /**
   * Unlike preparation, no exact field set is enforced here; only the named fields are checked,
   * and any of them that is absent makes get throw.
   */
  public static CancellationContract.Receipt receipt(
      JSONObject response, CancellationContract.Intent intent) throws Exception {
    eq(response, "action_name", "withdraw_cancel");
    flag(response, "financial_operation_performed", true);
    flag(response, "historical_receipt_not_current_order_state", true);
    for (String false_key :
        new String[] {
          "bank_payment_performed",
          "bank_receipt_verified",
          "notification_delivered",
          "original_transfer_ledger_created"
        }) flag(response, false_key, false);
    eq(response, "notification_state", "pending_outbox");
    if (response.get("confirmed_payee_snapshot") != JSONObject.NULL) {
      throw new Exception("Cancellation receipt must not disclose payee");
    }
    JSONObject original = response.getJSONObject("original_order");
    eq(original, "type", "withdraw");
    eq(original, "status", "cancelled");
    JSONObject before = response.getJSONObject("before");
    JSONObject after = response.getJSONObject("after");
    JSONObject beforeWallet = before.getJSONObject("own_wallet");
    JSONObject afterWallet = after.getJSONObject("own_wallet");
    flag(before, "other_advisor_pool_totals_disclosed", false);
    // Both snapshots must name the intent's node, and after must carry a null node_frozen_delta.
    eq(before, "selected_node_id", intent.preparation.node);
    eq(after, "selected_node_id", intent.preparation.node);
    if (after.get("node_frozen_delta") != JSONObject.NULL) {
      throw new Exception("Own cancellation cannot move advisor reserve");
    }
    // The Receipt constructor compares identity fields with the intent and checks that the wallet
    // moved by exactly the asset amount.
    return new CancellationContract.Receipt(
        intent,
        text(response, "owner_uid"),
        text(response, "command_key"),
        text(response, "command_id"),
        text(response, "confirmation_id"),
        text(response, "context_sha256"),
        text(response, "payload_sha256"),
        text(response, "policy_sha256"),
        text(original, "id"),
        text(original, "node_id"),
        text(original, "asset_amount"),
        text(original, "fiat_amount"),
        text(beforeWallet, "quantity"),
        text(beforeWallet, "frozen_quantity"),
        text(afterWallet, "quantity"),
        text(afterWallet, "frozen_quantity"));
  }

  public static CancellationContract.Receipt lookup(
      JSONObject response, CancellationContract.Intent intent) throws Exception {
    // A lookup yields a receipt only when the response declares itself read-only and claims no
    // financial operation by the lookup.
    flag(response, "read_only", true);
    flag(response, "absence_proves_unsent", false);
    flag(response, "financial_operation_performed_by_lookup", false);
    Object found = response.get("found");
    if (!(found instanceof Boolean)) throw new Exception("Exact found flag required");
    // Returns null when found is false, and receipt must then be JSON null; callers get null for
    // not found rather than an exception.
    if (found.equals(Boolean.FALSE)) {
      if (response.get("receipt") != JSONObject.NULL) {
        throw new Exception("Unknown receipt shape");
      }
      return null;
    }
    return receipt(response.getJSONObject("receipt"), intent);
  }
}
