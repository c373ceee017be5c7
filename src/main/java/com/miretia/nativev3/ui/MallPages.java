/*
 * Builds the mall screens as one fragment type whose arguments pick the page: a storefront
 * catalog, product detail and checkout, buyer and shop order lists, order detail and payment, and
 * a three-step product editor. Reads go through call(), where a busy flag allows one request at a
 * time and a generation counter drops replies from requests that were superseded. Writes go
 * through write(): it stores the action with a fresh client_id in a per-user journal before
 * dispatch() sends it. resolve() clears the journal once a result arrives, and recovery() lets the
 * user look up the receipt or resend the same stored request. A session listener tears the page
 * down when the signed-in user changes.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.domain.ShippingAddressInput;
import com.miretia.nativev3.mall.MallAmounts;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallImage;
import com.miretia.nativev3.mall.MallOrderExporter;
import com.miretia.nativev3.mall.MallPromotionLink;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.session.SessionManager;

import io.nayuki.qrcodegen.QrCode;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Mall pages. Every mutation is first journaled with an app-generated client ID,
// so the same request can be resent or its receipt queried after a failure.
public final class MallPages {
    private MallPages() {}

    /**
     * Returns null for any page name outside the accepted list, so callers must handle a null
     * fragment. The after-sale page is built by its own fragment. Every other accepted name
     * becomes a Page whose arguments are a copy of the caller's bundle with the page name added
     * under mall_page, so the caller's bundle is left unchanged.
     */
    public static Fragment create(String page, Bundle arguments) {
        if (page.equals("mall-after-sale")) return MallAfterSalesFragment.create(arguments);
        if (!Arrays.asList(
                "mall", "mall-shop", "mall-manage", "mall-product", "mall-checkout",
                "mall-orders", "mall-order", "mall-edit", "mall-pricing", "mall-preview",
                "mall-payment").contains(page)) return null;
        Fragment fragment = new Page();
        Bundle values = arguments == null ? new Bundle() : new Bundle(arguments);
        values.putString("mall_page", page);
        fragment.setArguments(values);
        return fragment;
    }

    /**
     * One fragment class serves every page name accepted by create(). page() reads which page this
     * is, and load() routes to the matching builder. Sub-states such as the payment screen, the QR
     * screen or the recovery notice are drawn in place: reset() empties content and footer, and a
     * builder method fills them again.
     */
    public static final class Page extends Fragment implements SessionManager.Listener {
        /**
         * Success callback for call(). An exception thrown here is caught by call(), which shows a
         * reread prompt and a retry button for the same request.
         */
        private interface Done { void show(JSONObject value) throws Exception; }

        private MainActivity activity; private SessionManager sessions; private SessionManager.Capture owner;
        /**
         * invalid marks a fragment whose session capture or local store setup failed, or whose
         * login has since changed. busy is true while a request from call(), dispatch() or the
         * image upload is in flight. While it is set, new requests and page button taps are
         * ignored.
         */
        private MallOrderExporter orderExporter; private boolean invalid, busy;
        /**
         * journal holds at most one pending write under mall_pending, and draft holds the product
         * editor draft under mall_editor. Both are keyed by the captured user's uid, so another
         * account never sees them.
         */
        private MallClient api; private BusinessConfigDraft journal, draft;
        private Ui ui; private ScrollView scroll; private LinearLayout root, content, footer;
        /**
         * pending mirrors the journal: it is an object with action and body while a write awaits
         * its result, and empty or null otherwise. config comes from the config read and drives
         * manage() and card balances. editor is the product being edited, and product, quote and
         * order hold the latest server replies.
         */
        private TextView state, checkoutSummary; private Button readRetry; private LinearLayout checkoutTotals; private JSONObject pending, config, editor, product, quote, order;
        private JSONObject receiver = new JSONObject();
        /**
         * Bumped by every request and by lifecycle teardown. Each reply compares the serial it
         * captured with this value and is dropped on mismatch, so only the newest request can
         * change the screen.
         */
        private int generation;
        private String lastOrderId = "";
        private JSONArray images = new JSONArray();
        /**
         * Text fields of the page currently built, keyed by field key. reset() clears the map, so
         * value() returns an empty string for any field that is not on screen.
         */
        private final Map<String, EditText> inputs = new LinkedHashMap<>();
        /**
         * Card-type checkboxes of the pricing page, keyed by card code in the order UA, UB, TOKEN,
         * HONG. The preview button reads them in that order.
         */
        private final Map<String, CheckBox> rules = new LinkedHashMap<>();
        private final Set<Dialog> ownedDialogs = new HashSet<>();
        /**
         * catalogQueued records that a catalog reload was asked for while another request was in
         * flight. exportPicker stops a second save-file picker from opening before the first one
         * returns.
         */
        private boolean catalogQueued, exportPicker;
        /**
         * Counter for catalog requests. A catalog reply draws only if no newer catalog() call has
         * bumped this counter since the request was made.
         */
        private int catalogSerial;

        /**
         * An empty id on the editor page means a new product, which detail() builds locally
         * instead of reading it from the server.
         */
        private String id() { return getArguments().getString("id", ""); }
        private String page() { return getArguments().getString("mall_page"); }
        /**
         * Checked before every request and inside every reply callback. It turns false once the
         * fragment is invalid or detached, once its view is destroyed (content becomes null), or
         * once the captured session is no longer the active one.
         */
        private boolean current() {
            return !invalid && isAdded() && owner != null && sessions.current(owner) && content != null;
        }

        /**
         * Captures the current session once, and every later check compares against this capture.
         * A null capture, or a failure opening either local store, sets invalid; onCreateView then
         * shows a relogin message instead of loading. The session listener is registered before
         * the try block, so it is in place even for an invalid fragment, and onDestroy removes it.
         */
        @Override public void onCreate(Bundle saved) {
            super.onCreate(saved); activity = (MainActivity) getActivity();
            sessions = activity.runtime().sessions; owner = sessions.capture();
            sessions.addListener(this); api = new MallClient(activity.runtime());
            try {
                if (owner == null) throw new IllegalStateException();
                journal = new BusinessConfigDraft(activity.runtime().storageContext(), owner.stamp.uid, "mall_pending");
                draft = new BusinessConfigDraft(activity.runtime().storageContext(), owner.stamp.uid, "mall_editor");
            } catch (Exception e) { invalid = true; }
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
            // Reset on each new view, so leaving the editor captures the draft again unless a save
            // made on this view has been confirmed.
            productSaveConfirmed = false;
            ui = new Ui(activity); root = ui.col(); root.setBackgroundColor(Ui.BG);
            LinearLayout header = ui.row(); TextView close = ui.icon("left", 23, Ui.INK); close.setContentDescription("返回");
            close.setOnClickListener(view -> getFragmentManager().popBackStack());
            boolean storefront = page().equals("mall");
            if (storefront) {
                // Same width as the refresh slot on the right, so the title stays centered.
                FrameLayout closeBox = new FrameLayout(activity);
                closeBox.addView(close, new FrameLayout.LayoutParams(
                        ui.d(48), ui.d(52), Gravity.CENTER_VERTICAL | Gravity.START));
                header.addView(closeBox, new LinearLayout.LayoutParams(ui.d(72), ui.d(52)));
            } else header.addView(close, new LinearLayout.LayoutParams(ui.d(48), ui.d(52)));
            TextView title = ui.text(title(), storefront ? 17 : 18, Ui.INK, true);
            title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, ui.d(52), 1));
            TextView refresh = ui.text("", 13, Ui.MUTED, false); refresh.setGravity(Gravity.CENTER);
            // Only the storefront gets a working refresh slot. A tap is ignored while a request
            // runs or a journaled write is pending, so the recovery notice cannot be replaced by
            // the catalog.
            if (page().equals("mall")) {
                refresh.setText("刷新"); refresh.setOnClickListener(view -> {
                    if (current() && !busy && !hasPendingWrite()) refreshPublicCatalog();
                });
            } else { refresh.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
            header.addView(refresh, new LinearLayout.LayoutParams(ui.d(page().equals("mall") ? 72 : 56), ui.d(52)));
            ui.add(root, header, 52);
            // The status line hides itself whenever its text becomes empty, so setText("")
            // anywhere in this class also removes it from the layout.
            state = ui.status(root, ""); state.setVisibility(View.GONE);
            state.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { state.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE); }
                @Override public void afterTextChanged(Editable s) {}
            });
            state.setPadding(ui.d(18), 0, ui.d(18), 0);
            content = ui.col(); int outer = page().equals("mall") ? 12 : 16; content.setPadding(ui.d(outer), ui.d(8), ui.d(outer), ui.d(20));
            scroll = ui.scroll(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            footer = ui.col(); footer.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(16));
            footer.setBackgroundColor(Ui.SURFACE); ui.add(root, footer, -2);
            // An invalid fragment never calls load(), so no request or journal read happens
            // without a captured session.
            if (invalid) state.setText("请重新登录后进入商城"); else load();
            return root;
        }

        private String title() {
            switch (page()) {
                case "mall-manage": return "商品管理";
                case "mall-shop": return "我的店铺";
                case "mall-edit": return "商品资料";
                case "mall-pricing": return "定价与卡抵扣";
                case "mall-preview": return "发布预览";
                case "mall-product": return "商品详情";
                case "mall-checkout": return "确认订单";
                // The same orders page serves the buyer and the shop, depending on the boolean
                // manage argument.
                case "mall-orders": return getArguments().getBoolean("manage") ? "店铺订单" : "我的订单";
                case "mall-order": return "订单详情";
                case "mall-payment": return "订单支付";
                default: return "流明商城";
            }
        }

        /**
         * Entry point for every page. A saved pending write takes priority and shows recovery()
         * instead of the page. An unreadable journal stops here rather than risk losing the
         * recorded client id. Otherwise the storefront refreshes its catalog, the buyer's order
         * list draws the cached preview and then fetches page one, and product, order and payment
         * pages read directly. Every other page first reads config, which supplies manage rights
         * and card balances.
         */
        private void load() {
            if (!current()) return;
            try {
                pending = journal.load();
                if (pending.has("action")) { recovery(); return; }
            } catch (Exception e) { state.setText("原操作记录暂不可读取，请保留应用资料"); return; }
            if (page().equals("mall")) {
                refreshPublicCatalog();
            } else if (page().equals("mall-orders") && !getArguments().getBoolean("manage")) {
                previewOrders(); orders("0", false);
            } else if (page().equals("mall-product")) {
                detail();
            } else if (page().equals("mall-order") || page().equals("mall-payment")) readOrder(); else call("config", new JSONObject(), result -> {
                config = result; switch (page()) {
                    case "mall": case "mall-manage": catalog(0, false); break;
                    case "mall-shop": shop(); break;
                    case "mall-edit": case "mall-product": case "mall-checkout": detail(); break;
                    case "mall-orders": orders("0", false); break;
                    case "mall-order": case "mall-payment": readOrder(); break;
                    case "mall-pricing": case "mall-preview":
                        editor = new JSONObject(getArguments().getString("product"));
                        if (page().equals("mall-pricing")) pricing(); else preview(); break;
                }
            });
        }

        /**
         * Sends a read or other non-journaled request. It returns without queuing when the page is
         * not current or already busy, so a second tap during a request is simply dropped;
         * catalog() keeps its own queue. The serial captured here must still equal generation when
         * the reply arrives. A newer request, a session change or view teardown bumps generation
         * and silences the old reply.
         */
        private void call(String action, JSONObject request, Done done) {
            if (!current() || busy) return; busy = true; clearReadRetry(); int serial = ++generation;
            // Only checkout, payment status and the storefront catalog show a progress text. Every
            // other action clears the status line while it runs.
            state.setText(
                    action.equals("checkout") ? "正在打开收银台，请勿重复操作"
                            : action.equals("payment_status") ? "正在核验付款结果，请勿重复操作"
                                    : action.equals("catalog") && page().equals("mall") ? "正在获取在售商品…" : "");
            api.call(action, request, (result, message, code, network) -> {
                if (!current() || serial != generation) return;
                busy = false;
                // A catalog reload asked for mid-flight discards this reply and starts a fresh
                // first page with the current keyword and category. busy is already cleared, so
                // that call goes through.
                if (action.equals("catalog") && catalogQueued) {
                    catalogQueued = false;
                    catalog(0, false);
                    return;
                }
                if (result == null) {
                    // Network failures on read actions get a generic message;
                    // everything else shows the server's own message.
                    boolean queryAction = Arrays.asList(
                            "catalog", "orders", "detail", "config", "order").contains(action);
                    state.setText(network && queryAction ? "暂时无法刷新，请稍后重试" : message);
                    // The retry repeats the same action with the same request object and callback.
                    errorButton(() -> call(action, request, done));
                    return;
                }
                try {
                    state.setText("");
                    done.show(result);
                } catch (Exception e) {
                    state.setText("资料暂未完整返回，请重新读取");
                    errorButton(() -> call(action, request, done));
                }
            });
        }

        /**
         * Every dialog built by this builder is added to ownedDialogs, whether the caller uses
         * create() or show(), so dismissOwnedDialogs() can close it later.
         */
        private AlertDialog.Builder dialogBuilder() {
            return new AlertDialog.Builder(activity) {
                @Override public AlertDialog create() {
                    AlertDialog dialog = super.create(); ownedDialogs.add(dialog); return dialog;
                }
                @Override public AlertDialog show() {
                    AlertDialog dialog = super.show(); ownedDialogs.add(dialog); return dialog;
                }
            };
        }

        /**
         * Dismisses only the dialogs still showing, then forgets all of them so closed dialogs are
         * not held.
         */
        private void dismissOwnedDialogs() {
            for (Dialog dialog : ownedDialogs) if (dialog.isShowing()) dialog.dismiss();
            ownedDialogs.clear();
        }

        private void clearReadRetry() {
            if (readRetry != null && readRetry.getParent() instanceof ViewGroup) {
                ((ViewGroup) readRetry.getParent()).removeView(readRetry);
            }
            readRetry = null;
        }

        /**
         * On the storefront and the order lists, the retry button is appended below content, so
         * items already drawn stay visible; clearReadRetry keeps at most one such button. Other
         * pages replace the whole footer with a single retry button.
         */
        private void errorButton(Runnable retry) {
            if (page().equals("mall") || page().equals("mall-orders")) {
                clearReadRetry();
                readRetry = ui.button("重试", false, () -> {
                    if (current() && !busy) retry.run();
                });
                ui.add(content, readRetry, 48);
            } else {
                footer.removeAllViews();
                button(footer, "重试", false, retry);
            }
        }

        /**
         * readRetry is only forgotten here, because removeAllViews has already detached it.
         */
        private void reset() { readRetry = null; content.removeAllViews(); footer.removeAllViews(); inputs.clear(); rules.clear(); }
        /**
         * Adds a padded surface card to content, followed by a gap of 12, and returns the card for
         * the caller to fill.
         */
        private LinearLayout card() {
            LinearLayout box = ui.col(); box.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(14));
            box.setBackground(ui.bg(Ui.SURFACE, 14, false)); ui.add(content, box, -2); ui.gap(content, 12); return box;
        }
        /**
         * Each page button checks current() and busy again at tap time, so taps during a request
         * or after logout do nothing.
         */
        private void button(LinearLayout parent, String label, boolean primary, Runnable action) {
            ui.add(parent, ui.button(label, primary, () -> { if (current() && !busy) action.run(); }), 48);
        }
        private void fact(LinearLayout parent, String label, String value) { ui.add(parent, ui.factRow(label, value), -2); }
        private void label(LinearLayout parent, String value) { ui.add(parent, ui.text(value, 14, Ui.MUTED, false), -2); ui.gap(parent, 8); }
        private void line(LinearLayout parent) { ui.gap(parent, 10); ui.line(parent); ui.gap(parent, 10); }

        private void text(LinearLayout parent, String value, int size, int color, boolean bold) {
            ui.add(parent, ui.text(value, size, color, bold), -2); ui.gap(parent, 8);
        }

        /**
         * Creates a labelled EditText and registers it in inputs under key, where value(key) reads
         * it. description and address allow multiple lines. Money fields accept decimal digits and
         * show the stored amount through DisplayNumbers.plain. Length limits are 8000 for
         * description, 500 for address and 160 for every other field.
         */
        private EditText field(LinearLayout parent, String key, String name, String value, boolean money) {
            label(parent, name); EditText edit = new EditText(activity);
            edit.setText(money && !value.isEmpty() ? DisplayNumbers.plain(value) : value); edit.setTextColor(Ui.INK);
            edit.setHintTextColor(Ui.MUTED); edit.setTextSize(16); edit.setSingleLine(!key.equals("description") && !key.equals("address"));
            edit.setInputType(money ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL :
                    InputType.TYPE_CLASS_TEXT | ((key.equals("description") || key.equals("address")) ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(key.equals("description") ? 8000 : key.equals("address") ? 500 : 160)});
            ui.add(parent, edit, -2); ui.gap(parent, 12); inputs.put(key, edit); return edit;
        }

        private String money(String raw) { return "¥" + num(raw); }
        private String num(String raw) { return DisplayNumbers.plain(raw); }
        /**
         * Trimmed text of a registered field. Returns an empty string when the current page has no
         * field with that key.
         */
        private String value(String key) { EditText edit = inputs.get(key); return edit == null ? "" : edit.getText().toString().trim(); }
        private Bundle arg(String key, String value) { Bundle bundle = new Bundle(); bundle.putString(key, value); return bundle; }
        /**
         * False until config has loaded, so manage-only buttons stay hidden on pages that have not
         * read config.
         */
        private boolean manage() { return config != null && config.optBoolean("can_manage"); }
        private void open(String viewId, Bundle arguments) { if (current()) activity.openDetail(viewId, arguments); }

        /**
         * Shows only the first entry of product.images, and adds nothing when the array is missing
         * or empty. Preview images load at 1600 and fit the whole frame; thumbnails load at 512.
         * In preview mode a tap opens a full-screen zoom dialog that reuses the drawable already
         * loaded, and taps before loading finishes are ignored.
         */
        private void photo(LinearLayout parent, JSONObject product, int height, boolean preview) {
            JSONArray values = product.optJSONArray("images");
            if (values == null || values.length() == 0) return;
            MallImage image = new MallImage(activity);
            image.setContentDescription(product.optString("title", "商品图片"));
            if (preview) image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setClipToOutline(true); image.setBackground(ui.bg(Ui.SOFT, 12, false)); ui.add(parent, image, height);
            // Thumbnails load smaller than images that can open full screen.
            image.load(activity.runtime().api.socketClient(), values.optString(0), preview ? 1600 : 512);
            if (preview) image.setOnClickListener(view -> {
                if (image.getDrawable() == null) return;
                Dialog viewer = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
                // The viewer is built without dialogBuilder(), so it is added here by hand to be
                // closed on teardown.
                ownedDialogs.add(viewer);
                FrameLayout box = new FrameLayout(activity); box.setBackgroundColor(Ui.BG);
                MessageZoomImageView zoom = new MessageZoomImageView(activity);
                zoom.setContentDescription("商品图片，双击或双指缩放");
                zoom.setImageDrawable(image.getDrawable());
                box.addView(zoom, new FrameLayout.LayoutParams(-1, -1));
                box.addView(ui.button("关闭", false, viewer::dismiss), new FrameLayout.LayoutParams(
                        ui.d(76), ui.d(48), Gravity.TOP | Gravity.END));
                viewer.setContentView(box); viewer.show(); PageTheme.dialog(viewer);
            });
            ui.gap(parent, 12);
        }

        /**
         * Shop home. Product management and shop orders appear only with manage rights from
         * config. The merchant console and storefront links are always shown.
         */
        private void shop() {
            reset(); LinearLayout brand = card(); text(brand, "我的商城店铺", 22, Ui.INK, true);
            text(brand, "商品、抵扣与订单，一处管理", 14, Ui.MUTED, false);
            if (manage()) {
                button(brand, "商品管理 / 发布商品", true, () -> open("mall-manage", new Bundle()));
                Bundle orderArguments = new Bundle(); orderArguments.putBoolean("manage", true);
                button(brand, "店铺订单与售后", false, () -> open("mall-orders", orderArguments));
                text(brand, "当前店铺已开通商城发布权限", 12, Ui.MUTED, false);
                // The cash channel line names the configured payment method through
                // paymentLabel(config).
                text(brand, config.optBoolean("cash_channel_ready") ?
                        paymentLabel(config) + "已配置" : "现金收款通道待确认，可先管理商品", 12, Ui.MUTED, false);
            } else text(brand, "商城发布资格尚未开通，可联系官方申请", 14, Ui.MUTED, false);
            button(card(), "原有店铺与收款设置", false, () -> open("merchant-console", new Bundle()));
            button(footer, "逛商城", true, () -> open("mall", new Bundle()));
        }

        /**
         * Rebuilds the catalog chrome: a search box, category chips, and either a publish button
         * in manage mode or the storefront bottom bar. The banner and the affiliate entry appear
         * only on the unfiltered public storefront. Search and category changes store the new
         * filter and reload from offset zero.
         */
        private void catalogFrame(boolean manageMode, JSONArray publicProducts) {
            reset();
            MallCatalogDesign.search(activity, ui, content, keyword, value -> {
                if (!current()) return; keyword = value; catalog(0, false);
            });
            if (!manageMode && keyword.isEmpty() && category.isEmpty()) {
                // bannerConfig is null right after refreshPublicCatalog(), and is set by
                // drawCatalog() from the reply before this frame is drawn again.
                MallCatalogDesign.banner(activity, ui, content, bannerConfig,
                        productId -> open("mall-product", arg("id", productId)));
                button(content, "顾问选品与佣金", false, () -> open("mall-affiliate", new Bundle()));
            }
            MallCatalogDesign.categories(activity, ui, content, category, value -> {
                if (!current()) return; category = value; catalog(0, false);
            });
            if (manageMode) button(footer, "发布商品", true, () -> open("mall-edit", new Bundle()));
            else {
                // Bottom bar of the public storefront: categories, shops and orders.
                footer.setPadding(ui.d(12), 0, ui.d(12), ui.d(4));
                LinearLayout chrome = ui.row();
                TextView categoryButton = ui.text("分类", 13, Ui.INK, false);
                TextView myOrders = ui.text("我的订单", 13, Ui.INK, false);
                TextView shopOrders = ui.text("商家店铺", 13, Ui.INK, false);
                categoryButton.setGravity(Gravity.CENTER);
                myOrders.setGravity(Gravity.CENTER);
                shopOrders.setGravity(Gravity.CENTER);
                categoryButton.setOnClickListener(view -> MallCatalogDesign.categoryDialog(
                        activity, dialogBuilder(), category, value -> {
                            if (!current()) return; category = value; catalog(0, false);
                        }));
                shopOrders.setOnClickListener(view -> open("merchant-directory", new Bundle()));
                myOrders.setOnClickListener(view -> open("mall-orders", new Bundle()));
                // The bar lists categories, shops, then the buyer's orders, each taking an equal
                // share of the width.
                for (TextView tab : new TextView[]{categoryButton, shopOrders, myOrders}) {
                    chrome.addView(tab, new LinearLayout.LayoutParams(0, ui.d(44), 1));
                }
                ui.add(footer, chrome, 44);
            }
        }

        /**
         * True while the journal holds an unfinished write; reloads of the storefront and product
         * page are skipped then.
         */
        private boolean hasPendingWrite() { return pending != null && pending.has("action"); }

        /**
         * Clears the previous banner, draws an empty storefront frame at once, then fetches the
         * first page. drawCatalog() later redraws the frame with the reply's banner.
         */
        private void refreshPublicCatalog() {
            bannerConfig = null;
            catalogFrame(false, new JSONArray());
            catalog(0, false);
        }

        /**
         * A new product (editor page with no id) is built locally without a request: from a
         * print3d_product argument when present, otherwise from the saved draft. Pages with an id
         * read the product from the server, with manage set to 1 for the editor, and then route to
         * the editor, checkout or product view.
         */
        private void detail() {
            if (page().equals("mall-edit") && id().isEmpty()) {
                if (!manage()) { text(card(), "尚未开通商品管理", 16, Ui.MUTED, false); return; }
                try {
                    boolean imported = getArguments().containsKey("print3d_product");
                    editor = imported
                            ? new JSONObject(getArguments().getString("print3d_product")) : draft.load();
                    // The import argument is removed after its first use, so a rebuilt view
                    // reopens the saved draft instead of importing again.
                    getArguments().remove("print3d_product");
                    // A saved draft of an existing product belongs to that product, not to a new one.
                    if (!editor.has("title") || !imported && editor.has("id")) {
                        editor = MallClient.object("title", "", "description", "", "category", "护肤用品",
                                "specification", "", "price", "", "shipping", "0", "stock", "0",
                                "images", new JSONArray(), "rules", new JSONObject(), "status", "draft");
                    }
                    edit();
                } catch (Exception e) { state.setText("商品草稿暂无法读取"); }
                return;
            }
            call("detail", MallClient.object("id", id(), "manage", page().equals("mall-edit") ? "1" : "0"), result -> {
                product = result.getJSONObject("product");
                // The editor works on a copy, so edits do not change product.
                if (page().equals("mall-edit")) { editor = new JSONObject(product.toString()); edit(); }
                else if (page().equals("mall-checkout")) checkout();
                else productView();
            });
        }

        /**
         * Draws the buyer-facing product card: cover photo, price, title, specification, payment
         * summary, one line per card rule (rate per card and per-item maximum), then shop,
         * shipping, sales and stock. Shipping that parses to zero is shown as free shipping. Every
         * image after the first is drawn below the description as its own photo.
         */
        private void productInfo(JSONObject product) {
            LinearLayout top = card(); photo(top, product, 310, true);
            text(top, money(product.optString("price")), 30, Ui.ACCENT, true); text(top, product.optString("title"), 22, Ui.INK, true);
            text(top, product.optString("specification"), 14, Ui.MUTED, false); line(top);
            text(top, DisplayNumbers.text(product.optString("payment_summary")), 16, -3362436, true);
            JSONObject values = product.optJSONObject("rules");
            if (values != null) for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next(); JSONObject rule = values.optJSONObject(key);
                text(top, name(key) + "：1张抵" + money(rule.optString("rate")) + "，每件最高抵" + money(rule.optString("max")), 12, Ui.MUTED, false);
            }
            fact(top, "店铺", product.optString("shop_name"));
            fact(top, "运费", new BigDecimal(product.optString("shipping")).signum() == 0 ? "包邮" : money(product.optString("shipping")) + " / 单");
            // A missing sales count is shown as unknown, not as zero.
            fact(top, "销量", product.has("sales_count") ? num(product.optString("sales_count")) + "件" : "暂无数据");
            fact(top, "库存", product.optString("stock") + "件");
            LinearLayout bottom = card(); text(bottom, "商品介绍", 17, Ui.INK, true);
            text(bottom, product.optString("description"), 15, Ui.MUTED, false);
            JSONArray productImages = product.optJSONArray("images");
            if (productImages != null) for (int i = 1; i < productImages.length(); i++) photo(bottom, MallClient.object("images",
                    new JSONArray().put(productImages.optString(i)), "title", product.optString("title")), 320, true);
        }

        /**
         * The buy button opens checkout only while stock is positive. MallPromotionLink.scope
         * builds the checkout arguments from the id and any promotion argument.
         */
        private void productView() {
            reset(); productInfo(product);
            button(footer, product.optInt("stock") > 0 ? "立即购买" : "暂时缺货", true, () -> {
                if (product.optInt("stock") > 0) open("mall-checkout", MallPromotionLink.scope(id(), getArguments().getString("promotion", "")));
            });
        }

        /**
         * Builds the order form: a receiver row, a product row with a quantity stepper, a card
         * deduction selector, estimated totals and a submit button. The card choice resets to cash
         * only on every build. The stored receiver for this user is used when it has a name; a
         * read failure keeps the receiver already in memory.
         */
        private void checkout() {
            reset(); cardCode = ""; cardCount = "0"; LinearLayout address = card();
            try {
                BusinessConfigDraft saved = new BusinessConfigDraft(activity.runtime().storageContext(), owner.stamp.uid, "mall_receiver");
                JSONObject value = saved.load(); if (value.has("name")) receiver = value;
            } catch (Exception ignored) {}
            LinearLayout addressRow = ui.row(); addressRow.addView(ui.icon("location", 24, Ui.ACCENT), new LinearLayout.LayoutParams(ui.d(28), ui.d(52)));
            TextView receiverSummary = ui.text(receiver.optString("name").isEmpty() ? "添加收货地址" : receiver.optString("name") + " · " + receiver.optString("phone") + "\n" + receiver.optString("address"), 14, Ui.INK, false);
            LinearLayout.LayoutParams receiverBox = new LinearLayout.LayoutParams(0, -2, 1); receiverBox.leftMargin = ui.d(10);
            addressRow.addView(receiverSummary, receiverBox); addressRow.addView(ui.icon("right", 18, Ui.MUTED), new LinearLayout.LayoutParams(ui.d(24), ui.d(44)));
            addressRow.setContentDescription("修改收货地址");
            addressRow.setOnClickListener(view -> addressDialog(receiverSummary));
            ui.add(address, addressRow, -2);
            // Here product names the card layout; this.product is the product read from the
            // server.
            LinearLayout product = card(); LinearLayout productRow = ui.row(); productRow.setGravity(Gravity.TOP);
            MallImage image = new MallImage(activity); image.setContentDescription(this.product.optString("title"));
            image.setBackground(ui.bg(Ui.SOFT, 9, false)); image.setClipToOutline(true); productRow.addView(image, new LinearLayout.LayoutParams(ui.d(96), ui.d(108)));
            JSONArray imageValues = this.product.optJSONArray("images"); if (imageValues != null && imageValues.length() > 0) image.load(activity.runtime().api.socketClient(), imageValues.optString(0), 512);
            LinearLayout productInfo = ui.col(); productInfo.setPadding(ui.d(12), 0, 0, 0);
            text(productInfo, this.product.optString("title"), 16, Ui.INK, true); text(productInfo, this.product.optString("specification"), 12, Ui.MUTED, false); text(productInfo, money(this.product.optString("price")), 19, Ui.ACCENT, true);
            productRow.addView(productInfo, new LinearLayout.LayoutParams(0, -2, 1)); ui.add(product, productRow, -2); line(product);
            LinearLayout quantity = ui.row(); quantity.addView(ui.text("购买数量", 14, Ui.MUTED, false), new LinearLayout.LayoutParams(0, ui.d(42), 1));
            EditText quantityEdit = new EditText(activity); quantityEdit.setText("1"); quantityEdit.setSingleLine(true); quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER); quantityEdit.setTextColor(Ui.INK); quantityEdit.setTextSize(16); quantityEdit.setGravity(Gravity.CENTER); quantityEdit.setPadding(0, 0, 0, 0); quantityEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); inputs.put("quantity", quantityEdit);
            // The stepper keeps quantity within 1 to 9999: minus on 1 stays 1, and plus on 9999
            // stays 9999. If the field holds no valid quantity, count() throws and the field
            // resets to 1.
            Button decrease = ui.button("−", false, () -> { try { quantityEdit.setText(Integer.toString(Math.max(1, count() - 1))); } catch (Exception exc) { quantityEdit.setText("1"); } });
            decrease.setContentDescription("减少购买数量"); quantity.addView(decrease, new LinearLayout.LayoutParams(ui.d(42), ui.d(40)));
            quantity.addView(quantityEdit, new LinearLayout.LayoutParams(ui.d(48), ui.d(40)));
            Button increase = ui.button("+", false, () -> { try { quantityEdit.setText(Integer.toString(Math.min(9999, count() + 1))); } catch (Exception exc) { quantityEdit.setText("1"); } });
            increase.setContentDescription("增加购买数量"); quantity.addView(increase, new LinearLayout.LayoutParams(ui.d(42), ui.d(40))); ui.add(product, quantity, -2);
            // Every edit of the quantity recomputes the estimate, which shows a prompt while the
            // field is invalid.
            quantityEdit.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) { updateCheckoutSummary(); } @Override public void afterTextChanged(Editable value) {} });
            LinearLayout card = card(); text(card, "卡抵扣", 17, Ui.INK, true);
            LinearLayout selector = ui.row(); TextView summary = ui.text("不使用卡抵扣", 14, Ui.MUTED, false); selector.addView(summary, new LinearLayout.LayoutParams(0, ui.d(46), 1)); selector.addView(ui.icon("right", 18, Ui.MUTED), new LinearLayout.LayoutParams(ui.d(24), ui.d(44))); selector.setContentDescription("选择抵扣卡"); selector.setOnClickListener(view -> selectCard(summary)); ui.add(card, selector, -2);
            text(card, "可按商品规则使用卡，运费单独现金支付", 11, Ui.MUTED, false);
            // The totals card sits in content, while the one-line estimate sits in the footer
            // above the submit button.
            checkoutTotals = card(); checkoutSummary = ui.text("", 17, Ui.ACCENT, true); ui.add(footer, checkoutSummary, -2);
            updateCheckoutSummary();
            // Submitting asks the server for a quote first; no order exists until the quote is
            // confirmed.
            button(footer, "提交订单", true, () -> requestQuote(checkoutTotals));
        }

        /**
         * Fetches the account's saved addresses to prefill the dialog. The reply is dropped if the
         * session changed or the sheet is no longer attached. It is accepted only when it
         * succeeded, names the captured user as owner, is flagged single_shipping_address, and
         * holds one item whose id equals the user's uid. Any other shape reports a read failure.
         */
        private void accountAddress(LinearLayout sheet) {
            if (!current()) return; SessionManager.Capture payer = owner;
            activity.runtime().api.post("api_account_v3.php", "own_address_list", Collections.emptyMap(), result -> {
                if (!current() || !sessions.current(payer) || sheet.getWindowToken() == null) return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null
                            || !payer.stamp.uid.equals(result.data.optString("owner_uid"))
                            || !result.data.optBoolean("single_shipping_address")) throw new Exception();
                    JSONArray addresses = result.data.getJSONArray("items");
                    // An empty list is not an error; the user is told to type the address in the
                    // dialog.
                    if (addresses.length() == 0) {
                        state.setText("账户尚未设置收货地址，可先在此填写。");
                        return;
                    }
                    if (addresses.length() != 1) throw new Exception();
                    JSONObject shipping = addresses.getJSONObject(0);
                    if (!payer.stamp.uid.equals(shipping.optString("id"))) throw new Exception();
                    inputs.get("name").setText(shipping.optString("recipient_name"));
                    inputs.get("address").setText(shipping.optString("address_detail"));
                    // Name and address are filled in, but the phone is cleared and focused so the
                    // user enters it.
                    inputs.get("phone").setText("");
                    inputs.get("phone").setHint("为保护隐私，请补全联系电话");
                    inputs.get("phone").requestFocus();
                    state.setText("已带入账户地址，请补全联系电话后保存。");
                } catch (Exception e) {
                    state.setText("账户地址暂未读取，请重试或手动填写。");
                }
            });
        }

        /**
         * The save button's listener is replaced after the dialog is shown, so a validation error
         * leaves the dialog open; the default listener would close it. Valid input goes into
         * receiver and into the per-user mall_receiver store. The summary row changes only after
         * that save succeeds.
         */
        private void addressDialog(TextView summary) {
            LinearLayout sheet = ui.col(); sheet.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(12));
            field(sheet, "name", "收货人", receiver.optString("name"), false);
            field(sheet, "phone", "手机号码", receiver.optString("phone"), false);
            field(sheet, "address", "详细收货地址", receiver.optString("address"), false);
            Button fromAccount = ui.button("从账户地址带入", false, () -> accountAddress(sheet));
            ui.add(sheet, fromAccount, 48);
            ScrollView scrollable = ui.scroll(sheet);
            AlertDialog dialog = dialogBuilder().setTitle("收货地址").setView(scrollable)
                    .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
            dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                String name = value("name"), phone = value("phone"), address = value("address");
                // An empty result means the name, phone and address passed ShippingAddressInput's
                // checks.
                String error = ShippingAddressInput.error(name, phone, address);
                if (!error.isEmpty()) { state.setText(error); return; }
                receiver = MallClient.object("name", name, "phone", phone, "address", address);
                try {
                    new BusinessConfigDraft(activity.runtime().storageContext(), owner.stamp.uid,
                            "mall_receiver").save(receiver);
                    summary.setText(name + " · " + phone + "\n" + address);
                    dialog.dismiss();
                } catch (Exception e) { state.setText("收货地址未能安全保存"); }
            }));
            dialog.show(); PageTheme.dialog(dialog);
        }

        /**
         * Confirmed card choice. cardCount is a plain decimal string, and an empty cardCode with
         * "0" means cash only.
         */
        private String cardCode = ""; private String cardCount = "0";

        /**
         * Accepts whole numbers from 1 to 9999 only. Anything else raises IllegalArgumentException
         * with a user-facing message, which callers either show or use to fall back.
         */
        private int count() {
            try {
                int value = Integer.parseInt(value("quantity")); if (value < 1 || value > 9999) throw new Exception(); return value;
            } catch (Exception e) { throw new IllegalArgumentException("请填写有效购买数量"); }
        }

        /**
         * Unknown codes give an empty name.
         */
        private String name(String code) { switch (code) {
            case "HONG": return "特权卡"; case "UA": return "福利卡"; case "UB": return "算力卡"; case "TOKEN": return "通用卡"; default: return ""; } }

        /**
         * Finds the user's entry for this card code in config.cards. When there is none, it
         * returns available "0", so the allowed card count works out to zero.
         */
        private JSONObject cardBalance(String code) {
            JSONArray cards = config.optJSONArray("cards");
            if (cards != null) for (int i = 0; i < cards.length(); i++) { JSONObject value = cards.optJSONObject(i);
            if (value != null && code.equals(value.optString("code"))) return value; }
            return MallClient.object("available", "0");
        }

        /**
         * Opens a bottom sheet for choosing one card type and a count. The quantity is fixed at
         * its value when the sheet opens. Card codes missing from the product's rules are shown
         * dimmed and cannot be chosen. Confirm stores the choice in cardCode and cardCount and
         * refreshes the checkout estimate. A missing rules object or an invalid quantity stops
         * before the sheet opens.
         */
        private void selectCard(TextView summary) {
            try {
                int quantity = count(); JSONObject productRules = product.getJSONObject("rules");
                Dialog sheet = new Dialog(activity); ownedDialogs.add(sheet);
                LinearLayout content = ui.col(); content.setPadding(ui.d(18), ui.d(18), ui.d(18), ui.d(18)); content.setBackground(ui.bg(Ui.SURFACE, 20, false));
                text(content, "选择抵扣卡", 21, Ui.INK, true); text(content, "按本商品支持范围选择", 12, Ui.MUTED, false);
                LinearLayout list = ui.col(); content.addView(ui.scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
                // One-element array so the lambdas can change the selection. A previously chosen
                // code is kept only if this product still allows it.
                final String[] selected = {productRules.has(cardCode) ? cardCode : ""};
                Map<String, RadioButton> buttons = new LinkedHashMap<>(); LinearLayout usage = ui.row();
                usage.addView(ui.text("使用数量（张）", 14, Ui.MUTED, false), new LinearLayout.LayoutParams(0, ui.d(44), 1));
                EditText countEdit = new EditText(activity); countEdit.setSingleLine(true); countEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); countEdit.setTextColor(Ui.INK); countEdit.setTextSize(17); countEdit.setGravity(Gravity.END); countEdit.setPadding(ui.d(10), 0, ui.d(10), 0); countEdit.setBackground(ui.bg(Ui.SOFT, 6, false)); countEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)}); usage.addView(countEdit, new LinearLayout.LayoutParams(ui.d(130), ui.d(44)));
                TextView calculation = ui.text("", 16, Ui.ACCENT, true); TextView shortfall = ui.text("", 11, Ui.MUTED, false); Button confirm = ui.button("确认使用", true, () -> {});
                // Recomputes the sheet for the current selection. It syncs the radio buttons,
                // hides the count row for cash only, and computes price × quantity + shipping. For
                // a card, the count must be positive, have at most two decimals, and not exceed
                // MallAmounts.maximumCards for this rule, balance and quantity. Otherwise confirm
                // is disabled and the reason is shown.
                Runnable refresh = () -> {
                    try {
                        String code = selected[0]; for (Map.Entry<String, RadioButton> item : buttons.entrySet()) item.getValue().setChecked(item.getKey().equals(code));
                        usage.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
                        // Example: price 12.50, quantity 2 and shipping 6 give 31.00.
                        String price = new BigDecimal(product.getString("price")).multiply(BigDecimal.valueOf(quantity)).add(new BigDecimal(product.getString("shipping"))).toPlainString();
                        if (code.isEmpty()) { calculation.setText("现金支付 " + money(price)); shortfall.setText("不使用卡抵扣"); confirm.setEnabled(true); return; }
                        JSONObject rule = productRules.getJSONObject(code);
                        String maxCardsText = MallAmounts.maximumCards(rule.getString("max"), rule.getString("rate"), cardBalance(code).optString("available"), quantity);
                        BigDecimal useCount = new BigDecimal(countEdit.getText().toString());
                        if (useCount.signum() <= 0 || useCount.scale() > 2 || useCount.compareTo(new BigDecimal(maxCardsText)) > 0) throw new IllegalArgumentException("请输入0以上、最多" + num(maxCardsText) + "张" + name(code));
                        // Deduction is count × rate cut down to two decimals. For example, 1.5
                        // cards at rate 3.333 give 4.9995, shown as 4.99.
                        String deductionText = useCount.multiply(new BigDecimal(rule.getString("rate"))).setScale(2, RoundingMode.DOWN).toPlainString();
                        calculation.setText("有效抵扣 " + money(deductionText) + " · 还需现金 " + money(new BigDecimal(price).subtract(new BigDecimal(deductionText)).toPlainString()));
                        shortfall.setText("本次最多可用" + num(maxCardsText) + "张" + name(code));
                        confirm.setEnabled(true);
                    } catch (Exception e) { calculation.setText("请核对使用数量"); shortfall.setText(e instanceof IllegalArgumentException ? e.getMessage() : "请输入可用范围内的卡数量，最多两位小数"); confirm.setEnabled(false); }
                };
                // Choosing a card fills the count with the earlier confirmed count when the same
                // card was chosen before, and otherwise with the largest allowed count. Cash only
                // sets 0. Any failure sets 0, and refresh then reports it.
                Consumer<String> choose = kind -> { selected[0] = kind; try {
                    if (kind.isEmpty()) countEdit.setText("0");
                    else { JSONObject rule = productRules.getJSONObject(kind); String maxText = MallAmounts.maximumCards(rule.getString("max"), rule.getString("rate"), cardBalance(kind).optString("available"), quantity); countEdit.setText(kind.equals(cardCode) && new BigDecimal(cardCount).signum() > 0 ? cardCount : maxText); }
                } catch (Exception e) { countEdit.setText("0"); } refresh.run(); };
                LinearLayout noDeductionRow = ui.row(); noDeductionRow.addView(ui.text("仅使用现金，不用卡抵扣", 14, Ui.INK, false), new LinearLayout.LayoutParams(0, ui.d(46), 1));
                // Radio buttons do not take clicks themselves; the whole row does, and refresh
                // sets which one is checked.
                RadioButton noDeduction = new RadioButton(activity); noDeduction.setClickable(false); noDeduction.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{Ui.ACCENT, -10329502})); noDeductionRow.addView(noDeduction); buttons.put("", noDeduction); noDeductionRow.setOnClickListener(view -> choose.accept("")); ui.add(list, noDeductionRow, 50); line(list);
                // codes and tokens pair up by index; each token picks the card face drawn by
                // ServiceCardSurface for that code.
                String[] codes = {"UA", "UB", "TOKEN", "HONG"}, tokens = {"welfare", "compute", "universal", "privilege"};
                for (int index = 0; index < 4; index++) {
                    String code = codes[index]; boolean enabled = productRules.has(code); LinearLayout row = ui.row(); row.setPadding(0, ui.d(8), 0, ui.d(8));
                    FrameLayout sample = new FrameLayout(activity); sample.addView(new ServiceCardSurface(activity, tokens[index], 7), new FrameLayout.LayoutParams(-1, -1));
                    ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.auth_brand_h); mark.setImageTintList(ColorStateList.valueOf(index == 0 ? -9679323 : -1907489));
                    FrameLayout.LayoutParams markBox = new FrameLayout.LayoutParams(ui.d(20), ui.d(24), Gravity.CENTER_VERTICAL | Gravity.START); markBox.leftMargin = ui.d(9); sample.addView(mark, markBox);
                    TextView brandLabel = ui.text("LUMEN", 9, index == 0 ? -12767719 : -1118486, true); FrameLayout.LayoutParams brandBox = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.END); brandBox.rightMargin = ui.d(7); sample.addView(brandLabel, brandBox);
                    row.addView(sample, new LinearLayout.LayoutParams(ui.d(92), ui.d(58)));
                    LinearLayout details = ui.col(); details.setPadding(ui.d(12), 0, ui.d(6), 0); text(details, name(code), 16, Ui.INK, true); text(details, enabled ? "可用" + num(cardBalance(code).optString("available")) + "张" : "本商品未启用", 12, Ui.MUTED, false);
                    if (enabled) { JSONObject rule = productRules.getJSONObject(code); text(details, "1张抵" + money(rule.getString("rate")) + " · 每件最多抵" + money(rule.getString("max")), 11, -3362436, false); }
                    row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                    RadioButton radio = new RadioButton(activity); radio.setClickable(false); radio.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{Ui.ACCENT, -10329502})); row.addView(radio); buttons.put(code, radio);
                    row.setAlpha(enabled ? 1 : 0.45f); row.setContentDescription(name(code) + (enabled ? "，可选择" : "，本商品未启用"));
                    // Only cards enabled for this product get a click handler.
                    if (enabled) row.setOnClickListener(view -> choose.accept(code));
                    ui.add(list, row, -2);
                }
                line(content); ui.add(content, usage, 48); ui.add(content, shortfall, -2); ui.gap(content, 8); ui.add(content, calculation, -2); ui.gap(content, 12); ui.add(content, confirm, 48);
                TextWatcher watcher = new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) { refresh.run(); } @Override public void afterTextChanged(Editable value) {} };
                countEdit.addTextChangedListener(watcher); confirm.setOnClickListener(view -> {
                    // Revalidate the edited amount before committing it.
                    refresh.run(); if (!confirm.isEnabled()) return;
                    // Trailing zeros are stripped before storing, so "2.50" becomes "2.5".
                    cardCode = selected[0]; cardCount = cardCode.isEmpty() ? "0" : new BigDecimal(countEdit.getText().toString().trim()).stripTrailingZeros().toPlainString();
                    if (cardCode.isEmpty()) summary.setText("不使用卡抵扣");
                    else try { summary.setText("使用" + num(cardCount) + "张" + name(cardCode) + " · 抵"
                            + money(new BigDecimal(cardCount).multiply(new BigDecimal(productRules.getJSONObject(cardCode).getString("rate"))).setScale(2, RoundingMode.DOWN).toPlainString())); }
                    catch (Exception e) { return; }
                    updateCheckoutSummary();
                    sheet.dismiss();
                });
                // Starts from the kept selection, so the count and totals are filled before the
                // sheet appears.
                choose.accept(selected[0]);
                sheet.setContentView(content); sheet.show(); PageTheme.dialog(sheet);
                // The window is adjusted after show(): transparent background, pinned to the
                // bottom, resized for the keyboard, and limited to the smaller of ui.d(680) and
                // 90% of the screen height.
                Window window = sheet.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.setGravity(Gravity.BOTTOM);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    window.setLayout(-1, Math.min(ui.d(680), Math.round(activity.getResources().getDisplayMetrics().heightPixels * .9f)));
                }
            } catch (Exception e) { state.setText("请先填写有效购买数量"); }
        }

        /**
         * Estimates the cash due with MallAmounts.cash from price, quantity, shipping, card count
         * and rate, and rebuilds the totals card. It does nothing until checkout has built its
         * views. An invalid quantity, a chosen card missing from the rules, or a negative estimate
         * shows a prompt instead. The deduction row uses the same cut to two decimals as the card
         * sheet.
         */
        private void updateCheckoutSummary() {
            if (checkoutSummary == null || product == null) return;
            try {
                int quantity = count(); String rate = cardCode.isEmpty() ? "0" : product.getJSONObject("rules").getJSONObject(cardCode).getString("rate");
                String price = MallAmounts.cash(product.getString("price"), quantity, product.getString("shipping"), cardCount, rate);
                if (new BigDecimal(price).signum() < 0) throw new Exception();
                checkoutSummary.setText("预计现金 " + money(price) + (cardCode.isEmpty() ? "" : " + " + num(cardCount) + "张" + name(cardCode)));
                if (checkoutTotals != null) {
                    checkoutTotals.removeAllViews();
                    fact(checkoutTotals, "商品金额", money(new BigDecimal(product.getString("price")).multiply(BigDecimal.valueOf(quantity)).toPlainString()));
                    fact(checkoutTotals, "运费", money(product.getString("shipping")));
                    if (!cardCode.isEmpty()) fact(checkoutTotals, name(cardCode) + "抵扣", "−" + money(new BigDecimal(cardCount).multiply(new BigDecimal(rate)).setScale(2, RoundingMode.DOWN).toPlainString()));
                }
            } catch (Exception e) { checkoutSummary.setText("请核对购买数量及所选抵扣卡"); }
        }

        /**
         * count() may throw here; requestQuote catches it and shows its message. The promotion is
         * sent only when the argument is non-empty.
         */
        private JSONObject quoteInput() {
            JSONObject body = MallClient.object(
                    "id", id(), "quantity", count(), "card_code", cardCode, "card_quantity", cardCount);
            String promotion = getArguments().getString("promotion", "");
            if (!promotion.isEmpty()) {
                try {
                    body.put("promotion", promotion);
                } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
            return body;
        }

        /**
         * Every amount comes from the server reply, and card rows appear only when card_code is
         * set.
         */
        private void breakdown(LinearLayout target, JSONObject amounts) {
            fact(target, "商品金额", money(amounts.optString("goods")));
            fact(target, "运费", money(amounts.optString("shipping")));
            if (!amounts.optString("card_code").isEmpty()) {
                fact(target, name(amounts.optString("card_code")) + "抵扣", "−" + money(amounts.optString("deduction")));
                fact(target, "所用卡片", num(amounts.optString("card_quantity")) + "张" + name(amounts.optString("card_code")));
            }
            line(target); text(target, "现金实付 " + money(amounts.optString("cash")), 23, Ui.ACCENT, true);
        }

        /**
         * Sends the form to the quote action; the confirm dialog shows the server's amounts, not
         * the local estimate. Receiver name, phone and address must all be set first. A reply
         * whose cash_payment_ready is false stops with a message, and a missing flag counts as
         * ready. On confirm, the create request is built through the journaled write().
         */
        private void requestQuote(LinearLayout box) {
            try {
                JSONObject input = quoteInput(); String name = receiver.optString("name"), phone = receiver.optString("phone"), address = receiver.optString("address");
                if (name.isEmpty() || phone.isEmpty() || address.isEmpty()) { state.setText("请先填写完整收货信息"); return; }
                call("quote", input, result -> {
                    quote = result; box.removeAllViews(); breakdown(box, result);
                    if (!result.optBoolean("cash_payment_ready", true)) {
                        state.setText("店铺现金收款通道待开通，暂不能提交订单");
                        return;
                    }
                    String summary = "现金支付 " + money(result.getString("cash")) +
                            (cardCode.isEmpty() ? "" : "\n使用" + num(result.getString("card_quantity")) + "张" + name(cardCode) + "，抵" + money(result.getString("deduction"))) +
                            "\n运费 " + money(result.getString("shipping")) + "\n\n" + name + " · " + phone + "\n" + address;
                    // A zero cash total gets a title for a full card redemption instead of mixed
                    // payment.
                    dialogBuilder().setTitle(new BigDecimal(result.getString("cash")).signum() == 0 ? "确认全额卡抵扣兑换" : "确认现金与卡付款").setMessage(summary).setNegativeButton("返回修改", null).setPositiveButton("确认下单", (dialog, which) -> {
                        // The quantity, card code, card quantity and quote_token come from the
                        // quote reply rather than the form, and the receiver travels as a JSON
                        // string.
                        JSONObject request = MallClient.object("id", id(), "quantity", result.optInt("quantity"), "card_code", result.optString("card_code"), "card_quantity", result.optString("card_quantity"), "quote_token", result.optString("quote_token"), "receiver", MallClient.object("name", name, "phone", phone, "address", address).toString());
                        try {
                            if (input.has("promotion")) {
                                request.put("promotion", input.getString("promotion"));
                            }
                        } catch (JSONException impossible) {
                            state.setText("商品链接无效");
                            return;
                        }
                        write("create", request);
                    }).show();
                });
            } catch (Exception e) { state.setText(e.getMessage()); }
        }

        /**
         * Journals a mutation before sending it. If the journal already holds an unfinished
         * action, that one is shown for recovery and the new request is dropped, so each user has
         * at most one write outstanding. A fresh client_id from MallClient.key() is added to the
         * body and saved before dispatch(), so a resend or receipt query reuses the same id. If
         * saving fails, nothing is sent.
         */
        private void write(String action, JSONObject body) {
            if (!current() || busy) return;
            try {
                JSONObject current = journal.load();
                if (current.has("action")) { pending = current; recovery(); return; }
                body.put("client_id", MallClient.key());
                pending = MallClient.object("action", action, "body", body);
                journal.save(pending); dispatch();
            } catch (Exception e) { state.setText("未能保存原操作编号，尚未提交"); }
        }

        /**
         * Sends pending exactly as stored, including its client_id. recovery() calls this again to
         * resend the same request.
         */
        private void dispatch() {
            if (!current() || busy || pending == null) return; busy = true; int serial = ++generation;
            api.call(pending.optString("action"), pending.optJSONObject("body"), (result, message, code, network) -> {
                if (!current() || serial != generation) return; busy = false;
                if (result != null) { resolve(result); return; }
                state.setText(message);
                // Network failures and RETRY_RECEIPT keep the journal for recovery;
                // any other rejection clears it and offers a retry.
                if (network || code.equals("RETRY_RECEIPT")) recovery();
                else try { journal.save(new JSONObject()); pending = new JSONObject(); errorButton(this::load); } catch (Exception ignored) { recovery(); }
            });
        }

        /**
         * Applies a confirmed write result, from dispatch() or a receipt lookup. It reads the
         * pending body before clearing it, invalidates cached mall previews, then clears the
         * journal. It then branches on the result: a deleted product, a deleted order record, a
         * created or updated order, or a saved product; anything else reloads the page. If
         * clearing or reading fails, recovery() is shown so the receipt can be queried again.
         */
        private void resolve(JSONObject result) {
            JSONObject body = pending == null ? null : pending.optJSONObject("body");
            // The manage flag from the original body decides which order list to open after an
            // order record is deleted.
            boolean manageOrders = body != null && "1".equals(body.optString("manage"));
            activity.runtime().readPreviews.invalidateMall();
            try {
                journal.save(new JSONObject()); pending = new JSONObject();
                if (result.optBoolean("deleted") && result.has("product_id")) {
                    // The product is gone; discard its local draft.
                    draft.save(new JSONObject());
                    productSaveConfirmed = true;
                    Toast.makeText(activity, "商品链接已删除", Toast.LENGTH_SHORT).show();
                    open("mall-manage", new Bundle());
                } else if (result.optBoolean("deleted")) {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("manage", manageOrders);
                    open("mall-orders", arguments);
                } else if (result.has("order")) {
                    order = result.getJSONObject("order");
                    // The new order's id is kept in lastOrderId and opens its detail page.
                    open("mall-order", arg("id", lastOrderId = order.getString("id")));
                } else if (result.has("product")) {
                    // Setting productSaveConfirmed stops onDestroyView from writing the editor
                    // back into the draft that was just cleared.
                    draft.save(new JSONObject()); productSaveConfirmed = true;
                    JSONObject saved = result.getJSONObject("product");
                    if ("inactive".equals(saved.optString("status"))) {
                        Toast.makeText(activity, "商品已下架", Toast.LENGTH_SHORT).show();
                    }
                    // The live shelf opens only when the server reports the product pinned and the
                    // request asked for live publishing; the room keys come from the original
                    // body.
                    if (result.optBoolean("pinned") && body != null
                            && "1".equals(body.optString("live_publish"))) {
                        Toast.makeText(activity, "商品已上架并挂到小黄车", Toast.LENGTH_SHORT).show();
                        Bundle arguments = new Bundle();
                        for (String key : new String[]{"room", "epoch", "group"}) {
                            arguments.putString(key, body.optString(key));
                        }
                        open("live-console-shelf", arguments);
                    }
                    // Without a live pin, return to product management.
                    else open("mall-manage", new Bundle());
                } else load();
            } catch (Exception e) { state.setText("结果已返回，本机记录待保存，请查询原回执"); recovery(); }
        }

        /**
         * Replaces the page with a notice and a button that looks up the receipt by the journaled
         * client_id. A found receipt goes through resolve(); otherwise a second button resends the
         * same stored request through dispatch().
         */
        private void recovery() {
            reset(); text(card(), "上次操作结果待核对", 20, Ui.INK, true);
            text(content, "已保留同一个操作编号，不会自动重新下单或扣卡。", 14, Ui.MUTED, false);
            button(footer, "查询原操作结果", true, () -> call("receipt", MallClient.object("client_id",
                    pending.optJSONObject("body").optString("client_id")), result -> {
                if (result.optBoolean("found")) resolve(result.getJSONObject("receipt"));
                else { state.setText("暂未查到原回执，可使用原编号继续提交"); button(footer, "继续原操作", false, this::dispatch); }
            }));
        }

        /**
         * Maps server status codes to labels. shipped reads differently for the shop than for the
         * buyer, and unknown codes are shown as they are. The order tabs filter by comparing these
         * labels.
         */
        private String labelStatus(String status) {
            boolean manage = getArguments().getBoolean("manage");
            switch (status) {
                case "pending": return "待付款"; case "paid": return "待发货";
                case "shipped": return manage ? "已发货" : "待收货";
                case "completed": return "已完成"; case "cancelled": return "已取消";
                case "refunded": return "已退款"; case "active": return "已上架";
                case "inactive": return "已下架"; case "draft": return "草稿"; default: return status;
            }
        }

        /**
         * Rounds up to whole minutes with a minimum of one: 61 seconds gives 2, and 30 gives 1.
         * Orders that are not pending get no tip, and a missing or non-positive value falls back
         * to a fixed 20-minute message.
         */
        private String expireTip(JSONObject value) {
            if (value == null || !"pending".equals(value.optString("status"))) return "";
            int seconds = value.optInt("payment_expire_seconds", -1);
            return seconds > 0
                ? "请在 " + Math.max(1, (seconds + 59) / 60) + " 分钟内完成付款，超时订单将自动取消"
                : "下单后 20 分钟内未付款将自动取消";
        }

        /**
         * Opens the system save-file picker for a CSV. The result arrives in onActivityResult
         * under 8013, which clears exportPicker. A running exporter blocks a new export.
         */
        private void chooseOrderExport() {
            if (!current() || busy || exportPicker) return;
            if (orderExporter != null && orderExporter.isRunning()) {
                state.setText("正在导出，请等待完成");
                return;
            }
            exportPicker = true;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                    .putExtra(Intent.EXTRA_TITLE, "流明店铺订单.csv");
            try {
                startActivityForResult(create, 8013);
            } catch (Exception e) {
                exportPicker = false;
                state.setText("未能打开文件保存窗口");
            }
        }

        /**
         * When the current user is not the buyer, the record is removed from the shop's list
         * (manage 1). The removal goes through the journaled write().
         */
        private void deleteOrderRecord() {
            if (!current() || busy || order == null) return;
            boolean sellerRecord = !owner.stamp.uid.equals(order.optString("buyer_id"));
            dialogBuilder().setTitle("删除订单记录")
                .setMessage("仅从您的订单列表移除，付款、发货和售后记录仍然有效。确认删除？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> write(
                "order_delete", MallClient.object(
                    "id", order.optString("id"),
                    "manage", sellerRecord ? "1" : "0")))
                .show();
        }

        /**
         * Label of the selected tab; the first label shows all orders.
         */
        private String statusFilter = "全部";
        /**
         * Draws the export button (shop only) and the status tabs. A tab tap redraws the cached
         * preview and reloads page one, and skips the reload while a request is in flight.
         */
        private void orderFrame() {
            reset();
            boolean manage = getArguments().getBoolean("manage");
            if (manage) button(content, "导出店铺订单", false, this::chooseOrderExport);
            HorizontalScrollView tabs = new HorizontalScrollView(activity);
            tabs.setHorizontalScrollBarEnabled(false); LinearLayout tabRow = ui.row();
            for (String status : (manage ? new String[]{"全部", "待付款", "待发货", "已发货", "已完成", "售后", "已取消", "已退款"}
                    : new String[]{"全部", "待付款", "待发货", "待收货", "已完成", "售后", "已取消"})) {
                boolean selected = status.equals(statusFilter);
                TextView tab = ui.text(status, 14, selected ? Ui.ACCENT : Ui.MUTED, selected);
                tab.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8)); tab.setGravity(Gravity.CENTER); tab.setMinHeight(ui.d(40)); ui.touch(tab, selected ? Ui.ACCENT_SOFT : Ui.SURFACE, 12);
                tab.setOnClickListener(view -> {
                    if (!current()) return;
                    statusFilter = status;
                    previewOrders();
                    if (!busy) orders("0", false);
                });
                LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(-2, -2); box.rightMargin = ui.d(8); tabRow.addView(tab, box);
            }
            tabs.addView(tabRow); ui.add(content, tabs, 48); ui.gap(content, 8);
        }

        /**
         * Filters on the device: the after-sale tab shows items that have an after_sale object,
         * the first tab shows all items, and the others match labelStatus. Filtering is per page,
         * so a page can show nothing while has_more still offers the next one. The empty notice
         * appears only for a first page.
         */
        private void drawOrders(JSONObject result, boolean append) throws Exception {
            boolean manage = getArguments().getBoolean("manage");
            if (!append) orderFrame();
            JSONArray items = result.getJSONArray("items"); int shown = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                boolean visible = statusFilter.equals("售后") ? item.optJSONObject("after_sale") != null :
                        statusFilter.equals("全部") || statusFilter.equals(labelStatus(item.optString("status")));
                if (!visible) continue; shown++; LinearLayout order = card();
                text(order, labelStatus(item.getString("status")), 14, Ui.ACCENT, true);
                String expire = expireTip(item); if (!expire.isEmpty()) text(order, expire, 12, Ui.MUTED, false);
                JSONObject mallSale = item.optJSONObject("after_sale");
                if (mallSale != null) text(order, "售后 · " + mallSale.optString("status_label"), 13, Ui.ACCENT, false);
                JSONObject product = item.getJSONObject("snapshot"); photo(order, product, 140, false);
                text(order, product.optString("title") + " ×" + item.optInt("quantity"), 17, Ui.INK, true);
                text(order, "现金 " + money(item.optString("cash")) +
                        (item.optString("card_code").isEmpty() ? "" : " + " + num(item.optString("card_quantity")) + "张" + name(item.optString("card_code"))), 15, Ui.INK, true);
                // Paid orders in shop mode get a primary button that leads to shipping.
                button(order, manage && item.optString("status").equals("paid") ? "查看订单 / 发货" : "查看订单",
                        manage && item.optString("status").equals("paid"), () -> open("mall-order", arg("id", item.optString("id"))));
            }
            if (shown == 0 && !append) text(card(), "当前没有此状态的订单", 15, Ui.MUTED, false);
            // next_before is the cursor for the following page, which is appended below this one.
            if (result.optBoolean("has_more")) moreButton("加载更多订单", () -> orders(result.optString("next_before"), true));
        }

        /**
         * Adds a load-more button to the content that removes itself when tapped.
         */
        private void moreButton(String label, Runnable action) {
            // One-element array so the click handler can reach its own button. The button removes
            // itself before running the action, so each tap loads one page.
            Button[] more = new Button[1];
            more[0] = ui.button(label, false, () -> {
                if (!current() || busy) return;
                if (more[0].getParent() instanceof ViewGroup) ((ViewGroup) more[0].getParent()).removeView(more[0]);
                action.run();
            });
            ui.add(content, more[0], 48);
        }

        /**
         * Shop mode never uses cached data. For the buyer, a cached first page for this session is
         * drawn at once, and a cache that fails to draw falls back to an empty frame.
         */
        private void previewOrders() {
            if (getArguments().getBoolean("manage")) { orderFrame(); return; }
            JSONObject cached = activity.runtime().readPreviews.peek(owner, "mall.orders");
            try { if (cached != null) drawOrders(cached, false); else orderFrame(); }
            catch (Exception ignored) { orderFrame(); }
        }

        /**
         * The preview revision is read before the request and passed to remember() with the
         * result.
         */
        private void orders(String before, boolean append) {
            boolean manage = getArguments().getBoolean("manage");
            long generationAtRequest = activity.runtime().readPreviews.revision();
            call("orders", MallClient.object("manage", manage ? "1" : "0", "before", before), result -> {
                drawOrders(result, append);
                // Only the buyer's first page is kept as a preview.
                if (manage || append || !before.equals("0")) return;
                activity.runtime().readPreviews.remember(
                        owner, "mall.orders", result, generationAtRequest);
            });
        }

        /**
         * The order reply replaces order and redraws the detail page.
         */
        private void readOrder() { call("order", MallClient.object("id", id()), result -> { order = result.getJSONObject("order"); orderView(); }); }

        /**
         * Builds the order detail for buyer or seller, decided by comparing the captured uid with
         * buyer_id. A buyer of a pending order not under payment review can pay, check status, and
         * cancel only before payment has started. The seller of a paid order without an active
         * after-sale case gets carrier and tracking fields and a ship button. A buyer of a shipped
         * order without one can confirm receipt.
         */
        private void orderView() {
            reset(); button(content, "删除订单记录", false, this::deleteOrderRecord);
            JSONObject item = order; LinearLayout status = card(); text(status, labelStatus(item.optString("status")), 23, Ui.ACCENT, true);
            String expire = expireTip(item); if (!expire.isEmpty()) text(status, expire, 13, Ui.MUTED, false);
            breakdown(status, item); JSONObject product = item.optJSONObject("snapshot");
            if (product != null) { LinearLayout goods = card(); photo(goods, product, 180, false); text(goods, product.optString("title"), 18, Ui.INK, true);
                text(goods, product.optString("specification") + " ×" + item.optInt("quantity"), 14, Ui.MUTED, false); }
            LinearLayout explicitAddress = card(); JSONObject receiverInfo = item.optJSONObject("receiver");
            if (receiverInfo != null) { text(explicitAddress, receiverInfo.optString("name") + " · " + receiverInfo.optString("phone"), 16, Ui.INK, true); text(explicitAddress, receiverInfo.optString("address"), 14, Ui.MUTED, false); }
            LinearLayout details = card(); fact(details, "订单编号", item.optString("order_no")); fact(details, "下单时间", item.optString("created_at"));
            if (!item.optString("tracking").isEmpty()) { fact(details, "快递公司", item.optString("carrier")); fact(details, "运单编号", item.optString("tracking")); }
            boolean buyer = owner.stamp.uid.equals(item.optString("buyer_id")); String orderStatus = item.optString("status");
            JSONObject mallSale = item.optJSONObject("after_sale");
            boolean textAfterSale = mallSale != null && mallSale.optBoolean("active");
            if (mallSale != null) text(status, "售后 · " + mallSale.optString("status_label"), 14, Ui.ACCENT, true);
            if (item.optBoolean("payment_review")) text(status,
                    "收款已核验，订单待核对，请勿重复付款。", 14, Ui.ACCENT, true);
            if (buyer && orderStatus.equals("pending") && !item.optBoolean("payment_review")) {
                button(footer, paymentLabel(item), true, this::pay);
                button(footer, "查询付款状态", false, this::paymentStatus);
                if (!item.optBoolean("payment_started")) button(content, "取消待付款订单", false,
                        () -> confirmAction("cancel", "取消后将释放本订单卡片与库存？"));
                else text(content, "卡片已锁定，付款核验后扣除。若支付未完成，请查询原订单或联系店主处理。",
                        12, Ui.MUTED, false);
            }
            if (!buyer && orderStatus.equals("paid") && !textAfterSale) { LinearLayout delivery = card(); field(delivery, "carrier", "快递公司", "", false);
                field(delivery, "tracking", "运单号码", "", false); button(footer, "确认发货", true, () -> confirmAction("ship", "请核对收货信息、快递公司与运单号后确认发货。")); }
            if (buyer && orderStatus.equals("shipped") && !textAfterSale) button(footer, "确认收货", true, () -> confirmAction("complete", "确认已收到这份商品？"));
            // The after-sale entry needs after_sale_ready, plus either an existing case or a paid,
            // shipped or completed order.
            if (item.optBoolean("after_sale_ready") && (mallSale != null || orderStatus.equals("paid")
                    || orderStatus.equals("shipped") || orderStatus.equals("completed")))
                button(content, mallSale == null ? (buyer ? "申请售后" : "订单售后")
                        : "查看售后 · " + mallSale.optString("status_label"), false,
                        () -> open("mall-after-sale", arg("id", item.optString("id"))));
            // The buyer's contact button is labelled with the shop name from the snapshot, and the
            // seller's with the receiver name.
            orderContact(item, buyer, buyer ? product : receiverInfo);
            if (orderStatus.equals("paid") || orderStatus.equals("shipped") || orderStatus.equals("completed")) text(content,
                    "已使用" + (item.optString("card_code").isEmpty() ? "现金付款" : num(item.optString("card_quantity")) + "张" +
                            name(item.optString("card_code")) + "抵" + money(item.optString("deduction")) + "，现金付款" + money(item.optString("cash"))), 14, Ui.MUTED, false);
        }

        /**
         * Shipping needs both carrier and tracking from the fields drawn in orderView. Every mode
         * goes through the journaled write() after a confirm dialog.
         */
        private void confirmAction(String mode, String summary) {
            JSONObject body = MallClient.object("id", order.optString("id"), "mode", mode);
            if (mode.equals("ship")) { if (value("carrier").isEmpty() || value("tracking").isEmpty()) { state.setText("请填写快递公司和真实运单号"); return; }
                try { body.put("carrier", value("carrier")).put("tracking", value("tracking")); } catch (Exception ignored) {} }
            dialogBuilder().setTitle("核对订单").setMessage(summary).setNegativeButton("返回", null).setPositiveButton("确认", (dialog, which) -> write("order_action", body)).show();
        }

        /**
         * A missing or non-positive target id hides the contact button.
         */
        private void orderContact(JSONObject item, boolean buyer, JSONObject addressInfo) {
            long target = item.optLong(buyer ? "owner_id" : "buyer_id", 0);
            if (target <= 0) return;
            String fallback = buyer ? "店主" : "买家";
            String label = addressInfo != null ? addressInfo.optString(buyer ? "shop_name" : "name", fallback) : fallback;
            button(content, buyer ? "联系店主 / 售后" : "联系买家", false,
                    () -> activity.openChat("private", target, label));
        }

        /**
         * A missing method falls back to the default method value; unknown methods get a generic
         * online payment label.
         */
        private String paymentLabel(JSONObject item) {
            String method = item.optString("cash_payment_method", "wechat");
            return "alipay_h5".equals(method) ? "支付宝 H5" : "wechat".equals(method) ? "微信支付" : "在线支付";
        }

        /**
         * Asks the server to open checkout for the order; the reply replaces order before the
         * payment page is drawn.
         */
        private void pay() {
            call("checkout", MallClient.object("id", order.optString("id")), result -> {
                order = result.getJSONObject("order");
                // Show the payment page only while the server still reports the
                // order as pending and not under payment review.
                if (order.optBoolean("payment_review")
                        || !"pending".equals(order.optString("status"))) { orderView(); return; }
                reset(); LinearLayout pay = card();
                String methodLabel = paymentLabel(order); text(pay, methodLabel, 22, Ui.INK, true);
                breakdown(pay, order); String paymentUrl = order.optString("payment_url");
                if (!paymentUrl.isEmpty()) button(footer, "打开" + methodLabel, true, () -> external(paymentUrl));
                // The QR option appears only for the default method and only when a payment URL
                // was returned.
                boolean wechatCode = "wechat".equals(order.optString("cash_payment_method", "wechat"));
                if (wechatCode && !paymentUrl.isEmpty()) button(pay, "使用微信扫一扫付款", false, () -> qrPayment(paymentUrl));
                button(footer, "我已付款，查询结果", false, this::paymentStatus);
                text(content, wechatCode
                        ? "打开手机收银台，或选择扫一扫付款。支付结果以服务器核验为准，请勿重复付款。"
                        : "打开收银台完成付款。支付结果以服务器核验为准，请勿重复付款。",
                        13, Ui.MUTED, false);
            });
        }

        /**
         * Kept for saveQr() and the 8012 save result; cleared when the view is destroyed.
         */
        private Bitmap paymentQr;

        /**
         * Draws the payment QR page. An empty source only offers a way back to the order.
         */
        private void qrPayment(String source) {
            reset();
            LinearLayout card = card();
            text(card, "微信扫一扫付款", 22, Ui.INK, true);
            breakdown(card, order);
            if (source.isEmpty()) {
                text(card, "该通道暂未返回手机收银台入口，请重新读取原订单后重试。", 14, Ui.MUTED, false);
                button(footer, "返回订单", false, this::readOrder);
                return;
            }
            try {
                // Only a plain HTTPS payment URL is turned into a QR code.
                Uri uri = Uri.parse(source);
                // Only an https URL with a host, no user info, no fragment, and the default port
                // or 443 is encoded; anything else shows the unavailable message.
                if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null || uri.getFragment() != null
                        || (uri.getPort() != -1 && uri.getPort() != 443)) {
                    throw new Exception();
                }
                QrCode code = QrCode.encodeText(source, QrCode.Ecc.MEDIUM);
                // Leaves a quiet zone of 4 modules on each side and fits about 720 pixels. For
                // example, size 33 gives scale 720 / 41 = 17 and a 697-pixel bitmap.
                int scale = Math.max(1, 720 / (code.size + 8));
                int side = (code.size + 8) * scale;
                paymentQr = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(paymentQr);
                canvas.drawColor(0xFFFFFFFF);
                Paint ink = new Paint(); ink.setColor(0xFF000000);
                for (int y = 0; y < code.size; y++) for (int x = 0; x < code.size; x++) {
                    // Each dark module is drawn as a scale-sized square, shifted 4 modules in for
                    // the quiet zone.
                    if (code.getModule(x, y)) canvas.drawRect((x + 4) * scale, (y + 4) * scale,
                            (x + 5) * scale, (y + 5) * scale, ink);
                }
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap(paymentQr); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qr.setContentDescription("本订单收银台二维码");
                qr.setBackgroundColor(0xFFFFFFFF);
                ui.add(card, qr, 280);
                text(card, "请使用微信扫一扫；同一部手机可保存到相册后，从扫一扫中选择。扫码后由通道核对原订单并打开支付。", 14, Ui.MUTED, false);
                button(footer, "保存付款二维码到相册", true, this::saveQr);
            } catch (Exception e) {
                state.setText("收银台入口暂不可用，请重新读取原订单");
            }
            // These two buttons are added even when the QR could not be drawn.
            button(footer, "我已付款，查询结果", false, this::paymentStatus);
            button(footer, "返回订单", false, this::readOrder);
        }

        /**
         * Set when the external cashier opens, so onResume checks the payment status once the user
         * comes back.
         */
        private boolean returning;
        private void external(String url) {
            try {
                // Only https URLs with a host and no user info are opened.
                Uri uri = Uri.parse(url); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new Exception();
                returning = true; startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) { state.setText("暂时无法打开收银台，请返回原订单后重试"); }
        }

        /**
         * Redraws the order from the server's view. A still-pending order gets a warning against
         * paying twice.
         */
        private void paymentStatus() { call("payment_status", MallClient.object("id", order.optString("id")), result -> {
            order = result.getJSONObject("order"); orderView(); if (order.optString("status").equals("pending")) state.setText("暂未核验到付款，请勿重复支付"); }); }

        /**
         * On Android 10 and later, the PNG is written straight into the shared Pictures
         * collection. The row is flagged IS_PENDING until the bytes are written, and deleted again
         * if any step fails.
         */
        private void saveQr() {
            if (paymentQr == null) { state.setText("请等待二维码载入"); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri target = null;
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "流明商城付款二维码_" + order.optString("order_no") + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lumen");
                    // The row stays flagged until compression finishes, then the flag is cleared
                    // below.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    target = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (target == null) throw new IOException();
                    try (OutputStream stream = activity.getContentResolver().openOutputStream(target)) {
                        if (stream == null || !paymentQr.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException();
                    }
                    ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    activity.getContentResolver().update(target, done, null, null);
                    state.setText("已保存到相册，请在微信扫一扫中从相册选择");
                } catch (Exception e) {
                    if (target != null) try { activity.getContentResolver().delete(target, null, null); } catch (Exception ignored) {}
                    state.setText("未能保存二维码，请重试");
                }
                return;
            }
            // Before Android 10 the user picks where to save the PNG.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "流明商城付款二维码.png"), 8012);
        }

        /**
         * Storefront filters. Both empty means the unfiltered storefront, where the banner shows
         * and the first page is cached.
         */
        private String keyword = "", category = "";
        private JSONObject bannerConfig;
        private boolean productSaveConfirmed;

        /**
         * Step header for the editor; selected is 0, 1 or 2.
         */
        private void steps(int selected) {
            String[] values = {"1 商品资料", "2 定价抵扣", "3 发布预览"}; LinearLayout row = ui.row();
            for (int i = 0; i < values.length; i++) { TextView value = ui.text(values[i], 13, i == selected ? Ui.ACCENT : Ui.MUTED, i == selected);
                value.setGravity(Gravity.CENTER); row.addView(value, new LinearLayout.LayoutParams(0, ui.d(44), 1)); }
            ui.add(content, row, 44);
        }

        /**
         * Step one of the editor. An existing product (id argument present) also gets commission
         * settings and listing controls. Each navigation first captures the fields into editor and
         * the draft, so they survive the next page or the image picker.
         */
        private void edit() {
            reset(); if (!manage()) { text(card(), "当前账号未开通商城管理", 16, Ui.MUTED, false); return; } steps(0);
            if (!id().isEmpty()) {
                button(content, "设置带货佣金", false, () -> { captureEditor(); open("mall-affiliate-settings", arg("id", id())); });
                addListingControls(content);
            }
            images = editor.optJSONArray("images"); if (images == null) images = new JSONArray();
            LinearLayout upload = card(); text(upload, "商品图片", 18, Ui.INK, true);
            photo(upload, MallClient.object("title", editor.optString("title"), "images", images), 180, true);
            text(upload, "已选" + images.length() + "张，第一张为封面", 13, Ui.MUTED, false);
            // Fields are captured before the picker opens, because the upload result redraws the
            // page from editor.
            button(upload, "上传商品图片", false, () -> { captureEditor(); if (!MediaPicker.open(this, "image/*", 8011)) state.setText("无法打开相册，请稍后重试"); });
            if (images.length() > 0) button(upload, "管理图片 / 设置封面", false, this::imageMenu);
            field(upload, "title", "商品名称", editor.optString("title"), false);
            field(upload, "category", "商品分类", editor.optString("category", "护肤用品"), false);
            field(upload, "specification", "商品规格", editor.optString("specification"), false);
            field(upload, "stock", "真实可售库存", editor.optString("stock", "0"), true);
            field(upload, "description", "商品介绍", editor.optString("description"), false);
            button(footer, "下一步：定价与卡抵扣", true, () -> { if (captureEditor()) open("mall-pricing", editorArgs()); });
            // The draft is saved only on this device; nothing reaches the server.
            button(content, "保存本机草稿", false, () -> { if (captureEditor()) {
                try { draft.save(editor); state.setText("草稿已保存在本机，未上架"); } catch (Exception e) { state.setText("草稿未能保存"); } } });
        }

        /**
         * Copies only the fields present on the current page, so pricing fields are not
         * overwritten from the first step. images is always written. The draft is saved each time,
         * and a save failure returns false so navigation stops.
         */
        private boolean captureEditor() {
            try {
                for (String key : new String[]{"title", "category", "specification", "stock", "description"}) if (inputs.containsKey(key)) editor.put(key, value(key));
                editor.put("images", images); draft.save(editor); return true;
            } catch (Exception e) { state.setText("资料未能保存"); return false; }
        }

        /**
         * Set cover puts the chosen image first, followed by the others in order; delete keeps the
         * others. For example, with images [a, b, c], making c the cover gives [c, a, b], and
         * deleting b gives [a, c].
         */
        private void imageMenu() {
            int count = images.length(); String[] labels = new String[count];
            for (int i = 0; i < count; i++) labels[i] = "图片" + (i + 1) + (i == 0 ? "（封面）" : "");
            dialogBuilder().setTitle("选择图片").setItems(labels, (dialog, which) -> dialogBuilder().setTitle(labels[which]).setItems(
                    new String[]{"设为封面", "删除图片"}, (ignored, choice) -> { captureEditor();
                        JSONArray next = new JSONArray(); if (choice == 0) next.put(images.optString(which));
                        for (int i = 0; i < images.length(); i++) if (i != which) next.put(images.optString(i));
                        images = next; try { editor.put("images", images); } catch (Exception e) {} edit(); }).show()).show();
        }

        /**
         * Step two: price, shipping, commission and the per-card deduction rules. Listing controls
         * appear once the product has an id.
         */
        private void pricing() {
            reset(); steps(1);
            if (!editor.optString("id").isEmpty()) addListingControls(content);
            LinearLayout price = card(); LinearLayout priceRow = ui.row();
            LinearLayout salePrice = ui.col();
            LinearLayout shippingFee = ui.col();
            salePrice.setPadding(0, 0, ui.d(8), 0); shippingFee.setPadding(ui.d(8), 0, 0, 0);
            priceRow.addView(salePrice, new LinearLayout.LayoutParams(0, -2, 1)); priceRow.addView(shippingFee, new LinearLayout.LayoutParams(0, -2, 1));
            field(salePrice, "price", "商品售价（元）", editor.optString("price"), true);
            field(shippingFee, "shipping", "运费（元，0包邮）", editor.optString("shipping", "0"), true);
            ui.add(price, priceRow, -2);
            field(price, "commission", "每件带货佣金（元）", editor.optString("commission", "0"), true);
            text(price, "例如售价 100 元，每件佣金填 10 元。佣金以商品实付现金为上限。", 13, Ui.MUTED, false);
            text(price, "可用抵扣卡", 18, Ui.INK, true);
            text(price, "不勾选为纯现金；抵扣上限等于售价即支持商品全额抵扣，运费单独现金支付。", 13, Ui.MUTED, false);
            JSONObject values = editor.optJSONObject("rules"); String[] codes = {"UA", "UB", "TOKEN", "HONG"};
            for (String code : codes) {
                LinearLayout card = card(); CheckBox enabled = new CheckBox(activity); enabled.setText(name(code));
                enabled.setTextSize(17); enabled.setTextColor(Ui.INK); enabled.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
                enabled.setChecked(values != null && values.has(code)); ui.add(card, enabled, 48); rules.put(code, enabled);
                JSONObject rule = values == null ? null : values.optJSONObject(code); LinearLayout numbers = ui.row();
                LinearLayout rateColumn = ui.col();
                LinearLayout maxColumn = ui.col();
                rateColumn.setPadding(0, 0, ui.d(8), 0); maxColumn.setPadding(ui.d(8), 0, 0, 0);
                numbers.addView(rateColumn, new LinearLayout.LayoutParams(0, -2, 1)); numbers.addView(maxColumn, new LinearLayout.LayoutParams(0, -2, 1));
                // A newly ticked card starts at rate 1 and maximum 0, which must be raised before
                // the preview accepts it.
                field(rateColumn, code + "_rate", "每1张抵多少元", rule == null ? "1" : rule.optString("rate"), true);
                field(maxColumn, code + "_max", "每件最高抵扣（元）", rule == null ? "0" : rule.optString("max"), true);
                ui.add(card, numbers, -2); numbers.setVisibility(enabled.isChecked() ? View.VISIBLE : View.GONE);
                enabled.setOnCheckedChangeListener((button, checked) -> numbers.setVisibility(checked ? View.VISIBLE : View.GONE));
            }
            // Validates everything before editor changes. Price and shipping must parse.
            // Commission must be 0 or up to ten digits with at most two decimals, and no more than
            // the price: "10.5" passes, while "010" and "1.234" fail. Each ticked card needs a
            // positive rate and maximum, at most two decimals each, and a maximum no higher than
            // the price.
            button(footer, "预览商品与付款方式", true, () -> {
                try {
                    String saleText = value("price");
                    String shippingText = value("shipping");
                    BigDecimal sale = new BigDecimal(saleText);
                    // Parsed only to reject an invalid shipping amount.
                    new BigDecimal(shippingText);
                    String commissionText = value("commission");
                    if (commissionText.isEmpty()) commissionText = "0";
                    if (!commissionText.matches("(0|[1-9][0-9]{0,9})(\\.[0-9]{1,2})?")
                            || new BigDecimal(commissionText).compareTo(sale) > 0) {
                        state.setText("每件佣金须为 0 到商品售价之间的金额，最多两位小数");
                        return;
                    }
                    JSONObject nextRules = new JSONObject();
                    for (String code : rules.keySet()) if (rules.get(code).isChecked()) {
                        BigDecimal rate = new BigDecimal(value(code + "_rate"));
                        BigDecimal max = new BigDecimal(value(code + "_max"));
                        if (rate.signum() <= 0 || max.signum() <= 0
                                || max.compareTo(new BigDecimal(saleText)) > 0
                                || rate.scale() > 2 || max.scale() > 2) throw new Exception();
                        nextRules.put(code, MallClient.object("rate", rate.toPlainString(), "max", max.toPlainString()));
                    }
                    // Valid values also go into this page's product argument, so a rebuilt pricing
                    // page starts from them.
                    editor.put("price", saleText).put("shipping", shippingText).put("commission", commissionText)
                        .put("rules", nextRules);
                    draft.save(editor); getArguments().putString("product", editor.toString()); open("mall-preview", editorArgs());
                } catch (Exception e) { state.setText("请核对售价、运费、抵扣比率与上限，均最多两位小数"); }
            });
        }

        private boolean livePublish() { return getArguments().getBoolean("live_publish"); }

        /**
         * In live publishing, the room, epoch and group arguments and the live flag are forwarded
         * to the next step.
         */
        private Bundle editorArgs() {
            Bundle args = arg("product", editor.toString());
            if (livePublish()) {
                for (String key : new String[]{"room", "epoch", "group"}) {
                    args.putString(key, getArguments().getString(key));
                }
                args.putBoolean("live_publish", true);
            }
            return args;
        }

        /**
         * Step three: shows the product as buyers would see it, with the shop name fixed. The
         * payment summary is worked out for one item using one rule: price 100, shipping 0, max 30
         * and rate 4 give 30 / 4 = 7.50 cards, whose value MallAmounts.cash subtracts.
         */
        private void preview() {
            reset(); steps(2);
            try {
                JSONObject product = new JSONObject(editor.toString()); product.put("shop_name", "我的店铺");
                JSONObject rules = product.optJSONObject("rules"); String payment = "现金 " + money(product.getString("price"));
                if (rules != null && rules.length() > 0) {
                    // Uses whichever key the rules object yields first.
                    String code = rules.keys().next(); JSONObject rule = rules.getJSONObject(code);
                    // Preview the largest card count the first rule allows for one item.
                    String previewCards = new BigDecimal(rule.getString("max")).divide(
                            new BigDecimal(rule.getString("rate")), 2, RoundingMode.DOWN).toPlainString();
                    payment = "现金 " + money(MallAmounts.cash(
                            product.getString("price"), 1, product.getString("shipping"),
                            previewCards, rule.getString("rate")))
                            + " + " + num(previewCards) + "张" + name(code);
                }
                product.put("payment_summary", payment); productInfo(product);
                LinearLayout commission = card();
                fact(commission, "每件带货佣金", money(product.optString("commission", "0")));
                text(commission, livePublish() ? "直播间上架" : "直接上架开售", 17, Ui.INK, true);
                button(commission, "保存为草稿", false, () -> publish("draft"));
                addListingControls(commission);
                button(footer, livePublish() ? "上架并挂车" : "立即上架开售", true, () -> publish("active"));
            } catch (Exception e) { state.setText("商品资料不完整，请返回修改"); }
        }

        /**
         * Nothing is shown for a product without an id. Otherwise it shows withdraw for an active
         * listing or relist for an inactive one, then a share link carrying the product id and the
         * user's uid as ref, then delete.
         */
        private void addListingControls(LinearLayout parent) {
            String productId = editor == null ? "" : editor.optString("id");
            if (productId.isEmpty()) return;
            if (canWithdrawListing()) {
                button(parent, withdrawLabel(), false, this::withdrawListing);
            }
            else if ("inactive".equals(editor.optString("status"))) {
                button(parent, "重新上架开售", false, () -> publish("active"));
            }
            button(parent, "复制微信免安装推广链接", false, () -> copyShareLink(
                    "https://shop.example/go/?p=" + productId + "&ref="
                            + owner.stamp.uid, "已复制商品推广链接，可直接发微信/朋友圈"));
            button(parent, "删除商品 / 删除链接", false, this::deleteListing);
        }

        /**
         * Does nothing when no clipboard service is returned.
         */
        private void copyShareLink(String url, String message) {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("LumenLink", url));
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The revision is sent with the id; the delete goes through the journaled write() after
         * confirmation.
         */
        private void deleteListing() {
            String productId = editor == null ? "" : editor.optString("id");
            if (productId.isEmpty()) return;
            JSONObject body = MallClient.object(
                    "id", productId, "revision", editor.optString("revision"));
            dialogBuilder().setTitle("删除商品链接")
                    .setMessage("删除后该商品将立即从店铺与商城彻底移除，" +
                            "已生成的历史订单与售后记录仍正常保留。确认删除？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认删除", (dialog, which) -> write(
                            "product_delete", body)).show();
        }

        private boolean canWithdrawListing() {
            return !editor.optString("id").isEmpty()
                    && "active".equals(editor.optString("status"));
        }

        private String withdrawLabel() {
            return "下架商品";
        }

        /**
         * The body holds only id, revision and status, wrapped as a JSON string under product in a
         * save action.
         */
        private void withdrawListing() {
            if (!canWithdrawListing()) return;
            String label = withdrawLabel();
            JSONObject request = MallClient.object(
                    "id", editor.optString("id"),
                    "revision", editor.optString("revision"),
                    // Only the status is sent; prices are not resubmitted.
                    "status", "inactive");
            dialogBuilder().setTitle(label)
                    .setMessage("确认后商品将不再对买家展示，已生成的订单可继续处理。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(label, (dialog, which) -> write(
                            "save", MallClient.object("product", request.toString())))
                    .show();
        }

        /**
         * Needs at least one image, a title and a specification. Listing also needs stock above
         * zero, and a stock that is not an integer shows the same missing-fields prompt. The
         * product is sent as a JSON string with the new status; live pinning adds the room
         * context. Everything goes through the journaled write().
         */
        private void publish(String status) {
            try {
                // && binds tighter than ||, so this fails when both image lists are empty, or the
                // title is empty, or the specification is empty.
                if (images.length() == 0 && editor.optJSONArray("images").length() == 0
                        || editor.optString("title").isEmpty() || editor.optString("specification").isEmpty()) throw new Exception();
                boolean listing = "active".equals(status);
                boolean pinLive = listing && livePublish();
                if (listing && Integer.parseInt(editor.optString("stock")) <= 0) {
                    state.setText("请先填写真实可售库存再上架"); return;
                }
                JSONObject product = MallClient.object("product", new JSONObject(editor.toString()).put("status", status).toString());
                if (pinLive) {
                    // Pass the live room context so the listed product can be pinned there.
                    product.put("live_publish", "1");
                    for (String key : new String[]{"room", "epoch", "group"}) {
                        product.put(key, getArguments().getString(key, ""));
                    }
                }
                String label = pinLive ? "上架并挂车"
                        : listing ? "立即上架开售" : "保存商品";
                String summary = pinLive
                        ? "确认后商品会立即出现在本场小黄车和店铺。"
                        : listing
                        ? "请核对售价、卡种、抵扣上限及运费。确认后商品将立即上架开售，无需审核。"
                        : "请确认售价、卡种、抵扣上限及运费已核对。";
                dialogBuilder().setTitle(label).setMessage(summary)
                        .setNegativeButton("返回修改", null)
                        .setPositiveButton("确认", (dialog, which) -> write("save", product)).show();
            } catch (Exception e) { state.setText("请补全商品图片、名称、规格和库存"); }
        }

        /**
         * If a request is in flight, the reload is only queued: catalogQueued is set and
         * catalogSerial bumped, so a pending catalog reply restarts instead of drawing. Otherwise
         * keyword and category are captured for the request. Manage mode without rights shows a
         * notice instead of sending a request.
         */
        private void catalog(int offset, boolean append) {
            if (!current()) return;
            if (busy) { catalogQueued = true; catalogSerial++; return; }
            int serial = ++catalogSerial;
            catalogQueued = false;
            String requestKeyword = keyword, requestCategory = category;
            boolean requestManage = page().equals("mall-manage");
            if (requestManage && !manage()) {
                reset(); text(card(), "当前账号未开通商品管理", 16, Ui.MUTED, false); return;
            }
            long generationAtRequest = activity.runtime().readPreviews.revision();
            call("catalog", MallClient.object("manage", requestManage ? "1" : "0", "keyword",
                    keyword, "category", category, "offset", offset), result ->
            {
                // A newer catalog() call or a queued reload means this reply's filters may be
                // stale, so page one is fetched again.
                if (serial != catalogSerial || catalogQueued) {
                    catalogQueued = false; catalog(0, false); return;
                }
                drawCatalog(result, append, requestManage);
                // Only the unfiltered first storefront page is cached, under the revision read
                // before the request.
                if (!requestManage && !append && offset == 0
                        && requestKeyword.isEmpty() && requestCategory.isEmpty()) {
                    activity.runtime().readPreviews.remember(
                            owner, "mall.catalog", result, generationAtRequest);
                }
            });
        }

        /**
         * Lays products out two per row. When the count is odd, the last row gets an empty spacer
         * so its tile keeps half width: five products give rows of 2, 2 and 1 plus spacer. An
         * append adds rows below the earlier page without redrawing the frame.
         */
        private void drawCatalog(JSONObject result, boolean append, boolean manageMode) throws Exception {
            JSONArray products = result.getJSONArray("items");
            // The banner is read before catalogFrame(), which draws it on the unfiltered
            // storefront.
            bannerConfig = result.optJSONObject("banner");
            if (!append) catalogFrame(manageMode, products);
            if (products.length() == 0 && !append) text(card(), "暂时没有符合条件的商品", 15, Ui.MUTED, false);
            LinearLayout rowLayout = null;
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                int column = i % 2;
                if (column == 0) {
                    rowLayout = ui.row();
                    rowLayout.setGravity(Gravity.TOP); ui.add(content, rowLayout, -2); ui.gap(content, 12);
                }
                LinearLayout value = MallCatalogDesign.tile(
                        activity, ui, product, manageMode,
                        () -> open(manageMode ? "mall-edit" : "mall-product", arg("id", product.optString("id"))));
                LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(0, -2, 1);
                if (column == 1) tile.leftMargin = ui.d(10);
                rowLayout.addView(value, tile);
                if (i == products.length() - 1 && column == 0) {
                    LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 1, 1);
                    spacer.leftMargin = ui.d(10); rowLayout.addView(new View(activity), spacer);
                }
            }
            if (result.optBoolean("has_more")) {
                // next_offset from the reply becomes the offset of the appended page.
                int next = result.getInt("next_offset");
                moreButton("加载更多商品", () -> catalog(next, true));
            }
        }

        /**
         * Request codes: 8013 is the export file, 8011 the picked product image, and 8012 the QR
         * save on Android before 10. exportPicker is cleared for any 8013 result, including a
         * cancel, before the early return.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 8013) exportPicker = false;
            if (!current() || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
            if (requestCode == 8013) {
                exportPicker = false;
                if (orderExporter != null) orderExporter.close();
                // Any earlier exporter is closed first. The new one gets a page fetcher that calls
                // orders_export with a before cursor, the current() gate, and a status sink that
                // writes only while the page is current.
                orderExporter = new MallOrderExporter(activity,
                        (before, receive) -> api.call("orders_export", MallClient.object("before", before),
                                (result, message, code, network) -> receive.done(result, message)),
                        this::current, value -> { if (current()) state.setText(value); });
                orderExporter.start(data.getData());
            } else if (requestCode == 8011) {
                // At most 9 images; the check happens after picking, so the tenth pick is refused.
                if (images.length() >= 9) { state.setText("最多9张商品图片"); return; }
                // The upload uses the same busy flag and generation check as call(), so a session
                // change or teardown drops its reply.
                busy = true; int serial = ++generation; state.setText("正在上传并优化图片…");
                api.upload(activity, data.getData(), (result, message, code, network) -> {
                    if (!current() || serial != generation) return; busy = false;
                    if (result == null) { state.setText(message); return; }
                    // The uploaded URL is appended, and the draft saved, before the editor is
                    // redrawn.
                    images.put(result.optString("url")); try { editor.put("images", images); draft.save(editor); } catch (Exception ignored) {}
                    edit();
                });
            } else if (requestCode == 8012 && paymentQr != null) {
                try (OutputStream stream = activity.getContentResolver().openOutputStream(data.getData())) {
                    paymentQr.compress(Bitmap.CompressFormat.PNG, 100, stream); state.setText("支付二维码已保存");
                } catch (Exception e) { state.setText("未能保存二维码，请重试"); }
            }
        }

        /**
         * Set on pause for the storefront and product pages, so they reload with fresh data on
         * resume.
         */
        private boolean refreshMarketOnResume;

        @Override public void onPause() {
            refreshMarketOnResume = page().equals("mall") || page().equals("mall-product");
            super.onPause();
        }

        /**
         * Coming back from the external cashier starts a payment status check. The storefront and
         * product pages reload after a pause unless a write is pending.
         */
        @Override public void onResume() {
            super.onResume();
            if (!current()) return;
            if (returning) { returning = false; paymentStatus(); }
            if (refreshMarketOnResume && !hasPendingWrite()) {
                refreshMarketOnResume = false;
                if (page().equals("mall")) refreshPublicCatalog();
                else {
                    // A fresh read must supersede any older cancelled request.
                    generation++; busy = false;
                    reset(); detail();
                }
            }
        }

        /**
         * Session listener. When the captured session is no longer current, the page becomes
         * invalid. It stops the exporter, dialogs and client, clears its views and shows a relogin
         * message, and drops every cached object, so nothing from the old account stays on screen
         * or in memory.
         */
        @Override public void changed() {
            if (owner != null && !sessions.current(owner)) {
                invalid = true; generation++; busy = false;
                if (orderExporter != null) orderExporter.close();
                dismissOwnedDialogs();
                if (api != null) api.close();
                if (content != null) { content.removeAllViews(); footer.removeAllViews(); state.setText("登录已变化，请重新进入商城"); }
                inputs.clear(); pending = null; config = null; editor = null;
                product = null; quote = null; order = null; images = new JSONArray();
            }
        }

        /**
         * Tears down view-bound state: exporter, QR bitmap and dialogs. Editor fields are captured
         * into the draft unless a save was confirmed. generation is bumped so replies still in
         * flight are dropped, and nulling content makes current() false until a new view is built.
         */
        @Override public void onDestroyView() {
            if (orderExporter != null) orderExporter.close();
            exportPicker = false; paymentQr = null;
            dismissOwnedDialogs();
            // Keep unsaved edits as a local draft while the session is still current.
            if (current() && page().equals("mall-edit") && !productSaveConfirmed) captureEditor(); generation++; busy = false;
            refreshMarketOnResume = false; catalogQueued = false; bannerConfig = null;
            content = null; footer = null; checkoutSummary = null; checkoutTotals = null; super.onDestroyView();
        }

        /**
         * Removes the session listener and closes the client, which onCreate set up before its
         * validity checks.
         */
        @Override public void onDestroy() { if (sessions != null) sessions.removeListener(this); if (api != null) api.close(); super.onDestroy(); }
    }
}
