/*
 * Parses server JSON envelopes for an advisor withdrawal into AdvisorOperation values. It rejects
 * any envelope whose schema, identity fields, amounts or boolean flags differ from what the
 * caller's owner or intent requires, throwing JSONException at the first mismatch. The text, flag
 * and nullable helpers demand exact JSON types instead of coercing them. prepared builds an Intent
 * from a confirm envelope, and receipt, retirement and lookup check later envelopes against that
 * same Intent. pack and unpack store an Intent locally and read it back, and unpack re-runs the
 * Intent constructor so stored data is validated again.
 */
package com.miretia.nativev3.advisor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict original-shaped envelopes. Success requires all exact local semantic matches. */
public final class AdvisorCodec {
  private AdvisorCodec() {}

  /**
   * Returns the value only if it is a JSON string; a number, boolean or JSON null is rejected, and
   * a missing key throws from get.
   */
  private static String text(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    if (!(value instanceof String)) throw new JSONException("Exact original text required");
    return (String) value;
  }

  /**
   * Compares by identity with the Boolean constants, so only a JSON boolean of the expected value
   * passes; a missing key (opt gives null) or the string "true" fails.
   */
  private static void flag(JSONObject object, String key, boolean expected) throws JSONException {
    if (object.opt(key) != (expected ? Boolean.TRUE : Boolean.FALSE)) {
      throw new JSONException("Original semantic flag");
    }
  }

  /**
   * Maps JSON null to Java null; any other value must be a string, and a missing key throws.
   */
  private static String nullable(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    return value == JSONObject.NULL ? null : text(object, key);
  }

  /**
   * Requires the six fields shared by receipt and retirement envelopes to equal the intent's
   * values exactly; payload_sha256 is the fallback branch of the chain.
   */
  private static void identity(JSONObject body, AdvisorOperation.Intent intent) throws JSONException {
    String[] fields = {
        "owner_uid", "operation_key", "action", "order_id", "context_sha256", "payload_sha256"};
    for (String field : fields) {
      String expected = field.equals("owner_uid") ? intent.owner.uid
          : field.equals("operation_key") ? intent.operationKey
          : field.equals("action") ? intent.operation
          : field.equals("order_id") ? intent.orderId
          : field.equals("context_sha256") ? intent.contextHash : intent.payloadHash;
      if (!expected.equals(text(body, field))) {
        throw new JSONException("Original owner/key/context mismatch");
      }
    }
  }

  public static AdvisorOperation.Intent prepared(
      JSONObject body, AdvisorOperation.Owner owner, String key, String action, String order)
      throws Exception {
    // The owner, key, action and order passed in must match the envelope, so the Intent below is
    // built from the caller's values and cannot be redirected by the server.
    if (!"miretia-advisor-withdraw-confirm-v1".equals(text(body, "schema"))
        || !owner.uid.equals(text(body, "owner_uid")) || !key.equals(text(body, "operation_key"))
        || !action.equals(text(body, "action")) || !order.equals(text(body, "order_id"))
        || !"TOKEN".equals(text(body, "asset_code")) || !"CNY".equals(text(body, "fiat_currency"))
    ) throw new JSONException("Original prepare scope");
    flag(body, "technical_confirmation_only", true);
    flag(body, "asset_operation_performed", false);
    flag(body, "bank_payment_performed", false);
    // Accepts only integral JSON numbers; a fractional number or a quoted string fails before the
    // long conversion below.
    Object expires = body.get("expires_epoch");
    if (!(expires instanceof Integer) && !(expires instanceof Long)) {
      throw new JSONException("Exact expiry");
    }
    // The Intent constructor does the deeper checks: it recomputes the payload hash, normalises
    // amounts and enforces the status, node and payee rules for the action.
    return new AdvisorOperation.Intent(owner, key, action, order, text(body, "context_sha256"),
        text(body, "payload_sha256"), text(body, "asset_amount"), text(body, "fiat_amount"),
        text(body, "original_status"), text(body, "original_node_id"),
        text(body, "payee_name_masked"), nullable(body, "payee_display"),
        ((Number) expires).longValue());
  }

  public static AdvisorOperation.Receipt receipt(
      JSONObject body, AdvisorOperation.Intent intent) throws Exception {
    // A receipt must be the same schema as its intent's operation and must not claim bank payment,
    // verification or current order state.
    if (!"miretia-advisor-withdraw-receipt-v1".equals(text(body, "schema"))) {
      throw new JSONException("Original receipt schema");
    }
    identity(body, intent);
    flag(body, "bank_payment_performed", false);
    flag(body, "bank_receipt_verified", false);
    flag(body, "current_order_state_claimed", false);
    flag(body, "historical_receipt", true);
    // Amounts are compared as text against the intent's normalised values, so "12.5" would not
    // match an intent holding "12.5000". asset_operation_performed only has to be a boolean here;
    // Receipt decides which value is allowed.
    if (!"TOKEN".equals(text(body, "asset_code")) || !"CNY".equals(text(body, "fiat_currency"))
        || !intent.asset.equals(text(body, "asset_amount"))
        || !intent.fiat.equals(text(body, "fiat_amount"))
        || !(body.opt("asset_operation_performed") instanceof Boolean)) {
      throw new JSONException("Original receipt amount");
    }
    return new AdvisorOperation.Receipt(intent, text(body, "historical_status"),
        text(body, "historical_node_id"), nullable(body, "original_ledger_id"),
        text(body, "advisor_pool_delta"), text(body, "user_frozen_delta"),
        body.getBoolean("asset_operation_performed"));
  }

  public static AdvisorOperation.Retirement retirement(
      JSONObject body, AdvisorOperation.Intent intent) throws Exception {
    // Thirteen keys; the envelope must contain exactly these, so an extra or missing key is
    // rejected before any value is read.
    Set<String> exact = new HashSet<>(Arrays.asList(
        "schema", "owner_uid", "operation_key", "action", "order_id", "context_sha256",
        "payload_sha256", "retirement_committed", "late_execution_blocked",
        "original_key_executed", "asset_operation_performed", "bank_payment_performed",
        "current_order_state_claimed"));
    Set<String> actual = new HashSet<>();
    for (Iterator<String> keys = body.keys(); keys.hasNext();) actual.add(keys.next());
    if (!actual.equals(exact) || !"miretia-advisor-withdraw-retired-v1".equals(text(body, "schema"))) {
      throw new JSONException("Exact retired envelope");
    }
    // Only after identity, both true flags and all four false flags pass is a Retirement created.
    identity(body, intent);
    flag(body, "retirement_committed", true);
    flag(body, "late_execution_blocked", true);
    String[] zero = {"original_key_executed", "asset_operation_performed",
        "bank_payment_performed", "current_order_state_claimed"
    };
    for (String field : zero) flag(body, field, false);
    return AdvisorOperation.retired(intent);
  }

  /**
   * Returns the server's stored result for this owner's key, or null when the server reports it
   * was not found.
   */
  public static JSONObject lookup(JSONObject body, AdvisorOperation.Intent intent) throws Exception {
    if (!"miretia-advisor-original-key-read-v1".equals(text(body, "schema"))
        || !intent.owner.uid.equals(text(body, "owner_uid"))
        || !intent.operationKey.equals(text(body, "operation_key"))
        || !(body.opt("found") instanceof Boolean)) {
      throw new JSONException("Own original key lookup");
    }
    // absence_proves_unsent must be false, so a null return means only that nothing was found, not
    // that the operation was never sent.
    flag(body, "read_only", true);
    flag(body, "absence_proves_unsent", false);
    flag(body, "asset_operation_performed_by_lookup", false);
    if (!body.getBoolean("found")) {
      // A not-found reply must carry an explicit JSON null result; a missing result key throws
      // from get.
      if (body.get("result") != JSONObject.NULL) throw new JSONException("Absent original result");
      return null;
    }
    return body.getJSONObject("result");
  }

  /**
   * Serialises every Intent field except the owner's session epoch; unpack takes the owner from
   * its caller.
   */
  public static JSONObject pack(AdvisorOperation.Intent intent) throws Exception {
    return new JSONObject().put("version", 1).put("uid", intent.owner.uid)
        .put("key", intent.operationKey).put("action", intent.operation)
        .put("order", intent.orderId).put("context", intent.contextHash)
        .put("payload", intent.payloadHash).put("asset", intent.asset)
        .put("fiat", intent.fiat).put("status", intent.originalStatus)
        .put("node", intent.originalNode).put("masked", intent.payeeMasked)
        .put("payee", intent.payee == null ? JSONObject.NULL : intent.payee)
        .put("expires", intent.expires);
  }

  public static AdvisorOperation.Intent unpack(
      JSONObject object, AdvisorOperation.Owner owner) throws Exception {
    // Rejects a stored record of another version or another user, so a record can only be restored
    // by the uid that packed it.
    if (object.getInt("version") != 1 || !owner.uid.equals(text(object, "uid"))) {
      throw new JSONException("Original local owner");
    }
    return new AdvisorOperation.Intent(owner, text(object, "key"), text(object, "action"),
        text(object, "order"), text(object, "context"), text(object, "payload"),
        text(object, "asset"), text(object, "fiat"), text(object, "status"),
        text(object, "node"), text(object, "masked"), nullable(object, "payee"),
        object.getLong("expires"));
  }
}
