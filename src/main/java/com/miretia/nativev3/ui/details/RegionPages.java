/*
 * Builds the read-only screens for the user's own original region seats, linked users and revenue
 * records. Each screen reads from the server and rejects any response that fails its shape or
 * ordering checks. create maps a page key to one of four screen classes and records the key in the
 * arguments. Seats pages backwards through seat ids with a before_id cursor. Seat shows one seat
 * and links to Users and Revenue through a scope built by readScope. Users and Revenue page by
 * number, 30 rows at a time, and each keeps a set of rows already drawn so repeats are skipped.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only pages for the user's own original region seats and their records. */
public final class RegionPages {
    /**
     * Several keys share one screen class, so page_key is the only thing that tells them apart
     * inside the screen. An unknown key returns null before args is touched. Otherwise args is
     * changed in place by adding page_key and is then set as the fragment's arguments.
     */
    public static Fragment create(String key, Bundle args) {
        Fragment fragment;
        switch (key) {
            case "region-lock-history":
            case "region-users":
                fragment = new Users(); break;
            case "region-contract-detail":
            case "region-rules":
                fragment = new Seat(); break;
            case "region-revenue-detail":
            case "region-revenue":
                fragment = new Revenue(); break;
            case "region-contracts":
            case "legacy-agent":
            case "region-console":
            case "service-region":
            case "region-rights":
            case "region-seat-history":
                fragment = new Seats(); break;
            default:
                return null;
        }
        args.putString("page_key", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A non-empty label is returned untrimmed. Otherwise the trimmed country, province and city
     * values are joined in key order. Because camelCase and snake_case copies of the same name
     * collapse into one part, countryName "A", country_name "A" and city_name "B" give "A · B".
     * With no parts at all, the row id is the fallback.
     */
    private static String seatLabel(JSONObject row) {
        String displayed = row.optString("label", "");
        if (!displayed.isEmpty()) return displayed;
        // LinkedHashSet drops duplicates and keeps the first-seen order.
        final LinkedHashSet<String> parts = new LinkedHashSet<>();
        String[] keys = {"countryName", "country_name", "provinceName", "province_name", "cityName", "city_name"};
        for (String key : keys) {
            String value = row.optString(key, "").trim();
            if (!value.isEmpty()) parts.add(value);
        }
        return parts.isEmpty() ? "原区域 #" + row.optString("id")
                : String.join(" · ", parts);
    }

    /**
     * Copies the caller's scope, sets seat_id and removes every per-record key, so a record_id,
     * page or cursor from the current screen cannot carry into the next one. A null kind is
     * accepted and leaves record_kind unset. An invalid seat id, or a kind other than the three
     * listed, throws.
     */
    private static Bundle readScope(Bundle src, String seatId, String kind) {
        if (!validId(seatId) || kind != null && !Arrays.asList(
                "subscription", "trade", "sale").contains(kind))
            throw new IllegalArgumentException("Original region scope required");
        Bundle scope = new Bundle(src);
        scope.putString("seat_id", seatId); scope.remove("record_id"); scope.remove("record_page");
        scope.remove("record_kind"); scope.remove("before_id"); scope.remove("snapshot_id");
        if (kind != null) scope.putString("record_kind", kind); return scope;
    }

    /**
     * Throws unless read_only is exactly Boolean true and each of the other five flags is exactly
     * Boolean false. A missing flag fails because opt returns null, and so does a string such as
     * "false", because it is not a Boolean.
     */
    private static void checkRead(JSONObject response) throws JSONException {
        if (!(Boolean.TRUE.equals(response.opt("read_only")) &&
                Boolean.FALSE.equals(response.opt("region_granted")) &&
                Boolean.FALSE.equals(response.opt("agreement_signed_now")) &&
                Boolean.FALSE.equals(response.opt("payment_performed")) &&
                Boolean.FALSE.equals(response.opt("revenue_distributed")) &&
                Boolean.FALSE.equals(response.opt("new_business_open"))))
            throw new JSONException("original region readonly contract missing");
    }

    // Positive decimal id that fits in an unsigned 64-bit value.
    private static boolean validId(String id) {
        // Allows at most 20 digits with no leading zero. A 20-digit id is compared as text with
        // 2^64 − 1, which is sound because both strings have the same length, so
        // 18446744073709551616 is rejected.
        return id != null && id.matches("[1-9][0-9]{0,19}") &&
                (id.length() < 20 || id.compareTo("18446744073709551615") <= 0);
    }

    // Numeric order of decimal ids without leading zeros.
    private static int compareIds(String a, String b) {
        // A shorter id is always the smaller one, and equal lengths fall back to character order.
        // For example, "99" < "100" by length and "120" < "130" by characters.
        return a.length() == b.length() ? a.compareTo(b)
                : Integer.compare(a.length(), b.length());
    }

    public static final class Seats extends RightsScreen {
        /**
         * Seat ids already drawn on this screen, so an id repeated across batches is shown once.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * before is the cursor for the next request, with "0" meaning the newest batch. more is
         * the current load-more button.
         */
        private String before = "0"; private Button more;
        protected String title() { return "本人区域与原席位"; }
        protected void load() {
            // Resets all paging state, so every load starts again from the newest seat.
            resetLedgerBatch(); clear(); seen.clear(); before = "0"; more = null;
            nav(card(), "查看中国区域地图", null, "region-public-map", new Bundle());
            fetch();
        }
        private void fetch() {
            // Captured so the reply is checked against the cursor that was actually sent, even if
            // before changes later.
            final String current = before;
            read("api_account_v3.php", "own_region_seats", fields("before_id", current), response -> {
                checkRead(response);
                JSONArray rows = response.optJSONArray("items");
                // A batch of more than 30 rows, a non-Boolean has_more, or an unexpected sort or
                // scope throws before any row is drawn.
                if (rows == null || rows.length() > 30 ||
                        !(response.opt("has_more") instanceof Boolean) ||
                        !"id_desc".equals(response.optString("sort")) ||
                        !"all_original_statuses".equals(response.optString("scope")))
                    throw new JSONException("original region cursor unknown");
                // cursor starts at the sent before_id, or null on the first batch. Each id must be
                // a JSON string that is strictly smaller than the one before it. With before 500,
                // rows 480 then 470 pass, while 480 then 490 throws.
                List<JSONObject> items = new ArrayList<>(); String cursor = current.equals("0") ? null : current;
                for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i);
                    String id = row.optString("id", "");
                    if (!(row.opt("id") instanceof String) || !validId(id) ||
                            cursor != null && compareIds(id, cursor) >= 0)
                        throw new JSONException("region unsigned64 cursor invalid");
                    items.add(row); cursor = id; }
                // When more rows remain, next_before must equal the last row's id so the next
                // request resumes right after it. A claim of more with an empty batch throws.
                boolean hasMore = response.getBoolean("has_more"); String next = response.optString("next_before", "");
                if (hasMore && (items.isEmpty() || !cursor.equals(next)))
                    throw new JSONException("region cursor incomplete");
                // Removing the old button first keeps it below the newest rows once it is added
                // again.
                if (more != null) content.removeView(more);
                for (JSONObject row : items) { String seatId = row.getString("id"); if (!seen.add(seatId)) continue;
                    record(content, seatLabel(row), "授权编号 " + seatId,
                            text(row, "created_at"), status(row.optString("status")),
                            "region-contract-detail", args("seat_id", seatId)); }
                // When nothing more remains, before returns to "0" for the next load.
                before = hasMore ? next : "0";
                // The empty message depends on all batches drawn so far, not on this batch alone.
                if (seen.isEmpty()) empty("暂未查到本人名下的原席位记录");
                // The button does nothing while requesting is set, so a second tap cannot start an
                // overlapping fetch.
                if (hasMore) more = ui.button("继续读取更早原席位", false, () -> { if (!requesting) fetch(); });
                else hint("保留本人名下各原状态记录。停用或待核不因查看恢复资格；新席位销售与付款暂不开放。");
                if (hasMore) ui.add(content, more, 48); });
        }
    }

    public static final class Seat extends RightsScreen {
        protected String title() { return "原席位与授权详情"; }
        protected void load() {
            // Without a valid seat_id in scope, no request is made and the prompt replaces the
            // content.
            resetLedgerBatch(); final String id = scope().getString("seat_id", "");
            if (!validId(id)) { clear(); empty("请从本人原席位列表选择区域");
                state.setText(""); return; }
            read("api_account_v3.php", "own_region_detail", fields("seat_id", id), response -> {
                checkRead(response); JSONObject seat = response.optJSONObject("seat");
                JSONObject stats = response.optJSONObject("statistics"); JSONObject agreement = response.optJSONObject("agreement_record");
                // Holds only when both flags are present as Boolean false.
                boolean statusBoundary = Boolean.FALSE.equals(response.opt("scope_recalculated")) &&
                        Boolean.FALSE.equals(response.opt("historical_terms_reconstructed"));
                // The seat must echo the requested id as a JSON string and belong to the uid in
                // the current session capture. Any mismatch throws before clear is called.
                if (seat == null || stats == null || agreement == null ||
                        !(seat.opt("id") instanceof String) || !id.equals(seat.optString("id")) ||
                        !host().runtime().sessions.capture().stamp.uid.equals(seat.optString("user_id")) || !statusBoundary)
                    throw new JSONException("seat owner mismatch");
                clear();
                LinearLayout b = card(); ui.add(b, ui.text(seatLabel(seat), 21, Ui.INK, true), -2);
                fact(b, "原席位编号", id); fact(b, "原状态", text(seat, "status"));
                fact(b, "国家/地区", text(seat, "country_name")); fact(b, "省级范围", text(seat, "province_name"));
                fact(b, "原城市与下级路径", text(seat, "city_name")); fact(b, "原范围层级", text(seat, "tier"));
                fact(b, "原阶段", text(seat, "phase")); fact(b, "原记录时间", text(seat, "created_at"));
                fact(b, "原成交记录", decimal(seat, "final_token") + " " + seat.optString("payment_asset_code", "币种待核对"));
                fact(b, "原支付流水编号", text(seat, "payment_tx_id"));
                b = card(); ui.add(b, ui.text("原签署记录", 20, Ui.INK, true), -2);
                // A true or false value gets its own label, and anything else, including a missing
                // value, gets the label for a value still to be checked.
                Object signed = agreement.opt("signed"); fact(b, "原签署状态", Boolean.TRUE.equals(signed)
                        ? "原记录已签署" : Boolean.FALSE.equals(signed) ? "原记录未签署" : "原标记待核对");
                fact(b, "原签署姓名", text(agreement, "signed_name"));
                fact(b, "原签署时间", text(agreement, "signed_at"));
                if (!Boolean.TRUE.equals(agreement.opt("original_document_available")))
                    hint("当前原记录未返回已签协议正文与版本。原范围及签署时间保留，协议原文需另行核对。");
                b = card(); ui.add(b, ui.text("原经营统计", 20, Ui.INK, true), -2);
                // Figures are shown only when the availability flag is exactly true. Otherwise a
                // single placeholder row stands in for them.
                if (Boolean.TRUE.equals(stats.opt("revenue_records_available"))) {
                    fact(b, "原记录合计 · 通用卡", decimal(stats, "recorded_amount_total"));
                    fact(b, "个人订阅原指标量", decimal(stats, "personal_subscription_metric_count"));
                    fact(b, "商家订阅原指标量", decimal(stats, "merchant_subscription_metric_count"));
                    fact(b, "原事件记录数", decimal(stats, "total_event_count"));
                } else fact(b, "经营统计", "原资料暂无法核对");
                if (Boolean.TRUE.equals(stats.opt("user_statistics_available"))) {
                    fact(b, "原关联用户 · 去重", decimal(stats, "distinct_active_users"));
                    fact(b, "有效关联记录数", decimal(stats, "active_link_records"));
                } else fact(b, "原关联用户数", "原资料暂无法核对");
                hint("历史金额与指标保留原记录，不代表新授权、可提现金额或银行到账。停用状态不会因查询恢复。");
                b = card(); ui.add(b, ui.text("本人原区域明细", 20, Ui.INK, true), -2);
                // Each link gets its own scope from readScope. The null kind goes to Users, and
                // the three kinds pick the server method in Revenue.
                nav(b, "区域关联用户原记录", null, "region-users", readScope(scope(), id, null));
                nav(b, "订阅经营原记录", null, "region-revenue", readScope(scope(), id, "subscription"));
                nav(b, "交易手续费原记录", null, "region-revenue", readScope(scope(), id, "trade"));
                nav(b, "下级席位成交原记录", null, "region-revenue", readScope(scope(), id, "sale")); });
        }
    }

    public static final class Users extends RightsScreen {
        private final Set<String> seen = new HashSet<>();
        /**
         * next is the page to request. total is the server's count and stays -1 until the first
         * reply.
         */
        private int next = 1, total = -1; private Button more;
        protected String title() { return "原区域用户与锁定记录"; }
        protected void load() { resetLedgerBatch();
            // Only page 1 clears the screen. A later load keeps the rows already shown and
            // requests the next page.
            if (next == 1) { clear(); seen.clear(); } fetch(); }
        private void fetch() {
            // This check is looser than validId: any positive decimal of any length passes.
            final String id = scope().getString("seat_id", ""); if (!id.matches("[1-9][0-9]*")) {
                state.setText("请从本人原席位进入"); return; }
            final int page = next;
            read("api_app.php", "list_region_partner_locked_users", fields("seat_id", id,
                    "page", String.valueOf(page), "page_size", "30"), response -> {
                JSONArray rows = response.optJSONArray("items");
                // The reply must carry the requested page number and a total, or it throws.
                if (rows == null || response.optInt("page", -1) != page || !response.has("total"))
                    throw new JSONException("region page incomplete");
                if (more != null) content.removeView(more); total = response.getInt("total");
                for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i);
                    String uid = row.optString("id", ""); if (!uid.matches("[1-9][0-9]*"))
                        throw new JSONException("region user invalid");
                    // The key joins the user id with source type, source id and lock time. The
                    // same user therefore shows once for each distinct lock record.
                    String key = uid + "/" + row.optString("source_type") + "/" + row.optString("source_id") + "/" + row.optString("lock_at");
                    if (!seen.add(key)) continue; LinearLayout b = card();
                    ui.add(b, ui.text(row.optString("display_name", row.optString("username", "原区域用户")), 18, Ui.INK, true), -2);
                    fact(b, "用户标识", uid); fact(b, "原来源类型", text(row, "source_type"));
                    fact(b, "原来源编号", text(row, "source_id")); fact(b, "原锁定时间", text(row, "lock_at")); }
                // next only advances after a reply passes every check.
                next = page + 1; if (page == 1 && rows.length() == 0) empty("本次没有返回原区域锁定用户");
                // More is offered while the pages read so far fall short of total and this page
                // had rows. With total 65, page 1 gives 30 < 65, page 2 gives 60 < 65, and page 3
                // gives 90, so the button stops.
                if (page * 30 < total && rows.length() > 0) {
                    more = ui.button("继续读取原记录", false, () -> { if (!requesting) fetch(); });
                    ui.add(content, more, 48);
                } else hint("已读取当前原区域返回的记录。锁定状态由服务器原记录决定。"); });
        }
    }

    public static final class Revenue extends RightsScreen {
        private final Set<String> seen = new HashSet<>();
        /**
         * next is the page for list mode. In detail mode record_page takes its place.
         */
        private int next = 1; private Button more;
        protected String title() { return "原区域经营记录"; }
        /**
         * The card of own services is built only with page 1, so loading further pages does not
         * repeat it.
         */
        protected void load() { resetLedgerBatch(); if (next == 1) { clear(); seen.clear();
            LinearLayout b = archiveCard("相关服务", null);
            ownNav(b, "核对本人通用卡流水", "token-ledger"); ownNav(b, "进入本人通用卡回收", "withdraw-application");
            ownNav(b, "核对本人现金流水", "cash-records"); ownNav(b, "进入本人现金提现", "cash-application");
            hint("区域收益记录不等于现金到账或可提现金额。请在本人账本核对；进入办理页后仍按原余额、资格和本人确认处理。"); }
            fetch(); }
        /**
         * Takes the session capture when the row is built. A tap opens the page only if the
         * fragment is added, resumed and focused and sessions.current accepts that same capture.
         */
        private void ownNav(LinearLayout b, String title, String page) {
            SessionManager sessions = host().runtime().sessions;
            SessionManager.Capture capture = sessions.capture();
            ui.add(b, ui.item(title, null, null, () -> {
                if (isAdded() && isResumed() && host() != null && getActivity().hasWindowFocus()
                        && sessions.current(capture)) host().openDetail(page, new Bundle()); }), -2);
        }
        private void fetch() {
            final String id = scope().getString("seat_id", ""); if (!id.matches("[1-9][0-9]*")) {
                state.setText("请从本人原席位进入"); return; }
            // A non-empty record_id switches the screen to detail mode for one row. A missing
            // record_kind defaults to subscription.
            final String kind = scope().getString("record_kind", "subscription");
            final String exactId = scope().getString("record_id", "");
            // Any kind other than trade or sale uses the subscription method.
            String method = kind.equals("trade") ? "list_region_ops_trade_fee_records"
                    : kind.equals("sale") ? "list_region_ops_sales_records"
                    : "list_region_ops_subscription_records";
            // A detail scope carries record_page, so the detail screen asks for the same page the
            // row was listed on.
            final int page = scope().getInt("record_page", next);
            read("api_app.php", method, fields("seat_id", id,
                    "page", String.valueOf(page), "page_size", "30"), response -> {
                JSONArray rows = response.optJSONArray("items");
                if (rows == null || response.optInt("page", -1) != page || !response.has("total"))
                    throw new JSONException("revenue incomplete"); if (more != null) content.removeView(more);
                boolean any = false;
                for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i);
                    // Sale rows are identified by their seat_id field instead of id.
                    String rowId = row.optString(kind.equals("sale") ? "seat_id" : "id", "");
                    if (!rowId.matches("[1-9][0-9]*")) throw new JSONException("revenue id invalid");
                    // In detail mode only the matching row is drawn and seen is not used. In list
                    // mode, repeated ids are skipped.
                    if (!exactId.isEmpty() && !exactId.equals(rowId)) continue;
                    if (exactId.isEmpty() && !seen.add(rowId)) continue; any = true;
                    // Each list row links to detail with its kind, id and page, so that screen can
                    // fetch the row again.
                    if (exactId.isEmpty()) { Bundle extra = args("seat_id", id); extra.putString("record_kind", kind);
                        extra.putString("record_id", rowId); extra.putInt("record_page", page);
                        record(content, signed(decimal(row, "my_income_token"), true) + " 张通用卡",
                                kind.equals("sale") ? row.optString("label", "下级区域")
                                : kind.equals("trade") ? "交易手续费" : "订阅经营",
                                text(row, kind.equals("sale") ? "sold_at" : "created_at"), null,
                                "region-revenue-detail", extra); }
                    else { LinearLayout b = card(); ui.add(b, ui.text(kind.equals("sale") ? row.optString("label", "原下级席位")
                            : kind.equals("trade") ? "原交易手续费" : "原订阅经营", 18, Ui.INK, true), -2);
                        fact(b, "原记录编号", rowId);
                        fact(b, "本人原收益 · 通用卡", decimal(row, "my_income_token"));
                        fact(b, "原时间", text(row, kind.equals("sale") ? "sold_at" : "created_at"));
                        // The extra attribution and buyer fields appear only in detail mode.
                        if (!exactId.isEmpty()) { if (kind.equals("sale")) { fact(b, "原买方标识", text(row, "buyer_user_id"));
                                fact(b, "原成交通用卡", decimal(row, "sale_token")); }
                            else { fact(b, "原归因类型", text(row, "ref_type")); fact(b, "原归因编号", text(row, "ref_id"));
                                fact(b, "原说明", text(row, "reference")); fact(b, "原指标量", decimal(row, "metric_count")); } }
                        else { Bundle extra = args("seat_id", id); extra.putString("record_kind", kind);
                            extra.putString("record_id", rowId); extra.putInt("record_page", page);
                            nav(b, "查看此笔原记录", null, "region-revenue-detail", extra); } }
                }
                // An empty message appears only when page 1 drew nothing. The wording depends on
                // whether a single record was sought.
                if (!any && page == 1) empty(exactId.isEmpty() ? "本次未返回对应经营记录"
                        : "所选原记录本次未返回，请回原列表核对");
                // Only list mode offers more pages, using the same rows-and-total arithmetic as
                // Users.
                next = page + 1; if (exactId.isEmpty() && page * 30 < response.getInt("total") && rows.length() > 0) {
                    more = ui.button("继续读取原记录", false, () -> { if (!requesting) fetch(); }); ui.add(content, more, 48); }
                // The detail hint follows the record card. It appears even when the sought row was
                // not returned.
                if (!exactId.isEmpty()) hint("原经营入账与实际兑付分别核实，本页不发起支付或改变原归因。"); });
        }
    }
}
