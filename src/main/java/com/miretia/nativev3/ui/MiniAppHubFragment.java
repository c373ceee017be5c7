/*
 * Shows the mini app hub list and two nested per-app pages, details and permissions, all tied to
 * the account session captured when their view is created. Each page stores a SessionManager
 * capture as owner and acts only while it is resumed, attached and that capture is still current.
 * A generation counter is bumped on pause, view teardown and account change, so late load or
 * launch callbacks compare their saved token and drop themselves. The hub loads the catalog
 * through LightAppRuntime.load, repaints the list, and launches apps through LightAppRuntime.open
 * with a cancel check and a completion callback. AppPage resolves the app id from the cached
 * catalog, or loads it, before calling the subclass render.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.miniapp.LightApp;
import com.miretia.nativev3.miniapp.LightAppCatalog;
import com.miretia.nativev3.miniapp.LightAppRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MiniAppHubFragment extends Fragment implements SessionManager.Listener {
    private MainActivity host;
    private LightAppRuntime apps;
    private MiniAppUi.HubView hub;
    private LightAppCatalog catalog;
    private SessionManager.Capture owner;
    /**
     * Scroll state kept from onPause or a restored Bundle; the next paint uses it once and then
     * clears it, so later repaints keep the live scroll.
     */
    private Parcelable position;
    private String search = "";
    /**
     * Id of the app whose launch is pending; empty means none, and openApp refuses a second launch
     * while it is set.
     */
    private String opening = "";
    private AlertDialog dialog;
    private boolean active;
    /**
     * elapsedRealtime when the last load started; onResume reloads once this is more than 15000 ms
     * old.
     */
    private long lastLoad;
    /**
     * Raised by each load and by pause, view teardown and account change; a callback holding an
     * older value is ignored.
     */
    private int generation;

    public static MiniAppHubFragment create() { return new MiniAppHubFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        // Every later current() check compares against this capture, so after an account switch
        // the fragment stops acting.
        host = (MainActivity) getActivity(); apps = LightAppRuntime.get(host); owner = host.runtime().sessions.capture();
        host.runtime().sessions.addListener(this);
        // Keys match those written in onSaveInstanceState.
        if (saved != null) { position = saved.getParcelable("list_position"); search = saved.getString("search", ""); }
        hub = new MiniAppUi.HubView(host, new MiniAppUi.HubListener() {
            @Override public void back() { if(isAdded()) getFragmentManager().popBackStack(); }
            @Override public void open(MiniAppUi.Item item) { openApp(item.id); }
            @Override public void details(MiniAppUi.Item item) { if(current()) host.show(Details.create(item.id), true); }
            @Override public void refresh() { load(); }
        });
        // A null cached catalog is painted as loading; the load itself is started by onResume.
        catalog = apps.catalog(); hub.search(search); paint(catalog, catalog == null, "");
        return hub;
    }

    /**
     * True only while resumed, attached and the captured account is still the current session.
     */
    private boolean current() {
        return active && isAdded() && owner != null && host.runtime().sessions.current(owner);
    }

    @Override
    public void onResume() {
        // Clears the pending-launch marker so taps work again; the old launch's cancel check
        // already fails because onPause raised generation.
        super.onResume(); active = true; opening = ""; if(!current()) return; catalog = apps.catalog();
        paint(catalog, catalog == null, "");
        // For example, resuming 20000 ms after the last load gives 20000 > 15000 and reloads;
        // after 10000 ms it reloads only if no catalog is cached.
        if(catalog == null || SystemClock.elapsedRealtime() - lastLoad > 15000) load();
    }

    private void load() {
        if(!current()) return;
        // If another load starts or the page pauses, generation moves past loadId and this result
        // is discarded.
        lastLoad = SystemClock.elapsedRealtime(); final int loadId = ++generation;
        paint(catalog, true, "");
        apps.load((next, message) -> {
            if(!current() || loadId != generation) return;
            catalog = next;
            paint(catalog, false, message);
        });
    }

    private void paint(LightAppCatalog source, boolean loading, String notice) {
        if(hub == null) return;
        // A saved position wins over the current scroll, and is cleared so it is applied only
        // once.
        Parcelable kept = position; if(kept == null) kept = hub.savePosition(); position = null;
        List<MiniAppUi.Item> next = new ArrayList<>();
        if(source != null) for(LightApp app : source.apps) next.add(item(app));
        // Recents are listed only while the captured account is current; otherwise an empty list
        // is passed.
        hub.setData(next, owner != null && host.runtime().sessions.current(owner) ? apps.recents() : Collections.emptyList(),
                loading, notice);
        // setData replaces the rows, so the opening marker and scroll are applied again
        // afterwards.
        hub.setOpeningId(opening); hub.restorePosition(kept);
    }

    private void openApp(String id) {
        if(!current() || !opening.isEmpty()) return;
        LightAppCatalog source = catalog; LightApp app = source == null ? null : source.find(id);
        // An id missing from the cached catalog triggers a reload instead of a launch.
        if(app == null) { load(); return; }
        // Unsupported apps go to the details page, whose text explains why.
        if(!supported(app)) { host.show(Details.create(id), true); return; }
        opening = id; hub.setOpeningId(id);
        final SessionManager.Capture accountAtLaunch = owner; final int token = generation;
        // The launch continues only while the page is current, no pause or load has moved
        // generation, and this id is still the one opening.
        apps.open(host, app, () -> current() && token == generation && id.equals(opening),
                message -> {
                    // Results arriving after an account switch are dropped; with the same account
                    // the marker is cleared even while paused.
                    if(host == null || !host.runtime().sessions.current(accountAtLaunch)) return;
                    opening = ""; if(hub != null) hub.setOpeningId("");
                    // A retry dialog appears only for a non-empty message while the page is
                    // current.
                    if(current() && message != null && !message.isEmpty()) {
                        dialog = new AlertDialog.Builder(host)
                                .setTitle("暂时无法打开").setMessage(message)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("重试", (value, choice) -> openApp(id)).create();
                        dialog.show();
                        PageTheme.dialog(dialog);
                    }
                });
    }

    @Override
    public void onPause() {
        if(hub != null) { position = hub.savePosition(); search = hub.search(); }
        // Raising generation makes pending load and launch callbacks fail their token checks.
        active = false; generation++; if(dialog != null) dialog.dismiss(); dialog = null; super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        // Once onDestroyView has nulled hub, the values saved by onPause are written instead.
        super.onSaveInstanceState(saved); if(hub != null) { position = hub.savePosition(); search = hub.search(); }
        saved.putParcelable("list_position", position); saved.putString("search", search);
    }

    @Override
    public void onDestroyView() {
        active = false; generation++;
        if(host != null) host.runtime().sessions.removeListener(this);
        hub = null; super.onDestroyView();
    }

    @Override
    public void changed() {
        // Acts only when the captured account is no longer current.
        if(host == null || owner == null || host.runtime().sessions.current(owner)) return;
        // Drops every piece of account-bound state so nothing from the old account is shown or
        // launched.
        generation++; catalog = null; opening = ""; position = null; search = "";
        if(hub != null) hub.setData(Collections.emptyList(), Collections.emptyList(), false, "账号已切换，请重新进入轻应用");
    }

    /**
     * All three must hold: minHostApi at most 2, Android O or newer, and arm64-v8a among the
     * device ABIs; minHostApi 3 fails on any device.
     */
    static boolean supported(LightApp app) {
        return app.minHostApi <= 2
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }

    /**
     * For unsupported apps a reason is appended to the description, separated by a blank line only
     * when the description is non-empty; with an empty description and minHostApi 3 the text is
     * just the update notice.
     */
    static MiniAppUi.Item item(LightApp app) {
        boolean ready = supported(app);
        String text = app.description;
        if(!ready) {
            // minHostApi above 2 selects the update-required note, otherwise the
            // device-unsupported note.
            text += (text.isEmpty() ? "" : "\n\n")
                    + (app.minHostApi > 2 ? "此轻应用需要更新热爱后打开。" : "此设备暂不支持当前轻应用运行时。");
        }
        return new MiniAppUi.Item(app.id, app.name, app.summary, app.versionName,
                app.json.optString("publisher", ""), text, app.icon, ready);
    }

    /**
     * Keys are sorted on a copy so rows keep a stable order; unknown keys show the raw key with no
     * detail, and each status comes from runtime.granted.
     */
    static List<MiniAppUi.Permission> permissions(LightApp app, LightAppRuntime runtime) {
        List<String> keys = new ArrayList<>(app.permissions); Collections.sort(keys);
        List<MiniAppUi.Permission> result = new ArrayList<>();
        for(String key : keys) {
            String label; String detail;
            switch(key) {
                case "storage": label = "本地存储"; detail = "在本机保存此轻应用的设置"; break;
                case "calendar": label = "日期与农历"; detail = "查询日期、农历和节气"; break;
                // The fixed sentence is followed by each request origin on its own line.
                case "network": label = "联网请求"; detail =
                        "仅连接已批准的 HTTPS 服务，不共享热爱账号凭据\n" + String.join("\n", app.requestOrigins); break;
                case "audio.woodfish": label = "木鱼音效"; detail = "播放木鱼敲击声"; break;
                case "audio.meditation": label = "冥想音频"; detail = "播放冥想音乐"; break;
                case "media.films": label = "影视内容"; detail = "读取影视目录并播放选择的影片"; break;
                case "media.tv": label = "电视节目"; detail = "读取电视目录并播放选择的节目"; break;
                default: label = key; detail = "";
            }
            boolean granted = runtime.granted(app, key);
            result.add(new MiniAppUi.Permission(key, label, detail,
                    granted ? "已允许" : "已关闭", granted, true));
        }
        return result;
    }

    /**
     * Base for per-app pages: the app id comes from the fragment arguments, and content is swapped
     * into a single frame.
     */
    public static abstract class AppPage extends Fragment implements SessionManager.Listener {
        MainActivity host; LightAppRuntime apps; String id; LightApp selected; SessionManager.Capture owner;
        int generation; FrameLayout frame; boolean active;
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
            host = (MainActivity) getActivity(); apps = LightAppRuntime.get(host); owner = host.runtime().sessions.capture();
            id = getArguments() == null ? "" : getArguments().getString("id", ""); frame = new FrameLayout(host); frame.setBackgroundColor(0xFF111111);
            host.runtime().sessions.addListener(this);
            return frame;
        }
        boolean current() {
            return active && isAdded() && owner != null && host.runtime().sessions.current(owner);
        }
        @Override public void onResume() { super.onResume(); active = true; resolve(); }
        /**
         * Uses the cached catalog first; on a miss it shows a loading message, loads with a token
         * guard, and shows a retryable error, with a default message when none is given, if the
         * app is still missing.
         */
        void resolve() {
            if(!current()) return;
            LightAppCatalog source = apps.catalog(); selected = source == null ? null : source.find(id);
            if(selected != null) { render(); return; }
            showError("正在加载", false);
            final int token = ++generation;
            apps.load((next, message) -> {
                if(!current() || token != generation) return;
                selected = next == null ? null : next.find(id);
                if(selected != null) render();
                else showError(message == null || message.isEmpty() ? "此轻应用暂时不可用" : message, true);
            });
        }
        abstract void render();
        /**
         * Replaces all content, filling the frame in both directions (-1).
         */
        void replace(View view) { frame.removeAllViews(); frame.addView(view, new FrameLayout.LayoutParams(-1, -1)); }
        void showError(String message, boolean retry) {
            Ui ui = new Ui(host); LinearLayout root = ui.col();
            ui.add(root, ui.pageHeader("小程序", () -> getFragmentManager().popBackStack()), 52);
            // Retryable errors use MiniAppUi.error wired back to resolve; others are centred grey
            // text.
            View body = retry ? MiniAppUi.error(host, message, this::resolve) : ui.text(message, 15, 0xFF909090, false);
            if(!retry) ((TextView)body).setGravity(Gravity.CENTER);
            // Height 0 with weight 1 fills the space below the 52-unit header.
            root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            replace(root);
        }
        /**
         * Raising generation invalidates a pending load in resolve.
         */
        @Override public void onPause() { active = false; generation++; super.onPause(); }
        @Override public void onDestroyView() {
            active = false; generation++; if(host != null) host.runtime().sessions.removeListener(this); frame = null; super.onDestroyView();
        }
        @Override public void changed() {
            if(host == null || owner == null || host.runtime().sessions.current(owner)) return;
            generation++; selected = null;
            if(frame != null) showError("账号已切换，请重新进入轻应用", false);
        }
    }

    public static final class Details extends AppPage {
        private AlertDialog dialog;
        /**
         * True while a launch is pending; render resets it.
         */
        private boolean opening;
        public static Details create(String id) {
            Details page = new Details(); Bundle args = new Bundle(); args.putString("id", id);
            page.setArguments(args); return page;
        }
        @Override void render() {
            opening = false;
            replace(MiniAppUi.details(host, item(selected), permissions(selected, apps), new MiniAppUi.DetailsListener() {
                @Override public void back() { getFragmentManager().popBackStack(); }
                @Override public void open(MiniAppUi.Item app) { launch(); }
                @Override public void permissions(MiniAppUi.Item app) {
                    if(current()) host.show(Permissions.create(id), true);
                }
            }));
        }
        private void launch() {
            if(!current() || opening || selected == null || !supported(selected)) return;
            // Every Button in the page is disabled until the launch callback runs.
            opening = true; setButtons(frame, false);
            final SessionManager.Capture accountAtLaunch = owner; final int token = generation;
            apps.open(host, selected, () -> current() && token == generation && opening,
                    message -> {
                        if(host == null || !host.runtime().sessions.current(accountAtLaunch)) return;
                        // render rebuilds the page, replacing the disabled buttons.
                        opening = false; if(!current()) return; render();
                        if(message != null && !message.isEmpty()) {
                            dialog = new AlertDialog.Builder(host).setTitle("暂时无法打开")
                                .setMessage(message).setNegativeButton("取消", null)
                                .setPositiveButton("重试", (value, choice) -> launch()).create();
                            dialog.show();
                            PageTheme.dialog(dialog);
                        }
                    });
        }
        @Override public void onPause() { if(dialog != null) dialog.dismiss(); dialog = null; super.onPause(); }
        /**
         * Walks the view tree recursively, setting enabled on each Button.
         */
        private void setButtons(View view, boolean enabled) {
            if(view instanceof Button) view.setEnabled(enabled);
            if(view instanceof ViewGroup) {
                for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) setButtons(((ViewGroup)view).getChildAt(i), enabled);
            }
        }
    }

    public static final class Permissions extends AppPage {
        private AlertDialog dialog;
        public static Permissions create(String id) {
            Permissions page = new Permissions(); Bundle args = new Bundle(); args.putString("id", id);
            page.setArguments(args); return page;
        }

        @Override void render() {
            replace(MiniAppUi.permissions(host, selected.name, permissions(selected, apps),
                    new MiniAppUi.PermissionListener() {
                        @Override public void back() { getFragmentManager().popBackStack(); }
                        @Override public void select(MiniAppUi.Permission permission) { choose(permission); }
                    }));
        }

        /**
         * The single-choice dialog preselects index 0 (allow) when granted, else 1; a pick stores
         * choice == 0 as the grant, then re-renders so the status label updates.
         */
        private void choose(MiniAppUi.Permission permission) {
            if(!current() || selected == null) return;
            dialog = new AlertDialog.Builder(host).setTitle(permission.name)
                    .setSingleChoiceItems(new String[] {"允许", "关闭"},
                            apps.granted(selected, permission.key) ? 0 : 1,
                            (value, choice) -> {
                                // Checked again because the account or page state may change while
                                // the dialog is open.
                                if(!current() || selected == null) return;
                                apps.permission(selected, permission.key, choice == 0);
                                value.dismiss(); render(); })
                    .setNegativeButton("取消", null).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        @Override public void onPause() { if(dialog != null) dialog.dismiss(); dialog = null; super.onPause(); }
    }
}
