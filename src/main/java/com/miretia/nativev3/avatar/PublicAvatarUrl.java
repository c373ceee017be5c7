/*
 * Maps avatar references onto https URLs on one fixed media host, returning null for anything it
 * cannot map. resolve accepts absolute http or https URLs on a fixed host set, protocol-relative
 * references and host-less paths. It rewrites several upload prefixes to /uploads/ and rejects
 * paths with dot segments, control characters or percent signs. localDefault recognises two
 * app-icon paths, which GroupAvatarSelection counts as no photo.
 */
package com.miretia.nativev3.avatar;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Resolves account avatar references to the only public HTTPS media hosts we trust. */
public final class PublicAvatarUrl {
    /**
     * Hosts allowed in absolute references, matched in lower case.
     */
    private static final Set<String> LEGACY = new HashSet<>(Arrays.asList(
            "app.media-host.example", "chat.media-host.example", "im.star-chat.example",
            "media-host.example", "1.media-host.example", "dl.media-host.example"));

    private PublicAvatarUrl() {}

    /** Whether the reference is one of the app-icon paths used as the default avatar. */
    public static boolean localDefault(String value) {
        if (value == null) return false;
        String reference = value.trim();
        try {
            URI uri = new URI(reference);
            // A relative reference is compared as written; an absolute one counts only on an
            // allowed host, using its decoded path.
            if (uri.getScheme() != null) {
                if (uri.getHost() == null
                        || !LEGACY.contains(uri.getHost().toLowerCase(Locale.ROOT))) return false;
                reference = uri.getPath();
            }
        } catch (Exception ignored) { return false; }
        return "/static/app-icons/sample/1024x1024.png".equals(reference)
                || "/static/domestic-app-icon.png".equals(reference);
    }

    public static String resolve(String value) {
        if (value == null) return null;
        String raw = value.trim();
        // Empty values, values over 4096 characters and any backslash are refused.
        if (raw.isEmpty() || raw.length() > 4096 || raw.indexOf('\\') >= 0) return null;
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isISOControl(raw.charAt(i))) return null;
        }
        try {
            // A protocol-relative "//host/x" is read as https so its host goes through the same
            // host check.
            URI uri = raw.startsWith("//") ? new URI("https:" + raw) : new URI(raw);
            String path = uri.getRawPath();
            String query = uri.getRawQuery(), scheme = uri.getScheme();
            if (uri.getRawFragment() != null || uri.getRawUserInfo() != null
                    || path == null) return null;
            if (scheme != null) {
                String host = uri.getHost();
                if (host == null || !LEGACY.contains(host.toLowerCase(Locale.ROOT))
                        || !Arrays.asList("https", "http").contains(scheme.toLowerCase(Locale.ROOT))) return null;
                int port = uri.getPort();
                // Allowed ports are none, 443 with either scheme, or 80 only with http.
                if (port != -1 && port != 443 && !(port == 80 && scheme.equalsIgnoreCase("http"))) {
                    return null;
                }
            } else {
                if (uri.getRawAuthority() != null) return null;
                // A relative "uploads/a.png" becomes "/uploads/a.png".
                if (!path.startsWith("/")) path = "/" + path;
            }
            if (path.startsWith("/api/1/public/uploads/")) {
                path = "/uploads/" + path.substring("/api/1/public/uploads/".length());
            } else if (path.startsWith("/1/public/uploads/")) {
                path = "/uploads/" + path.substring("/1/public/uploads/".length());
            } else if (path.startsWith("/api/uploads/")) {
                path = "/uploads/" + path.substring("/api/uploads/".length());
            } else if (scheme == null && path.matches("/[A-Za-z0-9][A-Za-z0-9._-]{0,199}\\.(?i:png|jpe?g|webp|gif|bmp)")) {
                path = "/uploads/avatars" + path;
            }
            if (!path.startsWith("/uploads/") || path.endsWith("/") || path.contains("//")) return null;
            // The path is parsed again under the fixed host so the checks below run on its decoded
            // form.
            URI normalized = new URI("https://app.media-host.example" + path);
            String normalizedPath = normalized.getPath();
            if (normalizedPath.indexOf('\\') >= 0) return null;
            for (String part : normalizedPath.split("/")) {
                if (part.equals(".") || part.equals("..")) return null;
            }
            for (int i = 0; i < normalizedPath.length(); i++) {
                if (Character.isISOControl(normalizedPath.charAt(i))) return null;
            }
            // A percent sign surviving decoding, as in a raw "%2541" decoding to "%41", rejects
            // the reference.
            if (normalizedPath.indexOf('%') >= 0) return null;
            return "https://app.media-host.example" + path + (query == null ? "" : "?" + query);
        } catch (Exception rejected) { return null; }
    }
}
