package com.miretia.nativev3.storage;

import android.content.Context;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Encrypted per-account disk cache of media bytes (thumbnails, posters, ranged blocks). Every call
 * needs the caller's capture to still be the current session; a miss, a stale capture or an
 * unreadable entry all read as null. Least recently read entries go first past 256 MiB.
 */
public final class LocalMediaCache {
    private static final long MAX_TOTAL = 256L * 1024 * 1024;
    private static final int MAX_ENTRY = 16 * 1024 * 1024;
    private final File root;
    private final SecretBox box;
    private final SessionManager sessions;

    public LocalMediaCache(Context context, SecretBox box, SessionManager sessions) {
        root = new File(context.getCacheDir(), "native_media_v1");
        this.box = box;
        this.sessions = sessions;
    }

    /** Null unless the capture is current and names a valid uid; the key is hashed into one file name. */
    private File file(SessionManager.Capture owner, String key) {
        if (owner == null || key == null || !sessions.current(owner) || !owner.stamp.uid.matches("[1-9][0-9]{0,18}")) return null;
        return new File(new File(root, owner.stamp.uid), ImageMessageSource.sha(key) + ".enc");
    }

    /** Binds each entry to its owner and key, so a file copied under another name fails to open. */
    private static byte[] aad(SessionManager.Capture owner, String key) {
        return ("local-media:" + owner.stamp.uid + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    /** Reads and marks the entry as recently used. */
    public byte[] get(SessionManager.Capture owner, String key) { return read(owner, key, true); }

    /** Reads without changing the entry's place in the eviction order. */
    public byte[] peek(SessionManager.Capture owner, String key) { return read(owner, key, false); }

    private byte[] read(SessionManager.Capture owner, String key, boolean touch) {
        File file = file(owner, key);
        if (file == null || !file.isFile()) return null;
        try {
            if (file.length() > MAX_ENTRY + 64) throw new IllegalStateException();
            byte[] value = box.decrypt(Files.readAllBytes(file.toPath()), aad(owner, key));
            if (touch) file.setLastModified(System.currentTimeMillis());
            return value;
        } catch (Exception unreadable) {
            // A damaged or foreign entry is dropped and read as a miss.
            file.delete();
            return null;
        }
    }

    public boolean contains(SessionManager.Capture owner, String key) {
        File file = file(owner, key);
        return file != null && file.isFile();
    }

    /** Best effort: a stale capture, an entry over 16 MiB or a failed write leaves the cache without it. */
    public void put(SessionManager.Capture owner, String key, byte[] value) {
        File file = file(owner, key);
        if (file == null || value == null || value.length > MAX_ENTRY) return;
        File directory = file.getParentFile(), temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            temporary = File.createTempFile("media-", ".tmp", directory);
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(box.encrypt(value, aad(owner, key)));
            }
            // A session change during the write keeps the entry out.
            if (!sessions.current(owner) || !temporary.renameTo(file)) return;
            evict(directory);
        } catch (Exception ignored) {
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    public void remove(SessionManager.Capture owner, String key) {
        File file = file(owner, key);
        if (file != null) file.delete();
    }

    private static synchronized void evict(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".enc"));
        if (files == null) return;
        long total = 0;
        for (File item : files) total += item.length();
        if (total <= MAX_TOTAL) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > MAX_TOTAL; i++) {
            long length = files[i].length();
            if (files[i].delete()) total -= length;
        }
    }
}
