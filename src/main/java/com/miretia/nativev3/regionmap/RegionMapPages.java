/*
 * Builds a route-gated fragment that shows a China province map, a four-level region picker and
 * the public seat records for the chosen region. load builds the region catalog once on a
 * background thread, then draw rebuilds the page and fetch pages public seats from the server into
 * a RegionMapSnapshot, redrawing the map and records after each page. Callbacks check current()
 * and a generation counter, so results that arrive after a pause, a session change, view teardown
 * or a newer load are dropped; conceal bumps that counter and discards the map, picker and data.
 */
package com.miretia.nativev3.regionmap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RegionMapPages {
    /**
     * Returns null for any route outside the four accepted strings. Otherwise it hands the page a
     * new Bundle copied from the arguments, or an empty one.
     */
    public static Fragment create(String route, Bundle arguments) {
        List<String> routes = Arrays.asList("region-map-history", "region-public-map", "pages/map/map", "/pages/map/map");
        if (!routes.contains(route)) return null;
        Page page = new Page();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    public static final class Page extends RightsScreen implements SessionManager.Listener {
        /**
         * owner is the session captured when the view was created; province, city, district and
         * street hold the current selection, where an empty string means that level is not chosen.
         */
        private SessionManager sessions; private SessionManager.Capture owner; private boolean paused; private RegionMapCatalog catalog; private ChinaRegionCanvas map; private LinearLayout recordPanel; private RegionMapSnapshot snapshot = new RegionMapSnapshot(); private String province = "", city = "", district = "", street = ""; private AlertDialog picker;

        @Override protected String title() { return "中国区域地图"; }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // The session is captured and the listener registered here, so changed() can hide the
            // data as soon as the session changes.
            sessions = host().runtime().sessions; owner = sessions.capture(); sessions.addListener(this); return super.onCreateView(inflater, container, state);
        }
        /**
         * This is the gate checked by each async callback and click handler: the page must be
         * attached, not paused, and still on the session it captured.
         */
        private boolean current() { return !paused && isAdded() && owner != null && sessions != null && sessions.current(owner); }
        @Override protected void load() {
            // Raising generation makes any posted catalog result or fetch page from an earlier
            // load fail its requested check.
            if (!current()) return; final int requested = ++generation; snapshot = new RegionMapSnapshot();
            state.setText("正在读取原区域目录与公开原席位…");
            // Once the catalog exists it is reused, so a reload only rebuilds the page and
            // restarts paging from cursor and token "0".
            if (catalog != null) { draw(); if (map != null) fetch(requested, "0", "0"); return; }
            Context app = getActivity().getApplicationContext();
            // The catalog is built off the main thread; the result is posted back to the main
            // looper, which owns all view changes.
            new Thread(() -> { try { final RegionMapCatalog resolved = new RegionMapCatalog(app); new Handler(Looper.getMainLooper()).post(() -> {
                if (!current() || requested != generation) return; catalog = resolved;
                try { draw(); if (map != null) fetch(requested, "0", "0"); } catch (Exception ignored) { clear(); state.setText("原地图或目录暂不可用，未用列表替代地图。"); }
            }); } catch (Exception ignored) { new Handler(Looper.getMainLooper()).post(() -> { if (current() && requested == generation) { clear(); state.setText("原地图或目录暂不可用，未创建替代地区。"); retry(this::load); } }); } }, "miretia-original-region-catalog").start();
        }
        /**
         * Clears the content and rebuilds every control from the current selection and snapshot.
         */
        private void draw() { if (!current() || catalog == null) return; clear();
            try {
                // The canvas is created once and added again on each rebuild; conceal sets it to
                // null so the next draw creates a new one.
                if (map == null) map = new ChinaRegionCanvas(getActivity(), catalog, this::provinceSelected); ui.add(content, map, 370); map.update(province, snapshot);
                // 0.71428573 is 1/1.4, so one zoom in followed by one zoom out returns to the same
                // scale. The nationwide button clears all four levels before redrawing.
                LinearLayout tools = ui.row(); for (String label : Arrays.asList("放大", "缩小", "全国")) tools.addView(ui.button(label, false, () -> { if (!current()) return; if (label.equals("全国")) { province = city = district = street = ""; map.reset(); draw(); } else map.zoomBy(label.equals("放大") ? 1.4f : 0.71428573f); }), new LinearLayout.LayoutParams(0, ui.d(44.0f), 1)); ui.add(content, tools, 44);
                hint("原中国省级底图 · 红点本人原省级席位 / 金点其他原省级席位 / 灰点未核。市区街道不编造地图坐标；未匹配不代表可买或已授权。");
                // Each level button shows its current value and opens the picker for that level.
                String[] names = {"省级", "城市", "区县", "街道"}; String[] values = {province, city, district, street}; for (int i = 0; i < 4; i++) { final int level = i; final String value = values[i]; ui.add(content, ui.button(names[i] + " · " + (value.isEmpty() ? "点击选择" : value), false, () -> choose(level)), 48); }
                nav(content, "本人全部原区域与席位", null, "region-console", new Bundle()); ui.add(content, ui.button("重新同步公开原席位", false, this::load), 48);
                recordPanel = ui.col(); ui.add(content, recordPanel, ViewGroup.LayoutParams.WRAP_CONTENT); drawRecords();
            } catch (Exception ignored) { clear(); state.setText("原地理底图暂不可用，未用列表冒充地图。"); }
        }
        /**
         * Names missing from the catalog are ignored. For the four municipalities the city is set
         * to the province name, so the city level is filled without a separate pick.
         */
        private void provinceSelected(String value) { if (!current() || !catalog.provinces().contains(value)) return; province = value; city = RegionMapRules.municipality(value) ? value : ""; district = street = ""; draw(); }
        /**
         * Each level lists the children of the levels above it, so picking a district before a
         * city asks the catalog for districts under an empty city.
         */
        private void choose(int level) { if (!current() || catalog == null) return; try { final List<String> values = level == 0 ? catalog.provinces() : level == 1 ? catalog.cities(province) : level == 2 ? catalog.districts(province, city) : catalog.streets(province, city, district); if (values.isEmpty()) { state.setText("原版本目录没有返回此级地区，请先核对上级；不生成或猜测新地区。"); return; }
            // The adapter works on a copy of values, so the search filter can narrow the visible
            // rows while the full list stays available for checking.
            final int requested = generation; LinearLayout panel = ui.col(); panel.setPadding(ui.d(16.0f), ui.d(12.0f), ui.d(16.0f), ui.d(12.0f)); EditText search = new EditText(RightsPalette.context(getActivity())); search.setSingleLine(); search.setHint("搜索原地区名称"); ui.add(panel, search, 48); ListView list = new ListView(getActivity()); ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(values)); list.setAdapter(adapter); ui.add(panel, list, 350); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int b, int c) { adapter.getFilter().filter(s); } public void afterTextChanged(Editable s) {} });
            // A click made after a newer load or a conceal is ignored. A pick clears the levels
            // below it, for example choosing a city resets district and street.
            list.setOnItemClickListener((parent, view, position, id) -> { if (!current() || requested != generation) return; String selected = adapter.getItem(position); if (!values.contains(selected)) return; if (picker != null) picker.dismiss(); if (level == 0) provinceSelected(selected); else { if (level == 1) { city = selected; district = street = ""; } else if (level == 2) { district = selected; street = ""; } else street = selected; draw(); } });
            // The dialog is kept in picker so that conceal and the next pick can dismiss it.
            picker = RightsPalette.dialog(getActivity()).setTitle("选择原地区").setView(panel).setNegativeButton("取消", null).create(); picker.show(); PageTheme.dialog(picker); } catch (Exception ignored) { state.setText("原地区目录暂无法完整核对。"); } }
        // Pages through the public seats until the snapshot is complete or 10000 rows are read.
        private void fetch(final int requested, final String cursor, final String token) { if (!current() || requested != generation) return; try { host().runtime().api.post("api_account_v3.php", "public_original_region_map", fields("before_id", cursor, "snapshot_id", token), result -> {
            // A failed or empty response keeps the rows already read and marks the snapshot
            // incomplete, which changes the no-match text to say occupancy is unknown.
            if (!current() || requested != generation) return; if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) { snapshot.complete = false; state.setText("公开原席位未完整同步；当前显示已读取部分，不判断空闲或可购买。"); drawRecords(); return; }
            // accept merges the page and flags the current user's seats by uid; the next request
            // uses the before cursor and snapshot token that this page stored in the snapshot.
            try { snapshot.accept(result.data, owner.stamp.uid, cursor, token); if (map != null) map.update(province, snapshot); drawRecords();
                if (snapshot.complete) state.setText("已逐页读取公开有效原记录；区域归属与申请资格须另核。");
                else if (snapshot.seats.size() < 10000) { state.setText("正在同步公开原席位 · 已读 " + snapshot.seats.size() + " 条…"); fetch(requested, snapshot.before, snapshot.snapshot); }
                else state.setText("公开原记录尚未全部返回，当前不判断空闲或申请资格。");
            } catch (Exception ignored) { snapshot.complete = false; state.setText("公开原区域范围或游标需核对，未替换为可申请状态。"); drawRecords(); }
        }); } catch (RuntimeException ignored) { snapshot.complete = false; state.setText("公开原区域服务未验收，当前不判断占用或申请资格。"); } }
        private void drawRecords() {
            // Only the path header appears until a province is chosen; after that, only seats that
            // match the exact selected level are listed.
            if (recordPanel == null || !current()) return; recordPanel.removeAllViews(); String path = province + (city.isEmpty() ? "" : " · " + city) + (district.isEmpty() ? "" : " · " + district) + (street.isEmpty() ? "" : " · " + street); ui.add(recordPanel, ui.text(path.isEmpty() ? "请选择地图省份或上方地区" : "当前选区 · " + path, 17, Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT); if (province.isEmpty()) return; List<RegionMapSnapshot.Seat> rows = snapshot.exact(province, city, district, street);
            if (rows.isEmpty()) { ui.add(recordPanel, ui.text(RegionMapRules.noMatch(snapshot.complete), 14, Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT); return; }
            // More than one seat at the same level is shown as a warning, and no single record is
            // treated as the holder.
            if (rows.size() > 1) ui.add(recordPanel, ui.text("同级存在多条原有效记录，需平台核对，未据此授予权限。", 14, Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Seats owned by the user link to their detail page. For other seats a chat button
            // appears only when agent parses as a positive long; a failed parse leaves 0 and no
            // button.
            for (RegionMapSnapshot.Seat seat : rows) { LinearLayout card = ui.card(); ui.add(recordPanel, card, ViewGroup.LayoutParams.WRAP_CONTENT); fact(card, "公开原区域", seat.label); fact(card, "原层级", seat.tier); fact(card, "公开原代理", seat.name); fact(card, "本人关系", seat.mine ? "本人原有效记录，详细范围仍由原席位核验" : "其他用户公开原有效记录"); if (seat.mine) nav(card, "核对本人原席位详情", null, "region-contract-detail", args("seat_id", seat.id)); else { long parsed = 0L; try { parsed = Long.parseLong(seat.agent); } catch (Exception ignored) {} final long agent = parsed; if (agent > 0) ui.add(card, ui.button("与原代理沟通", false, () -> { if (current()) host().openChat("private", agent, seat.name); }), 48); } }
        }
        /**
         * Bumps generation so that in-flight fetches and picker clicks are dropped, then discards
         * the map, the panel and all seat data.
         */
        private void conceal() { generation++; if (picker != null) { picker.dismiss(); picker = null; } if (content != null) clear(); recordPanel = null; map = null; snapshot = new RegionMapSnapshot(); if (state != null) state.setText("地图资料已隐藏，请重新同步。"); }
        /**
         * owner is cleared so current() stays false until a new view captures a new session.
         */
        @Override public void changed() { conceal(); owner = null; }
        @Override public void onDestroyView() { conceal(); if (sessions != null) sessions.removeListener(this); sessions = null; owner = null; super.onDestroyView(); }
        @Override public void onPause() { paused = true; conceal(); super.onPause(); }
        /**
         * Reloads only after an actual pause, because onPause hid the data.
         */
        @Override public void onResume() { super.onResume(); if (paused) { paused = false; if (current()) load(); } }
    }
}
