/*
 * Validates a certificate JSON object against an exact read-only shape and keeps its public
 * fields. The constructor checks the key set, then the scope flags, then value types and
 * consistency, and throws JSONException at the first violation, so any instance that exists has
 * passed every check.
 */
package com.miretia.nativev3.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalCertificate {
    public final boolean valid;
    public final String number, status, basis, rule, issuedDate;

    public OriginalCertificate(JSONObject item) throws JSONException {
        Set<String> fields = new HashSet<>(Arrays.asList(
                "valid", "certificate_no", "status", "qualification_basis",
                "rule_version", "issued_date", "read_only",
                "original_record_only",
                "qualification_or_payment_revalidated",
                "certificate_issued_or_repaired"));
        // Equal size plus the membership loop below means the object holds exactly these ten keys,
        // with none extra and none missing, so the later get calls cannot hit an absent key.
        if (item.length() != fields.size()) {
            throw new JSONException("Certificate projection changed");
        }
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            if (!fields.contains(keys.next())) {
                throw new JSONException("Certificate private field rejected");
            }
        }
        for (String key : new String[] {"read_only", "original_record_only"}) {
            if (!Boolean.TRUE.equals(item.get(key))) {
                throw new JSONException("Certificate read scope invalid");
            }
        }
        for (String key : new String[] {
                "qualification_or_payment_revalidated",
                "certificate_issued_or_repaired"}) {
            if (!Boolean.FALSE.equals(item.get(key))) {
                throw new JSONException("Certificate changed original state");
            }
        }
        if (!(item.get("valid") instanceof Boolean)) {
            throw new JSONException("Certificate validity type invalid");
        }
        valid = item.getBoolean("valid");
        number = OwnCommerceOrders.str(item, "certificate_no", false);
        status = OwnCommerceOrders.str(item, "status", false);
        basis = OwnCommerceOrders.str(item, "qualification_basis", false);
        rule = OwnCommerceOrders.str(item, "rule_version", false);
        issuedDate = OwnCommerceOrders.str(item, "issued_date", false);
        // The issued date must have the yyyy-MM-dd shape, and validity must agree with status:
        // valid exactly when status is active.
        if (number.isEmpty() || status.isEmpty()
                || !issuedDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || valid != status.equals("active")) {
            throw new JSONException("Certificate original fields invalid");
        }
    }

    @Override
    public String toString() {
        // Field values are kept out of the text form, so logging an instance shows only this fixed
        // string.
        return "OriginalCertificate[public_projection]";
    }
}
