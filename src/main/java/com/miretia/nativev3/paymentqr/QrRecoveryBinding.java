/*
 * Confirms that a recovery proof map for a QR attach describes exactly the local intent and the
 * expected outcome, and throws IllegalArgumentException at the first mismatch. Each verify method
 * validates its input first. binding then compares the identity fields, a recomputed SHA-256
 * payload hash and two false side-effect flags. verify also requires a committed retirement with
 * no attach write and a null receipt, while verifyAttached requires a performed attach and a
 * non-null receipt.
 */
package com.miretia.nativev3.paymentqr;

import com.miretia.nativev3.payment.PaymentIntent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

public final class QrRecoveryBinding {
  private QrRecoveryBinding() {}

  /**
   * Rejects a null intent, or a receipt id that is not exactly 64 lowercase hex characters, before
   * hashing the request's revision and channel with that receipt id.
   */
  public static String payloadHash(QrIntent intent, String receiptId) {
    if (intent == null || receiptId == null || !receiptId.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Original receipt required");
    }
    return payloadHash(intent.request.revision, intent.request.channel, receiptId);
  }

  private static String payloadHash(String revision, String channel, String receiptId) {
    // Fields are concatenated in a fixed order without escaping, so the hash matches only
    // byte-identical text; the revisions and channels QrRequest accepts, and a hex receipt id,
    // contain nothing JSON would escape.
    String canonical = "{\"operation\":\"qr\",\"expected_revision\":\"" + revision
        + "\",\"payload\":{\"channel\":\"" + channel + "\",\"receipt_id\":\"" + receiptId + "\"}}";
    try {
      StringBuilder out = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256")
          .digest(canonical.getBytes(StandardCharsets.UTF_8))) {
        // Masking gives a value in 0..255, so a byte of -1 prints as ff rather than a
        // sign-extended value, and the 32-byte digest becomes exactly 64 hex characters.
        out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return out.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The key must be present even when null is expected, so an absent receipt fails; other values
   * are compared with equals, so Boolean.FALSE does not match the string false.
   */
  private static void field(Map<String, ?> proof, String name, Object expected) {
    if (!proof.containsKey(name)
        || (expected == null ? proof.get(name) != null : !expected.equals(proof.get(name)))) {
      throw new IllegalArgumentException("Original attach retirement binding mismatch");
    }
  }

  public static void verify(QrIntent intent, String receiptId, Map<String, ?> proof) {
    if (intent == null || receiptId == null || !receiptId.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Original receipt required");
    }
    // The intent's attach key is the value the proof must carry as request_id.
    verify(intent.request.uid, intent.attachKey, intent.request.revision,
        intent.request.channel, receiptId, proof);
  }

  public static void verify(PaymentIntent intent, Map<String, ?> proof) {
    if (intent == null || !"qr".equals(intent.operation)
        || !intent.fields.get("receipt_id").matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Original QR attach required");
    }
    verify(intent.uid, intent.key, intent.revision, intent.fields.get("channel"),
        intent.fields.get("receipt_id"), proof);
  }

  private static void verify(String uid, String requestId, String revision, String channel,
      String receiptId, Map<String, ?> proof) {
    binding(uid, requestId, revision, channel, receiptId, proof);
    field(proof, "outcome", "retired");
    field(proof, "attach_write_performed", Boolean.FALSE);
    field(proof, "retirement_committed", Boolean.TRUE);
    field(proof, "late_attach_blocked", Boolean.TRUE);
    field(proof, "receipt", null);
  }

  public static void verifyAttached(PaymentIntent intent, Map<String, ?> proof) {
    if (intent == null || !"qr".equals(intent.operation)
        || !intent.fields.get("receipt_id").matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Original QR attach required");
    }
    binding(intent.uid, intent.key, intent.revision, intent.fields.get("channel"),
        intent.fields.get("receipt_id"), proof);
    field(proof, "outcome", "attached");
    field(proof, "attach_write_performed", Boolean.TRUE);
    field(proof, "retirement_committed", Boolean.FALSE);
    field(proof, "late_attach_blocked", Boolean.FALSE);
    // Only presence is required here; the receipt's contents are not compared.
    if (proof.get("receipt") == null) {
      throw new IllegalArgumentException("Original completed receipt required");
    }
  }

  private static void binding(String uid, String requestId, String revision, String channel,
      String receiptId, Map<String, ?> proof) {
    if (proof == null) {
      throw new IllegalArgumentException("Authoritative retirement proof required");
    }
    field(proof, "schema", "miretia-native-payment-qr-recovery-v1");
    field(proof, "owner_uid", uid);
    field(proof, "request_id", requestId);
    field(proof, "operation", "qr");
    field(proof, "expected_revision", revision);
    field(proof, "channel", channel);
    field(proof, "receipt_id", receiptId);
    // The hash is recomputed from the expected values rather than read from the proof, so a proof
    // whose hash was built from other inputs fails.
    field(proof, "payload_hash", payloadHash(revision, channel, receiptId));
    field(proof, "orders_changed", Boolean.FALSE);
    field(proof, "asset_operations_performed", Boolean.FALSE);
  }
}
