/*
 * Turns user-supplied text into an invitation code and builds the web link for one. parse accepts
 * either the app-scheme link or the HTTPS invite page carrying a single code parameter. normalize
 * then trims, upper-cases and checks the code, so every path returns either a valid code or null.
 */
package com.miretia.nativev3.domain;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Public invitation code parsing and link construction. */
public final class InvitationLinkPolicy {
    private InvitationLinkPolicy() {}

    public static String normalize(String value) {
        if (value == null) return null;
        String code = value.trim().toUpperCase(Locale.ROOT);
        // Example: " ab_12 " becomes "AB_12". A code with characters other than letters, digits,
        // underscore and hyphen, or longer than 100 characters, gives null.
        return code.matches("[A-Z0-9_-]{1,100}") ? code : null;
    }

    public static String parse(String value) {
        if (value == null || value.length() > 512) return null;
        try {
            URI u = new URI(value);
            // Links with credentials, a port or a fragment are refused in either form.
            if (u.getRawUserInfo() != null || u.getPort() != -1 || u.getFragment() != null) return null;
            String code = null;
            if ("miretia".equalsIgnoreCase(u.getScheme()) && "invite".equalsIgnoreCase(u.getHost())
                    && u.getRawQuery() == null && u.getPath() != null
                    && u.getPath().matches("/[A-Za-z0-9_-]{1,100}")) {
                code = u.getPath().substring(1);
            } else if ("https".equalsIgnoreCase(u.getScheme()) && "invite.sample-host.example".equalsIgnoreCase(u.getHost())
                    && "/invite.html".equals(u.getPath()) && u.getRawQuery() != null
                    && u.getRawQuery().matches("code=[A-Za-z0-9_%-]{1,300}")) {
                // The web query must be exactly code=value. The percent-decoded value is still
                // checked by normalize, so encoded characters outside the code alphabet end as
                // null.
                code = URLDecoder.decode(u.getRawQuery().substring(5), StandardCharsets.UTF_8.name());
            }
            return normalize(code);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String webLink(String code) {
        String normalized = normalize(code);
        if (normalized == null) throw new IllegalArgumentException("Invalid public code");
        // The normalized code contains only letters, digits, underscore and hyphen, so it needs no
        // escaping, and parse accepts this link back.
        return "https://invite.sample-host.example/invite.html?code=" + normalized;
    }
}
