/*
 * Checks for, downloads and verifies signed APK updates for the running app, and allows only one
 * such operation per process at a time. checkForUpdate fetches a manifest, verifies its RSA
 * signature against a bundled key whose SHA-256 is pinned, parses it into a Release and records
 * the highest version seen. prepare then builds a verified APK in the app's private "updates"
 * directory, either by patching the installed APK with a delta or through SystemApkDownload.
 * verifyForInstall repeats the archive checks just before install. Every step calls check() and
 * progress(), so cancellation, the deadline and progress throttling are handled in one place.
 */
package com.miretia.nativev3.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeUpdateEngine implements ApkDelta.Control {
    public static final String MANIFEST_URL = "https://updates.example/native-v31/update-manifest.json";
    public static final String PACKAGE = "com.miretia.reai3";
    public static final String CERT = "acfda6c422f5ca506cebd55c8465f1b86d28ea041761657ab778031afffd7577";
    /**
     * Free space kept beyond the APK and patch sizes: 32 << 20 is 33554432 bytes, which is 32 MiB.
     */
    private static final long RESERVE = 32L << 20;
    /**
     * Static, so the flag is shared by all engine instances in the process; begin() sets it and
     * each public operation's finally block clears it.
     */
    private static final AtomicBoolean PROCESS_BUSY = new AtomicBoolean();

    private final Context context;
    private final UpdateChannel channel;
    /**
     * Redirects, retries and the HTTP cache are all off, so every byte comes straight from the URL
     * that was requested. The call timeout caps each request at five minutes, separately from the
     * engine's own deadline.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(5, TimeUnit.MINUTES)
            .cache(null).build();
    private final Listener listener;
    private volatile boolean canceled;
    /**
     * Holds the HTTP call in flight so that cancel() on another thread can abort a blocking read;
     * downloadManifest and download reset it to null when they finish.
     */
    private volatile Call active;
    /**
     * An absolute System.nanoTime() value, set by begin() and extended by prepare().
     */
    private long deadline;
    private long lastProgress;
    private String phase = "";

    public interface Listener { void progress(String phase, long current, long total); }

    public NativeUpdateEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.channel = distribution(context);
    }

    /**
     * Copies the volatile field into a local first, so the request's finally block can set it to
     * null between the test and the cancel without causing a NullPointerException.
     */
    public void cancel() { canceled = true; Call call = active; if (call != null) call.cancel(); }

    public static boolean busy() { return PROCESS_BUSY.get(); }

    public static boolean retainedDownload(Context context) {
        return distributionSupported(context)
                && new SystemApkDownload(context).retainedAfter(380007L);
    }

    public void cancelTransfer() throws Exception {
        cancel();
        new SystemApkDownload(context).cancelTransfer();
    }

    /**
     * Throws InterruptedIOException for both cancellation and timeout; prepare uses that type to
     * tell an interruption apart from a real verification failure.
     */
    @Override public void check() throws IOException {
        if (canceled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
        if (System.nanoTime() > deadline) throw new InterruptedIOException("Update timed out");
    }

    /**
     * Reports at most once every 250 ms, except when current equals total. Calls such as
     * progress(0, 0) meet that condition, so each change of phase is reported immediately.
     */
    @Override public void progress(long current, long total) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastProgress >= 250 || current == total) {
            lastProgress = now;
            listener.progress(phase, current, total);
        }
    }

    /**
     * Called before each try block, so when another operation holds the flag the exception leaves
     * that flag alone instead of clearing it in finally. Sets a 20-minute deadline.
     */
    private void begin() throws IOException {
        if (!PROCESS_BUSY.compareAndSet(false, true)) throw new IOException("Another update is running");
        deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(20);
    }

    public Release checkForUpdate() throws Exception {
        begin();
        try {
            check();
            // Confirms the running app's package and signer fit this channel; it throws if no
            // distribution channel is configured.
            PackageInfo installed = installed();
            phase = "正在验证版本信息";
            progress(0, 0);
            byte[] manifest = downloadManifest();
            // The key is looked up by name as a raw resource; 0 means no such resource exists.
            int id = context.getResources().getIdentifier(channel.keyResource, "raw", context.getPackageName());
            if (id == 0) throw new IOException("Update signing key unavailable");
            byte[] key;
            try (InputStream stream = context.getResources().openRawResource(id)) {
                key = bounded(stream, 8192);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The key bytes are hashed and compared with the channel's pinned hex digest before
            // use, so a replaced resource is rejected before any signature check.
            if (!channel.keySha256.equals(ApkDelta.hex(digest.digest(key)))) {
                throw new IOException("Pinned update key rejected");
            }
            Release release = verifySignedManifest(manifest, key, channel);
            android.content.SharedPreferences trust = context.getSharedPreferences(
                    channel.trustPreferences, Context.MODE_PRIVATE);
            // The highest version accepted before, stored in private preferences so a later, older
            // signed manifest can be compared against it.
            long highest = trust.getLong("highest_version", 0);
            // Only a strictly older version is reported as "no new version"; an equal version goes
            // on to rejectRollback.
            if (release.version < version(installed)) throw new NoNewVersionException();
            UpdateChannel.rejectRollback(release.version, version(installed), highest, false);
            // commit() writes synchronously and returns whether it succeeded, so a release is
            // returned only after its version has been persisted.
            if (release.version > highest && !trust.edit().putLong("highest_version", release.version).commit()) {
                throw new IOException("Unable to persist update trust");
            }
            check();
            return release;
        } finally {
            PROCESS_BUSY.set(false);
        }
    }

    static Release verifySignedManifest(byte[] manifest, byte[] x509Key) throws Exception {
        return verifySignedManifest(manifest, x509Key, UpdateChannel.NATIVE);
    }

    static Release verifySignedManifest(byte[] manifest, byte[] x509Key, UpdateChannel channel)
            throws Exception {
        // Limits are checked before any parsing or decoding: a 64 KiB envelope, an 8 KiB key, and
        // below a 32 KiB payload and a 1 KiB signature.
        if (manifest.length > 65536 || x509Key.length > 8192) throw new IOException("Manifest too large");
        JSONObject envelope = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        if (!"RSA-SHA256".equals(envelope.getString("algorithm"))) throw new IOException("Unknown signature algorithm");
        // NO_WRAP decodes the single-line Base64 values from the envelope; the payload JSON is
        // parsed only after its signature passes.
        byte[] payload = Base64.decode(envelope.getString("payload_base64"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature_base64"), Base64.NO_WRAP);
        if (payload.length > 32768 || signature.length > 1024) throw new IOException("Invalid signature size");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Key));
        // Rejects keys that are not RSA and any modulus shorter than 2048 bits.
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048) {
            throw new IOException("Invalid update key");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("Manifest signature rejected");
        return new Release(new JSONObject(new String(payload, StandardCharsets.UTF_8)), channel);
    }

    public File prepare(Release release) throws Exception {
        begin();
        // Replaces the 20-minute deadline set by begin(), because full downloads and rebuilds can
        // take much longer.
        deadline = System.nanoTime() + TimeUnit.HOURS.toNanos(2);
        File dir = new File(context.getFilesDir(), "updates");
        File patch = new File(dir, "patch.part");
        File target = new File(dir, "target.part");
        File verified = new File(dir, "verified.apk");
        try {
            check();
            PackageInfo installed = installed();
            requireRelease(release);
            // The release is rechecked here because time has passed since checkForUpdate: it must
            // still be newer than the installed version and not yet expired.
            if (release.version <= version(installed) || release.expires <= System.currentTimeMillis() / 1000L) {
                throw new IOException("Version no longer eligible");
            }
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Update storage unavailable");
            // Reuse a previously verified APK if it still passes verification.
            if (verified.isFile() && verified.length() == release.size) {
                try { verifyApk(verified, release); return verified; }
                catch (InterruptedIOException e) { throw e; }
                catch (Exception ignored) { remove(verified); }
            }
            // Starts from empty files, so a partial patch or target from an earlier run is never
            // appended to or trusted.
            remove(patch); remove(target); remove(verified);
            // Without a delta the patch needs no space. With one, the patch size must lie between
            // 1 and 256 MiB (268435456 bytes).
            long patchSize = release.delta == null ? 0 : integer(release.delta, "patch_size", 1, 268435456L);
            StatFs fs = new StatFs(dir.getAbsolutePath());
            // For example, a 100 MiB APK with a 20 MiB patch needs at least 152 MiB free, the 32
            // MiB reserve included.
            if (fs.getAvailableBytes() < release.size + patchSize + RESERVE) throw new IOException("Insufficient storage");
            // The first callback tries the delta path and returns false to decline it; the second
            // fetches the full APK. Both write target.part and verify it as an archive.
            ApkDelta.deltaOrFull(() -> {
                // The delta applies only to a single-APK install whose base matches the manifest.
                if (release.delta == null || version(installed) != release.delta.getLong("base_version_code")
                        || (installed.applicationInfo.splitSourceDirs != null && installed.applicationInfo.splitSourceDirs.length != 0)) {
                    return false;
                }
                phase = "正在核对本机安装包";
                progress(0, 0);
                File base = new File(installed.applicationInfo.sourceDir);
                // The base is skipped when larger than 256 MiB; its hash is compared with the
                // manifest's base hash before any patch is downloaded.
                if (base.length() > 268435456L) return false;
                if (!ApkDelta.sha256(base, this).equals(release.delta.getString("base_apk_sha256"))) return false;
                phase = "正在下载差量更新";
                download(release.delta.getString("patch_url"), patch, patchSize,
                        release.delta.getString("patch_sha256"));
                phase = "正在重建安装包";
                rebuildVerified(base, patch, target, release.size, release.sha, this);
                verifyApk(target, release);
                return true;
            }, () -> {
                // Clears whatever the delta attempt may have left before the full download writes
                // target.part.
                remove(patch); remove(target);
                // Passes a callback that sets the engine's phase and forwards progress, so the
                // listener sees the download's own phase names.
                new SystemApkDownload(context).await(SystemApkDownload.artifact(release), target, this,
                        (nextPhase, current, total) -> { phase = nextPhase; progress(current, total); });
                verifyApk(target, release);
            }, this);
            remove(patch);
            check();
            // target.part becomes verified.apk only after verification passes, so a file with that
            // name has passed verification.
            if (!target.renameTo(verified)) throw new IOException("Unable to finalize verified APK");
            return verified;
        } catch (Throwable t) {
            removeQuietly(patch); removeQuietly(target);
            if (!(t instanceof InterruptedIOException)) removeQuietly(verified);
            throw t;
        } finally {
            // Temporary files are deleted on success too; the finally block then releases the busy
            // flag.
            removeQuietly(patch);
            removeQuietly(target);
            PROCESS_BUSY.set(false);
        }
    }

    /**
     * Holds the busy flag, so the file cannot be rebuilt by prepare while it is being checked for
     * install.
     */
    public void verifyForInstall(File apk, Release release) throws Exception {
        begin();
        try {
            verifyApk(apk, release);
        } finally {
            PROCESS_BUSY.set(false);
        }
    }

    /**
     * ApkDelta.apply builds target from base and patch, and the result is kept only when its
     * SHA-256 equals the expected hex digest. A mismatch deletes target before throwing.
     */
    public static void rebuildVerified(File base, File patch, File target, long size, String sha,
                                       ApkDelta.Control control) throws IOException {
        ApkDelta.apply(base, patch, target, size, control);
        if (!ApkDelta.sha256(target, control).equals(sha)) {
            removeQuietly(target);
            throw new IOException("Rebuilt APK SHA rejected");
        }
    }

    private void verifyApk(File apk, Release release) throws Exception {
        phase = "正在校验完整安装包";
        progress(0, 0);
        check();
        requireRelease(release);
        PackageInfo installed = installed();
        // Expiry is compared in seconds since the epoch, the unit of the manifest's timestamps.
        if (release.expires <= System.currentTimeMillis() / 1000L) throw new IOException("APK version rejected");
        android.content.SharedPreferences trust = context.getSharedPreferences(
                channel.trustPreferences, Context.MODE_PRIVATE);
        // The trailing true differs from the false passed in checkForUpdate, telling
        // rejectRollback this is the install-time check.
        UpdateChannel.rejectRollback(release.version, version(installed),
                trust.getLong("highest_version", 0), true);
        verifyArchive(context, apk, release.version, release.name, release.sha, release.size, this);
    }

    public static void verifyArchive(Context context, File apk, long version, String versionName,
                                     String apkSha, long size, ApkDelta.Control control) throws Exception {
        // Resolves the channel from the caller's context, so static callers get the same identity
        // rules as an engine instance.
        UpdateChannel update = distribution(context);
        if (update == null) throw new IOException("Distribution updates unavailable");
        verifyArchiveForChannel(context, apk, version, versionName, apkSha, size, control, update);
    }

    static void verifyArchiveForChannel(Context context, File apk, long version, String versionName,
                                        String apkSha, long size, ApkDelta.Control control,
                                        UpdateChannel update) throws Exception {
        control.check();
        if (update == null) throw new IOException("Unknown archive identity");
        // The running app's identity is checked first, so an archive is compared only against an
        // app that already belongs to this channel.
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), signatureFlags());
        update.requireIdentity(current.packageName, certificate(current));
        // Cheap size checks come before hashing the whole file; the upper limit is 256 MiB.
        if (size <= 0 || size > 268435456L || apk.length() != size
                || !ApkDelta.sha256(apk, control).equals(apkSha)) {
            throw new IOException("APK integrity rejected");
        }
        PackageManager pm = context.getPackageManager();
        // The archive must match the channel's package name, the expected version code and name,
        // and the expected single signer. It also must not need a newer SDK than the device has,
        // and must not be debuggable.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags());
        if (archive == null || !update.packageName.equals(archive.packageName)
                || version(archive) != version || !versionName.equals(archive.versionName)
                || archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || !update.certificateSha256.equals(certificate(archive))) {
            throw new IOException("APK identity rejected");
        }
    }

    private PackageInfo installed() throws Exception {
        if (channel == null) throw new IOException("Distribution updates unavailable");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), signatureFlags());
        channel.requireIdentity(info.packageName, certificate(info));
        return info;
    }

    /**
     * API 28 added GET_SIGNING_CERTIFICATES; older releases only offer the deprecated
     * GET_SIGNATURES.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns the lowercase hex SHA-256 of the single signing certificate. More than one signer,
     * or none, throws instead of choosing one.
     */
    private static String certificate(PackageInfo info) throws Exception {
        android.content.pm.Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) throw new IOException("Ambiguous signer");
            signatures = info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        if (signatures == null || signatures.length != 1) throw new IOException("Missing signer");
        return ApkDelta.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * API 28 added getLongVersionCode, which includes the major version; older releases use the
     * int versionCode.
     */
    public static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }

    private Request request(String url) {
        // Asks for an uncompressed body, so the received byte count and hash describe the file
        // itself. no-store asks caches in between not to serve a stored copy.
        return new Request.Builder().url(url).header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-store").get().build();
    }

    private byte[] downloadManifest() throws Exception {
        // Publishes the call for cancel() before it runs.
        Call call = active = http.newCall(request(channel.manifestUrl));
        try (Response response = call.execute()) {
            if (response.code() != 200 || response.body() == null) throw new IOException("Manifest unavailable");
            return bounded(response.body().byteStream(), 65536);
        } finally { active = null; }
    }

    private void download(String url, File output, long expectedSize, String expectedSha) throws Exception {
        check();
        Call call = active = http.newCall(request(url));
        try (Response response = call.execute()) {
            // A content length of -1 means the server did not state one and is allowed; any stated
            // length must equal the expected size.
            if (response.code() != 200 || response.body() == null
                    || (response.body().contentLength() != -1 && response.body().contentLength() != expectedSize)) {
                throw new IOException("Download length rejected");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(output)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    check();
                    // Compared as remaining bytes, not as total + read, so the file can never grow
                    // past expectedSize. For example, with 100 bytes left a 4096-byte read throws
                    // before anything is written.
                    if (read > expectedSize - total) throw new IOException("Download exceeded bound");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    total += read;
                    progress(total, expectedSize);
                }
                // The byte count and the streamed hash are both checked before sync, so a short or
                // altered body fails here.
                if (total != expectedSize || !ApkDelta.hex(digest.digest()).equals(expectedSha)) {
                    throw new IOException("Download integrity rejected");
                }
                // Flushes the file to storage before it is trusted and used for patching.
                out.getFD().sync();
            }
        } finally { active = null; }
    }

    private byte[] bounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            check();
            // Written as max - read so the int check cannot overflow. With max 65536 and 61440
            // bytes held, a 4096-byte read is allowed (exactly 65536), but one more byte would
            // throw.
            if (out.size() > max - read) throw new IOException("Response too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static long integer(JSONObject object, String key, long minimum, long maximum) throws Exception {
        Object value = object.get(key);
        // Only Integer or Long values pass, so fractional numbers and numeric strings are rejected
        // rather than converted.
        if (!(value instanceof Integer || value instanceof Long)) throw new IOException("Non-integral field");
        long result = ((Number) value).longValue();
        if (result < minimum || result > maximum) throw new IOException("Out of range field");
        return result;
    }

    private static String hash(JSONObject object, String key) throws Exception {
        String value = object.getString(key);
        // Accepts only 64 lowercase hex characters, the format ApkDelta.hex produces and that the
        // comparisons elsewhere rely on.
        if (!value.matches("[a-f0-9]{64}")) throw new IOException("Invalid SHA");
        return value;
    }

    /**
     * Returns null when this package has no update channel; callers treat null as "updates
     * unavailable".
     */
    public static UpdateChannel distribution(Context context) {
        return UpdateChannel.distribution(
                context.getPackageName(), "experience", "3.8.7");
    }

    public static boolean distributionSupported(Context context) { return distribution(context) != null; }

    private void requireRelease(Release release) throws IOException {
        // Compares channel references, so a Release built for another channel instance is rejected
        // even when its fields match.
        if (channel == null || release == null || release.channel != channel) {
            throw new IOException("Cross-channel release rejected");
        }
    }

    /**
     * Throws when a file exists but cannot be deleted, so stale data is never reused.
     * removeQuietly ignores such failures and is meant for cleanup paths.
     */
    private static void remove(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Cannot reset update file");
    }

    private static void removeQuietly(File file) { if (file.exists()) file.delete(); }

    public static final class NoNewVersionException extends IOException { NoNewVersionException() { super("No newer signed version"); } }

    /**
     * Built only from a manifest payload whose signature has already been verified; the
     * constructor rejects any field outside its bounds, so an instance holds checked values.
     */
    public static final class Release {
        final UpdateChannel channel;
        public final long version;
        public final String name;
        public final List<String> notes;
        public final long expires;
        public final long size;
        public final String sha;
        public final String url;
        final JSONObject delta;

        Release(JSONObject m) throws Exception { this(m, UpdateChannel.NATIVE); }

        Release(JSONObject m, UpdateChannel update) throws Exception {
            if (update == null) throw new IOException("Distribution updates unavailable");
            channel = update;
            // Schema, package and certificate must all match the channel, so a correctly signed
            // manifest for another app is still refused.
            if (!"miretia-native-apk-update-v1".equals(m.getString("schema"))
                    || !update.packageName.equals(m.getString("package"))
                    || !update.certificateSha256.equals(m.getString("certificate_sha256"))) {
                throw new IOException("Wrong channel");
            }
            version = integer(m, "version_code", 1, Integer.MAX_VALUE);
            name = m.getString("version_name");
            if (name.length() < 1 || name.length() > 80) throw new IOException("Invalid version name");
            notes = ReleaseNotes.fromManifest(m.optJSONArray("release_notes"));
            long issued = integer(m, "issued_at", 1, Long.MAX_VALUE);
            expires = integer(m, "expires_at", 1, Long.MAX_VALUE);
            long now = System.currentTimeMillis() / 1000;
            // Times are in seconds. Issue time may be up to 300 s in the future to allow for clock
            // skew, and the validity window may be at most 366 days (31622400 s).
            if (issued > now + 300 || expires <= now || expires <= issued || expires - issued > 366L * 86400) throw new IOException("Expired manifest");
            long defaultSize = integer(m, "apk_size", 1, 268435456L);
            String defaultSha = hash(m, "apk_sha256");
            String defaultUrl = update.artifactUrl(m.getString("apk_url"), "apk");
            // The top-level fields describe the universal APK, which remains the choice if no
            // variant fits.
            ApkVariantSelector.Artifact universal = new ApkVariantSelector.Artifact(
                    "universal", defaultSize, defaultSha, defaultUrl);
            ArrayList<ApkVariantSelector.Artifact> variants = new ArrayList<>();
            if (m.has("apk_variants")) {
                JSONArray array = m.getJSONArray("apk_variants");
                // Between one and three variants are allowed, and each must have exactly the four
                // listed keys, no more and no fewer.
                if (array.length() < 1 || array.length() > 3) throw new IOException("Invalid ABI variants");
                Set<String> keys = new HashSet<>(Arrays.asList(
                        "abi", "apk_size", "apk_sha256", "apk_url"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject variant = array.getJSONObject(i);
                    Set<String> actual = new HashSet<>();
                    for (Iterator<String> it = variant.keys(); it.hasNext();) actual.add(it.next());
                    if (!actual.equals(keys)) throw new IOException("Invalid ABI artifact fields");
                    variants.add(new ApkVariantSelector.Artifact(variant.getString("abi"),
                            integer(variant, "apk_size", 1, 268435456L),
                            hash(variant, "apk_sha256"),
                            update.artifactUrl(variant.getString("apk_url"), "apk")));
                }
            }
            // ApkVariantSelector.choose picks among the universal artifact and the variants using
            // the device's ABIs; size, sha and url all come from the chosen artifact.
            ApkVariantSelector.Artifact selected = ApkVariantSelector.choose(universal, variants, Build.SUPPORTED_ABIS);
            size = selected.size;
            sha = selected.sha;
            url = selected.url;
            // The minimum SDK must be between 24 and 100, and a device below it rejects the
            // release.
            if (integer(m, "min_sdk", 24, 100) > Build.VERSION.SDK_INT) throw new IOException("Unsupported Android version");
            // A delta is only offered when the universal APK was selected.
            delta = sha.equals(defaultSha) && !m.isNull("delta") ? m.getJSONObject("delta") : null;
            // Every delta field is read here through the same helpers, so a malformed delta fails
            // the whole manifest instead of failing later in prepare.
            if (delta != null) {
                if (!"copy-literal-v1".equals(delta.getString("format"))) throw new IOException("Unsupported delta format");
                integer(delta, "base_version_code", 1, Integer.MAX_VALUE);
                hash(delta, "base_apk_sha256");
                integer(delta, "patch_size", 1, 268435456L);
                hash(delta, "patch_sha256");
                update.artifactUrl(delta.getString("patch_url"), "hadelta");
            }
        }
    }
}
