/*
 * Builds the advisor-side screens of the account area from route keys, together with the checks
 * they apply to server JSON before showing anything. `create` maps a route to one screen class and
 * records the route under "page_key`, so screens serving several routes can choose their title and
 * layout. Each screen reads one server action and throws `JSONException` unless the response
 * carries the exact read-only flags, matching ids and expected shape; only after that does it
 * clear and render. `Paged` drives the list screens with a shared cursor, a set of seen ids and a
 * "more" button. Its subclasses also have a detail mode, chosen by an id in their scope, that
 * reuses the same `validate` and `render`.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvisorPages {
    /**
     * Several routes share one screen class, and the class later reads "page_key" to tell them
     * apart. An unknown route returns null and leaves `args` untouched; otherwise the caller's
     * bundle is modified and attached as the fragment's arguments.
     */
    public static Fragment create(String route, Bundle args) {
        Fragment fragment;
        switch (route) {
            case "reserve": fragment = new Reserve(); break;
            case "reserve-ledger":
            case "reserve-entry": fragment = new PoolLedger(); break;
            case "advisor-orders":
            case "advisor-records":
            case "advisor-order-detail": fragment = new Orders(); break;
            case "advisor-list":
            case "advisor-card": fragment = new Directory(); break;
            case "advisor-customers":
            case "advisor-customer-detail": fragment = new Customers(); break;
            case "node-application": fragment = new OriginalApplication(); break;
            case "advisor-agreement": fragment = new Agreement(); break;
            case "advisor-settings": fragment = new AdvisorSettingsPage(); break;
            default: fragment = null;
        }
        if (fragment != null) {
            // Written into the caller's bundle so that, for example, `Orders` can see
            // "advisor-records" and switch both its title and its list filter.
            args.putString("page_key", route);
            fragment.setArguments(args);
        }
        return fragment;
    }

    // Positive decimal id that fits in an unsigned 64-bit value.
    private static boolean validId(String value) {
        // The regex allows 1 to 20 digits with no leading zero. Only a 20-digit value needs the
        // bound check, and at equal length string order equals numeric order. So
        // "18446744073709551616" is rejected, and "99" passes on length alone.
        return value != null && value.matches("[1-9][0-9]{0,19}")
            && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }
    // Numeric comparison of two valid decimal ids without parsing them.
    private static int compare(String left, String right) {
        // Leading zeros are ruled out by `validId`, so a longer string is always the larger
        // number. For example, "900" against "1000" compares lengths 3 and 4 and returns negative,
        // while equal lengths fall back to character order.
        return left.length() == right.length() ? left.compareTo(right) : Integer.compare(left.length(), right.length());
    }
    private static String id(JSONObject object, String field) throws JSONException {
        // Only a JSON string is accepted. A JSON number with the same digits fails the instanceof
        // test and throws, as does a missing field.
        Object value = object.opt(field);
        if (value instanceof String && validId((String) value)) return (String) value;
        throw new JSONException("advisor original id unavailable");
    }
    private static void check(JSONObject object) throws JSONException {
        // Each of the four action flags must be exactly `Boolean.FALSE`. A missing field, a JSON
        // null or the string "false" all throw.
        for (String field : new String[] {
            "advisor_granted", "node_record_created",
            "asset_operation_performed", "settings_changed"
        })
            if (!Boolean.FALSE.equals(object.opt(field)))
                throw new JSONException("advisor readonly contract unavailable");
        // After the four flags pass, `read_only` must be exactly `Boolean.TRUE`; any other value
        // rejects the whole response.
        if (!Boolean.TRUE.equals(object.opt("read_only")))
            throw new JSONException("advisor readonly missing");
    }
    private static void ownerOverview(JSONObject source, String expectedNode) throws JSONException {
        // The read-only contract is checked first. The embedded advisor must then have an id equal
        // to `expectedNode`, `workspace_access` true and a kind of either "small_node" or
        // "big_node", or the response throws.
        check(source);
        JSONObject advisor = source.optJSONObject("advisor");
        if (advisor == null || !expectedNode.equals(id(advisor, "id"))
            || !advisor.optBoolean("workspace_access")
            || !Arrays.asList("small_node", "big_node").contains(advisor.optString("kind")))
            throw new JSONException("advisor owner mismatch");
    }
    // Chat ids are limited to the safe integer range; 0 means no chat target.
    private static long chatTarget(String value) {
        try {
            // The upper bound is 2^53−1. Parse failures, zero, negatives and anything above it all
            // return 0, and callers add no chat button when they get 0.
            long target = Long.parseLong(value);
            return target > 0L && target <= 9_007_199_254_740_991L ? target : 0L;
        } catch (Exception e) { return 0L; }
    }
    private static String flag(JSONObject object, String field) {
        // An absent key and a JSON null are both reported as "not returned" rather than off. This
        // is why missing configuration is never shown as disabled.
        if (!object.has(field) || object.isNull(field)) return "未返回";
        Object value = object.opt(field);
        // `String.valueOf` makes a Boolean true, an int 1 and the string "1" read alike. Any other
        // value, such as 2 or "yes", maps to the to-be-checked label.
        String raw = String.valueOf(value);
        return raw.equals("1") || raw.equals("true") ? "开启" :
            raw.equals("0") || raw.equals("false") ? "关闭" : "待核对";
    }

    /**
     * Subclasses supply the action and per-item rules. The `load`/`fetch` pair handles paging,
     * which requires ids in strictly descending order, no id repeated across pages, and the cursor
     * handoff below.
     */
    private abstract static class Paged extends RightsScreen {
        /**
         * "0" stands for the first page. After each page it holds that page's `next_before`.
         */
        protected String before = "0";
        /**
         * Holds the ids of every row rendered since the last `load`, so a record repeated on a
         * later page is rejected.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * Kept so the old button can be removed before a new page's rows are appended. This leaves
         * a single button at the bottom.
         */
        private Button more;

        protected abstract String action();
        protected abstract void validate(JSONObject item) throws Exception;
        protected abstract void render(JSONObject item) throws Exception;
        protected String emptyText() { return "当前本人原记录已读到末尾"; }

        @Override
        protected void load() {
            resetLedgerBatch();
            clear();
            before = "0";
            seen.clear();
            more = null;
            fetch();
        }
        private void fetch() {
            // Captured before the async read so the callback checks against the cursor that was
            // actually requested.
            String cursor = before;
            read("api_account_v3.php", action(), fields("before_id", cursor), source -> {
                check(source);
                // Only the pool-transfer list must declare "own" scope; the other paged actions
                // skip this check.
                if (action().equals("advisor_pool_transfers")
                    && !source.optString("scope").equals("own"))
                    throw new JSONException("own pool scope missing");
                JSONArray source_items = source.optJSONArray("items");
                // A page is rejected outright if it has more than 30 items, a non-Boolean
                // `has_more`, or a sort other than "id_desc".
                if (source_items == null || source_items.length() > 30 ||
                    !(source.opt("has_more") instanceof Boolean) ||
                    !source.optString("sort").equals("id_desc"))
                    throw new JSONException("advisor page missing");
                // On the first page there is no upper bound, so the first item may have any valid
                // id.
                String lower = cursor.equals("0") ? null : cursor;
                List<JSONObject> items = new ArrayList<>();
                for (int index = 0; index < source_items.length(); index++) {
                    JSONObject item = source_items.getJSONObject(index);
                    String recordId = id(item, "id");
                    // Each id must be strictly below the previous one, or below the cursor for the
                    // first item. With cursor "500", ids 480 and then 470 pass, but 500 or
                    // 490-after-480 throws.
                    if (lower != null && compare(recordId, lower) >= 0)
                        throw new JSONException("advisor cursor not descending");
                    if (seen.contains(recordId))
                        throw new JSONException("advisor repeated record");
                    // Every item is validated before anything is drawn. One bad item discards the
                    // whole page and leaves earlier pages as they were.
                    validate(item);
                    items.add(item);
                    lower = recordId;
                }
                // When more pages exist, `next_before` must equal the last id on this page. For
                // example, a page ending at 470 must return "470".
                String next = source.optString("next_before", "");
                if (source.optBoolean("has_more")
                    && (items.isEmpty() || !next.equals(lower) || !validId(next)))
                    throw new JSONException("advisor page cursor missing");
                // `isNull` is also true for an absent key, so a terminal page may either omit
                // `next_before` or send null, but not a value.
                if (!source.optBoolean("has_more") && !source.isNull("next_before"))
                    throw new JSONException("advisor terminal cursor mismatch");
                if (more != null) content.removeView(more);
                for (JSONObject item : items) {
                    // Ids enter `seen` only here, after the whole page has passed validation.
                    seen.add(id(item, "id"));
                    render(item);
                }
                // The empty message appears only when nothing has been seen at all. A later empty
                // page after earlier rows shows no message.
                if (items.isEmpty() && seen.isEmpty()) empty(emptyText());
                // On the last page this stores an empty string. No button is offered then, so the
                // empty cursor is never sent until `load` resets it to "0".
                before = next;
                if (source.optBoolean("has_more")) {
                    more = ui.button("继续读取原记录", false, () -> {
                        // Ignores taps while a request is in flight, so the same cursor is not
                        // fetched twice at once.
                        if (!requesting) fetch();
                    });
                    ui.add(content, more, 48);
                } else hint("已读取本人当前原记录末页；不改变原状态或归属。");
            });
        }
    }

    public static final class Reserve extends RightsScreen {
        @Override protected String title() { return "通用卡储备"; }
        /**
         * Fetches the overview and checks that it belongs to the session user. The stats block
         * must declare the exact stored-reserve semantics string before any figure is shown.
         */
        @Override protected void load() {
            resetLedgerBatch();
            read("api_account_v3.php", "advisor_overview", Collections.emptyMap(), source -> {
                ownerOverview(source, host().runtime().sessions.capture().stamp.uid);
                JSONObject stats = source.optJSONObject("stats");
                if (stats == null || !stats.optString("pool_semantics").equals("stored_reserve_fields_not_wallet_or_derived_total"))
                    throw new JSONException("advisor pool semantics absent");
                clear();
                LinearLayout panel = card();
                ui.add(panel, ui.text("本人原顾问储备", 14, 0xff909090, false), -2);
                ui.gap(panel, 10);
                ui.add(panel, ui.text(decimal(stats, "token_pool"), 26, 0xffd6d6d6, true), -2);
                fact(panel, "原冻结储备", decimal(stats, "frozen_token_pool"));
                fact(panel, "待处理原订单", decimal(stats, "pending_orders"));
                fact(panel, "待处理原单金额", decimal(stats, "pending_volume"));
                // A missing reserve record adds an explanatory hint but still shows the returned
                // figures, without substituting zeros.
                if (!source.optBoolean("node_record_found"))
                    hint("原顾问资格存在，但未查到原储备登记。当前未创建登记、未开通服务，缺失数量不按0填写。");
                hint("储备、冻结字段与本人钱包分别保留原口径，不相加推算可兑付金额。原单金额币种未核验，不提供换算或收益估计。");
                nav(panel, "储备调拨原明细", null, "reserve-ledger", new Bundle());
                nav(panel, "本人通用卡钱包", null, "token-detail", new Bundle());
                nav(panel, "本人下挂节点与原申请", null, "advisor-small-nodes", new Bundle());
                nav(panel, "本人原服务协议", null, "advisor-agreement", new Bundle());
            });
        }
    }

    public static final class PoolLedger extends Paged {
        @Override protected String title() {
            // A `transfer_id` in the scope selects single-record mode; without one, this is the
            // paged list.
            return scope().containsKey("transfer_id") ? "储备调拨原记录" : "本人储备调拨明细";
        }
        @Override protected String action() { return "advisor_pool_transfers"; }
        /**
         * The session user must be sender or receiver. The sender id is checked first: an invalid
         * sender throws, and when the user is the sender the receiver id is never checked.
         */
        @Override protected void validate(JSONObject item) throws Exception {
            String self = host().runtime().sessions.capture().stamp.uid;
            if (!self.equals(id(item, "from_user_id")) && !self.equals(id(item, "to_user_id")))
                throw new JSONException("foreign reserve transfer");
        }
        @Override protected void load() {
            resetLedgerBatch();
            // An empty id means list mode, handled by `Paged`.
            String transferId = scope().getString("transfer_id", "");
            if (transferId.isEmpty()) { super.load(); return; }
            // An id that fails `validId` shows a state message and sends no request.
            if (!validId(transferId)) {
                state.setText("请从本人原储备明细进入");
                return;
            }
            read("api_account_v3.php", "advisor_pool_transfer", fields("transfer_id", transferId), source -> {
                check(source);
                if (!source.optString("scope").equals("own"))
                    throw new JSONException("own pool scope missing");
                JSONObject item = source.getJSONObject("transfer");
                // The returned record must carry exactly the requested id. This is checked before
                // ownership and before `clear`, so a mismatch leaves the previous content on
                // screen.
                if (!transferId.equals(id(item, "id")))
                    throw new JSONException("pool original id mismatch");
                validate(item);
                clear();
                render(item);
            });
        }
        @Override protected void render(JSONObject item) throws Exception {
            // In list mode, a row is signed positive when the user received the transfer and
            // negative when they sent it. Otherwise the amount is shown unsigned, and the row
            // links to the same record in detail mode.
            if (scope().getString("transfer_id", "").isEmpty()) {
                int direction = host().runtime().sessions.capture().stamp.uid.equals(item.optString("to_user_id")) ? 1
                    : host().runtime().sessions.capture().stamp.uid.equals(item.optString("from_user_id")) ? -1 : 0;
                record(content, (direction > 0 ? signed(decimal(item, "amount"), true)
                    : direction < 0 ? signed(decimal(item, "amount"), false)
                        : decimal(item, "amount")) + " 张通用卡", text(item, "kind"),
                    text(item, "created_at"), null, "reserve-entry",
                    args("transfer_id", id(item, "id")));
                return;
            }
            LinearLayout panel = card();
            ui.add(panel, ui.text(decimal(item, "amount") + " 张通用卡", 20, 0xffd6d6d6, true), -2);
            fact(panel, "原记录编号", id(item, "id"));
            fact(panel, "来源用户标识", text(item, "from_user_id"));
            fact(panel, "目标用户标识", text(item, "to_user_id"));
            fact(panel, "原时间", text(item, "created_at"));
            fact(panel, "原调拨类型", text(item, "kind"));
            if (scope().getString("transfer_id", "").isEmpty()) nav(panel, "查看原记录", null,
                "reserve-entry", args("transfer_id", id(item, "id")));
            else hint("同一原记录仅显示一次；本页不调拨、不解冻、不兑付。");
        }
    }

    public static final class Orders extends Paged {
        @Override protected String title() {
            // The detail id wins; otherwise the "advisor-records" route gets the archive title and
            // every other route gets the plain orders title.
            return scope().containsKey("order_id") ? "顾问原订单详情" :
                scope().getString("page_key", "").equals("advisor-records") ? "顾问服务归档" : "顾问原订单";
        }
        @Override protected String action() { return "advisor_orders"; }
        /**
         * The order's `node_id` must be the session user. `user_id` is only checked for validity,
         * and its value is discarded here.
         */
        @Override protected void validate(JSONObject item) throws Exception {
            if (!host().runtime().sessions.capture().stamp.uid.equals(id(item, "node_id")))
                throw new JSONException("foreign advisor order");
            id(item, "user_id");
        }
        @Override protected void load() {
            resetLedgerBatch();
            String orderId = scope().getString("order_id", "");
            // In list mode, a link to open withdrawal orders is added after paging starts,
            // alongside the paged rows.
            if (orderId.isEmpty()) { super.load(); nav(content, "待接回收原单", null,
                "advisor-withdraw-open", new Bundle()); return; }
            if (!validId(orderId)) {
                state.setText("请从本人顾问原订单进入");
                return;
            }
            // Unlike the pool transfer detail, this action is not checked for an "own" scope;
            // ownership rests on `validate`'s `node_id` test.
            read("api_account_v3.php", "advisor_order", fields("order_id", orderId), source -> {
                check(source);
                JSONObject item = source.getJSONObject("order");
                if (!orderId.equals(id(item, "id")))
                    throw new JSONException("advisor original order mismatch");
                validate(item);
                clear();
                render(item);
            });
        }
        @Override protected void render(JSONObject item) throws Exception {
            boolean detail = !scope().getString("order_id", "").isEmpty();
            String type = item.optString("type");
            // The archive route hides pending_pay and paid orders. Their ids still went into
            // `seen`, so a page made only of hidden orders shows neither rows nor the empty
            // message.
            if (!detail && scope().getString("page_key", "").equals("advisor-records")
                && Arrays.asList("pending_pay", "paid").contains(item.optString("status")))
                return;
            if (!detail) {
                // The label is "withdraw", "deposit" or a generic order by type. The amount is
                // marked as currency unverified, and the row opens the detail route with the order
                // id.
                record(content, (type.equals("withdraw") ? "回收" : type.equals("deposit") ? "充值" : "服务订单")
                    + " #" + id(item, "id"), "数量 " + decimal(item, "asset_amount")
                    + " · 金额 " + decimal(item, "amount") + "（币种待核）",
                    text(item, "created_at"), status(item.optString("status")),
                    "advisor-order-detail", args("order_id", id(item, "id")));
                return;
            }
            LinearLayout panel = card();
            ui.add(panel, ui.text((type.equals("withdraw") ? "回收" : type.equals("deposit")
                ? "充值" : "原服务订单") + " #" + id(item, "id"), 18, 0xffd6d6d6, true), -2);
            fact(panel, "原单编号", text(item, "order_sn"));
            fact(panel, "原状态", status(item.optString("status")));
            fact(panel, "原资产数量", decimal(item, "asset_amount"));
            fact(panel, "原单金额（币种待核）", decimal(item, "amount"));
            fact(panel, "原时间", text(item, "created_at"));
            if (scope().getString("order_id", "").isEmpty()) nav(panel, "查看原单", null,
                "advisor-order-detail", args("order_id", id(item, "id")));
            else {
                fact(panel, "客户", text(item, "display_name"));
                fact(panel, "客户标识", text(item, "user_id"));
                fact(panel, "原承接状态", text(item, "claim_status"));
                // A chat button is added only when the customer id fits `chatTarget`'s range.
                long customer = chatTarget(id(item, "user_id"));
                if (customer > 0) ui.add(panel, ui.button("与本单客户沟通", false,
                    () -> host().openChat("private", customer,
                        item.optString("display_name", "客户"))), 48);
                // Only withdrawal orders in pending_pay or paid get this link. Paid maps to the
                // "complete" operation and pending_pay maps to "mark_paid".
                if (type.equals("withdraw")
                    && Arrays.asList("pending_pay", "paid").contains(item.optString("status"))) {
                    Bundle action = args("order_id", id(item, "id"));
                    action.putString("operation", item.optString("status").equals("paid")
                        ? "complete" : "mark_paid");
                    nav(panel, item.optString("status").equals("paid")
                        ? "核对并完成原回收" : "核对本人已付款声明", null, "advisor-withdraw-action", action);
                }
                // `&&` binds tighter than `||`, so this reads as a paid deposit, or a withdrawal
                // in pending_pay or paid. A qualifying withdrawal therefore gets both this link
                // and the one above.
                if (type.equals("deposit") && item.optString("status").equals("paid")
                    || type.equals("withdraw") && Arrays.asList("pending_pay", "paid").contains(item.optString("status"))) {
                    Bundle action = args("reference_id", id(item, "id"));
                    action.putString("operation", type.equals("deposit")
                        ? "deposit_complete" : "advisor_withdraw_cancel");
                    nav(panel, type.equals("deposit") ? "核对本人实际收款并放行" :
                        "按原流程拒绝并取消本人承接原单", null, "c2c-original-action", action);
                }
                hint("本页展示原记录；处理须进入原单确认页逐步核对，不代为付款。");
            }
        }
    }

    public static final class Directory extends RightsScreen {
        @Override protected String title() {
            return scope().containsKey("advisor_id") ? "服务顾问资料" : "服务顾问目录";
        }
        /**
         * This endpoint is not passed through `check`. An empty advisor id reads the whole list;
         * otherwise it reads one advisor's detail.
         */
        @Override protected void load() {
            resetLedgerBatch();
            String advisorId = scope().getString("advisor_id", "");
            read("api_customer_service.php", advisorId.isEmpty() ? "get_list" : "get_detail",
                advisorId.isEmpty() ? Collections.emptyMap() : fields("target_id", advisorId),
                source -> {
                clear();
                if (advisorId.isEmpty()) nav(content, "我的原服务顾问", null,
                    "my-original-advisor", new Bundle());
                JSONArray items;
                if (advisorId.isEmpty()) {
                    items = source.optJSONArray("list");
                    if (items == null) throw new JSONException("directory absent");
                } else items = new JSONArray().put(source);
                if (items.length() == 0) { empty("当前未返回服务顾问"); return; }
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    // The id falls back from "id" to "user_id" to "uid". `optString` turns a
                    // numeric id into text, and a row where all three are missing throws.
                    String userId = item.optString("id", item.optString("user_id", item.optString("uid", "")));
                    // In detail mode, a record for any other advisor aborts rendering.
                    if (userId.isEmpty() || (!advisorId.isEmpty() && !userId.equals(advisorId)))
                        throw new JSONException("advisor mismatch");
                    String name = item.optString("name", item.optString("display_name", "服务顾问"));
                    LinearLayout panel = card();
                    ui.add(panel, ui.text(name, 18, 0xffd6d6d6, true), -2);
                    fact(panel, "用户标识", userId);
                    // Online status and star rating rows appear only when the field is present.
                    if (item.has("is_online")) fact(panel, "在线状态", flag(item, "is_online"));
                    if (item.has("node_star")) fact(panel, "原服务星级",
                        decimal(item, "node_star"));
                    if (advisorId.isEmpty()) nav(panel, "查看公开服务资料", null,
                        "advisor-card", args("advisor_id", userId));
                    else {
                        // The numeric id is captured for the chat button. The two action links
                        // pass the same id on, as the reference for a deposit request and as the
                        // node for a withdrawal application.
                        long targetUser = Long.parseLong(userId);
                        Bundle deposit = args("reference_id", userId);
                        deposit.putString("operation", "deposit_create");
                        nav(panel, "向此顾问申请买入", "按原CNY手动流程核对收款资料与金额",
                            "c2c-original-action", deposit);
                        nav(panel, "向此顾问申请回收", "提交前核对当前原资格与数量范围",
                            "withdraw-application", args("node_id", userId));
                        ui.add(panel, ui.button("发消息", true,
                            () -> host().openChat("private", targetUser, name)), 48);
                    }
                }
            });
        }
    }

    public static final class Customers extends Paged {
        @Override protected String title() {
            return scope().containsKey("customer_id") ? "原客户服务记录" : "本人原服务客户";
        }
        @Override protected String action() { return "advisor_customers"; }
        /**
         * The customer id must be valid. `latest_order_id` may be absent or null, but any other
         * value must be a valid id.
         */
        @Override protected void validate(JSONObject item) throws Exception {
            id(item, "id");
            if (!item.isNull("latest_order_id")) id(item, "latest_order_id");
        }
        @Override protected void load() {
            resetLedgerBatch();
            String customerId = scope().getString("customer_id", "");
            // No customer id means the paged list; an invalid one shows a state message and sends
            // no request.
            if (customerId.isEmpty()) { super.load(); return; }
            if (!validId(customerId)) {
                state.setText("请从本人原服务客户进入");
                return;
            }
            read("api_account_v3.php", "advisor_customer", fields("customer_id", customerId), source -> {
                check(source);
                // The detail response must hold a customer whose id equals the requested one;
                // otherwise it throws before clearing the screen.
                JSONObject item = source.getJSONObject("customer");
                if (!customerId.equals(id(item, "id")))
                    throw new JSONException("advisor customer id mismatch");
                validate(item);
                clear();
                render(item);
            });
        }
        @Override protected void render(JSONObject item) throws Exception {
            boolean detail = !scope().getString("customer_id", "").isEmpty();
            // A list row shows the trade and active counts and links to the detail route for the
            // same customer.
            if (!detail) {
                record(content, item.optString("display_name", "客户"),
                    "服务订单 " + decimal(item, "total_trades")
                        + " · 处理中 " + decimal(item, "active_order_count"),
                    text(item, "last_trade"), null, "advisor-customer-detail",
                    args("customer_id", id(item, "id")));
                return;
            }
            LinearLayout panel = card();
            String name = item.optString("display_name", "客户");
            ui.add(panel, ui.text(name, 18, 0xffd6d6d6, true), -2);
            fact(panel, "原客户标识", id(item, "id"));
            fact(panel, "原服务订单数", decimal(item, "total_trades"));
            fact(panel, "处理中原单", decimal(item, "active_order_count"));
            fact(panel, "已完成原单", decimal(item, "completed_order_count"));
            fact(panel, "已取消原单", decimal(item, "cancelled_order_count"));
            fact(panel, "最近原交易时间", text(item, "last_trade"));
            if (scope().getString("customer_id", "").isEmpty()) nav(panel, "查看原服务关系", null,
                "advisor-customer-detail", args("customer_id", id(item, "id")));
            else {
                // Chat is offered only when the customer id fits `chatTarget`'s range.
                long customer = chatTarget(id(item, "id"));
                if (customer > 0) ui.add(panel, ui.button("发消息", true,
                    () -> host().openChat("private", customer, name)), 48);
                // The latest-order link appears only for a value that passes `validId`, so an
                // absent or null field adds no link.
                String latest = item.optString("latest_order_id");
                if (validId(latest)) nav(panel, "最近原单", null,
                    "advisor-order-detail", args("order_id", latest));
                hint("仅展示本人与此客户的原服务关系，不读取他人的钱包或完整财务资料。");
            }
        }
    }

    public static final class Agreement extends RightsScreen {
        @Override protected String title() { return "本人原服务协议"; }
        @Override protected void load() {
            resetLedgerBatch();
            // Besides the read-only flags, `current_template_substituted` must be exactly false,
            // or nothing is shown.
            read("api_account_v3.php", "advisor_agreement", Collections.emptyMap(), source -> {
                check(source);
                if (!Boolean.FALSE.equals(source.opt("current_template_substituted")))
                    throw new JSONException("agreement original source unavailable");
                clear();
                JSONObject record = source.optJSONObject("agreement_record");
                // A missing record clears the screen to an empty message instead of showing a
                // blank card.
                if (record == null) {
                    empty("未查到本人原协议记录；当前没有新签署或替换模板。");
                    return;
                }
                LinearLayout panel = card();
                fact(panel, "原协议编号", id(record, "id"));
                fact(panel, "原协议版本", text(record, "agreement_version"));
                fact(panel, "本人原签署名称", text(record, "signed_name"));
                fact(panel, "原签署时间", text(record, "signed_at"));
                ui.gap(panel, 16);
                // The stored text is shown only when the server says the original document is
                // available; otherwise a placeholder takes its place.
                ui.add(panel, ui.text(source.optBoolean("original_document_available")
                    ? record.optString("agreement_text") : "原协议正文未保存", 14, 0xffd6d6d6, false), -2);
                hint("仅展示原存档，不以当前模板替代，不在此重新签署。");
            });
        }
    }

    public static final class Settings extends RightsScreen {
        @Override protected String title() { return "顾问原营业信息"; }
        @Override protected void load() {
            resetLedgerBatch();
            // Uses the same overview action and owner check as `Reserve`, but reads the settings
            // block instead of stats.
            read("api_account_v3.php", "advisor_overview", Collections.emptyMap(), source -> {
                ownerOverview(source, host().runtime().sessions.capture().stamp.uid);
                JSONObject settings = source.optJSONObject("settings");
                clear();
                nav(content, "顾问服务协议与签署记录", null, "advisor-service-agreement",
                    new Bundle());
                // The agreement link is added before this check, so it stays visible even when no
                // settings are returned.
                if (settings == null) {
                    empty("未查到本人原营业配置；没有创建配置或自动开通服务。");
                    return;
                }
                LinearLayout panel = card();
                // Toggles go through `flag`, so an absent value reads as not returned. Limits go
                // through `decimal`.
                fact(panel, "原营业状态", flag(settings, "is_open"));
                fact(panel, "原充值服务", flag(settings, "support_deposit"));
                fact(panel, "原回收服务", flag(settings, "support_withdrawal"));
                fact(panel, "原充值最小数量", decimal(settings, "d_min"));
                fact(panel, "原充值最大数量", decimal(settings, "d_max"));
                fact(panel, "原回收最小数量", decimal(settings, "w_min"));
                fact(panel, "原回收最大数量", decimal(settings, "w_max"));
                hint("当前仅核对原配置，不保存营业状态、调整兑付规则或读取支付密钥。");
                nav(panel, "本人原服务协议", null, "advisor-agreement", new Bundle());
            });
        }
    }

    public static final class OriginalApplication extends RightsScreen {
        @Override protected String title() { return "本人原节点申请状态"; }
        @Override protected void load() {
            resetLedgerBatch();
            // This action is not passed through `check`. The status must be one of three known
            // values, and anything else, including an empty one, throws.
            read("api_user_tools.php", "check_node_apply", Collections.emptyMap(), source -> {
                String status = source.optString("status", "");
                if (!Arrays.asList("is_node", "pending", "none").contains(status))
                    throw new JSONException("original node status unknown");
                clear();
                LinearLayout panel = card();
                ui.add(panel, ui.text(status.equals("is_node") ? "已有服务顾问身份"
                    : status.equals("pending") ? "原节点申请待审核" : "未返回待审核原申请", 21,
                    0xffd6d6d6, true), -2);
                // Only an existing advisor identity links to the orders screen; the other two
                // statuses get a hint and no link.
                if (status.equals("is_node")) nav(panel, "查看本人顾问服务", null,
                    "advisor-orders", new Bundle());
                else hint(status.equals("pending")
                    ? "本次核对到本人存在待处理原申请。申请不等于身份已经授予，原服务区间及资产状态不因此变更。"
                    : "当前接口仅返回待审核申请与已有身份状态，不代表更早原申请历史不存在。新节点开通暂不开放。");
            });
        }
    }
}
