/*
 * Turns an action and its fields into one key-sorted, length-prefixed string, so equal intents
 * give equal text whatever the map order.
 */
package com.miretia.nativev3.support;

import java.util.Map;
import java.util.TreeMap;

public final class RequestIntent {
    private RequestIntent() {}

    public static String canonical(String action, Map<String, String> fields) {
        if (action == null || action.isEmpty()) throw new IllegalArgumentException("Action required");
        TreeMap<String, String> values = new TreeMap<>(fields);
        // The request id is dropped so calls that differ only in client_request_id match. Null
        // values are rejected. For example, action submit with kind=a gives
        // 7:_action6:submit4:kind1:a.
        values.remove("client_request_id");
        values.put("_action", action);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) throw new IllegalArgumentException("Null intent field");
            builder.append(entry.getKey().length()).append(':').append(entry.getKey())
                    .append(entry.getValue().length()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }
}
