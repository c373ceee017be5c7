/*
 * Opens the legacy storage SQLite database read-only and reads values one exact key at a time,
 * never by pattern or range. The constructor fixes an allowlist: five bootstrap keys, plus that
 * owner's three session and hidden keys when an owner is given. It also rejects a table whose
 * columns are not exactly key, value and timestamp typed TEXT. value() and decoded() go through
 * the allowlist, ownedCache() uses LegacyCacheScope so message keys can be read, and
 * bootstrapSnapshot() fetches every bootstrap key and its __TYPE companion in one query. Every
 * value passes through resolved(), which size-checks inline text or follows a DCDBFile_ pointer
 * into the overflow directory.
 */
package com.miretia.nativev3.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Exact-key, read-only reader for the proven UniApp DC_11404235_storage table. */
public final class LegacyDcStorageReader implements AutoCloseable {
    public static final String APP_ID = "__UNI__6587658";
    public static final String TABLE = "DC_11404235_storage";
    /**
     * Cap of 8 MiB on an inline value's UTF-8 bytes and on an overflow file's length.
     */
    private static final int LIMIT = 8 * 1024 * 1024;
    private final SQLiteDatabase db;
    private final File overflow;
    private final String verifiedOwner;
    /**
     * Exact keys that value() and decoded() may read; the set is filled only in the constructor.
     */
    private final Set<String> allowed = new HashSet<>();

    public LegacyDcStorageReader(
            File storeFile, File filesRoot, String verifiedOwner) throws Exception {
        this.verifiedOwner = verifiedOwner;
        if (!storeFile.isFile()) {
            throw new IOException("Original store absent");
        }
        File root = filesRoot.getCanonicalFile();
        // The overflow directory is canonicalized and its path must begin with the canonical
        // filesRoot plus a separator, so it cannot resolve outside filesRoot.
        overflow = new File(root, "apps/" + APP_ID + "/dbfile").getCanonicalFile();
        if (!overflow.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Original overflow directory escaped own files");
        }
        Collections.addAll(allowed, "miretia_v2_token", "miretia_v2_user", "miretia_token",
                "miretia_user", "miretia_v2_install_id");
        // A null owner leaves only the five bootstrap keys allowed and makes ownedCache() always
        // throw.
        if (verifiedOwner != null) {
            if (!verifiedOwner.matches("[1-9][0-9]{0,9}")
                    || new java.math.BigInteger(verifiedOwner).compareTo(
                    java.math.BigInteger.valueOf(2147483647L)) > 0) {
                throw new IllegalArgumentException("Verified owner invalid");
            }
            for (String prefix : new String[]{
                    "miretia_newim_clean_sessions_v5_",
                    "miretia_newim_fast_sessions_v5_",
                    "miretia_newim_clean_hidden_v5_"}) {
                allowed.add(prefix + verifiedOwner);
            }
        }
        db = SQLiteDatabase.openDatabase(storeFile.getCanonicalPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            Set<String> columns = new HashSet<>();
            Cursor table = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null);
            try {
                while (table.moveToNext()) {
                    columns.add(table.getString(table.getColumnIndexOrThrow("name")) + ":"
                            + table.getString(table.getColumnIndexOrThrow("type"))
                            .toUpperCase(Locale.ROOT));
                }
            } finally {
                table.close();
            }
            // Comparing as a set ignores column order, but any extra or missing column or a
            // different declared type fails. Types are upper-cased so that text still matches
            // TEXT.
            if (!columns.equals(new HashSet<>(Arrays.asList(
                    "key:TEXT", "value:TEXT", "timestamp:TEXT")))) {
                throw new IOException("Original store schema unrecognized");
            }
        } catch (Exception e) {
            // The caller receives no object to close when the constructor throws, so the database
            // is closed here.
            db.close();
            throw e;
        }
    }
    /**
     * Returns null when the key has no row. Throws if the key is not allowlisted, its value is
     * NULL or the key appears twice.
     */
    public String value(String key) throws Exception {
        checkKey(key);
        return read(key);
    }

    /** Finite cache scope: no cursor/range/LIKE query can enumerate other owners. */
    public OwnedRecord ownedCache(String key) throws Exception {
        if (verifiedOwner == null || !LegacyCacheScope.allowed(verifiedOwner, key)) {
            throw new IllegalArgumentException("Original cache owner/scope unverified");
        }
        // LIMIT 2 is enough to detect a duplicate row without reading further.
        Cursor cursor = db.rawQuery(
                "SELECT value,timestamp FROM " + TABLE + " WHERE key=? LIMIT 2",
                new String[]{key});
        String value;
        String stamp;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Unlike read(), a row here also needs a non-NULL timestamp.
            if (cursor.isNull(0) || cursor.isNull(1)) {
                throw new IOException("Original cache row incomplete");
            }
            value = resolved(key, cursor.getString(0));
            stamp = cursor.getString(1);
            if (cursor.moveToNext()) {
                throw new IOException("Original cache duplicate");
            }
        } finally {
            cursor.close();
        }
        // The __TYPE companion is read without its own scope check because its name derives from
        // an already allowed key. It is null when that row is absent.
        return new OwnedRecord(key, value, read(key + "__TYPE"), stamp);
    }

    public Object decoded(String key) throws Exception {
        checkKey(key);
        // Either the value or its __TYPE companion may be null when its row is absent.
        return LegacyUniValueCodec.decode(read(key), read(key + "__TYPE"));
    }

    private void checkKey(String key) {
        if (!allowed.contains(key)) {
            throw new IllegalArgumentException("Original key outside exact owner allowlist");
        }
    }

    /**
     * Shared row read: returns null for no row, throws on a NULL value or a second row, and
     * otherwise returns the resolved text.
     */
    private String read(String key) throws Exception {
        Cursor cursor = db.rawQuery(
                "SELECT value FROM " + TABLE + " WHERE key=? LIMIT 2",
                new String[]{key});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            if (cursor.isNull(0)) {
                throw new IOException("Original value invalid");
            }
            String value = cursor.getString(0);
            if (cursor.moveToNext()) {
                throw new IOException("Duplicate original key");
            }
            return resolved(key, value);
        } finally {
            cursor.close();
        }
    }

    private String resolved(String key, String raw) throws Exception {
        // Values without the DCDBFile_ prefix are stored inline in the row.
        if (!raw.startsWith("DCDBFile_")) {
            if (raw.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > LIMIT) {
                throw new IOException("Original value exceeds safe import size");
            }
            return raw;
        }
        // The pointer must name exactly <overflow>/<key.hashCode()>_dbfile, so a row can only
        // point at the file derived from its own key. For example, a hashCode of -42 gives
        // -42_dbfile.
        File expected = new File(overflow, key.hashCode() + "_dbfile").getCanonicalFile();
        File actual = new File(raw.substring("DCDBFile_".length())).getCanonicalFile();
        if (!actual.equals(expected) || !actual.getParentFile().equals(overflow)
                || !actual.isFile()) {
            throw new IOException("Original overflow path unverified");
        }
        // Length is checked before reading and again while reading, because the file can grow
        // between the two.
        if (actual.length() > LIMIT) {
            throw new IOException("Original overflow exceeds safe import size");
        }
        java.io.ByteArrayOutputStream captured = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = new java.io.FileInputStream(actual)) {
            byte[] data = new byte[8192];
            for (int n; (n = in.read(data)) != -1; ) {
                if (captured.size() + n > LIMIT) {
                    throw new IOException("Original overflow exceeds safe import size");
                }
                captured.write(data, 0, n);
            }
        }
        // REPORT makes malformed UTF-8 throw a CharacterCodingException instead of inserting
        // replacement characters.
        CharBuffer decoded = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(captured.toByteArray()));
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new StringReader(decoded.toString()));
        // Reading line by line drops every terminator (\n, \r or \r\n), so a multi-line file comes
        // back joined into one line.
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line);
        }
        reader.close();
        return text.toString();
    }

    /** One bounded read of the original bootstrap keys; malformed rows are rejected. */
    public Map<String, LegacyOwnerCandidate.Entry> bootstrapSnapshot() throws Exception {
        // The ten keys bind in order to the ten placeholders of the IN clause.
        final String[] keys = {
                "miretia_v2_token", "miretia_v2_token__TYPE",
                "miretia_v2_user", "miretia_v2_user__TYPE",
                "miretia_token", "miretia_token__TYPE",
                "miretia_user", "miretia_user__TYPE",
                "miretia_v2_install_id", "miretia_v2_install_id__TYPE"};
        Map<String, LegacyOwnerCandidate.Entry> values = new LinkedHashMap<>();
        // ORDER BY key makes the map's insertion order follow key order rather than storage order.
        Cursor cursor = db.rawQuery("SELECT key,value,timestamp FROM " + TABLE
                + " WHERE key IN (?,?,?,?,?,?,?,?,?,?) ORDER BY key LIMIT 11", keys);
        try {
            while (cursor.moveToNext()) {
                if (cursor.isNull(0) || cursor.isNull(1) || cursor.isNull(2)) {
                    throw new IOException("Original bootstrap row invalid");
                }
                String key = cursor.getString(0);
                // A repeated key throws instead of letting the later row overwrite the earlier
                // one.
                if (values.containsKey(key)) {
                    throw new IOException("Duplicate original bootstrap key");
                }
                values.put(key, new LegacyOwnerCandidate.Entry(
                        resolved(key, cursor.getString(1)), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        if (values.size() > keys.length) {
            throw new IOException("Original bootstrap bounds invalid");
        }
        // Keys with no row are simply absent from the map.
        return Collections.unmodifiableMap(values);
    }

    /** Opaque one-key result. It has no cursor or table-scanning capability. */
    public static final class OwnedRecord {
        public final String key;
        public final String raw;
        public final String type;
        public final String timestamp;

        private OwnedRecord(String key, String raw, String type, String timestamp) {
            this.key = key;
            this.raw = raw;
            this.type = type;
            this.timestamp = timestamp;
        }

        public Object decoded() throws Exception {
            return LegacyUniValueCodec.decode(raw, type);
        }

        @Override
        public String toString() {
            // Redacted so that logging a record never prints its key, value or timestamp.
            return "OwnedLegacyCache[redacted]";
        }
    }

    @Override
    public void close() {
        db.close();
    }
}
