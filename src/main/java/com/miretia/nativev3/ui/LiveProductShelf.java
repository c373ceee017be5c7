/*
 * Shows a cart button while a group live room is active. A tap opens the commerce console for the
 * room's owner, or a bottom sheet listing products for a viewer. bind() works out the room scope
 * from room JSON and hides the button when no scope applies. open() builds the sheet and calls
 * read(), which fetches the product list from the mall service and polls again every eight
 * seconds. Each reply and tap is checked against the page, the session captured at construction
 * and the current live room; a stale one is dropped or dismisses the sheet.
 */
package com.miretia.nativev3.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallImage;
import com.miretia.nativev3.mall.MallPromotionLink;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cart entry for a live room: viewers get a product sheet, owners open the commerce console. */
final class LiveProductShelf implements AutoCloseable {
    /**
     * The next poll is scheduled only after a reply that carried an items array.
     */
    private static final long REFRESH_INTERVAL_MS = 8_000L;
    private static final String VIEW_PRODUCTS = "小黄车，查看直播商品";
    private static final String MANAGE_PRODUCTS = "小黄车，管理本场商品";
    private static final int CART = 0xffffa726;
    private static final int CART_INK = 0xff2a1606;

    private final MainActivity host;
    private final Ui ui;
    private final BooleanSupplier pageCurrent;
    private final Runnable beforeDetail;
    /**
     * The session captured at construction. current() requires it to still be the active session,
     * and its uid decides whether a room counts as owned.
     */
    private final SessionManager.Capture owner;
    private final LinearLayout entry;
    private final TextView entryLabel;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so removeCallbacks can cancel the pending poll, which re-enters read().
     */
    private final Runnable refresh = this::read;
    /**
     * Non-null only while a viewer sheet is showing. rows, status, title, retry and api are
     * created with it and set to null by dismiss().
     */
    private Dialog dialog;
    private LinearLayout rows;
    private TextView status;
    private TextView title;
    private Button retry;
    private MallClient api;
    private Scope room;
    /**
     * Blocks overlapping requests. The reply clears it, and so does dismiss().
     */
    private boolean loading;
    private boolean closed;
    /**
     * The items array text from the last render, which render() compares against.
     */
    private String signature;

    /**
     * The entry button is built hidden and stays GONE until bind() finds a scope.
     */
    LiveProductShelf(MainActivity host, Ui ui, BooleanSupplier pageCurrent, Runnable beforeDetail) {
        this.host = host;
        this.ui = ui;
        this.pageCurrent = pageCurrent;
        this.beforeDetail = beforeDetail;
        owner = host.runtime().sessions.capture();
        entry = ui.row();
        entry.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        entry.setContentDescription(VIEW_PRODUCTS);
        entry.setTag("live-product-shelf");
        entry.setMinimumWidth(ui.d(48));
        entry.setMinimumHeight(ui.d(48));
        entry.setGravity(Gravity.CENTER);
        entry.setPadding(ui.d(9), 0, ui.d(11), 0);
        NativeMessageUi.interactive(ui, entry, CART, 15, VIEW_PRODUCTS);
        PageTheme.preserve(entry);
        TextView cart = ui.icon("cart", 20, CART_INK);
        cart.setTextColor(CART_INK);
        entry.addView(cart, new LinearLayout.LayoutParams(ui.d(24), ViewGroup.LayoutParams.MATCH_PARENT));
        entryLabel = ui.text("小黄车", 13, CART_INK, true);
        entryLabel.setTextColor(CART_INK);
        // The row carries the spoken description, which bind() switches between viewer and owner
        // wording, so the label is hidden from accessibility.
        entryLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.leftMargin = ui.d(4);
        entry.addView(entryLabel, text);
        entry.setOnClickListener(view -> open());
        entry.setVisibility(View.GONE);
    }

    View button() {
        return entry;
    }

    /**
     * A changed scope, including a switch between viewer and owner, dismisses any open sheet
     * before the new room is adopted. An equal scope leaves the sheet and its polling alone. When
     * current() fails, the scope becomes null and the button hides.
     */
    void bind(JSONObject object) {
        Scope next = current() ? Scope.of(object, owner.stamp.uid) : null;
        if (!Objects.equals(room, next)) {
            dismiss();
            room = next;
            if (next != null) {
                entryLabel.setText(next.owned ? "管理商品" : "小黄车");
                entry.setContentDescription(room.owned ? MANAGE_PRODUCTS : VIEW_PRODUCTS);
            }
        }
        entry.setVisibility(room == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void close() {
        // Setting closed first makes current() false, so bind() clears the room whatever the
        // argument.
        closed = true;
        bind(null);
        // bind() skips dismiss() when the room was already null, so it is called here as well.
        dismiss();
    }

    /**
     * True only while the shelf is not closed, the activity is neither finishing nor destroyed,
     * the page reports itself current and the captured session is still active.
     */
    private boolean current() {
        return !closed && owner != null && !host.isFinishing() && !host.isDestroyed()
                && pageCurrent.getAsBoolean() && host.runtime().sessions.current(owner);
    }

    /**
     * Record equality compares id, epoch, group, host and owned. A scope therefore fails if the
     * bound room or the RTC room has moved on, including to a new epoch of the same room.
     */
    private boolean readable(Scope scope) {
        return current() && scope != null && scope.equals(room)
                && scope.equals(Scope.of(host.runtime().rtc.room(), owner.stamp.uid));
    }

    private void open() {
        Scope scope = room;
        // Taps are ignored while a sheet is already showing or the bound room has gone stale.
        if (dialog != null || !readable(scope)) return;
        if (scope.owned) {
            beforeDetail.run();
            host.openDetail("live-console-shelf", LiveConsoleCommercePage.scope(host.runtime().rtc.room()));
            return;
        }
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = ui.col();
        sheet.setBackground(ui.bg(0xff181818, 21, false));
        sheet.setPadding(ui.d(16), ui.d(7), ui.d(16), ui.d(13));
        View handle = new View(host);
        handle.setBackground(ui.bg(0xff222222, 3, false));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ui.d(32), ui.d(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(handle, handleParams);
        LinearLayout header = ui.row();
        title = ui.text("直播商品", 20, 0xffd6d6d6, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = ui.icon("closeempty", 24, 0xffd6d6d6);
        close.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        close.setContentDescription("关闭商品面板");
        ui.touch(close, 0xff242424, 14);
        // dialog.dismiss() fires the dismiss listener below, and that listener performs the full
        // teardown.
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        ui.add(sheet, header, ViewGroup.LayoutParams.WRAP_CONTENT);
        status = ui.status(sheet, "正在获取本场商品…");
        retry = ui.button("重新加载", false, this::read);
        retry.setVisibility(View.GONE);
        ui.add(sheet, retry, 48);
        rows = ui.col();
        ScrollView scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(rows, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        // The identity check keeps a listener from an older dialog from tearing down a newer
        // sheet.
        dialog.setOnDismissListener(ignored -> {
            if (this.dialog == dialog) dismiss();
        });
        this.dialog = dialog;
        // Each sheet gets its own client. Replies are matched against this instance, so a client
        // replaced by a later sheet cannot update the views.
        api = new MallClient(host.runtime());
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            dismiss();
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // The height is 65% of the screen, capped at ui.d(620). For example, a 2000px screen
            // gives 1300px unless ui.d(620) is smaller.
            int screen = host.getResources().getDisplayMetrics().heightPixels;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(ui.d(620), Math.round(screen * 0.65f)));
        }
        PageTheme.dialog(dialog);
        read();
    }

    private void read() {
        // Any queued poll is cancelled first, so at most one is pending. A call made while loading
        // still returns here, and the reply re-arms polling.
        main.removeCallbacks(refresh);
        Scope scope = room;
        if (dialog == null) return;
        if (!readable(scope)) {
            dismiss();
            return;
        }
        if (loading) return;
        loading = true;
        retry.setVisibility(View.GONE);
        // The loading text appears only when the list is empty; refreshes keep the current rows on
        // screen.
        if (rows.getChildCount() == 0) status.setText("正在获取本场商品…");
        MallClient client = api;
        client.call("affiliate_live", MallClient.object("room", scope.id, "epoch", scope.epoch,
                        "group", Long.toString(scope.group)),
                (data, message, code, threw) -> {
                    // Replies are dropped when the client is no longer the one in use, or when no
                    // sheet is showing.
                    if (api != client || dialog == null) return;
                    loading = false;
                    if (!readable(scope)) {
                        dismiss();
                        return;
                    }
                    JSONArray items = data == null ? null : data.optJSONArray("items");
                    // With no items array, the list and signature are cleared so the next success
                    // renders again. The server message is shown unless the call threw or the
                    // message is blank. Retry becomes visible, and no poll is scheduled until it
                    // is used.
                    if (items == null) {
                        rows.removeAllViews();
                        signature = null;
                        title.setText("直播商品");
                        status.setText(threw || message == null || message.isBlank()
                                ? "直播商品暂时未加载，请重试" : message);
                        retry.setVisibility(View.VISIBLE);
                        return;
                    }
                    render(scope, items);
                    // Reached only after a valid items array, so a failed read stops polling.
                    main.postDelayed(refresh, REFRESH_INTERVAL_MS);
                });
    }

    private void render(Scope scope, JSONArray items) {
        // An unchanged payload keeps the rows already shown.
        String next = items.toString();
        if (next.equals(signature)) return;
        signature = next;
        rows.removeAllViews();
        Set<String> seen = new HashSet<>();
        // Only the first 50 entries are examined. Invalid entries and repeated ids are skipped, so
        // 60 items with one duplicate among the first 50 show 49 rows.
        for (int i = 0, limit = Math.min(50, items.length()); i < limit; i++) {
            Product product = Product.of(items.optJSONObject(i));
            if (product == null || !seen.add(product.id)) continue;
            addProduct(scope, product);
        }
        // seen grows only when a row is added, so its size is the number of products shown.
        title.setText(seen.isEmpty() ? "直播商品" : "直播商品 · " + seen.size() + " 件");
        status.setText(seen.isEmpty() ? "主播还没有上架可购买的商品" : "");
    }

    /**
     * The row and its button share one action. It checks the room again, closes the sheet, runs
     * beforeDetail, then opens the product detail with its promotion code.
     */
    private void addProduct(Scope scope, Product product) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(4), ui.d(9), ui.d(4), ui.d(9));
        MallImage image = new MallImage(host);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(ui.bg(0xff242424, 10, false));
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The image comes from the first entry of the item's images array, or an empty string when
        // there is no array.
        image.load(host.runtime().api.socketClient(), product.image, 192);
        row.addView(image, new LinearLayout.LayoutParams(ui.d(68), ui.d(68)));
        LinearLayout copy = ui.col();
        copy.setPadding(ui.d(11), 0, ui.d(7), 0);
        TextView name = ui.text(product.title, 16, 0xffd6d6d6, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(copy, name, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(copy, 5);
        ui.add(copy, ui.text("¥" + product.price, 16, 0xffff6a00, true), ViewGroup.LayoutParams.WRAP_CONTENT);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Runnable view = () -> {
            if (!readable(scope)) return;
            dismiss();
            beforeDetail.run();
            host.openDetail("mall-product", MallPromotionLink.scope(product.id, product.promotion));
        };
        Button open = ui.button("查看", true, view);
        open.setContentDescription("查看商品，" + product.title);
        row.addView(open, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setFocusable(true);
        row.setOnClickListener(ignored -> view.run());
        ui.add(rows, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        SocialStyle.rule(ui, rows, 82);
    }

    /**
     * Can be called repeatedly. The listener is removed before dismissing so the dialog does not
     * call back in. Closing the client and setting api to null makes later replies fail their
     * check. The room and the button are left as they are.
     */
    void dismiss() {
        main.removeCallbacks(refresh);
        Dialog old = dialog;
        dialog = null;
        if (old != null) {
            old.setOnDismissListener(null);
            old.dismiss();
        }
        if (api != null) api.close();
        api = null;
        rows = null;
        status = null;
        title = null;
        retry = null;
        loading = false;
        signature = null;
    }

    /**
     * Record equality on this type drives both rebinding in bind() and the readable() check.
     */
    record Scope(String id, String epoch, long group, String host, boolean owned) {
        static Scope of(JSONObject room, String uid) {
            long group = room == null ? 0 : room.optLong("group_id");
            // Rooms that GroupLiveRooms.active rejects give no scope, which hides the button.
            if (!GroupLiveRooms.active(room, group)) return null;
            String host = room.optString("owner_uid");
            return new Scope(room.optString("id"), room.optString("epoch"), group, host, uid.equals(host));
        }

    }

    record Product(String id, String title, String price, String image, String promotion) {
        static Product of(JSONObject item) {
            // An entry is skipped when available is false; a missing flag counts as available.
            if (item == null || !item.optBoolean("available", true)) return null;
            String id = item.optString("id");
            String title = item.optString("title").trim();
            String price = item.optString("price");
            String promotion = item.optString("promotion");
            // The id must have 1 to 18 digits with no leading zero, and the trimmed title 1 to 300
            // characters. The price may have up to 12 whole and 8 fractional digits, such as
            // 19.90. The promotion must be empty or 32 lowercase hex characters.
            if (!id.matches("[1-9][0-9]{0,17}") || title.isEmpty() || title.length() > 300
                    || !price.matches("[0-9]{1,12}(?:\\.[0-9]{1,8})?")
                    || !(promotion.isEmpty() || promotion.matches("[a-f0-9]{32}"))) return null;
            JSONArray images = item.optJSONArray("images");
            return new Product(id, title, DisplayNumbers.plain(price), images == null ? "" : images.optString(0), promotion);
        }
    }
}
