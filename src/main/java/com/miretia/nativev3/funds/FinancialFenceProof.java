/*
 * Checks a fence record sent as a map of fields against a locally built Binding for one original
 * operation, and returns a Proof saying whether that record shows the operation retired without
 * running or completed it. Binding checks uid, scope, key, confirmation and context, then derives
 * its payload hash from them. verify requires exactly the expected key set, requires each identity
 * field to equal the binding and three fixed false flags, then accepts only one of two outcome
 * shapes. Proof has a private constructor, so verify is the only way to get one.
 */
package com.miretia.nativev3.funds;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Verifies a financial execution fence against one exact original binding.

A retirement fence only records that THIS exact original was not executed. An original
that was executed has a different success outcome and must carry its own typed financial
receipt; this boundary never certifies that a bank payment occurred. */
public final class FinancialFenceProof {

    /**
     * verify compares the wire map's key set to this set for equality, so one missing or extra key
     * rejects the record; key order does not matter.
     */
    private static final Set<String> FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("schema", "owner_uid", "scope", "original_key", "payload_sha256", "confirmation_id", "context_sha256", "outcome", "retirement_committed", "late_execution_blocked", "original_key_executed", "financial_operation_performed_by_retirement", "bank_payment_performed", "original_order_current_state_claimed", "original_receipt")));
    private FinancialFenceProof() {
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; masking with 255
     * gives 0..255, so each byte prints as exactly two digits. A checked digest failure is
     * rethrown unchecked.
     */
    private static String sha(String source) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                stringBuilder.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return stringBuilder.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Flags are compared by reference to Boolean.TRUE or Boolean.FALSE, so a String "false", a
     * number or a missing value fails; autoboxed or Boolean.valueOf values pass.
     */
    public static Proof verify(Binding original, Map<String, Object> wire) {
        // Objects.equals is used for confirmation_id because cash_withdraw bindings have a null
        // confirmation. The key must still be present, with a null value, to pass the key-set
        // check.
        if (original == null || wire == null || !wire.keySet().equals(FIELDS) || !"miretia-financial-execution-fence-v1".equals(wire.get("schema")) || !original.uid.equals(wire.get("owner_uid")) || !original.scope.equals(wire.get("scope")) || !original.key.equals(wire.get("original_key")) || !original.payload.equals(wire.get("payload_sha256")) || !Objects.equals(original.confirmation, wire.get("confirmation_id")) || !original.context.equals(wire.get("context_sha256")) || wire.get("financial_operation_performed_by_retirement") != Boolean.FALSE || wire.get("bank_payment_performed") != Boolean.FALSE || wire.get("original_order_current_state_claimed") != Boolean.FALSE)
            throw new IllegalArgumentException("Original fence identity/meaning mismatch");
        // Any outcome other than the two accepted strings falls into the else branch and is
        // rejected there.
        boolean retired = "retired_without_this_key_execution".equals(wire.get("outcome"));
        if (retired) {
            // A retirement must be committed, block late execution, report the key as not
            // executed, and carry a null original_receipt.
            if (wire.get("retirement_committed") != Boolean.TRUE || wire.get("late_execution_blocked") != Boolean.TRUE || wire.get("original_key_executed") != Boolean.FALSE || wire.get("original_receipt") != null)
                throw new IllegalArgumentException("Durable no-execution fence required");
        } else if (!"original_success".equals(wire.get("outcome")) || wire.get("retirement_committed") != Boolean.FALSE || wire.get("late_execution_blocked") != Boolean.FALSE || wire.get("original_key_executed") != Boolean.TRUE || wire.get("original_receipt") == null)
            throw new IllegalArgumentException("Original success must be independently verified by its typed financial receipt");
        // For original_success, verify only checks that a receipt value is present; it does not
        // check what that receipt says.
        return new Proof(original, retired);
    }

    public static final class Binding {
        public final String uid;
        public final String scope;
        public final String key;
        public final String payload;
        public final String confirmation;
        public final String context;

        /**
         * uid must be a positive decimal without leading zeros of at most 10 digits. Ten-digit
         * values are compared as strings, which gives the numeric order when lengths are equal:
         * "2147483647" passes and "2147483648" fails. context must be 64 lowercase hex characters.
         */
        public Binding(String uid, String scope, String key, String confirmation, String context) {
            if (scope == null || uid == null || !uid.matches("[1-9][0-9]{0,9}") || (uid.length() == 10 && uid.compareTo("2147483647") > 0) || context == null || !context.matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException("Original binding required");
            String prefix;
            // Each scope fixes a key prefix and a confirmation rule. cash_withdraw needs a null
            // confirmation. withdraw_create and withdraw_cancel need a 64-hex confirmation and use
            // different prefixes.
            if ("cash_withdraw".equals(scope)) {
                if (confirmation != null)
                    throw new IllegalArgumentException("Cash confirmation scope differs");
                prefix = "cash_app_";
            } else if ("withdraw_create".equals(scope) || "withdraw_cancel".equals(scope)) {
                prefix = "withdraw_create".equals(scope) ? "recycle_cmd_" : "funds_wdc_";
                if (confirmation == null || !confirmation.matches("[a-f0-9]{64}"))
                    throw new IllegalArgumentException("Original confirmation required");
            } else
                throw new IllegalArgumentException("Only three original scopes supported");
            // matches needs the whole key to fit, e.g. "funds_wdc_" followed by exactly 32
            // lowercase hex characters for withdraw_cancel.
            if (key == null || !key.matches(prefix + "[a-f0-9]{32}"))
                throw new IllegalArgumentException("Exact native original key required");
            this.uid = uid;
            this.scope = scope;
            this.key = key;
            this.confirmation = confirmation;
            this.context = context;
            // Hashes a JSON text built from the fields. For uid "42" in cash scope it is
            // {"owner_uid":"42","request_key":"<key>","context_sha256":"<context>","confirmed":true}.
            // Other scopes use confirmation_id instead. Scope itself is not hashed, and no
            // escaping is needed because the checks above allow only digits, hex and prefix
            // characters.
            payload = sha((("cash_withdraw".equals(scope) ? "{\"owner_uid\":\"" + uid + "\",\"request_key\":\"" + key : "{\"owner_uid\":\"" + uid + "\",\"confirmation_id\":\"" + confirmation) + "\",\"context_sha256\":\"") + context + "\",\"confirmed\":true}");
        }

        /**
         * Compares every field, with confirmation compared null-safely; false for null.
         */
        public boolean same(Binding other) {
            return other != null && uid.equals(other.uid) && scope.equals(other.scope) && key.equals(other.key) && payload.equals(other.payload) && Objects.equals(confirmation, other.confirmation) && context.equals(other.context);
        }
    }

    /**
     * retired is true for a no-execution fence and false for an original_success record whose
     * receipt is present.
     */
    public static final class Proof {
        public final Binding binding;
        public final boolean retired;

        private Proof(Binding binding, boolean retired) {
            this.binding = binding;
            this.retired = retired;
        }
    }
}
