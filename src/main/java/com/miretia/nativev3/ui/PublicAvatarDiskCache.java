/*
 * Keeps small avatar bitmaps as JPEG files in the app cache directory, one file per key, named by
 * the SHA-256 hex of the key. read returns null unless the file exists, is small enough, is no
 * older than thirty days and decodes to at most 192 pixels per edge. save writes a ".pending"
 * file, renames it into place, then deletes the oldest ".jpg" files until the byte and file-count
 * limits hold. PublicAvatarView runs both on the shared IO pool, and save is synchronized so two
 * writes and their eviction passes never interleave.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class PublicAvatarDiskCache {
    static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Thirty days in milliseconds, 2,592,000,000, which is more than an int holds, so the 30L
     * keeps the product in long arithmetic.
     */
    private static final long EXPIRES = 30L * 24 * 60 * 60 * 1000;
    private static final long MAX_BYTES = 16L * 1024 * 1024;
    private static final int MAX_FILES = 256;
    private static final int MAX_EDGE = 192;
    private static final int MAX_BYTES_PER_FILE = 256 * 1024;

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "public-portraits-v1");
    }

    private static File file(Context context, String key) throws Exception {
        // The 32 digest bytes become 64 hex digits; "& 0xff" stops negative bytes from
        // sign-extending, so -1 prints as "ff".
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(
                java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return new File(directory(context), hex + ".jpg");
    }

    static Saved read(Context context, String key) {
        try {
            File file = file(context, key);
            long age = System.currentTimeMillis() - file.lastModified();
            // age below zero means the file's timestamp is ahead of the wall clock; such files are
            // treated as missing rather than fresh.
            if (!file.isFile() || file.length() > MAX_BYTES_PER_FILE
                    || age < 0 || age > EXPIRES) return null;
            android.graphics.BitmapFactory.Options options =
                    new android.graphics.BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels, so a file with
            // the wrong size costs nothing to reject.
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth < 1 || options.outHeight < 1
                    || options.outWidth > MAX_EDGE
                    || options.outHeight > MAX_EDGE) return null;
            options.inJustDecodeBounds = false;
            Bitmap image = android.graphics.BitmapFactory.decodeFile(
                    file.getPath(), options);
            // The timestamp is the file's wall-clock modification time, which the view compares
            // with System.currentTimeMillis to decide freshness.
            return image == null ? null : new Saved(image, file.lastModified());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The caller owns the submitted bitmap; this method never recycles it. */
    static synchronized void save(Context context, String key, Bitmap image) {
        File temporary = null;
        try {
            File directory = directory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            File output = file(context, key);
            // Writing under a different name means read, which only opens the final ".jpg" name,
            // never sees a half-written file.
            temporary = new File(directory, output.getName() + ".pending");
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                if (!image.compress(Bitmap.CompressFormat.JPEG, 85, stream)) return;
            }
            // A file that read would refuse anyway is not kept; the finally block deletes the
            // pending file.
            if (temporary.length() > MAX_BYTES_PER_FILE) return;
            if (!temporary.renameTo(output)) return;

            File[] files = directory.listFiles((dir, name) -> name.endsWith(".jpg"));
            if (files == null) return;
            // Sorting by modification time puts the oldest first; the file just renamed has the
            // newest time, so it goes last.
            java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
            long size = 0;
            for (File item : files) size += item.length();
            // Evict oldest first until both the byte and the file-count limits hold.
            for (int i = 0; i < files.length
                    && (size > MAX_BYTES || files.length - i > MAX_FILES); i++) {
                long length = files[i].length();
                if (files[i].delete()) {
                    size -= length;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every early return or exception; after a successful rename the pending file
            // no longer exists, so nothing is removed.
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Pairs a decoded bitmap with its file's modification time in wall-clock milliseconds.
     */
    static final class Saved {
        final Bitmap bitmap;
        final long at;
        Saved(Bitmap bitmap, long at) {
            this.bitmap = bitmap;
            this.at = at;
        }
    }
}
