/*
 * Classifies region-inventory action names and checks the form fields sent with the read actions.
 * read() lists a subset of known(), and fields() accepts a body only when read() accepts its
 * action.
 */
package com.miretia.nativev3.net;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Action and parameter contract for the region inventory module. */
public final class RegionReadPolicy {
    private RegionReadPolicy() {}

    public static boolean known(String action) {
        return Arrays.asList(
                "region_inventory_catalog",
                "region_inventory_snapshot",
                "region_inventory_page",
                "region_inventory_reserve",
                "region_inventory_cancel",
                "region_inventory_receipt",
                "region_inventory_order_attach",
                "region_inventory_seller_orders",
                "region_inventory_orders",
                "region_inventory_order_quote",
                "region_inventory_order_confirm",
                "region_inventory_order_receipt"
        ).contains(action);
    }

    /**
     * Six of the twelve known actions: snapshot, reserve, cancel, order_attach, order_quote and
     * order_confirm are known but not reads. ReplayPolicy relies on this list to report a known
     * outcome for the account endpoint.
     */
    public static boolean read(String action) {
        return Arrays.asList(
                "region_inventory_catalog",
                "region_inventory_page",
                "region_inventory_receipt",
                "region_inventory_seller_orders",
                "region_inventory_orders",
                "region_inventory_order_receipt"
        ).contains(action);
    }

    public static boolean fields(String action, Map<String, String> body) {
        if (!read(action) || body == null) return false;
        Set<String> allowed = new HashSet<>();
        switch (action) {
            case "region_inventory_page":
                allowed.add("cursor");
                break;
            case "region_inventory_receipt":
                allowed.add("request_key");
                break;
            case "region_inventory_seller_orders":
                allowed.add("reservation_id");
                break;
            case "region_inventory_order_receipt":
                allowed.add("order_id");
                break;
            default:
                // Catalog and order list take no fields.
        }
        // The key set must equal the allowed set exactly, so a missing or an extra field fails.
        // For example, region_inventory_page needs exactly {cursor}, while catalog and orders need
        // an empty body.
        if (!body.keySet().equals(allowed)) return false;
        for (String value : body.values()) {
            // Every value must be non-null and at most 256 UTF-16 chars long.
            if (value == null || value.length() > 256) return false;
        }
        return true;
    }
}
