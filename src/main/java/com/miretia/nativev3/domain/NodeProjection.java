/*
 * Projects a loosely typed value map onto two fixed whitelists of keys, one of node settings and
 * one of statistics, and renders each kept value as text. Both public entry points share one
 * filter, so any key outside the chosen list is dropped, and so is any value that is not a string,
 * number or boolean.
 */
package com.miretia.nativev3.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class NodeProjection {
    private static final Set<String> SETTINGS =
            new HashSet<>(Arrays.asList("is_open", "support_deposit",
                    "support_withdrawal", "d_min", "d_max", "w_min", "w_max"));
    private static final Set<String> STATS =
            new HashSet<>(Arrays.asList("token_pool", "pending_orders",
                    "pending_volume", "total_orders", "total_volume"));

    private NodeProjection() {}

    public static Map<String, String> settings(Map<String, ?> values) {
        return select(values, SETTINGS);
    }

    public static Map<String, String> stats(Map<String, ?> values) {
        return select(values, STATS);
    }

    private static Map<String, String> select(Map<String, ?> values,
                                              Set<String> allowed) {
        Map<String, String> result = new LinkedHashMap<>();
        // Output order follows the HashSet's iteration order, not the order in which the names are
        // listed.
        for (String key : allowed) {
            Object value = values.get(key);
            // Absent keys and null or nested values are left out rather than rendered as text.
            if (value instanceof String || value instanceof Number
                    || value instanceof Boolean) {
                result.put(key, String.valueOf(value));
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
