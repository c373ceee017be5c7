/*
 * Builds the account-role pages: a factory maps a page key to one of three RightsScreen subclasses
 * and stores that key in the arguments. Roles and Agreement both read the business-center overview
 * and reject it unless it is authenticated and its user id equals the current session's uid. Roles
 * then draws either every active role or, when role_filter is set, one role's management menu.
 * Agreement uses the overview only to confirm the requested agreement key is listed before it
 * fetches the agreement text. Applications pages through the user's role applications with a
 * descending id cursor, and each list row reopens the same screen with its id and its page's
 * cursor so the detail view can fetch that page again.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.Ui;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RolePages {
    /**
     * Returns null for any other key and leaves args untouched; for a known key it writes page_key
     * into the caller's Bundle and attaches that Bundle, so args must be non-null there.
     */
    public static Fragment create(String key, Bundle args) {
        Fragment page = switch (key) {
            // Both keys share one screen class; what differs is the page_key stored below and
            // whatever else args carries, such as role_filter.
            case "role-picker", "partner-console" -> new Roles();
            case "role-applications" -> new Applications();
            case "role-agreement" -> new Agreement();
            default -> null;
        };
        if (page != null) {
            args.putString("page_key", key);
            page.setArguments(args);
        }
        return page;
    }

    public static final class Roles extends RightsScreen {
        @Override
        protected String title() {
            // The title depends on role_filter in the screen's scope; an empty or unknown filter
            // falls to the default title, and the two partner keys share one title.
            String filter = scope().getString("role_filter", "");
            switch (filter) {
                case "member":
                    return "订阅服务";
                case "merchant":
                    return "商家服务";
                case "specialist":
                    return "服务专员";
                case "region_operator":
                    return "区域服务";
                case "node":
                    return "服务商";
                case "operating_partner":
                case "miretia_partner":
                    return "合伙人";
                default:
                    return "我的身份";
            }
        }

        @Override
        protected void load() {
            // Validation runs before clear(), so a response that fails the owner check or lacks a
            // roles array throws without replacing what is already shown.
            read("api_app.php", "get_business_center_overview", Collections.emptyMap(), response -> {
                                JSONObject user = response.optJSONObject("user");
                                // opt("authenticated") must be the Boolean true itself; a string
                                // "true" or a missing key fails, as does a user id that differs
                                // from the session's uid.
                                if (!Boolean.TRUE.equals(response.opt("authenticated"))
                                        || user == null
                                        || !host().runtime().sessions.capture().stamp.uid.equals(user.optString("id"))) {
                                    throw new JSONException("role owner unknown");
                                }
                                JSONArray roles = response.optJSONArray("roles");
                                if (roles == null) throw new JSONException("roles absent");
                                clear();
                                String filter = scope().getString("role_filter", "");
                                // Filtered mode scans every role and keeps the last one whose key
                                // matches and whose active flag is exactly true; a match that is
                                // not active leaves found null and shows the empty state instead.
                                if (!filter.isEmpty()) {
                                    JSONObject found = null;
                                    for (int index = 0; index < roles.length(); index++) {
                                        JSONObject item = roles.getJSONObject(index);
                                        if (filter.equals(item.optString("key")) && Boolean.TRUE.equals(item.opt("active"))) found = item;
                                    }
                                    if (found == null) {
                                        empty("当前资格已变更，请返回重新核对");
                                        return;
                                    }
                                    roleHome(found);
                                    return;
                                }
                                // keys holds the active role keys seen so far; inactive entries
                                // are skipped before the check, so only active roles must have
                                // non-empty, distinct keys.
                                Set<String> keys = new HashSet<>();
                                int active = 0;
                                for (int index = 0; index < roles.length(); index++) {
                                    JSONObject item = roles.getJSONObject(index);
                                    if (!Boolean.TRUE.equals(item.opt("active"))) continue;
                                    String key = item.optString("key", "");
                                    // keys.add returns false for a key already seen, so a second
                                    // active entry with the same key throws here.
                                    if (key.isEmpty() || !keys.add(key)) throw new JSONException("role key invalid");
                                    active++;
                                    LinearLayout card = card();
                                    // The role name falls back to its key when the name field is
                                    // absent.
                                    ui.add(card, ui.text(item.optString("name", key), 20, Ui.INK, true), LinearLayout.LayoutParams.WRAP_CONTENT);
                                    fact(card, "原身份状态", status(item.optString("state")));
                                    String summary = item.optString("summary", "");
                                    if (!summary.isEmpty()) {
                                        ui.gap(card, 10);
                                        ui.add(card, ui.text(summary, 14, Ui.MUTED, false), LinearLayout.LayoutParams.WRAP_CONTENT);
                                    }
                                    String agreement = item.optString("agreement_key", "");
                                    // Only agreement_key is passed; the Agreement screen checks
                                    // that key again against the overview's agreements list.
                                    if (!agreement.isEmpty()) nav(card, "查看此身份原协议", null, "role-agreement", args("agreement_key", agreement));
                                    // Only these five keys get extra console links; other active
                                    // roles show just name, state, summary and the agreement link.
                                    if (key.equals("node")) {
                                        nav(card, "服务顾问订单", null, "advisor-orders", new Bundle());
                                        nav(card, "服务客户", null, "advisor-customers", new Bundle());
                                        nav(card, "通用卡储备", null, "reserve", new Bundle());
                                        nav(card, "营业与区间", null, "advisor-settings", new Bundle());
                                    } else if (key.equals("region_operator")) {
                                        nav(card, "本人区域与原席位", null, "region-console", new Bundle());
                                    } else if (key.equals("specialist")) {
                                        nav(card, "专员原客户与结算", null, "specialist-console", new Bundle());
                                    } else if (key.equals("merchant")) {
                                        nav(card, "已有店铺与原订单", null, "merchant-console", new Bundle());
                                    } else if (key.equals("ua_rights")) {
                                        nav(card, "本人历史权益", null, "historical-rights", new Bundle());
                                    }
                                }
                                // With zero active roles the empty state is added, but the
                                // agreements and the fixed links below are still drawn.
                                if (active == 0) empty("当前未返回有效经营身份");
                                JSONArray agreements = response.optJSONArray("agreements");
                                if (agreements != null) {
                                    for (int index = 0; index < agreements.length(); index++) {
                                        JSONObject agreement = agreements.getJSONObject(index);
                                        String agreementKey = agreement.optString("key", "");
                                        // Agreements without a key are skipped because their link
                                        // needs one.
                                        if (agreementKey.isEmpty()) continue;
                                        LinearLayout card = card();
                                        // A missing version or state falls back to placeholder
                                        // text rather than failing.
                                        nav(card, agreement.optString("title", "原经营协议"), "版本 " + agreement.optString("version", "待核对"), "role-agreement", args("agreement_key", agreementKey));
                                        fact(card, "签署状态", agreement.optString("state", "待核对"));
                                        if (!agreement.optString("signed_at", "").isEmpty()) fact(card, "原签署时间", agreement.optString("signed_at"));
                                    }
                                }
                                nav(card(), "查看公开原区域地图", null, "region-public-map", new Bundle());
                                nav(card(), "本人原身份申请记录", null, "role-applications", new Bundle());
                                // This action card is drawn whatever roles were returned; the two
                                // signing links preselect fixed agreement keys.
                                LinearLayout action = card();
                                nav(action, "提交运营合伙人待审申请", null, "role-apply", new Bundle());
                                nav(action, "本人服务顾问协议签署", null, "agreement-sign",
                                        args("agreement_key", "node_service_agreement"));
                                nav(action, "本人热爱合伙人协议签署", null, "agreement-sign",
                                        args("agreement_key", "miretia_partner_token_agreement"));
                                hint("身份以服务器当前有效状态为准。待审申请和协议签署不代表身份获批；区域出售、质押及付款不在本页执行。");
    });
        }

        /**
         * Builds the single-role home for filtered mode: the key selects the management links, any
         * key other than the five named ones (for example the partner keys) gets the generic
         * membership and history links, and the record section is the same for every role.
         */
        private void roleHome(JSONObject role) {
            String key = role.optString("key");
            section("服务管理");
            LinearLayout manage = card();
            // Only node adds a second settings section with its own card.
            if (key.equals("node")) {
                nav(manage, "服务订单", null, "advisor-orders", new Bundle());
                nav(manage, "服务客户", null, "advisor-customers", new Bundle());
                nav(manage, "通用卡储备", null, "reserve", new Bundle());
                section("服务设置");
                LinearLayout settings = card();
                nav(settings, "营业设置", null, "advisor-settings", new Bundle());
                nav(settings, "下属节点", null, "advisor-small-nodes", new Bundle());
            } else if (key.equals("region_operator")) {
                nav(manage, "我的区域", null, "region-console", new Bundle());
                nav(manage, "区域库存", null, "region-inventory", new Bundle());
                nav(manage, "办理确认", null, "region-order-confirmations", new Bundle());
                nav(manage, "区域地图", null, "region-public-map", new Bundle());
                nav(manage, "历史授权", null, "region-seat-history", new Bundle());
            } else if (key.equals("member")) {
                nav(manage, "个人订阅", null, "membership-rights", args("mode", "personal"));
                nav(manage, "商家订阅", null, "membership-rights", args("mode", "merchant"));
            } else if (key.equals("merchant")) {
                nav(manage, "店铺管理", null, "merchant-console", new Bundle());
                nav(manage, "商品与订单", null, "merchant-orders", new Bundle());
                nav(manage, "商户账号", null, "original-crm", new Bundle());
                nav(manage, "商家订阅", null, "membership-rights", args("mode", "merchant"));
            } else if (key.equals("specialist")) {
                nav(manage, "专员工作台", null, "specialist-console", new Bundle());
                nav(manage, "服务客户", null, "specialist-customers", new Bundle());
                nav(manage, "订单与归因", null, "specialist-orders", new Bundle());
                nav(manage, "结算记录", null, "specialist-settlement", new Bundle());
                nav(manage, "邀请记录", null, "specialist-invites", new Bundle());
            } else {
                nav(manage, "会员与订阅", null, "membership-rights", new Bundle());
                nav(manage, "历史项目", null, "rights-history-directory", new Bundle());
            }
            section("资格与记录");
            LinearLayout record = card();
            String agreementKey = role.optString("agreement_key", "");
            // The agreement link appears only when the role carries an agreement_key.
            if (!agreementKey.isEmpty()) nav(record, "合作协议", null, "role-agreement", args("agreement_key", agreementKey));
            nav(record, "资格与证书", null, "shareholder-certificate", new Bundle());
            nav(record, "申请记录", null, "role-applications", new Bundle());
        }
    }

    /**
     * Lists the user's role applications newest first, one page at a time, or shows a single
     * application in detail when application_id is in scope.
     */
    public static final class Applications extends RightsScreen {
        /**
         * Accumulates every page received since the last load, in arrival order, and serves as the
         * lookup table for detail mode.
         */
        private final LinkedHashMap<Long, JSONObject> rows = new LinkedHashMap<>();
        /**
         * Maps each application id to the before_id that was sent for the page it arrived in, so a
         * detail link can request that same page.
         */
        private final Map<Long, Long> pageBefore = new HashMap<>();
        /**
         * Cursor for the next fetch; 0 requests the first page.
         */
        private long before;
        private Button more;

        @Override
        protected String title() {
            return scope().containsKey("application_id") ? "本人原申请详情" : "本人原身份申请记录";
        }

        @Override
        protected void load() {
            // A detail screen starts from the before_id its list row passed, so its first fetch
            // returns the page that held the selected id.
            before = scope().getLong("before_id", 0);
            // Accumulated rows, cursors and the button are reset on each load so a reload starts
            // from the scope cursor with nothing left over.
            rows.clear();
            pageBefore.clear();
            more = null;
            requesting = false;
            clear();
            fetch();
        }

        private void fetch() {
            // Captured so the callback checks ids against the cursor this request sent, even after
            // before has moved on.
            long requestBefore = before;
            read("api_account_v3.php", "own_role_applications", fields("before_id",
                            String.valueOf(requestBefore)), response -> {
                                JSONArray items = response.optJSONArray("items");
                                // The response must carry items with at most 30 entries, has_more
                                // as a real Boolean, read_only exactly true and role_granted
                                // exactly false; otherwise it throws before rows change.
                                if (items == null || items.length() > 30
                                        || !(response.opt("has_more") instanceof Boolean)
                                        || !Boolean.TRUE.equals(response.opt("read_only"))
                                        || !Boolean.FALSE.equals(response.opt("role_granted"))) {
                                    throw new JSONException("application contract invalid");
                                }
                                // Ids must be positive and strictly below the previous one,
                                // starting below the request cursor. Example: before_id 0 sets the
                                // bound to Long.MAX_VALUE; ids 90, 85, 70 pass and leave
                                // expectedBefore at 70, while 90 then 95 throws at 95.
                                long expectedBefore = requestBefore > 0 ? requestBefore : Long.MAX_VALUE;
                                LinkedHashMap<Long, JSONObject> page = new LinkedHashMap<>();
                                for (int index = 0; index < items.length(); index++) {
                                    JSONObject item = items.getJSONObject(index);
                                    long applicationId = item.optLong("id", 0);
                                    if (applicationId <= 0 || applicationId >= expectedBefore) {
                                        throw new JSONException("application cursor invalid");
                                    }
                                    page.put(applicationId, item);
                                    expectedBefore = applicationId;
                                }
                                boolean hasMore = response.getBoolean("has_more");
                                long next = response.optLong("next_before", 0);
                                // When more exists, the page must be non-empty and next_before
                                // must equal its last id (70 above), so the cursor always moves
                                // strictly downward.
                                if (hasMore && (page.isEmpty() || next != expectedBefore)) {
                                    throw new JSONException("application next missing");
                                }
                                rows.putAll(page);
                                // Every id on this page records the same cursor; for the first
                                // page that is 0.
                                for (long id : page.keySet()) pageBefore.put(id, requestBefore);
                                // The old button is removed before new rows are appended, and a
                                // new one is added below them only when has_more is true.
                                if (more != null) content.removeView(more);
                                long selected = scope().getLong("application_id", 0);
                                // Detail mode clears the screen and looks the id up among all
                                // accumulated rows; if this page did not return it, only the empty
                                // state is shown and neither cursor nor button is set.
                                if (selected > 0) {
                                    clear();
                                    JSONObject row = rows.get(selected);
                                    if (row == null) {
                                        empty("所选原申请本次未返回，请回原列表核对");
                                        return;
                                    }
                                    draw(selected, row, true);
                                } else {
                                    // List mode appends just the new page; rows.isEmpty() means no
                                    // page so far has returned anything.
                                    for (Map.Entry<Long, JSONObject> entry : page.entrySet()) draw(entry.getKey(), entry.getValue(), false);
                                    if (rows.isEmpty()) empty("当前未返回本人原申请记录");
                                    // Advances the cursor to next_before; it can be 0 only when
                                    // has_more is false, because the check above forces it to
                                    // equal a positive id otherwise.
                                    before = next;
                                    if (hasMore) {
                                        more = ui.button("继续读取更早原申请", false, () -> {
                                            // A tap starts another fetch only while the inherited
                                            // requesting flag is false.
                                            if (!requesting) fetch();
                });
                                        ui.add(content, more, 48);
                                    } else {
                                        hint("已读取当前返回的原申请范围；申请状态不代表身份已授予或款项已支付。");
                                    }
                                }
    });
        }

        /**
         * With detail false this adds a list record that links back to this screen with the id and
         * its page cursor; with detail true it builds the full card. pageBefore.get(id) has a
         * value for every drawn id because each page's ids are entered before drawing.
         */
        private void draw(long id, JSONObject row, boolean detail) {
            if (!detail) {
                Bundle args = new Bundle();
                args.putLong("application_id", id);
                args.putLong("before_id", pageBefore.get(id));
                String role = row.optString("role_key");
                // Any other role key, including operating_partner, gets the generic label in the
                // list; the detail card below has its own label for operating_partner.
                String roleName = role.equals("specialist") ? "服务专员"
                        : role.equals("region_operator") ? "区域经营"
                        : role.equals("merchant") ? "商家"
                        : "合作申请";
                record(content, roleName + " #" + id, null, text(row, "submitted_at"),
                        status(row.optString("status")), "role-applications", args);
                return;
            }
            LinearLayout card = card();
            String role = row.optString("role_key", "");
            String roleName = role.equals("specialist") ? "服务专员"
                    : role.equals("region_operator") ? "区域经营"
                    : role.equals("merchant") ? "商家"
                    : role.equals("operating_partner") ? "运营合伙人"
                    : "原经营身份";
            ui.add(card, ui.text(roleName + " · 原申请 #" + id, 19, Ui.INK, true),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            fact(card, "原处理状态", status(row.optString("status")));
            fact(card, "原提交时间", text(row, "submitted_at"));
            fact(card, "原更新时间", text(row, "updated_at"));
            if (detail) {
                fact(card, "原责任单元", text(row, "responsibility_type"));
                fact(card, "原协议标识", text(row, "agreement_key"));
                fact(card, "原协议版本", text(row, "agreement_version"));
                ui.gap(card, 14);
                ui.add(card, ui.text("本人原申请说明", 13, Ui.MUTED, false),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ui.gap(card, 8);
                // The applicant's note falls back to placeholder text when missing.
                ui.add(card, ui.text(row.optString("capability_note", "未返回"), 15, Ui.INK, false),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                hint("仅保留原申请与核验进度，不新授角色、不扣费或重复申请。");
            } else {
                Bundle args = new Bundle();
                args.putLong("application_id", id);
                args.putLong("before_id", pageBefore.get(id));
                nav(card, "查看本人原申请", null, "role-applications", args);
            }
        }
    }

    /**
     * Shows one agreement's text and signing receipt after confirming that it is listed among the
     * user's agreements in the overview.
     */
    public static final class Agreement extends RightsScreen {
        @Override
        protected String title() {
            return "原经营协议";
        }

        @Override
        protected void load() {
            // Without agreement_key nothing is fetched; the screen shows only a prompt and blanks
            // the state text.
            String key = scope().getString("agreement_key", "");
            if (key.isEmpty()) {
                clear();
                empty("请从本人已有身份选择对应协议");
                state.setText("");
                return;
            }
            // Two reads run in sequence: the overview proves ownership, and only then is the
            // agreement itself requested.
            read("api_app.php", "get_business_center_overview", Collections.emptyMap(), response -> {
                        JSONObject user = response.optJSONObject("user");
                        if (!Boolean.TRUE.equals(response.opt("authenticated"))
                                || user == null
                                || !host().runtime().sessions.capture().stamp.uid.equals(user.optString("id"))) {
                    throw new JSONException("agreement role unknown");
                }
                // Ownership means some entry in the overview's agreements array has exactly this
                // key; a missing array counts as not owned and throws.
                JSONArray roles = response.optJSONArray("agreements");
                boolean owned = false;
                if (roles != null) {
                    for (int index = 0; index < roles.length(); index++) {
                        if (key.equals(roles.getJSONObject(index).optString("key"))) owned = true;
                    }
                }
                if (!owned) throw new JSONException("agreement not associated with own role");
                read("api_app.php", "get_business_agreement", fields("agreement_key", key), agreement -> {
                                    // The response must echo the requested key and carry non-empty
                                    // version and content, so the getString calls below find both.
                                    if (!key.equals(agreement.optString("key"))
                                            || agreement.optString("version", "").isEmpty()
                                            || agreement.optString("content", "").isEmpty()) {
                                        throw new JSONException("agreement incomplete");
                                    }
                                    clear();
                                    LinearLayout card = card();
                                    ui.add(card, ui.text(agreement.optString("title", "原经营协议"), 21,
                                            Ui.INK, true), LinearLayout.LayoutParams.WRAP_CONTENT);
                                    fact(card, "原协议版本", agreement.getString("version"));
                                    // signed must be the Boolean true for the signed label, and
                                    // the signer name and time rows are shown only in that case.
                                    fact(card, "签署状态", Boolean.TRUE.equals(agreement.opt("signed"))
                                            ? "当前版本已签署" : "当前版本未签署");
                                    if (Boolean.TRUE.equals(agreement.opt("signed"))) {
                                        fact(card, "本人原签署姓名", text(agreement, "signed_name"));
                                        fact(card, "原签署时间", text(agreement, "signed_at"));
                                    }
                                    ui.gap(card, 20);
                                    TextView body = ui.text(agreement.getString("content"), 16, Ui.INK, false);
                                    // Selectable so the agreement text can be copied.
                                    body.setTextIsSelectable(true);
                                    ui.add(card, body, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    String notice = agreement.optString("personal_information_notice", "");
                                    // The optional personal-information notice comes before the
                                    // fixed read-only hint.
                                    if (!notice.isEmpty()) hint(notice);
                                    hint("本页只读取原协议与签署回执，不创建身份、席位或资产权益。");
                });
            });
        }
    }
}
