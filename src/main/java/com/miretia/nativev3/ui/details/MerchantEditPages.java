/*
 * Builds the owner-only editor screens for a merchant's shop profile or for one product, selected
 * by the page key passed to create. load captures the signed-in session, checks a local journal
 * for an unresolved edit, then reads a server snapshot, checks that it belongs to that owner and
 * scope, builds the form and restores a draft saved against the same snapshot hash. confirm
 * collects the values and shows a dialog; on acceptance the edit is claimed in the journal under a
 * fresh request key, and only then does dispatch post it. Unconfirmed results stay pending, and
 * showPending and lookup query the receipt and allow a retry only with the same key and body. The
 * owner capture, pending, sending and the generation counter are shared across these callbacks so
 * that stale or duplicate replies are dropped.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.merchant.MerchantEditIntent;
import com.miretia.nativev3.merchant.MerchantEditStore;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Owner-only shop and product editors; each edit is journaled locally before it is sent. */
public final class MerchantEditPages {
    /**
     * Allowed shop_type values; load refuses any scope whose shop_type is outside this list before
     * making a server read.
     */
    private static final List<String> SHOP_TYPES = Arrays.asList("personal", "store", "brand");

    /**
     * Returns null for any other page key. The given scope Bundle is written into and then reused
     * as the fragment arguments, so it must be non-null and the caller's Bundle gains page_key.
     */
    public static Fragment create(String pageKey, Bundle scope) {
        if (!Arrays.asList("merchant-shop-edit", "merchant-product-edit").contains(pageKey)) return null;
        Fragment fragment = new Editor();
        scope.putString("page_key", pageKey);
        fragment.setArguments(scope);
        return fragment;
    }

    /**
     * One fragment serves both editors; page_key in the arguments picks the title, the product
     * branch in load and the page that is reopened after a rejection.
     */
    public static final class Editor extends RightsScreen {
        /**
         * Keyed by JSON field name; insertion order keeps collect, draft restore and the draft
         * contents in the same order as the form.
         */
        private final Map<String, EditText> inputs = new LinkedHashMap<>();
        /**
         * Last server snapshot that passed every check in load; its snapshot_sha256 ties both
         * drafts and submissions to the version the user saw.
         */
        private JSONObject snapshot;
        /**
         * Values sent along unchanged (business_license or image) plus the original price text;
         * collect starts from a copy of this, so these keys are included in every submission.
         */
        private JSONObject originalFields;
        private SessionManager.Capture owner;
        private MerchantEditStore journal;
        /**
         * Intent already claimed in the journal but not yet resolved; while it is set, confirm and
         * saveDraft do nothing, so no second edit can start.
         */
        private MerchantEditIntent pending;
        private Spinner currency;
        private SupportTextDraftStore draft;
        private AlertDialog confirmation;
        /**
         * True from a post until its callback runs; blocks dispatch and lookup from sending again
         * in the meantime.
         */
        private boolean sending;

        @Override
        protected String title() {
            return scope().getString("page_key", "").equals("merchant-product-edit") ? "修改商品资料" : "修改店铺资料";
        }

        /**
         * Every callback checks this, so a reply that arrives after detaching, a logout or an
         * account switch is ignored rather than applied to another session.
         */
        private boolean current() {
            return isAdded() && getActivity() != null && owner != null && host().runtime().sessions.current(owner);
        }

        @Override
        protected void load() {
            // The session is captured once; all later uid comparisons are made against this
            // capture.
            owner = host().runtime().sessions.capture();
            if (owner == null) { state.setText("请重新登录后修改本人资料"); return; }
            try {
                journal = new MerchantEditStore(host().runtime().storageContext());
                // If the journal cannot be read, nothing is sent, since an unresolved edit might
                // otherwise be resubmitted under a new key.
                pending = journal.pending(owner.stamp.uid, "catalog");
            } catch (Exception error) {
                state.setText("本机原提交记录未能安全读取，尚未发送修改"); return;
            }
            // An unresolved earlier edit takes priority: the user must settle it before a new form
            // is shown.
            if (pending != null) { showPending("上次原资料修改结果待核对"); return; }
            String shopType = scope().getString("shop_type", "");
            // The shop editor uses product id "0" to mean no product; the same value is sent in
            // the body and checked in argsFor.
            String productId = scope().getString("page_key", "").equals("merchant-product-edit")
                    ? scope().getString("product_id", "") : "0";
            if (!SHOP_TYPES.contains(shopType) || !(productId.equals("0") || MerchantPages.validOriginalId(productId))) {
                state.setText("请从本人店铺或商品记录选择修改"); return;
            }
            read("api_merchant_v3.php", "catalog_editor", fields("shop_type", shopType, "product_id", productId),
                    snapshot -> {
                        // Boolean.TRUE/FALSE.equals makes a missing key fail as well, so read_only
                        // must be exactly true, asset_operation_performed exactly false, and the
                        // hash must be 64 lowercase hex characters. Throwing here leaves the
                        // snapshot unused.
                        if (!current() || !owner.stamp.uid.equals(snapshot.optString("owner_uid"))
                                || !Boolean.TRUE.equals(snapshot.opt("read_only"))
                                || !Boolean.FALSE.equals(snapshot.opt("asset_operation_performed"))
                                || !snapshot.optString("snapshot_sha256").matches("[a-f0-9]{64}")) {
                            throw new JSONException("Original merchant scope unknown");
                        }
                        JSONObject shop = snapshot.getJSONObject("shop");
                        if (!owner.stamp.uid.equals(shop.optString("user_id"))
                                || !shopType.equals(shop.optString("shop_type"))
                                || !MerchantPages.validOriginalId(shop.optString("id"))) {
                            throw new JSONException("Original shop unknown");
                        }
                        JSONObject product = snapshot.optJSONObject("product");
                        // For a product edit, the product must exist, match the requested id and
                        // belong to the shop just checked.
                        if (!productId.equals("0") && (product == null || !productId.equals(product.optString("id"))
                                || !shop.optString("id").equals(product.optString("vendor_id")))) {
                            throw new JSONException("Original product unknown");
                        }
                        // Stored only after all ownership and scope checks have passed.
                        this.snapshot = snapshot;
                        clear();
                        // Inactive or missing eligibility shows a hint with no form and no submit
                        // button.
                        if (!Boolean.TRUE.equals(snapshot.opt("effective_active"))) {
                            hint("本人店铺资格当前未生效，请核对店铺和资格记录。"); return;
                        }
                        // With catalog writes unavailable, the data has been read but no form is
                        // built, so confirm cannot be reached.
                        if (!host().runtime().api.commerceCatalogWritesAvailable()) {
                            hint("原资料已读到，修改链路尚未完成验收。当前不会提交或更改原资料。");
                            return;
                        }
                        // Reset so a reload does not keep inputs or a spinner left over from an
                        // earlier snapshot.
                        inputs.clear(); currency = null;
                        LinearLayout form = card();
                        fact(form, "店铺编号", shop.getString("id"));
                        originalFields = new JSONObject();
                        if (product == null) {
                            originalFields.put("business_license", shop.optString("business_license"));
                            field(form, "店铺名称", "shop_name", shop.optString("shop_name"), 128, false);
                            field(form, "联系电话", "contact_phone", shop.optString("contact_phone"), 32, false);
                            field(form, "门店地址", "address", shop.optString("address"), 512, true);
                            hint("保留原资质图片和店铺资格，本次不变更审核结果、不收费。");
                        } else {
                            fact(form, "商品编号", productId);
                            originalFields.put("image", product.optString("images"));
                            String token = product.getString("price_token");
                            String ub = product.getString("price_ub");
                            // signum() > 0 counts only strictly positive prices. Example: token
                            // "5.00" and ub "0" give true and false, so the form opens with price
                            // "5.00" and spinner index 0. Both "0", or both positive, give equal
                            // flags and stop at the hint.
                            boolean tokenPositive = new BigDecimal(token).signum() > 0;
                            boolean ubPositive = new BigDecimal(ub).signum() > 0;
                            // Exactly one currency must carry a price; otherwise the listing is not editable here.
                            if (tokenPositive == ubPositive) {
                                hint("商品标价存在缺口或多币种，当前不推算和覆盖，请先核对价格。");
                                return;
                            }
                            field(form, "商品名称", "name", product.optString("title"), 255, false);
                            field(form, "商品说明", "description", product.optString("description"), 4000, true);
                            field(form, "价格", "price", tokenPositive ? token : ub, 20, false);
                            ui.add(form, ui.text("标价币种", 13, Ui.MUTED, false), -2);
                            currency = new Spinner(RightsPalette.context(getActivity()));
                            currency.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                                    new String[]{"通用卡", "算力卡"}));
                            // Index 0 stands for TOKEN and index 1 for UB; collect and draft
                            // restore use the same mapping.
                            currency.setSelection(tokenPositive ? 0 : 1);
                            ui.add(form, currency, 48);
                            field(form, "库存", "stock", product.getString("stock"), 10, false);
                            hint("保留商品图片和上架状态；修改标价与库存不创建订单、不收款、不自动重新上架。");
                        }
                        // The draft key includes uid, shop type and product id, so the shop and
                        // each product keep separate drafts.
                        draft = new SupportTextDraftStore(host().runtime().storageContext(), owner.stamp.uid,
                                "merchant_edit_" + shopType + "_" + productId);
                        try {
                            JSONObject saved = draft.load();
                            // The draft is applied only if it was saved against this same snapshot
                            // hash; after a server-side change the form keeps the fresh server
                            // values. Only String values for keys present in inputs are restored.
                            if (snapshot.getString("snapshot_sha256").equals(saved.optString("snapshot_sha256"))) {
                                JSONObject savedFields = saved.optJSONObject("fields");
                                if (savedFields != null) for (String key : inputs.keySet())
                                    if (savedFields.opt(key) instanceof String) inputs.get(key).setText(savedFields.getString(key));
                                if (currency != null && savedFields != null && Arrays.asList("TOKEN", "UB")
                                        .contains(savedFields.optString("currency")))
                                    currency.setSelection(savedFields.optString("currency").equals("TOKEN") ? 0 : 1);
                            }
                        } catch (Exception draftError) { state.setText("本机草稿未能读取，以下显示服务器原资料"); }
                        // The submit button is added only after the whole form has been built.
                        ui.add(content, ui.button("核对本次修改", true, this::confirm), 50);
                    });
        }

        private void field(LinearLayout r, String label, String key, String value, int limit, boolean wide) {
            ui.add(r, ui.text(label, 13, Ui.MUTED, false), -2);
            EditText input = ui.field(label, false, false);
            // The limit is raised to the existing length so that filters applied during setText do
            // not cut a stored value. Example: limit 32 with a 40-character phone number gives a
            // limit of 40.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Math.max(limit, value.length()))});
            input.setSingleLine(!wide);
            if (key.equals("price")) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Only the price records its original text, which collect later passes to
                // preserveUnedited.
                try { originalFields.put(key, value); } catch (JSONException error) { throw new IllegalStateException(error); }
            }
            input.setText(value); inputs.put(key, input);
            ui.add(r, input, wide ? 96 : 52); ui.gap(r, 12);
        }

        /**
         * Round-trips through toString so that writing edited values never changes originalFields.
         */
        private JSONObject collect() throws JSONException {
            JSONObject values = new JSONObject(originalFields.toString());
            for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                String text = entry.getValue().getText().toString().trim();
                if (entry.getKey().equals("price"))
                    text = DisplayNumbers.preserveUnedited(text, originalFields.optString("price", null));
                values.put(entry.getKey(), text);
            }
            // Currency is present only in the product form, where the spinner exists.
            if (currency != null) values.put("currency", currency.getSelectedItemPosition() == 0 ? "TOKEN" : "UB");
            return values;
        }

        /**
         * Skips when there is no built form or when an edit is pending, so a draft never records
         * values from the read-only pending view. Errors show a note and are not thrown.
         */
        private void saveDraft() {
            if (!current() || draft == null || snapshot == null || originalFields == null || pending != null) return;
            try { draft.save(new JSONObject().put("snapshot_sha256", snapshot.getString("snapshot_sha256"))
                    .put("fields", collect())); }
            catch (Exception ignored) { if (state != null) state.setText("本机草稿未能保存，当前没有发送修改"); }
        }

        private void confirm() {
            if (!current() || !isResumed() || sending || pending != null) return;
            try {
                JSONObject edited = collect();
                // The name key depends on which form was built; an empty name blocks the dialog.
                String name = edited.optString(inputs.containsKey("shop_name") ? "shop_name" : "name");
                if (name.isEmpty()) { state.setText("请填写名称"); return; }
                JSONObject shop = snapshot.getJSONObject("shop");
                String productId = snapshot.optJSONObject("product") == null ? "0"
                        : snapshot.getJSONObject("product").getString("id");
                // fields_json carries the full edited set, including the carried-through
                // originals, and snapshot_sha256 tells the server which version was edited.
                Map<String, String> body = fields("operation", productId.equals("0") ? "update_shop" : "update_product",
                        "shop_type", shop.getString("shop_type"), "shop_id", shop.getString("id"),
                        "product_id", productId, "snapshot_sha256", snapshot.getString("snapshot_sha256"),
                        "fields_json", edited.toString());
                // Each confirmation gets a new key: a 32-hex-digit UUID without dashes after the
                // prefix. Once claimed, retries reuse this key.
                MerchantEditIntent intent = new MerchantEditIntent(owner.stamp.uid,
                        "merchant_edit_" + UUID.randomUUID().toString().replace("-", ""), body);
                // Dismisses any earlier dialog so at most one confirmation is open.
                if (confirmation != null) confirmation.dismiss();
                String detail = productId.equals("0")
                        ? "店铺：" + name + "\n联系电话：" + edited.optString("contact_phone") + "\n地址：" + edited.optString("address")
                        : "商品：" + name + "\n标价：" + AssetNames.quantity(edited.optString("price"), edited.optString("currency"))
                        + "\n库存：" + edited.optString("stock");
                confirmation = RightsPalette.dialog(getActivity()).setTitle("本人核对本次修改")
                        .setMessage(detail + "\n仅编辑店铺资料，不付款、不退款、不授予新资格。")
                        .setNegativeButton("返回核对", null)
                        .setPositiveButton("确认保存", (dialog, which) -> {
                            // Checked again on click, because the session or fragment state may
                            // have changed while the dialog was open.
                            if (!current() || !isResumed() || !intent.uid.equals(owner.stamp.uid)) return;
                            // The claim is written before pending is set and before dispatch, so
                            // the key is on disk before anything is sent.
                            try { journal.claim(intent); pending = intent; dispatch(); }
                            catch (Exception error) {
                                // After a failed claim the journal is read again to learn whether
                                // an entry was stored anyway; only a stored entry offers a lookup.
                                try { pending = journal.pending(owner.stamp.uid, "catalog"); } catch (Exception ignored) {
                                    state.setText("本机原提交记录尚未安全核实，未发送修改"); return;
                                }
                                if (pending != null) showPending("原提交编号已保留，尚未确认是否已发送，请先查询");
                                else state.setText("本机原提交编号尚未安全保存，未发送修改");
                            }
                        }).create();
                confirmation.show(); PageTheme.dialog(confirmation);
            } catch (Exception error) { state.setText("请核对本次字段，当前没有提交修改"); }
        }

        /**
         * Used both for the first send and for a retry from lookup; it always posts the stored
         * payload of the pending intent, never re-collected form values.
         */
        private void dispatch() {
            if (!current() || !isResumed() || sending || pending == null || !pending.uid.equals(owner.stamp.uid)) return;
            MerchantEditIntent intent = pending;
            try {
                // If beforeDispatch throws, nothing is posted and the pending view is shown.
                journal.beforeDispatch(intent);
                sending = true;
                // Each request increments generation; a callback whose token no longer matches
                // belongs to a superseded request and is ignored.
                int token = ++generation;
                state.setText("正在保存原资料，请勿重复提交…");
                host().runtime().api.post("api_commerce_v31.php", "catalog_commit",
                        fields("payload_json", intent.payload().toString(), "confirmed_json", "true"), result -> {
                            if (!current() || token != generation || !intent.uid.equals(owner.stamp.uid)) return;
                            sending = false;
                            // Success also requires the receipt to match the intent; a bare
                            // SUCCESS status is not enough.
                            if (result.status == LegacyApiClient.Status.SUCCESS && intent.matchesReceipt(result.data)) {
                                resolved(intent); return;
                            }
                            // A rejection other than REQUEST_CONFLICT is taken as final: the
                            // journal entry is resolved and a reload is offered. A conflict or any
                            // other status keeps the intent pending for lookup.
                            if (result.status == LegacyApiClient.Status.REJECTED
                                    && !"REQUEST_CONFLICT".equals(result.errorCode)) {
                                try { journal.resolve(intent); pending = null; clear(); state.setText(result.message);
                                    nav(card(), "重新读取本人原资料", null, scope().getString("page_key"), new Bundle(scope()));
                                } catch (Exception ignored) { showPending("本机原提交结果仍待安全核对"); }
                            } else showPending("保存结果尚未确认，请保留原编号查询");
                        });
            } catch (Exception error) { sending = false; showPending("原提交尚未取得成功回执，请先核对原编号"); }
        }

        /**
         * The journal is resolved first; if that fails, the intent stays pending, so the next load
         * shows it again instead of allowing a new edit.
         */
        private void resolved(MerchantEditIntent intent) {
            if (!current() || !intent.uid.equals(owner.stamp.uid)) return;
            try { journal.resolve(intent); } catch (Exception error) {
                pending = intent; showPending("服务器已回执，本机记录仍待安全保存，请查询原编号"); return;
            }
            pending = null; boolean drafted = true;
            // The draft is cleared only after the journal is resolved; a failed clear is shown to
            // the user but does not undo the result.
            if (draft != null) try { draft.clear(); } catch (Exception ignored) { drafted = false; }
            clear(); state.setText(""); hint("本次资料保存回执已核实。原资料可能继续发生变化，可重新读取核对当前状态。");
            if (!drafted) hint("旧编辑草稿清理尚未确认，重新进入时会先核对服务器原资料版本。");
            // The operation stored in the intent picks the detail page, not the current page key.
            nav(card(), "核对最新原资料", null, intent.fields.get("operation").equals("update_shop")
                    ? "merchant-profile" : "merchant-product-detail", argsFor(intent));
        }

        /**
         * product_id is added only for product edits, so the shop profile page receives shop_type
         * alone.
         */
        private Bundle argsFor(MerchantEditIntent intent) {
            Bundle scope = new Bundle(); scope.putString("shop_type", intent.fields.get("shop_type"));
            if (!intent.fields.get("product_id").equals("0")) scope.putString("product_id", intent.fields.get("product_id"));
            return scope;
        }

        /**
         * Shows the values confirmed earlier, taken from the stored fields_json; whether shop_name
         * is present decides between the shop and product layouts.
         */
        private void showPending(String note) {
            clear(); state.setText(""); if (pending == null) return;
            LinearLayout replay = card(); ui.add(replay, ui.text(note, 18, Ui.INK, true), -2);
            fact(replay, "店铺编号", pending.fields.get("shop_id"));
            fact(replay, "商品编号", pending.fields.get("product_id"));
            try { JSONObject values = new JSONObject(pending.fields.get("fields_json"));
                if (values.has("shop_name")) { fact(replay, "此前确认的店铺名称", values.getString("shop_name"));
                    fact(replay, "此前确认的联系电话", values.getString("contact_phone"));
                    fact(replay, "此前确认的地址", values.getString("address")); }
                else { fact(replay, "此前确认的商品名称", values.getString("name"));
                    fact(replay, "此前确认的标价", AssetNames.quantity(values.getString("price"), values.getString("currency")));
                    fact(replay, "此前确认的库存", values.getString("stock")); }
            } catch (JSONException ignored) { state.setText("原提交内容未能完整核对，暂不允许重试"); return; }
            hint("未确认的原提交不会换编号重发。请先查询回执，再决定使用同一原编号和原内容重试。");
            ui.add(replay, ui.button("查询本次提交回执", false, this::lookup), 48);
        }

        /**
         * Shares the sending flag and the generation counter with dispatch, so a lookup and a send
         * cannot both be awaiting replies.
         */
        private void lookup() {
            if (!current() || sending || pending == null || !pending.uid.equals(owner.stamp.uid)) return;
            MerchantEditIntent intent = pending; sending = true; int token = ++generation;
            host().runtime().api.post("api_commerce_v31.php", "catalog_receipt", fields("client_request_id", intent.key), result -> {
                if (!current() || token != generation || !intent.uid.equals(owner.stamp.uid)) return;
                sending = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                    // Resolved only when found is true, the echoed key matches and the nested
                    // result matches the intent.
                    if (Boolean.TRUE.equals(result.data.opt("found")) && intent.key.equals(result.data.optString("client_request_id"))
                            && intent.matchesReceipt(result.data.optJSONObject("result"))) { resolved(intent); return; }
                    // A retry is offered only when the server reports not found for this exact key
                    // and allows a retry with the same key and body; the button resends through
                    // dispatch.
                    if (Boolean.FALSE.equals(result.data.opt("found")) && intent.key.equals(result.data.optString("client_request_id"))
                            && "same_original_key_and_body_only".equals(result.data.optString("retry_policy"))) {
                        showPending("当前暂未查询到成功回执");
                        ui.add(content, ui.button("核对并使用原内容重试", true, () -> {
                            if (!current() || !isResumed()) return;
                            confirmation = RightsPalette.dialog(getActivity()).setTitle("仅重试原编号与原内容")
                                    .setMessage("本次不会创建新编号，也不会采用新编辑内容。仅提交此前已确认的原资料修改。")
                                    .setNegativeButton("继续核对", null).setPositiveButton("使用原编号重试", (d, w) -> dispatch()).create();
                            confirmation.show(); PageTheme.dialog(confirmation);
                        }), 50);
                    } else state.setText("原回执未完整匹配，暂不确认保存成功");
                } else state.setText(result.message);
            });
        }

        /**
         * The draft is saved before the dialog is dismissed, while inputs and snapshot are still
         * in place.
         */
        @Override
        public void onStop() { saveDraft(); if (confirmation != null) { confirmation.dismiss(); confirmation = null; } super.onStop(); }
        @Override
        public void onDestroyView() {
            // Clears field text and drops the snapshot and owner references; errors on journal
            // close are ignored so teardown always finishes.
            if (confirmation != null) confirmation.dismiss();
            for (EditText input : inputs.values()) input.setText(""); inputs.clear(); snapshot = null;
            originalFields = null; owner = null; if (journal != null) try { journal.close(); } catch (Exception ignored) {}
            super.onDestroyView();
        }
    }
}
