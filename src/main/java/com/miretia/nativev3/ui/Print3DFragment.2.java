package com.miretia.nativev3.ui;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.miretia.nativev3.printing.MeshPreview;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintStudioCatalog;
import com.miretia.nativev3.session.SessionManager;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
    private PrintClient api;
    private SessionManager.Capture owner;
    private Ui u;
    private MainActivity h;
    private String page;
    private String id;
    private LinearLayout body;
    private LinearLayout footer;
    private TextView heading;
    private ScrollView scroll;
    private JSONObject pending;
    private Button readRetry;
    private Button recoveryAction;
    private JSONObject project = new JSONObject();
    private JSONArray works;
    private JSONArray devices = new JSONArray();
    private JSONObject library = new JSONObject();
    private int libraryOffset;
    private String libraryQuery = "";
    private String libraryCategory = "";
    private boolean searchedModels;
    private JSONObject currentDevice = new JSONObject();
    private ImageView liveCamera;
    private MeshPreview liveMesh;
    private TextView dimensionsSummary;
    private boolean busy;
    private boolean reading;
    private boolean devicesLoaded;
    private int readVersion;
    private String renderedPage = "";
    private String renderedId = "";

    private void load() {
        // Pages in the list below are drawn from local data. Home needs a network read only while
        // a search is active.
        if (!current() || busy) return;
        String myPage = page;
        String myId = id;
        if ("help".equals(page) || "create".equals(page) || "settings".equals(page)
                || "printer_brands".equals(page) || "printer_guide".equals(page) || "lan_api".equals(page)
                || "mine".equals(page) || "favorites".equals(page) || "local_model".equals(page)
                || ("home".equals(page) && !searchedModels)) return;
        // Bumping the counter makes any earlier in-flight read fail completeRead, so a slow older
        // reply can't overwrite newer state.
        int version = ++readVersion;
        reading = true;
        readRetry.setVisibility(View.GONE);
        if ("device".equals(page) || "devices".equals(page)) {
            api.call("devices", new JSONObject(), (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r == null) { readFailed(e); return; }
                JSONArray next = r.optJSONArray("items");
                devices = next == null ? new JSONArray() : next;
                devicesLoaded = true;
                if ("devices".equals(page)) { render(); return; }
                for (int index = 0; index < devices.length(); index++) {
                    JSONObject device = devices.optJSONObject(index);
                    if (device != null && id.equals(device.optString("id"))) {
                        currentDevice = device;
                        // When the live view is already drawn, it is updated in place rather than
                        // rebuilt.
                        if (liveCamera != null) updateDeviceLive();
                        else render();
                        return;
                    }
                }
                // The bound device is missing from the list. Clearing the camera reference makes
                // the next render draw the page from scratch.
                currentDevice = new JSONObject();
                liveCamera = null;
                render();
                say("连接端未报告这台设备。请检查绑定状态。");
            });
            return;
        }
        if ("library".equals(page) || "catalog_item".equals(page) || "home".equals(page)) {
            JSONObject params = "catalog_item".equals(page)
                    ? PrintClient.obj("id", id)
                    : PrintClient.obj("query", libraryQuery, "category", libraryCategory, "offset", libraryOffset);
            api.call("library", params, (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r != null) { library = r; render(); }
                else readFailed(e);
            });
            return;
        }
        if (id.isEmpty()) {
            api.call("list", new JSONObject(), (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r != null) {
                    JSONArray next = r.optJSONArray("items");
                    if (next == null) next = new JSONArray();
                    // Re-rendering only when the list's JSON text differs keeps the views and
                    // scroll position stable across repeated polls.
                    if (works == null || !works.toString().equals(next.toString())) {
                        works = next;
                        render();
                    }
                } else readFailed(e);
            });
            return;
        }
        api.call("project", PrintClient.obj("id", id), (r, e) -> {
            if (!completeRead(version, myPage, myId)) return;
            JSONObject next = r == null ? null : r.optJSONObject("project");
            // A reply for another project, or one without a project, is treated as a failure. An
            // empty error gets a default message.
            if (next == null || !id.equals(next.optString("id"))) {
                readFailed(e == null || e.isEmpty() ? "作品暂时无法读取，请重试。" : e);
                return;
            }
            // The status page re-renders on every read even when the project is unchanged.
            if (!next.toString().equals(project.toString()) || "status".equals(page)) { project = next; render(); }
            if ("model".equals(page) && "design_queued".equals(stage())) refreshWorkerState();
        });
    }

    /**
     * A response counts only if it is from the latest request and the fragment is still current.
     * Only then is the reading flag cleared. It is still dropped if the user moved to another page
     * or id, or an action is busy or pending.
     */
    private boolean completeRead(int version, String myPage, String myId) {
        if (version != readVersion || !current()) return false;
        reading = false;
        if (!page.equals(myPage) || !id.equals(myId) || busy || pending != null) return false;
        say("");
        return true;
    }

    private void render() {
        if (!current()) return;
        // Scroll position is kept only when the same page and id are redrawn. Any other navigation
        // starts at the top.
        boolean samePage = page.equals(renderedPage) && id.equals(renderedId);
        int y = samePage ? scroll.getScrollY() : 0;
        String drawnPage = renderedPage = page;
        String drawnId = renderedId = id;
        // The mesh view is paused before its parent views are discarded, since nothing else holds
        // it after this.
        if (liveMesh != null) { liveMesh.onPause(); liveMesh = null; }
        body.removeAllViews();
        footer.removeAllViews();
        // These point into views that are about to be removed. The draw methods set them again if
        // their page uses them.
        recoveryAction = null;
        dimensionsSummary = null;
        heading.setText(pageTitle());
        drawCurrentPage();
        if ("home".equals(page) || "devices".equals(page) || "mine".equals(page)) drawStudioTabs();
        // The restore is posted because the new views are not laid out yet. It is skipped if
        // another render changed the page or id meanwhile.
        if (y > 0) scroll.post(() -> { if (current() && page.equals(drawnPage) && id.equals(drawnId)) scroll.scrollTo(0, y); });
        else scroll.scrollTo(0, 0);
    }

    private void drawCurrentPage() {
        switch (page) {
            case "help": drawHelp(); return;
            case "create": drawCreate(); return;
            case "devices": drawDevices(); return;
            case "printer_brands": drawPrinterBrands(); return;
            case "printer_guide": drawPrinterGuide(); return;
            case "lan_api": drawLanApiGuide(); return;
            case "settings": drawPrinterSettings(); return;
            case "device": drawDeviceLive(); return;
            case "mine": drawStudioMine(); return;
            case "local_model": drawLocalModel(); return;
            case "favorites": drawFavorites(); return;
            case "library":
            case "catalog_item": drawLibrary(); return;
            case "history": drawWorks(false); return;
            case "home": drawHome(); return;
        }
        // Project pages need a loaded project whose id is set. Until then only a placeholder panel
        // is shown.
        if (project.optString("id").isEmpty()) {
            panelText(panel(body), "作品详情", "读取设计、生产文件和打印进度。");
            return;
        }
        if ("model".equals(page)) { drawModel(); return; }
        text(project.optString("title"), 23, true);
        if ("viewer".equals(page)) { drawViewer(); return; }
        if ("status".equals(page)) { drawStatus(); return; }
        // The prepare page shows the toolpath image when one exists. Otherwise it uses the
        // document's preview asset, falling back to the project preview.
        String preview = "prepare".equals(page) && !asset("toolpath").isEmpty()
                ? asset("toolpath") : doc().optString("preview_asset", asset("preview"));
        image(preview, 220);
        if ("publish".equals(page)) drawPublish(); else drawPrepare();
    }

    private void drawStudioTabs() {
        LinearLayout tabs = u.row();
        String[] labels = {"模型", "设备", "我的"};
        String[] pages = {"home", "devices", "mine"};
        for (int i = 0; i < pages.length; i++) {
            String target = pages[i];
            boolean active = target.equals(page);
            TextView tab = u.link(labels[i], () -> {
                if (!current() || busy || pending != null || target.equals(page)) return;
                // Bumping readVersion drops any read still running for the old tab, and the id is
                // cleared because tabs are list pages.
                readVersion++; reading = false; page = target; id = ""; say("");
                render(); load();
            });
            tab.setTextColor(PageTheme.ink(active ? 0xffff6a00 : 0xff909090));
            if (active) tab.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tab.setSelected(active);
            tab.setContentDescription(labels[i] + (active ? "，当前页面" : ""));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, u.d(54.0F), 1.0F));
        }
        u.add(footer, tabs, 54);
    }

    private void drawHome() {
        LinearLayout top = u.row();
        top.addView(u.text("模型库", 30, 0xffd6d6d6, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        Button imported = u.button("导入文件", false, this::pickLocalModel);
        top.addView(imported, new LinearLayout.LayoutParams(u.d(95.0F), u.d(48.0F)));
        u.add(body, top, LinearLayout.LayoutParams.WRAP_CONTENT);
        hint("免费下载模型，回到设备页查看打印进度。");
        EditText editor = u.field("搜模型，例如手机支架", false, false);
        editor.setText(libraryQuery);
        editor.setSingleLine(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout search = u.row();
        search.addView(editor, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        search.addView(u.button("搜索", false, () -> searchModels(editor.getText().toString())),
                new LinearLayout.LayoutParams(u.d(76.0F), u.d(48.0F)));
        u.add(body, search, 50);
        editor.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            searchModels(editor.getText().toString());
            return true;
        });
        LinearLayout categories = u.row();
        for (String category : PrintStudioCatalog.CATEGORIES) {
            // The recommended chip maps to the empty category.
            String value = "推荐".equals(category) ? "" : category;
            Button chip = u.button(category, !searchedModels && value.equals(libraryCategory), () -> {
                if (!current() || busy) return;
                // Picking a category leaves search mode and draws from the built-in catalog, so no
                // load() is needed.
                readVersion++; reading = false; searchedModels = false;
                libraryQuery = ""; libraryCategory = value; libraryOffset = 0;
                say(""); readRetry.setVisibility(View.GONE); render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, u.d(44.0F), 1.0F);
            params.setMargins(u.d(2.0F), 0, u.d(2.0F), 0);
            categories.addView(chip, params);
        }
        u.gap(body, 9);
        u.add(body, categories, 44);
        u.gap(body, 15);
        text(searchedModels ? "搜索结果" : "免费精选", 19, true);
        JSONArray items = searchedModels ? library.optJSONArray("items")
                : PrintStudioCatalog.items(libraryCategory, "");
        // A first-page search with no results falls back to matching the query against the
        // built-in catalog.
        if (searchedModels && items != null && items.length() == 0 && libraryOffset == 0) {
            items = PrintStudioCatalog.items("", libraryQuery);
        }
        drawModelGrid(items);
        if (searchedModels) libraryPagination();
        row("浏览全部模型", "查看完整目录和更多分类", () -> go("library", ""));
        row("第一次打印", "从选模型到连接设备和取下成品", () -> go("help", ""));
    }

    private void searchModels(String value) {
        if (!current() || busy || pending != null) return;
        // A blank query leaves search mode, so load() returns without a request and home shows the
        // built-in catalog.
        libraryQuery = value.trim(); libraryCategory = ""; searchedModels = !libraryQuery.isEmpty();
        libraryOffset = 0; library = new JSONObject(); render(); load();
    }

    private void drawStudioMine() {
        text("我的工作台", 28, true);
        hint("查看创作、收藏和打印记录。");
        row("打印队列和历史", "查看非终态任务及已完成作品", () -> go("history", ""));
        row("已收藏", "随时找回喜欢的免费模型", () -> go("favorites", ""));
        row("描述想法，开始创作", "输入需求和尺寸，可选参考图", () -> go("create", ""));
        row("创作与任务", "查看生成、切片与打印进度", () -> go("history", ""));
        row("导入 STL / 3MF", "从手机文件选择已有模型", this::pickLocalModel);
        row("第一次打印", "从设备连接到完成第一件作品", () -> go("help", ""));
        row("局域网连接帮助", "按机型查找板载设置和凭证", () -> go("printer_brands", ""));
    }

    private void pickLocalModel() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // The picked document comes back through the activity result under request code 8105.
            startActivityForResult(intent, 8105);
        } catch (ActivityNotFoundException e) {
            say("找不到系统文件选择器。");
        }
    }

    /**
     * Returns an empty string when the provider gives no name or the query throws. The caller then
     * treats the file as unusable.
     */
    private String localModelName(Uri uri) {
        try (Cursor cursor = h.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null) return value;
            }
        } catch (RuntimeException ignored) {}
        return "";
    }

    private void drawLocalModel() {
        Uri uri = Uri.parse(id);
        // Only content URIs from the system picker are accepted. Anything else asks the user to
        // pick again.
        if (!"content".equals(uri.getScheme())) {
            say("请从系统文件重新选择模型。");
            return;
        }
        String name = localModelName(uri);
        String lower = name.toLowerCase(Locale.ROOT);
        // The type is judged from the display name's extension, compared with the root locale so
        // case folding doesn't depend on the device language.
        if (!lower.endsWith(".stl") && !lower.endsWith(".3mf")) {
            panelText(panel(body), "没有读取到可用模型", "请选择 STL 或 3MF 文件。");
            button("重新选择", true, this::pickLocalModel);
            return;
        }
        String mime = lower.endsWith(".stl") ? "model/stl" : "model/3mf";
        text(name, 24, true);
        panelText(panel(body), "本地模型已选中", "交给已安装的切片软件，按机型配置后再打印。");
        button("用切片软件打开", true, () -> {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the read grant through the chooser to the app the user picks.
            view.setClipData(ClipData.newRawUri("3D model", uri));
            try {
                startActivity(Intent.createChooser(view, "选择切片软件"));
            } catch (ActivityNotFoundException e) {
                say("手机没有可打开此模型的切片软件。可从电脑切片后再打印。");
            }
        });
    }

    private SharedPreferences modelFavorites() {
        return h.getSharedPreferences("native_v3_print_model_favorites", Context.MODE_PRIVATE);
    }

    private Set<String> favoriteIds() {
        // The set from getStringSet must not be modified, so a copy is edited. Favorites are
        // stored per signed-in uid.
        return new LinkedHashSet<>(modelFavorites().getStringSet(owner.stamp.uid, Collections.emptySet()));
    }

    private void toggleFavorite(String value) {
        // Ids the catalog rejects are ignored without a message.
        if (!PrintStudioCatalog.validModelId(value)) return;
        Set<String> ids = favoriteIds();
        // add() returns false when the id is already present, which turns this into a toggle.
        boolean added = ids.add(value);
        if (!added) ids.remove(value);
        modelFavorites().edit().putStringSet(owner.stamp.uid, ids).apply();
        render();
        say(added ? "已加入收藏" : "已取消收藏");
    }

}
