/*
 * Builds the merchant-side pages and routes each page key to one of four screens, or to
 * MerchantEditPages for any other key. Shop and Products read the owner's commerce data through
 * originalRead, which forwards a reply only when it names the current session user and reports a
 * read-only call. Orders lists orders a page at a time by a descending id cursor, shows one order
 * in detail, and can export orders to a CSV document chosen by the user. Console confirms the
 * signed-in owner and an active merchant role before it offers the per-shop-type entries. TYPES
 * and NAMES are the only state shared at class level.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallOrderExporter;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class MerchantPages {
    /**
     * TYPES and NAMES are parallel arrays that Console reads by the same index: TYPES[i] is the
     * shop_type value and NAMES[i] is its label. Their order and length must stay in step.
     * shopFields accepts only values listed in TYPES.
     */
    private static final String[] TYPES = {"personal", "store", "brand"};
    private static final String[] NAMES = {"个人店铺", "实体门店", "品牌店铺"};

    /**
     * For keys outside the four groups, MerchantEditPages receives a copy of scope. Whatever it
     * returns, page_key is then written into the original scope. If the result is null, scope is
     * left untouched and null is returned.
     */
    public static Fragment create(String key, Bundle scope) {
        Fragment page;
        switch (key) {
            case "merchant-console": page = new Console(); break;
            // Two keys share one class. The screen tells them apart by the page_key stored below;
            // for example, Shop.title and Shop.load check for "merchant-license".
            case "merchant-profile", "merchant-license": page = new Shop(); break;
            case "merchant-products", "merchant-product-detail": page = new Products(); break;
            case "merchant-orders", "merchant-order-detail": page = new Orders(); break;
            default: page = MerchantEditPages.create(key, new Bundle(scope)); break;
        }
        if (page != null) {
            // page_key must be in the bundle before setArguments, because the screens read it back
            // through scope() to choose their title and branch.
            scope.putString("page_key", key);
            page.setArguments(scope);
        }
        return page;
    }

    /**
     * A missing or unknown shop_type throws IllegalArgumentException, which Shop and Products
     * catch to show a prompt instead of sending a request. The map carries the same value under
     * two keys; for example, "store" gives shop_type=store and type=store.
     */
    private static Map<String, String> shopFields(Bundle scope) {
        String type = scope.getString("shop_type", "");
        if (!Arrays.asList(TYPES).contains(type)) {
            throw new IllegalArgumentException("shop type required");
        }
        return DetailScreen.fields("shop_type", type, "type", type);
    }

    /**
     * Sends commerce_read with the original action name and a JSON subject. The reply is accepted
     * only when owner_uid equals the session uid, read_only is exactly Boolean.TRUE and
     * asset_operation_performed is exactly Boolean.FALSE. A missing or non-boolean flag fails the
     * check. original_data is then passed to the handler, and getJSONObject throws if it is
     * absent.
     */
    private static void originalRead(
        DetailScreen screen, String action, Map<String, String> fields,
        DetailScreen.DataHandler handler
    ) {
        try {
            JSONObject subject = new JSONObject();
            // Only shop_type is copied into the subject; the duplicate "type" key from shopFields
            // is not sent. For example, {shop_type=brand, type=brand} becomes
            // {"shop_type":"brand"}.
            if (fields.containsKey("shop_type")) {
                subject.put("shop_type", fields.get("shop_type"));
            }
            screen.read("api_commerce_v31.php", "commerce_read", DetailScreen.fields(
                "original_action", action, "fields_json", subject.toString()
            ), reply -> {
                if (!screen.host().runtime().sessions.capture().stamp.uid
                    .equals(reply.opt("owner_uid"))
                    || !Boolean.TRUE.equals(reply.opt("read_only"))
                    || !Boolean.FALSE.equals(reply.opt("asset_operation_performed"))) {
                    throw new JSONException("Original owned commerce read");
                }
                handler.accept(reply.getJSONObject("original_data"));
            });
        } catch (JSONException error) {
            screen.state.setText("店铺字段待核对");
        }
    }

    // Positive decimal id that fits in an unsigned 64-bit value.
    static boolean validOriginalId(String value) {
        // The pattern allows 1 to 20 digits with no leading zero. A 20-digit value is compared as
        // text with the 64-bit maximum, which matches numeric order because both strings have
        // equal length. "18446744073709551616" is rejected, and every 1 to 19-digit value passes.
        return value != null && value.matches("[1-9][0-9]{0,19}")
            && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    /**
     * Orders canonical decimal strings without parsing them: a shorter string is smaller, and
     * strings of equal length compare character by character. For example, "99" against "100"
     * gives a negative result from the length check. This relies on there being no leading zeros,
     * which validOriginalId ensures before fetch calls this.
     */
    private static int compareIds(String left, String right) {
        return left.length() == right.length()
            ? left.compareTo(right)
            : Integer.compare(left.length(), right.length());
    }

    /**
     * Maps the five known status codes to labels. Any other non-empty code is shown unchanged, and
     * an empty code gets a placeholder. Callers pass optString results, which are never null.
     */
    private static String orderStatus(String status) {
        switch (status) {
            case "pending": return "原单待付款";
            case "paid": return "原单已付款";
            case "shipped": return "原单已登记发货";
            case "completed": return "原单已完成";
            case "cancelled": return "原单已取消";
            default: return status.isEmpty() ? "状态待核对" : status;
        }
    }

    /**
     * An empty value gets the not-returned label, and up to three characters are hidden
     * completely. Longer values keep the first character and the last two; for example,
     * "13812345678" becomes "1•••78".
     */
    private static String mask(String value) {
        if (value.isEmpty()) {
            return "未返回";
        }
        if (value.length() <= 3) {
            return "•••";
        }
        return value.substring(0, 1) + "•••" + value.substring(value.length() - 2);
    }

    /**
     * Serves both the profile key and the license key; title and load branch on page_key.
     */
    public static final class Shop extends RightsScreen {
        @Override protected String title() {
            return scope().getString("page_key", "").equals("merchant-license")
                ? "商家资质" : "店铺资料";
        }

        @Override protected void load() {
            Map<String, String> fields;
            try {
                fields = shopFields(scope());
            } catch (IllegalArgumentException requiredType) {
                clear();
                empty("请从本人商家工作台选择店铺类型");
                state.setText("");
                return;
            }
            originalRead(this, "my_shop_info", fields, shop -> {
                // A missing "shop" key is an error. A key that is present but null or not an
                // object is shown as an empty result instead, since optJSONObject returns null in
                // that case.
                if (!shop.has("shop")) {
                    throw new JSONException("shop result absent");
                }
                JSONObject info = shop.optJSONObject("shop");
                clear();
                if (info == null) {
                    empty("此类型未返回本人店铺");
                    return;
                }
                // The id falls back from "id" to "shop_id". If both are empty, the whole reply is
                // rejected.
                String shopId = info.optString("id", info.optString("shop_id", ""));
                if (shopId.isEmpty()) {
                    throw new JSONException("shop identity absent");
                }
                LinearLayout facts = card();
                ui.add(facts, ui.text(
                    info.optString("shop_name", info.optString("name", "店铺")),
                    21, Ui.INK, true
                ), -2);
                fact(facts, "店铺编号", shopId);
                fact(facts, "店铺状态", text(info, "status"));
                // The license branch reports only whether a license value was returned, never the
                // value itself.
                if (scope().getString("page_key", "").equals("merchant-license")) {
                    String license = info.optString(
                        "license_image", info.optString("business_license", "")
                    );
                    fact(facts, "营业执照", license.isEmpty()
                        ? "本次未返回原档" : "原档已记录");
                    if (info.has("review_note")) {
                        fact(facts, "审核说明", text(info, "review_note"));
                    }
                    if (info.has("reviewed_at")) {
                        fact(facts, "审核时间", text(info, "reviewed_at"));
                    }
                    hint("本页保留资质记录状态，不据此新授资格或变更审核结果。");
                } else {
                    // The phone falls back from contact_phone to phone and is shown only in masked
                    // form.
                    String phone = info.optString(
                        "contact_phone", info.optString("phone", "")
                    );
                    fact(facts, "联系电话", phone.isEmpty()
                        ? "未返回" : mask(phone));
                    // The address tries three keys in turn before falling back to the not-returned
                    // label.
                    fact(facts, "店铺地址", info.optString("address", info.optString(
                        "shop_address", info.optString("store_address", "未返回")
                    )));
                    // Each link carries only shop_type forward. The value is non-null here because
                    // shopFields has already checked it.
                    nav(facts, "商品列表", null, "merchant-products",
                        args("shop_type", scope().getString("shop_type")));
                    nav(facts, "资质资料", null, "merchant-license",
                        args("shop_type", scope().getString("shop_type")));
                    nav(facts, "编辑店铺资料", null, "merchant-shop-edit",
                        args("shop_type", scope().getString("shop_type")));
                }
            });
        }
    }

    /**
     * Without product_id the screen lists products as rows. With product_id it shows only the
     * matching product as a detail card.
     */
    public static final class Products extends RightsScreen {
        /**
         * Ids already drawn in list mode during the current load, so a product repeated in a reply
         * appears once.
         */
        private final Set<String> seen = new HashSet<>();
        @Override protected String title() {
            return scope().containsKey("product_id") ? "商品详情" : "商品与库存";
        }

        @Override protected void load() {
            clear();
            // seen is reset together with the content, so duplicate checking starts fresh on each
            // load.
            seen.clear();
            fetch();
        }

        private void fetch() {
            Map<String, String> fields;
            try {
                fields = shopFields(scope());
            } catch (IllegalArgumentException requiredType) {
                // Unlike Shop, a missing shop type only sets the state text and leaves the content
                // as it is.
                state.setText("请从店铺选择商品记录");
                return;
            }
            originalRead(this, "get_my_products", fields, reply -> {
                // The "products" array is preferred, with "list" as the fallback. If both are
                // absent, the reply fails.
                JSONArray companyItems = reply.optJSONArray("products");
                JSONArray items = companyItems == null
                    ? reply.optJSONArray("list") : companyItems;
                if (items == null) {
                    throw new JSONException("products absent");
                }
                String selected = scope().getString("product_id", "");
                boolean rendered = false;
                for (int position = 0; position < items.length(); position += 1) {
                    JSONObject product = items.getJSONObject(position);
                    String id = product.optString("id", "");
                    // Every id must be a positive decimal with no leading zero. This check runs
                    // before the product_id filter, so a single bad entry fails the whole reply in
                    // detail mode too.
                    if (!id.matches("[1-9][0-9]*")) {
                        throw new JSONException("product id absent");
                    }
                    if (!selected.isEmpty() && !selected.equals(id)) {
                        continue;
                    }
                    // In list mode a repeated id is skipped; seen.add returns false for the second
                    // copy.
                    if (selected.isEmpty() && !seen.add(id)) {
                        continue;
                    }
                    rendered = true;
                    if (selected.isEmpty()) {
                        // Each row opens merchant-product-detail with the same shop_type plus this
                        // product's id.
                        Bundle arguments = args(
                            "shop_type", scope().getString("shop_type")
                        );
                        arguments.putString("product_id", id);
                        record(content,
                            product.optString("title", product.optString(
                                "name", "商品"
                            )),
                            "库存 " + decimal(product, "stock"), null,
                            text(product, "status"), "merchant-product-detail",
                            arguments);
                    } else {
                        LinearLayout facts = card();
                        ui.add(facts, ui.text(
                            product.optString("title", product.optString(
                                "name", "商品"
                            )), 19, Ui.INK, true), -2);
                        fact(facts, "商品编号", id);
                        if (product.has("price")) {
                            fact(facts, "价格", decimal(product, "price"));
                        }
                        if (product.has("stock")) {
                            fact(facts, "库存", decimal(product, "stock"));
                        }
                        fact(facts, "状态", text(product, "status"));
                        String edit = "merchant-product-edit";
                        String buttonText = "编辑商品资料";
                        if (selected.isEmpty()) {
                            edit = "merchant-product-detail";
                            buttonText = "查看商品资料";
                        } else {
                            if (product.has("description")) {
                                fact(facts, "商品说明",
                                    text(product, "description"));
                            }
                            if (product.has("created_at")) {
                                fact(facts, "创建时间",
                                    text(product, "created_at"));
                            }
                        }
                        // The edit target receives shop_type and product_id, so it can read the
                        // same product again under the same shop type.
                        Bundle arguments = args(
                            "shop_type", scope().getString("shop_type")
                        );
                        arguments.putString("product_id", id);
                        nav(facts, buttonText, null, edit, arguments);
                    }
                }
                // The empty message differs by mode: no products at all, or the selected product
                // missing from this reply.
                if (!rendered) {
                    empty(selected.isEmpty()
                        ? "本次未返回已有商品"
                        : "所选商品本次未返回，请回原列表核对");
                }
                // The hint is added after every accepted reply, including one that drew nothing.
                hint("已读取本次返回的本店商品列表；原接口不提供分页或独立总数。");
            });
        }
    }

    /**
     * Lists the owner's orders a page at a time, shows one order when order_id is set, and exports
     * orders to CSV.
     */
    public static final class Orders extends RightsScreen {
        /**
         * The before_id sent with the next own_orders call. "0" means the first page, with no
         * upper bound.
         */
        private String before = "0";
        /**
         * The load-more button, kept so it can be removed before the next page is appended.
         */
        private Button more;
        private final Set<String> seen = new HashSet<>();

        /**
         * The recipient dialog, kept so onStop can dismiss it.
         */
        private AlertDialog recipient;
        /**
         * True while the document picker is open; it stops a second picker from being launched.
         */
        private boolean exportPicker;
        private MallOrderExporter orderExporter;
        private MallClient exportApi;
        /**
         * The session captured when the picker opens. The export continues only while that session
         * stays current.
         */
        private SessionManager.Capture exportOwner;

        /**
         * This check gates the picker result, serves as the exporter's liveness check, and guards
         * every status update. It fails once the view is destroyed, because onDestroyView nulls
         * exportOwner.
         */
        private boolean exportCurrent() {
            return isAdded() && content != null && exportOwner != null
                    && host().runtime().sessions.current(exportOwner);
        }

        /**
         * Nothing happens while a read is in flight or a picker is already open. A running
         * exporter only updates the state text.
         */
        private void chooseExport() {
            if (requesting || exportPicker) {
                return;
            }
            if (orderExporter != null && orderExporter.isRunning()) {
                state.setText("正在导出，请等待完成");
                return;
            }
            // The session is captured before the picker opens, so a sign-out or account switch
            // while picking is caught in onActivityResult.
            exportOwner = host().runtime().sessions.capture();
            if (exportOwner == null) {
                return;
            }
            exportPicker = true;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                    .putExtra(Intent.EXTRA_TITLE, "热爱原店铺订单.csv");
            try {
                // 8014 is the request code matched in onActivityResult. If no activity can handle
                // the intent, the flag is reset so the button works again.
                startActivityForResult(create, 8014);
            } catch (Exception unavailable) {
                exportPicker = false;
                state.setText("未能打开文件保存窗口");
            }
        }

        @Override public void onActivityResult(
                int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            if (request != 8014) {
                return;
            }
            // The flag is reset for every result with this code, including a cancel, before any
            // other check.
            exportPicker = false;
            if (!exportCurrent() || result != android.app.Activity.RESULT_OK
                    || data == null || data.getData() == null) {
                return;
            }
            // Any earlier exporter is closed before it is replaced.
            if (orderExporter != null) {
                orderExporter.close();
            }
            // One MallClient is reused across exports until onDestroyView closes it.
            if (exportApi == null) {
                exportApi = new MallClient(host().runtime());
            }
            // The exporter receives three things: a page fetcher that calls legacy_orders_export
            // with a before cursor and passes the envelope and status to reply.done, the liveness
            // check, and a status sink. It begins working only once start is called with the
            // chosen document.
            orderExporter = new MallOrderExporter(getActivity(), (cursor, reply) ->
                    exportApi.call("legacy_orders_export",
                            MallClient.object("before", cursor), (envelope,
                                    status, code, message) -> reply.done(envelope, status)),
                    this::exportCurrent, status -> {
                        if (exportCurrent()) {
                            state.setText(status);
                        }
                    });
            orderExporter.start(data.getData());
        }

        @Override public void onDestroyView() {
            // The exporter and client are closed and the export state is cleared before super, so
            // later callbacks find exportCurrent false.
            if (orderExporter != null) {
                orderExporter.close();
            }
            if (exportApi != null) {
                exportApi.close();
            }
            orderExporter = null;
            exportApi = null;
            exportOwner = null;
            exportPicker = false;
            super.onDestroyView();
        }

        @Override protected String title() {
            return scope().containsKey("order_id") ? "订单详情" : "订单与售后";
        }

        @Override protected void load() {
            // Each load resets the content, the seen ids and the cursor, so a reload starts again
            // from the newest orders.
            clear();
            seen.clear();
            before = "0";
            String orderId = scope().getString("order_id", "");
            if (!orderId.isEmpty()) {
                // An order_id that is not a valid 64-bit id shows an error, and no request is
                // sent.
                if (!validOriginalId(orderId)) {
                    state.setText("订单编号无效，请从本人店铺列表选择");
                    return;
                }
                read("api_merchant_v3.php", "own_order_detail",
                    fields("order_id", orderId), reply -> {
                        JSONObject order = reply.optJSONObject("order");
                        // The detail reply must be read-only, must report no payment, and must
                        // return the same id. optString turns a numeric id into text, so 123
                        // matches "123".
                        if (!Boolean.TRUE.equals(reply.opt("read_only"))
                                || !Boolean.FALSE.equals(reply.opt("payment_performed"))
                                || order == null
                                || !orderId.equals(order.optString("id"))) {
                            throw new JSONException("merchant detail scope unknown");
                        }
                        clear();
                        draw(order, true);
                    });
                return;
            }
            // The export button appears only in list mode and is placed above the first page.
            ui.add(content, ui.button("导出店铺订单", false, this::chooseExport), 48);
            fetch();
        }

        private void fetch() {
            // The cursor is captured so the reply is checked against the value actually sent, even
            // if before changes in the meantime.
            String cursor = before;
            read("api_merchant_v3.php", "own_orders",
                fields("before_id", cursor), reply -> {
                    JSONArray items = reply.optJSONArray("items");
                    // A page is accepted only if it has an items array of at most 30 entries,
                    // read_only exactly true and has_more a Boolean.
                    if (items == null || items.length() > 30
                            || !Boolean.TRUE.equals(reply.opt("read_only"))
                            || !(reply.opt("has_more") instanceof Boolean)) {
                        throw new JSONException("merchant cursor unknown");
                    }
                    String firstCursor = cursor.equals("0") ? null : cursor;
                    List<JSONObject> page = new ArrayList<>();
                    // Ids must strictly descend below the cursor.
                    String priorId = firstCursor;
                    for (int index = 0; index < items.length(); index += 1) {
                        JSONObject entry = items.getJSONObject(index);
                        String id = entry.optString("id", "");
                        // Each id must be a JSON string, since a number fails even when its digits
                        // are valid. It must also be a valid 64-bit id, lower than the previous
                        // one or the cursor. With cursor "500", ids "499","320" pass, while "500"
                        // or "499","499" fail.
                        if (!(entry.opt("id") instanceof String) || !validOriginalId(id)
                                || priorId != null && compareIds(id, priorId) >= 0) {
                            throw new JSONException("merchant uint64 cursor invalid");
                        }
                        page.add(entry);
                        priorId = id;
                    }
                    boolean exactMore = reply.getBoolean("has_more");
                    String next = reply.optString("next_before", "");
                    // When has_more is true, the page must be non-empty and next_before must equal
                    // its last id; for example, a last id of "320" needs next_before "320". When
                    // has_more is false, next_before is ignored.
                    if (exactMore && (page.isEmpty() || !priorId.equals(next))) {
                        throw new JSONException("merchant cursor next invalid");
                    }
                    // The old button is removed before rows are appended, so the button stays at
                    // the bottom.
                    if (more != null) {
                        content.removeView(more);
                    }
                    for (JSONObject order : page) {
                        // seen spans every page in one load, so an order returned twice is drawn
                        // once.
                        if (seen.add(order.optString("id"))) {
                            draw(order, false);
                        }
                    }
                    // The empty message appears only when nothing has been drawn so far in this
                    // load.
                    if (seen.isEmpty()) {
                        empty("本次未返回本人店铺订单");
                    }
                    // The cursor moves to next_before, or back to "0" once no more pages remain.
                    before = exactMore ? next : "0";
                    if (exactMore) {
                        more = ui.button("继续读取更早订单", false,
                            () -> { if (!requesting) fetch(); });
                        ui.add(content, more, 48);
                    } else {
                        hint("已读取当前返回的本人订单范围，状态、签收与结算分别核实。");
                    }
                });
        }

        /**
         * Draws a list row that opens merchant-order-detail, or the full detail card. getString
         * throws when the id is missing.
         */
        private void draw(JSONObject order, boolean detail) throws JSONException {
            String orderId = order.getString("id");
            if (!detail) {
                record(content,
                    order.optString("shop_name", "店铺") + " · #" + orderId,
                    decimal(order, "total_price") + " "
                        + AssetPages.name(order.optString("currency", "币种待核对")),
                    text(order, "created_at"), orderStatus(order.optString("status")),
                    "merchant-order-detail", args("order_id", orderId));
                return;
            }
            LinearLayout facts = card();
            ui.add(facts, ui.text(order.optString("shop_name", "本人店铺"),
                18, Ui.INK, true), -2);
            fact(facts, "订单编号", orderId);
            if (!order.optString("order_no", "").isEmpty()) {
                fact(facts, "订单号", order.optString("order_no"));
            }
            fact(facts, "订单状态", orderStatus(order.optString("status")));
            fact(facts, "店铺状态", order.optString("shop_status", "待核对"));
            fact(facts, "订单金额", decimal(order, "total_price") + " "
                + AssetNames.unit(order.optString("currency", "币种待核对")));
            fact(facts, "商品编号", text(order, "product_id"));
            fact(facts, "数量", decimal(order, "quantity"));
            fact(facts, "创建时间", text(order, "created_at"));
            if (!detail) {
                nav(facts, "查看履约记录", null, "merchant-order-detail",
                    args("order_id", orderId));
                return;
            }
            // The detail view adds the tracking number, an after-sales link, the shipping time
            // when present and masked recipient fields.
            fact(facts, "运单编号", text(order, "tracking_number"));
            nav(facts, "订单售后", null, "merchant-after-sales",
                args("order_id", orderId));
            if (!order.optString("shipped_at", "").isEmpty()) {
                fact(facts, "发货时间", order.optString("shipped_at"));
            }
            fact(facts, "原收件人", mask(order.optString("receiver_name", "")));
            fact(facts, "原联系电话", mask(
                order.optString("receiver_phone", "")
            ));
            ui.gap(facts, 14);
            // The full recipient details appear only in a dialog opened on tap. FLAG_SECURE is set
            // on its window before show, which keeps the contents out of screenshots and screen
            // recordings.
            ui.add(facts, ui.button("查看本单收件资料", false, () -> {
                recipient = RightsPalette.dialog(getActivity())
                    .setTitle("本店订单收件资料")
                    .setMessage(order.optString("receiver_name", "未返回") + "\n"
                        + order.optString("receiver_phone", "未返回") + "\n"
                        + order.optString("receiver_address", "未返回"))
                    .setPositiveButton("关闭", null).create();
                recipient.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE
                );
                recipient.show();
                PageTheme.dialog(recipient);
            }), 48);
            // The shipping link appears only when can_ship is exactly true, the status is "paid"
            // and the tracking number is blank after trimming.
            if (Boolean.TRUE.equals(order.opt("can_ship"))
                    && "paid".equals(order.optString("status"))
                    && order.optString("tracking_number", "")
                    .trim().isEmpty()) {
                nav(facts, "登记本次真实物流发货", null,
                    "merchant-shipping", args("order_id", orderId));
            }
            hint("收件资料仅供本店订单履约使用。发货登记不等于签收、结算或实际到账。");
        }

        @Override public void onStop() {
            // Dismissing the dialog when the page stops keeps recipient details from staying on
            // screen; the reference is then cleared.
            if (recipient != null) {
                recipient.dismiss();
                recipient = null;
            }
            super.onStop();
        }
    }

    public static final class Console extends RightsScreen {
        @Override protected String title() { return "商家工作台"; }

        @Override protected void load() {
            // The reply must be authenticated, its user id must equal the session uid, and a roles
            // array must be present. Otherwise the whole overview is rejected.
            read("api_app.php", "get_business_center_overview", Collections.emptyMap(), reply -> {
                JSONObject user = reply.optJSONObject("user");
                JSONArray roles = reply.optJSONArray("roles");
                if (!Boolean.TRUE.equals(reply.opt("authenticated")) || user == null
                        || !host().runtime().sessions.capture().stamp.uid.equals(user.optString("id"))
                        || roles == null) {
                    throw new JSONException("merchant owner unknown");
                }
                boolean merchant = false;
                // The user counts as a merchant if any role has key "merchant" and active exactly
                // true. Later roles never clear an earlier match.
                for (int position = 0; position < roles.length(); position += 1) {
                    JSONObject role = roles.getJSONObject(position);
                    if ("merchant".equals(role.optString("key"))
                            && Boolean.TRUE.equals(role.opt("active"))) merchant = true;
                }
                clear();
                // The shopping links are drawn before the role check, so users without an active
                // merchant role see them as well.
                LinearLayout purchase = card();
                nav(purchase, "浏览商城", null, "original-mall", new Bundle());
                nav(purchase, "附近商家", null, "original-nearby-stores", new Bundle());
                nav(purchase, "开通本地门店", null, "original-store-open", new Bundle());
                nav(purchase, "热爱商户管理", null, "original-crm", new Bundle());
                if (!merchant) {
                    empty("当前没有返回本人有效商家身份");
                    return;
                }
                // One card is drawn per entry in TYPES. Each link gets its own Bundle copy, so no
                // two targets share one Bundle.
                for (int type = 0; type < TYPES.length; type += 1) {
                    LinearLayout group = card();
                    ui.add(group, ui.text(NAMES[type], 19, Ui.INK, true), -2);
                    Bundle arguments = args("shop_type", TYPES[type]);
                    nav(group, "店铺资料", null, "merchant-profile", new Bundle(arguments));
                    nav(group, "资质记录", null, "merchant-license", new Bundle(arguments));
                    nav(group, "商品记录", null, "merchant-products", new Bundle(arguments));
                    nav(group, "发布商品", null, "original-product-create", new Bundle(arguments));
                }
                // The order and payment links appear only after the merchant check has passed.
                LinearLayout orders = card();
                nav(orders, "本人商家订单", null, "merchant-orders", new Bundle());
                nav(orders, "个人收款资料", null, "payment-settings", new Bundle());
                hint("店铺资格、商品和履约分别核对；收费开店以原支付回执和实际开通状态为准。");
            });
        }
    }
}
