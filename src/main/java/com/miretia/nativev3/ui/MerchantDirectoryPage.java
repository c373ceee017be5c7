/*
 * One fragment serves three routes picked by the "route" argument: the public merchant directory,
 * one merchant's shop with its products, and a group picker for starting a selling broadcast.
 * onCreateView builds the header, an optional search row, a status line, the card column and a
 * paging button. Each onResume calls load(false), which asks MallClient.callMerchantDiscovery for
 * action "list", "shop" or "groups" and renders cards through store, product or group. A request
 * counter and a session captured at view creation let late responses be dropped, and onDestroyView
 * bumps that counter and closes the client.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallImage;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantDirectoryPage extends Fragment {
    /**
     * Route keys kept under "route" in the arguments; DIRECTORY is the fallback when none is set,
     * and SHOP is also the route that a store card opens.
     */
    static final String SHOP = "merchant-public-shop";
    static final String DIRECTORY = "merchant-directory";
    static final String GROUPS = "merchant-live-groups";
    private MainActivity host;
    private Ui ui;
    private SessionManager.Capture owner;
    private MallClient api;
    private LinearLayout rows;
    private TextView state;
    private Button more;
    /**
     * cursor "0" asks for the first page; term is the keyword sent only on the groups route.
     */
    private String cursor = "0", term = "";
    private AlertDialog chooser;
    /**
     * Identities already rendered across pages of the current listing; it drops duplicates, and an
     * empty set selects the empty-list message.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * request counts issued loads so a callback can tell whether it is still the latest; loading
     * only blocks overlapping append loads.
     */
    private int request; private boolean loading;

    static Bundle shop(String uid) { Bundle arguments = new Bundle(); arguments.putString("uid", uid); return arguments; }
    static MerchantDirectoryPage create(String route, Bundle arguments) {
        MerchantDirectoryPage page = new MerchantDirectoryPage();
        // Route is written into a copy, so the caller's bundle does not gain a "route" key.
        Bundle copy = arguments == null ? new Bundle() : new Bundle(arguments); copy.putString("route", route);
        page.setArguments(copy); return page;
    }
    private String route() { return getArguments().getString("route", DIRECTORY); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session captured here is compared by current() before every response and navigation.
        host = (MainActivity) getActivity(); ui = new Ui(host); owner = host.runtime().sessions.capture(); api = new MallClient(host.runtime());
        LinearLayout root = ui.col(); root.setBackgroundColor(Ui.BG);
        ui.add(root, ui.pageHeader(SHOP.equals(route()) ? "商家店铺" : GROUPS.equals(route()) ? "选择开播群" : "商家",
                () -> getFragmentManager().popBackStack()), 52);
        LinearLayout body = ui.col(); body.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(24));
        if (GROUPS.equals(route())) {
            EditText searchInput = ui.field("搜索我的群聊，或输入准确群号", false, false);
            searchInput.setText(term);
            searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Shared by the keyboard search action and the button: it stores the trimmed keyword
            // and reloads from the first page.
            Runnable search = () -> {
                term = searchInput.getText().toString().trim();
                load(false);
            };
            searchInput.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search.run(); return true;
            });
            LinearLayout searchRow = ui.row(); searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ui.d(68), -2); searchParams.leftMargin = ui.d(8);
            searchRow.addView(ui.button("查找", false, search), searchParams); ui.add(body, searchRow, -2); ui.gap(body, 10);
            ui.add(body, ui.text("从这里开播，正在直播的场次会显示在「发现 → 商家」。", 14, Ui.MUTED, false), -2); ui.gap(body, 10);
        }
        state = ui.status(body, ""); rows = ui.col(); ui.add(body, rows, -2);
        more = ui.button("查看更多", false, () -> load(true)); more.setVisibility(View.GONE); ui.add(body, more, 48);
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1)); return root;
    }
    /**
     * Reloads from the top on every resume, so returning from a shop or product refreshes the
     * list.
     */
    @Override public void onResume() { super.onResume(); load(false); }
    private boolean current() {
        // False once the view is torn down (rows is null), the fragment is detached, or the
        // signed-in session has changed since capture.
        return rows != null && isAdded() && owner != null && host.runtime().sessions.current(owner);
    }
    private void load(boolean append) {
        // A fresh load proceeds even while another is in flight; the older response is then
        // discarded by the generation check.
        if (!current() || append && loading) return;
        if (!append) { cursor = "0"; seen.clear(); rows.removeAllViews(); }
        // before is a snapshot of the cursor, later compared with next_before to detect a cursor
        // that did not advance.
        String before = cursor; int generation = ++request; loading = true; more.setVisibility(View.GONE); state.setText("");
        // This local shadows the request field, which is why the callback reads this.request.
        JSONObject request; String action;
        if (SHOP.equals(route())) {
            String author = getArguments().getString("uid", "");
            // An invalid shop uid stops here with no network call.
            if (!MerchantOpsPage.validId(author)) { state.setText("店铺信息无效，请从商家列表进入。"); loading = false; return; }
            request = MallClient.object("uid", author, "before", before); action = "shop";
        } else if (GROUPS.equals(route())) { request = MallClient.object("keyword", term, "before", before); action = "groups"; }
        else { request = MallClient.object("before", before); action = "list"; }
        JSONObject finalRequest = request;
        api.callMerchantDiscovery(action, request, (data, error, code, mutation) -> {
            // Drop responses from a stale session or a superseded request.
            if (!current() || generation != this.request) return; loading = false;
            JSONArray items = data == null ? null : data.optJSONArray("items");
            // A usable response needs an items array and a real boolean has_more; otherwise the
            // button becomes a retry that repeats the same append mode.
            if (items == null || !(data.opt("has_more") instanceof Boolean)) {
                state.setText(error == null || error.isEmpty() ? "读取失败，请重试。" : error);
                more.setText("重试"); more.setOnClickListener(view -> load(append)); more.setVisibility(View.VISIBLE); return;
            }
            // Only the first shop page carries the header, and it must name the requested uid; on
            // mismatch nothing from that response is rendered.
            if (SHOP.equals(route()) && !append) {
                JSONObject shop = data.optJSONObject("shop");
                if (shop == null || !finalRequest.optString("uid").equals(shop.optString("uid"))) {
                    state.setText("店铺暂不可用。"); return;
                }
                store(shop, true);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                // Directory entries are keyed by merchant uid, products and groups by id.
                String identity = item.optString(DIRECTORY.equals(route()) ? "uid" : "id");
                // Identity must be 1 to 18 digits with no leading zero: "42" passes, "0" and "042"
                // fail; seen.add returns false for an item already shown on an earlier page.
                if (!identity.matches("[1-9][0-9]{0,17}") || !seen.add(identity)) continue;
                if (GROUPS.equals(route())) group(item, identity);
                else if (SHOP.equals(route())) {
                    // Shop products are drawn only when their owner_id matches the requested uid.
                    if (finalRequest.optString("uid").equals(item.optString("owner_id"))) product(item, identity);
                } else store(item, false);
            }
            if (seen.isEmpty()) state.setText(GROUPS.equals(route())
                    ? "暂无匹配群聊，可输入准确群号。"
                    : SHOP.equals(route()) ? "店铺还没有在售商品。" : "暂无公开商家。");
            String next = data.optString("next_before");
            // Paging continues only when has_more is true, next_before is valid and differs from
            // before; with before "120" and next "120" the button stays hidden, avoiding an
            // endless same-page loop.
            if (data.optBoolean("has_more") && next.matches("[1-9][0-9]{0,17}") && !before.equals(next)) {
                cursor = next; more.setText("查看更多"); more.setOnClickListener(view -> load(true)); more.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Builds a merchant card; header true is the shop page's top card, with a larger title and no
     * "enter shop" button.
     */
    private void store(JSONObject shop, boolean header) {
        String uid = shop.optString("uid"), name = shop.optString("name").trim(); if (!MerchantOpsPage.validId(uid)) return;
        LinearLayout card = card(); LinearLayout row = ui.row();
        PublicAvatarView avatar = new PublicAvatarView(host, ui, 10);
        row.addView(avatar, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        // The avatar load is gated by current(), so it can be abandoned after teardown or a
        // session change.
        avatar.loadPersonDefault(host.runtime().api.socketClient(), shop.optString("avatar"), this::current);
        LinearLayout copy = ui.col();
        ui.add(copy, ui.text(name.isEmpty() ? "商家 " + uid : name, header ? 22 : 18, Ui.INK, true), -2);
        ui.gap(copy, 5);
        ui.add(copy, ui.text(DisplayNumbers.plain(shop.optString("product_count", "0")) + " 件在售", 13, Ui.MUTED, false), -2);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.leftMargin = ui.d(10); row.addView(copy, copyParams); ui.add(card, row, -2);
        JSONObject active = shop.optJSONObject("live");
        // The live button appears only when the embedded room passes shopLive for this merchant.
        if (shopLive(active, uid)) { ui.gap(card, 11); ui.add(card, ui.button("进入直播间", true, () -> openLive(active)), 48); }
        if (!header) { ui.gap(card, 7); ui.add(card, ui.button("进入店铺", false, () -> {
            // Taps are ignored unless the page is still current and resumed.
            if (current() && isResumed()) host.openDetail(SHOP, shop(uid));
        }), 48); }
    }
    private void product(JSONObject item, String id) {
        LinearLayout card = card(); LinearLayout row = ui.row(); MallImage image = new MallImage(host);
        row.addView(image, new LinearLayout.LayoutParams(ui.d(64), ui.d(64)));
        // Only the first image is shown; with no images an empty address is passed.
        JSONArray images = item.optJSONArray("images"); image.load(host.runtime().api.socketClient(), images == null ? "" : images.optString(0), 160);
        LinearLayout copy = ui.col(); ui.add(copy, ui.text(item.optString("title", "商城商品"), 16, Ui.INK, true), -2); ui.gap(copy, 6);
        ui.add(copy, ui.text("¥" + DisplayNumbers.plain(item.optString("price", "0")), 15, Ui.ACCENT, true), -2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = ui.d(12);
        row.addView(copy, params); ui.add(card, row, -2); ui.gap(card, 7); ui.add(card, ui.button("查看商品", false, () -> {
            if (current() && isResumed()) { Bundle arguments = new Bundle(); arguments.putString("id", id); host.openDetail("mall-product", arguments); }
        }), 48);
    }
    private void group(JSONObject item, String id) {
        // The id already matched the 18-digit pattern, and the largest such value, eighteen nines,
        // fits in a long, so parseLong cannot overflow.
        if (!MerchantOpsPage.validId(id)) return; LinearLayout card = card();
        String name = item.optString("name", "群聊 " + id);
        ui.add(card, ui.item(name, "群号 " + id, "videocam", () -> chooseBroadcast(Long.parseLong(id), name)), -2);
    }
    private void chooseBroadcast(long groupId, String name) {
        // Any earlier chooser is dismissed so only one is open; the new one is kept for onStop.
        if (!current() || !isResumed()) return; if (chooser != null) chooser.dismiss();
        chooser = new AlertDialog.Builder(host).setTitle(name + " · 开播带货")
                .setItems(new String[]{"语音直播", "视频直播"},
                        (dialog, which) -> GroupLiveNavigation.available(host, this::current, null,
                                "离开正在观看的直播并开播？", () -> host.show(LivePrepareFragment.create(
                                groupId, which == 0, true), true)))
                .setNegativeButton("取消", null).show();
        PageTheme.dialog(chooser);
    }
    private void openLive(JSONObject room) {
        if (!current() || !isResumed()) return;
        GroupLiveNavigation.available(host, this::current, room, "切换到这场直播？", () -> {
            // Only a room whose merchant_public is exactly Boolean.TRUE opens the merchant page;
            // anything else opens the ordinary viewer.
            Fragment next = Boolean.TRUE.equals(room.opt("merchant_public"))
                    ? MerchantLivePage.create(room) : LiveViewerFragment.create(room);
            host.show(next, true);
        });
    }
    private static boolean shopLive(JSONObject room, String uid) {
        // True only for a non-null room that GroupLiveRooms reports active for its own group_id
        // and whose owner_uid is this merchant.
        return room != null && GroupLiveRooms.active(room, room.optLong("group_id"))
                && uid.equals(room.optString("owner_uid"));
    }
    private LinearLayout card() { LinearLayout card = ui.col(); card.setBackground(ui.bg(Ui.SURFACE, 14, false)); card.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
        // Appends the card plus a 12dp gap to rows, so it relies on rows being non-null, which the
        // callbacks ensure through current().
        ui.add(rows, card, -2); ui.gap(rows, 12); return card; }
    @Override public void onStop() { if (chooser != null) { chooser.dismiss(); chooser = null; } super.onStop(); }
    /**
     * Bumping request invalidates in-flight callbacks, and nulling rows makes current() false for
     * any late callback.
     */
    @Override public void onDestroyView() { request++; if (api != null) api.close(); api = null; rows = null; loading = false; seen.clear(); super.onDestroyView(); }
}
