/*
 * Serves one fragment type for six commerce screens: mall home, nearby stores, product detail,
 * shop opening, product creation and checkout. create copies the caller's arguments and stamps
 * them with page_key, and Page.load branches on that key. Reads go through checks that drop any
 * response not scoped to the captured session owner. A write runs in a set order: prepare builds a
 * CommerceIntent, the confirm button claims it in the CommerceStore journal, dispatch posts it,
 * and resolve or the pending view settles it. An intent still unresolved at load replaces the page
 * with a receipt query, while session change, stop and view teardown drop late results or clear
 * entered data.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.commerce.CommerceImageClient;
import com.miretia.nativev3.commerce.CommerceIntent;
import com.miretia.nativev3.commerce.CommerceStore;
import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MediaPicker;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.PrivateImageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalMallPages {
    public static Fragment create(String key, Bundle scope) {
        // Any key outside these six returns null, so callers must treat null as "not a mall page"
        // rather than expect a default fragment.
        if (!Arrays.asList("original-mall", "original-mall-product", "original-nearby-stores",
                "original-store-open", "original-product-create", "original-checkout").contains(key)) {
            return null;
        }
        Fragment fragment = new Page();
        // Copying into a new Bundle leaves the caller's bundle without page_key; a null scope
        // yields arguments holding only page_key.
        Bundle bundle = scope == null ? new Bundle() : new Bundle(scope);
        bundle.putString("page_key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static final class Page extends DetailScreen implements SessionManager.Listener {
        /**
         * Request code passed to MediaPicker.open and matched again in onActivityResult.
         */
        private static final int PICK_IMAGE = 731;
        /**
         * Insertion order is kept so prepare serialises fields in the order form added them; the
         * map is rebuilt by every form call and emptied on session change and view teardown.
         */
        private final Map<String, EditText> inputs = new LinkedHashMap<>();
        /**
         * Opened in load, closed and replaced if load runs again, and closed in onDestroyView.
         */
        private CommerceStore journal;
        /**
         * A claimed but unresolved submission; while non-null, load and dispatch failures show the
         * receipt-query view instead of the page.
         */
        private CommerceIntent pending;
        private SessionManager.Capture owner;
        /**
         * The SessionManager this page is registered with, kept so the same instance can be
         * unregistered later.
         */
        private SessionManager observed;
        private CommerceImageClient imageClient;
        private android.app.AlertDialog confirm;
        private JSONObject selectedProduct;
        /**
         * imagePurpose carries the upload purpose across the picker round trip, because
         * onActivityResult only receives the request code.
         */
        private String licenseImage = "", imagePurpose = "";
        /**
         * Uploaded product image paths, without duplicates and capped at nine by imageControls and
         * imageDone.
         */
        private final List<String> productImages = new ArrayList<>();
        /**
         * Set while a commit or receipt query is in flight so a second tap cannot send another
         * request.
         */
        private boolean sending;

        @Override
        protected String title() {
            // A missing or unknown key, including "original-mall", falls through to the mall
            // title.
            switch (scope().getString("page_key", "")) {
                case "original-mall-product": return "商品详情";
                case "original-nearby-stores": return "附近商家";
                case "original-store-open": return "店铺开通";
                case "original-product-create": return "发布商品";
                case "original-checkout": return "确认订单";
                default: return "商城";
            }
        }

        /**
         * True only while the fragment is attached with an activity and the captured owner is
         * still the current session; every asynchronous callback checks this before touching the
         * view.
         */
        private boolean current() {
            return isAdded() && getActivity() != null && owner != null
                    && host().runtime().sessions.current(owner);
        }

        @Override
        protected void load() {
            // Dropping the earlier registration first stops repeated load calls from adding this
            // listener twice.
            if (observed != null) observed.removeListener(this);
            observed = host().runtime().sessions;
            observed.addListener(this);
            owner = host().runtime().sessions.capture();
            // The availability checks are passed as method references, not as values read now.
            imageClient = new CommerceImageClient(host().runtime().storageContext(),
                    host().runtime().sessions, host().runtime().api.socketClient(),
                    host().runtime().api::commerceReadsAvailable,
                    host().runtime().api::commerceUploadsAvailable);
            // Without a session the page stops here and never opens the journal.
            if (owner == null) { state.setText("请先登录"); return; }
            // Closing the previous store before opening a new one avoids holding two open journals
            // when load runs again.
            if (journal != null) { try { journal.close(); } catch (Exception ignored) { } journal = null; }
            try {
                journal = new CommerceStore(host().runtime().storageContext());
                // If the journal cannot be opened or read, load stops with a message, so no new
                // submission can start without knowing the state of the last one.
                pending = journal.pending(owner.stamp.uid, "commerce");
            } catch (Exception failure) {
                state.setText("上次提交记录暂不能安全读取，请保留应用资料");
                return;
            }
            // An unresolved intent takes precedence over whatever page_key asks for.
            if (pending != null) { pending(); return; }
            switch (scope().getString("page_key", "")) {
                case "original-mall-product": product(); break;
                case "original-nearby-stores": nearby(); break;
                case "original-store-open": {
                    // shop_type defaults to "store"; "personal" and "brand" only show existing
                    // payment records, and any other value shows a message and submits nothing.
                    String shopType = scope().getString("shop_type", "store");
                    if (shopType.equals("personal") || shopType.equals("brand")) paidShop(shopType);
                    else if (shopType.equals("store")) form("create_shop");
                    else state.setText("店铺类型需核对，当前没有提交。");
                    break;
                }
                case "original-product-create": form("create_product"); break;
                // Checkout reuses product(), which switches to the order form once the product
                // detail has been verified.
                case "original-checkout": product(); break;
                default: mall(); break;
            }
        }

        /**
         * The handler receives original_data only when owner_uid equals the captured uid,
         * read_only is Boolean true and asset_operation_performed is Boolean false; missing keys
         * or string values such as "true" fail these equals checks and raise a JSONException
         * instead.
         */
        private void readOriginal(String action, JSONObject fields, DataHandler handler) {
            read("api_commerce_v31.php", "commerce_read",
                    fields("original_action", action,
                            "fields_json", fields.toString()),
                    response -> {
                        if (!current() || !owner.stamp.uid.equals(response.opt("owner_uid"))
                                || !Boolean.TRUE.equals(response.opt("read_only"))
                                || !Boolean.FALSE.equals(response.opt("asset_operation_performed"))) {
                            throw new JSONException("Original commerce read scope");
                        }
                        handler.accept(response.getJSONObject("original_data"));
                    });
        }

        private void mall() {
            readOriginal("get_mall_home", new JSONObject(), data -> {
                clear();
                JSONArray products = data.getJSONArray("latest_products");
                // An empty list shows a message and adds no cards.
                if (products.length() == 0) { empty("暂时没有在售商品"); return; }
                for (int i = 0; i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    String id = item.optString("id");
                    // Ids must be positive decimals without a leading zero: "42" passes, while
                    // "0", "042" and "-1" throw.
                    if (!id.matches("[1-9][0-9]*")) throw new JSONException("Product id");
                    LinearLayout card = card();
                    // The card label falls back from name to title to a fixed word.
                    fact(card, item.optString("name", item.optString("title", "商品")),
                            AssetNames.quantity(item.optString("price"), item.optString("currency")));
                    fact(card, "商家", item.optString("shop_name"));
                    nav(card, "查看商品", null, "original-mall-product", args("product_id", id));
                }
            });
        }

        private void nearby() {
            try {
                // The limit is sent as the string "30", not a number.
                JSONObject fields = new JSONObject().put("limit", "30");
                readOriginal("nearby_stores", fields, data -> {
                    clear();
                    JSONArray stores = data.getJSONArray("stores");
                    // There is no return here, so the hint below still appears under the empty
                    // message.
                    if (stores.length() == 0) empty("暂时没有商家记录");
                    for (int i = 0; i < stores.length(); i++) {
                        JSONObject store = stores.getJSONObject(i);
                        LinearLayout card = card();
                        fact(card, "商家", store.optString("name"));
                        fact(card, "简介", store.optString("description"));
                    }
                    hint("显示平台已有商家。未取得真实距离时不排序或标注距离。");
                });
            } catch (JSONException ignored) { state.setText("读取参数无效"); }
        }

        private void product() {
            String id = scope().getString("product_id", "");
            // The same id pattern as the mall list applies; a missing product_id becomes "" and
            // fails it.
            if (!id.matches("[1-9][0-9]*")) { state.setText("请先选择商品"); return; }
            try {
                JSONObject fields = new JSONObject().put("product_id", id);
                readOriginal("get_product_detail", fields, data -> {
                    selectedProduct = data.getJSONObject("product");
                    // The server must echo the requested id, so a detail for a different product
                    // is rejected before any field is shown.
                    if (!id.equals(selectedProduct.optString("id"))) {
                        throw new JSONException("Product changed");
                    }
                    // The order form reads selectedProduct, so on checkout it can only be built
                    // after the detail has been verified here.
                    if (scope().getString("page_key", "").equals("original-checkout")) {
                        form("create_order");
                        return;
                    }
                    clear();
                    LinearLayout card = card();
                    fact(card, "商品", selectedProduct.optString("name"));
                    fact(card, "标价", AssetNames.quantity(
                            selectedProduct.optString("price"), selectedProduct.optString("currency")));
                    fact(card, "库存", selectedProduct.optString("stock"));
                    fact(card, "说明", selectedProduct.optString("description"));
                    String image = selectedProduct.optString("image", "");
                    if (!image.isEmpty()) {
                        // The preview button is added only when the product carries a non-empty
                        // image path.
                        ui.add(card, ui.button("查看商品图片", false, () -> preview(image)), 48);
                    }
                    // Both calls add their buttons from later callbacks, so those buttons can
                    // appear below "fill order" or never appear.
                    cashPurchase(card, id);
                    variants(card, id);
                    nav(card, "填写订单", null, "original-checkout", args("product_id", id));
                });
            } catch (JSONException ignored) { state.setText("商品资料无效"); }
        }

        private void cashPurchase(LinearLayout card, String productId) {
            // The snapshot of generation lets the callback drop results after onStop, a session
            // change or a new dispatch, and also when the card is detached or the quote failed.
            int token = generation;
            String key = scope().getString("live_checkout_key", "");
            PublicLiveRepository.shared(host()).merchantPayment("cash-quote", PublicLiveRepository.object(
                    "product_id", productId, "live_checkout_key", key),
                    (ok, goodWeb, data, blocked, error) -> {
                        if (!current() || token != generation || card.getParent() == null
                                || !ok || data == null) {
                            return;
                        }
                        Bundle args = args("product_id", productId);
                        args.putString("live_checkout_key", key);
                        nav(card, "现金购买", null, "merchant-cash-checkout", args);
                    });
        }

        private void variants(LinearLayout card, String productId) {
            int token = generation;
            PublicLiveRepository.shared(host()).merchantPayment("variant-options",
                    PublicLiveRepository.object("product_id", productId),
                    (ok, goodWeb, data, blocked, error) -> {
                        if (!current() || token != generation || card.getParent() == null
                                || !ok || data == null) return;
                        JSONArray items = data.optJSONArray("items");
                        // The variant button appears only when there are at least two options;
                        // zero or one option adds nothing.
                        if (items != null && items.length() > 1) {
                            nav(card, "选择规格", null, "product-variants",
                                    args("product_id", productId));
                        }
                    });
        }

        /**
         * Personal and brand shops open the read-only paidShop view, while the local store opens
         * the create_shop form.
         */
        private void shopTypes(LinearLayout card) {
            ui.add(card, ui.button("个人微店 · 99元/年", false, () -> paidShop("personal")), 44);
            ui.add(card, ui.button("本地门店 · 随原商家资格", false, () -> form("create_shop")), 44);
            ui.add(card, ui.button("品牌店铺 · 9800元/年", false, () -> paidShop("brand")), 44);
        }

        /**
         * No payment is posted here: the view only lists existing orders of the given type, and
         * the response must state read_only true and payment_requested and qualification_granted
         * false.
         */
        private void paidShop(String type) {
            clear();
            shopTypes(card());
            hint("当前不发起新的开店付款。原付款状态与实际店铺开通分别核对；待人工处理的付款不代表已开店。");
            read("api_commerce_v31.php", "commerce_paid_shop_orders", fields("shop_type", type), data -> {
                if (!current() || !owner.stamp.uid.equals(data.opt("owner_uid"))
                        || !Boolean.TRUE.equals(data.opt("read_only"))
                        || !Boolean.FALSE.equals(data.opt("payment_requested"))
                        || !Boolean.FALSE.equals(data.opt("qualification_granted"))) {
                    throw new JSONException("Original payment scope");
                }
                JSONArray orders = data.getJSONArray("items");
                if (orders.length() == 0) {
                    hint("没有返回本人此类原付款记录；未新开通、未发起付款。");
                    return;
                }
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject item = orders.getJSONObject(i);
                    LinearLayout card = card();
                    fact(card, "原付款编号", item.optString("trade_order_id"));
                    fact(card, "原金额", item.optString("amount_rmb") + " CNY");
                    fact(card, "原状态", item.optString("status"));
                    // Only a Boolean true flag shows the verified text; a missing flag or any
                    // other value shows the unverified one.
                    fact(card, "对应店铺已核验", Boolean.TRUE.equals(item.opt("receipt_to_shop_mapping_verified"))
                            ? "原单对应店铺已核对" : "尚未取得原单到店铺的完整对应证明");
                    // Orders in paid_pending_manual get an extra line saying they are not yet an
                    // opened shop.
                    if ("paid_pending_manual".equals(item.optString("status"))) {
                        fact(card, "处理情况", "待人工核查，不代表已开通");
                    }
                }
            });
        }

        private void imageControls(LinearLayout card, String purpose) {
            ui.add(card, ui.button(purpose.equals("shop_license") ? "选择并上传营业执照" : "选择并上传商品图片", false,
                    () -> {
                        // The nine-image cap is checked before the picker opens, so a tenth pick
                        // cannot start.
                        if (!current() || !isResumed() || sending) return;
                        if (purpose.equals("product_image") && productImages.size() >= 9) {
                            state.setText("最多选择9张商品图片");
                            return;
                        }
                        // Stored before the picker opens because the result handler reads it
                        // afterwards.
                        imagePurpose = purpose;
                        if (!MediaPicker.open(this, "image/*", PICK_IMAGE)) {
                            state.setText("无法打开相册，请稍后重试");
                        }
                    }), 48);
            // Recovering a receipt and continuing prepared uploads both end in imageDone, just
            // like a fresh selection.
            ui.add(card, ui.button("查询上次图片回执", false, () -> imageClient.recover(purpose,
                    (path, error) -> imageDone(purpose, path, error))), 48);
            ui.add(card, ui.button("继续发送已选择的原图片", false, () -> {
                if (!current() || !isResumed()) return;
                // The dialog is kept in confirm so changed and onStop can dismiss it.
                confirm = RightsPalette.dialog(getActivity())
                        .setMessage("仅发送本机已安全保存且尚未发送的原图片；已发送的图片只查询回执。确认继续？")
                        .setNegativeButton("返回", null)
                        .setPositiveButton("继续", (dialog, value) -> imageClient.continuePrepared(purpose,
                                (path, error) -> imageDone(purpose, path, error)))
                        .create();
                confirm.show();
                PageTheme.dialog(confirm);
            }), 48);
        }

        private void preview(String path) {
            if (!current() || !isResumed()) return;
            // Errors are shown only while the page is current; the bytes are zero-filled in
            // finally even if showing the dialog throws.
            imageClient.preview(path, (bytes, error) -> {
                if (bytes == null) {
                    if (current()) state.setText(error);
                    return;
                }
                try {
                    if (current() && isResumed()) PrivateImageDialog.show(getActivity(), bytes);
                } finally {
                    java.util.Arrays.fill(bytes, (byte) 0);
                }
            });
        }

        /**
         * A licence upload replaces the previous path, while product paths are added only if new
         * and under nine; with nine already held, a new path is not stored but the message still
         * reports nine.
         */
        private void imageDone(String purpose, String path, String error) {
            if (!current() || !isResumed()) return;
            if (path == null) { state.setText(error); return; }
            if (purpose.equals("shop_license")) licenseImage = path;
            else if (!productImages.contains(path) && productImages.size() < 9) productImages.add(path);
            state.setText(purpose.equals("shop_license")
                    ? "营业执照图片已上传，提交时仍会核对原资格。"
                    : "已上传 " + productImages.size() + " 张商品图片");
            // Every successful upload adds another preview button under the content.
            ui.add(content, ui.button("预览已上传图片", false, () -> preview(path)), 44);
        }

        @Override
        public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // -1 is Activity.RESULT_OK, so cancelled picks, a missing URI or a page that is no
            // longer current are ignored.
            if (request != PICK_IMAGE || result != -1 || data == null || data.getData() == null || !current()) {
                return;
            }
            String purpose = imagePurpose;
            // Licence uploads always use shop type "store"; product images use the scope's
            // shop_type, defaulting to "personal".
            String shopType = purpose.equals("shop_license") ? "store" : scope().getString("shop_type", "personal");
            imageClient.select(data.getData(), purpose, shopType, (path, error) -> imageDone(purpose, path, error));
        }

        /**
         * Registers the input under key so prepare sends it; price gets a decimal numeric
         * keyboard, and LengthFilter caps typed characters at limit.
         */
        private void field(LinearLayout card, String key, String hint, int limit, boolean multiline) {
            EditText input = new EditText(getActivity());
            input.setHint(hint);
            input.setSingleLine(!multiline);
            if (key.equals("price")) input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(limit) });
            inputs.put(key, input);
            ui.add(card, input, multiline ? 100 : 56);
        }

        private void form(String type) {
            // Clearing inputs keeps fields from an earlier form out of the next prepare.
            clear(); inputs.clear();
            LinearLayout card = card();
            if (type.equals("create_shop")) {
                shopTypes(card);
                field(card, "name", "店铺名称", 128, false);
                field(card, "contact_phone", "联系电话", 32, false);
                imageControls(card, "shop_license");
                field(card, "address", "门店地址", 512, true);
                field(card, "description", "门店简介", 16000, true);
                hint("本地门店随本人原商家资格生效，本次不单独收取开店费。资质仍以服务器核验为准。");
            } else if (type.equals("create_product")) {
                field(card, "name", "商品名称", 255, false);
                field(card, "description", "商品说明", 16000, true);
                imageControls(card, "product_image");
                field(card, "price", "标价", 20, false);
                field(card, "currency", "支付卡片", 8, false);
                // The currency field accepts no typing; tapping it offers two labels, which
                // prepare later maps to codes.
                EditText currency = inputs.get("currency");
                currency.setText("通用卡");
                currency.setFocusable(false);
                currency.setCursorVisible(false);
                currency.setOnClickListener(value -> new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("支付卡片")
                        .setItems(new String[]{"通用卡", "算力卡"}, (dialog, index) ->
                                currency.setText(index == 0 ? "通用卡" : "算力卡"))
                        .show());
                field(card, "stock", "库存", 10, false);
                hint("按本店现有币种与精度保存。不能保存的精度会明确拒绝，保持原值。");
            } else {
                // The fallback branch is the order form and depends on selectedProduct having been
                // set by product().
                fact(card, "商品", selectedProduct.optString("name"));
                fact(card, "单价", AssetNames.quantity(selectedProduct.optString("price"),
                        selectedProduct.optString("currency")));
                field(card, "quantity", "数量", 10, false);
                // Quantity starts at 1.
                inputs.get("quantity").setText("1");
                field(card, "receiver_name", "收件人", 64, false);
                field(card, "receiver_phone", "联系电话", 32, false);
                field(card, "receiver_address", "收货地址", 512, true);
                hint("确认后将按服务器当前原标价扣减对应资产、生成订单。本订单回执不代表银行到账或签收。");
            }
            // The submit button goes under the content, outside the form card.
            ui.add(content, ui.button(type.equals("create_order") ? "核对并确认订单" : "核对本次资料", true,
                    () -> prepare(type)), 50);
        }

        private void prepare(String type) {
            if (!current() || !isResumed() || sending) return;
            try {
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, EditText> item : inputs.entrySet()) {
                    // Currency is sent as "UB" only for the second card label and as "TOKEN" for
                    // anything else; every other field is trimmed text.
                    fields.put(item.getKey(), item.getKey().equals("currency")
                            ? (item.getValue().getText().toString().equals("算力卡") ? "UB" : "TOKEN")
                            : item.getValue().getText().toString().trim());
                }
                // The request id takes a type word plus the 32 hex digits of a random UUID with
                // the dashes removed, e.g. "commerce_v31_order_" followed by those digits.
                String requestId = "commerce_v31_" + (type.equals("create_shop") ? "shop"
                        : type.equals("create_product") ? "product" : "order")
                        + "_" + UUID.randomUUID().toString().replace("-", "");
                fields.put("request_id", requestId);
                // Shop creation always sends shop_type "store", empty coordinates, and an empty
                // licence when nothing was uploaded.
                if (type.equals("create_shop")) fields.put("shop_type", "store").put("latitude", "")
                        .put("longitude", "").put("business_license", licenseImage);
                else if (type.equals("create_product")) fields.put("shop_type", scope().getString("shop_type", "personal"))
                        .put("image", new JSONArray(productImages).toString());
                else fields.put("product_id", scope().getString("product_id", ""))
                        .put("live_checkout_key", scope().getString("live_checkout_key", ""))
                        .put("expected_unit_price", selectedProduct.optString("price"))
                        .put("expected_currency", selectedProduct.optString("currency"));
                CommerceIntent intent = new CommerceIntent(owner.stamp.uid, requestId,
                        fields("original_action", type, "fields_json", fields.toString()));
                // Called before the dialog is built, so an exception here lands in the catch below
                // and no confirmation appears.
                intent.payload();
                confirm = RightsPalette.dialog(getActivity())
                        .setTitle("核对本次提交")
                        .setMessage(type.equals("create_order")
                                ? "购买数量 " + fields.optString("quantity") + "，商品单价 "
                                + AssetNames.quantity(selectedProduct.optString("price"),
                                selectedProduct.optString("currency"))
                                + "。服务器将再次核对当前价格、资格和库存。确认提交？"
                                : "确认保存本次填写的店铺或商品资料？")
                        .setNegativeButton("返回修改", null)
                        .setPositiveButton("确认提交", (dialog, value) -> {
                            if (!current() || !isResumed()) return;
                            try {
                                // The intent is saved in the journal before pending is set and the
                                // post is sent; if claiming fails, nothing is sent.
                                journal.claim(intent);
                                pending = intent;
                                dispatch();
                            } catch (Exception failure) {
                                state.setText("未能安全保存提交记录，尚未发送");
                            }
                        })
                        .create();
                confirm.show();
                PageTheme.dialog(confirm);
            } catch (Exception failure) {
                state.setText("请核对本次资料，尚未提交");
            }
        }

        private void dispatch() {
            // Only a pending intent can be sent, and only one at a time.
            if (!current() || !isResumed() || sending || pending == null) return;
            CommerceIntent intent = pending;
            try {
                // The journal marks the dispatch before sending is set and the post goes out.
                journal.beforeDispatch(intent);
                sending = true;
                // Incrementing generation makes any earlier callback stale.
                int token = ++generation;
                host().runtime().api.post("api_commerce_v31.php", "commerce_commit", fields(
                        "original_action", intent.fields.get("original_action"),
                        "fields_json", intent.fields.get("fields_json"),
                        "confirmed_json", "true"), result -> {
                            // A stale callback returns without clearing sending; onStop and
                            // changed have already reset it.
                            if (!current() || token != generation) return;
                            sending = false;
                            // A success counts only if the receipt matches the intent; a
                            // mismatched success falls to the pending branch.
                            if (result.status == LegacyApiClient.Status.SUCCESS
                                    && intent.matchesReceipt(result.data)) {
                                resolve(intent, result.data);
                            } else if (java.util.Arrays.asList("COMMERCE_PRICE_CHANGED", "PRODUCT_PRICE_PRECISION",
                                    "COMMERCE_IMAGE_RECEIPT_REQUIRED", "ORIGINAL_COMMERCE_REJECTED",
                                    "COMMERCE_SPENDABLE_INSUFFICIENT", "COMMERCE_FROZEN_CONTEXT_UNVERIFIED",
                                    "COMMERCE_WRITE_NOT_ACCEPTED", "SHOP_ONLINE_PAYMENT_REQUIRED",
                                    "BAD_COMMERCE_FIELDS", "BAD_PRODUCT_PRICE", "BAD_PRODUCT_IMAGES")
                                    .contains(result.errorCode)) {
                                try {
                                    journal.resolve(intent);
                                    pending = null;
                                    if (intent.fields.get("original_action").equals("create_order")) product();
                                    else form(intent.fields.get("original_action"));
                                    state.setText(result.message);
                                } catch (Exception failure) {
                                    // If the journal cannot record the rejection, the intent stays
                                    // pending and the receipt-query view is shown.
                                    pending();
                                }
                            } else {
                                // Network failures, unlisted codes and receipt mismatches all keep
                                // the intent pending so the same request id can be queried.
                                pending(); state.setText("本次结果尚未完整确认，请保留原编号查询，勿重复下单。");
                            }
                        });
            } catch (Exception failure) {
                // An exception from beforeDispatch or the post also keeps the intent pending.
                sending = false; pending(); state.setText("原提交状态待核对，请仅查询本次编号。");
            }
        }

        /**
         * The journal entry is resolved before anything is shown; if that fails, the intent goes
         * back to pending.
         */
        private void resolve(CommerceIntent intent, JSONObject data) {
            try {
                journal.resolve(intent);
                pending = null;
                clear();
                state.setText("本次提交回执已核实");
                LinearLayout card = card();
                fact(card, "业务", intent.fields.get("original_action").equals("create_order") ? "商品订单"
                        : intent.fields.get("original_action").equals("create_product") ? "发布商品" : "门店开通");
                JSONObject original = data.optJSONObject("original_data");
                if (original != null) {
                    // Each of these four id keys present in original_data adds its own line, all
                    // under the same label.
                    for (String key : java.util.Arrays.asList("order_id", "order_no", "shop_id", "product_id")) {
                        if (original.has(key)) fact(card, "编号", original.optString(key));
                    }
                }
                hint("请继续核对当前资料及订单处理状态。回执不代表签收或银行到账。");
            } catch (Exception failure) {
                pending = intent; pending();
                state.setText("服务器已回执，本机记录尚待安全保存，请查询原编号。");
            }
        }

        /**
         * Builds a single query button that asks commerce_receipt about the intent's key. It
         * resolves only when owner_uid, request_id and found match and the receipt matches the
         * intent; otherwise the intent stays pending.
         */
        private void pending() {
            clear();
            hint("上次提交结果待核对。保留同一编号和原内容，不自动重复提交。");
            ui.add(content, ui.button("查询本次回执", false, () -> {
                if (!current() || sending || pending == null) return;
                // The intent is captured when the button is pressed, so a later change to pending
                // does not alter this query.
                sending = true; int token = ++generation; CommerceIntent intent = pending;
                host().runtime().api.post("api_commerce_v31.php", "commerce_receipt",
                        fields("request_id", intent.key), result -> {
                            if (!current() || token != generation) return;
                            sending = false;
                            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null
                                    && owner.stamp.uid.equals(result.data.opt("owner_uid"))
                                    && intent.key.equals(result.data.opt("request_id"))
                                    && Boolean.TRUE.equals(result.data.opt("found"))
                                    && intent.matchesReceipt(result.data.optJSONObject("receipt"))) {
                                resolve(intent, result.data.optJSONObject("receipt"));
                            } else {
                                state.setText("暂未核到完整原回执，请保留编号继续查询，不能据此重新付款。");
                            }
                        });
            }), 48);
        }

        /**
         * Ignores notifications while the captured owner is still current; otherwise it
         * invalidates callbacks, closes the dialog and wipes entered data and owner so current()
         * stays false afterwards. The journal entry is not touched here.
         */
        @Override
        public void changed() {
            if (owner == null || observed == null || observed.current(owner)) return;
            generation++; sending = false;
            if (confirm != null) { confirm.dismiss(); confirm = null; }
            for (EditText input : inputs.values()) input.setText("");
            inputs.clear(); pending = null; selectedProduct = null;
            licenseImage = ""; productImages.clear(); owner = null;
            // content and state may be absent when the view is already gone, so both are
            // null-checked.
            if (content != null) clear();
            if (state != null) state.setText("登录已变化，请重新进入核对本人资料。");
        }

        @Override
        public void onStop() {
            // Bumping generation makes responses that arrive after stop be ignored, and resetting
            // sending lets the next load dispatch or query again.
            generation++; sending = false;
            if (confirm != null) { confirm.dismiss(); confirm = null; }
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            // Unregisters from the observed manager and wipes entered data; the journal is closed
            // but kept in the field, and load closes it again inside a catch before opening a new
            // one.
            if (observed != null) observed.removeListener(this);
            observed = null;
            for (EditText input : inputs.values()) input.setText("");
            inputs.clear(); selectedProduct = null; licenseImage = "";
            productImages.clear(); imageClient = null; owner = null;
            if (journal != null) try { journal.close(); } catch (Exception ignored) { }
            super.onDestroyView();
        }
    }
}
