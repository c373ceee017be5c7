/*
 * Builds the settings detail pages, each a DetailScreen subclass whose load() clears the content
 * area and rebuilds its cards from current runtime, permission and build state. create() maps a
 * navigation key to a new page and hands it the argument bundle, and the nav() rows pass these
 * same keys. Notifications and Permissions reload on every resume so changes made in system
 * settings show up, and Notifications also polls the push connection status once a second while
 * visible. The two cache pages share CacheBase, which inspects or clears the cache directory on a
 * background thread and discards results from superseded runs. Legal text is read from bundled
 * assets through a size-capped reader.
 */
package com.miretia.nativev3.ui.details;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.miretia.nativev3.BuildConfig;
import com.miretia.nativev3.storage.TemporaryCache;
import com.miretia.nativev3.ui.AppearanceFragment;
import com.miretia.nativev3.ui.Print3DFragment;
import com.miretia.nativev3.ui.ThemePreferences;

import com.miretia.nativev3.ui.Ui;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsPages {

    /**
     * Returns a fresh page for a navigation key, or null for any key not listed, leaving args
     * untouched in that case. The terms and privacy keys both build Legal and record the key under
     * legal_kind, so args must be non-null for those two. For example, create("terms", b) leaves b
     * holding legal_kind=terms, and Legal then titles itself as the user agreement.
     */
    public static Fragment create(String key, Bundle args) {
        Fragment page;
        switch (key) {
            case "settings": page = new Overview(); break;
            case "notification-settings": page = new Notifications(); break;
            case "privacy-settings": page = new Permissions(); break;
            case "cache-settings": page = new Cache(); break;
            case "cache-confirm": page = new ClearCache(); break;
            case "language": page = new Language(); break;
            case "about": page = new About(); break;
            case "appearance": page = new AppearanceFragment(); break;
            case "terms":
            case "privacy":
                args.putString("legal_kind", key);
                page = new Legal();
                break;
            default: return null;
        }
        page.setArguments(args);
        return page;
    }

    /**
     * Top-level settings list made of account rows, an about group, help, a fixed language fact
     * and the logout button, all rebuilt on each load.
     */
    public static final class Overview extends DetailScreen {
        @Override protected String title() { return "设置"; }

        @Override protected void load() {
            state.setText("");
            clear();
            LinearLayout account = card();
            nav(account, "个人资料", null, "profile-edit", new Bundle());
            ui.line(account);
            nav(account, "地址管理", null, "address-management", new Bundle());
            ui.line(account);
            nav(account, "账号安全", null, "security", new Bundle());
            ui.line(account);
            // The printer row opens its fragment directly through the host rather than by a
            // navigation key, so create() plays no part in it.
            ui.add(account, ui.item("打印机设置", "LAN 访问码", "cube",
                    () -> host().show(Print3DFragment.create("settings", ""), true)), -2);
            ui.line(account);
            // The subtitle shows the label of the currently stored appearance mode, read when the
            // list is built.
            nav(account, "显示与外观", ThemePreferences.mode().label, "appearance",
                    new Bundle());
            ui.line(account);
            nav(account, "通知设置", null, "notification-settings", new Bundle());
            ui.line(account);
            nav(account, "隐私与权限", null, "privacy-settings", new Bundle());
            ui.line(account);
            nav(account, "缓存与本机资料", null, "cache-settings", new Bundle());
            LinearLayout about = card();
            nav(about, "检测更新", BuildConfig.VERSION_NAME, "update", new Bundle());
            ui.line(about);
            nav(about, "关于热爱", null, "about", new Bundle());
            ui.line(about);
            nav(about, "用户协议", null, "terms", new Bundle());
            ui.line(about);
            nav(about, "隐私政策", null, "privacy", new Bundle());
            nav(card(), "帮助与反馈", null, "personal-help", new Bundle());
            fact(card(), "当前语言", "简体中文");
            ui.add(content, ui.button("退出当前登录", false, () ->
                    host().openDetail("logout", new Bundle())), 48);
        }
    }

    public static final class Notifications extends DetailScreen {
        /**
         * Main-thread handler that runs the status poll; posting on the main looper lets the
         * runnable touch the connection view directly.
         */
        private final Handler statusHandler = new Handler(Looper.getMainLooper());
        private TextView connection;
        /**
         * Refreshes the connection text and reschedules itself every 1000 ms. It stops as soon as
         * the page is not added, not resumed or has no view, so a paused page leaves no chain
         * running; load() restarts it on resume.
         */
        private final Runnable updateConnection = new Runnable() {
            @Override public void run() {
                if (isAdded() && isResumed() && connection != null) {
                    connection.setText(host().runtime().cloudPush == null
                            ? "使用聊天连接接收提醒"
                            : host().runtime().cloudPush.status());
                    statusHandler.postDelayed(this, 1000L);
                }
            }
        };

        @Override protected String title() { return "通知设置"; }

        @Override protected void load() {
            state.setText("");
            clear();
            NotificationManager manager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Read once per load; onResume rebuilds the page so a change made in system settings
            // is picked up.
            boolean allowed = host().runtime().notifications.systemAllowed();
            LinearLayout app = card();
            Switch enabled = new Switch(getActivity());
            enabled.setText("聊天消息提醒");
            enabled.setTextSize(16);
            enabled.setTextColor(Ui.INK);
            // Thumb colours per state, where the first matching row wins: disabled first, then
            // checked, then the empty set as the default for any other state.
            enabled.setThumbTintList(new ColorStateList(new int[][]{
                    {-android.R.attr.state_enabled},
                    {android.R.attr.state_checked},
                    new int[0]}, new int[]{
                    -9209470, -1, Ui.MUTED}));
            enabled.setMinHeight(ui.d(56));
            enabled.setPadding(0, ui.d(8), 0, ui.d(8));
            enabled.setTrackTintList(new ColorStateList(new int[][]{
                    {android.R.attr.state_checked},
                    new int[0]}, new int[]{
                    Ui.ACCENT, Ui.LINE}));
            enabled.setChecked(host().runtime().notifications.enabled());
            // Ignores callbacks while the page is not in the foreground. When saving fails, the
            // listener is detached before reverting so the revert does not run this handler again,
            // and the switch is disabled. load is handed to retry, so a new attempt rebuilds the
            // page with a fresh, enabled switch. On success, any cloud channel is refreshed and
            // the earlier error and retry are cleared.
            enabled.setOnCheckedChangeListener((buttonView, checked) -> {
                if (!isAdded() || !isResumed()) return;
                if (!host().runtime().notifications.setEnabled(checked)) {
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!checked);
                    buttonView.setEnabled(false);
                    state.setText("设置未能保存，请重试");
                    retry(this::load);
                    return;
                }
                if (host().runtime().cloudPush != null) {
                    host().runtime().cloudPush.refresh();
                }
                state.setText("");
                clearRetry();
            });
            ui.add(app, enabled, -2);
            ui.line(app);
            // The system row opens the app's notification settings page; see system().
            ui.add(app, ui.item("系统通知", allowed ? "已允许" : "未允许",
                    null, () -> system(this, true)), -2);
            // The cloud block and its poll exist only when the runtime has a push client;
            // otherwise a plain hint explains the limitation.
            if (host().runtime().cloudPush != null) {
                ui.line(app);
                Switch cloud = new Switch(getActivity());
                cloud.setText("在线消息通知");
                cloud.setTextSize(16);
                cloud.setTextColor(Ui.INK);
                cloud.setMinHeight(ui.d(56));
                cloud.setPadding(0, ui.d(8), 0, ui.d(8));
                // Reuses the first switch's tint lists so both switches look alike.
                cloud.setThumbTintList(enabled.getThumbTintList());
                cloud.setTrackTintList(enabled.getTrackTintList());
                cloud.setChecked(host().runtime().cloudPush.consented());
                // The toggled state is not applied directly. Consent is asked through the push
                // client, and once its callback runs the page is rebuilt so the switch shows
                // consented() again.
                cloud.setOnCheckedChangeListener((buttonView, checked) -> {
                    if (!isAdded() || !isResumed()) return;
                    host().runtime().cloudPush.askConsent(host(), () -> {
                        if (isAdded() && content != null) load();
                    });
                });
                ui.add(app, cloud, -2);
                LinearLayout channel = card();
                connection = ui.text(host().runtime().cloudPush.status(), 15,
                        Ui.INK, false);
                connection.setPadding(0, ui.d(8), 0, ui.d(8));
                ui.add(channel, connection, -2);
                ui.line(channel);
                // Refreshes the push client, then updates the status text at once instead of
                // waiting for the next tick.
                ui.add(channel, ui.item("重新连接", null, null, () -> {
                    host().runtime().cloudPush.refresh();
                    updateConnection.run();
                }), -2);
                hint("通知显示发信人和内容，锁屏显示由系统控制。会话免打扰继续生效。在线通道需应用保持运行，进程结束后暂不能提醒。");
                host().runtime().cloudPush.refresh();
                // Removing before posting keeps a single poll chain, since load runs again on
                // every resume and after each consent callback.
                statusHandler.removeCallbacks(updateConnection);
                statusHandler.post(updateConnection);
            } else {
                hint("退出应用或进程结束后，暂不能保证及时收到通知。");
            }
            // From API 33 onward, posting notifications is a runtime permission, so the request
            // button appears only while it is not granted. The request code is matched again in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 33 && getActivity().checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ui.add(content, ui.button("允许系统消息通知", true, () ->
                        requestPermissions(new String[]{
                                Manifest.permission.POST_NOTIFICATIONS
                        }, 3109)), 48);
            }
        }

        /**
         * Rebuilds on every resume once the view exists, which also restarts the status poll.
         */
        @Override public void onResume() {
            super.onResume();
            if (content != null) load();
        }

        @Override public void onPause() {
            statusHandler.removeCallbacks(updateConnection);
            super.onPause();
        }

        /**
         * Drops the view reference after stopping the poll, so any late run sees null and stops.
         */
        @Override public void onDestroyView() {
            statusHandler.removeCallbacks(updateConnection);
            connection = null;
            super.onDestroyView();
        }

        @Override
        public void onRequestPermissionsResult(int code,
                                               String[] permission,
                                               int[] result) {
            super.onRequestPermissionsResult(code, permission, result);
            // Only the request made by this page triggers a rebuild, which refreshes the
            // permission button and the system status row.
            if (code == 3109 && isAdded() && content != null) load();
        }
    }

    /**
     * Shows the grant state for camera and microphone, notes that images are picked per use, and
     * links to system app settings and the privacy policy.
     */
    public static final class Permissions extends DetailScreen {
        @Override protected String title() { return "隐私与权限"; }

        @Override protected void load() {
            state.setText("");
            clear();
            LinearLayout system = card();
            permission(system, "相机", Manifest.permission.CAMERA);
            permission(system, "麦克风", Manifest.permission.RECORD_AUDIO);
            ui.line(system);
            fact(system, "相册与文件", "由本人每次选择");
            hint("仅访问你在系统选择器中选中的图片，不要求开放整个相册或文件目录。");
            ui.add(content, ui.button("打开系统应用权限", false,
                    () -> system(this, false)), 48);
            ui.gap(content, 14);
            nav(content, "隐私政策", null, "privacy", new Bundle());
        }

        /**
         * Each row reflects checkSelfPermission at build time and opens the app details page
         * rather than a permission prompt, through system() with notification set to false.
         */
        private void permission(LinearLayout parent, String label, String name) {
            boolean granted = getActivity().checkSelfPermission(name)
                    == PackageManager.PERMISSION_GRANTED;
            ui.add(parent, ui.item(label, granted ? "已允许" : "未允许", null,
                    () -> system(this, false)), -2);
        }

        /**
         * Reloads on resume so a grant changed in system settings appears when the user returns.
         */
        @Override public void onResume() {
            super.onResume();
            if (content != null) load();
        }
    }

    /**
     * Entry cache page that shows the inspection result and links to the confirmation page.
     */
    public static final class Cache extends CacheBase {
        @Override protected String title() { return "缓存与本机资料"; }
        @Override protected void load() { check(false); }
    }

    /**
     * Confirmation page that first shows the same inspection, then a confirm button that runs the
     * clearing and a button to go back.
     */
    public static final class ClearCache extends CacheBase {
        @Override protected String title() { return "清理缓存确认"; }

        @Override protected void load() { check(false); }
    }

    /**
     * Shared cache logic. io is a single-thread executor, so an inspection and a later clear run
     * one after another, never at once; main posts results back to the UI thread.
     */
    private abstract static class CacheBase extends DetailScreen {
        final ExecutorService io = Executors.newSingleThreadExecutor();
        final Handler main = new Handler(Looper.getMainLooper());

        /**
         * Runs inspect or clear off the UI thread and renders the outcome. Each call takes a new
         * generation number, and a result is shown only if that number is still current and the
         * page is added. For example, check(false) taking generation 4 followed by check(true)
         * taking 5 means the inspect result for 4 is dropped. requesting stays true until a
         * current result or error arrives.
         */
        void check(boolean clear) {
            int current = ++generation;
            state.setText(clear ? "正在清理临时文件…" : "正在核对本机缓存…");
            requesting = true;
            // The cache directory is resolved here on the UI thread, and only the File is handed
            // to the worker.
            File dir = getActivity().getCacheDir();
            io.execute(() -> {
                try {
                    TemporaryCache.Result result = clear
                            ? new TemporaryCache(dir).clear()
                            : new TemporaryCache(dir).inspect();
                    main.post(() -> {
                        if (isAdded() && current == generation) {
                            requesting = false;
                            clear();
                            state.setText("");
                            render(result, clear);
                        }
                    });
                } catch (Exception exception) {
                    main.post(() -> {
                        if (isAdded() && current == generation) {
                            requesting = false;
                            state.setText("暂不能核对临时文件，请稍后重试。");
                        }
                    });
                }
            });
        }

        /**
         * Renders the freed totals after a clear and the current totals after an inspection. The
         * extra controls depend on the concrete page. Cache links to the confirmation page.
         * ClearCache offers confirm only before clearing, plus a back button whose label changes
         * after clearing.
         */
        void render(TemporaryCache.Result result, boolean cleared) {
            LinearLayout card = card();
            long size = cleared ? result.deletedBytes : result.bytes;
            fact(card, cleared ? "已清理" : "临时缓存", size(size));
            fact(card, cleared ? "已删除临时文件" : "临时文件数",
                    Long.toString(cleared ? result.deletedFiles : result.files));
            // Warns when the scan did not finish or any file could not be handled.
            if (!result.complete || result.failures > 0) {
                hint("部分临时文件未能处理，请稍后重新核对。");
            }
            hint("聊天记录、待发送消息、反馈草稿与附件、登录信息都保留。");
            if (!cleared && this instanceof Cache) {
                nav(content, "核对可清理项", null, "cache-confirm", new Bundle());
            }
            if (!cleared && this instanceof ClearCache) {
                // Taps are ignored while a run is in progress, and clearing is refused while a
                // real-time call is active.
                ui.add(content, ui.button("确认清理缓存", true, () -> {
                    if (requesting) return;
                    if (host().runtime().rtc.active()) {
                        state.setText("请先结束当前实时通话，再清理临时文件。");
                        return;
                    }
                    check(true);
                }), 48);
            }
            if (this instanceof ClearCache) {
                ui.gap(content, 12);
                ui.add(content, ui.button(cleared ? "返回缓存管理" : "取消", false,
                        () -> getFragmentManager().popBackStack()), 48);
            }
        }

        /**
         * Formats in binary units with one decimal, using Locale.ROOT so the decimal separator
         * does not vary: 500 gives "500 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB".
         */
        static String size(long bytes) {
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) {
                return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
            }
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
        }

        /**
         * shutdownNow interrupts a running task and drops queued ones; any result still posted is
         * filtered by the isAdded and generation checks.
         */
        @Override public void onDestroy() {
            io.shutdownNow();
            super.onDestroy();
        }

        /**
         * Bumping the generation makes results from runs started before the view was destroyed
         * fail the generation check, so they never touch a discarded view.
         */
        @Override public void onDestroyView() {
            generation++;
            super.onDestroyView();
        }
    }

    /**
     * A single fixed language row marked as selected; it offers no choice.
     */
    public static final class Language extends DetailScreen {
        @Override protected String title() { return "语言设置"; }

        @Override protected void load() {
            state.setText("");
            clear();
            LinearLayout zh = card();
            LinearLayout row = ui.row();
            LinearLayout copy = ui.col();
            ui.add(copy, ui.text("简体中文", 16, Ui.INK, false), -2);
            ui.add(copy, ui.text("当前语言", 12, Ui.MUTED, false), -2);
            // Zero width with weight 1 lets the text column take all the space left of the
            // fixed-size check icon.
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            TextView check = ui.icon("checkmarkempty", 22, Ui.ACCENT);
            check.setContentDescription("简体中文已选择");
            row.addView(check, new LinearLayout.LayoutParams(ui.d(40), ui.d(48)));
            ui.add(zh, row, 64);
        }
    }

    public static final class About extends DetailScreen {
        @Override protected String title() { return "关于热爱"; }

        @Override protected void load() {
            state.setText("");
            clear();
            LinearLayout brand = card();
            android.widget.ImageView icon = new android.widget.ImageView(getActivity());
            icon.setImageDrawable(getActivity().getApplicationInfo().loadIcon(
                    getActivity().getPackageManager()));
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(ui.d(64), ui.d(64));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            brand.addView(icon, iconParams);
            ui.gap(brand, 16);
            TextView name = ui.text("热爱", 24, Ui.INK, true);
            name.setGravity(Gravity.CENTER);
            ui.add(brand, name, -2);
            fact(brand, "版本", BuildConfig.VERSION_NAME);
            fact(brand, "版本号", Integer.toString(BuildConfig.VERSION_CODE));
            // Install type and package id are shown only when nativeStyle() is false. The flavor
            // maps to three labels: experience, preview, and any other flavor as the release
            // label.
            if (!nativeStyle()) {
                fact(brand, "安装类型", BuildConfig.FLAVOR.equals("experience")
                        ? "独立体验版（非正式）"
                        : BuildConfig.FLAVOR.equals("preview") ? "独立体验版" : "正式版");
                fact(brand, "包名", BuildConfig.APPLICATION_ID);
            }
            LinearLayout legal = card();
            nav(legal, "隐私与权限", null, "privacy-settings", new Bundle());
            ui.line(legal);
            nav(legal, "用户协议", null, "terms", new Bundle());
            ui.line(legal);
            nav(legal, "隐私政策", null, "privacy", new Bundle());
        }
    }

    /**
     * Shows the terms or privacy text chosen by the legal_kind argument that create() stores.
     */
    public static final class Legal extends DetailScreen {
        /**
         * Any kind other than terms, including a missing one, gets the privacy policy title.
         */
        @Override protected String title() {
            return scope().getString("legal_kind", "").equals("terms")
                    ? "用户协议" : "隐私政策";
        }

        @Override protected void load() {
            state.setText("");
            clear();
            String kind = scope().getString("legal_kind", "");
            // Unknown kinds stop here with an error, before any asset is opened.
            if (!Arrays.asList("terms", "privacy").contains(kind)) {
                state.setText("协议类型无效");
                return;
            }
            // legal.json must hold an array of paragraph strings under each kind; each entry
            // becomes a selectable text view followed by an 18-unit gap. Any read, size or JSON
            // error lands in the catch below with one message.
            try (InputStream stream = getActivity().getAssets().open("legal.json")) {
                JSONObject all = new JSONObject(new String(
                        readOriginal(stream), StandardCharsets.UTF_8));
                JSONArray body = all.getJSONArray(kind);
                for (int i = 0; i < body.length(); i++) {
                    TextView text = ui.text(body.getString(i), 15,
                            Ui.INK, false);
                    text.setTextIsSelectable(true);
                    ui.add(content, text, -2);
                    ui.gap(content, 18);
                }
                // The privacy page appends a second plain-text asset after the JSON paragraphs,
                // read through the same size cap.
                if (kind.equals("privacy")) {
                    try (InputStream sdk = getActivity().getAssets()
                            .open("native-privacy-v31.txt")) {
                        TextView sdkText = ui.text(new String(readOriginal(sdk),
                                StandardCharsets.UTF_8), 15, Ui.INK, false);
                        sdkText.setTextIsSelectable(true);
                        ui.add(content, sdkText, -2);
                    }
                }
            } catch (Exception exception) {
                state.setText("协议原文暂不能读取，请稍后重试");
            }
        }
    }

    // Reads the whole stream, refusing sources larger than 1 MiB.
    private static byte[] readOriginal(InputStream input)
            throws java.io.IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int value;
        while ((value = input.read(buffer)) != -1) {
            // The cap is checked before each write, so a source of exactly 1048576 bytes is
            // accepted. If 1046528 bytes are already held and 4096 more arrive, the total of
            // 1050624 exceeds the cap and reading stops with an exception.
            if (output.size() + value > 1024 * 1024) {
                throw new java.io.IOException("Legal source too large");
            }
            output.write(buffer, 0, value);
        }
        return output.toByteArray();
    }

    /**
     * Opens system settings for this app. On API 26 and up with notification set to true, it opens
     * the app notification page identified by package name; otherwise it opens the app details
     * page through a package: URI. A null activity means the fragment is detached, so nothing
     * happens. If no activity can handle the intent, a dialog tells the user to find the app in
     * the phone's settings instead.
     */
    private static void system(Fragment fragment, boolean notification) {
        android.content.Context context = fragment.getActivity();
        if (context == null) return;
        Intent intent;
        if (notification && Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            new AlertDialog.Builder(context)
                    .setMessage("系统设置暂不能打开，请在手机设置中找到热爱。")
                    .setPositiveButton("知道了", null).show();
        }
    }
}
