package com.miretia.nativev3.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Downloads the full APK through the system DownloadManager, so the transfer goes on while the
 * app is in the background. The download id and the artifact it fetches are kept until the file
 * is taken or the transfer is cancelled; the caller verifies what it receives.
 */
final class SystemApkDownload {
    static final class Artifact {
        final long version, size; final String url, sha;
        Artifact(long version, long size, String url, String sha) { this.version = version; this.size = size; this.url = url; this.sha = sha; }
        String key() { return version + "|" + size + "|" + sha + "|" + url; }
    }

    static Artifact artifact(NativeUpdateEngine.Release release) {
        return new Artifact(release.version, release.size, release.url, release.sha);
    }

    private final Context context;
    private final SharedPreferences state;

    SystemApkDownload(Context context) {
        this.context = context.getApplicationContext();
        state = this.context.getSharedPreferences("system_apk_download", Context.MODE_PRIVATE);
    }

    private DownloadManager manager() throws IOException {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) throw new IOException("System downloads unavailable");
        return manager;
    }

    /** Status of the kept download, or -1 when there is none. */
    private int status(DownloadManager manager, long id, long[] soFar) {
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) return -1;
            if (soFar != null) soFar[0] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        }
    }

    /** True while a download for a version above the installed one is still kept by the system. */
    boolean retainedAfter(long installed) {
        long id = state.getLong("id", -1);
        if (id < 0 || state.getLong("version", 0) <= installed) return false;
        try { return status(manager(), id, null) != -1 && status(manager(), id, null) != DownloadManager.STATUS_FAILED; }
        catch (Exception e) { return false; }
    }

    void cancelTransfer() throws Exception {
        long id = state.getLong("id", -1);
        if (id >= 0) manager().remove(id);
        forget();
    }

    private void forget() throws IOException {
        if (!state.edit().clear().commit()) throw new IOException("Download state not saved");
    }

    void await(Artifact artifact, File target, ApkDelta.Control control, NativeUpdateEngine.Listener progress) throws Exception {
        DownloadManager manager = manager();
        long id = state.getLong("id", -1);
        // A kept download of another artifact is dropped rather than reused.
        if (id >= 0 && (!artifact.key().equals(state.getString("artifact", "")) || status(manager, id, null) == -1)) {
            manager.remove(id); forget(); id = -1;
        }
        if (id < 0) {
            String name = "update-" + artifact.version + ".apk";
            File old = new File(context.getExternalFilesDir("updates"), name);
            if (old.exists() && !old.delete()) throw new IOException("Cannot reset download");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(artifact.url))
                    .setDestinationInExternalFilesDir(context, "updates", name).setMimeType(ApkInstallHandoff.MIME)
                    .setTitle("热爱更新").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            id = manager.enqueue(request);
            if (!state.edit().putLong("id", id).putString("artifact", artifact.key()).putLong("version", artifact.version).commit()) {
                manager.remove(id); throw new IOException("Download state not saved");
            }
        }
        long[] soFar = new long[1];
        while (true) {
            // A cancel or timeout leaves the system download running, so it can be resumed later.
            control.check();
            int status = status(manager, id, soFar);
            if (status == -1 || status == DownloadManager.STATUS_FAILED) {
                manager.remove(id); forget(); throw new IOException("System download failed");
            }
            progress.progress("正在下载完整安装包", Math.min(soFar[0], artifact.size), artifact.size);
            if (status == DownloadManager.STATUS_SUCCESSFUL) break;
            try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Cancelled"); }
        }
        // The file is copied into the private target, at most size bytes; the caller checks the hash.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(manager.openDownloadedFile(id));
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536]; long total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                control.check();
                if (read > artifact.size - total) throw new IOException("Download exceeded bound");
                out.write(buffer, 0, read); total += read;
                progress.progress("正在复制安装包", total, artifact.size);
            }
            if (total != artifact.size) throw new IOException("Download length rejected");
            out.getFD().sync();
        } finally {
            manager.remove(id);
            forget();
        }
    }
}
