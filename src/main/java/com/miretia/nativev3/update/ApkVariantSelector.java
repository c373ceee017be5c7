/*
 * Validates a universal advertised artifact and up to three ABI-specific variants, then picks a
 * variant by the device's ABI preference order.
 */
package com.miretia.nativev3.update;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Picks the first preferred ABI variant, falling back to the universal artifact. */
public final class ApkVariantSelector {
    private static final List<String> KNOWN = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64");

    private ApkVariantSelector() {}

    public static Artifact choose(Artifact advertised, List<Artifact> variants,
                                  String[] preferredAbis) {
        // At most one variant per known ABI is accepted, so more than three is rejected outright.
        if (advertised == null || !"universal".equals(advertised.abi)
                || variants == null || variants.size() > KNOWN.size()) {
            throw new IllegalArgumentException("Bounded ABI variants required");
        }
        Map<String, Artifact> byAbi = new HashMap<>();
        for (Artifact variant : variants) {
            // put returns the earlier entry for a repeated ABI, so a duplicate is rejected
            // together with null or unknown ABIs.
            if (variant == null || !KNOWN.contains(variant.abi)
                    || byAbi.put(variant.abi, variant) != null) {
                throw new IllegalArgumentException("Duplicate or unsupported ABI variant");
            }
        }
        if (preferredAbis != null) {
            // The order of preferredAbis decides: with both variants present, ["x86_64",
            // "arm64-v8a"] returns the x86_64 one, and ABIs without a variant are skipped.
            for (String abi : preferredAbis) {
                Artifact variant = byAbi.get(abi);
                if (variant != null) return variant;
            }
        }
        return advertised;
    }

    public static final class Artifact {
        public final String abi;
        public final long size;
        public final String sha;
        public final String url;

        public Artifact(String abi, long size, String sha, String url) {
            // The hash must be 64 lowercase hex digits, the form ApkDelta.hex produces, and the
            // size must lie between 1 and ApkDelta.MAX_APK.
            if (abi == null || size < 1L || size > ApkDelta.MAX_APK
                    || sha == null || !sha.matches("[a-f0-9]{64}")
                    || url == null || url.isEmpty()) {
                throw new IllegalArgumentException("Invalid signed artifact");
            }
            this.abi = abi;
            this.size = size;
            this.sha = sha;
            this.url = url;
        }
    }
}
