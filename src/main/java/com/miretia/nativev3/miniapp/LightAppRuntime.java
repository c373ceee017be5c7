/*
 * Runs light apps for the signed-in user and answers their bridge calls through a single
 * process-wide instance. Package retrieval runs on a one-thread executor, and the results come
 * back on the main thread. There, a launch generation counter discards launches that a newer open
 * or close has overtaken. Shared state (active app, owning session, visibility, network helper)
 * gates each capability, so calls fail unless the id owns the live session and the per-user
 * permission is on. Session changes and leaving the mini-app activity stop audio, media and
 * network.
 */
package com.miretia.nativev3.miniapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeProgramPlayerActivity;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LightAppRuntime implements SessionManager.Listener, Application.ActivityLifecycleCallbacks {
    public interface CatalogResult { void result(LightAppCatalog catalog, String error); }
    public interface OpenResult { void result(String error); }

    private static LightAppRuntime instance;
    /**
     * The instance is created lazily and needs the application context to be a
     * FoundationApplication, or the cast throws; synchronized makes concurrent first calls share
     * one instance.
     */
    public static synchronized LightAppRuntime get(Context context) {
        if (instance == null) instance = new LightAppRuntime((FoundationApplication) context.getApplicationContext());
        return instance;
    }
    private final FoundationApplication app; private final NativeRuntime runtime;
    private final LightAppRepository repository; private final LightAppMedia media; private final LightAppAudio audio;
    /**
     * Because io has a single thread, catalog loads and package downloads run one at a time in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These fields are written on the main thread but read from the io thread and from callbacks.
     */
    private volatile LightAppCatalog catalog; private volatile LightApp active; private volatile SessionManager.Capture owner;
    private WeakReference<Activity> resumedMini = new WeakReference<>(null);
    private volatile boolean visible;
    /**
     * Every open and close increments this counter, and callbacks compare their captured value
     * with it to tell if they are still the latest launch.
     */
    private int launchGeneration;
    /**
     * The helper is created lazily by request and dropped by cancelNetwork.
     */
    private LightAppNetwork network;

    private LightAppRuntime(FoundationApplication app) {
        this.app = app; runtime = app.runtime(); repository = new LightAppRepository(app); media = new LightAppMedia(runtime); audio = new LightAppAudio(app);
        // Registers for session changes and activity callbacks for the life of the process.
        runtime.sessions.addListener(this); app.registerActivityLifecycleCallbacks(this);
    }

    public LightAppCatalog catalog() { return catalog; }
    // Delivers the cached catalog first (if any), then the refreshed one.
    public void load(CatalogResult result) {
        io.execute(() -> {
            LightAppCatalog value = catalog; String error = "";
            // A failure reading the cache is ignored, and value keeps the catalog already held in
            // memory.
            try { value = repository.load(false); } catch (Exception ignored) {}
            if (value != null) { LightAppCatalog first = value; main.post(() -> { catalog = first; result.result(first, ""); }); }
            // A failed refresh reports an error only when no catalog exists; otherwise the
            // previous one is delivered again with an empty message.
            try { value = repository.load(true); } catch (Exception failure) { if (value == null) error = "轻应用目录暂时无法连接，请重试"; }
            LightAppCatalog last = value; String message = error; main.post(() -> { catalog = last; result.result(last, message); });
        });
    }

    public List<String> recents() {
        SessionManager.Capture user = runtime.sessions.capture(); if (user == null) return Collections.emptyList();
        // Recent ids are stored per user uid as one comma-joined string, which is empty when
        // nothing has been stored.
        String value = app.getSharedPreferences("lightapp_recent_" + user.stamp.uid, Context.MODE_PRIVATE).getString("ids", "");
        return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }
    private void recent(LightApp item, SessionManager.Capture user) {
        // Moves the app to the front without a duplicate and keeps 12 at most, so opening a with
        // [b,a] gives [a,b].
        ArrayList<String> ids = new ArrayList<>(recents()); ids.remove(item.id); ids.add(0, item.id);
        if (ids.size() > 12) ids = new ArrayList<>(ids.subList(0, 12));
        app.getSharedPreferences("lightapp_recent_" + user.stamp.uid, Context.MODE_PRIVATE).edit().putString("ids", String.join(",", ids)).apply();
    }

    public void open(Activity host, LightApp item, OpenResult result) { open(host, item, () -> true, result); }

    public void open(Activity host, LightApp item, BooleanSupplier current, OpenResult result) {
        SessionManager.Capture user = runtime.sessions.capture(); if (user == null) { result.result("请先登录热爱"); return; }
        // The API 26 and arm64-v8a checks run before anything is downloaded.
        if (Build.VERSION.SDK_INT < 26 || !Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
            result.result("当前轻应用运行时需要 Android 8.0 及以上的64位设备"); return;
        }
        int generation = ++launchGeneration;
        io.execute(() -> {
            try {
                File pack = repository.obtain(item);
                main.post(() -> {
                    // The result is dropped silently if the host is going away, the user changed,
                    // the caller lost interest or a newer launch started.
                    if (host.isFinishing() || host.isDestroyed() || !runtime.sessions.current(user) || !current.getAsBoolean() || generation != launchGeneration) return;
                    // The previous app's network, media and audio stop before this app becomes
                    // active and visible.
                    cancelNetwork(); media.close(); audio.stop(); active = item; owner = user; visible = true;
                    DiminaEngine.installAndOpen(host, this, item, pack,
                            () -> generation == launchGeneration && runtime.sessions.current(user) && current.getAsBoolean(), message -> {
                                // Only a successful launch, shown by an empty message, goes into
                                // recents, and a failure clears the active app and owner.
                                if (message.isEmpty()) recent(item, user); else { active = null; owner = null; }
                                result.result(message);
                            });
                });
            } catch (Exception failure) {
                // The failure message is delivered only under the same freshness checks as the
                // success path.
                main.post(() -> { if (!host.isFinishing() && !host.isDestroyed() && runtime.sessions.current(user) && current.getAsBoolean() && generation == launchGeneration) result.result("轻应用暂时无法打开，请检查网络后重试"); });
            }
        });
    }

    public boolean owns(String id) { return active != null && active.id.equals(id) && owner != null && runtime.sessions.current(owner); }
    public boolean permitted(String id, String permission) {
        // A permission must be declared by the active app and not switched off, and the stored
        // switch defaults to on.
        if (!owns(id) || !active.permissions.contains(permission)) return false;
        return app.getSharedPreferences("lightapp_permissions_" + owner.stamp.uid + "_" + id, Context.MODE_PRIVATE).getBoolean(permission, true);
    }
    public boolean granted(LightApp item, String permission) {
        // Reads the stored switch for any app whether it is active or not, giving false when
        // signed out and true when unset.
        SessionManager.Capture user = runtime.sessions.capture(); return user != null && app.getSharedPreferences("lightapp_permissions_" + user.stamp.uid + "_" + item.id, Context.MODE_PRIVATE).getBoolean(permission, true);
    }
    public void permission(LightApp item, String permission, boolean enabled) {
        SessionManager.Capture user = runtime.sessions.capture(); if (user == null || !item.permissions.contains(permission)) return;
        app.getSharedPreferences("lightapp_permissions_" + user.stamp.uid + "_" + item.id, Context.MODE_PRIVATE).edit().putBoolean(permission, enabled).apply();
        // Switching a permission off stops the network only for network, but it always closes
        // media and audio.
        if (!enabled) {
            if (permission.equals("network")) cancelNetwork();
            media.close(); audio.stop();
        }
    }

    /**
     * The network also requires the mini-app activity to be visible.
     */
    public boolean networkAllowed(String id) { return visible && permitted(id, "network"); }
    public void cancelNetwork() { if (network != null) { network.close(); network = null; } }

    public void request(Activity host, String id, JSONObject data, BooleanSupplier current, LightAppMedia.Result result) {
        if (!networkAllowed(id) || !current.getAsBoolean()) { result.done(null, "request:fail network permission denied"); return; }
        if (network == null) {
            LightApp item = active; SessionManager.Capture user = owner; int generation = launchGeneration;
            // Each launch gets one helper, whose guard captures the generation, app and user, so
            // it stops when any of these changes or the permission is revoked.
            network = new LightAppNetwork(item.requestOrigins, () -> generation == launchGeneration && active == item && runtime.sessions.current(user) && networkAllowed(id), main::post);
        }
        network.request(data, () -> !host.isFinishing() && !host.isDestroyed() && current.getAsBoolean(), result::done);
    }

    public void bridge(Activity host, String id, String type, JSONObject data, LightAppMedia.Result result) {
        if (!owns(id)) { result.done(null, "轻应用会话已结束"); return; }
        // item and user are captured now, so media callbacks keep this launch's identity.
        LightApp item = active; SessionManager.Capture user = owner;
        try {
            switch (type) {
                case "storage":
                    if (!permitted(id, "storage")) throw new SecurityException("未允许本地存储");
                    result.done(storage(id, data), ""); return;
                case "calendar":
                    if (!permitted(id, "calendar")) throw new SecurityException("未允许日历查询");
                    result.done(calendar(data.optString("date")), ""); return;
                case "meditation":
                    // A stop is allowed while the app is hidden, so playback can still be ended
                    // after the activity leaves.
                    if (!permitted(id, "audio.meditation") || (!visible && !data.optString("operation").equals("stop")))
                        throw new SecurityException("当前无法播放音频");
                    if (runtime.rtc.active() && !data.optString("operation").equals("stop")) throw new SecurityException("通话或直播期间暂停音频播放");
                    result.done(audio.action(data), ""); return;
                case "woodfish":
                    if (!visible || !permitted(id, "audio.woodfish")) throw new SecurityException("当前无法播放声音");
                    // During an rtc session the strike is skipped, yet the call still reports
                    // success.
                    if (!runtime.rtc.active()) audio.strike();
                    result.done(new JSONObject(), ""); return;
                case "mediaRequest":
                case "playMedia": {
                    String resource = type.equals("playMedia") ? data.optString("kind") : data.optString("action");
                    // A resource starting with tv needs media.tv, and any other value needs
                    // media.films.
                    String permission = resource.startsWith("tv") ? "media.tv" : "media.films";
                    if (!visible || !permitted(id, permission)) throw new SecurityException("请在轻应用权限中允许读取媒体目录");
                    // Responses that arrive after the app or the user changed are dropped.
                    LightAppMedia.Result safe = (response, failure) -> {
                        if (owns(id) && runtime.sessions.current(user)) result.done(response, failure);
                    };
                    if (type.equals("playMedia")) {
                        media.play(host, item, user, data, () -> owns(id) && visible && permitted(id, permission), safe);
                    } else media.request(host, item, user, data, (response, failure) -> {
                        // Requests return only publicData of the response, and if that throws an
                        // incomplete-data error is returned instead.
                        try { safe.done(response == null ? null : LightAppMedia.publicData(response), failure); }
                        catch (Exception invalid) { safe.done(null, "节目数据不完整"); }
                    });
                    return;
                }
                default: throw new SecurityException("此能力尚未开放");
            }
        } catch (Exception failure) { result.done(null, failure.getMessage() == null ? "操作暂不可用" : failure.getMessage()); }
    }

    private JSONObject storage(String id, JSONObject data) throws Exception {
        // Keys are 1 to 80 letters, digits, underscores, dots or hyphens, kept in a store that is
        // separate for each user and app.
        String key = data.optString("key"); if (!key.matches("[A-Za-z0-9_.-]{1,80}")) throw new IllegalArgumentException("存储名称无效");
        SharedPreferences state = app.getSharedPreferences("lightapp_data_" + owner.stamp.uid + "_" + id, Context.MODE_PRIVATE);
        String operation = data.optString("operation");
        if (operation.equals("get")) {
            // Values are stored wrapped as an object with a value field, so get unwraps it, and a
            // missing key yields JSON null.
            String raw = state.getString(key, null); return new JSONObject().put("value", raw == null ? JSONObject.NULL : new JSONObject(raw).opt("value"));
        }
        if (operation.equals("remove")) { state.edit().remove(key).commit(); return new JSONObject(); }
        if (!operation.equals("set")) throw new IllegalArgumentException("存储操作无效");
        // One value may take 64 KiB, all values of the app together 512 KiB.
        String encoded = new JSONObject().put("value", data.opt("value")).toString(); long next = encoded.length();
        // Sizes are counted in characters and leave out the key being replaced, so 500 KiB of
        // other entries plus a 20 KiB value gives 520 KiB and is refused.
        for (Map.Entry<String, ?> entry : state.getAll().entrySet()) if (!entry.getKey().equals(key)) next += String.valueOf(entry.getValue()).length();
        if (encoded.length() > 64 * 1024 || next > 512 * 1024) throw new IllegalArgumentException("轻应用本地存储已满");
        if (!state.edit().putString(key, encoded).commit()) throw new IllegalStateException("保存失败"); return new JSONObject();
    }

    private JSONObject calendar(String date) throws Exception {
        // Only yyyy-MM-dd dates with years 1900 to 2199 get past this check.
        if (!date.matches("(?:19|20|21)\\d{2}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("日期无效");
        // A non-lenient calendar rejects impossible dates such as 02-30.
        String[] parts = date.split("-"); GregorianCalendar check = new GregorianCalendar(); check.setLenient(false); check.clear();
        // The non-lenient check runs when getTime is called, not when set is called.
        check.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); check.getTime();
        Solar solar = Solar.fromYmd(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        // The calendar library's formatted date must match the input exactly.
        if (!date.equals(solar.toYmd())) throw new IllegalArgumentException("Invalid date");
        Lunar lunar = solar.getLunar();
        return new JSONObject().put("date", solar.toYmd()).put("lunar", "农历" + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese())
                .put("week", "星期" + solar.getWeekInChinese()).put("term", lunar.getJieQi()).put("festival", new JSONArray(solar.getFestivals()));
    }

    /**
     * Incrementing the generation first invalidates pending launches and network guards, and then
     * everything stops and the state is cleared.
     */
    public void close() { launchGeneration++; cancelNetwork(); media.close(); audio.stop(); DiminaEngine.closeAll(); active = null; owner = null; visible = false; }
    /**
     * The session listener posts close to the main thread.
     */
    @Override public void changed() { main.post(this::close); }

    private boolean isMini(Activity activity) {
        return activity.getClass().getName().equals("com.didi.dimina.ui.container.DiminaActivity");
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {
        // The resumed container activity is held only by a weak reference.
        if (isMini(activity)) { resumedMini = new WeakReference<>(activity); visible = true; }
    }
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {
        // Only the last resumed container hides the app, and media keeps playing while the native
        // program player is active.
        if (isMini(activity) && resumedMini.get() == activity) {
            visible = false;
            cancelNetwork();
            audio.stop();
            if (!NativeProgramPlayerActivity.active()) media.close();
        }
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {
        // A configuration change keeps the state, and only a real destroy forgets the container.
        if (isMini(activity) && resumedMini.get() == activity && !activity.isChangingConfigurations()) {
            resumedMini.clear();
            visible = false;
            cancelNetwork();
            audio.stop();
            if (!NativeProgramPlayerActivity.active()) media.close();
        }
    }
}
