/*
 * Checks JSON proofs returned after an upload against the locally recorded QrIntent, throwing
 * JSONException on any mismatch. text and integer require exact types: get throws for a missing
 * key, and a number or boolean under a text key is rejected rather than converted. receipt
 * compares owner, channel, request id, hashes, type, size and dimensions plus fixed flags, then
 * returns the receipt id if it is 64 lowercase hex characters. retired checks that a request ended
 * with an explicit null receipt and with late upload blocked.
 */
package com.miretia.nativev3.paymentqr;

import org.json.JSONException;
import org.json.JSONObject;

/** Validates upload receipt and retirement proofs returned by the server. */
public final class QrProof {
  public static String text(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    if (!(value instanceof String)) {
      throw new JSONException("Exact string required");
    }
    return (String) value;
  }

  private static int integer(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    // Only an Integer passes; a parsed Long or Double such as 12.0 fails even when its value
    // equals the recorded one.
    if (!(value instanceof Integer)) {
      throw new JSONException("Exact integer required");
    }
    return (Integer) value;
  }

  /** Verify the original-file and account-boundary booleans and return the receipt id. */
  public static String receipt(QrIntent intent, JSONObject proof) throws JSONException {
    String id = text(proof, "receipt_id");
    // Any mime other than PNG maps to "jpg", and the URL pattern must end with that extension.
    String extension = intent.mime.equals("image/png") ? "png" : "jpg";
    // opt yields null for a missing key, so the equals check fails; input_sha256 and sha256 must
    // both equal the intent's hash.
    if (!"miretia-payment-qr-receipt-v1".equals(proof.opt("schema"))
        || !intent.request.uid.equals(proof.opt("owner_uid"))
        || !intent.request.channel.equals(proof.opt("channel"))
        || !intent.uploadKey.equals(proof.opt("client_request_id"))
        || !"payments".equals(proof.opt("category"))
        || !intent.sha.equals(proof.opt("input_sha256"))
        || !intent.sha.equals(proof.opt("sha256"))
        || !intent.mime.equals(proof.opt("mime"))
        || integer(proof, "byte_size") != intent.size
        || integer(proof, "width") != intent.width
        || integer(proof, "height") != intent.height
        || !id.matches("[a-f0-9]{64}")
        || !Boolean.TRUE.equals(proof.opt("original_file_verified"))
        || !Boolean.TRUE.equals(proof.opt("public_link"))
        || !Boolean.TRUE.equals(proof.opt("public_notice_acknowledged"))
        || !Boolean.FALSE.equals(proof.opt("payee_identity_verified"))
        || !Boolean.FALSE.equals(proof.opt("account_commit_performed"))
        || !Boolean.TRUE.equals(proof.opt("candidate_only"))
        || !text(proof, "url")
            .matches(
                "https://app\\.qrhost\\.example/uploads/payments/pqr3_[a-f0-9]{64}\\."
                    + extension)) {
      throw new JSONException("Original payment QR mismatch");
    }
    return id;
  }

  /** Verify that the original upload request was retired without a receipt. */
  public static void retired(QrIntent intent, JSONObject proof) throws JSONException {
    if (!"retired".equals(proof.opt("status"))
        || !intent.request.uid.equals(proof.opt("owner_uid"))
        || !intent.uploadKey.equals(proof.opt("client_request_id"))
        || !intent.request.channel.equals(proof.opt("channel"))
        || !intent.sha.equals(proof.opt("input_sha256"))
        || !proof.has("receipt")
        || !proof.isNull("receipt")
        || !Boolean.TRUE.equals(proof.opt("late_upload_blocked"))
        || !Boolean.FALSE.equals(proof.opt("account_commit_performed"))) {
      throw new JSONException("Retirement proof mismatch");
    }
  }
}
