package com.miretia.nativev3.update;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

/**
 * One signed update line: the package and signer it updates, where its manifest lives, and the
 * bundled key (pinned by SHA-256) that must have signed that manifest.
 */
public final class UpdateChannel {
    static final UpdateChannel NATIVE = new UpdateChannel(NativeUpdateEngine.PACKAGE, NativeUpdateEngine.CERT,
            NativeUpdateEngine.MANIFEST_URL, "update_manifest_public_key",
            "bad9a60dd419a1c1b16c64c88f76ef6cfb77830da56c48fa601db069ac3ca660", "native_update_trust");
    /** Builds that keep the earlier app's package id and signer update from their own manifest. */
    static final UpdateChannel UNI = new UpdateChannel("uni.app.UNI6587658",
            "d8a18ee59a8e2702acd2586064165cf76cffb472898b85e5eb5350c7cf124dd4",
            "https://updates.example/native-v31/update-manifest-uni.json", "update_manifest_uni_public_key",
            "f8327b8c03d0bc8d453c2e9abe2c55b98f32cebdc29b8d6bffbcbf87c4b17b48", "native_update_trust_uni");

    final String packageName, certificateSha256, manifestUrl, keyResource, keySha256, trustPreferences;

    private UpdateChannel(String packageName, String certificateSha256, String manifestUrl, String keyResource,
                          String keySha256, String trustPreferences) {
        this.packageName = packageName; this.certificateSha256 = certificateSha256; this.manifestUrl = manifestUrl;
        this.keyResource = keyResource; this.keySha256 = keySha256; this.trustPreferences = trustPreferences;
    }

    /** Null for acceptance builds and unknown packages, which take no part in updates. */
    static UpdateChannel distribution(String packageName, String flavor, String versionName) {
        if (!Arrays.asList("preview", "experience", "formal").contains(flavor)
                || versionName == null || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return null;
        return NATIVE.packageName.equals(packageName) ? NATIVE : UNI.packageName.equals(packageName) ? UNI : null;
    }

    void requireIdentity(String packageName, String certificateSha256) throws IOException {
        if (!this.packageName.equals(packageName) || !this.certificateSha256.equals(certificateSha256))
            throw new IOException("Update identity rejected");
    }

    /** An artifact must be an https file of the given extension beside this channel's manifest. */
    String artifactUrl(String value, String extension) throws IOException {
        String base = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1);
        try {
            URI uri = new URI(value); URI manifest = new URI(manifestUrl);
            if ("https".equals(uri.getScheme()) && manifest.getHost().equals(uri.getHost()) && uri.getPort() == -1
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && value.startsWith(base) && value.substring(base.length()).matches("[A-Za-z0-9_-][A-Za-z0-9._/-]*\\." + extension)
                    && !value.contains("..") && !value.substring(8).contains("//")) return value;
        } catch (Exception ignored) { }
        throw new IOException("Artifact URL rejected");
    }

    /**
     * A version below the highest one already trusted is a replayed manifest. At install time the
     * version must also be newer than the installed one.
     */
    static void rejectRollback(long version, long installed, long highest, boolean install) throws IOException {
        if (version < highest || version < installed || (install && version <= installed))
            throw new IOException("Rollback rejected");
    }
}
