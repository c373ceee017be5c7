/*
 * Validates, value by value, the pieces of an own withdrawal cancellation on the client. Static
 * checkers (id, hash, key, money) return their input unchanged or throw IllegalArgumentException,
 * and the constructors of Owner, Preparation, Intent and Receipt call them so built objects hold
 * checked values. A Preparation carries the server's confirmation, an Intent adds a command key
 * and a SHA-256 over owner and confirmation, and a Receipt is accepted only when it echoes that
 * intent and shows the exact unfreeze.
 */
package com.miretia.nativev3.funds;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

/** Client-side validation of an own withdrawal-order cancellation. */
public final class CancellationContract {
  private CancellationContract() {}

  /**
   * Accepts 1 to 10 digits without a leading zero and caps 10-digit values textually: equal
   * lengths make compareTo a numeric compare, so "2147483648" is rejected and "2147483647" passes.
   */
  public static String id(String value) {
    if (value == null
        || !value.matches("[1-9][0-9]{0,9}")
        || (value.length() == 10 && value.compareTo("2147483647") > 0)) {
      throw new IllegalArgumentException("Original signedINT identifier required");
    }
    return value;
  }

  /**
   * Only lowercase hex of exactly 64 characters passes; uppercase digests are rejected.
   */
  public static String hash(String value) {
    if (value == null || !value.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Bound SHA required");
    }
    return value;
  }

  public static String key(String value) {
    if (value == null || !value.matches("[A-Za-z0-9:_-]{12,80}")) {
      throw new IllegalArgumentException("Stable command key required");
    }
    return value;
  }

  /**
   * Scale 4 allows up to 14 integer digits (1 plus 13), any other scale up to 16; no sign,
   * exponent or leading zeros, and at most scale fraction digits, so money("1.50", 2) passes while
   * money("01.5", 2) and money("1.505", 2) fail.
   */
  public static BigDecimal money(String value, int scale) {
    int integerLimit = scale == 4 ? 13 : 15;
    if (value == null
        || !value.matches("(?:0|[1-9][0-9]{0," + integerLimit + "})(?:\\.[0-9]{1," + scale + "})?")) {
      throw new IllegalArgumentException("Exact original decimal required");
    }
    return new BigDecimal(value);
  }

  public static String sha(String canonicalJson) {
    try {
      StringBuilder builder = new StringBuilder();
      for (byte item :
          MessageDigest.getInstance("SHA-256")
              .digest(canonicalJson.getBytes(StandardCharsets.UTF_8))) {
        // Masking to 0..255 gives each byte exactly two lowercase hex digits.
        builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      }
      return builder.toString();
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  public static final class Owner {
    public final String uid;
    public final String epoch;

    public Owner(String uid, String epoch) {
      this.uid = id(uid);
      if (epoch == null || epoch.isEmpty() || epoch.length() > 128) {
        throw new IllegalArgumentException("Owner epoch required");
      }
      this.epoch = epoch;
    }

    /**
     * Equality needs both uid and epoch, so the same uid under a different epoch is a different
     * owner and explicit rejects it.
     */
    @Override
    public boolean equals(Object other) {
      return other instanceof Owner && uid.equals(((Owner) other).uid) && epoch.equals(((Owner) other).epoch);
    }

    @Override
    public int hashCode() {
      return uid.hashCode() * 31 + epoch.hashCode();
    }
  }

  public static final class Preparation {
    public final Owner owner;
    public final String confirmation;
    public final String contextHash;
    public final String order;
    public final String node;
    public final String assetAmount;
    public final String fiatAmount;
    public final String policy;
    public final long expires;

    public Preparation(
        Owner owner,
        String confirmation,
        String contextHash,
        String order,
        String node,
        String assetAmount,
        String fiatAmount,
        String policy,
        long expires) {
      this.owner = Objects.requireNonNull(owner);
      this.confirmation = hash(confirmation);
      this.contextHash = hash(contextHash);
      this.order = id(order);
      // A node of exactly "0" is accepted as is; any other node must pass id.
      this.node = "0".equals(node) ? node : id(node);
      // Amounts are parsed only to check format and sign; the original strings are stored, so
      // later comparisons are textual and "1.5" does not equal "1.50".
      if (money(assetAmount, 4).signum() <= 0 || money(fiatAmount, 2).signum() <= 0 || expires < 1) {
        throw new IllegalArgumentException("Original confirmation amounts required");
      }
      this.assetAmount = assetAmount;
      this.fiatAmount = fiatAmount;
      this.policy = hash(policy);
      this.expires = expires;
    }
  }

  public static final class Intent {
    public final Preparation preparation;
    public final String commandKey;
    public final String payloadHash;

    public Intent(Preparation preparation, String commandKey) {
      this.preparation = Objects.requireNonNull(preparation);
      this.commandKey = key(commandKey);
      // The JSON text is built by hand with fixed key order and no spaces; id and hash already
      // limit the values to digits and hex, so no escaping is needed.
      this.payloadHash =
          sha(
              "{\"owner_uid\":\""
                  + preparation.owner.uid
                  + "\",\"confirmation_id\":\""
                  + preparation.confirmation
                  + "\",\"context_sha256\":\""
                  + preparation.contextHash
                  + "\",\"confirmed\":true}");
    }

    /**
     * Throws unless the owner (uid and epoch) matches and both flags are true.
     */
    public void explicit(Owner owner, boolean confirmed, boolean absentFromTransport) {
      if (!preparation.owner.equals(owner) || !confirmed || !absentFromTransport) {
        throw new IllegalStateException(
            "Current explicit owner confirmation and never-dispatched intent required");
      }
    }

    /**
     * True only when every stored field matches, including the derived payload hash and the
     * expiry.
     */
    public boolean same(Intent other) {
      return other != null
          && preparation.owner.equals(other.preparation.owner)
          && commandKey.equals(other.commandKey)
          && payloadHash.equals(other.payloadHash)
          && preparation.confirmation.equals(other.preparation.confirmation)
          && preparation.contextHash.equals(other.preparation.contextHash)
          && preparation.order.equals(other.preparation.order)
          && preparation.node.equals(other.preparation.node)
          && preparation.assetAmount.equals(other.preparation.assetAmount)
          && preparation.fiatAmount.equals(other.preparation.fiatAmount)
          && preparation.policy.equals(other.preparation.policy)
          && preparation.expires == other.preparation.expires;
    }
  }

  public static final class Receipt {
    public final String commandId;
    public final String orderId;
    public final Intent intent;

    public Receipt(
        Intent intent,
        String uid,
        String commandKey,
        String commandId,
        String confirmation,
        String contextHash,
        String payloadHash,
        String policy,
        String orderId,
        String node,
        String assetAmount,
        String fiatAmount,
        String balanceBefore,
        String frozenBefore,
        String balanceAfter,
        String frozenAfter) {
      Preparation p = intent.preparation;
      // Each echoed identity value must equal the intent's text exactly, so a reply with a
      // reformatted amount such as "10.50" for "10.5" fails here.
      if (!p.owner.uid.equals(uid)
          || !intent.commandKey.equals(commandKey)
          || !p.confirmation.equals(confirmation)
          || !p.contextHash.equals(contextHash)
          || !intent.payloadHash.equals(payloadHash)
          || !p.policy.equals(policy)
          || !p.order.equals(orderId)
          || !p.node.equals(node)
          || !p.assetAmount.equals(assetAmount)
          || !p.fiatAmount.equals(fiatAmount)) {
        throw new IllegalArgumentException("Original cancellation receipt identity changed");
      }
      // Up to 20 digits, capped at the largest unsigned 64-bit value by the same equal-length
      // string compare as id.
      if (commandId == null
          || !commandId.matches("[1-9][0-9]{0,19}")
          || (commandId.length() == 20 && commandId.compareTo("18446744073709551615") > 0)) {
        throw new IllegalArgumentException("Exact command ID required");
      }
      BigDecimal asset = money(assetAmount, 4);
      BigDecimal bBefore = money(balanceBefore, 4);
      BigDecimal fBefore = money(frozenBefore, 4);
      BigDecimal bAfter = money(balanceAfter, 4);
      BigDecimal fAfter = money(frozenAfter, 4);
      // Balance must rise and frozen must fall by exactly the asset amount, and compareTo ignores
      // scale; for example asset 10.5 with quantity 100 to 110.5 and frozen 10.5 to 0 passes.
      if (bAfter.subtract(bBefore).compareTo(asset) != 0
          || fBefore.subtract(fAfter).compareTo(asset) != 0) {
        throw new IllegalArgumentException("Exact original unfreeze effects required");
      }
      this.intent = intent;
      this.commandId = commandId;
      this.orderId = orderId;
    }
  }
}
