/*
 * Value types for one C2C lifecycle operation, with all fields final. Owner, Intent and Receipt
 * reject bad input in their constructors. Intent binds owner, key, action, reference and context
 * through a recomputed SHA-256 payload hash, and fixes which starting status and node each of the
 * five actions allows. Receipt checks a historical outcome against its Intent. Retirement can only
 * be created inside the package. The static helpers check strings against patterns and return them
 * unchanged, except decimal, which normalizes the scale.
 */
package com.miretia.nativev3.c2c;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class C2cOperation {
    private C2cOperation() {}

    public static final class Owner {
        public final String uid;
        public final String epoch;
        public Owner(String uid, String epoch) {
            this.uid = id(uid);
            // The epoch is opaque text of 1 to 128 chars. Equality includes it, so the same uid
            // with a different epoch is a different Owner.
            if (epoch == null || epoch.isEmpty() || epoch.length() > 128) {
                throw new IllegalArgumentException("Owner epoch");
            }
            this.epoch = epoch;
        }
        public boolean equals(Object o) {
            return o instanceof Owner && uid.equals(((Owner) o).uid) && epoch.equals(((Owner) o).epoch);
        }
        public int hashCode() { return uid.hashCode() * 31 + epoch.hashCode(); }
    }

    public static final class Intent {
        public final Owner owner;
        public final String operationKey;
        public final String operation;
        public final String referenceId;
        public final String contextHash;
        public final String payloadHash;
        public final String asset;
        public final String fiat;
        public final String originalStatus;
        public final String originalNode;
        public final String payeeMasked;
        public final String payee;
        public final long expires;

        public Intent(Owner owner, String operationKey, String operation, String referenceId,
                      String contextHash, String payloadHash, String asset, String fiat,
                      String originalStatus, String originalNode, String payeeMasked,
                      String payee, long expires) {
            this.owner = Objects.requireNonNull(owner);
            this.operationKey = key(operationKey);
            this.operation = action(operation);
            this.referenceId = id(referenceId);
            this.contextHash = hash(contextHash);
            // Built from parameters already checked above, so the caller's payloadHash must equal
            // this digest exactly. Changing owner, key, action, reference or context changes the
            // hash and fails, and changing this text's field order or spelling changes every hash.
            String canonical = "{\"owner_uid\":\"" + owner.uid + "\",\"operation_key\":\""
                    + operationKey + "\",\"action\":\"" + operation + "\",\"reference_id\":\""
                    + referenceId + "\",\"context_sha256\":\"" + contextHash + "\",\"confirmed\":true}";
            this.payloadHash = sha(canonical);
            if (!this.payloadHash.equals(hash(payloadHash))) {
                throw new IllegalArgumentException("Original action/key/amount context binding");
            }
            // Normalizes before any comparison: asset "12.5" becomes "12.5000", and fiat "3"
            // becomes "3.00".
            this.asset = decimal(asset, 4);
            this.fiat = decimal(fiat, 2);
            // Both amounts must be positive. Except for advisor_withdraw_cancel and deposit_mark,
            // the asset may have at most two significant decimals: "1.2500" strips to scale 2 and
            // passes, while "1.2550" stays at scale 3 and fails.
            if (new BigDecimal(this.asset).signum() <= 0 || new BigDecimal(this.fiat).signum() <= 0
                    || !this.operation.equals("advisor_withdraw_cancel")
                        && !this.operation.equals("deposit_mark")
                        && new BigDecimal(this.asset).stripTrailingZeros().scale() > 2) {
                throw new IllegalArgumentException("Original pool precision requires reconciliation");
            }
            boolean create = this.operation.equals("deposit_create");
            boolean mark = this.operation.equals("deposit_mark");
            boolean complete = this.operation.equals("deposit_complete");
            boolean owned = complete || this.operation.equals("advisor_withdraw_cancel");
            // Required starting status: not_created for deposit_create, pending_pay for
            // deposit_mark, paid for deposit_complete, and pending_pay or paid for the two cancel
            // actions. A null status matches none of them.
            boolean fixedStatus = create ? "not_created".equals(originalStatus)
                    : mark ? "pending_pay".equals(originalStatus)
                    : complete ? "paid".equals(originalStatus)
                    : Arrays.asList("pending_pay", "paid").contains(originalStatus);
            if (!fixedStatus) {
                throw new IllegalArgumentException("Original state");
            }
            // Checking first makes a null node throw here, before the equals calls below. A create
            // must name the reference as its node, and deposit_complete or advisor_withdraw_cancel
            // must name the owner's uid.
            id(originalNode);
            if (create && !originalNode.equals(referenceId) || owned && !originalNode.equals(this.owner.uid)) {
                throw new IllegalArgumentException("Original assignment");
            }
            this.originalStatus = originalStatus;
            this.originalNode = originalNode;
            if (payeeMasked == null || payeeMasked.isEmpty() || payeeMasked.length() > 64 || expires < 1) {
                throw new IllegalArgumentException("Original confirmation fields");
            }
            // The full payee is present exactly when the action is deposit_create. It must then be
            // non-empty, at most 191 UTF-8 bytes and free of NUL chars.
            if (this.operation.equals("deposit_create") != (payee != null)
                    || payee != null && (payee.isEmpty()
                    || payee.getBytes(StandardCharsets.UTF_8).length > 191 || payee.indexOf('\0') >= 0)) {
                throw new IllegalArgumentException("Payee disclosed only to assigned owner");
            }
            this.payeeMasked = payeeMasked;
            this.payee = payee;
            this.expires = expires;
        }

        /**
         * Compares every field, including the owner epoch and expiry. Objects.equals handles payee
         * being null for every action except deposit_create.
         */
        public boolean same(Intent other) {
            return other != null && owner.equals(other.owner)
                    && operationKey.equals(other.operationKey)
                    && operation.equals(other.operation)
                    && referenceId.equals(other.referenceId)
                    && contextHash.equals(other.contextHash)
                    && payloadHash.equals(other.payloadHash)
                    && asset.equals(other.asset)
                    && fiat.equals(other.fiat)
                    && originalStatus.equals(other.originalStatus)
                    && originalNode.equals(other.originalNode)
                    && payeeMasked.equals(other.payeeMasked)
                    && Objects.equals(payee, other.payee) && expires == other.expires;
        }

        /**
         * Throws unless current matches on both uid and epoch and both caller-supplied conditions
         * hold. A null current fails the equals check.
         */
        public void explicit(Owner current, boolean ownerVerified, boolean neverDispatched) {
            if (!owner.equals(current) || !ownerVerified || !neverDispatched) {
                throw new IllegalStateException("Explicit current owner and never-dispatched intent required");
            }
        }
    }

    public static final class Receipt {
        public final Intent intent;
        public final String status;
        public final String orderId;
        public final String ledgerId;
        public final String receiptId;
        public Receipt(Intent intent, String status, String nodeId, String orderId, String ledgerId,
                       boolean assetOperation) {
            this.intent = Objects.requireNonNull(intent);
            // Expected historical status per action: deposit_create gives pending_pay,
            // deposit_mark gives paid, deposit_complete gives completed, and both cancels give
            // cancelled.
            boolean cancelMatch = (intent.operation.equals("deposit_create") ? "pending_pay"
                            : intent.operation.equals("deposit_mark") ? "paid"
                            : intent.operation.equals("deposit_complete") ? "completed" : "cancelled")
                    .equals(status);
            boolean completed = intent.operation.equals("deposit_complete");
            // The node must be the Intent's node. The asset flag must be false for deposit_mark
            // and true for every other action. A ledger id is required only for deposit_complete
            // and must be null otherwise.
            if (!cancelMatch
                    || !intent.originalNode.equals(id(nodeId)) || assetOperation == intent.operation.equals("deposit_mark")
                    || (completed ? ledgerId == null : ledgerId != null)) {
                throw new IllegalArgumentException("Original historical effect differs");
            }
            this.orderId = id(orderId);
            // A create's reference is its node, so only the new order id's format is checked.
            // Other actions must report the order they referenced.
            if (!intent.operation.equals("deposit_create") && !intent.referenceId.equals(this.orderId)) {
                throw new IllegalArgumentException("Original order id");
            }
            if (completed) id(ledgerId);
            this.status = status;
            this.ledgerId = ledgerId;
            // Derived from the payload hash, so two Receipts for the same identity fields get the
            // same id.
            this.receiptId = "success:" + intent.payloadHash;
        }
    }

    public static final class Retirement {
        public final Intent intent;
        private Retirement(Intent intent) { this.intent = intent; }
    }

    static Retirement retired(Intent intent) { return new Retirement(Objects.requireNonNull(intent)); }

    /**
     * Accepts 1 to 2147483647 with no leading zero. Ten-digit values are compared as text, which
     * orders them correctly because the lengths are equal, so "2147483648" fails.
     */
    public static String id(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,9}")
                || value.length() == 10 && value.compareTo("2147483647") > 0) {
            throw new IllegalArgumentException("Original INT id required");
        }
        return value;
    }

    public static String hash(String value) {
        // Requires exactly 64 lowercase hex chars, so uppercase digests fail.
        if (value == null || !value.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Original SHA required");
        }
        return value;
    }

    public static String key(String value) {
        if (value == null || !value.matches("c2c_op_[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Original native key required");
        }
        return value;
    }

    public static String action(String value) {
        // A null value is not in the list, so it throws here too.
        if (!Arrays.asList("deposit_create", "deposit_mark", "deposit_complete",
                "deposit_cancel", "advisor_withdraw_cancel").contains(value)) {
            throw new IllegalArgumentException("Only original withdraw actions");
        }
        return value;
    }

    /**
     * Returns lowercase hex, 64 chars for SHA-256. Every Java platform must provide SHA-256, so
     * the catch mostly rewraps the checked exception.
     */
    public static String sha(String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decimal(String value, int scale) {
        // The integer part is 0 or has no leading zero, with at most 16 digits at scale 2 or 14 at
        // scale 4, so both allow 18 digits in all. The fraction has 1 to scale digits, so setScale
        // only pads and never rounds: ("7.5", 2) gives "7.50", while "7.505" fails the pattern.
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,"
                + (scale == 2 ? 15 : 13) + "})(?:\\.[0-9]{1,"
                + scale + "})?")) {
            throw new IllegalArgumentException("Exact original decimal");
        }
        return new BigDecimal(value).setScale(scale).toPlainString();
    }
}
