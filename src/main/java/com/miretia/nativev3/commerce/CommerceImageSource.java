/*
 * Classifies an image URL as either an owned upload receipt or a file path on the server, and
 * rejects anything else with IllegalArgumentException.
 */
package com.miretia.nativev3.commerce;

import java.net.URI;

/** Accepts an image URL only as an own upload receipt or a vetted server path. */
public final class CommerceImageSource {
    public static final String ORIGIN = "https://chat.shop.example";
    private static final String RECEIPT = ORIGIN + "/api_commerce_image_v31.php?receipt=";

    public final String url;
    public final boolean owned;

    private CommerceImageSource(String value, boolean ownedUpload) {
        url = value;
        owned = ownedUpload;
    }

    /**
     * An owned receipt is the receipt prefix followed by commerce_upload_ and 32 lowercase hex
     * digits; any other value must parse as an https URI on one of the two hosts, on the default
     * port or 443, with no user info, query, fragment, percent escape or dot-dot, under one of
     * three path prefixes.
     */
    public static CommerceImageSource select(String value) {
        if (value != null && value.startsWith(RECEIPT)
                && value.substring(RECEIPT.length())
                .matches("commerce_upload_[a-f0-9]{32}")) {
            return new CommerceImageSource(value, true);
        }
        try {
            URI u = new URI(value);
            String path = u.getRawPath();
            if (!"https".equals(u.getScheme())
                    || !"chat.shop.example".equals(u.getHost())
                            && !"im.shop.example".equals(u.getHost())
                    || u.getRawUserInfo() != null || u.getRawQuery() != null
                    || u.getRawFragment() != null
                    || u.getPort() != -1 && u.getPort() != 443
                    || path == null || path.contains("%") || path.contains("..")
                    || !path.startsWith("/uploads/") && !path.startsWith("/upload/")
                            && !path.startsWith("/static/")) {
                throw new IllegalArgumentException();
            }
            // Rebuilt on ORIGIN from the path alone, so an accepted URL on the second host comes
            // back pointing at ORIGIN.
            return new CommerceImageSource(ORIGIN + path, false);
        } catch (Exception e) {
            // Every failure, including a syntax error, a null value or the bare exception thrown
            // above, surfaces with this one message.
            throw new IllegalArgumentException("Image origin not verified");
        }
    }
}
