/*
 * Checks the data of a cash withdrawal request and its reply. Static checks validate string
 * formats and return the value, normalizing the amount. Owner pairs a uid with an epoch. Intent
 * holds a quote whose fee must be 6% of the amount, rounded half-up to one decimal, with payout
 * being amount minus fee. Receipt ties a reply to an Intent by checking the echoed fields and the
 * balance movement. Bad data throws IllegalArgumentException.
 */
package com.miretia.nativev3.cash;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public final class CashApplication {
    public static final String POLICY = "original-hdk-cash-fri-sun-min10-scale1-fee6-v1";
    private CashApplication() {}

    public static String id(String uid) {
        // The uid must be a positive decimal that fits a signed 32-bit int. A 10-digit string
        // compares correctly as text, so "2147483648" is rejected.
        if (uid == null || !uid.matches("[1-9][0-9]{0,9}") || (uid.length() == 10 && uid.compareTo("2147483647") > 0)) throw new IllegalArgumentException("Original owner ID invalid");
        return uid;
    }
    public static String key(String value) {
        // Allows 12 to 80 chars from letters, digits, colon, underscore and hyphen.
        if (value == null || !value.matches("[A-Za-z0-9:_-]{12,80}")) throw new IllegalArgumentException("Original request key invalid");
        return value;
    }
    public static String hash(String value) {
        // Requires exactly 64 lowercase hex chars.
        if (value == null || !value.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Original context SHA invalid");
        return value;
    }
    public static BigDecimal balance(String value) {
        // Requires exactly four decimal places: "12.5000" passes and "12.5" throws.
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,15})\\.[0-9]{4}")) throw new IllegalArgumentException("Exact original cash balance required");
        return new BigDecimal(value);
    }
    public static String amount(String value) {
        // Accepts at least 10 with at most one decimal, so "9.9" and "10.25" throw.
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,15})(?:\\.[0-9])?") || new BigDecimal(value).compareTo(BigDecimal.TEN) < 0) throw new IllegalArgumentException("单笔10.0起，仅支持一位小数");
        // Normalizes to one decimal: "10" becomes "10.0".
        return new BigDecimal(value).setScale(1).toPlainString();
    }

    public static final class Owner {
        public final String uid, epoch;
        /**
         * The epoch must be non-empty and at most 128 chars.
         */
        public Owner(String uid, String epoch) { this.uid = id(uid); if (epoch == null || epoch.isEmpty() || epoch.length() > 128) throw new IllegalArgumentException("Owner epoch required"); this.epoch = epoch; }
        @Override public boolean equals(Object object) { return object instanceof Owner && uid.equals(((Owner) object).uid) && epoch.equals(((Owner) object).epoch); }
        /**
         * Uses the same two fields as equals, so equal owners hash alike.
         */
        @Override public int hashCode() { return uid.hashCode() * 31 + epoch.hashCode(); }
    }

    public static final class Intent {
        public final Owner owner; public final String requestKey, contextHash, amount, fee, payout, nameMasked, accountMasked; public final long expires;
        public Intent(Owner owner, String requestKey, String contextHash, String amount, String fee, String payout, String nameMasked, String accountMasked, long expires) {
            this.owner = Objects.requireNonNull(owner); this.requestKey = key(requestKey); this.contextHash = hash(contextHash); this.amount = CashApplication.amount(amount);
            // For amount 25.5, 25.5 × 0.06 = 1.53 rounds to a fee of 1.5 and a payout of 24.0;
            // amount 10.0 gives 0.6 and 9.4.
            BigDecimal base = new BigDecimal(this.amount), expectedFee = base.multiply(new BigDecimal("0.06")).setScale(1, RoundingMode.HALF_UP);
            // fee and payout must each have exactly one decimal and equal the derived values.
            if (fee == null || payout == null || !fee.matches("(?:0|[1-9][0-9]{0,15})\\.[0-9]") || !payout.matches("(?:0|[1-9][0-9]{0,15})\\.[0-9]") || expectedFee.compareTo(new BigDecimal(fee)) != 0 || base.subtract(expectedFee).compareTo(new BigDecimal(payout)) != 0) throw new IllegalArgumentException("Original one-place6percent quote mismatch");
            // expires must be at least 1, and the masked name and account are capped at 128 and
            // 191 chars.
            this.fee = fee; this.payout = payout; if (nameMasked == null || accountMasked == null || nameMasked.length() > 128 || accountMasked.length() > 191 || expires < 1) throw new IllegalArgumentException("Original masked account/expiry invalid");
            this.nameMasked = nameMasked; this.accountMasked = accountMasked; this.expires = expires;
        }
        /**
         * Two intents are the same only if every field matches, including owner and expiry.
         */
        public boolean same(Intent other) { return other != null && owner.equals(other.owner) && requestKey.equals(other.requestKey) && contextHash.equals(other.contextHash) && amount.equals(other.amount) && fee.equals(other.fee) && payout.equals(other.payout) && nameMasked.equals(other.nameMasked) && accountMasked.equals(other.accountMasked) && expires == other.expires; }
        /**
         * Throws IllegalStateException unless the intent belongs to current and both flags are
         * true.
         */
        public void explicit(Owner current, boolean eligible, boolean unsent) { if (!owner.equals(current) || !eligible || !unsent) throw new IllegalStateException("Explicit current owner and unsent original intent required"); }
    }

    public static final class Receipt {
        public final Intent intent; public final String withdrawalId;
        public Receipt(Intent intent, String uid, String requestKey, String contextHash, String withdrawalId, String amount, String fee, String payout, String beforeCash, String beforeFrozen, String afterCash, String afterFrozen) {
            // Echoed fields must match the intent as exact strings, and withdrawalId must be a
            // positive decimal no larger than the unsigned 64-bit maximum.
            if (!intent.owner.uid.equals(uid) || !intent.requestKey.equals(requestKey) || !intent.contextHash.equals(contextHash) || !intent.amount.equals(amount) || !intent.fee.equals(fee) || !intent.payout.equals(payout) || withdrawalId == null || !withdrawalId.matches("[1-9][0-9]{0,19}") || (withdrawalId.length() == 20 && withdrawalId.compareTo("18446744073709551615") > 0)) throw new IllegalArgumentException("Original application receipt identity changed");
            BigDecimal paid = new BigDecimal(intent.amount);
            // The amount must move exactly from the cash balance into the frozen balance.
            if (CashApplication.balance(beforeCash).subtract(CashApplication.balance(afterCash)).compareTo(paid) != 0 || CashApplication.balance(afterFrozen).subtract(CashApplication.balance(beforeFrozen)).compareTo(paid) != 0) throw new IllegalArgumentException("Original cash freeze delta mismatch");
            // Fields are set only after every check has passed.
            this.intent = intent; this.withdrawalId = withdrawalId;
        }
    }
}
