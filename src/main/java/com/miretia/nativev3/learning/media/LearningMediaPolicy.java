/*
 * Accepts a learning attachment URL only when its trimmed text starts with the fixed https origin
 * and a slash, has no port, user info, query or fragment, and its raw path is /uploads/ then
 * letters, digits, underscores, hyphens and slashes ending in a 2 to 5 character extension. The
 * lower-cased extension then picks the Kind, and the policy keeps the kind, the extension and the
 * trimmed URL that the download fetches.
 */
package com.miretia.nativev3.learning.media;

import java.net.URI;
import java.util.Locale;

/**
 * Which learning attachments may be opened natively: https files under /uploads/ on the learning
 * upload origin, typed by their extension.
 */
public final class LearningMediaPolicy {
    public enum Kind { IMAGE, AUDIO, VIDEO, PDF }

    /**
     * Matched as a text prefix with a slash added, so a longer host that merely begins with the
     * same text fails.
     */
    private static final String SOURCE = "https://chat.app.example";
    public final Kind kind;
    public final String extension;
    public final String url;

    private LearningMediaPolicy(Kind kind, String extension, String url) { this.kind = kind; this.extension = extension; this.url = url; }

    /** The origin a capability names must be the one this policy opens files from. */
    public static boolean sourceOrigin(String origin) { return SOURCE.equals(origin); }

    public static LearningMediaPolicy select(String raw) {
        String value = raw == null ? "" : raw.trim();
        URI uri;
        // A URISyntaxException is reported as the same IllegalArgumentException type the other
        // checks throw.
        try { uri = new URI(value); } catch (Exception invalid) { throw new IllegalArgumentException("Learning media URL"); }
        String path = uri.getRawPath();
        // The path pattern admits no percent escapes and only the one dot before the extension;
        // the separate check refuses empty segments the pattern would allow.
        if (value.length() > 8192 || !value.startsWith(SOURCE + "/") || !"https".equals(uri.getScheme()) || uri.getPort() != -1
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || path == null || !path.matches("/uploads/[A-Za-z0-9_/-]+\\.[A-Za-z0-9]{2,5}") || path.contains("//"))
            throw new IllegalArgumentException("Learning media source");
        // Case is folded only for the switch: /uploads/a/B.JPG gives extension jpg and kind IMAGE.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg": case "jpeg": case "png": case "webp": case "gif": return new LearningMediaPolicy(Kind.IMAGE, extension, value);
            case "mp3": case "m4a": case "aac": case "wav": return new LearningMediaPolicy(Kind.AUDIO, extension, value);
            case "mp4": case "webm": case "3gp": return new LearningMediaPolicy(Kind.VIDEO, extension, value);
            case "pdf": return new LearningMediaPolicy(Kind.PDF, extension, value);
            // A path of the right shape with an unlisted extension, such as txt, is refused as a
            // format error.
            default: throw new IllegalArgumentException("Learning media format");
        }
    }
}
