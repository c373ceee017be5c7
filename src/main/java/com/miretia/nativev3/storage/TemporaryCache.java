/*
 * Measures or deletes the files under one cache directory. inspect and clear share one walk that
 * fills a Result with counts, bytes, deletions and failures. The walk stays within eight levels
 * below the root and stops after counting 10,000 files, and complete turns false whenever it stops
 * early or skips an entry. Children whose canonical path differs from their absolute path, or
 * falls outside the root, are skipped instead of followed.
 */
package com.miretia.nativev3.storage;

import java.io.File;
import java.io.IOException;

public final class TemporaryCache {
    public static final class Result { public long files, bytes, deletedFiles, deletedBytes, failures; public boolean complete = true; }
    private static final long FILE_LIMIT = 10_000;
    private final File root; private final String canonical;
    /**
     * The root is resolved once, and its canonical path becomes the prefix that every child must
     * sit under.
     */
    public TemporaryCache(File root) throws IOException { this.root = root.getCanonicalFile(); this.canonical = this.root.getPath(); }
    public Result inspect() throws IOException { return walk(false); }
    public Result clear() throws IOException { return walk(true); }
    private Result walk(boolean delete) throws IOException {
        Result result = new Result();
        // A missing root gives an empty Result with complete still true.
        if (!root.exists()) return result;
        if (!root.isDirectory()) throw new IOException("Cache root unavailable");
        visit(root, 0, delete, result);
        return result;
    }
    private void visit(File directory, int depth, boolean delete, Result result) throws IOException {
        // The root is visited at depth 0, so directories down to depth 8 are listed and a depth-9
        // directory is skipped. The file limit counts across the whole walk.
        if (Thread.currentThread().isInterrupted() || depth > 8 || result.files >= FILE_LIMIT) {
            result.complete = false; return;
        }
        File[] children = directory.listFiles();
        if (children == null) { result.complete = false; result.failures++; return; }
        for (File child : children) {
            if (Thread.currentThread().isInterrupted() || result.files >= FILE_LIMIT) { result.complete = false; break; }
            String path = child.getCanonicalPath();
            if (!path.equals(child.getAbsolutePath()) || !path.startsWith(canonical + File.separator)) {
                result.complete = false; result.failures++; continue; // Never follow a replaced or symlinked child.
            }
            if (child.isDirectory()) {
                visit(child, depth + 1, delete, result);
                // A subdirectory is emptied before its own removal is tried. One that still has
                // entries after a partial walk is kept and adds no failure.
                if (delete && child.exists()) {
                    File[] remaining = child.listFiles();
                    if (remaining != null && remaining.length == 0 && !child.delete()) result.failures++; // Only directories that are now empty.
                }
            } else if (child.isFile()) {
                // The size is read before deleting, so deletedBytes is the total of files actually
                // removed, and files counts every regular file in both modes.
                long bytes = child.length(); result.files++; result.bytes += bytes;
                if (delete) {
                    if (child.delete()) { result.deletedFiles++; result.deletedBytes += bytes; }
                    else result.failures++;
                }
            } else { result.complete = false; result.failures++; } // Special files such as FIFOs or devices are skipped.
        }
    }
}
