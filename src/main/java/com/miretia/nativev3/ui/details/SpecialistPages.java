/*
 * Builds read-only Android fragment pages for a specialist's existing customers, settlements,
 * conversion summary and invite record, all chosen by a page key kept in the fragment arguments.
 * create admits five keys, and Workspace.load then picks among the overview, the invite record, a
 * single customer or settlement in full, the conversion summary, or a paged list. Every response
 * callback first calls checkRead, which demands explicit flags saying nothing was granted, created
 * or performed, and rows go through checkRow's id test; any mismatch throws JSONException. Lists
 * page backward by id through the before cursor, with seen and more carrying state across pages
 * until load resets them.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native workspace for an already-qualified specialist. Live queries only;
 * neither qualification nor a conversion transaction is created by this page. */
public final class SpecialistPages {
    /**
     * Returns null for any key outside the five listed; otherwise writes the key into the caller's
     * own args bundle as page_key, which is how every later step of Workspace recovers it.
     */
    public static Fragment create(String key, Bundle args) {
        if (!Arrays.asList("specialist-console", "specialist-customers",
                "specialist-orders", "specialist-settlement",
                "specialist-invites").contains(key)) return null;
        Workspace page = new Workspace();
        args.putString("page_key", key);
        page.setArguments(args);
        return page;
    }

    /**
     * Accepts 1 to 20 decimal digits with no leading zero. A 20-digit id is also compared as a
     * string with the largest unsigned 64-bit value; equal lengths make that string order numeric,
     * so "18446744073709551616" is rejected.
     */
    private static boolean validId(String id) {
        return id != null && id.matches("[1-9][0-9]{0,19}") &&
                (id.length() < 20 || id.compareTo("18446744073709551615") <= 0);
    }

    /**
     * Orders canonical digit strings numerically: the shorter one is smaller, and only equal
     * lengths fall back to string order. For example, "99" against "100" gives a negative result,
     * where a plain compareTo would put "99" after "100".
     */
    private static int compareIds(String left, String right) {
        return left.length() == right.length() ? left.compareTo(right) :
                Integer.compare(left.length(), right.length());
    }

    public static final class Workspace extends RightsScreen {
        /**
         * Cursor for the next list request; "0" asks for the newest page, and any other value
         * bounds the ids from above.
         */
        private String before = "0";
        /**
         * Ids already drawn across pages, so overlapping pages never draw a row twice; an empty
         * set after a page selects the empty message.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * The current continue button, removed from content before each new page is appended so
         * only one exists at the bottom.
         */
        private Button more;

        private String pageKey() {
            return scope().getString("page_key", "");
        }

        /**
         * The customer and settlement pages switch to detail titles when the arguments carry a
         * record id.
         */
        @Override protected String title() {
            switch (pageKey()) {
                case "specialist-console": return "热爱专员工作台";
                case "specialist-customers":
                    return scope().containsKey("attribution_id") ? "客户与服务记录" : "专员客户";
                case "specialist-orders": return "订单与归因";
                case "specialist-settlement":
                    return scope().containsKey("allocation_id") ? "结算明细" : "结算记录";
                case "specialist-invites": return "已有邀请记录";
                default: return "热爱专员工作台";
            }
        }

        /**
         * Clears the pagination state on every load, so a reload restarts from the newest page.
         * Precedence: console and invites first, then attribution_id, then allocation_id whatever
         * the key, then the conversion summary; specialist-customers lists customers and
         * specialist-orders falls through to the settlement list.
         */
        @Override protected void load() {
            resetLedgerBatch();
            clear();
            seen.clear();
            before = "0";
            more = null;
            String key = pageKey();
            if (key.equals("specialist-console")) { overview(); return; }
            if (key.equals("specialist-invites")) { invite(); return; }
            String attribution = scope().getString("attribution_id", "");
            if (!attribution.isEmpty()) {
                // A malformed id only shows a message; no request is made.
                if (!validId(attribution)) {
                    state.setText("请从本人的客户列表选择记录");
                    return;
                }
                // The returned customer must carry exactly the requested id before the page is
                // cleared and drawn in full.
                read("api_account_v3.php", "specialist_customer", fields("attribution_id", attribution),
                        json -> { checkRead(json); JSONObject row = json.optJSONObject("customer");
                            checkRow(row, attribution); clear(); drawCustomer(row, true); });
                return;
            }
            String allocation = scope().getString("allocation_id", "");
            if (!allocation.isEmpty()) {
                if (!validId(allocation)) {
                    state.setText("请从本人的结算列表选择记录");
                    return;
                }
                read("api_account_v3.php", "specialist_settlement",
                        fields("allocation_id", allocation),
                        json -> { checkRead(json); JSONObject row = json.optJSONObject("settlement");
                            checkRow(row, allocation); clear(); drawSettlement(row, true); });
                return;
            }
            if (key.equals("specialist-settlement")) {
                read("api_account_v3.php", "specialist_conversion", Collections.emptyMap(),
                        json -> {
                            checkRead(json);
                            JSONObject conversion = json.optJSONObject("conversion");
                            // A missing key fails too, since opt returns null and null never
                            // equals Boolean.FALSE; transferable and rate must be present with a
                            // JSON null value.
                            if (conversion == null ||
                                    !Boolean.FALSE.equals(conversion.opt("conversion_rules_verified")) ||
                                    !Boolean.FALSE.equals(conversion.opt("conversion_performed")) ||
                                    !conversion.has("transferable") || !conversion.isNull("transferable") ||
                                    !conversion.has("rate") || !conversion.isNull("rate") ||
                                    !"wallet_quantity_not_spendable".equals(
                                            conversion.optString("quantity_semantics"))) {
                                throw new JSONException("conversion contract incomplete");
                            }
                            clear();
                            LinearLayout card = archiveCard("结算概览与转入", null);
                            fact(card, "原记录已转入", decimal(conversion, "converted_total") + " 张通用卡");
                            fact(card, "净结算未转入", decimal(conversion, "eligible_unconverted") + " 张通用卡");
                            fact(card, "钱包持有基础量", decimal(conversion, "token_wallet_quantity") + " 张通用卡");
                            fact(card, "本人现金可用余额", decimal(conversion, "alipay_available"));
                            hint("持有量、净结算记录和实际可兑付金额不同。本页查询不发起转换；可另行核对原净结算并由本人明确确认。");
                            nav(card, "核对原净结算转入", null, "specialist-conversion", new Bundle());
                            nav(card, "查看本人现金流水", null, "cash-records", new Bundle());
                            // fetch does not clear, so the settlement list is appended below this
                            // summary card and hint.
                            fetch(false);
                        });
                return;
            }
            fetch(key.equals("specialist-customers"));
        }

        private void overview() {
            read("api_account_v3.php", "specialist_overview", Collections.emptyMap(), json -> {
                checkRead(json);
                JSONObject specialist = json.optJSONObject("specialist");
                JSONObject counts = json.optJSONObject("counts");
                // The returned specialist id must equal the current session uid, access must be
                // exactly true, and the evidence array must be non-empty.
                if (specialist == null ||
                        !host().runtime().sessions.capture().stamp.uid.equals(specialist.optString("id")) ||
                        !Boolean.TRUE.equals(specialist.opt("specialist_workspace_access")) ||
                        specialist.optJSONArray("qualification_evidence") == null ||
                        specialist.getJSONArray("qualification_evidence").length() == 0 || counts == null) {
                    throw new JSONException("specialist owner unknown");
                }
                clear();
                LinearLayout card = card();
                ui.add(card, ui.text(specialist.optString("display_name", "热爱专员"), 21, Ui.INK, true), -2);
                fact(card, "当前服务客户", decimal(counts, "current"));
                fact(card, "正在联系", decimal(counts, "contacting"));
                fact(card, "原记录已完成", decimal(counts, "completed"));
                nav(card, "客户与服务记录", null, "specialist-customers", new Bundle());
                nav(card, "订单与归因记录", null, "specialist-orders", new Bundle());
                nav(card, "结算与转入记录", null, "specialist-settlement", new Bundle());
                nav(card, "核对原净结算转入", null, "specialist-conversion", new Bundle());
                nav(card, "已有邀请记录", null, "specialist-invites", new Bundle());
                nav(card, "原自动获客与跟进", null, "original-leads", new Bundle());
                hint("保留本人已有服务与结算。新的付费开通和推广业务暂不开放。");
            });
        }

        private void invite() {
            read("api_account_v3.php", "specialist_invite_record", Collections.emptyMap(), json -> {
                checkRead(json);
                // has only checks that the key is present, so an invite_record sent as JSON null
                // passes here.
                if (!Boolean.FALSE.equals(json.opt("new_business_open")) || !json.has("invite_record")) {
                    throw new JSONException("invite contract incomplete");
                }
                clear();
                JSONObject row = json.optJSONObject("invite_record");
                // A JSON null record reaches this branch and shows the empty state instead of a
                // card.
                if (row == null) {
                    empty("未查到本人已有邀请码");
                    hint("不会为查看此页创建邀请码或开通新业务。");
                    return;
                }
                checkRow(row, null);
                LinearLayout card = card();
                ui.add(card, ui.text("已有邀请档案", 21, Ui.INK, true), -2);
                fact(card, "记录编号", row.getString("id"));
                fact(card, "原邀请码", text(row, "invite_code"));
                fact(card, "原状态", text(row, "status"));
                fact(card, "创建时间", text(row, "created_at"));
                fact(card, "更新时间", text(row, "updated_at"));
                nav(card, "查看已有客户来源", null, "specialist-customers", new Bundle());
                hint("原邀请码仅作历史核对，不恢复已撤销状态，不生成新的付费推广或开通链接。");
            });
        }

        private void fetch(boolean customers) {
            // Captured at call time so the order checks compare against the cursor this request
            // was actually sent with.
            String cursor = before;
            read("api_account_v3.php", customers ? "specialist_customers" : "specialist_settlements",
                    fields("before_id", cursor), json -> {
                        checkRead(json);
                        JSONArray items = json.optJSONArray("items");
                        // Pages above 30 rows, a non-boolean has_more or any sort other than
                        // id_desc reject the whole page before anything is drawn.
                        if (items == null || items.length() > 30 ||
                                !(json.opt("has_more") instanceof Boolean) ||
                                !"id_desc".equals(json.optString("sort"))) {
                            throw new JSONException("specialist cursor unknown");
                        }
                        List<JSONObject> ordered = new ArrayList<>();
                        // The first page has no upper bound. Later pages must stay strictly below
                        // the cursor, with each id also below the one before it: with cursor
                        // "120", ids "118" then "95" pass, while "120" or "130" throws.
                        String lastCursor = cursor.equals("0") ? null : cursor;
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject row = items.getJSONObject(i);
                            checkRow(row, null);
                            String id = row.getString("id");
                            if (lastCursor != null && compareIds(id, lastCursor) >= 0) {
                                throw new JSONException("specialist cursor order invalid");
                            }
                            ordered.add(row);
                            lastCursor = id;
                        }
                        boolean hasNext = json.getBoolean("has_more");
                        String nextCursor = json.optString("next_before", "");
                        // When more pages exist, next_before must equal this page's last id; a
                        // last row "95" requires next_before "95". lastCursor cannot be null here,
                        // since ordered is non-empty.
                        if (hasNext && (ordered.isEmpty() || !lastCursor.equals(nextCursor))) {
                            throw new JSONException("specialist next cursor invalid");
                        }
                        if (more != null) content.removeView(more);
                        for (JSONObject row : ordered) {
                            // Rows already seen on an earlier page are skipped without redrawing.
                            if (!seen.add(row.getString("id"))) continue;
                            if (customers) drawCustomer(row, false);
                            else drawSettlement(row, false);
                        }
                        // Checked against every page read so far, so the empty message appears
                        // only when nothing was ever drawn.
                        if (seen.isEmpty()) empty(customers ? "暂未查到本人已有客户记录" : "暂未查到本人已有结算记录");
                        // Returns to "0" once the end is reached, so a later fetch would start
                        // again from the newest page.
                        before = hasNext ? nextCursor : "0";
                        if (hasNext) {
                            more = ui.button(customers ? "继续读取更早客户" : "继续读取更早结算", false, () -> {
                                // Taps are ignored while the inherited requesting flag is set,
                                // which prevents a second request for the same cursor.
                                if (!requesting) fetch(customers);
                            });
                            ui.add(content, more, 48);
                        } else {
                            hint("已读取本次查询范围。后续变化可返回列表重新核对。");
                        }
                    });
        }

        private void drawCustomer(JSONObject row, boolean full) throws JSONException {
            String id = row.getString("id");
            String uid = row.optString("uid", "");
            // uid must be a real JSON string of at most 10 digits with no leading zero, so the
            // parse below cannot overflow a long or fail.
            if (!(row.opt("uid") instanceof String) || !uid.matches("[1-9][0-9]{0,9}")) {
                throw new JSONException("customer user scope incomplete");
            }
            long customerUid = Long.parseLong(uid);
            // List mode adds one summary row that reopens this page with the attribution id, which
            // load then routes to the detail read.
            if (!full) {
                record(content, row.optString("display_name", "服务客户"), "客户账号 " + uid,
                        text(row, "first_clicked_at"), text(row, "status"), "specialist-customers",
                        args("attribution_id", id));
                return;
            }
            LinearLayout card = card();
            ui.add(card, ui.text(row.optString("display_name", "服务客户"), 19, Ui.INK, true), -2);
            fact(card, "客户标识", uid);
            fact(card, "服务记录编号", id);
            fact(card, "原状态", text(row, "status"));
            fact(card, "来源", text(row, "source"));
            fact(card, "首次触达", text(row, "first_clicked_at"));
            if (full) {
                fact(card, "最近触达", text(row, "last_clicked_at"));
                fact(card, "最近联系", text(row, "last_contact_at"));
                fact(card, "原开通时间", text(row, "activated_at"));
                fact(card, "原来源订单", text(row, "source_order_id"));
                // Opens a private chat addressed by the parsed customer uid.
                ui.add(card, ui.button("与本记录客户沟通", false, () ->
                        host().openChat("private", customerUid, row.optString("display_name", "客户"))), 48);
            } else nav(card, "查看服务与归因", null, "specialist-customers", args("attribution_id", id));
        }

        private void drawSettlement(JSONObject row, boolean full) throws JSONException {
            String id = row.getString("id");
            // An empty or missing asset_code rejects the row before any amount is shown.
            if (row.optString("asset_code", "").isEmpty()) {
                throw new JSONException("settlement asset absent");
            }
            // List rows show the signed amount with the asset name and link back to the current
            // page key with allocation_id, which load sends to the detail read.
            if (!full) {
                record(content, signed(decimal(row, "amount"), true) + " " +
                                AssetPages.name(row.optString("asset_code")),
                        row.optString("customer_name", "结算记录"), text(row, "created_at"),
                        text(row, "status"), pageKey(), args("allocation_id", id));
                return;
            }
            LinearLayout card = card();
            ui.add(card, ui.text(row.optString("customer_name", "结算记录"), 19, Ui.INK, true), -2);
            fact(card, "分配记录编号", id);
            fact(card, "原金额", decimal(row, "amount") + " " + AssetPages.name(row.getString("asset_code")));
            fact(card, "原状态", text(row, "status"));
            fact(card, "原来源订单", text(row, "campaign_order_id"));
            fact(card, "原客户标识", text(row, "customer_uid"));
            fact(card, "创建时间", text(row, "created_at"));
            if (full) {
                fact(card, "原冲回金额", decimal(row, "reversed_amount") + " " +
                        AssetPages.name(row.getString("asset_code")));
                fact(card, "原分账事件", text(row, "event_id"));
                fact(card, "原入账标记时间", text(row, "paid_at"));
                hint("原结算状态、现金转入与银行实收分别核实，不据此发起兑付。");
            } else nav(card, "核对订单与结算明细", null, pageKey(), args("allocation_id", id));
        }

        /**
         * Each flag must be an actual JSON boolean with exactly this value; a missing key or the
         * string "false" fails.
         */
        private void checkRead(JSONObject json) throws JSONException {
            if (!Boolean.TRUE.equals(json.opt("read_only")) ||
                    !Boolean.FALSE.equals(json.opt("qualification_granted")) ||
                    !Boolean.FALSE.equals(json.opt("invite_created")) ||
                    !Boolean.FALSE.equals(json.opt("asset_operation_performed"))) {
                throw new JSONException("readonly specialist projection not verified");
            }
        }

        /**
         * The id must be a JSON string, not a number, must pass validId, and must equal expected
         * when one is given.
         */
        private void checkRow(JSONObject row, String expected) throws JSONException {
            if (row == null || !(row.opt("id") instanceof String) || !validId(row.getString("id")) ||
                    (expected != null && !expected.equals(row.getString("id")))) {
                throw new JSONException("specialist original identity incomplete");
            }
        }
    }
}
