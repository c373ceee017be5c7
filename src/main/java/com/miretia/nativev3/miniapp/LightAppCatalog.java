/*
 * Parses a signed catalog of light apps and trusts its contents only after an RSA signature over
 * the payload verifies. The payload's schema, channel, revision and time window must also pass.
 * The result holds an unmodifiable app list, and find() searches that list by id.
 */
package com.miretia.nativev3.miniapp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 经 RSA 签名校验的轻应用目录清单。 */
public final class LightAppCatalog {
    private static final String ENVELOPE = "miretia-lightapps-signed-v1";
    private static final String PAYLOAD = "miretia-lightapps-catalog-v1";
    private static final long MAX_SIZE = 512 * 1024;
    private static final long MAX_ISSUED_SKEW = 5 * 60_000L;
    private static final long MAX_VALIDITY = 31L * 24 * 60 * 60 * 1000;
    public final List<LightApp> apps; public final long revision, expiresAt;
    private LightAppCatalog(long revision, long expiresAt, List<LightApp> apps) { this.revision = revision; this.expiresAt = expiresAt; this.apps = Collections.unmodifiableList(apps); }

    /**
     * key must be an X.509-encoded RSA public key, and now is compared against the catalog's
     * millisecond timestamps.
     */
    public static LightAppCatalog verify(byte[] data, byte[] key, long now, long minimumRevision, boolean retainCache) throws Exception {
        if (data.length > MAX_SIZE) throw new SecurityException("Catalog too large");
        JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (!ENVELOPE.equals(envelope.getString("schema"))) throw new SecurityException("Catalog envelope");
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        // The signature covers a fixed ASCII prefix line followed by the raw payload bytes, and
        // the payload is parsed only after it verifies.
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key))); verifier.update("miretia-lightapps-v1\n".getBytes(StandardCharsets.US_ASCII)); verifier.update(payload); if (!verifier.verify(signature)) throw new SecurityException("Catalog signature");
        JSONObject catalog = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!PAYLOAD.equals(catalog.getString("schema")) || !"preview".equals(catalog.getString("channel"))) throw new SecurityException("Catalog channel");
        long revision = catalog.getLong("revision"), issued = catalog.getLong("issuedAt"), expiry = catalog.getLong("expiresAt");
        // Example: issuedAt = now with expiresAt = now + 32 days fails the 31-day cap; an already
        // expired catalog passes only when retainCache is true.
        if (revision < minimumRevision || issued > now + MAX_ISSUED_SKEW || expiry <= issued || expiry - issued > MAX_VALIDITY || (!retainCache && expiry < now)) throw new SecurityException("Stale catalog");
        JSONArray array = catalog.getJSONArray("apps"); if (array.length() > 100) throw new SecurityException("Catalog size");
        List<LightApp> apps = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // Ids must be unique across all entries, including those dropped because minHostApi
        // exceeds 2; a missing minHostApi counts as 1.
        for (int i = 0; i < array.length(); i++) { JSONObject raw = array.getJSONObject(i); if (!seen.add(raw.getString("id"))) throw new SecurityException("Duplicate app"); if (raw.optInt("minHostApi", 1) <= 2) apps.add(new LightApp(raw)); }
        return new LightAppCatalog(revision, expiry, apps);
    }

    /**
     * Linear scan over at most 100 apps; returns null when no id matches.
     */
    public LightApp find(String id) { for (LightApp app : apps) if (app.id.equals(id)) return app; return null; }
}
