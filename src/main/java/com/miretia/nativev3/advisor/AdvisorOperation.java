/*
 * Validates and holds the values of an advisor withdrawal confirmation for the actions claim,
 * mark_paid and complete. The static checkers id, hash, key, action and decimal either return
 * their input, normalised in decimal's case, or throw IllegalArgumentException, and the
 * constructors of Owner, Intent and Receipt are built from them. An Intent binds an owner, key,
 * action, order and context through a SHA-256 payload hash that it recomputes and compares with
 * the supplied one. A Receipt checks that the recorded historical effect fits the intent's action,
 * and a Retirement can only be made through retired.
 */
package com.miretia.nativev3.advisor;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/** Validated, immutable values for an advisor withdrawal confirmation. */
public final class AdvisorOperation {
  private AdvisorOperation() {}

  /**
   * Accepts a positive decimal with no leading zero of at most ten digits that fits a signed
   * 32-bit int. Same-length strings of digits compare like numbers, so "2147483648" fails while
   * any nine-digit value skips that compare.
   */
  public static String id(String value) {
    if (value == null || !value.matches("[1-9][0-9]{0,9}")
        || (value.length() == 10 && value.compareTo("2147483647") > 0)) {
      throw new IllegalArgumentException("Original INT id required");
    }
    return value;
  }

  public static String hash(String value) {
    if (value == null || !value.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Original SHA required");
    }
    return value;
  }

  /**
   * The key must be the fixed prefix followed by exactly 32 lowercase hex digits.
   */
  public static String key(String value) {
    if (value == null || !value.matches("advisor_op_[a-f0-9]{32}")) {
      throw new IllegalArgumentException("Original native key required");
    }
    return value;
  }

  public static String action(String value) {
    // A null value is not in the list and is rejected as well.
    if (!Arrays.asList("claim", "mark_paid", "complete").contains(value)) {
      throw new IllegalArgumentException("Only original withdraw actions");
    }
    return value;
  }

  /**
   * Returns the digest as 64 lowercase hex characters; masking with 0xff keeps a negative byte
   * such as -1 formatted as "ff". A null value fails inside the try and comes out as
   * IllegalStateException.
   */
  public static String sha(String value) {
    try {
      StringBuilder out = new StringBuilder();
      byte[] bytes = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return out.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Scale 2 allows up to 16 integer digits and any other scale up to 14, with 1 to scale fraction
   * digits. The result is padded to the scale, so "12.5" becomes "12.5000" at scale 4 and "12.50"
   * at scale 2.
   */
  public static String decimal(String value, int scale) {
    if (value == null || !value.matches("(?:0|[1-9][0-9]{0,"
        + (scale == 2 ? 15 : 13) + "})(?:\\.[0-9]{1,"
        + scale + "})?")) {
      throw new IllegalArgumentException("Exact original decimal");
    }
    return new BigDecimal(value).setScale(scale).toPlainString();
  }

  public static final class Owner {
    public final String uid;
    public final String epoch;
    /**
     * The epoch must be 1 to 128 characters; equals and hashCode include it, so the same uid under
     * another session epoch is a different Owner.
     */
    public Owner(String rawUid, String sessionEpoch) {
      uid = id(rawUid);
      if (sessionEpoch == null || sessionEpoch.isEmpty() || sessionEpoch.length() > 128) {
        throw new IllegalArgumentException("Owner epoch");
      }
      epoch = sessionEpoch;
    }
    @Override public boolean equals(Object value) {
      return value instanceof Owner
          && uid.equals(((Owner) value).uid) && epoch.equals(((Owner) value).epoch);
    }
    @Override public int hashCode() { return uid.hashCode() * 31 + epoch.hashCode(); }
  }

  public static final class Intent {
    public final Owner owner;
    public final String operationKey;
    public final String operation;
    public final String orderId;
    public final String contextHash;
    public final String payloadHash;
    public final String asset;
    public final String fiat;
    public final String originalStatus;
    public final String originalNode;
    public final String payeeMasked;
    public final String payee;
    public final long expires;

    public Intent(Owner owner, String key, String action, String order, String context,
        String suppliedPayload, String asset, String fiat, String status, String node,
        String masked, String payee, long expires) {
      this.owner = Objects.requireNonNull(owner);
      operationKey = key(key);
      operation = action(action);
      orderId = id(order);
      contextHash = hash(context);
      // The hash input is built from the caller's key, action, order and context, which have
      // already passed validation above; any difference from suppliedPayload rejects the intent.
      payloadHash = sha("{\"owner_uid\":\"" + owner.uid + "\",\"operation_key\":\"" + key
          + "\",\"action\":\"" + action + "\",\"order_id\":\"" + order
          + "\",\"context_sha256\":\"" + context + "\",\"confirmed\":true}");
      if (!payloadHash.equals(hash(suppliedPayload))) {
        throw new IllegalArgumentException("Original action/key/amount context binding");
      }
      this.asset = decimal(asset, 4);
      this.fiat = decimal(fiat, 2);
      // The asset is held at four decimals but may use only two: "1.2300" passes, "1.2345" fails.
      // Both amounts must be above zero.
      if (new BigDecimal(this.asset).signum() <= 0 || new BigDecimal(this.fiat).signum() <= 0
          || new BigDecimal(this.asset).stripTrailingZeros().scale() > 2) {
        throw new IllegalArgumentException("Original pool precision requires reconciliation");
      }
      // complete expects a paid order and the other actions a pending_pay one; claim needs node
      // "0", meaning unassigned here, while the others need the node to be this owner's uid.
      String expectedStatus = operation.equals("complete") ? "paid" : "pending_pay";
      if (!Objects.equals(status, expectedStatus)
          || (operation.equals("claim") ? !"0".equals(node)
              : !this.owner.uid.equals(node))) {
        throw new IllegalArgumentException("Original assignment/status scope");
      }
      originalStatus = status;
      originalNode = node;
      if (masked == null || masked.isEmpty() || masked.length() > 64 || expires < 1L) {
        throw new IllegalArgumentException("Original confirmation fields");
      }
      // A claim must not carry a payee. The other actions need one that is non-empty, at most 4096
      // UTF-8 bytes and free of NUL characters.
      if (operation.equals("claim")) {
        if (payee != null) {
          throw new IllegalArgumentException("Payee disclosed only to assigned owner");
        }
      } else if (payee == null || payee.isEmpty()
          || payee.getBytes(StandardCharsets.UTF_8).length > 4096 || payee.indexOf('\0') >= 0) {
        throw new IllegalArgumentException("Payee disclosed only to assigned owner");
      }
      payeeMasked = masked;
      this.payee = payee;
      this.expires = expires;
    }

    /**
     * Compares every field, including the owner's session epoch, and treats a null payee on both
     * sides as equal.
     */
    public boolean same(Intent other) {
      return other != null && owner.equals(other.owner)
          && operationKey.equals(other.operationKey) && operation.equals(other.operation)
          && orderId.equals(other.orderId) && contextHash.equals(other.contextHash)
          && payloadHash.equals(other.payloadHash) && asset.equals(other.asset)
          && fiat.equals(other.fiat) && originalStatus.equals(other.originalStatus)
          && originalNode.equals(other.originalNode) && payeeMasked.equals(other.payeeMasked)
          && Objects.equals(payee, other.payee) && expires == other.expires;
    }

    /**
     * Returns quietly only when the current owner, with the same uid and epoch, has explicitly
     * confirmed an intent that was never dispatched; otherwise it throws.
     */
    public void explicit(Owner current, boolean explicitlyConfirmed, boolean neverDispatched) {
      if (owner.equals(current) && explicitlyConfirmed && neverDispatched) return;
      throw new IllegalStateException("Explicit current owner and never-dispatched intent required");
    }
  }

  public static final class Receipt {
    public final Intent intent;
    public final String status;
    public final String ledgerId;
    public final String receiptId;

    public Receipt(Intent intent, String status, String node, String ledger, String poolDelta,
        String frozenDelta, boolean assetPerformed) {
      this.intent = Objects.requireNonNull(intent);
      // Each action must leave the order one step on: claim to pending_pay, mark_paid to paid,
      // complete to completed, with the node being the owner's uid.
      String expectedStatus = intent.operation.equals("claim") ? "pending_pay"
          : intent.operation.equals("mark_paid") ? "paid" : "completed";
      // Only complete moves assets: for asset "12.5000" the pool delta must be "12.5000", the
      // frozen delta "-12.5000" and a valid ledger id must be present. For the other actions both
      // deltas must be exactly "0.0000" and the ledger must be null.
      boolean expectLedger = intent.operation.equals("complete");
      if (!expectedStatus.equals(status) || !intent.owner.uid.equals(node)
          || assetPerformed != expectLedger
          || !Objects.equals(poolDelta, expectLedger ? intent.asset : "0.0000")
          || !Objects.equals(frozenDelta,
              expectLedger ? new BigDecimal(intent.asset).negate().toPlainString() : "0.0000")
          || (expectLedger ? ledger == null : ledger != null)) {
        throw new IllegalArgumentException("Original historical effect differs");
      }
      if (expectLedger) id(ledger);
      this.status = status;
      this.ledgerId = ledger;
      // The receipt id is derived from the payload hash alone, so it is the same for every receipt
      // of one intent.
      receiptId = "success:" + intent.payloadHash;
    }
  }

  /**
   * Package-private and the only way to build a Retirement, because its constructor is private;
   * AdvisorCodec.retirement calls it after all its checks pass.
   */
  static Retirement retired(Intent intent) {
    return new Retirement(Objects.requireNonNull(intent));
  }

  public static final class Retirement {
    public final Intent intent;

    private Retirement(Intent intent) {
      this.intent = intent;
    }
  }
}
