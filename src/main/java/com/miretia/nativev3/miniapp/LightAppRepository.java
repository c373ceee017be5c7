/*
 * Keeps a signed light-app catalog and downloaded app packages in a private cache directory,
 * fetching both with byte limits through a client that follows no redirects. load verifies the
 * catalog with a key from a raw resource against a stored revision floor, and it caches the bytes
 * and raises the floor only after a refresh passes verification. obtain returns a verified package
 * file, reusing a cached one or downloading to a temporary file that is verified, renamed and then
 * pruned by trim.
 */
package com.miretia.nativev3.miniapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import com.miretia.nativev3.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LightAppRepository {
    /**
     * The only URL that fetch accepts without the package-URL check, compared by exact string
     * equality.
     */
    public static final String CATALOG = "https://catalog.example/lightapps/preview/catalog.json";
    private final Context context;
    private final File root;
    private final OkHttpClient http;

    public LightAppRepository(Context context) {
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "lightapps-v1");
        // Construction fails if the cache directory cannot be created, so every later method can
        // assume root exists.
        if (!root.isDirectory() && !root.mkdirs()) throw new IllegalStateException("Light app cache unavailable");
        // With redirects and retries off, a request reaches only the URL that was given, and the
        // call timeout caps the whole exchange at 40 s.
        http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).build();
    }

    /**
     * The key is read fresh on each call and capped at 4096 bytes by read.
     */
    private byte[] key() throws IOException {
        try (InputStream input = context.getResources().openRawResource(R.raw.lightapps_public_key)) {
            return read(input, 4_096);
        }
    }

    public LightAppCatalog load(boolean refresh) throws Exception {
        File catalog = new File(root, "catalog.json");
        SharedPreferences state = context.getSharedPreferences("lightapp_catalog_v1", Context.MODE_PRIVATE);
        // The floor is the revision of the last successful refresh, or 0 before any, and verify
        // uses it as a lower bound.
        long floor = state.getLong("revision", 0);
        if (!refresh) {
            // On the offline path, nothing cached gives null, and the cached bytes are verified
            // with the last flag true.
            if (!catalog.isFile()) return null;
            return LightAppCatalog.verify(new AtomicFile(catalog).readFully(), key(), System.currentTimeMillis(), floor, true);
        }
        byte[] data = fetch(CATALOG, 524_288);
        LightAppCatalog value = LightAppCatalog.verify(data, key(), System.currentTimeMillis(), floor, false);
        // The bytes are written only after verify returns, and AtomicFile keeps the old catalog
        // until finishWrite succeeds.
        AtomicFile cache = new AtomicFile(catalog); FileOutputStream output = cache.startWrite();
        try { output.write(data); cache.finishWrite(output); } catch (Exception error) { cache.failWrite(output); throw error; }
        // A synchronous commit runs after the cache write, so later offline loads check against
        // the new revision.
        context.getSharedPreferences("lightapp_catalog_v1", Context.MODE_PRIVATE).edit().putLong("revision", value.revision).commit();
        return value;
    }

    public File packageFile(LightApp app) {
        // Each id, version and hash gets its own file, and trim reads the app id as the text
        // before the first hyphen.
        return new File(root, app.id + "-" + app.version + "-" + app.sha256 + ".zip");
    }

    public File obtain(LightApp app) throws Exception {
        if (app.minHostApi > 2) throw new IOException("此轻应用需要更新宿主能力");
        File cached = packageFile(app);
        // A cached file that still verifies is touched so trim counts it as newest, while a
        // failing one is deleted and downloaded again.
        if (cached.isFile()) try { LightAppPackage.verify(cached, app); cached.setLastModified(System.currentTimeMillis()); return cached; }
        catch (Exception error) { if (!cached.delete()) throw new IOException("无法修复轻应用缓存", error); }
        byte[] data = fetch(app.packageUrl, app.bytes);
        // The size must match the catalog's byte count exactly, because fetch only rejects files
        // that are larger.
        if (data.length != app.bytes) throw new IOException("轻应用下载不完整");
        File temp = new File(root, app.id + ".downloading");
        // The file is synced before verification, so the renamed file holds exactly the bytes that
        // were checked.
        try (FileOutputStream output = new FileOutputStream(temp)) { output.write(data); output.getFD().sync(); }
        // The finally removes the temp file when verify or renameTo fails, and after a successful
        // rename it no longer exists.
        try {
            LightAppPackage.verify(temp, app);
            if (!temp.renameTo(cached)) throw new IOException("无法保存轻应用");
            trim(cached);
        } finally { if (temp.exists()) temp.delete(); }
        return cached;
    }

    // Newest first: keeps at most two packages per app and 64 MiB in total, never the given file.
    private void trim(File keep) {
        File[] items = root.listFiles((dir, name) -> name.endsWith(".zip"));
        if (items == null) return;
        // Newest first: for example, the third zip seen for one app has versionsKept 2 and is
        // deleted.
        Arrays.sort(items, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        Map<String, Integer> versions = new HashMap<>(); long total = 0;
        for (File item : items) {
            String name = item.getName(); String app = name.substring(0, name.indexOf('-'));
            int versionsKept = versions.getOrDefault(app, 0); versions.put(app, versionsKept + 1); total += item.length();
            // total adds every file visited, deleted or not, and once it passes 64 MiB each later
            // file except keep is deleted.
            if (!item.equals(keep) && (versionsKept >= 2 || total > 64L * 1024 * 1024)) item.delete();
        }
    }

    public byte[] fetch(String url, long limit) throws IOException {
        if (!url.equals(CATALOG) && !LightApp.safePackageUrl(url)) throw new IOException("轻应用地址不受信任");
        // Asking for identity encoding means the bytes counted against limit are the body as sent.
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").header("Accept-Encoding", "identity").build();
        try (Response response = http.newCall(request).execute()) {
            // A declared length over the limit fails early, while an unknown length of -1 passes
            // and read caps it.
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > limit)
                throw new IOException("轻应用服务暂不可用");
            return read(response.body().byteStream(), limit);
        }
    }

    private static byte[] read(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16_384]; long total = 0;
        // It throws as soon as the running total exceeds limit, and exactly limit bytes is
        // accepted.
        for (int count; (count = input.read(buffer)) != -1; ) { total += count; if (total > limit) throw new IOException("轻应用内容超出限制"); output.write(buffer, 0, count); }
        return output.toByteArray();
    }
}
