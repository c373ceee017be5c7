/*
 * Builds read-only Android fragments that show the signed-in owner's historical mining,
 * shopping-voucher and compute records, and holds the validators every response must pass before
 * it is drawn. create maps a route string to one of three OwnerPage subclasses. Each page's load
 * or fetch calls read on a fixed endpoint, and inside the callback runs the matching contract
 * check, which starts with envelope, before clear() and rendering. The contracts reject a response
 * whose scope, owner uid, side-effect flags, field types, id order or pagination cursor disagree
 * with the request. Voucher and Compute keep a seen map across older pages that each load resets,
 * and OwnerPage drops shown content on pause and may reload on the next resume.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only pages over the owner's legacy rights records; every response is checked to report no side effects. */
public final class LegacyRightsPages {
    /**
     * Fixed value that the mining response's source_sha256 field must equal exactly, or
     * miningContract rejects the response.
     */
    private static final String MINING_SOURCE =
            "0a5b356423222d9038a246a19bc6f2dc6953ab9aa9c7986d25243519cb283214";
    /**
     * Fixed value that the voucher response's source_sha256 must equal in voucherContract.
     */
    private static final String VOUCHER_SOURCE =
            "e83368e5063ae258827472858995d682417192e72b890f80f144f28d04f1f429";
    /**
     * Fixed value that the compute response's source_sha256 must equal in computeContract.
     */
    private static final String COMPUTE_SOURCE =
            "1f27909821784e714ecf1cd867e57e2fea1ebd6e0ad897b61505acdfe7b07e32";
    /**
     * Decimal form of 2^64-1, the largest unsigned 64-bit value. id and cursor compare 20-digit
     * strings against it lexically, which orders them correctly because both have the same length
     * and no leading zeros.
     */
    private static final String UNSIGNED_64 = "18446744073709551615";
    /**
     * Private constructor: the class only holds static helpers and the nested page types.
     */
    private LegacyRightsPages() {}

    /**
     * Returns a new page for a known route, or null for any other route. Each page type accepts
     * several aliases: a legacy- prefixed id, a path, and the same path with a leading slash.
     */
    public static Fragment create(String route, Bundle extras) {
        Fragment page = null;
        // Mining matches only its three aliases.
        if (Arrays.asList("legacy-pages-tools-mining_beta",
                "pages/tools/mining_beta", "/pages/tools/mining_beta").contains(route)) {
            page = new Mining();
        }
        // Both the alias list and the internal route voucher-original-records open Voucher. The
        // wallet page links its four record kinds to that internal route.
        if (Arrays.asList("legacy-pages-apps-shopping-voucher",
                "pages/apps/shopping-voucher", "/pages/apps/shopping-voucher")
                .contains(route)) page = new Voucher();
        if ("voucher-original-records".equals(route)) page = new Voucher();
        // Compute takes aliases for two legacy paths plus compute-original-records, the route its
        // holding page uses to open the orders list.
        if (Arrays.asList("legacy-pages-project-compute-ecosystem",
                "pages/project/compute-ecosystem", "/pages/project/compute-ecosystem",
                "legacy-pages-project-compute-income",
                "pages/project/compute-income", "/pages/project/compute-income",
                "compute-original-records").contains(route)) page = new Compute();
        // The page gets its own Bundle built from extras, or an empty one when extras is null, so
        // scope() lookups later always have arguments to read.
        if (page != null) page.setArguments(extras == null ? new Bundle() : new Bundle(extras));
        return page;
    }

    /**
     * Reads key as a JSON string. org.json's get throws JSONException when the key is absent, and
     * a number, boolean, null or object value is rejected too, so the id 5 sent as a number fails
     * while "5" passes.
     */
    private static String exact(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("original string missing");
        return (String) value;
    }

    /**
     * Accepts a positive decimal id of 1 to 20 digits with no leading zero that fits in an
     * unsigned 64-bit value. "0" and "007" fail the pattern, and "18446744073709551616" fails the
     * UNSIGNED_64 comparison. Because leading zeros are excluded, the ordering checks in the
     * contracts can compare ids by length first and then lexically.
     */
    private static String id(JSONObject object, String key) throws JSONException {
        String value = exact(object, key);
        if (!value.matches("[1-9][0-9]{0,19}") || value.length() == 20 && value.compareTo(UNSIGNED_64) > 0)
            throw new JSONException("id invalid");
        return value;
    }

    /**
     * Validates a paging cursor from arguments or a previous response. Unlike id it also allows
     * "0", which the contracts treat as no upper bound, meaning the newest page. A null or
     * malformed value throws IllegalArgumentException, which both fetch methods catch.
     */
    private static String cursor(String value) {
        if (value == null || !value.matches("0|[1-9][0-9]{0,19}")
                || value.length() == 20 && value.compareTo(UNSIGNED_64) > 0)
            throw new IllegalArgumentException("Original cursor required");
        return value;
    }

    /**
     * Checks a decimal amount string: an optional minus sign, an integer part of up to 24 digits
     * with no leading zeros, and an optional fraction of 1 to 8 digits. For example "-12.5"
     * passes, while "1e5", "01" and "1.123456789" fail. The value is returned unchanged so callers
     * display the server's own text.
     */
    private static String number(JSONObject object, String key, boolean mayBeNull) throws JSONException {
        // When nulls are allowed and the key is present with a JSON null, a fixed placeholder text
        // is returned instead of an amount. An absent key still falls through to exact and throws.
        if (mayBeNull && object.has(key) && object.isNull(key)) return "\u672a\u8fd4\u56de";
        String value = exact(object, key);
        if (!value.matches("-?(0|[1-9][0-9]{0,23})(\\.[0-9]{1,8})?"))
            throw new JSONException("original amount invalid");
        return value;
    }

    /**
     * Requires key to be present and to hold either JSON null or a string. A missing key or a
     * non-string value such as a number throws, so optional timestamps must still be sent
     * explicitly.
     */
    private static void nullableText(JSONObject object, String key) throws JSONException {
        if (!object.has(key) || !object.isNull(key) && !(object.get(key) instanceof String))
            throw new JSONException("source field missing");
    }

    /**
     * Common checks on every response. The schema constant must match, owner_uid must equal the
     * session uid, kind must equal the kind that was requested, and read_only must be the JSON
     * boolean true.
     */
    static void envelope(JSONObject data, String uid, String expectedKind) throws JSONException {
        if (!"miretia-native-legacy-rights-v1".equals(exact(data, "schema"))
                || !uid.equals(exact(data, "owner_uid"))
                || !expectedKind.equals(exact(data, "kind"))
                || !Boolean.TRUE.equals(data.get("read_only")))
            throw new JSONException("rights scope mismatch");
        // Each of these six flags must be present and exactly Boolean.FALSE. A missing key makes
        // get throw, and the string "false" is not equal to Boolean.FALSE, so either one fails the
        // response.
        for (String flag : Arrays.asList("asset_operations_performed",
                "claim_performed", "settlement_performed", "wallet_created",
                "trade_expiry_processed", "bank_receipt_verified")) {
            if (!Boolean.FALSE.equals(data.get(flag)))
                throw new JSONException("unexpected side effects");
        }
    }

    /**
     * Validates the mining response: the envelope with kind mining, the fixed source value,
     * eligibility and claim both reported false, and a record whose presence agrees with
     * source_record_exists.
     */
    static void miningContract(JSONObject data, String uid) throws JSONException {
        envelope(data, uid, "mining");
        if (!MINING_SOURCE.equals(exact(data, "source_sha256"))
                || !Boolean.FALSE.equals(data.get("eligibility_verified"))
                || !Boolean.FALSE.equals(data.get("claim_enabled")))
            throw new JSONException("mining proof invalid");
        // source_record_exists must be a real boolean and record must be present, even if it is
        // null, before the two are compared.
        if (!(data.get("source_record_exists") instanceof Boolean) || !data.has("record"))
            throw new JSONException("activation missing");
        // A null record is valid only when source_record_exists is false. In that case there is
        // nothing more to check.
        if (data.isNull("record")) {
            if (data.getBoolean("source_record_exists"))
                throw new JSONException("activation presence mismatch");
            return;
        }
        // A non-null record paired with source_record_exists false is the opposite mismatch and is
        // also rejected.
        if (!data.getBoolean("source_record_exists"))
            throw new JSONException("activation presence mismatch");
        JSONObject record = data.getJSONObject("record");
        id(record, "id");
        // claim_count must be a string of 1 to 10 digits. Leading zeros are allowed here, unlike
        // ids.
        if (!exact(record, "claim_count").matches("[0-9]{1,10}"))
            throw new JSONException("claim count invalid");
        for (String key : Arrays.asList("activated_at", "expires_at",
                "last_claim_date", "created_at")) nullableText(record, key);
    }

    /**
     * Validates a voucher response for one kind. kind is wallet, ledger, conversions, trades or
     * orders, and cursor is the before_id that was sent. Wallet responses are single-record and
     * unpaged. The other kinds are pages of at most 30 rows whose ids must strictly decrease and
     * stay below the cursor.
     */
    static void voucherContract(JSONObject data, String uid, String kind,
                                String cursor) throws JSONException {
        envelope(data, uid, kind);
        // The asset code must be the fixed MHOT and the source value must match VOUCHER_SOURCE.
        if (!"MHOT".equals(exact(data, "asset_code"))
                || !VOUCHER_SOURCE.equals(exact(data, "source_sha256")))
            throw new JSONException("voucher source invalid");
        // These three meaning flags must each be exactly false.
        for (String flag : Arrays.asList("cash_equivalent_verified",
                "hotdrama_balance_merged", "trade_actions_enabled")) {
            if (!Boolean.FALSE.equals(data.get(flag)))
                throw new JSONException("voucher meaning invalid");
        }
        // Every kind, including wallet, must carry a boolean has_more and a next_before key, even
        // when next_before is null.
        if (!(data.get("has_more") instanceof Boolean) || !data.has("next_before"))
            throw new JSONException("voucher page missing");
        if ("wallet".equals(kind)) {
            if (!data.has("asset") || !data.has("wallet")
                    || !(data.get("source_asset_exists") instanceof Boolean)
                    || !(data.get("source_wallet_exists") instanceof Boolean))
                throw new JSONException("wallet existence missing");
            // Each existence flag must be the opposite of whether its object is null. For example,
            // source_wallet_exists true with wallet null makes both sides true, so the response is
            // rejected.
            if (data.getBoolean("source_asset_exists") == data.isNull("asset")
                    || data.getBoolean("source_wallet_exists") == data.isNull("wallet"))
                throw new JSONException("wallet existence mismatch");
            if (!data.isNull("asset")) {
                JSONObject asset = data.getJSONObject("asset");
                id(asset, "id");
                if (!"MHOT".equals(exact(asset, "code")))
                    throw new JSONException("wrong asset");
                exact(asset, "name");
            }
            // A wallet is accepted only with an asset. The UI relies on this: a null asset shows
            // its own hint before the wallet is checked.
            if (!data.isNull("wallet")) {
                if (data.isNull("asset"))
                    throw new JSONException("wallet without asset");
                JSONObject wallet = data.getJSONObject("wallet");
                // Both quantities may be JSON null, which number turns into the placeholder, but
                // otherwise they must be well-formed amounts.
                number(wallet, "quantity", true);
                number(wallet, "frozen_quantity", true);
                nullableText(wallet, "updated_at");
            }
            // The wallet view is one record, so it must report has_more false and a null
            // next_before.
            if (data.getBoolean("has_more") || !data.isNull("next_before"))
                throw new JSONException("wallet pagination invalid");
            return;
        }
        JSONArray items = data.getJSONArray("items");
        // Pages hold at most 30 rows. The has_more check below treats exactly 30 rows as a full
        // page.
        if (items.length() > 30) throw new JSONException("too many rows");
        // ceiling is the exclusive upper bound for the next id, and last becomes the final id on
        // the page. Both start at the requested cursor.
        String ceiling = cursor; String last = cursor;
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i); String current = id(row, "id");
            // Enforces strictly descending numeric order without parsing. A longer id is larger,
            // and equal-length ids compare lexically. With cursor "0" the first row is unbounded,
            // so for ids 105, 103, 99 the check passes, while 105 followed by 105 or 106 throws.
            if (!"0".equals(ceiling) && (current.length() > ceiling.length()
                    || current.length() == ceiling.length()
                    && current.compareTo(ceiling) >= 0))
                throw new JSONException("invalid original order");
            // Each accepted id becomes the bound for the next row. After the loop, last holds the
            // smallest id.
            ceiling = last = current;
            nullableText(row, "created_at");
            // The fields required on each row depend on kind. An unrecognised kind throws inside
            // the loop, so it is only rejected when the page has at least one row.
            if ("ledger".equals(kind)) {
                number(row, "amount", false); number(row, "balance_after", false);
                exact(row, "entry_type"); exact(row, "reference_type");
                exact(row, "reference_id");
            } else if ("conversions".equals(kind)) {
                number(row, "amount", false); exact(row, "status");
                nullableText(row, "completed_at");
            } else if ("trades".equals(kind)) {
                for (String money : Arrays.asList("quantity", "unit_price", "payable_amount"))
                    number(row, money, false);
                exact(row, "status"); exact(row, "trade_type");
                // owner_role must be one of the three listed values. Voucher's dialog later checks
                // it for seller.
                if (!Arrays.asList("seller", "buyer", "both").contains(exact(row, "owner_role")))
                    throw new JSONException("owner role invalid");
                for (String time : Arrays.asList("paid_at", "confirmed_at",
                        "expires_at", "updated_at")) nullableText(row, time);
            } else if ("orders".equals(kind)) {
                for (String money : Arrays.asList("quantity", "filled_quantity",
                        "reserved_quantity", "face_price", "seller_price"))
                    number(row, money, false);
                exact(row, "status"); nullableText(row, "updated_at");
            } else throw new JSONException("unknown kind");
        }
        // A page that claims more must be full (30 rows) and must name its own last id as
        // next_before. For example, a page ending at id 71 must send next_before "71". A final
        // page must send a null next_before.
        if (data.getBoolean("has_more")) {
            if (items.length() != 30 || !last.equals(exact(data, "next_before")))
                throw new JSONException("next cursor mismatch");
        } else if (!data.isNull("next_before"))
            throw new JSONException("unexpected cursor");
    }

    /**
     * Validates a compute response. kind holding is a single unpaged record. kind orders is a
     * descending page, checked the same way as voucher pages. Any other kind is rejected after the
     * common flags are checked.
     */
    static void computeContract(JSONObject data, String uid, String kind,
                                String cursor) throws JSONException {
        envelope(data, uid, kind);
        // The source value must match COMPUTE_SOURCE, and retired must be exactly true.
        if (!COMPUTE_SOURCE.equals(exact(data, "source_sha256"))
                || !Boolean.TRUE.equals(data.get("retired")))
            throw new JSONException("compute source invalid");
        // Each of these four flags must be exactly false.
        for (String flag : Arrays.asList("sale_active", "refund_verified",
                "income_verified", "trade_actions_enabled")) {
            if (!Boolean.FALSE.equals(data.get(flag)))
                throw new JSONException("compute meaning invalid");
        }
        if (!(data.get("has_more") instanceof Boolean) || !data.has("next_before"))
            throw new JSONException("compute pagination missing");
        if ("holding".equals(kind)) {
            // For holding, record presence must match source_record_exists, and pagination must be
            // off: has_more false and next_before null.
            if (!data.has("record") || !(data.get("source_record_exists") instanceof Boolean)
                    || data.getBoolean("source_record_exists") == data.isNull("record")
                    || data.getBoolean("has_more") || !data.isNull("next_before"))
                throw new JSONException("compute existence invalid");
            if (!data.isNull("record")) {
                JSONObject record = data.getJSONObject("record");
                // shares is a signed string of up to 10 digits, and each paid total is an amount
                // or JSON null.
                if (!exact(record, "shares").matches("-?[0-9]{1,10}"))
                    throw new JSONException("original shares invalid");
                for (String key : Arrays.asList("total_paid_ub", "total_paid_token",
                        "total_paid_cny")) number(record, key, true);
            }
            return;
        }
        if (!"orders".equals(kind)) throw new JSONException("compute kind invalid");
        JSONArray items = data.getJSONArray("items");
        if (items.length() > 30) throw new JSONException("compute page too long");
        // Same descending-id walk as in voucherContract: ceiling starts at the requested cursor,
        // and "0" means unbounded.
        String ceiling = cursor, last = cursor;
        for (int i = 0; i < items.length(); i++) {
            JSONObject order = items.getJSONObject(i); String current = id(order, "id");
            if (!"0".equals(ceiling) && (current.length() > ceiling.length()
                    || current.length() == ceiling.length()
                    && current.compareTo(ceiling) >= 0))
                throw new JSONException("compute order invalid");
            ceiling = last = current;
            if (!exact(order, "shares").matches("-?[0-9]{1,10}"))
                throw new JSONException("original shares invalid");
            number(order, "amount_rmb", false); exact(order, "status");
            for (String time : Arrays.asList("reservation_expires_at", "paid_at",
                    "created_at", "updated_at")) nullableText(order, time);
        }
        // A page with has_more true must have 30 rows and a next_before equal to its smallest id.
        // A final page must send a null next_before.
        if (data.getBoolean("has_more")) {
            if (items.length() != 30 || !last.equals(exact(data, "next_before")))
                throw new JSONException("compute cursor invalid");
        } else if (!data.isNull("next_before"))
            throw new JSONException("compute cursor unexpected");
    }

    /**
     * Base for the three pages. It adds the session uid lookup and the pause and resume handling
     * that hides records while the page is not visible.
     */
    private abstract static class OwnerPage extends RightsScreen {
        private boolean hidden;
        /**
         * The uid comes from the current session capture. The contracts compare it with owner_uid
         * so that a response for another account is rejected.
         */
        protected String uid() { return host().runtime().sessions.capture().stamp.uid; }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle saved) {
            // A freshly created view starts not hidden, so the first onResume does not trigger a
            // second load.
            hidden = false;
            return super.onCreateView(inflater, container, saved);
        }
        @Override public void onPause() {
            // Increments the inherited generation counter and clears requesting before the shown
            // records are removed. A fixed message replaces the status text, and hidden marks that
            // a reload is due on return.
            generation++; requesting = false;
            if (content != null) content.removeAllViews();
            if (state != null) state.setText("\u8fd4\u56de\u540e\u91cd\u65b0\u8bfb\u53d6\u672c\u4eba\u8bb0\u5f55");
            clearRetry(); hidden = true; super.onPause();
        }
        /**
         * Reloads only when the page was hidden by onPause and its view still exists. Without a
         * current session it shows a fixed sign-in message instead of loading.
         */
        @Override public void onResume() {
            super.onResume();
            if (hidden && content != null) {
                hidden = false;
                if (host().runtime().sessions.capture() != null) load();
                else state.setText("\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u67e5\u770b\u672c\u4eba\u8bb0\u5f55");
            }
        }
    }

    /**
     * Single-record page for the owner's legacy mining activation. It has no paging and sends no
     * extra request fields.
     */
    public static final class Mining extends OwnerPage {
        @Override protected String title() { return "\u901a\u7528\u5361\u798f\u5229\u539f\u8bb0\u5f55"; }
        /**
         * resetLedgerBatch runs before the request. In the callback, miningContract runs before
         * clear(), so a rejected response throws before the existing content is cleared.
         */
        @Override protected void load() {
            resetLedgerBatch();
            read("api_account_v3.php", "own_legacy_mining", Collections.emptyMap(), data -> {
                LegacyRightsPages.miningContract(data, uid()); clear();
                // The navigation entry is added before the empty-or-record branch, so it appears
                // in both cases.
                nav(content, "\u6838\u5bf9\u672c\u4eba\u539f\u5185\u6d4b\u6fc0\u6d3b\u8d44\u683c", null,
                        "original-legacy-rights-operation",
                        args("operation", "mining_activation"));
                // The contract has already tied a null record to source_record_exists false, so
                // this branch is a genuine absence.
                if (data.isNull("record")) {
                    empty("\u672a\u67e5\u5230\u672c\u4eba\u539f\u6fc0\u6d3b\u8bb0\u5f55");
                    hint("\u672c\u6b21\u672a\u6fc0\u6d3b\u3001\u9886\u53d6\u6216\u8865\u53d1\uff1b\u672a\u67e5\u5230\u8bb0\u5f55\u4e0d\u4ee3\u8868\u4f59\u989d\u4e3a\u96f6\u3002");
                    return;
                }
                // The id and claim_count were validated as strings, so getString returns them as
                // sent. Nullable timestamps go through text.
                JSONObject record = data.getJSONObject("record"); LinearLayout card = card();
                fact(card, "\u539f\u8bb0\u5f55\u7f16\u53f7", record.getString("id"));
                fact(card, "\u539f\u6fc0\u6d3b\u65f6\u95f4", text(record, "activated_at"));
                fact(card, "\u539f\u5230\u671f\u65f6\u95f4", text(record, "expires_at"));
                fact(card, "\u539f\u5df2\u9886\u53d6\u6b21\u6570", record.getString("claim_count"));
                fact(card, "\u539f\u6700\u8fd1\u9886\u53d6\u65e5\u671f", text(record, "last_claim_date"));
                hint("\u6309\u5f53\u524d\u914d\u7f6e\uff0c\u5317\u4eac\u65f6\u95f4\u6bcf\u65e5 04:00 \u81ea\u52a8\u53d1\u653e\uff0c04:10 \u8865\u8dd1\uff1b\u8fd9\u4e0d\u4fdd\u8bc1\u6bcf\u6b21\u6216\u6bcf\u7b14\u4e00\u5b9a\u5230\u8d26\uff0c\u662f\u5426\u5b8c\u6210\u4ee5\u672c\u4eba\u539f\u53d1\u653e\u8bb0\u5f55\u548c\u94b1\u5305\u6d41\u6c34\u4e3a\u51c6\u3002");
                hint("\u8fd9\u91cc\u4ec5\u6838\u5bf9\u5386\u53f2\u539f\u8bb0\u5f55\uff0c\u4e0d\u5224\u5b9a\u5f53\u524d\u9886\u53d6\u8d44\u683c\u6216\u8865\u7b97\u6536\u76ca\u3002\u94b1\u5305\u4f59\u989d\u8bf7\u67e5\u770b\u5bf9\u5e94\u8d44\u4ea7\u660e\u7ec6\u3002");
            });
        }
    }

    /**
     * Compute records page. The holding kind shows one summary card with links. The orders kind
     * pages through order rows, newest first, with a button that loads older rows.
     */
    public static final class Compute extends OwnerPage {
        /**
         * Accumulates order rows by id across successive older pages in first-seen order. A
         * repeated id replaces the stored row but keeps its position. load empties it.
         */
        private final LinkedHashMap<String, JSONObject> seen = new LinkedHashMap<>();
        @Override protected String title() { return "\u7b97\u529b\u5386\u53f2\u539f\u8bb0\u5f55"; }
        /**
         * Each load starts over from the before_id argument, or "0" (newest) when it is absent.
         */
        @Override protected void load() { resetLedgerBatch(); seen.clear(); fetch(scope().getString("before_id", "0")); }
        /**
         * Reads compute_kind from the arguments, defaulting to holding. Any value other than
         * holding or orders throws IllegalArgumentException, which fetch catches.
         */
        private String kind() {
            String selected = scope().getString("compute_kind", "holding");
            if (!Arrays.asList("holding", "orders").contains(selected))
                throw new IllegalArgumentException("compute scope");
            return selected;
        }
        /**
         * Requests one compute page before the requested cursor. page and next are final because
         * the response callback captures them and passes them to computeContract.
         */
        private void fetch(String requested) {
            final String page;
            final String next;
            // A bad kind or cursor shows a fixed message, blanks the status text and sends no
            // request.
            try { page = kind(); next = LegacyRightsPages.cursor(requested); } catch (RuntimeException ignored) {
                clear(); empty("\u8bf7\u4ece\u672c\u4eba\u5386\u53f2\u6743\u76ca\u91cd\u65b0\u9009\u62e9\u7b97\u529b\u539f\u8bb0\u5f55\u3002");
                state.setText(""); return;
            }
            read("api_account_v3.php", "own_legacy_compute", fields("kind", page,
                    "before_id", next), data -> {
                // The contract checks order against next, the cursor that was actually sent, so a
                // page that repeats or skips upward past the previous page is rejected.
                LegacyRightsPages.computeContract(data, uid(), page, next); clear();
                hint("\u7b97\u529b\u4efd\u989d\u5df2\u4e0b\u67b6\u3002\u8fd9\u91cc\u4ec5\u67e5\u770b\u672c\u4eba\u4fdd\u7559\u7684\u539f\u8bb0\u5f55\uff0c\u672a\u6838\u5b9e\u6bcf\u5355\u9000\u6b3e\u6216\u6536\u76ca\u5230\u8d26\u3002");
                if ("holding".equals(page)) {
                    if (data.isNull("record")) empty("\u672a\u67e5\u5230\u672c\u4eba\u539f\u4efd\u989d\u8bb0\u5f55\uff0c\u672a\u63a8\u7b97\u4e3a\u96f6");
                    else {
                        JSONObject record = data.getJSONObject("record"); LinearLayout card = card();
                        fact(card, "\u539f\u8bb0\u5f55\u4efd\u989d", record.getString("shares"));
                        // These totals go through number again to turn a JSON null into the
                        // placeholder, rather than being shown raw.
                        fact(card, "\u539f\u7d2f\u8ba1\u652f\u4ed8 \u7b97\u529b\u5361", LegacyRightsPages.number(record, "total_paid_ub", true));
                        fact(card, "\u539f\u7d2f\u8ba1\u652f\u4ed8 \u901a\u7528\u5361", LegacyRightsPages.number(record, "total_paid_token", true));
                        fact(card, "\u539f\u7d2f\u8ba1\u652f\u4ed8\u4eba\u6c11\u5e01", LegacyRightsPages.number(record, "total_paid_cny", true));
                    }
                    // The links card is added after the record, or after the empty message, so it
                    // appears whether or not a holding exists.
                    LinearLayout card = card();
                    nav(card, "\u672c\u4eba\u7b97\u529b\u5728\u7ebf\u539f\u5355", null,
                            "compute-original-records", args("compute_kind", "orders"));
                    nav(card, "\u672c\u4eba\u798f\u5229\u5361\u5386\u53f2\u6863\u6848", null, "shareholder-history", new Bundle());
                    nav(card, "\u672c\u4eba\u539f\u73b0\u91d1\u8d26\u6237", null, "cash", new Bundle());
                } else {
                    // An empty page shows a message, but any rows gathered from earlier pages in
                    // seen are still drawn below it.
                    JSONArray rows = data.getJSONArray("items");
                    if (rows.length() == 0) empty("\u672c\u9875\u672a\u8fd4\u56de\u672c\u4eba\u7b97\u529b\u5728\u7ebf\u539f\u5355");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i); seen.put(row.getString("id"), row);
                    }
                    // Draws every accumulated row, not just the new page. Loading older rows
                    // therefore redraws the full list after clear().
                    for (JSONObject row : seen.values()) {
                        String originalId = row.getString("id");
                        String details = "\u8ba2\u5355\u7f16\u53f7\uff1a" + originalId
                                + "\n\u4efd\u989d\uff1a" + row.getString("shares")
                                + "\n\u4eba\u6c11\u5e01\u91d1\u989d\uff1a" + row.getString("amount_rmb")
                                + "\n\u72b6\u6001\uff1a" + row.getString("status")
                                + "\n\u6807\u8bb0\u4ed8\u6b3e\u65f6\u95f4\uff1a" + text(row, "paid_at")
                                + "\n\u521b\u5efa\u65f6\u95f4\uff1a" + text(row, "created_at");
                        ledgerRow(content, row.getString("amount_rmb"),
                                "\u7b97\u529b\u8ba2\u5355 #" + originalId, text(row, "created_at"),
                                row.getString("status"),
                                () -> ledgerDetails("\u7b97\u529b\u8ba2\u5355 #" + originalId, details));
                    }
                    // The contract guaranteed that next_before equals this page's smallest id. The
                    // button passes it back through fetch, where cursor validates it again.
                    if (data.getBoolean("has_more")) {
                        String older = data.getString("next_before");
                        ui.add(content, ui.button("\u8bfb\u53d6\u66f4\u65e9\u539f\u5355", false,
                                () -> fetch(older)), 48);
                    }
                }
                hint("\u4e0d\u540c\u8d44\u4ea7\u7684\u539f\u652f\u4ed8\u91cf\u5206\u5f00\u5217\u51fa\uff0c\u4e0d\u76f8\u52a0\u4e3a\u6536\u76ca\u3001\u53ef\u63d0\u73b0\u4f59\u989d\u6216\u73b0\u6709\u8d44\u683c\u3002\u672a\u6267\u884c\u8ba4\u8d2d\u3001\u8fc7\u671f\u5904\u7406\u3001\u9000\u6b3e\u6216\u7ed3\u7b97\u3002");
            });
        }
    }

    /**
     * Shopping-voucher page. The wallet kind shows the MHOT wallet plus links to four record
     * kinds. The other kinds page through rows, newest first, with a button that loads older rows.
     */
    public static final class Voucher extends OwnerPage {
        /**
         * Accumulates rows by id across older pages in first-seen order. load empties it.
         */
        private final LinkedHashMap<String, JSONObject> seen = new LinkedHashMap<>();
        @Override protected String title() { return "\u8d2d\u7269\u5238\u539f\u8bb0\u5f55"; }
        /**
         * Each load restarts from the before_id argument, or "0" when it is absent.
         */
        @Override protected void load() { resetLedgerBatch(); seen.clear(); fetch(scope().getString("before_id", "0")); }
        /**
         * voucher_kind defaults to wallet. Values outside the five kinds throw, and fetch turns
         * that into a message without sending a request.
         */
        private String kind() {
            String selected = scope().getString("voucher_kind", "wallet");
            if (!Arrays.asList("wallet", "ledger", "conversions", "trades", "orders")
                    .contains(selected)) throw new IllegalArgumentException("voucher scope");
            return selected;
        }
        private void fetch(String requested) {
            final String page;
            final String next;
            // An invalid kind or cursor stops here with a fixed message and no request.
            try { page = kind(); next = LegacyRightsPages.cursor(requested); } catch (RuntimeException ignored) {
                clear(); empty("\u8bf7\u4ece\u672c\u4eba\u5386\u53f2\u6743\u76ca\u91cd\u65b0\u9009\u62e9\u8d2d\u7269\u5238\u539f\u8bb0\u5f55\u3002");
                state.setText(""); return;
            }
            read("api_account_v3.php", "own_legacy_voucher", fields("kind", page,
                    "before_id", next), data -> {
                // Validation against the requested kind and cursor runs before clear(), so a
                // rejected response throws before the current rows are removed.
                LegacyRightsPages.voucherContract(data, uid(), page, next); clear();
                if ("wallet".equals(page)) {
                    nav(content, "\u6838\u5bf9\u539f\u8d2d\u7269\u5238\u51fa\u552e\u53ca\u672c\u4eba\u6302\u5355", null,
                            "original-voucher-operation", new Bundle());
                    // The asset code fact is a fixed MHOT, which matches the code the contract
                    // already required.
                    LinearLayout card = card(); fact(card, "\u539f\u8d44\u4ea7\u4ee3\u7801", "MHOT");
                    // Branch order follows the contract: a null asset implies a null wallet, so
                    // the wallet is only read once both are present.
                    if (data.isNull("asset"))
                        hint("\u672a\u67e5\u5230\u539f\u8d2d\u7269\u5238\u8d44\u4ea7\u914d\u7f6e\uff0c\u672a\u66ff\u6362\u4e3a\u5176\u4ed6\u8d44\u4ea7\u3002");
                    else if (data.isNull("wallet"))
                        hint("\u672a\u67e5\u5230\u672c\u4eba\u539f\u8d2d\u7269\u5238\u94b1\u5305\uff0c\u672a\u521b\u5efa\u94b1\u5305\uff0c\u4e5f\u672a\u6309\u96f6\u663e\u793a\u3002");
                    else {
                        JSONObject wallet = data.getJSONObject("wallet");
                        fact(card, "\u539f\u94b1\u5305\u6570\u91cf", LegacyRightsPages.number(wallet, "quantity", true));
                        fact(card, "\u539f\u51bb\u7ed3\u6570\u91cf", LegacyRightsPages.number(wallet, "frozen_quantity", true));
                        fact(card, "\u539f\u66f4\u65b0\u65f6\u95f4", text(wallet, "updated_at"));
                    }
                    LinearLayout links = card();
                    // readableKinds and labels are paired by index. The loop's bound of 4 must
                    // stay equal to both array lengths.
                    String[] readableKinds = {"ledger", "conversions", "trades", "orders"};
                    String[] labels = {"\u672c\u4eba\u8d2d\u7269\u5238\u6d41\u6c34","\u672c\u4eba\u8f6c\u5165\u70ed\u5267\u539f\u8bb0\u5f55",
                            "\u672c\u4eba\u4ea4\u6613\u539f\u5355", "\u672c\u4eba\u6536\u8d2d\u539f\u5355"};
                    for (int i = 0; i < 4; i++) nav(links, labels[i], null, "voucher-original-records",
                            args("voucher_kind", readableKinds[i]));
                } else {
                    JSONArray rows = data.getJSONArray("items");
                    if (rows.length() == 0) empty("\u672c\u9875\u672a\u8fd4\u56de\u672c\u4eba\u6b64\u7c7b\u539f\u8bb0\u5f55");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i); seen.put(row.getString("id"), row);
                    }
                    for (JSONObject row : seen.values()) {
                        String originalId = row.getString("id");
                        // Ledger and conversions rows carry amount, while trades and orders carry
                        // quantity. optString returns an empty string if the field is missing.
                        String changedAmount = row.optString("ledger".equals(page) || "conversions".equals(page)
                                ? "amount" : "quantity");
                        if ("ledger".equals(page)) changedAmount = signed(changedAmount, true);
                        else if ("conversions".equals(page)) changedAmount = signed(changedAmount, false);
                        StringBuilder details = new StringBuilder(
                                "\u8bb0\u5f55\u7f16\u53f7\uff1a" + originalId
                                        + "\n\u65f6\u95f4\uff1a" + text(row, "created_at"));
                        // Detail lines are appended only for keys this row actually has, so one
                        // table serves every kind. For example, a ledger row shows amount,
                        // balance_after and entry_type but not unit_price.
                        String[][] labels = {{"amount", "\u53d8\u52a8\u6570\u91cf"},
                                {"balance_after", "\u8bb0\u5f55\u540e\u6570\u91cf"},
                                {"entry_type", "\u8bb0\u5f55\u7c7b\u578b"},
                                {"status", "\u72b6\u6001"},
                                {"completed_at", "\u5b8c\u6210\u65f6\u95f4"},
                                {"owner_role", "\u672c\u4eba\u89d2\u8272"},
                                {"quantity", "\u6570\u91cf"},
                                {"unit_price", "\u5355\u4ef7"},
                                {"payable_amount", "\u539f\u5355\u91d1\u989d"},
                                {"paid_at", "\u6807\u8bb0\u4ed8\u6b3e\u65f6\u95f4"},
                                {"confirmed_at", "\u786e\u8ba4\u65f6\u95f4"},
                                {"filled_quantity", "\u5df2\u6210\u4ea4\u6570\u91cf"},
                                {"reserved_quantity", "\u9884\u7559\u6570\u91cf"}};
                        for (String[] label : labels) {
                            if (row.has(label[0])) details.append("\n").append(label[1])
                                    .append("\uff1a").append(text(row, label[0]));
                        }
                        // Conversions rows get a fixed title. All other kinds are titled with the
                        // record id.
                        ledgerRow(content, changedAmount + " \u8d2d\u7269\u5238",
                                "conversions".equals(page) ? "\u8f6c\u5165\u70ed\u5267" : "\u8d2d\u7269\u5238\u8bb0\u5f55 #" + originalId,
                                text(row, "created_at"), row.optString("status"),
                                () -> {
                                    AlertDialog.Builder builder = RightsPalette.dialog(getActivity())
                                            .setTitle("\u8d2d\u7269\u5238\u8bb0\u5f55 #" + originalId)
                                            .setMessage(details.toString())
                                            .setPositiveButton("\u5173\u95ed", null);
                                    // The neutral button is offered only on trade rows where the
                                    // owner is the seller of a member_listing trade. It opens the
                                    // operation route with trade_id set to this row's id.
                                    if ("trades".equals(page)
                                            && "seller".equals(row.optString("owner_role"))
                                            && "member_listing".equals(row.optString("trade_type"))) {
                                        builder.setNeutralButton("\u67e5\u770b\u539f\u6302\u5355",
                                                (dialog, which) -> openRights("original-voucher-operation",
                                                        args("trade_id", originalId)));
                                    }
                                    ledgerDialog(builder);
                                });
                    }
                    // When more rows exist, the next_before value, already checked against the
                    // last id, feeds the button that loads older rows.
                    if (data.getBoolean("has_more")) {
                        String older = data.getString("next_before");
                        ui.add(content, ui.button("\u8bfb\u53d6\u66f4\u65e9\u8bb0\u5f55", false,
                                () -> fetch(older)), 48);
                    }
                }
                // The closing hint is added after both the wallet branch and the list branch, so
                // every successful response ends with it.
                hint("\u8d2d\u7269\u5238\u4e0e\u901a\u7528\u5361\u5206\u5f00\u8bb0\u5f55\uff1b\u672a\u5408\u5e76\u70ed\u5267\u4f59\u989d\u3002\u539f\u4ea4\u6613\u72b6\u6001\u3001\u6807\u8bb0\u4ed8\u6b3e\u6216\u786e\u8ba4\u65f6\u95f4\u5747\u4e0d\u4ee3\u66ff\u5b9e\u9645\u5230\u8d26\u6838\u9a8c\uff0c\u672c\u6b21\u672a\u4ea4\u6613\u3001\u5151\u6362\u3001\u89e3\u51bb\u6216\u7ed3\u7b97\u3002");
            });
        }
    }
}
