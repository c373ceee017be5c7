/*
 * Turns a route string and its arguments into a commerce fragment. The route is first offered to
 * CommercePublicPages. A route without a shop prefix goes to OriginalMallPages. Otherwise the part
 * after the prefix selects a page, and its id arguments are reconciled and validated before the
 * page is created.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.commerce.CommercePublicContract;

import java.util.Arrays;

public final class OriginalCommerceRoutes {
    private OriginalCommerceRoutes() {}

    public static Fragment create(String route, Bundle source) {
        if (route == null) return null;
        Bundle args = source == null ? new Bundle() : new Bundle(source);
        String id = null;
        // Three prefix forms are accepted, and the remainder after the prefix must exactly match a
        // case below, so "pages/shop/product" works but "pages/shop/product/5" returns null.
        if (route.startsWith("legacy-pages-shop-")) id = route.substring("legacy-pages-shop-".length());
        else if (route.startsWith("/pages/shop/")) id = route.substring("/pages/shop/".length());
        else if (route.startsWith("pages/shop/")) id = route.substring("pages/shop/".length());
        Fragment common = CommercePublicPages.create(route, args);
        if (common != null) return common;
        if (id == null) return OriginalMallPages.create(route, args);
        switch (id) {
            case "product": case "checkout":
                String product = value(args, "id"), named = value(args, "product_id");
                // If "id" and "product_id" are both set and disagree, the product id is blanked.
                // For example, id "12" with product_id "" becomes "12", id "12" with "13" becomes
                // "", and "012" fails the pattern and becomes "".
                if (product.isEmpty()) product = named;
                if (!named.isEmpty() && !product.equals(named)) product = "";
                args.putString("product_id", product.matches("[1-9][0-9]*") ? product : "");
                return OriginalMallPages.create(id.equals("product")?
                    "original-mall-product":"original-checkout", args);
            case "store-home":
                String shop = value(args, "id"), shopNamed = value(args, "store_id");
                if (shop.isEmpty()) shop = shopNamed;
                // Follows the same reconciliation as products, but the result is checked with
                // CommercePublicContract.id instead of a digit pattern.
                if (!shopNamed.isEmpty() && !shop.equals(shopNamed)) shop = "";
                args.putString("store_id", CommercePublicContract.id(shop, false)? shop : "");
                return CommercePublicPages.create("original-store-home", args);
            case "national-stores": return CommercePublicPages.create("original-nearby-stores", args);
            case "create_shop":
                String shopType = value(args, "type"), shopVariant = value(args, "shop_type");
                // When both arguments are empty the type defaults to "personal". When both are set
                // and differ, as with type "store" and shop_type "brand", the result is "invalid",
                // as it is for any value outside the three allowed types.
                if (shopType.isEmpty()) shopType = shopVariant.isEmpty() ? "personal" : shopVariant;
                if (!shopVariant.isEmpty() && !shopVariant.equals(shopType)) shopType = "invalid";
                args.putString("shop_type", Arrays.asList("personal","store","brand")
                    .contains(shopType) ? shopType : "invalid");
                return OriginalMallPages.create("original-store-open", args);
            case "store-entry":
                return CommercePublicPages.create("original-store-entry", args);
            case "ecommerce":
                return OriginalAffiliatePages.create("original-affiliate-mall", args);
            default: return null;
        }
    }

    /**
     * Only strings and Integer or Long values are read, the numbers as decimal text. A missing
     * key, null or any other type gives "", which the callers treat as not supplied.
     */
    private static String value(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value instanceof String) return (String) value;
        if (value instanceof Integer || value instanceof Long) return String.valueOf(value);
        return "";
    }
}
