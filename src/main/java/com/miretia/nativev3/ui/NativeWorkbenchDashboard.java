/*
 * Builds a dark merchant dashboard by requesting the owner's shop status once for each of three
 * shop types in parallel, accepting only responses that prove they are read-only reads for the
 * session user captured at construction, and rebuilding the whole view after every response. A
 * generation counter drops responses from superseded loads, `outstanding` counts responses still
 * expected, and `failed` records any rejected read so a retry button appears. Every callback and
 * click first checks `current`, so nothing runs once the page is no longer shown. Clicks go
 * through `open`, which asks the user to choose a shop or shop type when the target is ambiguous
 * and then passes the action plus shop arguments to NativeMessageUi.open.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads owned shop summaries and renders the native merchant operations dashboard. */
final class NativeWorkbenchDashboard {
    /**
     * Sets the order of requests, the default selected shop, the order of listed rows and the
     * indexes used by the new-shop dialog.
     */
    private static final String[] TYPES = {"personal", "store", "brand"};

    static void draw(MainActivity host, Ui ui, LinearLayout body,
                     java.util.function.BooleanSupplier current) {
        new Page(host, ui, body, current).start();
    }

    private static final class Page {
        final MainActivity host;
        final Ui ui;
        final LinearLayout body;
        final java.util.function.BooleanSupplier current;
        /**
         * Parallel to `shopTypes`: entry i is the shop returned for type i, kept in response
         * arrival order.
         */
        final List<JSONObject> shops = new ArrayList<>();
        final List<String> shopTypes = new ArrayList<>();
        TextView state;
        LinearLayout data;
        /**
         * Responses still expected for the current generation; set to 3 at the start of each load.
         */
        int outstanding;
        /**
         * Incremented on each load; a callback captures its load's value and is ignored once they
         * differ.
         */
        int generation;
        boolean failed;
        /**
         * Recomputed by each render as the first owned shop in TYPES order, or empty when none has
         * loaded.
         */
        String selectedId = "", selectedType = "";
        /**
         * Captured once, so every response is checked against the user who was signed in when the
         * page was built.
         */
        final String owner;

        Page(MainActivity host, Ui ui, LinearLayout body,
             java.util.function.BooleanSupplier current) {
            this.host = host;
            this.ui = ui;
            this.body = body;
            this.current = current;
            owner = host.runtime().sessions.capture().stamp.uid;
        }

        void start() {
            body.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
            body.setBackgroundColor(0xff111111);
            state = ui.status(body, "正在读取店铺…");
            data = ui.col();
            ui.add(body, data, LinearLayout.LayoutParams.WRAP_CONTENT);
            load();
        }

        void load() {
            if (!current.getAsBoolean()) return;
            // Later responses from earlier loads now fail the generation check and cannot add
            // shops or change the counters.
            final int loadGeneration = ++generation;
            data.removeAllViews();
            shops.clear();
            shopTypes.clear();
            failed = false;
            outstanding = TYPES.length;
            state.setText("");
            // Draws the loading state and the tool grid before any response arrives.
            render();
            for (String type : TYPES) {
                try {
                    JSONObject fields = new JSONObject().put("shop_type", type);
                    Map<String, String> values = new HashMap<>();
                    values.put("original_action", "shop_status");
                    values.put("fields_json", fields.toString());
                    host.runtime().api.post("api_commerce_v31.php", "commerce_read", values,
                            result -> {
                                // A stale page or a superseded load stops here without touching
                                // state; its counter was abandoned, so outstanding is not
                                // decremented.
                                if (!current.getAsBoolean() || loadGeneration != generation) return;
                                try {
                                    // Dashboard may present only a verified current-owner response.
                                    if (result.status != LegacyApiClient.Status.SUCCESS
                                            || result.data == null
                                            || !owner.equals(result.data.optString("owner_uid"))
                                            || !Boolean.TRUE.equals(result.data.opt("read_only"))
                                            || !Boolean.FALSE.equals(
                                                    result.data.opt("asset_operation_performed"))) {
                                        // For example, a successful response whose `read_only` is
                                        // missing or whose `asset_operation_performed` is not
                                        // literally false is counted as a failure.
                                        throw new JSONException("Owner read unavailable");
                                    }
                                    JSONObject payload = result.data.getJSONObject("original_data");
                                    // The `shop` key must be present, but a null or non-object
                                    // value means the user has no shop of this type, not a
                                    // failure.
                                    if (!payload.has("shop")) {
                                        throw new JSONException("Shop result absent");
                                    }
                                    JSONObject shop = payload.optJSONObject("shop");
                                    if (shop != null) {
                                        String id = shop.optString("id",
                                                shop.optString("shop_id", ""));
                                        // The id must be a positive decimal with no leading zero
                                        // ("12" passes, "0" and "012" fail); `user_id` is checked
                                        // only when present.
                                        if (!id.matches("[1-9][0-9]*")
                                                || shop.has("user_id")
                                                && !owner.equals(
                                                        shop.optString("user_id"))) {
                                            throw new JSONException("Owned shop invalid");
                                        }
                                        shops.add(shop);
                                        shopTypes.add(type);
                                    }
                                } catch (Exception ignored) { failed = true; }
                                // Reached both for accepted shops and for rejected responses, so
                                // the count reaches zero once every type has answered.
                                outstanding--;
                                render();
                            });
                } catch (Exception ignored) {
                    // If building or sending the request throws, that type counts as answered and
                    // failed.
                    failed = true;
                    outstanding--;
                    render();
                }
            }
        }

        /**
         * Clears and rebuilds the whole view from current state, so it can run after every
         * response.
         */
        void render() {
            if (!current.getAsBoolean()) return;
            data.removeAllViews();
            selectedId = "";
            selectedType = "";
            // Default to the first owned shop in TYPES order.
            for (String type : TYPES) {
                int index = shopTypes.indexOf(type);
                if (index >= 0) {
                    selectedType = type;
                    JSONObject shop = shops.get(index);
                    selectedId = shop.optString("id", shop.optString("shop_id", ""));
                    break;
                }
            }
            // The retry button calls load, which resets all counters, the failure flag and the
            // collected shops.
            if (failed) {
                state.setText("部分店铺资料未能读取");
                ui.add(data, ui.button("重新读取", false, this::load), 48);
            } else state.setText(outstanding > 0 ? "正在读取店铺…" : "");
            if (!shops.isEmpty()) {
                List<Integer> order = new ArrayList<>();
                for (int index = 0; index < shops.size(); index++) order.add(index);
                // List shops in TYPES order.
                java.util.Collections.sort(order, java.util.Comparator.comparingInt(index ->
                        java.util.Arrays.asList(TYPES).indexOf(shopTypes.get(index))));
                for (int orderedIndex : order) {
                    final JSONObject shop = shops.get(orderedIndex);
                    final String shopType = shopTypes.get(orderedIndex);
                    LinearLayout row = ui.row();
                    PublicAvatarView avatar = new PublicAvatarView(host, ui, 28);
                    avatar.loadPersonDefault(host.runtime().api.socketClient(),
                            shop.optString("logo", shop.optString("avatar",
                                    shop.optString("shop_logo", ""))), current);
                    row.addView(avatar, new LinearLayout.LayoutParams(
                            ui.d(56), ui.d(56)));
                    LinearLayout details = ui.col();
                    TextView title = ui.text(shop.optString("shop_name",
                            shop.optString("name", "我的店铺")), 20, 0xffd6d6d6, true);
                    title.setSingleLine(true);
                    ui.add(details, title, 30);
                    ui.add(details, ui.text("ID " + shop.optString("id",
                            shop.optString("shop_id", "")), 13, 0xff909090, false), 24);
                    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                            0, -2, 1);
                    detailParams.leftMargin = ui.d(14);
                    row.addView(details, detailParams);
                    row.addView(ui.icon("right", 18, 0xff909090),
                            new LinearLayout.LayoutParams(ui.d(24), ui.d(44)));
                    row.setContentDescription("管理 " + title.getText());
                    // A row passes its own shop type, so open goes straight to that shop without
                    // asking.
                    row.setOnClickListener(view -> open("merchant-profile", shopType));
                    ui.add(data, row, 80);
                    ui.gap(data, 12);
                }
            }
            // The empty-state entries appear only after all three reads finished without failure
            // and found no shop.
            if (outstanding == 0 && !failed && shops.isEmpty()) {
                group(null, "新建店铺|original-store-open|shop",
                        "店铺管理|original-store-entry|shop");
            }
            tools();
            group("待办事项", "订单与售后|merchant-orders|list", "客户接待|native-workbench-reception|chatbubble");
            group("店铺服务", "店铺设置|merchant-shop-operations|gear",
                    "区域与服务关系|region-console|map",
                    "设备与频道|native-workbench-device|videocam");
            group(null, "新建店铺|original-store-open|plus",
                    "全部工具|native-workbench-tools|folder-add",
                    "协作店铺|merchant-team-shops|people");
        }

        /**
         * Draws a 2×4 grid from three parallel arrays indexed as row*4+column; each array must
         * keep exactly eight entries.
         */
        void tools() {
            ui.add(data, ui.text("经营管理", 19, 0xffd6d6d6, true), 46);
            String[] names = {"商品管理", "订单管理", "直播素材", "讲解编排",
                    "常见问答", "模型接口", "支付设置", "接待设置"};
            String[] icons = {"shop", "list", "image", "list",
                    "chatbubble", "cube", "wallet", "gear"};
            String[] ids = {"merchant-product-operations", "merchant-orders",
                    "native-workbench-materials", "native-workbench-script",
                    "native-workbench-reception", "native-workbench-model",
                    "merchant-payment-config", "native-workbench-call-settings"};
            for (int row = 0; row < 2; row++) {
                LinearLayout line = ui.row();
                for (int column = 0; column < 4; column++) {
                    final int index = row * 4 + column;
                    LinearLayout cell = ui.col();
                    cell.setGravity(Gravity.CENTER);
                    cell.addView(ui.icon(icons[index], 27, 0xffd6d6d6),
                            new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
                    TextView label = ui.text(names[index], 13, 0xffd6d6d6, false);
                    label.setGravity(Gravity.CENTER);
                    ui.add(cell, label, 30);
                    // While reads are pending, cells stay enabled only if some shop has already
                    // arrived; for example, with outstanding=2 and no shops they are disabled at
                    // 0.55 alpha, and they are enabled once outstanding is 0.
                    boolean enabled = outstanding == 0 || !shops.isEmpty();
                    cell.setEnabled(enabled);
                    cell.setAlpha(enabled ? 1 : 0.55f);
                    cell.setFocusable(true);
                    cell.setContentDescription(names[index] + (enabled ? "" : "，正在核对店铺资格"));
                    cell.setOnClickListener(view -> open(ids[index], null));
                    line.addView(cell, new LinearLayout.LayoutParams(0, ui.d(94), 1));
                }
                ui.add(data, line, 94);
            }
        }

        /**
         * Each spec is "label|action|icon"; a non-null title adds a header above the group.
         */
        void group(String title, String... specs) {
            if (title != null) {
                TextView header = ui.text(title, 13, 0xff909090, true);
                header.setGravity(Gravity.BOTTOM);
                ui.add(data, header, 32);
                ui.gap(data, 8);
            }
            LinearLayout group = NativeMessageUi.group(ui);
            for (int index = 0; index < specs.length; index++) {
                String[] parts = specs[index].split("\\|");
                NativeMessageUi.entry(ui, group, parts[0], parts[2],
                        () -> open(parts[1], null));
                // Separator rules go only between entries, never after the last.
                if (index < specs.length - 1) NativeMessageUi.rule(ui, group, 38);
            }
            ui.add(data, group, LinearLayout.LayoutParams.WRAP_CONTENT);
            ui.gap(data, 16);
        }

        void open(String action, String type) {
            if (!current.getAsBoolean()) return;
            // With no explicit type and more than one shop, the user picks a shop first, except
            // for the listed actions that are not tied to one shop.
            if (type == null && shops.size() > 1
                    && !java.util.Arrays.asList("original-store-open", "native-workbench-device",
                    "region-console", "workbench-more-apps", "merchant-team-shops")
                    .contains(action)) {
                String[] names = new String[shops.size()];
                for (int index = 0; index < shops.size(); index++) {
                    names[index] = shops.get(index).optString("shop_name",
                            shops.get(index).optString("name", "我的店铺"));
                }
                String target = action;
                new android.app.AlertDialog.Builder(host).setTitle("选择店铺")
                        .setItems(names, (dialog, index) -> {
                            // The dialog index maps into `shopTypes` because the names were built
                            // in the same order as `shops`.
                            if (current.getAsBoolean()) open(target, shopTypes.get(index));
                        }).setNegativeButton("取消", null).show();
                return;
            }
            if (action.equals("original-store-open") && type == null) {
                String target = action;
                new android.app.AlertDialog.Builder(host).setTitle("新建店铺")
                        .setItems(new String[]{"个人店铺", "实体门店", "品牌店铺"},
                                (dialog, index) -> {
                                    // The three labels are listed in TYPES order, so the chosen
                                    // index maps directly to a shop type.
                                    if (current.getAsBoolean()) open(target, TYPES[index]);
                                })
                        .setNegativeButton("取消", null).show();
                return;
            }
            Bundle arguments = new Bundle();
            // Falls back to the selected shop; if no shop loaded, the type is empty and no shop
            // arguments are sent.
            if (type == null) type = selectedType;
            if (!type.isEmpty()) {
                arguments.putString("shop_type", type);
                int index = shopTypes.indexOf(type);
                if (index >= 0) {
                    JSONObject shop = shops.get(index);
                    arguments.putString("shop_id", shop.optString("id",
                            shop.optString("shop_id", "")));
                }
            }
            // The script action opens the materials screen with an extra flag instead of a screen
            // of its own.
            if (action.equals("native-workbench-script")) {
                arguments.putBoolean("open_script", true);
                action = "native-workbench-materials";
            }
            NativeMessageUi.open(host, action, arguments);
        }
    }
}
