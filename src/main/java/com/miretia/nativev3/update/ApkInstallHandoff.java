/*
 * Hands the verified update file to a system package installer. It builds a VIEW intent for the
 * FileProvider URI of files/updates/verified.apk, narrows the resolved activities to eligible
 * system handlers, grants each one read access and launches the default handler among them, or
 * else the first. The granted packages and a one-hour expiry are recorded in private
 * SharedPreferences. cleanupExpired, run at the start of install and from a main-thread timer,
 * revokes those grants and clears the record once ApkInstallHandoffPolicy.revoke allows it.
 */
package com.miretia.nativev3.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class ApkInstallHandoff {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String PREFS = "verified_apk_install_grant";
    private static final long LEASE_MS = 60 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The one pending timer callback; schedule replaces it and cleanupExpired cancels it after
     * revoking.
     */
    private static Runnable pendingCleanup;
    private ApkInstallHandoff() {}

    /**
     * The only URI install will hand out; intent rejects any other URI that FileProvider returns
     * for the file.
     */
    private static Uri exactUri(Context context) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath("verified_updates")
                .appendPath("verified.apk")
                .build();
    }

    static Intent intent(Context context, File file) throws IOException {
        File expected = new File(context.getFilesDir(), "updates/verified.apk").getCanonicalFile();
        // Canonical paths are compared, so a path that only resolves to the expected file through
        // ".." or a link is compared by its real location, and any other file is rejected.
        if (!expected.equals(file.getCanonicalFile())) throw new IOException("Unexpected update file");
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".updates", expected);
        if (!exactUri(context).equals(uri)) throw new IOException("Unexpected update URI");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also placed in the clip data alongside the read-grant flag.
        intent.setClipData(ClipData.newRawUri("热爱安装包", uri));
        return intent;
    }

    /**
     * GET_RESOLVED_FILTER fills candidate.filter, which is needed to require that the handler
     * declares exactly the APK MIME type; other checks require the handler to be eligible by
     * policy, require that the caller holds the handler's permission and exclude this app. The
     * package-and-class key drops duplicate activities.
     */
    static List<ResolveInfo> handlers(Context context, Intent intent) {
        List<ResolveInfo> accepted = new ArrayList<>();
        Set<String> emitted = new HashSet<>();
        PackageManager packages = context.getPackageManager();
        for (ResolveInfo candidate : packages.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY
                | PackageManager.GET_RESOLVED_FILTER)) {
            ActivityInfo info = candidate.activityInfo;
            if (info == null || info.applicationInfo == null || candidate.filter == null) continue;
            boolean exactType = false;
            for (int i = 0; i < candidate.filter.countDataTypes(); i++) {
                if (MIME.equals(candidate.filter.getDataType(i))) exactType = true;
            }
            int flags = info.applicationInfo.flags;
            // A null or empty permission means the activity requires none.
            boolean permitted = info.permission == null || info.permission.isEmpty()
                    || context.checkSelfPermission(info.permission) == PackageManager.PERMISSION_GRANTED;
            if (ApkInstallHandoffPolicy.eligible((flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                    (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    info.applicationInfo.enabled, info.enabled, info.exported,
                    exactType, permitted) && !context.getPackageName().equals(info.packageName)
                    && emitted.add(info.packageName + "/" + info.name)) accepted.add(candidate);
        }
        return accepted;
    }

    public static void install(Activity activity, File file) throws IOException {
        cleanupExpired(activity);
        Intent installIntent = intent(activity, file);
        List<ResolveInfo> handlers = handlers(activity, installIntent);
        if (handlers.isEmpty()) throw new IOException("No trusted system APK installer");

        // The first accepted handler is used unless the platform's default resolution names one of
        // the accepted activities.
        ResolveInfo chosen = handlers.get(0);
        ResolveInfo preference = activity.getPackageManager().resolveActivity(installIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (preference != null && preference.activityInfo != null) {
            for (ResolveInfo handler : handlers) {
                if (handler.activityInfo.packageName.equals(preference.activityInfo.packageName)
                        && handler.activityInfo.name.equals(preference.activityInfo.name)) {
                    chosen = handler;
                }
            }
        }
        Uri exact = installIntent.getData();
        // Packages recorded by an earlier install are kept and merged with the new handlers so
        // that all of them are revoked later. Malformed JSON leaves the set empty, and entries
        // that are not dotted package names are dropped.
        Set<String> previous = new LinkedHashSet<>();
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray stored = new JSONArray(preferences.getString("packages", "[]"));
            for (int index = 0; index < stored.length(); index++) {
                String value = stored.optString(index);
                if (value.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) previous.add(value);
            }
        } catch (Exception ignored) { }
        for (ResolveInfo handler : handlers) previous.add(handler.activityInfo.packageName);
        JSONArray packages = new JSONArray();
        for (String value : previous) packages.put(value);
        long expires = System.currentTimeMillis() + LEASE_MS;
        // commit writes synchronously; URI grants are made only after the record is saved, so no
        // package gets access that cleanup would not know about.
        if (!preferences.edit().putString("packages", packages.toString())
                .putLong("version", 380007L)
                .putLong("expires", expires).commit()) {
            throw new IOException("Unable to record temporary installer access");
        }
        schedule(activity.getApplicationContext(), expires);
        for (ResolveInfo handler : handlers) {
            activity.grantUriPermission(handler.activityInfo.packageName, exact,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // An explicit component means only the chosen accepted handler receives the intent.
        installIntent.setComponent(new ComponentName(chosen.activityInfo.packageName,
                chosen.activityInfo.name));
        activity.startActivity(installIntent);
    }

    /**
     * An expiry of 0 means no grant is recorded. When revoke returns false, the timer is rearmed
     * for the stored expiry. Otherwise the grant is revoked per package from Android O onward, or
     * for the URI as a whole on older releases, and the record and timer are cleared.
     */
    public static void cleanupExpired(Context context) {
        Context base = context.getApplicationContext();
        SharedPreferences preferences = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long expires = preferences.getLong("expires", 0L);
        if (expires == 0L) return;
        if (!ApkInstallHandoffPolicy.revoke(380007L,
                preferences.getLong("version", 0L), expires, System.currentTimeMillis())) {
            schedule(base, expires);
            return;
        }
        Uri exact = exactUri(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                JSONArray stored = new JSONArray(preferences.getString("packages", "[]"));
                for (int index = 0; index < stored.length(); index++) {
                    String value = stored.optString(index);
                    if (value.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                        base.revokeUriPermission(value, exact, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } catch (Exception ignored) { }
        } else {
            base.revokeUriPermission(exact, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        preferences.edit().clear().commit();
        if (pendingCleanup != null) MAIN.removeCallbacks(pendingCleanup);
    }

    private static void schedule(Context base, long expires) {
        if (pendingCleanup != null) MAIN.removeCallbacks(pendingCleanup);
        pendingCleanup = () -> cleanupExpired(base);
        // The delay is at least one second; if the expiry has already passed, cleanup runs after
        // 1000 ms and revokes because now is past the expiry.
        MAIN.postDelayed(pendingCleanup, Math.max(1_000L, expires - System.currentTimeMillis()));
    }
}
