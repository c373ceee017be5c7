/*
 * Describes one merchant shop or product edit, validated and immutable, and identified by a client
 * request key. The constructor checks the owner id, the key and exactly six scope fields, then
 * keeps a sorted, unmodifiable copy of them. payload turns fields_json into the request body, and
 * matchesReceipt checks a returned receipt against the same identifiers. requireString is also
 * used by the store's codec when it rebuilds fields from decrypted JSON.
 */
package com.miretia.nativev3.merchant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantEditIntent {
  /**
   * stream is a final field with an initializer, so every instance has "catalog".
   */
  public final String uid, key, stream = "catalog";
  public final Map<String, String> fields;

  public MerchantEditIntent(String uid, String key, Map<String, String> source) {
    if (uid == null || !uid.matches("[1-9][0-9]{0,18}") || key == null || !key.matches("merchant_edit_[a-f0-9]{32}"))
      throw new IllegalArgumentException("Original merchant intent required");
    // The source map's key set must equal these six names exactly; an extra or a missing name is
    // rejected.
    Set<String> names = new HashSet<>(Arrays.asList("operation", "shop_type", "shop_id", "product_id", "snapshot_sha256", "fields_json"));
    if (!source.keySet().equals(names) || !Arrays.asList("update_shop", "update_product").contains(source.get("operation")) ||
        !Arrays.asList("personal", "store", "brand").contains(source.get("shop_type")) ||
        !source.get("shop_id").matches("[1-9][0-9]{0,19}") ||
        !source.get("product_id").matches("0|[1-9][0-9]{0,19}") ||
        !source.get("snapshot_sha256").matches("[a-f0-9]{64}"))
      throw new IllegalArgumentException("Original merchant scope required");
    // update_shop requires product_id "0" and update_product requires a nonzero id. For example,
    // update_product with "0" gives false != true, which throws.
    if (source.get("operation").equals("update_shop") != source.get("product_id").equals("0"))
      throw new IllegalArgumentException("Original merchant operation required");
    // The limit counts Java chars, not bytes. The JSON itself is not parsed until payload.
    if (source.get("fields_json") == null || source.get("fields_json").length() > 24000)
      throw new IllegalArgumentException("Bounded original fields required");
    this.uid = uid;
    this.key = key;
    // A TreeMap orders the fields by name, so iteration order is stable for hashing and
    // comparison.
    fields = Collections.unmodifiableMap(new TreeMap<>(source));
  }

  /** Rebuilds the exact shop or product update body from the original fields. */
  public JSONObject payload() throws JSONException {
    // fields_json is parsed on each call, so malformed JSON surfaces here rather than in the
    // constructor.
    JSONObject values = new JSONObject(fields.get("fields_json"));
    Set<String> names = new HashSet<>();
    for (Iterator<String> keys = values.keys(); keys.hasNext();) names.add(keys.next());
    // The allowed names depend on the operation: four for a shop and six for a product. Any other
    // set throws.
    if (!names.equals(new HashSet<>(fields.get("operation").equals("update_shop")
        ? Arrays.asList("shop_name", "contact_phone", "address", "business_license")
        : Arrays.asList("name", "description", "image", "price", "currency", "stock"))))
      throw new JSONException("Original fields required");
    // Every value must be a JSON string, so a price of 12 is rejected while "12" is accepted.
    for (String name : names) if (!(values.opt(name) instanceof String)) throw new JSONException("Original field type required");
    return new JSONObject().put("client_request_id", key).put("operation", fields.get("operation"))
        .put("shop_type", fields.get("shop_type")).put("shop_id", fields.get("shop_id"))
        .put("product_id", fields.get("product_id")).put("snapshot_sha256", fields.get("snapshot_sha256"))
        .put("fields", values);
  }

  /** Accepts only a saved receipt for this exact intent that reports no asset operation. */
  public boolean matchesReceipt(JSONObject receipt) {
    // optString returns "" for a missing name, so a receipt without these fields does not match.
    // The asset flag must be the boolean false; a missing flag or the string "false" fails.
    return receipt != null && key.equals(receipt.optString("client_request_id"))
        && fields.get("operation").equals(receipt.optString("operation"))
        && fields.get("shop_id").equals(receipt.optString("shop_id"))
        && fields.get("product_id").equals(receipt.optString("product_id"))
        && fields.get("snapshot_sha256").equals(receipt.optString("original_snapshot_sha256"))
        && "saved".equals(receipt.optString("status_at_commit"))
        && Boolean.FALSE.equals(receipt.opt("asset_operation_performed"));
  }

  /**
   * get throws JSONException when the key is missing. Non-string values are rejected rather than
   * converted.
   */
  public static String requireString(JSONObject values, String key) throws JSONException {
    Object value = values.get(key);
    if (!(value instanceof String)) throw new JSONException("String field required");
    return (String) value;
  }
}
