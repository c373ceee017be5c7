/*
 * Validates a read-only quote JSON for three legacy rights operations. From it the code answers
 * whether each operation is already done, which balances to show, and whether a requested
 * operation and amount are eligible. operation and money are shared validators that
 * LegacyRightsOperationStore also calls. The Quote constructor does all the structural checks up
 * front and throws JSONException at the first mismatch. The display accessors then read `original`
 * with opt methods and fall back to placeholder text. eligible combines completed, the rules
 * parsed in the constructor and enough, which reads available_balances.
 */
package com.miretia.nativev3.rights;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyRightsOperationContract {
    /**
     * Quote requires api_source_sha256 and ua_source_sha256 to equal these constants.
     */
    public static final String API =
            "be27056407215193bd62e67ed9a2f5cdce2984901a977116be9d5ca7ec237df4";
    public static final String UA =
            "b3cafe21e7cca264bf01cc2838af14d980f8b5ab42abf4d17a87cedb01850f69";

    /**
     * Returns the value unchanged if it is one of the three names; any other value, null included,
     * throws IllegalArgumentException.
     */
    public static String operation(String value) {
        List<String> allowed = Arrays.asList(
                "ua_activation", "ua_deposit", "mining_activation");
        if (!allowed.contains(value)) throw new IllegalArgumentException("Original operation");
        return value;
    }

    /**
     * Accepts a plain decimal with up to 11 integer digits, no leading zero and 1 to 4 fraction
     * digits. "0", "12.5" and "99999999999.9999" pass; "01", "1.", "-1" and "1.23456" throw. The
     * text is returned unchanged.
     */
    public static String money(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,10})(?:\\.[0-9]{1,4})?")) {
            throw new IllegalArgumentException("Original quantity");
        }
        return value;
    }

    /**
     * Only a JSON string passes; null, numbers and missing keys throw with the key as the message.
     */
    private static String str(JSONObject root, String name) throws Exception {
        Object value = root.get(name);
        if (!(value instanceof String)) throw new JSONException(name);
        return (String) value;
    }

    public static final class Quote {
        public final JSONObject original;
        /**
         * Distinct positive amounts in response order. They are compared as strings, so "1" and
         * "1.0" are both kept, and eligible needs the same exact text.
         */
        public final List<String> options = new ArrayList<>();
        public final String tokenCost, ubCost, maxSlots;
        public final boolean depositEnabled;
        public final boolean realname;

        public Quote(JSONObject raw, String uid) throws Exception {
            if (!"miretia-original-legacy-rights-quote-v3".equals(str(raw, "schema")) ||
                    !uid.equals(str(raw, "owner_uid")) ||
                    !API.equals(str(raw, "api_source_sha256")) ||
                    !UA.equals(str(raw, "ua_source_sha256")) ||
                    !"3c0c53d5675b480668e7189a0b4efd477ec8babf2b129be4009a9d3b979135ff"
                            .equals(str(raw, "asset_source_sha256")) ||
                    !"490626bd7374a066d6c1babd06fb20d9bcaa6482cc0842ba384cad6cc43380fd"
                            .equals(str(raw, "exchange_source_sha256")) ||
                    !Boolean.TRUE.equals(raw.get("read_only")) ||
                    !Boolean.FALSE.equals(raw.get("asset_operations_performed")) ||
                    !Boolean.FALSE.equals(raw.get("automatic_settlement_performed"))) {
                throw new JSONException("Original proof");
            }
            original = raw.getJSONObject("original");
            if (!"original_wallet_context_v3".equals(str(original, "balance_semantics"))) {
                throw new JSONException("Original frozen balance proof missing");
            }
            // Each record is JSON null or an object whose id is 1 to 20 digits with no leading
            // zero. A missing key throws from get.
            for (String key : Arrays.asList("ua_activation", "mining_record")) {
                Object value = original.get(key);
                if (value != JSONObject.NULL && (!(value instanceof JSONObject) ||
                        !str((JSONObject) value, "id").matches("[1-9][0-9]{0,19}"))) {
                    throw new JSONException("Original own record");
                }
            }
            // Both keys must be JSON booleans. realname below is true if either one is true.
            for (String key : Arrays.asList("realname_approved_record",
                    "realname_task_done")) if (!(original.get(key) instanceof Boolean)) {
                throw new JSONException("Original realname proof");
            }
            JSONObject rules = raw.getJSONObject("rules");
            JSONArray values = rules.getJSONArray("ua_activation_options");
            for (int i = 0; i < values.length(); i++) {
                Object candidate = values.get(i);
                if (!(candidate instanceof String)) throw new JSONException("Original option");
                String amount = money((String) candidate);
                if (new BigDecimal(amount).signum() <= 0 || options.contains(amount)) {
                    throw new JSONException("Original option");
                }
                options.add(amount);
            }
            if (options.isEmpty()) throw new JSONException("Original options missing");
            tokenCost = money(str(rules, "mining_cost_token"));
            ubCost = money(str(rules, "mining_cost_ub"));
            maxSlots = str(rules, "mining_max_slots");
            // At most 9 digits with no leading zero, so at least one slot.
            if (!maxSlots.matches("[1-9][0-9]{0,8}")) throw new JSONException("Original slots");
            Object deposit = rules.get("ua_deposit_enabled");
            if (!(deposit instanceof Boolean)) throw new JSONException("Original deposit rule");
            depositEnabled = (Boolean) deposit;
            realname = original.getBoolean("realname_approved_record") ||
                    original.getBoolean("realname_task_done");
            // For each currency, each of the four groups holds null or a signed decimal with up to
            // 24 integer and 8 fraction digits, and availability_state must be one of six names.
            for (String currency : Arrays.asList("TOKEN", "UA", "UB")) {
                for (String group : Arrays.asList("wallet_quantities",
                        "legacy_frozen_quantities", "exchange_locked_quantities",
                        "available_balances")) {
                    Object value = original.getJSONObject(group).get(currency);
                    if (value != JSONObject.NULL && (!(value instanceof String) ||
                            !((String) value).matches("-?[0-9]{1,24}(?:\\.[0-9]{1,8})?"))) {
                        throw new JSONException("Original wallet decimal");
                    }
                }
                String availabilityState = str(original.getJSONObject("availability_state"),
                        currency);
                if (!Arrays.asList(
                        "source_proven_exchange_model", "wallet_missing",
                        "wallet_conflict", "wallet_or_lock_conflict",
                        "unattributed_active_lock",
                        "legacy_frozen_unattributed").contains(availabilityState)) {
                    throw new JSONException("Original wallet context");
                }
                Object wallet = original.getJSONObject("wallet_quantities").get(currency);
                Object frozen = original.getJSONObject(
                        "legacy_frozen_quantities").get(currency);
                Object locked = original.getJSONObject(
                        "exchange_locked_quantities").get(currency);
                Object available = original.getJSONObject("available_balances").get(currency);
                // Only this state allows an available value. All four values must be present,
                // frozen must be zero, and wallet minus locked must equal available by compareTo,
                // which ignores scale. Example: wallet "10.50", locked "2", available "8.5"
                // passes.
                if ("source_proven_exchange_model".equals(availabilityState)) {
                    if (!(wallet instanceof String) || !(frozen instanceof String) ||
                            !(locked instanceof String) ||
                            !(available instanceof String) ||
                            new BigDecimal((String) frozen).signum() != 0 ||
                            new BigDecimal((String) locked).signum() < 0 ||
                            new BigDecimal((String) available).signum() < 0 ||
                            new BigDecimal((String) wallet)
                                    .subtract(new BigDecimal((String) locked))
                                    .compareTo(new BigDecimal((String) available)) != 0) {
                        throw new JSONException(
                                "Source-proven exchange availability mismatch");
                    }
                } else if (available != JSONObject.NULL) {
                    throw new JSONException("Unknown availability must remain null");
                }
            }
            // Digits only; leading zeros are allowed here.
            if (!str(original, "pool_entry_count").matches("[0-9]+") ||
                    !str(original, "mining_total").matches("[0-9]+")) {
                throw new JSONException("Original counts");
            }
        }

        /**
         * Throws for an unknown operation. Activation and mining count as done when their record
         * is an object; a deposit counts as done when pool_entry_count is above zero.
         */
        public boolean completed(String operation) {
            LegacyRightsOperationContract.operation(operation);
            if ("ua_activation".equals(operation)) return original.opt(
                    "ua_activation") instanceof JSONObject;
            if ("ua_deposit".equals(operation)) return new BigDecimal(
                    original.optString("pool_entry_count")).signum() > 0;
            return original.opt("mining_record") instanceof JSONObject;
        }

        /**
         * Returns the wallet value as text, or a fixed placeholder when it is null or absent.
         */
        public String balance(String currency) {
            Object value = original.optJSONObject("wallet_quantities").opt(currency);
            return value == null || value == JSONObject.NULL ? "原记录缺失" : String.valueOf(value);
        }

        /**
         * Same as balance, but reads legacy_frozen_quantities.
         */
        public String frozen(String currency) {
            Object value = original.optJSONObject("legacy_frozen_quantities").opt(currency);
            return value == null || value == JSONObject.NULL
                    ? "原记录缺失" : String.valueOf(value);
        }

        /**
         * Uses a different placeholder, because null here also covers the unknown-availability
         * states the constructor allows.
         */
        public String available(String currency) {
            Object value = original.optJSONObject("available_balances").opt(currency);
            return value == null || value == JSONObject.NULL
                    ? "原冻结或占用来源待核对" : String.valueOf(value);
        }

        /**
         * Same as balance, but reads exchange_locked_quantities.
         */
        public String exchangeLocked(String currency) {
            Object value = original.optJSONObject("exchange_locked_quantities").opt(currency);
            return value == null || value == JSONObject.NULL
                    ? "原记录缺失" : String.valueOf(value);
        }

        /**
         * Any exception, such as an invalid amount or operation, yields false and is not thrown.
         * An operation that is already completed is never eligible.
         */
        public boolean eligible(String operation, String amount) {
            try {
                LegacyRightsOperationContract.operation(operation);
                if (completed(operation)) return false;
                // Mining ignores amount. It needs mining_total below maxSlots and enough TOKEN and
                // UB for the fixed costs. Example: total "2", slots "3", TOKEN "50" against cost
                // "40" passes only if UB is also covered.
                if ("mining_activation".equals(operation)) {
                    return new BigDecimal(original.getString("mining_total")).compareTo(
                            new BigDecimal(maxSlots)) < 0 && enough("TOKEN", tokenCost)
                            && enough("UB", ubCost);
                }
                // The realname check applies only to the two UA operations.
                if (!realname) return false;
                money(amount);
                // Activation needs one of the listed options, matched as exact text, and enough
                // TOKEN.
                if ("ua_activation".equals(operation)) return options.contains(amount) &&
                        enough("TOKEN", amount);
                // A deposit needs the deposit rule enabled, an activation record and a positive
                // amount. Example: amount "100" with max_ua_quota "80" returns false.
                if (!depositEnabled || original.isNull("ua_activation") ||
                        new BigDecimal(amount).signum() <= 0) return false;
                String maxAmount = money(str(original.getJSONObject("ua_activation"),
                        "max_ua_quota"));
                return new BigDecimal(amount).compareTo(new BigDecimal(maxAmount)) <= 0 &&
                        enough("UA", amount);
            } catch (Exception error) {
                return false;
            }
        }
        /**
         * Returns false when the balance is null or not a string, and otherwise compares the two
         * values numerically.
         */
        private boolean enough(String currency, String required) {
            Object value = original.optJSONObject("available_balances").opt(currency);
            return value instanceof String && new BigDecimal((String) value).compareTo(
                    new BigDecimal(required)) >= 0;
        }
    }
}
