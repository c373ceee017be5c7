/*
 * Shows one of four live-selling screens, chosen by the "route" argument: the room's
 * pinned-product shelf, the catalog of products that can be pinned, and the host-side and
 * store-side order lists. onCreateView builds the header, a feedback line, controls for the
 * current mode, the row list and a bottom button. onResume and the refresh icon call load, which
 * for the catalog first reads the shelf and then has loadRows fetch a page and draw product or
 * order cards. Every request goes through call, which holds the shared busy flag and ignores
 * replies that arrive after the view is rebuilt or the session changes. execute sends changes and
 * keeps any request whose outcome is unknown, so say can offer to resend that same body instead of
 * paging.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallImage;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live console shelf, catalog and store/host order panel. */
public final class LiveConsoleCommercePage extends Fragment {
    /**
     * Route values stored under "route" by create. mode picks the title, the extra controls, the
     * request action and whether rows are drawn as product or order cards.
     */
    static final String SHELF = "live-console-shelf";
    static final String CATALOG = "live-console-catalog";
    static final String HOST_ORDERS = "live-console-host-orders";
    static final String STORE_ORDERS = "live-console-store-orders";

    /**
     * ORDER_STATES and ORDER_LABELS are parallel arrays that orderFilterIndex indexes together, so
     * they must stay the same length and order. For example, index 2 sends state "paid" and shows
     * the chip 待发货.
     */
    private static final String[] ORDER_STATES = {
            "all", "pending", "paid", "shipped", "completed", "after_sale", "cancelled"
    };
    private static final String[] ORDER_LABELS = {
            "全部", "待付款", "待发货", "已发货", "已完成", "售后", "已取消"
    };

    private MainActivity host;
    private Ui ui;
    private MallClient api;
    /**
     * Session captured when the view is built. current() compares it with the live session, so any
     * work stops once the user's session changes.
     */
    private SessionManager.Capture owner;
    private LinearLayout items;
    private TextView feedback;
    private LinearLayout orderFilters;
    private Button more;
    private android.app.AlertDialog dialog;
    /**
     * Catalog "add" buttons keyed by product id, so a successful pin can disable the matching
     * button without reloading the list.
     */
    private final java.util.Map<String, Button> addButtons = new java.util.HashMap<>();
    /**
     * Ids already on this room's shelf. The catalog load fills it before drawing rows, so pinned
     * items show as added.
     */
    private final java.util.Set<String> onShelf = new java.util.HashSet<>();
    private String mode = SHELF;
    /**
     * room, epoch and group identify one broadcast; ownedRoom requires all three to match the
     * active RTC room.
     */
    private String room = "";
    private String epoch = "";
    private String group = "";
    /**
     * Paging cursor taken from next_before. A null, empty or "0" value means there is no further
     * page.
     */
    private String next;
    private int orderFilterIndex;
    /**
     * Allows only one request at a time. call sets it, and it is cleared when an accepted reply
     * arrives or the view is destroyed.
     */
    private boolean busy;
    /**
     * retryAction and retryPayload are set only when a submission's outcome is unknown. While they
     * are set, the bottom button resends that exact body.
     */
    private String retryAction;
    private JSONObject retryPayload;

    /**
     * Copies scopeArgs so the caller's bundle is left untouched. A null scope yields arguments
     * holding only the route.
     */
    static Fragment create(String mode, Bundle scopeArgs) {
        LiveConsoleCommercePage page = new LiveConsoleCommercePage();
        Bundle args = scopeArgs == null ? new Bundle() : new Bundle(scopeArgs);
        args.putString("route", mode);
        page.setArguments(args);
        return page;
    }

    /**
     * Builds the room scope from a room JSON object. Missing keys become empty strings through
     * optString, and those will not match a live room in ownedRoom.
     */
    static Bundle scope(JSONObject room) {
        Bundle args = new Bundle();
        args.putString("room", room.optString("id"));
        args.putString("epoch", room.optString("epoch"));
        args.putString("group", room.optString("group_id"));
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle saved) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        api = new MallClient(host.runtime());
        owner = host.runtime().sessions.capture();
        Bundle args = getArguments();
        // Missing arguments fall back to the shelf mode and an empty room scope.
        mode = args.getString("route", SHELF);
        room = args.getString("room", "");
        epoch = args.getString("epoch", "");
        group = args.getString("group", "");
        LinearLayout page = ui.col(); page.setBackgroundColor(Ui.BG);
        LinearLayout bar = ui.row(); TextView back = ui.icon("left", 22, Ui.INK);
        back.setContentDescription("返回"); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(target -> getFragmentManager().popBackStack());
        bar.addView(back, new LinearLayout.LayoutParams(ui.d(48), -1));
        TextView title = ui.text(title(), 18, Ui.INK, true); title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        TextView refresh = ui.icon("refreshempty", 20, Ui.INK);
        refresh.setContentDescription("刷新"); refresh.setGravity(Gravity.CENTER);
        refresh.setOnClickListener(target -> { if (!busy) load(false); });
        bar.addView(refresh, new LinearLayout.LayoutParams(ui.d(48), -1));
        ui.add(page, bar, 52);
        LinearLayout body = ui.col(); body.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(22));
        feedback = ui.text("", 14, Ui.MUTED, false); feedback.setVisibility(View.GONE);
        ui.add(body, feedback, -2);
        // Opens the catalog with a copy of this page's arguments, so it keeps the same room scope.
        // Nothing opens if the broadcast is no longer this user's active one.
        if (shelf()) button(body, "添加直播商品", true, () -> {
            if (ownedRoom()) host.openDetail(CATALOG, new Bundle(getArguments()));
            else say("这场直播已结束。");
        });
        // Creates a new product from inside the live room. It passes the room scope plus
        // live_publish to the mall editor, and only while the room is still owned and active.
        if (catalog()) ui.add(body, ui.button("新建商品并挂车", false, () -> {
            if (!ownedRoom()) { say("这场直播已结束。"); return; }
            Bundle next = new Bundle(); next.putString("room", room); next.putString("epoch", epoch);
            next.putString("group", group); next.putBoolean("live_publish", true);
            host.openDetail("mall-edit", next);
        }), 48);
        if (STORE_ORDERS.equals(mode)) text(body, "店铺负责发货与售后，带货订单会显示在这里。", 14, Ui.MUTED, false);
        // The filter strip exists only in the two order modes. In other modes orderFilters stays
        // null, and drawOrderFilters returns early.
        if (STORE_ORDERS.equals(mode) || HOST_ORDERS.equals(mode)) {
            HorizontalScrollView strip = new HorizontalScrollView(host); strip.setHorizontalScrollBarEnabled(false);
            orderFilters = ui.row(); strip.addView(orderFilters, new android.widget.FrameLayout.LayoutParams(-2, -2)); ui.add(body, strip, -2);
            ui.gap(body, 10); drawOrderFilters();
        }
        items = ui.col(); ui.add(body, items, -2);
        // Hidden until say sees a usable cursor or a pending retry.
        more = ui.button("加载更多", false, () -> load(true)); more.setVisibility(View.GONE);
        ui.add(body, more, 48); page.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first data load also happens here, because onCreateView fetches nothing. Returning
        // to the page reloads page one unless a request is still running.
        if (current() && !busy) load(false);
    }

    /**
     * A non-null items list stands for a live view. onDestroyView clears it, so late callbacks
     * fail this check.
     */
    private boolean current() { return items != null && isAdded() && owner != null
            && host.runtime().sessions.current(owner); }

    private boolean shelf() { return SHELF.equals(mode); }

    private boolean catalog() { return CATALOG.equals(mode); }

    private String title() { return shelf() ? "本场小黄车" :
            catalog() ? "添加直播商品" : (STORE_ORDERS.equals(mode) ? "本店直播订单" :
            "带货订单与佣金"); }

    /**
     * True only when the active RTC room belongs to the current user, passes
     * GroupLiveRooms.active, and matches this page's room, epoch and group. A later broadcast of
     * the same room with another epoch therefore fails.
     */
    private boolean ownedRoom() {
        JSONObject live = host.runtime().rtc.room();
        return current() && live != null && owner.stamp.uid.equals(live.optString("owner_uid"))
                && GroupLiveRooms.active(live, live.optLong("group_id"))
                && room.equals(live.optString("id"))
                && epoch.equals(live.optString("epoch"))
                && group.equals(live.optString("group_id"));
    }

    private JSONObject roomParams() { return MallClient.object("room", room, "epoch", epoch,
            "group", group); }

    /**
     * A fresh load starts from cursor "0", while append uses next. Shelf and catalog screens stop
     * and clear their rows once the room is no longer owned.
     */
    private void load(boolean append) {
        if (!current() || busy) return;
        if ((shelf() || catalog())
                && !ownedRoom()) { items.removeAllViews(); say("这场直播已结束。"); return; }
        String before = append ? next : "0";
        // Appending with next null or "" sends nothing, which makes a stray "load more" tap
        // harmless.
        if (before == null || before.isEmpty()) return;
        // A fresh load drops the old rows, add buttons and cursor before the request, so stale
        // rows never mix with the new page.
        if (!append) { items.removeAllViews(); addButtons.clear(); next = null; more.setVisibility(View.GONE); }
        if (catalog() && !append) {
            // Read the current shelf first so catalog rows can show what is already added.
            onShelf.clear(); say("正在读取…");
            String page = before;
            // When this shelf read fails, data is null, onShelf stays empty and the catalog still
            // loads. call clears busy before this callback runs, so loadRows can start its own
            // request here.
            call("live_console_shelf", roomParams(), (data, detail, conflict, retry) -> {
                if (!ownedRoom()) { say("这场直播已结束。"); return; }
                JSONArray rows = data == null ? null : data.optJSONArray("items");
                if (rows != null) for (int i = 0; i < rows.length(); i += 1) {
                    JSONObject item = rows.optJSONObject(i); if (item != null) onShelf.add(item.optString("id"));
                }
                loadRows(false, page);
            });
            return;
        }
        loadRows(append, before);
    }

    /**
     * Rebuilds every chip so only the selected one is highlighted. Tapping a different chip while
     * idle switches the state filter and reloads page one.
     */
    private void drawOrderFilters() {
        if (orderFilters == null) return;
        orderFilters.removeAllViews();
        for (int i = 0; i < ORDER_LABELS.length; i += 1) {
            int value = i;
            boolean selected = orderFilterIndex == i;
            TextView chip = ui.text(ORDER_LABELS[i], 14, selected ? Ui.ACCENT : Ui.MUTED, selected);
            chip.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
            chip.setGravity(Gravity.CENTER); chip.setMinHeight(ui.d(40));
            ui.touch(chip, selected ? Ui.ACCENT_SOFT : Ui.SURFACE, 12);
            chip.setOnClickListener(target -> {
                if (value == orderFilterIndex || busy) return;
                orderFilterIndex = value; drawOrderFilters(); load(false);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = ui.d(8); orderFilters.addView(chip, params);
        }
    }

    /**
     * The shelf request sends only the room scope and has no cursor. The catalog adds "before",
     * and the order list sends "before", a merchant or host scope, and the selected state.
     */
    private void loadRows(boolean append, String before) {
        String action = shelf() ? "live_console_shelf" :
                (catalog() ? "live_console_catalog" : "live_console_orders");
        JSONObject body = shelf() ? roomParams() : (catalog() ? MallClient.object(
                "before", before, "room", room, "epoch", epoch, "group", group) :
                MallClient.object("before", before, "scope",
                STORE_ORDERS.equals(mode) ? "merchant" : "host",
                "state", ORDER_STATES[orderFilterIndex]));
        say("正在读取…"); call(action, body, (data, detail, conflict, retry) -> {
            // With no data, the retry flag picks a generic network message; otherwise the server's
            // detail text is shown.
            if (data == null) { say(retry ? "网络暂不可用，请刷新后重试。" : detail); return; }
            // Checked again because the broadcast may have ended while the request was in flight.
            if ((shelf() || catalog()) && !ownedRoom()) { say("这场直播已结束。"); return; }
            JSONArray rows = data.optJSONArray("items");
            if (rows == null) { say("暂未能读取完整数据，请刷新。"); return; }
            // The empty-list text appears only for an empty first page. An empty appended page
            // just clears the feedback.
            say(rows.length() == 0 && !append ? (shelf() ? "本场还没有挂品，添加后观众就能打开小黄车购买。" :
                    catalog() ? "暂无可上架的商城商品。" : "暂无直播订单。") : "");
            for (int i = 0; i < rows.length(); i += 1) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    if (shelf() || catalog()) product(row); else order(row);
                }
            }
            // A missing next_before becomes "", which hides "load more". say runs again with the
            // current text so the bottom button reflects the new cursor.
            next = data.optString("next_before", ""); say(feedback.getText().toString());
        });
    }

    /**
     * Rows without an id are skipped. The first image in "images" is loaded only when it is
     * non-empty, and the image box stays a plain background otherwise.
     */
    private void product(JSONObject row) {
        String id = row.optString("id"); if (id.isEmpty()) return;
        LinearLayout card = ui.row(); card.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
        card.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(ui.bg(Ui.SURFACE, 14, false));
        LinearLayout text = ui.col(); JSONArray photos = row.optJSONArray("images");
        MallImage image = new MallImage(host); image.setContentDescription("商品图片");
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(ui.bg(
                Ui.SOFT, 10, false)); image.setClipToOutline(true);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ui.d(76), ui.d(76));
        imageParams.setMarginEnd(ui.d(12)); card.addView(image, imageParams);
        if (photos != null && !photos.optString(0).isEmpty()) image.load(host.runtime().api.socketClient(),
                photos.optString(0), 256);
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        text(text, row.optString("title", "商城商品"), 16, Ui.INK, true);
        text(text, "¥" + DisplayNumbers.plain(row.optString("price")), 16, Ui.ACCENT, true);
        if (catalog()) {
            // The store's own products show a store label instead of a per-item commission.
            text(text, row.optBoolean("is_own") ? "本店商品" : "每件带货佣金 ¥" +
                    DisplayNumbers.plain(row.optString("commission")), 13, Ui.MUTED, false);
            Button add = ui.button("挂到小黄车", true, () -> {
                if (current() && !busy) changeShelf(id, "add");
            });
            // A duplicate id in the list replaces the earlier entry in addButtons, so only the
            // last button for that id is updated after a pin.
            if (onShelf.contains(id)) markAdded(add); addButtons.put(id, add); ui.add(text, add, 44);
        } else {
            text(text, row.optBoolean("available", true) ? "观众可购买" : "暂不可购买",
                    13, Ui.MUTED, false);
            // Removal goes through a confirmation dialog, and the confirmed tap sends a "remove"
            // pin change.
            button(text, "从小黄车移除", false, () -> showDialog(new android.app.AlertDialog.Builder(host)
                    .setTitle("从小黄车移除这件商品？").setMessage(row.optString("title"))
                    .setNegativeButton("取消", null).setPositiveButton("移除", (v, i) ->
                    changeShelf(id, "remove"))));
        }
        ui.add(items, card, -2); ui.gap(items, 10);
    }

    /**
     * Sends "add" or "remove" for one product. Each call builds a new body holding a fresh
     * MallClient.key() value as client_id.
     */
    private void changeShelf(String id, String change) {
        if (!ownedRoom()) return;
        execute("affiliate_pin", MallClient.object("room", room, "epoch", epoch, "group", group,
                "id", id, "mode", change, "client_id", MallClient.key()));
    }

    /**
     * Orders without order_id are skipped. A missing quantity is shown as 1.
     */
    private void order(JSONObject row) {
        String id = row.optString("order_id"); if (id.isEmpty()) return;
        LinearLayout card = card(row.optString("title", "商城订单") + " ×" +
                DisplayNumbers.plain(row.optString("quantity", "1")));
        text(card, orderStatus(row.optString("status")) + " · " + row.optString("order_no"),
                14, Ui.MUTED, false);
        JSONObject after = row.optJSONObject("after_sale");
        if (after != null) text(card, "售后 · " + after.optString("status_label", "查看处理进度"),
                14, Ui.INK, false);
        // The commission line and its settlement note appear only in the host view, not the store
        // view.
        if (!STORE_ORDERS.equals(mode)) {
            String commission = DisplayNumbers.plain(row.optString("commission", "0"));
            String state = row.optString("commission_state");
            text(card, "佣金 ¥" + commission + " · " + commissionStatus(state,
                    row.optBoolean("can_settle")), 14, Ui.INK, false);
            if ("reserved".equals(state)) text(card, "发货满 7 天且没有退款或待处理售后，佣金自动入账。",
                    13, Ui.MUTED, false);
        }
        // Shown only when the row allows managing it. The label reads as shipping management for
        // paid orders and as a view of order and after-sale for others.
        if (row.optBoolean("can_manage")) button(card, "paid".equals(row.optString("status")) ?
                "管理订单与发货" : "查看订单与售后", true, () -> {
            Bundle args = new Bundle(); args.putString("id", id);
            host.openDetail("mall-order", args);
        });
        if (row.optBoolean("can_settle")) button(card, "结算到现金账户", false, () ->
                showDialog(new android.app.AlertDialog.Builder(host).setTitle("结算本单佣金？")
                .setNegativeButton("取消", null).setPositiveButton("结算", (v, i) -> execute(
                        "live_console_settle", MallClient.object("id", id,
                        "client_id", MallClient.key())))));
    }

    /**
     * While a retry is pending, any other body is refused. Only the same object passes this
     * identity check, and the retry button passes exactly that object.
     */
    private void execute(String action, JSONObject body) {
        if (!current() || busy) return;
        if ("affiliate_pin".equals(action) && !ownedRoom()) return;
        if (retryPayload != null && retryPayload != body) {
            say("请先重试原操作，避免重复提交。");
            return;
        }
        say("正在提交…"); call(action, body, (data, detail, conflict, retry) -> {
            // The outcome is unknown, so the body is kept together with its client_id. Because
            // call has already cleared busy, say now shows the retry button.
            if (data == null && retry) { retryAction = action; retryPayload = body;
                say("结果待确认。刷新后仍可使用原编号重试。"); return; }
            // Any definite reply, whether success or failure, ends the retry state.
            retryAction = null; retryPayload = null;
            if (data == null) { say(detail); return; }
            // In the catalog, a successful pin only marks that id as added instead of reloading
            // the list. Every other successful action reloads page one.
            if (catalog()) { String id = body.optString("id"); onShelf.add(id);
                Button button = addButtons.get(id); if (button != null) markAdded(button);
                say("已挂到小黄车，观众可以购买。"); return; }
            load(false);
        });
    }

    private static void markAdded(Button button) { button.setText("已挂上"); button.setEnabled(false); }

    /**
     * The items list is captured as a token, so a reply that belongs to an earlier view is dropped
     * and never reaches the current one.
     */
    private void call(String action, JSONObject body, MallClient.Reply reply) {
        if (!current() || busy) return; busy = true; LinearLayout owner = items;
        api.call(action, body, (data, detail, conflict, retry) -> {
            if (!current() || items != owner) return; busy = false;
            reply.done(data, detail, conflict, retry);
        });
    }

    /**
     * A pending retry takes over the bottom button. Otherwise the button pages, shown only when
     * next is neither null, empty nor "0".
     */
    private void say(String value) {
        if (feedback == null) return; feedback.setText(value == null || value.isEmpty() ? "" : value);
        feedback.setVisibility(feedback.length() > 0 ? View.VISIBLE : View.GONE);
        if (retryPayload != null && !busy) {
            more.setVisibility(View.VISIBLE); more.setText("重试原操作");
            more.setOnClickListener(target -> execute(retryAction, retryPayload));
        } else {
            more.setText("加载更多"); more.setOnClickListener(target -> load(true));
            more.setVisibility(next == null || next.isEmpty() || "0".equals(next) ? View.GONE : View.VISIBLE);
        }
    }

    private LinearLayout card(String title) {
        LinearLayout card = ui.col(); card.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
        card.setBackground(ui.bg(Ui.SURFACE, 14, false)); ui.add(items, card, -2);
        ui.gap(items, 10); text(card, title, 17, Ui.INK, true); return card;
    }

    private void showDialog(android.app.AlertDialog.Builder builder) {
        dialog = builder.show(); PageTheme.dialog(dialog);
    }

    private void text(LinearLayout parent, String value, int size, int color, boolean bold) {
        ui.add(parent, ui.text(value, size, color, bold), -2); ui.gap(parent, 7);
    }

    private void button(LinearLayout parent, String label, boolean primary, Runnable work) {
        ui.add(parent, ui.button(label, primary, () -> { if (current() && !busy) work.run(); }), 48);
    }

    /**
     * Any status not listed here, including "after_sale", is shown as 处理中.
     */
    private static String orderStatus(String value) {
        switch (value) {
            case "pending": return "待付款";
            case "paid": return "待发货";
            case "shipped": return "已发货";
            case "completed": return "已完成";
            case "cancelled": return "已取消";
            case "refunded": return "已退款";
            default: return "处理中";
        }
    }

    /**
     * Unlisted commission states fall back on can_settle, showing either "settleable" or the
     * waiting period after delivery and after-sale.
     */
    private static String commissionStatus(String value, boolean settle) {
        switch (value) {
            case "settled": return "已结算";
            case "cancelled": return "已取消";
            case "refunded": return "已取消";
            case "refunded_after_settle": return "已结算，订单已退款";
            default: return settle ? "可结算" : "待收货及售后观察期";
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog, closes the client and clears the view references. current() then
        // fails, and late replies are ignored; busy is reset so a rebuilt view can load.
        if (dialog != null) dialog.dismiss(); if (api != null) api.close(); dialog = null; api = null;
        items = null; feedback = null; more = null; busy = false; addButtons.clear();
        onShelf.clear(); super.onDestroyView();
    }
}
