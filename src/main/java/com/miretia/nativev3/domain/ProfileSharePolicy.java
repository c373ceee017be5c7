/*
 * Builds and parses the two share forms of a user id: an app-scheme contact link and a web link
 * with the id in the fragment. Builders throw on an invalid id, while parse returns the id or
 * null.
 */
package com.miretia.nativev3.domain;

import java.net.URI;

/**
 * Canonical public-profile payload. It carries only the numeric identity.
 */
public final class ProfileSharePolicy {
    private ProfileSharePolicy() {}

    public static String link(String targetUid) {
        // Allows 1 to 19 digits with no leading zero. Some 19-digit values exceed Long.MAX_VALUE,
        // and the NumberFormatException from parseLong is mapped to the same error, so
        // "9999999999999999999" is rejected.
        if (targetUid == null || !targetUid.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid public identity");
        }
        try { if (Long.parseLong(targetUid) <= 0) throw new IllegalArgumentException("Invalid public identity"); }
        catch (NumberFormatException error) { throw new IllegalArgumentException("Invalid public identity"); }
        return "miretia://contact/" + targetUid;
    }

    /** Canonical web link; the identity is carried in the URL fragment. */
    public static String webLink(String targetUid) {
        // The call to link only validates the id.
        link(targetUid);
        return "https://share.example/contact.html#" + targetUid;
    }

    public static String parse(String value) {
        try {
            String prefix = "https://share.example/contact.html#";
            if (value != null && value.startsWith(prefix)) {
                String uid = value.substring(prefix.length());
                // A web link is accepted only if rebuilding it from the extracted id yields the
                // identical string, so trailing text or a bad id gives null. A value with the web
                // prefix never falls through to the app-scheme parse below.
                return webLink(uid).equals(value) ? uid : null;
            }
        } catch (Exception error) {
            return null;
        }
        try {
            // Length is capped at 128 before URI parsing. User info, port, query and fragment are
            // all rejected, and the path must be exactly one valid id.
            if (value == null || value.length() > 128) return null;
            URI uri = new URI(value);
            if (!"miretia".equals(uri.getScheme()) || !"contact".equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            if (path == null || !path.matches("/[1-9][0-9]{0,18}")
                    || Long.parseLong(path.substring(1)) <= 0) return null;
            return path.substring(1);
        } catch (Exception error) {
            return null;
        }
    }
}
