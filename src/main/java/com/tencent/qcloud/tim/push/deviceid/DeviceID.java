/*
 * Derives a per-installation device id by hashing a stable id with a version prefix, two
 * TIMPushUtils values, the package name and the Android user index, and caches it in memory and in
 * SharedPreferences. The stable id is the OAID from the first available vendor adapter, or a
 * validated Android ID when no adapter exists for the device. loadState lazily reads stored state
 * once under a class lock, discarding ids that are not in derived format or not paired with the
 * current first-install time. prefetch, getDeviceId and the persistence in setDisabled run on one
 * daemon single-thread executor, so refreshes run in submission order. A persisted disabled flag
 * hides ids and wipes the stored one.
 */
package com.tencent.qcloud.tim.push.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.tencent.imsdk.common.IMContext;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.deviceid.impl.FallbackImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.HonorImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.HuaweiImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.IOAIDImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.MeizuImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.OppoImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.VivoImpl;
import com.tencent.qcloud.tim.push.deviceid.impl.XiaomiImpl;
import com.tencent.qcloud.tim.push.utils.TIMPushLog;
import com.tencent.qcloud.tim.push.utils.TIMPushUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceID {

    public static final String TAG = "DeviceID";

    public static final String PREFS_NAME = "tim_push_device_id_prefs";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_INSTALL_TIME = "install_time";
    public static final String KEY_DISABLED = "disabled";
    public static final String VERSION_PREFIX = "timpush.v1";
    /**
     * Process.myUid() / 100000 yields the Android user index, e.g. uid 1010123 gives 10 and uid
     * 10123 gives 0, so each user profile derives a different id.
     */
    public static final int UID_RANGE = 100000;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Chosen once at class initialisation; null means no adapter matched and the Android ID path
     * is used instead.
     */
    public static final IOAIDImpl[] impls = createImpls();
    /**
     * One worker thread means queued tasks never overlap and run in order; the daemon flag keeps
     * it from holding the process alive.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "timpush-device-id");
                t.setDaemon(true);
                return t;
            });
    /**
     * Makes prefetch run at most once, and lets setDisabled(false) refresh only after a prefetch
     * has started.
     */
    public static final AtomicBoolean prefetched = new AtomicBoolean(false);

    /**
     * Volatile so the unlocked fast path in loadState sees a fully published state; the fields
     * below are assigned before this flag is set.
     */
    public static volatile boolean initialized;
    public static volatile boolean disabled;
    public static volatile String cachedId = "";
    /**
     * Both are assigned only in loadState, so anything using them must call loadState first.
     */
    public static SharedPreferences prefs;
    public static long installTime;

    private DeviceID() {
    }

    /**
     * Loads the stored state and refreshes the device id in the background, at most once.
     */
    public static void prefetch(Context context) {
        // A null context returns without setting the flag, so a later call can still prefetch.
        if (context == null || !prefetched.compareAndSet(false, true)) {
            return;
        }
        Context appContext = getAppContext(context);
        runAsync(() -> {
            loadState(appContext);
            if (!disabled) {
                refreshOaid(appContext);
            }
        });
    }

    public static void getDeviceId(Context context, TIMPushCallback<String> callback) {
        Context appContext = getAppContext(context);
        runAsync(() -> {
            String deviceId = "";
            boolean currentDisabled = false;
            try {
                loadState(appContext);
                // A cached id is returned as is; the adapters are queried only when nothing is
                // cached.
                if (!disabled && cachedId.isEmpty()) {
                    refreshOaid(appContext);
                }
                currentDisabled = disabled;
                if (!currentDisabled) {
                    deviceId = cachedId;
                }
            } catch (Throwable throwable) {
                // On failure deviceId stays empty, so the callback takes the error path unless
                // disabled was already read as true.
                TIMPushLog.e(TAG, "getOAID failed: " + throwable);
            }
            final boolean finalDisabled = currentDisabled;
            final String finalDeviceId = deviceId;
            IMContext.getInstance().runOnMainThread(() -> {
                // Disabled yields success with an empty string; enabled with no id yields error
                // 800015; otherwise the id is delivered.
                if (!finalDisabled && finalDeviceId.isEmpty()) {
                    TIMPushUtils.a(callback, 800015, "device id unavailable", null);
                } else {
                    TIMPushUtils.a(callback, finalDeviceId);
                }
            });
        });
    }

    /**
     * Runs synchronously on the caller's thread and never queries an adapter, so it can return an
     * empty string before any refresh has completed.
     */
    public static String getOAIDCached(Context context) {
        if (context == null) {
            return "";
        }
        try {
            Context appContext = getAppContext(context);
            loadState(appContext);
            // 无 OAID 适配器的厂商回退到 android id 派生（结果只缓存在内存中）
            if (!disabled && impls == null && cachedId.isEmpty()) {
                cachedId = readAndroidId(appContext);
            }
        } catch (Throwable throwable) {
            TIMPushLog.e(TAG, "getOAIDCached failed: " + throwable);
            return "";
        }
        // While disabled, an empty string is returned even if an id is still cached.
        return disabled ? "" : cachedId;
    }

    /**
     * loadState runs on the caller's thread so that prefs is set before the queued task uses it,
     * and disabled changes at once, before the write is applied.
     */
    public static void setDisabled(Context context, boolean value) {
        Context appContext = getAppContext(context);
        loadState(appContext);
        disabled = value;
        runAsync(() -> {
            SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_DISABLED, value);
            // Disabling wipes the id from memory and from disk together with its install time.
            if (value) {
                cachedId = "";
                editor.remove(KEY_DEVICE_ID).remove(KEY_INSTALL_TIME);
            }
            editor.apply();
            // When no prefetch has run, nothing is refreshed here; the next getDeviceId computes
            // the id because the cache is empty.
            if (!value && prefetched.get()) {
                refreshOaid(appContext);
            }
        });
    }

    public static String readAndroidId(Context context) {
        try {
            String androidId = new FallbackImpl().b(context);
            if (!OAIDValidator.isValidAndroidId(androidId)) {
                // A null value makes length() throw, which the catch below turns into an empty
                // string.
                TIMPushLog.w(TAG, "invalid android id, length = " + androidId.length());
                return "";
            }
            return computeDeviceId(context, androidId);
        } catch (Throwable t) {
            TIMPushLog.w(TAG, "read android id failed: " + t.getClass().getSimpleName());
            return "";
        }
    }

    public static void refreshOaid(Context context) {
        // Without adapters the id comes from the Android ID, is computed only when nothing is
        // cached, and is never persisted.
        if (impls == null) {
            if (cachedId.isEmpty()) {
                cachedId = readAndroidId(context);
            }
            return;
        }
        try {
            String oaid = queryOaid(context);
            // Null means no adapter passed its a(context) check; the existing cached id is kept.
            if (oaid == null) {
                TIMPushLog.w(TAG, "refresh skipped: oaid service unavailable");
                return;
            }
            // An empty or all-zero OAID clears both memory and disk rather than keeping a stale
            // id.
            if (OAIDValidator.isZeroId(oaid)) {
                TIMPushLog.i(TAG, "oaid limited by user or system, clear cache");
                cachedId = "";
                prefs.edit().remove(KEY_DEVICE_ID).remove(KEY_INSTALL_TIME).apply();
                return;
            }
            if (!OAIDValidator.isValidOaid(oaid)) {
                TIMPushLog.w(TAG, "refresh skipped: invalid oaid, length = " + oaid.length());
                return;
            }
            // Without an install time the stored pair could not pass loadState's check on the next
            // start, so nothing is saved.
            if (installTime <= 0) {
                TIMPushLog.w(TAG, "refresh skipped: install time unavailable");
                return;
            }
            String deviceId = computeDeviceId(context, oaid);
            cachedId = deviceId;
            // 身份与安装时间一起写入
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).putLong(KEY_INSTALL_TIME, installTime)
                    .apply();
            TIMPushLog.i(TAG, "device id refreshed");
        } catch (Throwable throwable) {
            TIMPushLog.w(TAG, "refresh skipped: " + throwable.getClass().getSimpleName()
                    + ": " + throwable.getMessage());
        }
    }

    public static String queryOaid(Context context) throws Exception {
        // Callers must ensure impls is non-null; the first adapter whose a(context) is true
        // decides, and its b(context) result is returned without trying later adapters.
        for (IOAIDImpl impl : impls) {
            if (impl.a(context)) {
                return impl.b(context);
            }
        }
        return null;
    }

    public static Context getAppContext(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        return appContext != null ? appContext : context;
    }

    public static void runAsync(Runnable task) {
        executor.execute(() -> {
            // Everything thrown is caught and logged, so one failing task does not stop tasks
            // queued after it.
            try {
                task.run();
            } catch (Throwable throwable) {
                TIMPushLog.e(TAG, "device id task failed: " + throwable);
            }
        });
    }

    public static void loadState(Context context) {
        // Unlocked fast path; the second check inside the lock stops two threads from both
        // loading.
        if (initialized) {
            return;
        }
        synchronized (DeviceID.class) {
            if (initialized) {
                return;
            }
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long currentInstallTime = getFirstInstallTime(context);
            String stored = sp.getString(KEY_DEVICE_ID, "");
            // 存储身份保护：只认可 SHA-256 格式且与本次安装同代的 id，其余一律丢弃
            boolean valid = !stored.isEmpty()
                    && OAIDValidator.isDerivedId(stored)
                    && currentInstallTime > 0
                    // 安装代际绑定：与身份同批写入的 install_time 必须等于本次安装时间；
                    // 否则 id 来自另一次安装，宁可重算
                    && currentInstallTime == sp.getLong(KEY_INSTALL_TIME, 0);
            if (!stored.isEmpty() && !valid) {
                TIMPushLog.i(TAG, "stored device id is invalid or does not belong to this "
                        + "installation, discard");
                // Both keys are removed so an orphaned install time cannot pair with a later id.
                sp.edit().remove(KEY_DEVICE_ID).remove(KEY_INSTALL_TIME).apply();
                stored = "";
            }
            prefs = sp;
            installTime = currentInstallTime;
            disabled = sp.getBoolean(KEY_DISABLED, false);
            cachedId = stored;
            // Set last, after every other field, so a reader that sees true also sees the loaded
            // values.
            initialized = true;
        }
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
        } catch (Throwable throwable) {
            TIMPushLog.e(TAG, "get first install time failed: " + throwable);
            // Returning 0 makes every stored id invalid in loadState and blocks persisting in
            // refreshOaid.
            return 0;
        }
    }

    public static String computeDeviceId(Context context, String stableId) throws Exception {
        // The stable id is trimmed and upper-cased so case or whitespace variants hash alike; a
        // different package or user index gives an unrelated id.
        String source = VERSION_PREFIX
                + "|" + TIMPushUtils.a() + "_" + TIMPushUtils.c()
                + "|" + context.getPackageName()
                + "|" + Process.myUid() / UID_RANGE
                + "|" + stableId.trim().toUpperCase(Locale.ROOT);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8));
        // A 32-byte digest becomes 64 uppercase hex chars, the form isDerivedId accepts; e.g. byte
        // 0xA7 is 167, giving 'A' from 10 and '7' from 7.
        char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            int value = digest[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[(value >>> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }

    public static IOAIDImpl[] createImpls() {
        // The first matching check wins, so the order of branches matters; the first branch lists
        // two adapters that queryOaid tries in this order.
        if (TIMPushUtils.o()) {
            return new IOAIDImpl[]{new HonorImpl(), new HuaweiImpl()};
        } else if (TIMPushUtils.p()) {
            return new IOAIDImpl[]{new HuaweiImpl()};
        } else if (TIMPushUtils.u()) {
            return new IOAIDImpl[]{new XiaomiImpl()};
        } else if (TIMPushUtils.s()) {
            return new IOAIDImpl[]{new OppoImpl()};
        } else if (TIMPushUtils.t()) {
            return new IOAIDImpl[]{new VivoImpl()};
        } else if (TIMPushUtils.q()) {
            return new IOAIDImpl[]{new MeizuImpl()};
        }
        // 其他厂商没有 OAID 适配器，回退到 android_id + package + SHA-256
        return null;
    }

}
