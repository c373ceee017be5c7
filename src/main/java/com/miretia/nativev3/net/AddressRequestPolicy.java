/*
 * Checks the form fields of four own-address actions against a numeric context before a request is
 * built. supports names the actions, read picks out list and receipt, and allows checks each
 * action's exact key set and value formats, returning false on any mismatch.
 */
package com.miretia.nativev3.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AddressRequestPolicy {
    private AddressRequestPolicy() {}

    public static boolean supports(String action) {
        return Arrays.asList(
                "own_address_list", "own_address_receipt",
                "own_address_save", "own_address_delete").contains(action);
    }

    public static boolean read(String action) {
        return action.equals("own_address_list") || action.equals("own_address_receipt");
    }

    public static boolean allows(String action, Map<String, String> fields, String context) {
        // context must be a positive decimal of 1 to 19 digits with no leading zero, so null, "0"
        // and "007" fail before fields is read.
        if (!supports(action) || context == null || !context.matches("[1-9][0-9]{0,18}")) {
            return false;
        }
        if (action.equals("own_address_list")) {
            return fields.isEmpty();
        }
        String request = fields.get("client_request_id");
        // With context "42" the id must be "address-42-" followed by exactly 32 lowercase hex
        // digits.
        if (request == null || !request.matches("address-" + context + "-[a-f0-9]{32}")) {
            return false;
        }
        if (action.equals("own_address_receipt")) {
            return fields.keySet().equals(Collections.singleton("client_request_id"));
        }
        String version = fields.get("expected_version");
        if (version == null || !version.matches("[a-f0-9]{64}")) {
            return false;
        }
        // Key sets are compared whole, so one extra or missing field rejects the request.
        Set<String> current = new HashSet<>(Arrays.asList("client_request_id", "expected_version"));
        if (action.equals("own_address_delete")) {
            current.add("address_id");
            return context.equals(fields.get("address_id"))
                    && current.equals(fields.keySet());
        }
        current.addAll(Arrays.asList("recipient_name", "phone", "address_detail"));
        // address_id is optional for save, but when present it must be the same string as context.
        if (fields.containsKey("address_id")) {
            current.add("address_id");
            if (!context.equals(fields.get("address_id"))) {
                return false;
            }
        }
        String phone = fields.get("phone");
        return current.equals(fields.keySet())
                && bounded(fields.get("recipient_name"), 128)
                && bounded(fields.get("address_detail"), 256)
                && phone != null && phone.matches("[+0-9() .\\-]{5,32}");
    }

    /**
     * A value passes only if it is non-null and not blank after trimming. It must also stay within
     * limit code points, where an emoji counts once, and hold no control character other than tab,
     * line feed or carriage return.
     */
    private static boolean bounded(String value, int limit) {
        return value != null && !value.trim().isEmpty()
                && value.codePointCount(0, value.length()) <= limit
                && !value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*");
    }
}
