/*
 * Builds a two-pane dashboard inside body, with a fixed-width scrolling navigation list of twelve
 * entries on the left and a scrolling content pane on the right. Entries 0–6 are role pages whose
 * rows are enabled only when RightsEligibility.canEnter accepts the verified role set, and entries
 * 7–11 are fixed lists of links to other pages. Saved outlives each Page and carries the selected
 * entry, the scroll offset of each pane and a cached role set, so a redraw returns to the same
 * place. draw builds the views, reuses fresh cached roles, selects the saved entry and then calls
 * loadRoles, which re-renders a role page once the server confirms the roles. Every callback first
 * checks the active supplier, so callbacks from a page that is no longer active change nothing.
 */
package com.miretia.nativev3.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rights.RightsEligibility;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.details.RightsPalette;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApprovedRightsDashboard {
    /**
     * State kept across Page instances; owner and rolesAt are set only after a successful role
     * load, and rolesAt is a SystemClock.elapsedRealtime reading in milliseconds.
     */
    static final class Saved {
        int selected;
        int left;
        /**
         * One right-pane scroll offset per navigation entry, indexed like NAMES and choices, which
         * also have twelve slots.
         */
        final int[] y = new int[12];
        String owner = "";
        long rolesAt;
        final Set<String> roles = new HashSet<>();
    }

    private ApprovedRightsDashboard() {
    }

    /**
     * Builds a fresh Page on each call, so saved is the only state carried from one draw to the
     * next.
     */
    static void draw(MainActivity activity, Ui ui, LinearLayout body, BooleanSupplier active, Saved saved) {
        new Page(activity, ui, body, active, saved).draw();
    }

    private static final class Page {
        /**
         * Indices 0–6 are role pages and 7–11 are link pages; render and role branch on these
         * index ranges, so reordering the array changes which page each entry shows.
         */
        private static final String[] NAMES = new String[]{
                "\u670d\u52a1\u5546", "\u4ee3\u7406\u5546", "\u8ba2\u9605\u7528\u6237", "\u5546\u5bb6",
                "\u670d\u52a1\u4e13\u5458", "\u533a\u57df\u7ecf\u8425", "\u5408\u4f19\u4eba",
                "\u8d44\u4ea7\u4e13\u533a", "\u73b0\u91d1\u8d26\u6237", "\u6362\u5361\u4e2d\u5fc3",
                "\u5386\u53f2\u6743\u76ca", "\u529e\u7406\u8bb0\u5f55",
        };
        private static final String[] ROLES = new String[]{
                "\u670d\u52a1\u5546", "\u4ee3\u7406\u5546", "\u8ba2\u9605\u7528\u6237", "\u5546\u5bb6",
                "\u670d\u52a1\u4e13\u5458", "\u533a\u57df\u7ecf\u8425", "\u5408\u4f19\u4eba",
        };
        /**
         * Indexed by role index in role(), so it needs an entry for each of the first seven NAMES.
         */
        private static final String[] ICONS = new String[]{
                "security", "certificate", "list", "shop", "certificate", "globe", "people",
        };
        private final MainActivity activity;
        private final Ui ui;
        private final LinearLayout body;
        private final BooleanSupplier active;
        private final Saved saved;
        /**
         * Active role keys for the current account, filled from the cache in draw or from a
         * successful loadRoles response.
         */
        private final Set<String> roles = new HashSet<>();
        private final TextView[] choices = new TextView[12];
        private ScrollView left;
        private ScrollView right;
        private LinearLayout pane;
        private TextView status;
        /**
         * -1 means nothing has been rendered yet, so the first select call always renders.
         */
        private int shown = -1;
        /**
         * loading blocks a second request while one is pending; verified becomes true once roles
         * come from a fresh cache or a valid response.
         */
        private boolean loading;
        private boolean verified;

        Page(MainActivity activity, Ui ui, LinearLayout body, BooleanSupplier active, Saved saved) {
            this.activity = activity;
            this.ui = ui;
            this.body = body;
            this.active = active;
            this.saved = saved;
        }

        void draw() {
            body.setPadding(0, 0, 0, 0);
            body.setBackgroundColor(PageTheme.surface(0xff111111));
            RightsPalette.install(body, active);
            LinearLayout page = ui.row();
            page.setGravity(Gravity.TOP);
            LinearLayout nav = ui.col();
            nav.setPadding(ui.d(6.0F), ui.d(4.0F), ui.d(6.0F), ui.d(16.0F));
            left = ui.scroll(nav);
            left.setFillViewport(false);
            left.setVerticalScrollBarEnabled(false);
            // The navigation keeps a fixed 94dp width, while the content pane uses width 0 with
            // weight 1 to take all remaining width.
            page.addView(left, new LinearLayout.LayoutParams(ui.d(94.0F), LinearLayout.LayoutParams.MATCH_PARENT));
            View division = new View(activity);
            division.setBackgroundColor(0xff222222);
            page.addView(division, new LinearLayout.LayoutParams(ui.d(1.0F), LinearLayout.LayoutParams.MATCH_PARENT));
            pane = ui.col();
            pane.setPadding(ui.d(12.0F), ui.d(6.0F), ui.d(12.0F), ui.d(24.0F));
            right = ui.scroll(pane);
            right.setFillViewport(false);
            page.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            body.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            for (int i = 0; i < NAMES.length; i++) {
                // A heading is inserted before entries 0, 7 and 10, splitting the list into role
                // pages, account pages and record pages.
                if (i == 0 || i == 7 || i == 10) {
                    TextView heading = ui.text(i == 0 ? "\u8eab\u4efd\u4e0e\u7ecf\u8425"
                            : i == 7 ? "\u8d26\u6237\u4e0e\u6362\u5361" : "\u8bb0\u5f55\u4e0e\u6750\u6599", 11, 0xff909090, false);
                    heading.setGravity(Gravity.CENTER);
                    ui.add(nav, heading, 32);
                }
                TextView item = ui.text(NAMES[i], 14, 0xff909090, false);
                item.setGravity(Gravity.CENTER);
                item.setContentDescription(NAMES[i]);
                choices[i] = item;
                // render restyles only entries whose isEnabled is true, and this listener also
                // ignores taps on disabled entries.
                item.setEnabled(true);
                item.setTextColor(0xff909090);
                item.setFocusable(true);
                // A per-iteration final copy of i for the click lambda.
                final int choice = i;
                item.setOnClickListener(view -> {
                    if (active.getAsBoolean() && item.isEnabled()) {
                        select(choice);
                    }
                });
                ui.add(nav, item, 52);
            }
            left.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                if (active.getAsBoolean()) {
                    saved.left = y;
                }
            });
            right.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                // The shown check keeps a scroll event that fires before the first select from
                // indexing y at -1.
                if (active.getAsBoolean() && shown >= 0) {
                    saved.y[shown] = y;
                }
            });
            // Roles verified for the same account within the last five minutes are reused.
            SessionManager.Capture capture = activity.runtime().sessions.capture();
            // The owner must equal the current session uid; elapsedRealtime counts time since
            // boot, so changing the wall clock does not extend the five-minute window.
            if (capture != null && capture.stamp.uid.equals(saved.owner)
                    && SystemClock.elapsedRealtime() - saved.rolesAt < 300_000L) {
                roles.addAll(saved.roles);
                verified = true;
            }
            // Clamps the saved index into 0..11, so 15 becomes 11 and -3 becomes 0; because shown
            // is still -1, this always renders.
            select(Math.max(0, Math.min(NAMES.length - 1, saved.selected)));
            // Posted so the saved offset is applied after the navigation list has been laid out
            // and has a height to scroll within.
            left.post(() -> {
                if (active.getAsBoolean()) {
                    left.scrollTo(0, saved.left);
                }
            });
            // Runs even when cached roles were reused, so the cache is refreshed in the
            // background.
            loadRoles();
        }

        /**
         * Does nothing while a request is pending or when there is no session; the captured
         * session is checked again in the callback, so a response that arrives after an account
         * switch is dropped.
         */
        private void loadRoles() {
            if (loading) {
                return;
            }
            SessionManager.Capture capture = activity.runtime().sessions.capture();
            if (capture == null) {
                return;
            }
            loading = true;
            activity.runtime().dashboard.post("api_app.php", "get_business_center_overview", Collections.emptyMap(), result -> {
                if (!active.getAsBoolean() || !activity.runtime().sessions.current(capture)) {
                    return;
                }
                loading = false;
                try {
                    // Each rejection throws, so the catch block is the single place that shows the
                    // retry status.
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        throw new JSONException("role response absent");
                    }
                    JSONObject data = result.data;
                    JSONObject user = data.optJSONObject("user");
                    JSONArray list = data.optJSONArray("roles");
                    // Requires authenticated to be the Boolean true rather than a string, a user
                    // id equal to the captured uid, and a roles array.
                    if (!Boolean.TRUE.equals(data.opt("authenticated")) || user == null
                            || !capture.stamp.uid.equals(user.optString("id")) || list == null) {
                        throw new JSONException("role owner unknown");
                    }
                    Set<String> next = new HashSet<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject role = list.getJSONObject(i);
                        // A single malformed role rejects the whole response; only keys whose
                        // active flag is true are kept, so
                        // [{key:a,active:true},{key:b,active:false}] yields {a}.
                        if (!(role.opt("active") instanceof Boolean) || role.optString("key").isEmpty()) {
                            throw new JSONException("role incomplete");
                        }
                        if (role.getBoolean("active")) {
                            next.add(role.getString("key"));
                        }
                    }
                    // next is built completely before roles is replaced, so a rejected response
                    // leaves the previous roles and verified flag untouched.
                    roles.clear();
                    roles.addAll(next);
                    verified = true;
                    saved.owner = capture.stamp.uid;
                    saved.rolesAt = SystemClock.elapsedRealtime();
                    saved.roles.clear();
                    saved.roles.addAll(next);
                    // Only role pages (shown 0–6) depend on roles, so link pages are not redrawn.
                    if (shown < 7) {
                        render(shown);
                    }
                } catch (Exception error) {
                    // status is non-null only while a role page is shown; the text depends on
                    // whether earlier roles are still in use, and tapping it retries with loading
                    // already cleared.
                    if (shown < 7 && status != null) {
                        status.setText(verified ? "\u8d44\u683c\u72b6\u6001\u6682\u672a\u66f4\u65b0 \u00b7 \u70b9\u51fb\u91cd\u8bd5"
                                : "\u6682\u65f6\u65e0\u6cd5\u6838\u9a8c\u8d44\u683c \u00b7 \u70b9\u51fb\u91cd\u8bd5");
                        status.setOnClickListener(view -> loadRoles());
                    }
                }
            });
        }

        /**
         * Selecting the entry already shown does nothing; otherwise the outgoing pane's scroll
         * offset is stored before its contents are replaced.
         */
        private void select(int index) {
            if (shown == index) {
                return;
            }
            if (shown >= 0) {
                saved.y[shown] = right.getScrollY();
            }
            shown = index;
            saved.selected = index;
            render(index);
        }

        private void render(int index) {
            // Read before removeAllViews, because removing the content can move the scroll
            // position, and the scroll listener would then overwrite saved.y for this same index.
            int restoredPage = saved.y[index];
            pane.removeAllViews();
            // Cleared so that a loadRoles callback cannot write into a status view from the
            // previous page; role() sets it again.
            status = null;
            for (int i = 0; i < choices.length; i++) {
                boolean selected = i == index;
                choices[i].setSelected(selected);
                if (choices[i].isEnabled()) {
                    choices[i].setTextColor(selected ? 0xffff6a00 : 0xff909090);
                    choices[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                    ui.touch(choices[i], selected ? 0xffffffff : 0xff111111, 10);
                }
            }
            // Role pages (index below 7) get a suffix added to the entry name.
            heading(NAMES[index] + (index < 7 ? "\u6743\u76ca" : ""));
            if (index < 7) {
                role(index);
            } else if (index == 7) {
                links("\u798f\u5229\u5361|ua-detail", "\u7b97\u529b\u5361|ub-detail",
                        "\u901a\u7528\u5361|token-detail", "\u7279\u6743\u5361|hong-detail");
                label("\u8d26\u6237\u8bb0\u5f55");
                links("\u6536\u652f\u660e\u7ec6|asset-ledger-all");
            } else if (index == 8) {
                links("\u8d26\u6237\u8be6\u60c5|rights-cash-hub",
                        "\u73b0\u91d1\u6d41\u6c34|cash-records|kind|ledger",
                        "\u63d0\u73b0\u7533\u8bf7|cash-application",
                        "\u63d0\u73b0\u8bb0\u5f55|cash-records|kind|withdrawals",
                        "\u6536\u6b3e\u8d26\u6237|payment-settings");
                label("\u76f8\u5173\u529e\u7406");
                links("\u901a\u7528\u5361\u56de\u6536|withdraw-application",
                        "\u56de\u6536\u8bb0\u5f55|recycle-records",
                        "\u4e70\u5165\u4e0e\u5145\u503c|recharge-records",
                        "\u8fd4\u5229\u6708\u7ed3|rebate-settlement",
                        "\u5f02\u5e38\u8ba2\u5355|exception-orders");
            } else if (index == 9) {
                links("\u6362\u5361\u4e2d\u5fc3|card-swap", "\u6211\u7684\u6362\u5361|card-swap-mine",
                        "\u5386\u53f2\u59d4\u6258\u4e0e\u6210\u4ea4|trade-hall|initial_tab|history");
            } else if (index == 10) {
                links("\u798f\u5229\u5361\u5386\u53f2|historical-rights",
                        "\u7b97\u529b\u5361\u5386\u53f2|ub-history",
                        "\u7279\u6743\u5361\u7edf\u8ba1|hong-original-stats",
                        "\u5408\u6210\u4e0e\u52a0\u901f|synthesis-and-acceleration",
                        "\u8d2d\u7269\u5238\u8bb0\u5f55|voucher-original-records",
                        "\u7b97\u529b\u8bb0\u5f55|compute-original-records",
                        "\u70ed\u5267\u8bb0\u5f55|hotdrama-original-records",
                        "\u533a\u57df\u4e0e\u5e2d\u4f4d|region-seat-history",
                        "\u8d44\u683c\u4e0e\u8bc1\u4e66|shareholder-certificate");
                label("\u5386\u53f2\u6750\u6599");
                links("\u5168\u90e8\u5386\u53f2\u9879\u76ee|rights-history-directory");
            } else {
                links("\u8eab\u4efd\u7533\u8bf7|role-applications",
                        "\u8d44\u91d1\u529e\u7406\u8bb0\u5f55|rights-transactions",
                        "\u63d0\u73b0\u8bb0\u5f55|cash-records|kind|withdrawals",
                        "\u56de\u6536\u8bb0\u5f55|recycle-records",
                        "\u4e70\u5165\u4e0e\u5145\u503c|recharge-records",
                        "\u533a\u57df\u529e\u7406|region-order-confirmations",
                        "\u5f02\u5e38\u8ba2\u5355|exception-orders");
            }
            RightsPalette.apply(body);
            // The shown == index check stops a post queued for an earlier selection from scrolling
            // the page that replaced it.
            right.post(() -> {
                if (active.getAsBoolean() && shown == index) {
                    body.setBackgroundColor(PageTheme.surface(0xff111111));
                    AppTheme.systemBars(activity.getWindow());
                    right.scrollTo(0, restoredPage);
                }
            });
        }

        /**
         * Builds a role page: a status line, which shows a pending message until roles are
         * verified, then a card of three entries that are disabled unless the role is permitted. A
         * verified but ineligible account also gets an explanation and an always-enabled entry
         * leading to the qualifications page.
         */
        private void role(int index) {
            boolean enabled = RightsEligibility.canEnter(verified, roles, index);
            status = ui.status(pane, verified ? "" : "\u6b63\u5728\u6838\u9a8c\u8d44\u683c\u2026");
            if (verified && !enabled) {
                status.setText("\u5f53\u524d\u8d26\u6237\u5c1a\u672a\u5177\u5907\u6b64\u8eab\u4efd\uff0c\u53ef\u67e5\u770b\u7533\u8bf7\u4e0e\u5ba1\u6838\u8fdb\u5ea6\u3002");
                entry(group(), "\u4e86\u89e3\u7533\u8bf7\u6761\u4ef6\u4e0e\u8d44\u683c",
                        ICONS[index], true, () -> open("rights-qualifications", null));
            }
            LinearLayout qualification = group();
            // Indexed by role index, so it must keep seven entries in NAMES order; indices 1 and 5
            // both open region-console and show the map icon.
            String[] paths = new String[]{"advisor-orders", "region-console", "membership-rights",
                    "merchant-console", "specialist-console", "region-console", "rights-qualifications"};
            entry(qualification, "\u6743\u76ca\u4e0e\u8d44\u683c", ICONS[index], enabled, () -> {
                Bundle request = new Bundle();
                // Passes the first held key for this role, or an empty string when none is held.
                request.putString("role_filter", roleKey(index));
                open("role-picker", request);
            });
            rule(qualification);
            entry(qualification, index == 1 || index == 5 ? "\u533a\u57df\u4e0e\u5e2d\u4f4d" : "\u670d\u52a1\u4e0e\u7ba1\u7406",
                    index == 1 || index == 5 ? "map" : "list", enabled, () -> open(paths[index], null));
            rule(qualification);
            entry(qualification, "\u5408\u4f5c\u534f\u8bae", "certificate", enabled,
                    () -> open("rights-qualifications", null));
            label("\u7533\u8bf7\u4e0e\u8bb0\u5f55");
            links("\u7533\u8bf7\u8bb0\u5f55|role-applications", "\u529e\u7406\u8bb0\u5f55|rights-transactions");
        }

        /**
         * Returns the first key in ROLE_KEYS[index] that the account holds, so the order of
         * ROLE_KEYS sets the preference when several are held.
         */
        private String roleKey(int index) {
            for (String role : RightsEligibility.ROLE_KEYS[index]) {
                if (roles.contains(role)) {
                    return role;
                }
            }
            return "";
        }

        private void heading(String text) {
            TextView item = ui.text(text, 18, 0xffd6d6d6, true);
            item.setGravity(Gravity.CENTER_VERTICAL);
            ui.add(pane, item, 38);
        }

        private void label(String text) {
            TextView item = ui.text(text, 13, 0xff909090, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            ui.add(pane, item, 36);
        }

        /**
         * Adds the card to the pane followed by a 12dp gap, so successive groups are spaced apart.
         */
        private LinearLayout group() {
            LinearLayout card = NativeMessageUi.group(ui);
            card.setPadding(ui.d(12.0F), ui.d(4.0F), ui.d(8.0F), ui.d(4.0F));
            ui.add(pane, card, ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(pane, 12);
            return card;
        }

        // Each value is "title|page" or "title|page|argument|value".
        private void links(String... values) {
            // Splits on a literal pipe, escaped because split takes a regex; only four fields add
            // an argument, so "X|cash-records|kind|ledger" opens cash-records with kind=ledger and
            // any other count passes an empty bundle. A rule is added between entries but not
            // after the last one.
            LinearLayout group = group();
            for (int i = 0; i < values.length; i++) {
                String[] fields = values[i].split("\\|");
                Bundle arguments = new Bundle();
                if (fields.length == 4) {
                    arguments.putString(fields[2], fields[3]);
                }
                entry(group, fields[0], null, true, () -> open(fields[1], arguments));
                if (i + 1 < values.length) {
                    rule(group);
                }
            }
        }

        /**
         * Disabled entries get muted colors and no touch feedback or click listener, and cannot
         * take focus. The title text is hidden from accessibility and the row carries it as its
         * content description, so a screen reader announces each row once.
         */
        private void entry(LinearLayout group, String title, String icon, boolean enabled, Runnable action) {
            int color = enabled ? 0xffd6d6d6 : 0xffafb6bf;
            LinearLayout item = ui.row();
            item.setMinimumHeight(ui.d(56.0F));
            if (icon != null) {
                item.addView(ui.icon(icon, 21, color),
                        new LinearLayout.LayoutParams(ui.d(26.0F), ui.d(44.0F)));
            }
            TextView text = ui.text(title, 15, color, false);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textLayout.leftMargin = ui.d(icon == null ? 0.0F : 10.0F);
            item.addView(text, textLayout);
            item.addView(ui.icon("right", 15, enabled ? 0xff909090 : 0xffc4c9d0),
                    new LinearLayout.LayoutParams(ui.d(24.0F), ui.d(44.0F)));
            item.setContentDescription(title);
            item.setEnabled(enabled);
            item.setFocusable(enabled);
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            if (enabled) {
                ui.touch(item, 0xffffffff, 8);
                item.setOnClickListener(view -> {
                    if (active.getAsBoolean()) {
                        action.run();
                    }
                });
            }
            ui.add(group, item, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        private void rule(LinearLayout group) {
            NativeMessageUi.rule(ui, group, 0);
        }

        /**
         * The active check is repeated here because posted or queued actions can run after the
         * page has become inactive.
         */
        private void open(String page, Bundle arguments) {
            if (active.getAsBoolean()) {
                NativeMessageUi.open(activity, page, arguments);
            }
        }
    }
}
