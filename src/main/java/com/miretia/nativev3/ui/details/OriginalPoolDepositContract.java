/*
 * Validates the JSON exchanged for a pool deposit: strict typed field readers, a check that an
 * asset and pool type are a known pair, normalisation of the user's input value, and checks on
 * quotes and receipts. Both quote and receipt delegate to projection. projection rebuilds the
 * expected balance arithmetic from fixed-precision decimal strings and throws JSONException on any
 * mismatch. All methods are static and share no state.
 */
package com.miretia.nativev3.ui.details;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure original pool deposit contract guards; no Android, network, persistence, or money state. */
public final class OriginalPoolDepositContract {
    private OriginalPoolDepositContract() {}

    /**
     * Reads through get, so a missing key already throws JSONException; a number or null stored
     * under the name is rejected rather than converted.
     */
    public static String string(JSONObject source, String name) throws JSONException {
        Object value = source.get(name);
        if (!(value instanceof String)) throw new JSONException("Expected original string");
        return (String) value;
    }

    /**
     * Only a real Boolean passes; the string "true" is rejected.
     */
    public static boolean flag(JSONObject source, String name) throws JSONException {
        Object value = source.get(name);
        if (!(value instanceof Boolean)) throw new JSONException("Expected original flag");
        return (Boolean) value;
    }

    /**
     * Allowed pairs are HONG/hong, UA/whale or small, and UB/partner or associate; any other
     * combination, including null, yields false.
     */
    public static boolean pool(String asset, String type) {
        return ("HONG".equals(asset) && "hong".equals(type))
                || ("UA".equals(asset) && Arrays.asList("whale", "small").contains(type))
                || ("UB".equals(asset) && Arrays.asList("partner", "associate").contains(type));
    }

    public static String input(String asset, String value) {
        if ("HONG".equals(asset)) {
            // HONG accepts up to 14 integer digits and up to 4 decimals without leading zeros, so
            // setScale(4) below never needs rounding; for example "100.5" parses, passes the
            // minimum and returns "100.5000", while "99.9999" fails the minimum.
            if (!value.matches("(?:0|[1-9][0-9]{0,13})(?:\\.[0-9]{1,4})?")) throw new IllegalArgumentException("HONG precision");
            BigDecimal parsed = new BigDecimal(value);
            if (parsed.compareTo(new BigDecimal("100")) < 0) throw new IllegalArgumentException("HONG minimum");
            return parsed.setScale(4).toPlainString();
        }
        // Other assets need a positive integer of at most ten digits that also fits in an int, so
        // "2147483648" is rejected; the text is returned unchanged.
        if (!value.matches("[1-9][0-9]{0,9}")
                || new BigDecimal(value).compareTo(new BigDecimal("2147483647")) > 0) throw new IllegalArgumentException("Original integer units");
        return value;
    }

    public static String decimal(JSONObject source, String name, int scale) throws JSONException {
        // The integer-digit cap depends on the field name prefix: 16 for pool amounts, 12 for
        // effective units and 14 otherwise. The fraction must have exactly scale digits, so with
        // scale 4 "12.3400" passes but "12.34" and "12" fail.
        int integerDigits = name.startsWith("pool_amount_") ? 16 : name.startsWith("effective_units_") ? 12 : 14;
        String value = string(source, name);
        if (!value.matches("(?:0|[1-9][0-9]{0," + (integerDigits - 1) + "})\\.[0-9]{" + scale + "}")) {
            throw new JSONException("Original precision");
        }
        return value;
    }

    private static BigDecimal parseDecimal(JSONObject projection, String name, int scale) throws JSONException {
        return new BigDecimal(decimal(projection, name, scale));
    }

    /**
     * compareTo ignores scale, so 1.5 and 1.5000 count as equal.
     */
    private static void equal(BigDecimal left, BigDecimal right) throws JSONException {
        if (left.compareTo(right) != 0) throw new JSONException("Original formula mismatch");
    }

    /** Checks a server projection against the requested asset, pool type and input value. */
    public static void projection(JSONObject projection, String asset, String type, String value) throws JSONException {
        // The pair must be an allowed pool, and the projection must echo the same asset, pool type
        // and input value strings.
        if (!pool(asset, type)
                || !asset.equals(string(projection, "asset_code"))
                || !type.equals(string(projection, "pool_type"))
                || !value.equals(string(projection, "input_value"))) throw new JSONException("Original pool scope");
        BigDecimal amount = parseDecimal(projection, "amount", 4);
        if (amount.signum() <= 0) throw new JSONException("Original amount");
        String units = string(projection, "units");
        // For HONG, units must be "0", the amount must equal the input, and the four pool fields
        // must be present but null. The deposit moves into frozen, so frozen_after must equal
        // frozen_before plus amount.
        if ("HONG".equals(asset)) {
            if (!"0".equals(units)) throw new JSONException("HONG units");
            equal(amount, new BigDecimal(value));
            for (String empty : new String[]{"pool_amount_before", "pool_amount_after", "effective_units_before",
                    "effective_units_after"}) {
                if (!projection.has(empty) || !projection.isNull(empty)) {
                    throw new JSONException("Unexpected HONG pool field");
                }
            }
            equal(parseDecimal(projection, "frozen_after", 4),
                    parseDecimal(projection, "frozen_before", 4).add(amount));
        } else if ("UB".equals(asset) && units.equals(value)) {
            equal(amount, new BigDecimal(units).multiply(new BigDecimal("partner".equals(type) ? "10000" : "2000")));
            equal(parseDecimal(projection, "frozen_after", 4), parseDecimal(projection, "frozen_before", 4));
            equal(parseDecimal(projection, "pool_amount_after", 4),
                    parseDecimal(projection, "pool_amount_before", 4).add(amount));
            equal(parseDecimal(projection, "effective_units_after", 8),
                    parseDecimal(projection, "effective_units_before", 8).add(new BigDecimal(units)));
        } else throw new JSONException("Original closed or invalid pool");
        // In both accepted branches the deposited amount leaves the spendable quantity.
        equal(parseDecimal(projection, "quantity_after", 4),
                parseDecimal(projection, "quantity_before", 4).subtract(amount));
    }

    /**
     * Returns whether writing is enabled; any scope mismatch, a quote that is not read-only, or
     * one reporting an asset operation or role change throws instead.
     */
    public static boolean quote(JSONObject quote, String owner, String asset, String type, String value) throws JSONException {
        if (!"miretia-original-pool-deposit-quote-v1".equals(string(quote, "schema"))
                || !owner.equals(string(quote, "owner_uid"))
                || !asset.equals(string(quote, "asset_code"))
                || !type.equals(string(quote, "pool_type"))
                || !flag(quote, "read_only")
                || flag(quote, "asset_operation_performed")
                || flag(quote, "role_changed")) throw new JSONException("Original quote scope");
        boolean closed = flag(quote, "source_rule_closed");
        boolean writeEnabled = flag(quote, "write_enabled");
        // A closed rule is allowed only for UA with writing off and a non-empty reason, and it
        // returns false without any projection check.
        if (closed) {
            if (writeEnabled || !"UA".equals(asset) || string(quote, "closure_reason").isEmpty()) {
                throw new JSONException("Original closure contract");
            }
            return false;
        }
        // The revision must be 64 lowercase hexadecimal characters before the projection is
        // checked.
        if (!string(quote, "revision").matches("[a-f0-9]{64}")) throw new JSONException("Original revision");
        projection(quote, asset, type, value);
        return writeEnabled;
    }

    public static void receipt(JSONObject receipt, JSONObject request, String owner) throws JSONException {
        if (!"miretia-original-pool-deposit-receipt-v1".equals(string(receipt, "schema"))
                || !owner.equals(string(receipt, "owner_uid"))
                || !string(request, "client_request_id").equals(string(receipt, "client_request_id"))
                || flag(receipt, "role_changed")) throw new JSONException("Original receipt scope");
        boolean saved = flag(receipt, "saved");
        // Exactly one of saved and retired must be true, and asset_operation_performed must match
        // saved.
        if (saved == flag(receipt, "retired") || flag(receipt, "asset_operation_performed") != saved) {
            throw new JSONException("Original receipt outcome");
        }
        if (saved) {
            String asset = string(request, "asset_code");
            // Asset, pool type and input come from the request, and the receipt must echo the
            // request's expected revision and amount string exactly.
            projection(receipt, asset, string(request, "pool_type"), string(request, "input_value"));
            if (!string(request, "expected_revision").equals(string(receipt, "revision"))
                    || !string(request, "amount").equals(string(receipt, "amount"))) {
                throw new JSONException("Original receipt confirmation");
            }
            if ("HONG".equals(asset)) {
                // HONG deposits carry a ledger_id key whose value is null; UB needs a positive id
                // that fits in an int.
                if (!receipt.has("ledger_id") || !receipt.isNull("ledger_id")) {
                    throw new JSONException("HONG has no original ledger");
                }
            } else {
                String ledger = string(receipt, "ledger_id");
                if (!ledger.matches("[1-9][0-9]{0,9}")
                        || new BigDecimal(ledger).compareTo(new BigDecimal("2147483647")) > 0) {
                    throw new JSONException("Original UB ledger id");
                }
            }
        } else {
            // A retired receipt may omit these fields or set them to null, but any non-null value
            // fails.
            for (String field : new String[]{"asset_code", "pool_type", "input_value", "amount", "units",
                    "quantity_before", "quantity_after", "frozen_before", "frozen_after", "pool_amount_before",
                    "pool_amount_after", "effective_units_before", "effective_units_after", "ledger_id"}) {
                if (receipt.has(field) && !receipt.isNull(field)) throw new JSONException("Retirement must not claim financial changes");
            }
        }
    }
}
