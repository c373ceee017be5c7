/*
 * Builds the read-only history screens and chooses one by route name in create, which attaches the
 * caller's Bundle as the fragment arguments. Each screen extends RightsScreen and, in load, sends
 * one read request. Its callback checks the JSON root, throws JSONException when the data does not
 * match what was asked for, and then draws cards, facts and nav links. Overview links to the other
 * screens and passes record_type and order_id to historical-detail, which becomes AppRecord.
 * UaArchive rows pass history_kind, record_id, before_id and snapshot_id, which route
 * historical-detail back to UaArchive. HongKong draws fixed text without a request.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AssetNames;

import com.miretia.nativev3.ui.Ui;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 本人历史权益与原记录的只读页面。 */
public final class HistoryPages {
    /**
     * Parallel to KIND_NAMES: entry i here is the server kind code whose label is KIND_NAMES[i],
     * so both arrays must keep the same length and order. The order also sets the order of the
     * kind filter links in UaArchive.render.
     */
    private static final String[] KINDS = {
            "shareholder", "activation", "pool_entry", "pool_debit",
            "distribution", "period_item"
    };
    private static final String[] KIND_NAMES = {
            "本人原份额", "原激活记录", "福利卡池原记录",
            "原扣减记录", "本人分配记录", "原周期记录"
    };

    /**
     * Maps a route to a new fragment; an unknown route returns null and sets no arguments. The ifs
     * are not chained, but the route strings all differ, so at most one matches. For
     * historical-detail, the presence of history_kind decides the screen: UaArchive links always
     * put it in and Overview links never do, so Overview rows open AppRecord.
     */
    public static Fragment create(String route, Bundle args) {
        Fragment fragment = null;
        if (route.equals("historical-rights")) fragment = new Overview();
        if (route.equals("shareholder-history")) fragment = new UaArchive();
        if (route.equals("whale-history")) fragment = new Whale();
        if (route.equals("ub-history")) fragment = new Ub();
        if (route.equals("historical-detail")) fragment = args.containsKey("history_kind")
                ? new UaArchive() : new AppRecord();
        if (route.equals("hk-history")) fragment = new HongKong();
        if (fragment != null) fragment.setArguments(args);
        return fragment;
    }

    /** Display name for a history kind; unknown kinds are rejected. */
    private static String kindName(String kind) {
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i].equals(kind)) return KIND_NAMES[i];
        }
        // Reached when the history_kind argument is not one of the six codes; UaArchive.title
        // calls this with that argument, so the exception surfaces there.
        throw new IllegalArgumentException("history kind");
    }

    public static final class Ub extends RightsScreen {
        @Override protected String title() { return "算力卡历史记录"; }

        /**
         * Reads one status object and shows five values plus a link to the ub-ledger route. Unlike
         * the other callbacks, this one checks no field before clearing the page.
         */
        @Override protected void load() {
            resetLedgerBatch();
            read("api_app.php", "ub_dividend_status", Collections.emptyMap(), root -> {
                clear();
                LinearLayout facts = card();
                fact(facts, "本人算力卡余额", decimal(root, "my_ub_balance"));
                fact(facts, "原池内算力卡", decimal(root, "my_pool_ub"));
                fact(facts, "本人合伙人指数", decimal(root, "my_partner_index"));
                fact(facts, "本人协同者指数", decimal(root, "my_associate_index"));
                fact(facts, "本人累计分配", decimal(root, "my_dividend_ub"));
                nav(facts, "算力卡钱包明细", null, "ub-ledger", new Bundle());
                hint("原池与钱包分别读取，不执行新增入池或分配。");
            });
        }
    }

    public static final class Whale extends RightsScreen {
        @Override protected String title() { return "大小鲸历史记录"; }

        @Override protected void load() {
            resetLedgerBatch();
            read("api_app.php", "ua_dividend_status", Collections.emptyMap(), root -> {
                // pools must be an object. Its absence is treated as a bad response rather than as
                // two empty pools, and the throw comes before clear, so this callback changes
                // nothing on screen.
                JSONObject pools = root.optJSONObject("pools");
                if (pools == null) throw new org.json.JSONException("separate pools absent");
                clear();
                // Fixed order, whale card first and then small; any other keys inside pools are
                // ignored.
                String[] names = {"whale", "small"};
                for (String name : names) {
                    JSONObject pool = pools.optJSONObject(name);
                    LinearLayout pane = card();
                    ui.add(pane, ui.text(name.equals("whale")
                            ? "本人巨鲸池" : "本人小鲸池", 18,
                            Ui.INK, true), -2);
                    // A sub-pool the server did not send gets a notice instead of facts, so it is
                    // never displayed as zero; the loop then moves on to the other pool.
                    if (pool == null) {
                        ui.add(pane, ui.text("该分池记录未返回，不能据此判断为零",
                                14, Ui.MUTED, false), -2);
                        continue;
                    }
                    fact(pane, "原入池福利卡", decimal(pool, "my_ua"));
                    fact(pane, "本人单位", decimal(pool, "my_units"));
                }
                // Totals are read from the root, not summed from the pool cards, so they still
                // appear when a sub-pool is missing.
                LinearLayout total = card();
                fact(total, "本人两池合计", decimal(root, "my_pool_ua"));
                fact(total, "本人累计奖励", decimal(root, "my_dividend"));
                hint("历史分池与钱包分别记录，原入池和取出功能在当前版本关闭。");
            });
        }
    }

    public static final class Overview extends RightsScreen {
        @Override protected String title() { return "本人历史权益"; }

        @Override protected void load() {
            resetLedgerBatch();
            read("api_app.php", "get_app_records", Collections.emptyMap(), root -> {
                JSONArray records = root.optJSONArray("records");
                // records must be an array; throwing before clear means a bad response changes
                // nothing on screen.
                if (records == null) {
                    throw new org.json.JSONException("records absent");
                }
                clear();
                // The navigation card is drawn even when records is empty or no record passes the
                // type filter.
                LinearLayout navigation = card();
                nav(navigation, "大小鲸历史记录", null, "whale-history", new Bundle());
                nav(navigation, "算力卡历史记录", null, "ub-history", new Bundle());
                nav(navigation, "福利卡原份额与档案", null, "shareholder-history", new Bundle());
                nav(navigation, "本人原资格与证书", null, "shareholder-certificate", new Bundle());
                nav(navigation, "本人店铺原商家订单", null, "merchant-orders", new Bundle());
                nav(navigation, "本人区域与原席位", null, "region-seat-history", new Bundle());
                nav(navigation, "港股相关进度", null, "hk-history", new Bundle());
                for (int i = 0; i < records.length(); i++) {
                    JSONObject item = records.getJSONObject(i);
                    String type = item.optString("type");
                    // Only these two types get a row, and they are the same two types AppRecord
                    // accepts; any other type in the array is skipped.
                    if (!type.equals("synthesis") && !type.equals("accelerate_413")) {
                        continue;
                    }
                    LinearLayout row = card();
                    ui.add(row, ui.text(AssetNames.systemText(item.optString("title", "原权益记录")), 17,
                            Ui.INK, true), -2);
                    String subtitle = AssetNames.systemText(item.optString("subtitle", ""));
                    if (!subtitle.isEmpty()) {
                        ui.add(row, ui.text(subtitle, 13, Ui.MUTED, false), -2);
                    }
                    fact(row, "原状态", item.optString("status_text", "未返回"));
                    // record_type without history_kind makes create pick AppRecord. order_id is
                    // added only when the item has one, and AppRecord sends it only for synthesis.
                    Bundle args = args("record_type", type);
                    if (item.has("order_id")) args.putString("order_id", item.optString("order_id"));
                    nav(row, "查看本人原记录", null, "historical-detail", args);
                }
            });
        }
    }

    /**
     * Shows one history kind either as a paged list or, when record_id is set, as a single record.
     * Paging is tied to a server snapshot, so later pages and detail views work from the same set
     * of ids.
     */
    public static final class UaArchive extends RightsScreen {
        /**
         * Ids are kept in the order the pages arrive, newest first within and across pages;
         * beforeForRecord stores, for each id, the cursor its page was fetched with.
         */
        private final LinkedHashMap<Long, JSONObject> records = new LinkedHashMap<>();
        private final Map<Long, Long> beforeForRecord = new HashMap<>();
        /**
         * snapshotId, beforeId and hasMore change only after a page passes every check in fetch;
         * fetch(true) reuses them to ask for the next older page.
         */
        private long snapshotId;
        private long beforeId;
        private boolean hasMore;

        /**
         * Defaults to shareholder when the arguments carry no history_kind.
         */
        private String kind() { return scope().getString("history_kind", "shareholder"); }

        @Override protected String title() { return kindName(kind()); }

        @Override protected void load() {
            resetLedgerBatch();
            fetch(false);
        }

        private void fetch(boolean append) {
            if (requesting) return;
            // Nothing is read while requesting is set. An append takes cursor and snapshot from
            // the last accepted page. A fresh load takes them from the arguments: both are 0 on
            // the list route, and a detail route carries the values stored for its row.
            final long cursor = append ? beforeId : scope().getLong("before_id", 0);
            final long snapshot = append ? snapshotId : scope().getLong("snapshot_id", 0);
            read("api_ua_history.php", "ua_privilege_history", fields("kind", kind(), "limit", "20",
                    "before_id", String.valueOf(cursor), "snapshot_id", String.valueOf(snapshot)), root -> {
                String uid = host().runtime().sessions.capture().stamp.uid;
                JSONArray array = root.optJSONArray("records");
                long returnedSnapshot = root.optLong("snapshot_id", -1);
                // Rejects the whole page unless all of these hold: it belongs to the session uid,
                // echoes the requested kind, is marked read_only and reports the UTC+08:00 zone.
                // It must also hold at most the 20 rows asked for, carry a non-negative snapshot
                // equal to the requested one when one was sent, and give has_more as a real JSON
                // boolean. Nothing is stored before this check.
                if (!uid.equals(root.optString("owner_user_id")) || !kind().equals(root.optString("kind"))
                        || !root.optBoolean("read_only")
                        || !"UTC+08:00".equals(root.optString("database_timezone"))
                        || array == null || array.length() > 20 || returnedSnapshot < 0
                        || (snapshot > 0 && returnedSnapshot != snapshot)
                        || !(root.opt("has_more") instanceof Boolean)) {
                    throw new org.json.JSONException("history scope mismatch");
                }
                // Ids must lie strictly below boundary and strictly decrease. Example: first page,
                // cursor 0 and snapshot 500 give boundary 501. Ids 480, 470, 455 pass, each
                // becoming the new boundary, while 470 followed by 480, or a repeated 470, throws.
                // The next page, with cursor 455, must lie below 455, so pages never overlap.
                long boundary = cursor > 0 ? cursor : returnedSnapshot + 1;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    long id = record.optLong("id", 0);
                    if (id <= 0 || id >= boundary || id > returnedSnapshot
                            || !kind().equals(record.optString("kind"))) {
                        throw new org.json.JSONException("history cursor invalid");
                    }
                    boundary = id;
                }
                // getBoolean cannot throw here because the instanceof test above already required
                // a Boolean.
                boolean returnedHasMore = root.getBoolean("has_more");
                long nextBefore = root.optLong("next_before_id", 0);
                // When more rows exist, the next cursor must equal the last id of this page (455
                // in the example above), and an empty page that claims more is rejected.
                if (returnedHasMore && (array.length() == 0 || nextBefore != boundary)) {
                    throw new org.json.JSONException("history next invalid");
                }
                // A fresh load replaces both maps. An append keeps earlier pages and puts the
                // older rows after them, in the map's insertion order.
                if (!append) {
                    records.clear();
                    beforeForRecord.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    long key = record.getLong("id");
                    records.put(key, record);
                    // Each row remembers its page cursor, 0 for the first page, so its detail link
                    // can request exactly that page again under the same snapshot.
                    beforeForRecord.put(key, cursor);
                }
                snapshotId = returnedSnapshot;
                beforeId = nextBefore;
                hasMore = returnedHasMore;
                render();
            });
        }

        private void render() {
            clear();
            // In detail mode the page was fetched with this row's stored before_id and
            // snapshot_id, so the record should be among the rows returned; if it is not, only the
            // notice is shown.
            long recordId = scope().getLong("record_id", 0);
            if (recordId > 0) {
                JSONObject row = records.get(recordId);
                if (row == null) {
                    empty("本次没有返回该原记录，请回列表核对");
                    return;
                }
                draw(row, true);
                return;
            }
            // The list view begins with two operation links and one link per kind in KINDS order;
            // each kind link opens a new list without record_id or a cursor.
            LinearLayout navigation = archiveCard("筛选与相关操作", null);
            nav(navigation, "福利卡首次激活", null, "original-legacy-rights-operation",
                    args("operation", "ua_activation"));
            nav(navigation, "福利卡首次放入", null, "original-legacy-rights-operation",
                    args("operation", "ua_deposit"));
            for (int i = 0; i < KINDS.length; i++) {
                Bundle args = args("history_kind", KINDS[i]);
                nav(navigation, KIND_NAMES[i], null, "shareholder-history", args);
            }
            if (records.isEmpty()) {
                empty("本次没有返回此类本人原记录");
                return;
            }
            for (JSONObject record : records.values()) {
                draw(record, false);
            }
            // The button appears only when the last accepted page reported has_more; fetch(true)
            // appends, and render then redraws the whole list.
            if (hasMore) {
                ui.add(content, ui.button("读取更早记录", false, () -> fetch(true)), 48);
            }
            hint("通用卡、福利卡与现金分别记录。原分配记录不作为实际现金到账凭证。");
        }

        private void draw(JSONObject record, boolean detail) {
            // List rows get a summary that depends on kind. distribution shows amount with asset
            // name, shareholder shows share units and activation shows the paid amount. pool_debit
            // and period_item show the signed ua_amount. pool_entry falls back to the kind name
            // plus the id, for example the name followed by " #42".
            if (!detail) {
                // These arguments lead through create back to UaArchive, carrying the row's page
                // cursor and the current snapshot.
                Bundle args = args("history_kind", kind());
                args.putLong("record_id", record.optLong("id"));
                args.putLong("before_id", beforeForRecord.get(record.optLong("id")));
                args.putLong("snapshot_id", snapshotId);
                String amount = null;
                if (kind().equals("distribution")) {
                    amount = decimal(record, "amount") + " " + AssetPages.name(record.optString("asset_code"));
                } else if (kind().equals("shareholder")) {
                    amount = "份额 " + decimal(record, "share_units");
                } else if (kind().equals("activation")) {
                    amount = "支付 " + decimal(record, "token_amount") + " 张通用卡";
                }
                record(content, amount == null ? (kind().equals("pool_debit")
                        || kind().equals("period_item")
                        ? signed(decimal(record, "ua_amount"), false) + " 张福利卡"
                        : kindName(kind()) + " #" + record.optLong("id")) : amount,
                        kindName(kind()) + " #" + record.optLong("id"), text(record, "created_at"),
                        record.has("status") ? status(record.optString("status")) : null,
                        "historical-detail", args);
                return;
            }
            // Detail card: time, status when present, then fields chosen by kind; a kind outside
            // the switch shows only the header facts.
            LinearLayout box = card();
            ui.add(box, ui.text(kindName(kind()) + " #" + record.optLong("id"), 16,
                    Ui.INK, true), -2);
            fact(box, "时间", text(record, "created_at"));
            if (record.has("status")) fact(box, "原状态", status(record.optString("status")));
            switch (kind()) {
                case "shareholder":
                    fact(box, "原通用卡支付", decimal(record, "token_amount"));
                    fact(box, "原份额", decimal(record, "share_units")); break;
                case "activation":
                    fact(box, "支付通用卡", decimal(record, "token_amount"));
                    fact(box, "原福利卡上限", decimal(record, "max_ua_quota")); break;
                case "pool_entry":
                    fact(box, "原通用卡支付", decimal(record, "token_paid"));
                    fact(box, "原福利卡", decimal(record, "ua_amount"));
                    fact(box, "原剩余福利卡", decimal(record, "remaining_ua")); break;
                case "pool_debit":
                    fact(box, "福利卡扣减", decimal(record, "ua_amount"));
                    fact(box, "原支付量", decimal(record, "legacy_payout_amount"));
                    // The asset code is shown only when payout_currency_verified is true;
                    // otherwise a pending-check text replaces it.
                    fact(box, "支付币种", record.optBoolean("payout_currency_verified")
                            ? text(record, "payout_asset_code") : "原字段币种尚待核对");
                    fact(box, "是否冲回", record.optBoolean("reversed")
                            ? "原记录已冲回" : "未标冲回"); break;
                case "distribution":
                    fact(box, "分配资产", AssetPages.name(record.optString("asset_code")));
                    fact(box, "原分配数量", decimal(record, "amount"));
                    fact(box, "原角色", text(record, "role")); break;
                case "period_item":
                    fact(box, "原周期", text(record, "period_key"));
                    fact(box, "扣减福利卡", decimal(record, "ua_amount"));
                    fact(box, "原现金计账", decimal(record, "amount_yuan"));
                    fact(box, "原份额", decimal(record, "share_units")); break;
                default:
            }
            if (detail) {
                // Each reference key present adds its own fact under the same label, so one record
                // can show up to four references.
                String[] ids = {"payment_tx_id", "token_tx_id", "ua_tx_id", "tx_id"};
                for (String key : ids) {
                    if (record.has(key)) fact(box, "原交易参考", text(record, key));
                }
            } else {
                Bundle args = args("history_kind", kind());
                args.putLong("record_id", record.optLong("id"));
                args.putLong("before_id", beforeForRecord.get(record.optLong("id")));
                args.putLong("snapshot_id", snapshotId);
                nav(box, "查看原记录", null, "historical-detail", args); }
        }

    }

    public static final class AppRecord extends RightsScreen {
        @Override protected String title() { return "本人原权益记录"; }

        @Override protected void load() {
            resetLedgerBatch();
            String type = scope().getString("record_type", "");
            // Only the two types Overview links to are accepted. Anything else, including a
            // missing record_type, shows a prompt and sends no request.
            if (!type.equals("synthesis") && !type.equals("accelerate_413")) {
                state.setText("请从本人历史记录选择原单");
                return;
            }
            Map<String, String> params = fields("type", type);
            // order_id is sent only for synthesis; accelerate_413 records are requested by type
            // alone.
            if (type.equals("synthesis")) {
                params.put("order_id", scope().getString("order_id", ""));
            }
            read("api_app.php", "get_app_record_detail", params, root -> {
                JSONObject record = root.optJSONObject("record");
                // The response must echo the requested type and contain a detail object, or
                // nothing is drawn.
                if (record == null || !type.equals(record.optString("type"))) {
                    throw new org.json.JSONException("wrong original record");
                }
                JSONObject detail = record.optJSONObject("detail");
                if (detail == null) throw new org.json.JSONException("detail absent");
                clear();
                LinearLayout header = card();
                ui.add(header, ui.text(AssetNames.systemText(record.optString("title", "原记录")), 19,
                        Ui.INK, true), -2);
                fact(header, "原状态", record.optString("status_text", "未返回"));
                if (type.equals("synthesis")) {
                    // The order id from detail, or from record when detail lacks one, must equal
                    // the id that was requested.
                    String expectedOrder = scope().getString("order_id", "");
                    if (!expectedOrder.equals(detail.optString("order_id",
                            record.optString("order_id", "")))) {
                        throw new org.json.JSONException("original order mismatch");
                    }
                    fact(header, "原单编号", text(detail, "order_id"));
                    fact(header, "原期次", text(detail, "round_name"));
                    fact(header, "投入资产", AssetPages.name(detail.optString("fuel_code")));
                    fact(header, "投入数量", decimal(detail, "fuel_amount"));
                    fact(header, "目标算力卡", decimal(detail, "target_ub"));
                    fact(header, "开始时间", text(detail, "start_time"));
                    fact(header, "原结束时间", text(detail, "end_time"));
                } else {
                    // The accelerate_413 branch shows the locked amount, payment, daily release
                    // and release progress read from detail.
                    fact(header, "原锁定福利卡", decimal(detail, "ua_locked"));
                    fact(header, "原通用卡支付", decimal(detail, "token_paid"));
                    fact(header, "原每日释放", decimal(detail, "daily_release"));
                    fact(header, "已释放总量", decimal(detail, "released_total"));
                    fact(header, "原剩余天数", decimal(detail, "remaining_days"));
                    fact(header, "建立时间", text(detail, "created_at"));
                }
                hint("这里保留本人原始记录，不发起新增业务、领取或资产调整。");
            });
        }

    }

    public static final class HongKong extends RightsScreen {
        @Override protected String title() { return "港股相关进度"; }

        @Override protected void load() {
            resetLedgerBatch();
            // Sends no request: clears the content and the state text, then draws two fixed
            // paragraphs.
            clear();
            state.setText("");
            LinearLayout progress = card();
            ui.add(progress, ui.text("目前有专业机构在处理，我们也在等待官方进度。",
                    17, Ui.INK, true), -2);
            ui.gap(progress, 12);
            ui.add(progress, ui.text("有新的官方进展后会同步说明。个人原材料请通过本人反馈提交，避免在群内公开。",
                    14, Ui.MUTED, false), -2);
        }
    }
}
