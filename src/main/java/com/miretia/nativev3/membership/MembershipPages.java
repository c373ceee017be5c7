/*
 * A read-only viewer for the signed-in user's own membership entitlements. It posts
 * `own_membership_status` to the legacy API and checks the reply with `MembershipContract` before
 * drawing anything. It then renders a summary card, paged active-plan sources, legacy field cards,
 * and a list of collapsible archive records that pages backwards by id. Every asynchronous reply
 * is accepted only if the captured session, the bound uid and the `cycle` counter still match.
 * `conceal` bumps the counter and wipes the page on pause, stop, view teardown or any session
 * change. The chosen mode, source and owner uid are written back into the fragment arguments, so a
 * recreated view reads them again.
 */
package com.miretia.nativev3.membership;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Original entitlement and VIP renderers bound to the captured request owner. */
public final class MembershipPages {
    private MembershipPages() {}

    /**
     * Returns null for any flow outside the four accepted spellings, so a caller can fall through
     * to another factory. The arguments are copied into a fresh `Bundle` because the page later
     * writes owner, mode and source into its own arguments.
     */
    public static Fragment create(String flow, Bundle arguments) {
        if (!Arrays.asList("membership-rights", "legacy-pages-subscribe-membership",
                "pages/subscribe/membership", "/pages/subscribe/membership").contains(flow)) return null;
        Page page = new Page();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    public static final class Page extends Fragment {
        private Ui ui;
        private LinearLayout body;
        private LinearLayout content;
        private LinearLayout planBody;
        private TextView state;
        private MainActivity host;
        private boolean foreground;
        private boolean busy;
        private boolean scopeValid;
        private boolean listening;
        /**
         * Generation counter. Each `load` and each `conceal` increments it, and a reply is ignored
         * unless the value it captured still equals this field.
         */
        private long cycle;
        /**
         * Uid the page is bound to: taken from the arguments, or set from the first capture. A
         * later capture with a different uid conceals instead of loading.
         */
        private String boundUid;
        /**
         * Capture the on-screen data belongs to. It is null whenever the page is concealed, which
         * also disables paging, switching and the note dialogs.
         */
        private SessionManager.Capture owner;
        private JSONArray plans;
        /**
         * Index of the first plan card shown; it moves in steps of 30.
         */
        private int planStart;
        private String mode = "personal";
        private String source = "entitlements";
        /**
         * Paging cursor sent as `before_id`; "0" means the newest page.
         */
        private String before = "0";
        /**
         * Any session change conceals with the account-changed message, and the `cycle` bump
         * inside `conceal` discards replies still in flight.
         */
        private final SessionManager.Listener changed = () -> conceal("账号已变化，请返回后重新打开本人资格。");

        /**
         * Builds the header, plus a scroll area holding the status line and the content container.
         * It reads owner, mode and source from the arguments and works out `scopeValid` once;
         * after that only `switchTo` changes it.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
            host = (MainActivity) getActivity();
            ui = new Ui(host);
            body = ui.col();
            // Keeps the root and its children out of saved view state, so entitlement views are
            // rebuilt from a fresh load rather than restored.
            body.setSaveEnabled(false);
            body.setSaveFromParentEnabled(false);
            body.setBackgroundColor(Ui.BG);
            body.setPadding(0, 0, 0, 0);
            ui.add(body, ui.pageHeader("我的订阅", () -> getFragmentManager().popBackStack()), 52);
            LinearLayout pager = ui.col();
            pager.setPadding(ui.d(16.0F), ui.d(12.0F), ui.d(16.0F), ui.d(28.0F));
            state = ui.status(pager, "");
            content = ui.col();
            ui.add(pager, content, ViewGroup.LayoutParams.WRAP_CONTENT);
            body.addView(ui.scroll(pager), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Arguments must exist because `open` and `switchTo` later call `putString` on them.
            if (getArguments() == null) setArguments(new Bundle());
            boundUid = getArguments().getString("membership_owner");
            mode = getArguments().getString("mode", "personal");
            source = getArguments().getString("membership_source", "entitlements");
            scopeValid = validModeSource(mode, source);
            RightsPalette.install(body, () -> isAdded() && content != null);
            return body;
        }

        @Override public void onResume() {
            super.onResume();
            foreground = true;
            // The `listening` flag keeps repeated resumes from registering the listener twice; it
            // is removed only in `onDestroyView`.
            if (!listening) { host.runtime().sessions.addListener(changed); listening = true; }
            // `open` runs on every resume, and `conceal` ran on pause, so coming back always
            // refetches the newest page.
            open();
        }

        @Override public void onPause() {
            foreground = false;
            // Clears the shown entitlements while the page is not in the foreground, and
            // invalidates any request still pending.
            conceal("");
            super.onPause();
        }

        @Override public void onStop() {
            foreground = false;
            conceal("");
            super.onStop();
        }

        @Override public void onDestroyView() {
            foreground = false;
            conceal("");
            // `host` is checked because the view can be torn down before the listener was ever
            // registered through it.
            if (listening && host != null) host.runtime().sessions.removeListener(changed);
            listening = false;
            // Dropping the view references makes `valid` fail for late callbacks, since it
            // requires `host` and `getView()`.
            ui = null; body = null; content = null; planBody = null; state = null; owner = null; host = null;
            super.onDestroyView();
        }

        /**
         * Increments `cycle` first, so a reply captured under the old value fails `valid`. The
         * null checks allow calls from the session listener or teardown when views may be missing.
         */
        private void conceal(String message) {
            cycle++;
            busy = false;
            owner = null;
            plans = null;
            planBody = null;
            before = "0";
            if (content != null) content.removeAllViews();
            if (state != null) state.setText(message);
        }

        /**
         * All conditions must hold. `owner == capture` is an identity test, so a reply to an older
         * capture is rejected even for the same uid. Example: load with cycle 4, then pause (cycle
         * 5); the reply carrying 4 is dropped.
         */
        private boolean valid(SessionManager.Capture capture, long expected) {
            return foreground && isAdded() && getView() != null && host != null && owner == capture
                    && host.runtime().sessions.current(capture) && expected == cycle && capture.stamp.uid.equals(boundUid);
        }

        /**
         * Order matters. The entry scope is checked first, then a login capture is required, then
         * the uid is bound on the first open and persisted so recreation keeps the same owner.
         * Only after the uid matches does the page adopt the capture and reload from the newest
         * page.
         */
        private void open() {
            if (!foreground || host == null) return;
            if (!scopeValid) {
                conceal("资格页面入口参数无效，请返回后重新进入。");
                return;
            }
            SessionManager.Capture capture = host.runtime().sessions.capture();
            if (capture == null) {
                conceal("请登录后查看本人已有资格。");
                return;
            }
            if (boundUid == null) {
                boundUid = capture.stamp.uid;
                getArguments().putString("membership_owner", boundUid);
            }
            if (!boundUid.equals(capture.stamp.uid)) {
                conceal("账号已变化，请返回后重新打开本人资格。");
                return;
            }
            owner = capture;
            before = "0";
            load();
        }

        private void load() {
            // `busy` blocks overlapping requests, and the session must still be current for
            // `owner`.
            if (busy || owner == null || !foreground || !host.runtime().sessions.current(owner)) return;
            content.removeAllViews();
            plans = null;
            planBody = null;
            busy = true;
            // Pre-increment gives this request its own generation, which the callback compares
            // through `valid`.
            long expected = ++cycle;
            // The owner, mode, source and cursor are snapshotted so the reply is checked against
            // what was actually requested, even if the fields change while it is in flight.
            SessionManager.Capture request = owner;
            String requestMode = mode;
            String requestSource = source;
            String requestBefore = before;
            state.setText("正在核对本人原资格…");
            Map<String, String> params = new LinkedHashMap<>();
            params.put("mode", mode);
            params.put("history_source", source);
            params.put("before_id", before);
            try {
                host.runtime().api.post("api_account_v3.php", "own_membership_status", params, result -> {
                    // A stale reply returns without touching `busy`; `conceal` already reset it
                    // when it invalidated this request.
                    if (!valid(request, expected)) return;
                    busy = false;
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                        try {
                            // The contract check covers uid, mode, source and cursor. Any
                            // exception here or inside `render` becomes a generic failure. `fail`
                            // clears `content`, so views that `render` added before throwing are
                            // removed.
                            MembershipContract.validate(result.data, request.stamp.uid, requestMode,
                                    requestSource, requestBefore);
                            render(result.data);
                        } catch (Exception shape) {
                            fail("原资格返回不完整，未替换为无会员或零权益。");
                        }
                    } else {
                        fail(result.message);
                    }
                });
            } catch (RuntimeException endpoint) {
                // A synchronous throw from `post` means no callback will arrive, so `busy` is
                // cleared here.
                busy = false;
                fail("已有会员资格服务尚未接通，请稍后重新读取。");
            }
        }

        /**
         * A null or empty message falls back to the default retry text. The retry button runs
         * `open`, which takes a fresh capture and resets the cursor to "0".
         */
        private void fail(String message) {
            plans = null;
            planBody = null;
            content.removeAllViews();
            state.setText(message != null && !message.isEmpty() ? message : "本次资格尚未核实，请重试。");
            button(content, "重新读取", this::open);
        }

        /**
         * Draws the sections in order: purchase link, mode switcher, summary card, notes, server
         * time, plan sources, legacy fact cards, then the archive list and its paging buttons.
         * Required keys read with `getX` throw `JSONException`, which the caller turns into
         * `fail`.
         */
        private void render(JSONObject data) throws JSONException {
            button(content, "核对原订阅套餐与本人订单", () -> host.openDetail("membership-purchase", new Bundle()));
            state.setText("");
            LinearLayout switcher = ui.row();
            Button self = ui.button("个人资格", mode.equals("personal"), () -> switchTo("personal", "entitlements"));
            Button merchant = ui.button("商家资格", mode.equals("merchant"), () -> switchTo("merchant", "entitlements"));
            switcher.addView(self, new LinearLayout.LayoutParams(0, ui.d(46.0F), 1));
            switcher.addView(merchant, new LinearLayout.LayoutParams(0, ui.d(46.0F), 1));
            ui.add(content, switcher, 46);
            ui.gap(content, 16);

            JSONObject summary = data.getJSONObject("summary");
            LinearLayout top = card(content);
            text(top, mode.equals("personal") ? "本人个人会员" : "本人商家使用资格", 18, true);
            text(top, summary.getBoolean("active") ? "原规则核对：当前有有效资格"
                    : "原规则核对：本次未返回有效资格", 15, false);
            // Plan type, source and dates are read only when `active` is true, so an inactive
            // summary may omit them.
            if (summary.getBoolean("active")) {
                fact(top, "资格类型", summary.getString("plan_type"));
                fact(top, "原来源", label(summary.getString("source")));
                fact(top, "生效时间", summary.getString("started_at"));
                fact(top, "原规则有效期", summary.getString("expires_at"));
                if (summary.getBoolean("lifetime")) note(top, "原规则识别为终身资格；下方保留原到期字段，不改写原记录。");
            }
            // In merchant mode the role codes are mapped through `role`; in personal mode the
            // trial flag is shown instead.
            if (mode.equals("merchant")) {
                JSONArray roles = summary.getJSONArray("access_roles");
                List<String> labels = new ArrayList<>();
                for (int index = 0; index < roles.length(); index++) labels.add(role(roles.getString(index)));
                fact(top, "原经营角色", labels.isEmpty() ? "未返回" : TextUtils.join("、", labels));
                note(top, "经营角色使用资格与个人付费订阅分开核对，不因角色自动授予个人订阅。");
            } else {
                note(top, summary.getBoolean("trial_24h_used")
                        ? "原已付或已退款试用订单中存在24小时试用记录。"
                        : "原已付/已退款试用订单中未查到已用记录；这不代表仍有免费试用资格。");
            }
            note(content, "仅查看本人已有资格与历史；本页不购买、续费、扣款、授予或补发权益。");
            fact(content, "本次服务器时间", data.getString("server_time") + " " + data.getString("server_timezone"));

            // Plans get their own container so `planPage` can redraw just that section without
            // refetching.
            plans = summary.getJSONArray("plans");
            if (plans.length() > 0) {
                planBody = ui.col();
                ui.add(content, planBody, ViewGroup.LayoutParams.WRAP_CONTENT);
                planStart = 0;
                renderPlans();
            }
            // Optional fields go through `MembershipContract.nullable`, but `source` and
            // `expiry_state` are required on every fact.
            JSONArray facts = data.getJSONArray("legacy_facts");
            for (int index = 0; index < facts.length(); index++) {
                JSONObject fact = facts.getJSONObject(index);
                LinearLayout card = card(content);
                text(card, label(fact.getString("source")) + "原字段", 15, true);
                fact(card, "原计划", MembershipContract.nullable(fact, "plan_key"));
                fact(card, "原开始", MembershipContract.nullable(fact, "started_at"));
                fact(card, "原到期", MembershipContract.nullable(fact, "expires_at"));
                fact(card, "到期事实", expiry(fact.getString("expiry_state")));
            }

            text(content, source.equals("entitlements") ? "订阅资格原档" : "历史VIP原档", 17, true);
            if (mode.equals("personal")) {
                // Only personal mode can flip between entitlements and vip, because
                // `validModeSource` rejects merchant with vip.
                button(content, source.equals("entitlements") ? "查看历史VIP原档" : "查看订阅资格原档",
                        () -> switchTo(mode, source.equals("entitlements") ? "vip" : "entitlements"));
                note(content, "有效资格汇总沿原VIP最多5条规则；历史原档可逐页核对，不将已到期、停用或试用档案当新授权。");
            }
            JSONArray items = data.getJSONArray("items");
            if (items.length() == 0) note(content, "本页未查到对应原档；不据此推断从未拥有权益。");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                // Entitlement records use `plan_key` and vip records use `plan_type`, both for the
                // subtitle and for the plan row. Each record's details stay collapsed until its
                // header is tapped.
                LinearLayout details = archive("订阅记录 #" + item.getString("id"),
                        MembershipContract.nullable(item, source.equals("entitlements") ? "plan_key" : "plan_type"));
                fact(details, "原计划", MembershipContract.nullable(item,
                        source.equals("entitlements") ? "plan_key" : "plan_type"));
                if (source.equals("vip")) {
                    fact(details, "原名称", MembershipContract.nullable(item, "plan_name"));
                    fact(details, "原试用标记", MembershipContract.nullable(item, "is_free_trial"));
                }
                fact(details, "原状态", MembershipContract.nullable(item, "status"));
                fact(details, "原开始", MembershipContract.nullable(item, "started_at"));
                fact(details, "原到期", MembershipContract.nullable(item, "expires_at"));
                fact(details, "到期事实", expiry(item.getString("expiry_state")));
            }
            if (data.getBoolean("has_more")) {
                // The cursor is captured per render. The button ignores taps while a load is
                // running or after the page was concealed.
                String next = data.getString("next_before");
                button(content, "读取更早原档", () -> {
                    if (!busy && owner != null) { before = next; load(); }
                });
            }
            // Shown only away from the newest page, so the user can reset the cursor.
            if (!before.equals("0")) button(content, "返回最新原档", () -> { before = "0"; load(); });
        }

        /**
         * Shows plans in the range [planStart, min(length, planStart + 30)), and the header always
         * counts the total. Example with 65 plans: a start of 0 shows 0–29 with a next button; 30
         * shows 30–59 with previous and next; 60 shows 60–64 with previous only.
         */
        private void renderPlans() throws JSONException {
            planBody.removeAllViews();
            text(planBody, "有效资格来源 · " + plans.length() + "条", 16, true);
            for (int index = planStart; index < Math.min(plans.length(), planStart + 30); index++) {
                JSONObject plan = plans.getJSONObject(index);
                LinearLayout card = card(planBody);
                fact(card, "来源", label(plan.getString("source")));
                fact(card, "原计划", plan.getString("plan_key"));
                fact(card, "生效时间", plan.getString("started_at"));
                fact(card, "原规则有效期", plan.getString("expires_at"));
            }
            if (planStart > 0) button(planBody, "上一页有效来源", () -> planPage(-30));
            if (planStart + 30 < plans.length()) button(planBody, "下一页有效来源", () -> planPage(30));
        }

        /**
         * No clamping happens here; the buttons from `renderPlans` only offer moves that stay in
         * range.
         */
        private void planPage(int offset) {
            if (owner == null || !foreground || !host.runtime().sessions.current(owner) || plans == null) return;
            planStart += offset;
            try { renderPlans(); } catch (Exception shape) { fail("有效资格原档未完整返回，请重新读取。"); }
        }

        /**
         * Allows only personal+entitlements, personal+vip and merchant+entitlements; null values
         * fail the list checks.
         */
        private static boolean validModeSource(String requestMode, String requestSource) {
            return Arrays.asList("personal", "merchant").contains(requestMode)
                    && Arrays.asList("entitlements", "vip").contains(requestSource)
                    && (!"merchant".equals(requestMode) || "entitlements".equals(requestSource));
        }

        /**
         * Persists the new scope to the arguments so a recreated view reopens it, and resets the
         * cursor so the new scope starts at its newest page.
         */
        private void switchTo(String newMode, String newSource) {
            if (!validModeSource(newMode, newSource) || busy || owner == null || !foreground
                    || !host.runtime().sessions.current(owner)) return;
            mode = newMode;
            source = newSource;
            scopeValid = true;
            getArguments().putString("mode", mode);
            getArguments().putString("membership_source", source);
            before = "0";
            load();
        }

        /**
         * Builds a collapsible card and returns its hidden details container. A tap toggles
         * visibility, rotates the caret to 90° when open, and updates the spoken description to
         * match.
         */
        private LinearLayout archive(String title, String subtitle) {
            LinearLayout card = card(content);
            LinearLayout head = ui.row();
            LinearLayout labels = ui.col();
            text(labels, title, 16, true);
            text(labels, subtitle, 13, false);
            head.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView caret = ui.icon("right", 16, Ui.MUTED);
            head.addView(caret, new LinearLayout.LayoutParams(ui.d(28.0F), ui.d(44.0F)));
            ui.add(card, head, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout details = ui.col();
            details.setVisibility(View.GONE);
            ui.add(card, details, ViewGroup.LayoutParams.WRAP_CONTENT);
            head.setMinimumHeight(ui.d(64.0F));
            head.setFocusable(true);
            head.setContentDescription(title + "，展开明细");
            ui.touch(head, Ui.BG, 8);
            head.setOnClickListener(click -> {
                boolean opened = details.getVisibility() != View.VISIBLE;
                details.setVisibility(opened ? View.VISIBLE : View.GONE);
                caret.setRotation(opened ? 90 : 0);
                head.setContentDescription(title + (opened ? "，收起明细" : "，展开明细"));
            });
            return details;
        }

        /**
         * Each card is followed by a 12dp gap in the parent.
         */
        private LinearLayout card(LinearLayout parent) {
            LinearLayout card = ui.card();
            ui.add(parent, card, ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(parent, 12);
            return card;
        }

        private void text(LinearLayout parent, String value, int size, boolean bold) {
            TextView view = ui.text(value, size, Ui.INK, bold);
            // Text is rebuilt from each load, so it is not kept in saved state.
            view.setSaveEnabled(false);
            // Never recognize dynamic text as clickable links.
            view.setAutoLinkMask(0);
            view.setLinksClickable(false);
            ui.add(parent, view, ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(parent, 8);
        }

        /**
         * Shows a fixed label in place of the text; the actual text appears only in a dialog. The
         * dialog opens only while the page is in the foreground and the captured session is still
         * current.
         */
        private void note(LinearLayout parent, String value) {
            TextView view = ui.text("规则与说明", 13, Ui.MUTED, false);
            view.setMinimumHeight(ui.d(44.0F));
            view.setGravity(Gravity.CENTER);
            view.setFocusable(true);
            view.setOnClickListener(click -> {
                if (foreground && owner != null && host.runtime().sessions.current(owner)) {
                    RightsPalette.dialog(getActivity()).setTitle("规则与说明").setMessage(value)
                            .setPositiveButton("知道了", null).show();
                }
            });
            ui.add(parent, view, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Null or empty values show a not-recorded placeholder. With weights 1 and 1.5, the value
         * column takes about 60% of the width left after the 12dp margin, and it stays selectable
         * for copying.
         */
        private void fact(LinearLayout parent, String key, String value) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            row.setPadding(0, ui.d(12.0F), 0, ui.d(12.0F));
            row.addView(ui.text(key, 13, Ui.MUTED, false), new LinearLayout.LayoutParams(0, -2, 1));
            TextView valueView = ui.text(value == null || value.isEmpty() ? "未记录" : value, 15, Ui.INK, false);
            valueView.setGravity(Gravity.END);
            valueView.setTextIsSelectable(true);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, -2, 1.5f);
            valueParams.leftMargin = ui.d(12.0F);
            row.addView(valueView, valueParams);
            ui.add(parent, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private void button(LinearLayout parent, String label, Runnable action) {
            ui.add(parent, ui.button(label, false, action), 46);
            ui.gap(parent, 8);
        }

        /**
         * Unknown source codes are shown raw rather than hidden.
         */
        private static String label(String source) {
            switch (source) {
                case "membership_entitlements": return "会员资格原档";
                case "users.reai_mainland": return "原内地订阅";
                case "users.vip": return "历史VIP";
                case "user_vip_entitlements": return "VIP资格原档";
                case "commercial_role_access": return "原经营角色使用资格";
                default: return source;
            }
        }

        /**
         * Unknown role codes pass through unchanged.
         */
        private static String role(String role) {
            switch (role) {
                case "service_advisor": return "服务顾问";
                case "service_specialist": return "服务专员";
                case "region_agent": return "区域代理";
                default: return role;
            }
        }

        /**
         * Any state other than the three known ones, including an unexpected code, is shown as no
         * date recorded.
         */
        private static String expiry(String state) {
            switch (state) {
                case "future": return "原到期日在未来（实际资格仍以原状态核对）";
                case "expired": return "原到期日已过";
                case "invalid": return "原日期格式待核对";
                default: return "原档未记录日期";
            }
        }
    }
}
