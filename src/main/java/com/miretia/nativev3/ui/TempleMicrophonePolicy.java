/*
 * Decides whether a web page's microphone request may be granted: it has to be a single
 * audio-capture resource, requested by the page and allowed, with permissionPublished false, from
 * an HTTPS origin on the hall host.
 */
package com.miretia.nativev3.ui;

import java.net.URI;

/** Temple voice capture is limited to the exact hosted Temple document. */
public final class TempleMicrophonePolicy {
    private TempleMicrophonePolicy() {
    }

    public static boolean allowed(boolean pageRequested,
                                  boolean permissionAllowed,
                                  boolean permissionPublished,
                                  String documentOrigin,
                                  String[] requestedResources) {
        if (!pageRequested || !permissionAllowed || permissionPublished
                || requestedResources == null || requestedResources.length != 1
                || !"android.webkit.resource.AUDIO_CAPTURE".equals(requestedResources[0])) return false;
        try {
            // The origin must be a bare scheme and host: no port or port 443, no user info, query
            // or fragment, and an empty or root path; a null or unparsable origin throws and is
            // denied.
            URI uri = URI.create(documentOrigin);
            return "https".equals(uri.getScheme()) && "hall.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null && uri.getQuery() == null
                    && uri.getFragment() == null && (uri.getPath().isEmpty() || uri.getPath().equals("/"));
        } catch (Exception ignored) {
            return false;
        }
    }
}
