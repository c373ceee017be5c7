/*
 * Builds read-only personal history pages for an Android app. A factory turns a page key into a
 * page and stores the key in the page's arguments. Most pages post one read to the account
 * endpoint and reject the whole response unless its flags say it is read-only and that no claim,
 * reward or settlement took place. Only then do they draw cards or ledger rows. The Records base
 * pages through results with a descending id cursor and refuses out-of-order or repeated ids. The
 * two pool pages also send per-pool quote requests, and they drop late callbacks by checking
 * attachment, a generation counter and the captured session.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.AmountDisplay;
import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.domain.OriginalPoolHolding;
import com.miretia.nativev3.domain.PoolExitAvailability;
import com.miretia.nativev3.domain.WalletSnapshot;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.RootFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the page factory, shared validators and render helpers, and the page classes. The outer
 * class keeps no state; each page holds its own.
 */
public final class PersonalReadPages {
    /**
     * Chooses a page class by exact key match. An unmatched key returns null and leaves args
     * untouched. "historical-detail" also returns null unless args already carries legacy_kind.
     * key must be non-null. args must be non-null whenever a page is chosen. SigninStatus and
     * UaDividends have no key in this method.
     */
    public static Fragment create(String key, Bundle args) {
        Fragment page;
        // Two keys share one class here. The key itself is still stored under page_key, so the
        // page receives the exact key it was opened with.
        if (key.equals("signin") || key.equals("signin-done")) page = new NativeSigninPage();
        else if (key.equals("signin-records")) page = new SigninRecords();
        else if (key.equals("whale-history")) page = new UaPools();
        else if (key.equals("task-once-records")) page = new TaskOnceRecords();
        else if (key.equals("realname") || key.equals("realname-status"))
            page = new RealnameStatus();
        else if (key.equals("historical-rights"))
            page = new HistoryOverview();
        else if (key.equals("legacy-records")) page = new LegacyRecords();
        else if (key.equals("historical-detail") && args.containsKey("legacy_kind"))
            page = new LegacyDetail();
        else if (key.equals("ub-history")) page = new UbArchive();
        else page = null;
        // The caller's own Bundle is written to and then handed to the page, so the caller must
        // not reuse it for another page.
        if (page != null) {
            args.putString("page_key", key);
            page.setArguments(args);
        }
        return page;
    }

    /**
     * Only a JSON boolean true passes. A missing field makes opt return null, and a string "true"
     * is not a Boolean, so both fail the check.
     */
    private static void readOnly(JSONObject body) throws JSONException {
        if (!Boolean.TRUE.equals(body.opt("read_only")))
            throw new JSONException("Personal readonly flag missing");
    }

    /**
     * The field must be a JSON string. A numeric id such as 42 fails even though its digits would
     * be valid, and so does a string with a leading zero. The checked string is returned as is, so
     * callers compare ids as text.
     */
    private static String id(JSONObject row, String field) throws JSONException {
        Object value = row.opt(field);
        if (!(value instanceof String) || !valid((String)value))
            throw new JSONException("Original identifier missing");
        return (String)value;
    }

    // 正整数字符串，且不超过无符号 64 位上限。
    private static boolean valid(String id) {
        // The regex allows 1 to 20 digits with no leading zero, so "0" and "007" fail. Any id
        // under 20 digits always fits in 64 bits. At exactly 20 digits the lengths match, so
        // string order equals numeric order: "18446744073709551615" passes and
        // "18446744073709551616" fails. Because "0" is never valid, Records can use it as a
        // first-page cursor.
        return id != null && id.matches("[1-9][0-9]{0,19}") && (id.length() < 20
            || id.compareTo("18446744073709551615") <= 0);
    }

    /**
     * Orders valid ids numerically without parsing them, which also works above the signed long
     * range. A shorter id is smaller; ids of equal length compare as text. Example: "9" versus
     * "10" gives a negative result by length, whereas plain String.compareTo would put "9" after
     * "10". This relies on the no-leading-zero rule enforced by valid.
     */
    private static int compare(String left, String right) {
        return left.length() == right.length()
            ? left.compareTo(right) : Integer.compare(left.length(), right.length());
    }

    /**
     * Draws one sign-in row as its own card, with a validated id in the heading. id runs first, so
     * a row with a bad id throws before any card is added. Only SigninStatus calls it, to show
     * today's record.
     */
    private static void signinRecord(DetailScreen screen, JSONObject row) throws JSONException {
        String id = id(row, "id");
        LinearLayout box = screen.card();
        screen.ui.add(box, screen.ui.text("原签到记录 #" + id, 16, 0xffd6d6d6, true), -2);
        screen.fact(box, "签到日期", DetailScreen.text(row, "sign_date"));
        screen.fact(box, "原福利卡处理量", DetailScreen.decimal(row, "ua_unlock"));
        screen.fact(box, "原福利卡成本", DetailScreen.decimal(row, "ua_cost"));
        screen.fact(box, "原算力卡奖励", DetailScreen.decimal(row, "ub_reward"));
        screen.fact(box, "原通用卡奖励", DetailScreen.decimal(row, "token_reward"));
        screen.fact(box, "原规则标识", DetailScreen.text(row, "rule_tag"));
        screen.fact(box, "原记录时间", DetailScreen.text(row, "created_at"));
    }

    /**
     * Maps each allowed legacy kind to the source table the server must report. Any other kind
     * throws, so legacyFlags rejects unknown kinds before checking anything else about the page.
     */
    private static String table(String kind) throws JSONException {
        if (kind.equals("synthesis")) return "synthesis_orders";
        if (kind.equals("accelerate_413")) return "ub_accelerate_413";
        throw new JSONException("Unknown original history kind");
    }

    /**
     * Besides read_only being true, the body must echo the requested kind and its matching source
     * table. Settlement, withdrawal eligibility and claim must each be a literal JSON false. A
     * missing flag yields null from opt and fails the check just as a true would.
     */
    private static void legacyFlags(JSONObject body, String kind) throws JSONException {
        readOnly(body);
        if (!kind.equals(body.optString("kind")) || !table(kind).equals(body.optString("source_table"))
            || !Boolean.FALSE.equals(body.opt("settlement_verified"))
            || !Boolean.FALSE.equals(body.opt("withdrawal_eligibility_verified"))
            || !Boolean.FALSE.equals(body.opt("claim_performed"))) {
            throw new JSONException("Legacy owner source mismatch");
        }
    }

    /**
     * layered is true only on the detail page. In that mode the card gets a claim link for
     * synthesis orders, a hint and a feedback card. With layered false, a RightsScreen gets a
     * single ledger row and any other screen gets a card linking to the detail page. LegacyRecords
     * is a RightsScreen through Records, so its list always takes the ledger-row path.
     */
    private static void legacyRecord(DetailScreen screen, JSONObject row, String kind, boolean layered)
        throws Exception {
        // 列表页以账目行展示；详情页或非权益页以卡片展示。
        String id = id(row, "id");
        if (layered || !(screen instanceof RightsScreen)) {
            LinearLayout box = screen.card();
            screen.ui.add(box, screen.ui.text((kind.equals("synthesis") ? "原合成订单 #" : "原加速记录 #")
                + id, 17, 0xffd6d6d6, true), -2);
            if (kind.equals("synthesis")) {
                // The raw status code is shown only inside a "pending check" label; it is not
                // translated here.
                screen.fact(box, "原状态", "待核对（代码" + DetailScreen.text(row, "status_raw") + "）");
                screen.fact(box, "原期次", DetailScreen.text(row, "round_name"));
                screen.fact(box, "原投入资产", AssetPages.name(row.optString("fuel_code")));
                screen.fact(box, "原投入数量", DetailScreen.decimal(row, "fuel_amount"));
                screen.fact(box, "原目标算力卡", DetailScreen.decimal(row, "target_ub_amount"));
                screen.fact(box, "原开始时间", DetailScreen.text(row, "start_time"));
                screen.fact(box, "原结束时间", DetailScreen.text(row, "end_time"));
            } else {
                screen.fact(box, "原锁定福利卡", DetailScreen.decimal(row, "ua_locked"));
                screen.fact(box, "原通用卡支付", DetailScreen.decimal(row, "token_paid"));
                screen.fact(box, "原每日释放", DetailScreen.decimal(row, "daily_release"));
                screen.fact(box, "原已释放记录", DetailScreen.decimal(row, "released_total"));
                screen.fact(box, "原剩余天数", DetailScreen.decimal(row, "remaining_days"));
                screen.fact(box, "原建立时间", DetailScreen.text(row, "created_at"));
            }
            // This card links to the detail page with the same two keys, legacy_kind and
            // record_id, that LegacyDetail reads and validates.
            if (!layered) {
                Bundle args = DetailScreen.args("legacy_kind", kind);
                args.putString("record_id", id);
                screen.nav(box, "核对本人原记录", null, "historical-detail", args);
            } else {
                // Only synthesis orders get a claim-check link, keyed by order_id. Accelerate
                // records get the hint and the feedback card only.
                if (kind.equals("synthesis"))
                    screen.nav(box, "核对原单领取及结果", null, "synthesis-stored-claim",
                        DetailScreen.args("order_id", id));
                screen.hint("按本人历史原记录核对；领取需另行核对原条件并由本人明确确认，本次查询不领取。");
                feedback(screen);
            }
            return;
        }
        // In the ledger row a synthesis order is summarised by its fuel amount and asset name, and
        // an accelerate record by released_total. The two kinds also take their time from
        // different fields, start_time and created_at.
        Bundle args = DetailScreen.args("legacy_kind", kind);
        args.putString("record_id", id);
        ((RightsScreen)screen).record(
            screen.content,
            kind.equals("synthesis") ? RightsScreen.signed(DetailScreen.decimal(row, "fuel_amount"), false)
                + " " + AssetPages.name(row.optString("fuel_code")) : RightsScreen.signed(
                    DetailScreen.decimal(row, "released_total"), true),
            (kind.equals("synthesis") ? "合成订单 #" : "加速记录 #") + id,
            DetailScreen.text(row, kind.equals("synthesis") ? "start_time" : "created_at"), null,
            "historical-detail", args);
    }

    /**
     * Adds a separate card with one item. Tapping it asks the host to show the composer fragment.
     * The card is appended wherever the calling page is in its drawing.
     */
    private static void feedback(DetailScreen screen) {
        LinearLayout box = screen.card();
        screen.ui.add(box, screen.ui.item("提交反馈核对", null, null,
            () -> screen.host().show(RootFragment.composer(false), true)), -2);
    }

    /**
     * Pages through a personal record list from newest to oldest. before is the cursor sent next;
     * "0" means the first page. seen collects every id drawn so far, and more is the current "load
     * earlier" button, or null.
     */
    private abstract static class Records extends RightsScreen {
        private String before = "0";
        private final Set<String> seen = new HashSet<>();
        private Button more;

        /**
         * Clears the screen, the cursor, seen and the button together. If seen were kept, the
         * re-fetched first page would repeat ids already in it and fail the duplicate check.
         */
        @Override protected void load() {
            resetLedgerBatch();
            clear(); before = "0"; seen.clear(); more = null;
            fetch();
        }

        private void fetch() {
            // The cursor sent with this request is copied so the callback checks the returned rows
            // against exactly that value.
            String requested = before;
            read("api_account_v3.php", action(), requestFields(requested), body -> {
                // The shared read-only check runs first, then the subclass's checkPage, and only
                // after both does parsing of the items begin.
                String previous = requested; PersonalReadPages.readOnly(body); checkPage(body);
                JSONArray rows = body.optJSONArray("items");
                // A page may hold at most 30 rows and must carry a boolean has_more. An absent
                // items array fails here rather than being treated as empty.
                if (rows == null || rows.length() > 30 || !(body.opt("has_more") instanceof Boolean))
                    throw new JSONException("Personal page absent");
                // On the first page previous is set to null, so the first row has no upper bound
                // to stay below.
                if (previous.equals("0")) previous = null; List<JSONObject> ordered = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i); String id = PersonalReadPages.id(row, "id");
                    // 游标须严格递减，且不得与已显示记录重复。
                    if ((previous != null && PersonalReadPages.compare(id, previous) >= 0) || seen.contains(id))
                        throw new JSONException("Personal cursor not monotonic");
                    // previous advances to each accepted row, so every row must be numerically
                    // below the one before it. Example: with cursor "100", rows 99, 57 and 12
                    // pass. A first row of 100 or 120 fails, and so does a 57 already drawn on an
                    // earlier page.
                    ordered.add(row); previous = id;
                }
                // When has_more is true the page must be non-empty, and next_before must be a
                // valid id equal to its last row. Example: rows 99, 57 and 12 need next_before
                // "12". When has_more is false, next_before must be absent or JSON null, which is
                // what isNull checks.
                boolean more = body.getBoolean("has_more"); String nextBefore = body.optString("next_before", "");
                if ((more && (ordered.isEmpty() || !nextBefore.equals(previous)
                        || !PersonalReadPages.valid(nextBefore)))
                        || (!more && !body.isNull("next_before")))
                    throw new JSONException("Personal cursor incomplete");
                // The old button is removed before the new rows are added. New rows therefore
                // append below earlier ones, and a fresh button can go at the bottom.
                if (this.more != null) content.removeView(this.more);
                // A row's id goes into seen only after its draw returns, so seen matches what was
                // actually drawn.
                for (JSONObject row : ordered) { draw(row); seen.add(PersonalReadPages.id(row, "id")); }
                // The empty message appears only if no rows have been drawn across all pages read
                // so far, not merely on this page.
                if (seen.isEmpty()) empty("未查到此类本人原记录");
                // The cursor moves only after every check has passed, so a rejected page leaves it
                // on the last good value.
                before = nextBefore;
                // The button's tap does nothing while the inherited requesting flag is set, which
                // stops double taps from sending overlapping fetches for the same cursor. When no
                // more pages remain, the closing hint replaces the button.
                if (more) { this.more = ui.button("读取更早原记录", false, () -> { if (!requesting) fetch(); }); ui.add(content, this.more, 48); }
                else hint("已读取本次本人原记录末页；原计账不等于提现或实际现金到账。");
            });
        }

        /**
         * By default only before_id is sent. LegacyRecords overrides this to add the kind filter.
         */
        protected Map<String, String> requestFields(String before) {
            return fields("before_id", before);
        }
        protected abstract String action();
        /**
         * Hook for page-specific flag checks; it runs on every page, after readOnly. Throwing here
         * rejects the page before any row is drawn.
         */
        protected void checkPage(JSONObject body) throws Exception {}
        protected abstract void draw(JSONObject row) throws Exception;
    }

    public static final class SigninRecords extends Records {
        @Override protected String title() { return "本人原签到记录"; }
        @Override protected String action() { return "own_signin_records"; }
        /**
         * Each page of sign-in rows must state that no claim was performed; a missing flag also
         * fails.
         */
        @Override protected void checkPage(JSONObject body) throws Exception {
            if (!Boolean.FALSE.equals(body.opt("claim_performed"))) throw new JSONException("Signin write flag");
        }
        /**
         * The details text is built up front but shown only when the row is tapped. The row
         * summary shows only the ub_reward amount.
         */
        @Override protected void draw(JSONObject row) throws Exception {
            String id = PersonalReadPages.id(row, "id");
            String summary = RightsScreen.signed(DetailScreen.decimal(row, "ub_reward"), true) + " 张算力卡";
            String details = "签到日期：" + DetailScreen.text(row, "sign_date")
                + "\n福利卡处理量：" + DetailScreen.decimal(row, "ua_unlock")
                + "\n福利卡成本：" + DetailScreen.decimal(row, "ua_cost")
                + "\n算力卡奖励：" + DetailScreen.decimal(row, "ub_reward")
                + "\n通用卡奖励：" + DetailScreen.decimal(row, "token_reward")
                + "\n记录编号：" + id
                + "\n记录时间：" + DetailScreen.text(row, "created_at");
            ledgerRow(content, summary, "每日签到", DetailScreen.text(row, "created_at"),
                null, () -> ledgerDetails("签到记录 #" + id, details));
        }
    }

    public static final class TaskOnceRecords extends Records {
        @Override protected String title() { return "本人原一次任务记录"; }
        @Override protected String action() { return "own_task_once_records"; }
        /**
         * Besides the reward flag being literally false, the server must name the completions
         * table as its source. Any other source string fails the page.
         */
        @Override protected void checkPage(JSONObject body) throws Exception {
            if (!Boolean.FALSE.equals(body.opt("reward_performed"))
                || !body.optString("source").equals("task_once_completions"))
                throw new JSONException("Task source missing");
        }
        /**
         * task_id is shown with the plain text helper, unlike the row id, which must pass the
         * numeric id check.
         */
        @Override protected void draw(JSONObject row) throws Exception {
            String id = PersonalReadPages.id(row, "id");
            String summary = RightsScreen.signed(DetailScreen.decimal(row, "ub_reward"), true) + " 张算力卡";
            String details = "任务编号：" + DetailScreen.text(row, "task_id")
                + "\n任务标识：" + DetailScreen.text(row, "task_code")
                + "\n算力卡奖励：" + DetailScreen.decimal(row, "ub_reward")
                + "\n通用卡奖励：" + DetailScreen.decimal(row, "token_reward")
                + "\n时间：" + DetailScreen.text(row, "created_at");
            ledgerRow(content, summary, DetailScreen.text(row, "task_code"),
                DetailScreen.text(row, "created_at"), null,
                () -> ledgerDetails("任务记录 #" + id, details));
        }
    }

    public static final class RealnameStatus extends RightsScreen {
        @Override protected String title() { return "实名认证"; }
        /**
         * Reads one status object rather than a paged list. It checks the flags, compares the
         * conflict flag against its own rule, and only then clears and draws.
         */
        @Override protected void load() {
            resetLedgerBatch();
            read("api_account_v3.php", "own_realname_status", Collections.emptyMap(), body -> {
                PersonalReadPages.readOnly(body);
                if (!Boolean.FALSE.equals(body.opt("approval_performed"))
                    || !Boolean.FALSE.equals(body.opt("reward_performed"))
                    || !(body.opt("task_done") instanceof Boolean)
                    || !(body.opt("status_conflict") instanceof Boolean))
                    throw new JSONException("Realname source missing");
                JSONObject row = body.optJSONObject("record");
                // The client works out its own conflict verdict: the task is marked done but there
                // is no approved record. Example: task_done true with status pending_review gives
                // true, and so does task_done true with no record at all. task_done false always
                // gives false. The server's status_conflict must match this verdict.
                boolean expected = body.getBoolean("task_done")
                    && (row == null || !row.optString("status_raw").equals("approved"));
                if (expected != body.getBoolean("status_conflict"))
                    throw new JSONException("Realname source conflict");
                // Called only for its check: a record with a bad id throws before anything is
                // drawn.
                if (row != null) PersonalReadPages.id(row, "id");
                clear(); LinearLayout box = card();
                if (row == null) ui.add(box, ui.text("未查到本人原认证记录", 18, 0xffd6d6d6, true), -2);
                else {
                    // The three known codes get labels; any other status code is shown raw.
                    String status = row.optString("status_raw");
                    if (status.equals("approved")) status = "原记录已通过";
                    else if (status.equals("pending_review")) status = "原记录待审核";
                    else if (status.equals("rejected")) status = "原记录未通过";
                    fact(box, "原认证状态", status);
                    fact(box, "本人姓名（脱敏）", DetailScreen.text(row, "name_masked"));
                    fact(box, "原审核说明", DetailScreen.text(row, "review_note"));
                    fact(box, "原提交时间", DetailScreen.text(row, "created_at"));
                    fact(box, "原审核时间", DetailScreen.text(row, "reviewed_at"));
                }
                fact(box, "原实名任务标记", body.getBoolean("task_done") ? "任务记录已记完成" : "未查到完成标记");
                // The submit link appears only when there is no conflict, the task is not marked
                // done, and no approved record exists. Example: task_done false with a rejected
                // record shows the link; an approved record hides it.
                if (!expected && !body.getBoolean("task_done")
                    && (row == null || !"approved".equals(row.optString("status_raw"))))
                    nav(card(), "提交本人实名资料", null, "realname-submit", new Bundle());
                // A conflict adds the mismatch hint and a feedback card instead of the submit
                // link.
                if (expected) { hint("认证状态与历史记录不一致，可提交反馈核对。"); PersonalReadPages.feedback(this); }
            });
        }
    }

    public static final class UaPools extends RightsScreen {
        /**
         * After starting each read this page blanks the inherited state text, so only the cards
         * drawn by the page itself carry its status.
         */
        @Override protected void read(String endpoint, String action, Map<String, String> fields,
            DetailScreen.DataHandler handler) {
            super.read(endpoint, action, fields, handler);
            state.setText("");
        }
        /**
         * The title comes from the page arguments when card_title is present, and falls back to a
         * fixed label otherwise.
         */
        @Override protected String title() { return scope().getString("card_title", "大小鲸历史材料"); }
        @Override protected void load() {
            resetLedgerBatch();
            // Draws a placeholder header with a dash for the holding. It stays visible while the
            // read is pending, or if the response is rejected, because the second clear only runs
            // after validation passes.
            clear();
            LinearLayout header = card();
            ui.add(header, ui.text(title(), 20, 0xffd6d6d6, true), 48);
            fact(header, "持有份额", "—"); nav(header, "分配明细", null, "ua-dividend-records", new Bundle());
            read("api_account_v3.php", "own_ua_pools", Collections.emptyMap(), body -> {
                PersonalReadPages.readOnly(body);
                if (!Boolean.FALSE.equals(body.opt("settlement_verified"))
                    || !Boolean.FALSE.equals(body.opt("withdrawal_eligibility_verified")))
                    throw new JSONException("Pool original semantics missing");
                JSONArray rows = body.optJSONArray("items");
                // At most two rows are allowed, one per pool type.
                if (rows == null || rows.length() > 2) throw new JSONException("Pool source ambiguous");
                Map<String, JSONObject> byType = new HashMap<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i); PersonalReadPages.id(row, "id"); String type = row.optString("pool_type");
                    // Only "whale" and "small" are accepted. A non-null return from put means that
                    // type was already seen, so a second row of the same type fails the response.
                    if (!Arrays.asList("whale", "small").contains(type) || byType.put(type, row) != null)
                        throw new JSONException("Pool duplicate original rows");
                    new OriginalPoolHolding("UA", type, row.getString("ua_amount"), row.getString("effective_units"));
                }
                clear();
                // Walks a fixed order, whale then small. Both cards are always drawn, and a type
                // with no row gets a placeholder message instead.
                for (String type : new String[] {"whale", "small"}) {
                    // restored depends only on whether card_title is in the arguments. It switches
                    // the headings, labels and messages between two wordings.
                    boolean restored = scope().containsKey("card_title");
                    LinearLayout box = card();
                    ui.add(box, ui.text(restored ? (type.equals("whale") ? "巨鲸池" : "小鲸池")
                        : OriginalPoolHolding.label("UA", type), 18, 0xffd6d6d6, true), -2);
                    JSONObject row = byType.get(type);
                    if (row == null) {
                        ui.gap(box, 12);
                        ui.add(box, ui.text(restored ? "暂无持有份额"
                            : "暂无" + (type.equals("whale") ? "巨鲸" : "小鲸") + "池登记记录。如与你的凭证不一致，可提交反馈核对。",
                            14, 0xff909090, false), -2);
                    } else {
                        fact(box, "原登记编号", PersonalReadPages.id(row, "id"));
                        fact(box, restored ? "持有福利卡" : "原福利卡", decimal(row, "ua_amount"));
                        fact(box, restored ? "持有份额" : "原登记单位", decimal(row, "effective_units"));
                        fact(box, restored ? "加入时间" : "原建立时间", text(row, "created_at"));
                        if (type.equals("whale")) annotateWhale(box, row);
                    }
                    Bundle payload = DetailScreen.args("asset_code", "UA"); payload.putString("pool_type", type);
                    // The exit link is hidden only when restored wording is on and this pool has
                    // no row. The deposit link is always added.
                    if (!restored || row != null) nav(box, restored ? "取出福利卡" : "核对原池取出及原编号结果", null, "stored-pool-exit", payload);
                    nav(box, restored ? "加入规则" : "原入池截止说明", null, "original-pool-deposit", payload);
                }
                nav(card(), "本人原分配明细", null, "ua-dividend-records", new Bundle());
                hint("以上保留历史原登记，不等于已核实有效资格或可取金额；福利卡大小鲸与算力卡锁仓分别记录。历史差异需核对，不自动扣回或重算钱包。");
                PersonalReadPages.feedback(this);
            });
        }

        /**
         * Appends a status line to the whale card, then posts a one-unit quote for the whale pool.
         * If the response fails any check, the line shows a fallback message. If it passes, the
         * line reports whether reconciliation is required.
         */
        private void annotateWhale(LinearLayout box, JSONObject row) {
            TextView state = ui.readState("", 13, 0xff909090, false);
            ui.add(box, state, -2);
            SessionManager.Capture session = host().runtime().sessions.capture();
            // The generation at call time is captured, so a callback can tell whether the page has
            // been reloaded since this request was sent.
            int generation = this.generation;
            // With no session, the method returns leaving the empty status line in place, and no
            // request is sent.
            if (session == null) return;
            try {
                host().runtime().api.post("api_stored_pool_exit_v31.php", "quote",
                    fields("asset_code", "UA", "pool_type", "whale", "units", "1"), result -> {
                        // Results are dropped if the fragment is detached or not resumed, if the
                        // page has loaded again, or if the session has changed. This keeps a stale
                        // reply from writing into a rebuilt card.
                        if (!isAdded() || !isResumed() || generation != this.generation
                            || !host().runtime().sessions.current(session)) return;
                        try {
                            JSONObject body = result.data;
                            if (result.status != LegacyApiClient.Status.SUCCESS || body == null
                                || !session.stamp.uid.equals(body.opt("owner_uid"))
                                || !"miretia-stored-pool-exit-quote-v1".equals(body.opt("schema"))
                                || !"UA".equals(body.opt("asset_code")) || !"whale".equals(body.opt("pool_type"))
                                || !"1".equals(body.opt("units")) || !Boolean.TRUE.equals(body.opt("read_only"))
                                || !Boolean.FALSE.equals(body.opt("asset_operation_performed"))
                                || !"legacy-whale-reconstruction-v1".equals(body.opt("reconciliation_schema"))
                                || !(body.opt("reconciliation_required") instanceof Boolean)
                                || !(body.opt("eligible") instanceof Boolean)) {
                                throw new JSONException("Original reconciliation response missing");
                            }
                            // Both registry amounts must be JSON strings. They are compared as
                            // parsed decimals against the row this page drew, so a change in the
                            // registry between the two reads is reported rather than shown.
                            if (!(body.opt("pool_amount") instanceof String)
                                || !(body.opt("effective_units") instanceof String)
                                || !DecimalAmount.parse(row.getString("ua_amount"))
                                    .equals(DecimalAmount.parse(body.getString("pool_amount")))
                                || !DecimalAmount.parse(row.getString("effective_units"))
                                    .equals(DecimalAmount.parse(body.getString("effective_units"))))
                                throw new JSONException("Original registry changed");
                            // A reply that asks for reconciliation while also saying eligible is
                            // treated as contradictory and rejected.
                            if (body.getBoolean("reconciliation_required")) {
                                if (body.getBoolean("eligible"))
                                    throw new JSONException("Inconsistent reconciliation guard");
                                state.setText("历史登记存在重建差异，需核对；当前数量不代表已核实有效权益，暂停取出。原钱包不自动扣回，请提交反馈核对。");
                            } else {
                                state.setText("未发现本次历史重建标记；能否取出仍需单独核对原单位及资金条件。");
                            }
                        } catch (Exception err) {
                            state.setText("历史登记差异尚未完整核对，不代表已核实可取；请从原池入口重新核对。");
                        }
                    });
            } catch (Exception err) {
                state.setText("历史登记核对暂不可用，请勿将登记量当作已核实可取金额。");
            }
        }
    }

    public static final class UaDividends extends Records {
        @Override protected String title() { return "本人原分配明细"; }
        @Override protected String action() { return "own_ua_dividends"; }
        @Override protected void checkPage(JSONObject body) throws Exception {
            if (!Boolean.FALSE.equals(body.opt("settlement_verified"))
                || !Boolean.FALSE.equals(body.opt("withdrawal_eligibility_verified")))
                throw new JSONException("Distribution original semantics missing");
        }
        @Override protected void draw(JSONObject row) throws Exception {
            String id = PersonalReadPages.id(row, "id");
            String details = "批次参考：" + PersonalReadPages.id(row, "record_id")
                + "\n分池：" + DetailScreen.text(row, "pool_type")
                + "\n单位：" + DetailScreen.decimal(row, "units")
                + "\n记账数量：" + DetailScreen.decimal(row, "amount")
                + "\n时间：" + DetailScreen.text(row, "created_at");
            String amount = RightsScreen.signed(DetailScreen.decimal(row, "amount"), true);
            ledgerRow(content, amount, "分配 #" + id, DetailScreen.text(row, "created_at"),
                null, () -> ledgerDetails("分配记录 #" + id, details));
        }
    }

    public static final class UbArchive extends RightsScreen {
        /**
         * Same override as UaPools: the inherited state text is cleared right after each read
         * starts.
         */
        @Override protected void read(String endpoint, String action, Map<String, String> fields,
            DetailScreen.DataHandler handler) {
            super.read(endpoint, action, fields, handler);
            state.setText("");
        }
        @Override protected String title() { return "算力卡应用"; }
        @Override protected void load() {
            resetLedgerBatch();
            clear();
            LinearLayout header = card();
            ui.add(header, ui.text("算力卡", 20, 0xffd6d6d6, true), 48);
            fact(header, "持有数量", "—"); nav(header, "使用明细", null, "ub-ledger", new Bundle());
            read("api_account_v3.php", "wallet_snapshot", Collections.emptyMap(), body -> {
                // The wallet snapshot decides per field whether an amount can be shown. When
                // recordAvailable is false, both the quantity and the frozen lines say the record
                // was not returned.
                WalletSnapshot.Asset balance = new WalletSnapshot(body).get("UB");
                clear();
                LinearLayout wallet = card();
                ui.add(wallet, ui.text("算力卡钱包", 18, 0xffd6d6d6, true), -2);
                fact(wallet, "钱包登记数量", balance.recordAvailable ? AmountDisplay.display(balance.quantity) : "原记录未返回");
                fact(wallet, "钱包冻结数量", balance.recordAvailable ? AmountDisplay.display(balance.frozen) : "原记录未返回");
                nav(wallet, "本人算力卡原流水", null, "ub-ledger", new Bundle());
                hint("以下是原算力卡 锁仓池，与福利卡 的巨鲸／小鲸池分别记录。钱包冻结量不等于原锁仓池数量，不相互合并或折算。");
                // Each pool gets a fresh card, and its quote request is sent at once. The two
                // requests run independently, so one pool can fail while the other draws.
                for (String type : new String[] {"partner", "associate"}) readPool(type, card());
                hint("钱包与原池登记量均不是可提现人民币。原池取出需核对本人原池及系统资金条件，并由本人明确确认；本页只读取，不自动取出。");
                PersonalReadPages.feedback(this);
            });
        }

        /**
         * Clears the box and redraws its heading and a status line, then posts a one-unit quote
         * for this pool. Retry buttons call this same method on the same box, and the
         * removeAllViews at the top drops the old failure text. With no session it returns before
         * touching the box.
         */
        private void readPool(String type, LinearLayout box) {
            SessionManager.Capture session = host().runtime().sessions.capture();
            int generation = this.generation;
            if (session == null) return;
            box.removeAllViews();
            ui.add(box, ui.text(OriginalPoolHolding.label("UB", type), 18, 0xffd6d6d6, true), -2);
            TextView state = ui.readState("", 13, 0xff909090, false);
            ui.add(box, state, -2);
            try {
                host().runtime().api.post("api_stored_pool_exit_v31.php", "quote",
                    fields("asset_code", "UB", "pool_type", type, "units", "1"), result -> {
                        if (!isAdded() || !isResumed() || generation != this.generation
                            || !host().runtime().sessions.current(session)) return;
                        try {
                            JSONObject body = result.data;
                            // Beyond matching owner, asset, pool and unit count, the reply must
                            // carry a boolean eligible and a revision of exactly 64 lowercase hex
                            // characters.
                            if (result.status != LegacyApiClient.Status.SUCCESS || body == null
                                || !"miretia-stored-pool-exit-quote-v1".equals(body.opt("schema"))
                                || !session.stamp.uid.equals(body.opt("owner_uid"))
                                || !"UB".equals(body.opt("asset_code")) || !type.equals(body.opt("pool_type"))
                                || !"1".equals(body.opt("units")) || !Boolean.TRUE.equals(body.opt("read_only"))
                                || !Boolean.FALSE.equals(body.opt("asset_operation_performed"))
                                || !(body.opt("eligible") instanceof Boolean)
                                || !(body.opt("revision") instanceof String)
                                || !body.getString("revision").matches("[a-f0-9]{64}"))
                                throw new JSONException("Original UB quote scope");
                            // All four amounts must arrive as JSON strings; a numeric value fails
                            // the quote.
                            for (String key : new String[] {
                                "pool_amount", "effective_units", "unit_amount", "asset_amount"})
                                if (!(body.opt(key) instanceof String))
                                    throw new JSONException("Original decimal string required");
                            OriginalPoolHolding holding = new OriginalPoolHolding("UB", type,
                                body.getString("pool_amount"), body.getString("effective_units"));
                            // The one-unit quote is checked against the holding before the box is
                            // cleared, so a failed check keeps the status line and adds a retry
                            // button.
                            holding.verifyOneUnitQuote(body.getString("unit_amount"), body.getString("asset_amount"));
                            box.removeAllViews();
                            ui.add(box, ui.text(holding.label, 18, 0xffd6d6d6, true), -2);
                            fact(box, "本人原锁仓数量", AmountDisplay.display(holding.quantity) + " 张算力卡");
                            fact(box, "本人原有效单位", holding.effectiveUnits);
                            fact(box, "原规则每单位", AmountDisplay.display(holding.unitAmount) + " 张算力卡");
                            // The explanation text is built from the eligible flag, the pool
                            // amounts and a unit count of "1", matching the one-unit quote that
                            // was requested.
                            String text = DisplayNumbers.text(PoolExitAvailability.explanation(
                                body.getBoolean("eligible"), body.getString("pool_amount"),
                                body.getString("effective_units"), "1", body.getString("asset_amount")));
                            ui.add(box, ui.text(text, 13, 0xff909090, false), -2);
                            Bundle payload = DetailScreen.args("asset_code", "UB");
                            payload.putString("pool_type", type);
                            nav(box, "核对本人原池取出", null, "stored-pool-exit", payload);
                            nav(box, "原放入记录及编号", null, "original-pool-deposit", payload);
                        } catch (Exception err) {
                            state.setText("本人原锁仓记录未能完整读取，不能按零或钱包数量替代。");
                            ui.add(box, ui.button("重新核对本池", false, () -> readPool(type, box)), 48);
                        }
                    });
            } catch (Exception e) {
                state.setText("原锁仓查询暂不可用，未提交任何资产操作。");
                ui.add(box, ui.button("重新核对本池", false, () -> readPool(type, box)), 48);
            }
        }

    }

    public static final class LegacyRecords extends Records {
        /**
         * The kind comes from the page arguments and falls back to synthesis. Any other value
         * makes checkPage throw, through table, for every page.
         */
        private String kind() { return scope().getString("legacy_kind", "synthesis"); }
        @Override protected String title() {
            return kind().equals("accelerate_413") ? "原加速福利记录" : "原合成订单";
        }
        @Override protected String action() { return "own_legacy_records"; }
        @Override protected void checkPage(JSONObject body) throws Exception {
            PersonalReadPages.legacyFlags(body, kind());
        }
        @Override protected void draw(JSONObject row) throws Exception {
            PersonalReadPages.legacyRecord(this, row, kind(), false);
        }
        /**
         * Adds the kind filter to the cursor field, so each page request is scoped to one legacy
         * kind.
         */
        @Override protected Map<String, String> requestFields(String before) {
            return fields("kind", kind(), "before_id", before);
        }
    }

    public static final class LegacyDetail extends RightsScreen {
        @Override protected String title() { return "本人原历史记录"; }
        /**
         * Checks the arguments before any request. An unknown kind or an invalid id shows a prompt
         * and sends nothing.
         */
        @Override protected void load() {
            resetLedgerBatch();
            String kind = scope().getString("legacy_kind", "");
            String id = scope().getString("record_id", "");
            if (!Arrays.asList("synthesis", "accelerate_413").contains(kind) || !PersonalReadPages.valid(id)) {
                state.setText("请从本人原历史列表选择记录"); return;
            }
            read("api_account_v3.php", "own_legacy_detail",
                fields("kind", kind, "record_id", id), body -> {
                PersonalReadPages.legacyFlags(body, kind); JSONObject row = body.optJSONObject("record");
                // The returned record must be the one requested. Ids are compared as exact
                // strings, which is safe because both have passed the numeric id format check.
                if (row == null || !id.equals(PersonalReadPages.id(row, "id")))
                    throw new JSONException("Legacy selected original ID mismatch");
                // layered is true here, so the record draws as a card with the claim link and
                // feedback instead of a ledger row.
                clear(); PersonalReadPages.legacyRecord(this, row, kind, true);
            });
        }
    }

    public static final class SigninStatus extends RightsScreen {
        @Override protected String title() { return "每日签到"; }
        @Override protected void load() {
            resetLedgerBatch();
            read("api_account_v3.php", "own_signin_status", Collections.emptyMap(), body -> {
                PersonalReadPages.readOnly(body);
                if (!(body.opt("signed_today") instanceof Boolean)
                    || !Boolean.FALSE.equals(body.opt("claim_performed")))
                    throw new JSONException("Signin readonly status missing");
                JSONObject clock = body.optJSONObject("clock");
                JSONObject all = body.optJSONObject("all_time");
                JSONObject today = body.optJSONObject("today_record");
                // The clock and all_time objects must both be present. The server date must look
                // like YYYY-MM-DD; this is a format check only, not a calendar check. signed_today
                // must agree with whether today's record is present, so signed_today true with no
                // record fails.
                if (clock == null || all == null
                    || !clock.optString("current_date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || body.getBoolean("signed_today") != (today != null))
                    throw new JSONException("Signin original record mismatch");
                // Today's record must belong to the server's current date. Example: current_date
                // 2024-05-02 with a sign_date of 2024-05-01 fails the response.
                if (today != null && !clock.optString("current_date").equals(today.optString("sign_date")))
                    throw new JSONException("Signin date mismatch");
                clear();
                ui.add(content, SigninCalendar.create(ui, clock.getString("current_date"),
                    body.getBoolean("signed_today")), -2);
                LinearLayout status = card();
                ui.add(status, ui.text(body.getBoolean("signed_today") ? "今日已签到" : "今日尚未签到",
                    18, 0xffd6d6d6, true), -2);
                fact(status, "服务器签到日期", text(clock, "current_date"));
                fact(status, "原签到次数", decimal(all, "signin_count"));
                nav(card(), "查看本人原签到记录", null, "signin-records", new Bundle());
                LinearLayout history = card();
                fact(history, "原算力卡奖励累计", decimal(all, "ub_reward"));
                fact(history, "原通用卡奖励累计", decimal(all, "token_reward"));
                // Today's record, when present, is drawn through the shared helper, so its id is
                // validated there.
                if (today != null) PersonalReadPages.signinRecord(this, today);
                hint("本页只核对原签到记录，没有完成任务或改变资产。签到操作与当前规则需单独完成验收。");
            });
        }
    }

    public static final class HistoryOverview extends RightsScreen {
        @Override protected String title() { return "历史权益"; }
        /**
         * Makes no request: every entry is a static link. It clears the state text itself, since
         * no read will do it.
         */
        @Override protected void load() {
            resetLedgerBatch();
            clear(); state.setText("");
            // Two runtime capability checks decide whether the extra groups of entries appear. The
            // legacy, identity and feedback cards below are always added.
            if (host().runtime().api.legacyRightsReadsAvailable()) {
                LinearLayout rights = card();
                nav(rights, "通用卡福利记录", null, "legacy-pages-tools-mining_beta", new Bundle());
                nav(rights, "购物券历史记录", null, "voucher-original-records", new Bundle());
                nav(rights, "算力历史记录", null, "compute-original-records", new Bundle());
            }
            if (host().runtime().api.hotdramaRightsReadsAvailable())
                nav(card(), "热剧独立原记录", null, "hotdrama-original-records", new Bundle());
            LinearLayout legacy = card();
            nav(legacy, "原合成订单", null, "legacy-records", DetailScreen.args("legacy_kind", "synthesis"));
            nav(legacy, "原加速福利记录", null, "legacy-records", DetailScreen.args(
                "legacy_kind", "accelerate_413"));
            nav(legacy, "大小鲸历史材料", null, "whale-history", new Bundle());
            nav(legacy, "福利卡原份额与档案", null, "shareholder-history", new Bundle());
            nav(legacy, "算力卡历史记录", null, "ub-history", new Bundle());
            nav(legacy, "本人原一次任务记录", null, "task-once-records", new Bundle());
            LinearLayout identity = card();
            nav(identity, "本人原资格与证书", null, "shareholder-certificate", new Bundle());
            nav(identity, "本人店铺原商家订单", null, "merchant-orders", new Bundle());
            nav(identity, "本人消费原单", null, "buyer-orders", new Bundle());
            nav(identity, "本人全部返利原单", null, "affiliate-orders", new Bundle());
            nav(identity, "本人区域与原席位", null, "region-seat-history", new Bundle());
            nav(identity, "港股相关进度", null, "hk-history", new Bundle());
            hint("按历史原记录展示；如有疑问，可提交反馈核对。");
            PersonalReadPages.feedback(this);
        }
    }
}
