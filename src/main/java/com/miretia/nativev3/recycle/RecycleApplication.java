/*
 * Validates every field when an Owner, Intent or Receipt is built, so a built object is well
 * formed and consistent with the objects it refers to. Bad input throws IllegalArgumentException.
 * Owner pairs a uid with an epoch, Intent binds that owner to a server confirmation, a quote and a
 * payee, and Receipt must echo its Intent and show the expected balance movement. The static
 * validators return the checked value (amount normalized to four places), and sha gives the
 * lowercase hex SHA-256 used for payloadHash.
 */
package com.miretia.nativev3.recycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

/** Typed value object for the protected original card-recycle command. */
public final class RecycleApplication {
    private RecycleApplication() {
    }

    /**
     * Two owners are equal only when both uid and epoch match, which is how the transport detects
     * a changed session.
     */
    public static final class Owner {
        public final String uid;
        public final String epoch;

        public Owner(@NonNull String uid, @NonNull String epoch) {
            this.uid = id(uid);
            // The epoch must be 1 to 128 characters.
            if (epoch == null || epoch.isEmpty() || epoch.length() > 128) {
                throw new IllegalArgumentException("Current epoch required");
            }
            this.epoch = epoch;
        }

        @Override public boolean equals(Object object) {
            return object instanceof Owner
                    && uid.equals(((Owner) object).uid)
                    && epoch.equals(((Owner) object).epoch);
        }

        @Override public int hashCode() {
            // Consistent with equals.
            return uid.hashCode() * 31 + epoch.hashCode();
        }
    }

    public static final class Intent {
        @NonNull public final Owner owner;
        @NonNull public final String commandKey;
        @NonNull public final String confirmation;
        @NonNull public final String contextHash;
        @NonNull public final String node;
        @NonNull public final String asset;
        @NonNull public final String fiat;
        @NonNull public final String policy;
        @NonNull public final String account;
        @NonNull public final String name;
        @NonNull public final String identityRecord;
        @NonNull public final String payeeRevision;
        /**
         * Derived in the constructor from the owner uid, confirmation and context hash, not passed
         * in.
         */
        @NonNull public final String payloadHash;
        public final long expires;

        public Intent(@NonNull Owner owner,
                      @NonNull String commandKey,
                      @NonNull String confirmation,
                      @NonNull String contextHash,
                      @NonNull String node,
                      @NonNull String asset,
                      @NonNull String fiat,
                      @NonNull String policy,
                      @NonNull String account,
                      @NonNull String name,
                      @NonNull String identityRecord,
                      @NonNull String payeeRevision,
                      long expires) {
            this.owner = Objects.requireNonNull(owner);
            this.commandKey = key(commandKey);
            this.confirmation = hash(confirmation);
            this.contextHash = hash(contextHash);
            this.node = node(node);
            this.asset = amount(asset);
            // The asset must already be in four-place form, so 10.0000 passes but 10 fails. The
            // fiat may have at most two decimals, must be positive, and must equal asset times
            // 0.98 rounded half up to cents. For example, 1.2345 gives 1.20981, which rounds to
            // 1.21, and compareTo lets 9.8 match 9.80. An asset below 0.0052 rounds to 0.00 and so
            // can never form an Intent.
            if (!this.asset.equals(asset)
                    || decimal(fiat, 2).signum() <= 0
                    || decimal(fiat, 2).compareTo(new BigDecimal(asset)
                    .multiply(new BigDecimal("0.98")).setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw new IllegalArgumentException("Exact original 0.98 quote required");
            }
            this.fiat = fiat;
            this.policy = hash(policy);
            // The account must be 1 to 191 characters, with no control character, space or DEL.
            // The name must be 1 to 64 code points, so a surrogate pair counts once.
            if (account == null || account.isEmpty() || account.length() > 191
                    || account.matches("(?s).*[\\x00-\\x20\\x7f].*")
                    || name == null || name.isEmpty()
                    || name.codePointCount(0, name.length()) > 64) {
                throw new IllegalArgumentException("Own verified original Alipay identity required");
            }
            this.account = account;
            this.name = name;
            // The identity record must be a decimal with no leading zero and at most 20 digits.
            // Because && binds tighter than ||, only a 20-digit value is also compared as a string
            // against the largest unsigned 64-bit value, which is valid since both strings have
            // equal length.
            if (identityRecord == null || !identityRecord.matches("[1-9][0-9]{0,19}")
                    || identityRecord.length() == 20
                    && identityRecord.compareTo("18446744073709551615") > 0) {
                throw new IllegalArgumentException("Exact original identity record required");
            }
            this.identityRecord = identityRecord;
            this.payeeRevision = hash(payeeRevision);
            // Any value of 1 or more is accepted. No unit or clock comparison is made here.
            if (expires < 1) throw new IllegalArgumentException("Confirmation expiry required");
            this.expires = expires;
            // The JSON text is built by concatenation with a fixed key order and no escaping. The
            // inserted values are already restricted to digits or lowercase hex, so they need no
            // quoting.
            this.payloadHash = sha("{\"owner_uid\":\"" + owner.uid
                    + "\",\"confirmation_id\":\"" + confirmation
                    + "\",\"context_sha256\":\"" + contextHash + "\",\"confirmed\":true}");
        }

        /**
         * Compares every field, including payloadHash and expires, without overriding equals.
         */
        public boolean same(@Nullable Intent other) {
            return other != null
                    && owner.equals(other.owner)
                    && commandKey.equals(other.commandKey)
                    && confirmation.equals(other.confirmation)
                    && contextHash.equals(other.contextHash)
                    && node.equals(other.node)
                    && asset.equals(other.asset)
                    && fiat.equals(other.fiat)
                    && policy.equals(other.policy)
                    && account.equals(other.account)
                    && name.equals(other.name)
                    && identityRecord.equals(other.identityRecord)
                    && payeeRevision.equals(other.payeeRevision)
                    && payloadHash.equals(other.payloadHash)
                    && expires == other.expires;
        }

        /**
         * Throws unless the owner is current, the caller confirmed, and the journal says the
         * intent was never dispatched.
         */
        public void explicit(@NonNull Owner current, boolean checked, boolean neverDispatched) {
            if (!owner.equals(current) || !checked || !neverDispatched) {
                throw new IllegalStateException("Explicit current-owner original confirmation required");
            }
        }
    }

    /**
     * A receipt is accepted only if it echoes the intent's identity fields. Its quantity must
     * fall by exactly the asset, and its frozen quantity must rise by exactly the asset.
     * Example: for an asset of 10.0000, quantity goes from 25.0000 to 15.0000 and frozen goes
     * from 3.0000 to 13.0000.
     */
    public static final class Receipt {
        @NonNull public final String orderId;
        @NonNull public final String commandId;
        @NonNull public final Intent intent;

        public Receipt(@NonNull Intent intent,
                       @NonNull String owner,
                       @NonNull String key,
                       @NonNull String commandId,
                       @NonNull String confirmation,
                       @NonNull String context,
                       @NonNull String payload,
                       @NonNull String policy,
                       @NonNull String order,
                       @NonNull String node,
                       @NonNull String asset,
                       @NonNull String fiat,
                       @NonNull String quantityBefore,
                       @NonNull String frozenBefore,
                       @NonNull String quantityAfter,
                       @NonNull String frozenAfter) {
            // The owner argument is compared with the uid string. Every echoed identity field must
            // match exactly.
            if (!intent.owner.uid.equals(owner) || !intent.commandKey.equals(key)
                    || !intent.confirmation.equals(confirmation)
                    || !intent.contextHash.equals(context)
                    || !intent.payloadHash.equals(payload)
                    || !intent.policy.equals(policy)
                    || !intent.node.equals(node)
                    || !intent.asset.equals(asset)
                    || !intent.fiat.equals(fiat)) throw new IllegalArgumentException("Original command identity mismatch");
            // Uses the same rule as the identity record: no leading zero, at most the largest
            // unsigned 64-bit value.
            if (commandId == null || !commandId.matches("[1-9][0-9]{0,19}")
                    || commandId.length() == 20 && commandId.compareTo("18446744073709551615") > 0) {
                throw new IllegalArgumentException("Exact command ID required");
            }
            BigDecimal exactAsset = new BigDecimal(asset);
            // The balances are parsed with at most four decimals, and compareTo makes 15.0 equal
            // to 15.0000.
            if (decimal(quantityBefore, 4).subtract(decimal(quantityAfter, 4)).compareTo(exactAsset) != 0
                    || decimal(frozenAfter, 4).subtract(decimal(frozenBefore, 4))
                    .compareTo(exactAsset) != 0) throw new IllegalArgumentException("Exact original recycle freeze required");
            // Order ids use the signed 32-bit range of id.
            this.orderId = id(order);
            this.commandId = commandId;
            this.intent = intent;
        }
    }

    @NonNull public static String hash(@Nullable String value) {
        // Requires exactly 64 lowercase hex characters, so uppercase is rejected.
        if (value == null || !value.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Bound original SHA required");
        }
        return value;
    }

    @NonNull public static String id(@Nullable String value) {
        // Accepts 1 to 2147483647 with no leading zero. 2147483648 has the same length and fails
        // the string compare.
        if (value == null || !value.matches("[1-9][0-9]{0,9}")
                || value.length() == 10 && value.compareTo("2147483647") > 0) {
            throw new IllegalArgumentException("Original ID required");
        }
        return value;
    }

    @NonNull public static String key(@Nullable String value) {
        // Requires 12 to 80 letters, digits, colons, underscores or hyphens.
        if (value == null || !value.matches("[A-Za-z0-9:_-]{12,80}")) {
            throw new IllegalArgumentException("Original request key required");
        }
        return value;
    }

    @NonNull public static String node(@Nullable String value) {
        // Besides any valid id, the literal 0 is also accepted.
        return "0".equals(value) ? value : id(value);
    }

    @NonNull public static String amount(@Nullable String value) {
        BigDecimal amount = decimal(value, 4);
        // Zero in any form, such as 0.0000, is rejected.
        if (amount.signum() <= 0) throw new IllegalArgumentException("请输入有效通用卡数量");
        // setScale needs no rounding mode because decimal already allows no more than four places.
        // For example, 2.5 becomes 2.5000.
        return amount.setScale(4).toPlainString();
    }

    @NonNull public static BigDecimal decimal(@Nullable String value, int scale) {
        // Scale 4 allows up to 14 integer digits and any other scale up to 16. There is no sign or
        // exponent, and a leading zero only as a lone 0, so .5 and 00.5 fail while 0.5 passes.
        int digits = scale == 4 ? 13 : 15;
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0," + digits + "})(?:\\.[0-9]{1," + scale + "})?")) {
            throw new IllegalArgumentException("Original decimal precision required");
        }
        return new BigDecimal(value);
    }

    @NonNull public static String sha(@NonNull String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff keeps negative bytes positive, so each byte yields two
                // lowercase hex digits and the result has 64 characters.
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception missing) {
            // Any failure to get or run the digest is rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(missing);
        }
    }
}
