/*
 * Runs a merchant management page in one of three modes chosen from its arguments: a shop settings
 * form, a paged product list, or a single product's image and shelf editor. Reads go through
 * repo.merchantPayment, and their results are applied only if current(captured) still holds;
 * generation is bumped by each request and by onStop, so late callbacks are dropped, and busy
 * blocks overlapping requests. Each write goes through prepare and then send. The request gets a
 * fresh request_key and is stored in a per-user, per-shop BusinessConfigDraft journal before
 * sending, and it is cleared only after success, so an unconfirmed save can be resent unchanged on
 * the next load. Unsubmitted edits go into the same journal as a draft when the fragment stops.
 */
package com.miretia.nativev3.merchant33;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.miretia.nativev3.commerce.CommerceImageClient;
import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.PrivateImageDialog;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View state such as state, ui, generation and the card and nav helpers is inherited from
 * RightsScreen, while the fields below hold the shop scope, the last read response and the journal
 * record.
 */
public final class MerchantOperationsFragment extends RightsScreen {

    private PublicLiveRepository repo;
    private CommerceImageClient media;
    /**
     * Session captured in load; current() compares against it so results are dropped once the
     * signed-in session changes.
     */
    private SessionManager.Capture owner;
    /**
     * Session captured when the image picker was launched; onActivityResult checks this instead of
     * current() because leaving for the picker stops the fragment and bumps generation.
     */
    private SessionManager.Capture pickerOwner;
    private String shop;
    private String type;
    private String id;
    /**
     * False between onStop and the next load; current() rejects callbacks while it is false.
     */
    private boolean active;
    /**
     * True while a read or save is in flight; the entry points return early while it is set, and
     * onStop resets it.
     */
    private boolean busy;
    /**
     * Last successful read response; in settings mode its revision is sent as expected_revision
     * and stored with drafts.
     */
    private JSONObject data;
    private JSONObject product;
    /**
     * Journal contents: empty, a draft of unsubmitted edits, or an operation, input and
     * request_key awaiting confirmation; the presence of request_key tells the two apart.
     */
    private JSONObject pending;
    private BusinessConfigDraft journal;
    /**
     * Ordered image targets for the product; the set-first action moves an entry to index 0, and
     * pick and imageDone cap the list at 9.
     */
    private final List<String> pictures = new ArrayList<>();
    /**
     * Insertion order matches the order the settings fields are added, so the submitted fields
     * object follows the form.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private LinearLayout list;
    private LinearLayout imageRows;
    /**
     * Current load-more button, removed before each append so it stays at the end of the list.
     */
    private Button more;
    private Switch shelf;

    /**
     * Copies input rather than writing into the caller's Bundle, then records which page to show;
     * for example page merchant-shop-operations selects the settings mode.
     */
    public static Fragment create(String page, Bundle input) {
        Bundle copy = (input == null) ? new Bundle() : new Bundle(input);
        copy.putString("page_key", page);
        return create(copy);
    }

    /**
     * Arguments are copied again so later changes to input do not reach the fragment; a null input
     * becomes an empty Bundle.
     */
    public static Fragment create(Bundle input) {
        MerchantOperationsFragment fragment = new MerchantOperationsFragment();
        fragment.setArguments((input == null) ? new Bundle() : new Bundle(input));
        return fragment;
    }

    @Override
    protected String title() {
        // The settings page key wins, then the presence of a product_id key picks the product
        // editor title, else the list title.
        boolean shopPage = scope().getString("page_key", "").equals("merchant-shop-operations");
        return shopPage ? "经营设置" : scope().containsKey("product_id") ? "商品图片与上架" : "商品与库存";
    }

    private boolean shopPage() {
        return scope().getString("page_key", "").equals("merchant-shop-operations");
    }

    /**
     * Gate for every async result: the callback's captured generation must still equal generation,
     * the fragment must be active and attached, and the load-time session must still be current.
     * Example: a read starts at generation 5, onStop bumps it to 6, and the late response is
     * ignored.
     */
    private boolean current(int captured) {
        return active && isAdded() && captured == generation
                && owner != null && host().runtime().sessions.current(owner);
    }

    @Override
    protected void load() {
        // Marked active before any early return so current() can pass on the recovery and read
        // paths below.
        active = true;
        repo = PublicLiveRepository.shared(host());
        owner = repo.runtime().sessions.capture();
        shop = scope().getString("shop_id", "");
        type = scope().getString("shop_type", "");
        id = scope().getString("product_id", "");
        // Without a session nothing is read or shown.
        if (owner == null) {
            return;
        }
        // The shop id must be 1 to 19 digits without a leading zero and the type one of three
        // known values; anything else replaces the page with a link to choose a shop instead of
        // querying.
        if (!shop.matches("[1-9][0-9]{0,18}") || !Arrays.asList("personal", "store", "brand").contains(type)) {
            clear();
            state.setText("");
            nav(card(), "选择我的店铺", null, "original-store-entry", new Bundle());
            return;
        }
        try {
            // The journal key separates mode and product: type store and shop 42 give
            // merchant_ops_store_42_shop for settings, _list for the list and _7 for product 7,
            // and the uid keeps accounts apart.
            journal = new BusinessConfigDraft(host().runtime().storageContext(), owner.stamp.uid,
                    "merchant_ops_" + type + "_" + shop + "_" + (shopPage() ? "shop" : id.isEmpty() ? "list" : id));
            pending = journal.load();
        } catch (Exception failure) {
            // If the journal cannot be opened the page stops here with no form, so no edit can be
            // submitted without a place to record it.
            state.setText("安全存储不可用，未提交修改");
            return;
        }
        media = new CommerceImageClient(host().runtime().storageContext(), host().runtime().sessions,
                host().runtime().api.socketClient(), host().runtime().api::commerceReadsAvailable,
                host().runtime().api::commerceUploadsAvailable);
        // A stored request_key means an earlier save was sent but not confirmed; the recovery
        // button is shown instead of fresh data so the same request can be resent first.
        if (pending.has("request_key")) {
            recovery();
        } else {
            readPage();
        }
    }

    /**
     * Base request identifying the shop; callers add product_id, fields or revisions to it.
     */
    private JSONObject scoped() {
        return PublicLiveRepository.object("shop_type", type, "shop_id", shop);
    }

    /**
     * Reads the settings profile or a product list page; product_id is added only when one is set,
     * so the server can return the page containing it.
     */
    private void readPage() {
        if (busy || !current(generation)) {
            return;
        }
        // Incrementing here invalidates any earlier callback still pending.
        int captured = ++generation;
        busy = true;
        state.setText("正在读取…");
        repo.merchantPayment(shopPage() ? "shop-profile" : "product-list", id.isEmpty() ? scoped()
                        : PublicLiveRepository.object("shop_type", type, "shop_id", shop, "product_id", id),
                (ok, unconfirmed, response, errorCode, errorMessage) -> {
                    if (!current(captured)) {
                        return;
                    }
                    busy = false;
                    // The response has to echo the requested shop_id and shop_type; a mismatch is
                    // handled like an error and a retry of the same read is offered.
                    if (!ok || response == null || !shop.equals(response.optString("shop_id"))
                            || !type.equals(response.optString("shop_type"))) {
                        failure(errorCode, unconfirmed);
                        retry(this::readPage);
                        return;
                    }
                    data = response;
                    if (shopPage()) {
                        shopForm();
                    } else {
                        products(response, false);
                    }
                });
    }

    /**
     * Rebuilds the settings form from data.fields, one label and input per entry, each input
     * stored in inputs under its field name.
     */
    private void shopForm() {
        clear();
        inputs.clear();
        state.setText("");
        JSONObject fields = data.optJSONObject("fields");
        if (fields == null) {
            state.setText("经营资料未完整返回");
            return;
        }
        LinearLayout form = card();
        String[][] entries = {{"营业时间", "opening_hours"}, {"履约方式", "fulfilment"},
                {"配送范围", "delivery_area"}, {"联系人", "contact_name"}, {"售后说明", "after_sales"}};
        for (String[] entry : entries) {
            ui.add(form, ui.text(entry[0], 13, Ui.MUTED, false), 32);
            EditText input = ui.field(entry[0], false, !entry[1].equals("contact_name"));
            // after_sales accepts up to 2000 characters, every other field 300.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(entry[1].equals("after_sales") ? 2000 : 300)});
            JSONObject saved = pending == null ? null : pending.optJSONObject("draft");
            // A draft is reused only if it was taken at the same revision: a draft at revision 3
            // against a server revision of 4 is ignored and server values are shown. A key absent
            // from the draft falls back to the server value.
            JSONObject savedFields = saved != null && saved.optInt("revision", -1) == data.optInt("revision")
                    ? saved.optJSONObject("fields") : null;
            input.setText(savedFields == null ? fields.optString(entry[1]) : savedFields.optString(entry[1], fields.optString(entry[1])));
            inputs.put(entry[1], input);
            ui.add(form, input, entry[1].equals("after_sales") ? 110 : 56);
        }
        ui.add(card(), ui.button("保存经营设置", false, this::saveProfile), 48);
        Bundle next = new Bundle(scope());
        nav(card(), "店名、电话与地址", null, "merchant-shop-edit", next);
        nav(card(), "店铺协作", null, "merchant-team", new Bundle(scope()));
    }

    /**
     * Values are trimmed here, while drafts keep raw text. The revision read with the form travels
     * as expected_revision; a missing revision throws and shows a check-your-data message without
     * opening the confirmation.
     */
    private void saveProfile() {
        if (busy || !current(generation)) {
            return;
        }
        JSONObject fields = new JSONObject();
        try {
            for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                fields.put(entry.getKey(), entry.getValue().getText().toString().trim());
            }
            prepare("shop-update", scoped().put("fields", fields).put("expected_revision", data.getInt("revision")));
        } catch (Exception failure) {
            state.setText("请核对经营资料");
        }
    }

    /**
     * Serves two modes. With a product id it only searches the returned items for that product,
     * following has_more pages until found, and then draws the editor; otherwise it renders or
     * extends the list.
     */
    private void products(JSONObject response, boolean append) {
        JSONArray items = response.optJSONArray("items");
        if (items == null) {
            state.setText("商品列表未完整返回");
            return;
        }
        if (!id.isEmpty()) {
            product = null;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // If the id repeats within a page, the last match is kept.
                if (item != null && id.equals(item.optString("id"))) {
                    product = item;
                }
            }
            // Not on this page but more exist: fetch the next page without appending, and this
            // method runs again on that response.
            if (product == null && response.optBoolean("has_more")) {
                nextPage(response.optString("next_before"), false);
                return;
            }
            if (product == null) {
                state.setText("这件商品已变化，请返回列表核对");
                return;
            }
            productForm();
            return;
        }
        // A first page rebuilds the screen; an appended page adds to the existing list card.
        if (!append) {
            clear();
            state.setText("");
            nav(card(), "发布商品", null, "original-product-create", new Bundle(scope()));
            list = card();
            more = null;
        }
        if (more != null) {
            list.removeView(more);
            more = null;
        }
        // The empty message appears only for a first page; an empty appended page adds nothing.
        if (items.length() == 0 && !append) {
            ui.add(list, ui.text("尚未发布商品", 15, Ui.MUTED, false), 56);
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // Each row opens a new instance of this fragment in product mode, copying scope so
            // shop_id and shop_type carry over.
            Bundle next = new Bundle(scope());
            next.putString("product_id", item.optString("id"));
            next.putString("page_key", "merchant-product-operations");
            NativeMessageUi.entry(ui, list, item.optString("title", "商品"), null, () -> host().show(create(next), true));
            // Status 1 is shown as on the shelf, any other value as off.
            ui.add(list, ui.text(("1".equals(item.optString("status")) ? "已上架" : "已下架")
                    + " · 库存 " + item.optString("stock"), 13, Ui.MUTED, false), 28);
            NativeMessageUi.rule(ui, list, 0);
        }
        if (response.optBoolean("has_more")) {
            // The cursor is copied to a local so the button asks for exactly this page's
            // continuation.
            String nextBefore = response.optString("next_before");
            more = ui.button("加载更多", false, () -> nextPage(nextBefore, true));
            ui.add(list, more, 48);
        }
    }

    /**
     * Fetches the page before the given cursor; on failure the retry repeats the same cursor and
     * append flag, and on success products decides how to draw it.
     */
    private void nextPage(String before, boolean append) {
        if (busy || !current(generation)) {
            return;
        }
        int captured = ++generation;
        busy = true;
        state.setText("正在读取…");
        repo.merchantPayment("product-list", PublicLiveRepository.object(
                "shop_type", type, "shop_id", shop, "before", before),
                (ok, unconfirmed, response, errorCode, errorMessage) -> {
                    if (!current(captured)) {
                        return;
                    }
                    busy = false;
                    if (!ok || response == null) {
                        failure(errorCode, unconfirmed);
                        retry(() -> nextPage(before, append));
                        return;
                    }
                    state.setText("");
                    products(response, append);
                });
    }

    /**
     * Draws the product editor: image rows, shelf switch, upload actions, save and cash price
     * buttons.
     */
    private void productForm() {
        clear();
        state.setText("");
        pictures.clear();
        // images may arrive as an array or as text. String.valueOf turns either into text that
        // JSONArray can parse; a value that fails to parse but is non-empty becomes a single
        // image, and a null becomes the text null, fails, and adds nothing.
        Object rawImages = product.opt("images");
        try {
            JSONArray current = new JSONArray(String.valueOf(rawImages));
            for (int index = 0; index < current.length(); index++) {
                pictures.add(current.getString(index));
            }
        } catch (Exception ignored) {
            if (rawImages != null && !String.valueOf(rawImages).isEmpty()) {
                pictures.add(String.valueOf(rawImages));
            }
        }
        LinearLayout form = card();
        ui.add(form, ui.text(product.optString("title", "商品"), 18, Ui.INK, true), 48);
        fact(form, "库存", product.optString("stock"));
        shelf = new Switch(RightsPalette.context(host()));
        shelf.setText("上架销售");
        shelf.setTextSize(16);
        JSONObject saved = pending == null ? null : pending.optJSONObject("draft");
        // The draft replaces images and shelf state only when its snapshot equals the product's
        // current snapshot, so edits made against an older product state are dropped.
        if (saved != null && product.optString("snapshot").equals(saved.optString("snapshot"))
                && saved.optJSONArray("images") != null) {
            pictures.clear();
            JSONArray draftPictures = saved.optJSONArray("images");
            for (int index = 0; index < draftPictures.length(); index++) {
                pictures.add(draftPictures.optString(index));
            }
        }
        shelf.setChecked(saved != null && product.optString("snapshot").equals(saved.optString("snapshot"))
                ? saved.optBoolean("shelf") : "1".equals(product.optString("status")));
        // The switch is editable only for status 0 or 1; any other status leaves it disabled.
        shelf.setEnabled(Arrays.asList("0", "1").contains(product.optString("status")));
        ui.add(form, shelf, 52);
        imageRows = card();
        drawPictures();
        LinearLayout actions = card();
        ui.add(actions, ui.button("添加商品图片", false, this::pick), 48);
        // These two actions hand media a purpose label and imageDone, which receives the resulting
        // target or a failure text.
        ui.add(actions, ui.button("恢复上次图片上传", false,
                () -> media.recover("product_image", this::imageDone)), 48);
        ui.add(actions, ui.button("继续已选择的图片上传", false,
                () -> media.continuePrepared("product_image", this::imageDone)), 48);
        ui.add(actions, ui.button("保存图片与上架状态", false, this::saveProduct), 48);
        ui.add(actions, ui.button("现金价格", false, this::cashPrice), 48);
        Bundle edit = new Bundle(scope());
        nav(card(), "编辑商品、价格与库存", null, "merchant-product-edit", edit);
        nav(card(), "规格与SKU", null, "merchant-product-variants", new Bundle(scope()));
    }

    /**
     * Rebuilds the image rows from pictures; each row previews on tap and offers set-first or
     * remove on long press.
     */
    private void drawPictures() {
        imageRows.removeAllViews();
        if (pictures.isEmpty()) {
            ui.add(imageRows, ui.text("尚未添加商品图片", 15, Ui.MUTED, false), 48);
        }
        for (int index = 0; index < pictures.size(); index++) {
            String target = pictures.get(index);
            // position and target are copied per row so each listener refers to its own entry.
            int position = index;
            View row = NativeMessageUi.entry(ui, imageRows, "商品图片 " + (index + 1), "image", () -> preview(target));
            row.setOnLongClickListener(view -> {
                RightsPalette.dialog(host()).setTitle("商品图片 " + (position + 1))
                        .setItems(new String[]{"设为首图", "移除图片"}, (dialog, action) -> {
                            // The list may have shrunk while the dialog was open, so an
                            // out-of-range position is ignored, as is any action after the page
                            // stopped.
                            if (!current(generation) || position >= pictures.size()) {
                                return;
                            }
                            // Both actions remove the entry first; set-first then reinserts it at
                            // the front. Example: choosing b in [a, b, c] gives [a, c] and then
                            // [b, a, c].
                            pictures.remove(position);
                            if (action == 0) {
                                pictures.add(0, target);
                            }
                            drawPictures();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            });
        }
    }

    /**
     * Preview does not bump generation; it only uses the captured value to drop the image if the
     * page was stopped meanwhile.
     */
    private void preview(String target) {
        int captured = generation;
        media.preview(target, (content, failure) -> {
            if (!current(captured)) {
                // Image bytes are zeroed whether they are discarded here or after the dialog is
                // shown, the finally block covering a failing show.
                if (content != null) {
                    Arrays.fill(content, (byte) 0);
                }
                return;
            }
            if (content == null) {
                state.setText(failure);
                return;
            }
            try {
                PrivateImageDialog.show(host(), content);
            } finally {
                Arrays.fill(content, (byte) 0);
            }
        });
    }

    /**
     * Opens the system document picker for one image; the request code is matched in
     * onActivityResult.
     */
    private void pick() {
        if (!current(generation) || busy) {
            return;
        }
        // At most 9 images are kept.
        if (pictures.size() >= 9) {
            state.setText("最多保留9张商品图片");
            return;
        }
        pickerOwner = owner;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                7338);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick for this request, with a URI, under the same session that
        // launched the picker is passed on, together with the shop type.
        if (request == 7338 && result == android.app.Activity.RESULT_OK
                && data != null && data.getData() != null && pickerOwner != null
                && isAdded() && host().runtime().sessions.current(pickerOwner)) {
            media.select(data.getData(), "product_image", type, this::imageDone);
        }
    }

    /**
     * Result of any image action. A null target carries a failure message. A new target is
     * appended only if not already present and fewer than 9 are held; the product itself changes
     * only when saveProduct runs.
     */
    private void imageDone(String target, String failure) {
        if (!current(generation)) {
            return;
        }
        if (target == null) {
            state.setText(failure);
            return;
        }
        if (!pictures.contains(target) && pictures.size() < 9) {
            pictures.add(target);
        }
        drawPictures();
        state.setText("图片已上传，保存后应用到商品");
    }

    /**
     * Sends the images in their current order and the shelf state as 1 or 0, with the product
     * snapshot for the server to compare; a missing snapshot throws and shows an incomplete-data
     * message.
     */
    private void saveProduct() {
        if (busy || !current(generation)) {
            return;
        }
        try {
            prepare("product-update", scoped().put("product_id", id)
                    .put("images", new JSONArray(pictures))
                    .put("status", shelf.isChecked() ? 1 : 0)
                    .put("snapshot", product.getString("snapshot")));
        } catch (Exception failure) {
            state.setText("商品资料未完整读取");
        }
    }

    /**
     * Reads the current cash price and opens an editing dialog over it; saving goes through
     * prepare like the other writes.
     */
    private void cashPrice() {
        if (busy || !current(generation)) {
            return;
        }
        int captured = ++generation;
        busy = true;
        state.setText("正在读取现金价格…");
        JSONObject request = scoped();
        try {
            request.put("product_id", id);
        } catch (Exception ignored) {
        }
        repo.merchantPayment("cash-price-get", request,
                (ok, unconfirmed, response, errorCode, errorMessage) -> {
                    if (!current(captured)) {
                        return;
                    }
                    busy = false;
                    // The response must be for this product id.
                    if (!ok || response == null || !id.equals(response.optString("product_id"))) {
                        failure(errorCode, unconfirmed);
                        return;
                    }
                    state.setText("");
                    LinearLayout dialogView = ui.col();
                    dialogView.setPadding(ui.d(20.0F), 0, ui.d(20.0F), 0);
                    EditText amount = ui.field("现金价格（元）", false, false);
                    amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    if (!response.isNull("amount_minor")) {
                        try {
                            // amount_minor is in hundredths: 1999 becomes 19.99 and 5 becomes
                            // 0.05. A value with its own fraction, such as 1.5, would need
                            // rounding at setScale(2), so it throws and the field stays empty.
                            amount.setText(new BigDecimal(response.getString("amount_minor"))
                                    .movePointLeft(2).setScale(2).toPlainString());
                        } catch (Exception ignored) {
                            // An unparseable amount leaves the field empty.
                        }
                    }
                    Switch enabled = new Switch(RightsPalette.context(host()));
                    enabled.setText("允许现金购买");
                    enabled.setChecked(response.optBoolean("enabled"));
                    ui.add(dialogView, amount, 56);
                    ui.add(dialogView, enabled, 52);
                    // The positive button gets no listener here; the real one is attached once the
                    // dialog is shown, so an invalid amount keeps the dialog open instead of it
                    // closing automatically.
                    AlertDialog dialog = RightsPalette.dialog(host()).setTitle("现金价格")
                            .setView(ui.scroll(dialogView))
                            .setNegativeButton("取消", null)
                            .setPositiveButton("保存", null)
                            .create();
                    dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(view -> {
                                String rawAmount = amount.getText().toString().trim();
                                // Accepts 0 or up to 12 digits without a leading zero plus up to
                                // two decimals, and the value must be above zero: 0.5 passes,
                                // while 0, 012 and 1.234 fail. The amount is sent as the entered
                                // decimal text, not in hundredths.
                                if (!rawAmount.matches("(0|[1-9][0-9]{0,11})(\\.[0-9]{1,2})?")
                                        || new BigDecimal(rawAmount).signum() <= 0) {
                                    amount.setError("请填写大于0且最多两位小数的价格");
                                    return;
                                }
                                try {
                                    // expected_revision comes from the read response; if it is
                                    // absent the exception shows a reread message and nothing is
                                    // queued.
                                    JSONObject input = scoped().put("product_id", id)
                                            .put("amount", rawAmount).put("enabled", enabled.isChecked())
                                            .put("expected_revision", response.getInt("revision"));
                                    // This dialog closes before prepare opens its own
                                    // confirmation.
                                    dialog.dismiss();
                                    prepare("cash-price-set", input);
                                } catch (Exception failure) {
                                    state.setText("请重新读取现金价格");
                                }
                            }));
                    dialog.show();
                    PageTheme.dialog(dialog);
                });
    }

    /**
     * Asks for confirmation, then gives input a new request_key and writes the operation, input
     * and key to the journal before sending. A crash or unconfirmed result therefore leaves a
     * record that load turns into recovery, resending the identical input with the same key. If
     * the journal write fails nothing is sent. Writing the record also replaces any draft.
     */
    private void prepare(String operation, JSONObject input) {
        if (busy || !current(generation)) {
            return;
        }
        RightsPalette.dialog(host()).setTitle("保存本次修改？")
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, ignored) -> {
                    if (!current(generation)) {
                        return;
                    }
                    try {
                        input.put("request_key", PublicLiveRepository.key());
                        pending = new JSONObject().put("operation", operation).put("input", input)
                                .put("request_key", input.getString("request_key"));
                        journal.save(pending);
                        send();
                    } catch (Exception failure) {
                        state.setText("未能安全保存待确认记录，尚未提交");
                    }
                })
                .show();
    }

    /**
     * Replaces the page with one button that resends the journaled request through send.
     */
    private void recovery() {
        clear();
        state.setText("上次保存结果尚未确认");
        ui.add(card(), ui.button("恢复上次保存", false, this::send), 48);
    }

    /**
     * Sends the journaled operation and input.
     */
    private void send() {
        if (busy || !current(generation)) {
            return;
        }
        // The counter advances even when the record proves incomplete below, so any earlier
        // pending callback is still dropped.
        int captured = ++generation;
        String operation = pending.optString("operation");
        JSONObject input = pending.optJSONObject("input");
        if (input == null) {
            state.setText("待确认记录不完整，未提交");
            return;
        }
        busy = true;
        state.setText("正在保存…");
        repo.merchantPayment(operation, input,
                (ok, unconfirmed, response, errorCode, errorMessage) -> {
                    if (!current(captured)) {
                        return;
                    }
                    busy = false;
                    if (!ok) {
                        failure(errorCode, unconfirmed);
                        // Any confirmed rejection lets the user drop the record and reload. An
                        // unconfirmed result keeps the record, and its button, shown in place of the
                        // form, resends the same request_key.
                        if (!unconfirmed) {
                            ui.add(card(), ui.button("重新读取后核对", false, () -> {
                                // A confirmed rejection clears the pending record before reloading.
                                try {
                                    journal.save(new JSONObject());
                                    pending = new JSONObject();
                                    readPage();
                                } catch (Exception failure) {
                                    state.setText("本机记录未能清理");
                                }
                            }), 48);
                        } else {
                            clear();
                            ui.add(card(), ui.button("恢复上次保存", false, this::send), 48);
                        }
                        return;
                    }
                    // On success the record is cleared before reloading; if clearing fails,
                    // recovery is shown again while the record is still in the journal.
                    try {
                        journal.save(new JSONObject());
                        pending = new JSONObject();
                        readPage();
                    } catch (Exception failure) {
                        recovery();
                    }
        });
    }

    /**
     * An unconfirmed outcome takes precedence over any error code; two conflict codes share one
     * reread message, three others get their own text, and anything else gets a generic retry
     * message.
     */
    private void failure(String errorCode, boolean unconfirmed) {
        state.setText(unconfirmed ? "保存结果尚未确认，请使用原记录恢复"
                : "PRODUCT_SNAPSHOT_CHANGED".equals(errorCode)
                        || "CONFIG_REVISION_CONFLICT".equals(errorCode)
                        ? "资料已在其他位置变化，请重新读取后核对"
                        : "SHOP_NOT_AUTHORIZED".equals(errorCode) ? "当前账号无法管理这家店铺"
                        : "IMAGE_OWNER_NOT_VERIFIED".equals(errorCode) ? "图片归属未通过核对，请使用本店上传的图片"
                        : "PRODUCT_MODERATION_REQUIRED".equals(errorCode) ? "商品审核状态不可在这里修改"
                        : "操作未完成，请重试");
    }

    /**
     * After onStop marks the page inactive, the next start reloads everything; busy is reset
     * because callbacks from before the stop were already invalidated by the generation bump.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!active && state != null) {
            active = true;
            busy = false;
            load();
        }
    }

    /**
     * Writes unsubmitted edits as a draft. It does nothing when no journal or record was loaded,
     * when a submission awaiting confirmation holds the journal, or when the session changed, so a
     * draft never overwrites a pending request or reaches another account.
     */
    private void saveDraft() {
        if (journal == null || pending == null || pending.has("request_key") || owner == null
                || !host().runtime().sessions.current(owner)) {
            return;
        }
        try {
            JSONObject draft = new JSONObject();
            // Settings mode stores untrimmed text with the revision it was read at; product mode
            // stores snapshot, images and shelf state; the list mode has nothing to save.
            if (shopPage() && data != null && !inputs.isEmpty()) {
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                    fields.put(entry.getKey(), entry.getValue().getText().toString());
                }
                draft.put("revision", data.optInt("revision")).put("fields", fields);
            } else if (product != null && shelf != null) {
                draft.put("snapshot", product.optString("snapshot"))
                        .put("images", new JSONArray(pictures))
                        .put("shelf", shelf.isChecked());
            } else {
                return;
            }
            pending = new JSONObject().put("draft", draft);
            journal.save(pending);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        // Unsaved edits are kept as a draft unless a submission is awaiting confirmation.
        saveDraft();
        // Bumping generation after the draft is saved drops every callback still in flight while
        // stopped.
        active = false;
        busy = false;
        generation++;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases view-bound state; the picker session is forgotten so a later picker result is
        // not applied.
        active = false;
        inputs.clear();
        pictures.clear();
        pickerOwner = null;
        media = null;
        super.onDestroyView();
    }
}
