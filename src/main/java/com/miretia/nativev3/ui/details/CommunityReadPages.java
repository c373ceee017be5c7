/*
 * Maps route names to three community screens that read stored community records for the signed-in
 * user through one read endpoint. create picks Catalog, CreationClosed or Orders and gives the
 * fragment its own copy of the arguments. The shared base captures the session on load, registers
 * as a session listener and calls fetch. Each request takes a fresh epoch number, and its reply is
 * dropped unless that number is still current; check then rejects replies once the captured
 * session is no longer current. Pausing, destroying the view or a session change bumps epoch so
 * late replies are ignored, and resume refetches only while the captured session still holds.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.miretia.nativev3.community.CommunityReadContract;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ChatFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityReadPages {
    private CommunityReadPages() {}

    /**
     * Returns null for any name not listed; several aliases, with and without a leading slash, map
     * to the same screen, and the three lists share no name. Arguments are copied into a new
     * Bundle, so the caller's later edits to its own Bundle don't reach the fragment, and null
     * becomes an empty Bundle.
     */
    public static Fragment create(String name, Bundle arguments) {
        Fragment fragment = null;
        if (Arrays.asList("community-catalog", "community-hub",
            "legacy-pages-social-community-list", "legacy-pages-social-community-hub",
            "pages/social/community-list", "/pages/social/community-list",
            "pages/social/community-hub", "/pages/social/community-hub")
            .contains(name)) fragment = new Catalog();
        if (Arrays.asList("community-create", "legacy-pages-social-community-create",
            "pages/social/community-create", "/pages/social/community-create")
            .contains(name)) fragment = new CreationClosed();
        if ("community-original-orders".equals(name)) fragment = new Orders();
        if (fragment != null) fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return fragment;
    }

    private abstract static class Owned extends DetailScreen
        implements SessionManager.Listener {
        protected SessionManager sessions;
        protected SessionManager.Capture owner;
        /**
         * Raised by every query and by pause, destroy and session change; a reply whose captured
         * number differs is discarded. Example: a query takes 5, the user pauses (epoch becomes
         * 6), and the reply for 5 returns without touching the view.
         */
        protected int epoch;
        /**
         * False after pause, session change or destroy; current() requires it, and onResume uses
         * false to decide whether to fetch again.
         */
        protected boolean active;

        @Override
        protected final void load() {
            // load is final, so subclasses supply only fetch. The owner is captured before the
            // first fetch, so every later check compares against the user who opened the screen.
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
            active = true;
            fetch();
        }

        /**
         * True only while active, attached and still on the captured session; click handlers test
         * it before acting.
         */
        protected boolean current() {
            return active && isAdded() && sessions != null
                && sessions.current(owner);
        }

        // Rejects responses that arrive after the session changed or that belong to another user.
        protected void check(JSONObject object) throws JSONException {
            if (!current()) throw new JSONException("Session changed");
            // The captured uid is passed, so ownership is compared against the user at load time
            // rather than whoever is signed in now.
            CommunityReadContract.owner(object, owner.stamp.uid);
        }

        @Override
        public void changed() {
            // Acts only when the session no longer matches the captured one. Because onResume also
            // requires a matching session, a changed login never refetches on this screen.
            if (sessions != null && !sessions.current(owner)) {
                active = false;
                epoch++;
                generation++;
                if (content != null) clear();
                if (state != null) state.setText("当前登录已变化，请重新进入本人社群");
            }
        }

        @Override
        public void onDestroyView() {
            // Dropping sessions makes current() false from here on, and onResume will not refetch
            // until load runs again.
            active = false;
            epoch++;
            if (sessions != null) sessions.removeListener(this);
            sessions = null;
            owner = null;
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            // Clears shown rows and invalidates pending replies so a paused screen never fills
            // with stale data; leaving active false is what lets onResume fetch again.
            active = false;
            epoch++;
            generation++;
            if (content != null) clear();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // On the first resume after load, active is already true, so no second fetch runs.
            if (sessions != null && sessions.current(owner)
                && !active) {
                active = true;
                fetch();
            }
        }

        protected abstract void fetch();
    }

    public static final class Catalog extends Owned {
        /**
         * Always one of the keys in kinds inside fetch; its position there matches the spinner
         * label at the same index.
         */
        private String kind = "hot";
        private String keyword = "";
        /**
         * Last page actually rendered; set only after that page's rows are built.
         */
        private int page = 1;
        private LinearLayout list;
        /**
         * Ids already rendered, so overlapping pages don't duplicate rows; cleared on every fetch.
         */
        private final Set<String> seen = new HashSet<>();

        @Override protected String title() { return "社群"; }

        /**
         * Rebuilds the whole screen, controls included, from page 1; filter changes, searches and
         * resume all go through here.
         */
        @Override protected void fetch() {
            page = 1;
            seen.clear();
            clear();
            LinearLayout controls = card();
            Spinner spinner = new Spinner(getActivity());
            spinner.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "推荐", "最新", "已加入", "收费社群",
                    "免费社群" }));
            final String[] kinds = { "hot", "new", "mine", "paid", "free" };
            // Keeps the rebuilt spinner on the chosen filter, for example kind "paid" gives
            // position 3.
            spinner.setSelection(Arrays.asList(kinds).indexOf(kind));
            ui.add(controls, spinner, 48);
            spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Each fetch makes a new spinner and listener, so this flag is fresh every
                    // rebuild.
                    boolean initial = true;

                    @Override
                    public void onItemSelected(AdapterView<?> view,
                        View selected, int position, long id) {
                        String newer = kinds[position];
                        // The spinner fires once for the preset selection; ignore that call.
                        if (initial) {
                            initial = false;
                            if (newer.equals(kind)) return;
                        }
                        // The equality check stops a refetch loop, since a rebuilt spinner
                        // re-selects the same kind.
                        if (!current() || newer.equals(kind)) return;
                        kind = newer;
                        fetch();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> view) {
                    }
                });
            final EditText search = ui.field("搜索社群名称", false, false);
            search.setText(keyword);
            ui.add(controls, search, 48);
            ui.add(controls, ui.button("搜索", false, () -> {
                if (!current()) return;
                String term = search.getText().toString().trim();
                // keyword is assigned only after the length check. A rejected term stays in the field
                // but no query runs.
                if (term.length() > 60) {
                    state.setText("搜索名称请控制在60字内");
                    return;
                }
                keyword = term;
                fetch();
            }), 48);
            nav(controls, "我的原支付订单", "仅回查原记录，不再次付款或自动补履约",
                "community-original-orders", new Bundle());
            nav(controls, "创建社群", "本期暂不开放收费建群", "community-create",
                new Bundle());
            // Holds result rows and "more" buttons; each query appends to it rather than replacing
            // it.
            list = ui.col();
            ui.add(content, list, -2);
            query(1);
        }

        /**
         * The reply must echo the same kind and page and the fixed qualification_semantics value;
         * any mismatch throws JSONException before anything is drawn.
         */
        private void query(int requested) {
            int request = ++epoch;
            read("api_community_read_v31.php", "original_community_catalog",
                fields("kind", kind, "page", Integer.toString(requested),
                    "keyword", keyword),
                data -> {
                    if (request != epoch) return;
                    check(data);
                    if (!kind.equals(data.getString("kind"))
                        || requested != data.getInt("page")
                        || !"original_total_holding_not_spendable".equals(
                            data.getString("qualification_semantics")))
                        throw new JSONException("Catalog scope");
                    JSONArray items = data.getJSONArray("items");
                    // The empty notice appears only for an empty first page; an empty later page
                    // adds nothing.
                    if (requested == 1 && items.length() == 0)
                        empty("暂无对应的原社群记录");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item =
                            CommunityReadContract.community(items.getJSONObject(i));
                        // seen.add returns false for an id already shown, so that row is skipped.
                        if (!seen.add(item.getString("id"))) continue;
                        LinearLayout row = ui.card();
                        ui.add(list, row, -2);
                        ui.gap(list, 12);
                        ui.add(row, ui.text(item.getString("name"), 18, 0xFFD6D5D6,
                            true), -2);
                        if (!item.getString("description").isEmpty())
                            ui.add(row, ui.text(item.getString("description"), 14,
                                0xFF909090, false), -2);
                        fact(row, "原社群号", item.getString("id"));
                        fact(row, "原成员记录数", item.getString("num_members"));
                        fact(row, "原入群费",
                            item.getString("join_fee") + " "
                                + item.getString("join_asset"));
                        fact(row, "原持有条件",
                            item.getString("condition_amount") + " "
                                + item.getString("condition_asset"));
                        // Three outcomes: null means the asset type is still to be checked;
                        // otherwise true or false picks the met or not-met text.
                        fact(row, "本人资格", item.isNull("holding_qualified")
                            ? "原资产类型待核对"
                            : item.getBoolean("holding_qualified")
                                ? "符合原持有条件" : "未达到原持有条件");
                        // Only rows with chat_access get a chat button, and chat_group_id is
                        // parsed as a long only when it is clicked; other rows show text that
                        // depends on is_joined.
                        if (item.getBoolean("chat_access"))
                            ui.add(row, ui.button("进入原社群聊天", true, () -> {
                                if (current()) host().show(
                                    ChatFragment.create("group",
                                        Long.parseLong(item.optString(
                                            "chat_group_id")),
                                        item.optString("name")), true);
                            }), 48);
                        else ui.add(row, ui.text(item.getBoolean("is_joined")
                            ? "已登记加入，底层聊天成员资格需核对"
                            : "未加入，本期不开放收费或资产入群操作",
                            13, 0xFF909090, false), -2);
                    }
                    page = requested;
                    if (data.getBoolean("has_more")) {
                        Button more = ui.button("读取更多原社群", false,
                            () -> query(page + 1));
                        ui.add(list, more, 48);
                        // This replaces the click action the button was built with, so a click
                        // checks current(), disables the button against a second request and asks
                        // for requested + 1; after page 2 loads, the button asks for page 3.
                        more.setOnClickListener(view -> {
                            if (!current()) return;
                            more.setEnabled(false);
                            query(requested + 1);
                        });
                    }
                });
        }
    }

    public static final class CreationClosed extends Owned {
        @Override protected String title() { return "创建社群"; }

        /**
         * Makes no request; it only shows the notice and links to the catalog and the order list.
         */
        @Override protected void fetch() {
            clear();
            state.setText("");
            hint("本期暂不开放收费建群。现有社群可继续使用，原支付订单保留查询；不会收取99元或99TOKEN，不会自动创建收费社群。");
            LinearLayout row = card();
            nav(row, "查看现有社群", null, "community-catalog", new Bundle());
            nav(row, "查询本人原支付订单", null, "community-original-orders",
                new Bundle());
        }
    }

    public static final class Orders extends Owned {
        private LinearLayout list;
        /**
         * Ids of orders already rendered across pages, cleared on each fetch.
         */
        private final Set<String> seen = new HashSet<>();

        @Override protected String title() { return "我的原社群支付单"; }

        /**
         * Restarts the list with the cursor "0" and an empty seen set.
         */
        @Override protected void fetch() {
            clear();
            seen.clear();
            hint("仅查询本人原支付单的已存状态。已支付、待人工处理不代表社群已创建或资金已到账；不会再次付款、重新建群或自动补履约。");
            list = ui.col();
            ui.add(content, list, -2);
            query("0");
        }

        /**
         * Paging uses a before_id cursor; the next cursor comes from next_before_id after passing
         * through CommunityReadContract.id.
         */
        private void query(String cursor) {
            int request = ++epoch;
            read("api_community_read_v31.php", "own_original_community_orders",
                fields("before_id", cursor), data -> {
                    if (request != epoch) return;
                    check(data);
                    // The reply must set stored_record_only to true and provider_receipt_verified
                    // to Boolean.FALSE. A missing key makes data.get throw, and true or a
                    // non-boolean value fails the equals test.
                    if (!data.getBoolean("stored_record_only")
                        || !Boolean.FALSE.equals(
                            data.get("provider_receipt_verified")))
                        throw new JSONException("Stored original only");
                    JSONArray items = data.getJSONArray("items");
                    // The empty notice shows only when this page is empty and nothing has been
                    // rendered yet.
                    if (items.length() == 0 && seen.isEmpty())
                        empty("未查到本人原社群支付单");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item =
                            CommunityReadContract.order(items.getJSONObject(i));
                        if (!seen.add(item.getString("id"))) continue;
                        LinearLayout row = ui.card();
                        ui.add(list, row, -2);
                        ui.gap(list, 12);
                        fact(row, "原支付单号", item.getString("trade_order_id"));
                        fact(row, "原金额", item.getString("amount_rmb") + " "
                            + item.getString("currency"));
                        fact(row, "原记录状态",
                            CommunityReadContract.orderStatus(
                                item.getString("status")));
                        fact(row, "创建时间", item.getString("created_at"));
                        // The payment time row appears only when paid_at is present and not null.
                        if (!item.isNull("paid_at"))
                            fact(row, "原付款登记时间", item.getString("paid_at"));
                        ui.add(row, ui.button("复制原支付单号", false, () -> {
                            if (!current()) return;
                            ClipboardManager clipboard =
                                (ClipboardManager) getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText(
                                "原支付单号", item.optString("trade_order_id")));
                            Toast.makeText(getActivity(), "已复制原单号",
                                Toast.LENGTH_SHORT).show();
                        }), 48);
                    }
                    if (data.getBoolean("has_more")) {
                        String next = CommunityReadContract.id(
                            data.getString("next_before_id"));
                        Button more = ui.button("读取更多原支付单", false,
                            () -> query(next));
                        ui.add(list, more, 48);
                        more.setOnClickListener(view -> {
                            if (!current()) return;
                            more.setEnabled(false);
                            query(next);
                        });
                    }
                    // Added after each loaded page, so each page appends its own reload button; it
                    // calls fetch, which clears the list and restarts from cursor "0".
                    ui.add(list, ui.button("重新核对原记录", false, this::fetch),
                        48);
                });
        }
    }
}
