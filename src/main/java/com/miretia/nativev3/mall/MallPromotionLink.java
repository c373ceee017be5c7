/*
 * Builds HTTPS promotion links that carry a merchant id and a 32-hex campaign id in the fragment,
 * and parses either that link or the custom-scheme form back into a Bundle through scope. parse
 * returns null for anything else.
 */
package com.miretia.nativev3.mall;

import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;

/** Builds and parses product promotion links. */
public final class MallPromotionLink {
    private static final String HOST = "shop.example";
    private static final String PATH = "/mall-promotion.html";

    private MallPromotionLink() {}

    public static String url(String merchantId, String campaignId) {
        if (!merchantId.matches("[1-9][0-9]{0,17}") || !campaignId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Invalid product link");
        }
        String fragment = merchantId + "." + campaignId;
        return "https://" + HOST + PATH + "#" + fragment;
    }

    /** Accepts only the exact HTTPS landing prefix, or miretia://mall-promotion/<id.campaign>. */
    public static Bundle parse(String raw) {
        // Input over 200 characters is rejected before URI parsing.
        if (raw == null || raw.length() > 200) return null;
        try {
            URI uri = new URI(raw);
            // User info, an explicit port or any query makes the link invalid, even on the right
            // host.
            if (uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null)
                return null;
            final String fragment;
            if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                    && PATH.equals(uri.getRawPath())) {
                fragment = uri.getRawFragment();
            } else if ("miretia".equals(uri.getScheme()) && "mall-promotion".equals(uri.getHost())
                    && uri.getRawFragment() == null && uri.getRawPath() != null
                    && uri.getRawPath().startsWith("/")) {
                fragment = uri.getRawPath().substring(1);
            } else {
                return null;
            }
            if (fragment == null || !fragment.matches("[1-9][0-9]{0,17}\\.[a-f0-9]{32}")) return null;
            // The regex has already enforced exactly one dot, so the split always yields two
            // parts.
            String[] parts = fragment.split("\\.", 2);
            return scope(parts[0], parts[1]);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    public static Bundle scope(String merchantId, String campaignId) {
        Bundle value = new Bundle();
        value.putString("id", merchantId);
        // An empty campaign id leaves out the "promotion" key; parse never passes an empty one.
        if (!campaignId.isEmpty()) value.putString("promotion", campaignId);
        return value;
    }
}
