package com.miretia.nativev3.miniapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks a light app package against its signed catalog entry: exact byte count, SHA-256, and a
 * readable zip whose entry names stay inside the package.
 */
final class LightAppPackage {
    private LightAppPackage() {}

    static void verify(File file, LightApp app) throws Exception {
        if (file.length() != app.bytes) throw new SecurityException("Package size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16_384];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // The hash comes from the signed catalog, so this binds the package to the signature.
        if (!hex.toString().equals(app.sha256)) throw new SecurityException("Package hash");
        try (ZipFile zip = new ZipFile(file)) {
            Set<String> names = new HashSet<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains("\0")
                        || ("/" + name + "/").contains("/../") || !names.add(name))
                    throw new SecurityException("Package entry");
            }
            if (names.isEmpty()) throw new SecurityException("Empty package");
        }
    }
}
