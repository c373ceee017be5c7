/*
 * Copies each key of a fence JSON object into a plain map, with JSON null turned into Java null,
 * and passes that map and the original binding to FinancialFenceProof.verify, returning its proof
 * unchanged.
 */
package com.miretia.nativev3.funds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Hands a fence in its JSON wire form to FinancialFenceProof; JSON null becomes null. */
public final class FinancialFenceJson {
    private FinancialFenceJson() {}

    public static FinancialFenceProof.Proof verify(FinancialFenceProof.Binding original, JSONObject wire) {
        // A missing wire object is refused here rather than checked as an empty map.
        if (wire == null) throw new IllegalArgumentException("Original fence missing");
        Map<String, Object> values = new HashMap<>();
        for (Iterator<String> keys = wire.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = wire.opt(key);
            // The JSONObject.NULL marker becomes null so the verifier sees one form of empty
            // value.
            values.put(key, value == JSONObject.NULL ? null : value);
        }
        return FinancialFenceProof.verify(original, values);
    }
}
