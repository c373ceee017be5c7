/*
 * Validates JSON responses that describe the owner's cash balance and cash records, and turns them
 * into immutable objects, throwing JSONException at the first mismatch. Every response passes
 * flags() first, with the scope chosen by the Kind's monthly flag. Balance, Page and detail then
 * require each row's user id to equal the owner passed in. Record reads only the fields that
 * belong to its Kind and sets the rest to null. Amounts stay as decimal strings checked by a
 * pattern and are never converted to numbers.
 */
package com.miretia.nativev3.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnCashBooks {
    /**
     * The wire value must equal the response's "kind" field. The monthly flag selects MONTH_SCOPE
     * in flags() and turns on the period check in Page.
     */
    public enum Kind {
        LEDGER("ledger", false), WITHDRAWALS("withdrawals", false), SETTLEMENTS("settlements", true),
        AWAITING("awaiting_monthly", true);
        public final String wire; public final boolean monthly;
        Kind(String wire, boolean monthly) { this.wire = wire; this.monthly = monthly; }
        /**
         * The match is exact and case-sensitive. A null or unknown value matches no constant and
         * throws.
         */
        public static Kind parse(String value) throws JSONException {
            for (Kind k : values()) if (k.wire.equals(value)) return k;
            throw new JSONException("Cash kind invalid");
        }
    }
    public static final class Balance {
        public final boolean exists; public final String available, frozen, income, withdrawn, createdAt, updatedAt;
        /**
         * owner_uid must equal the owner, absence_means_zero must be exactly false, and
         * source_row_exists must be a real boolean. A missing key fails each of these checks
         * because opt returns null.
         */
        public Balance(JSONObject o, String owner) throws JSONException {
            flags(o, false);
            if (!id(o, OWNER_UID, false).equals(owner)
                    || o.opt("absence_means_zero") != Boolean.FALSE
                    || !(o.opt(SOURCE_ROW_EXISTS) instanceof Boolean)) throw new JSONException("Cash balance owner/absence mismatch");
            exists = o.getBoolean(SOURCE_ROW_EXISTS);
            // A missing row needs "balance" to be JSON null. The fields are then all null instead
            // of zero, so a missing row stays distinct from a row with zero balances.
            if (!exists) {
                if (o.opt("balance") != JSONObject.NULL) throw new JSONException("Absent cash row must be null");
                available = frozen = income = withdrawn = createdAt = updatedAt = null;
                return;
            }
            JSONObject v = o.getJSONObject("balance");
            // The nested row carries its own user_id, which must also match the owner, separately
            // from owner_uid.
            if (!id(v, "user_id", false).equals(owner)) throw new JSONException("Cash balance foreign owner");
            available = decimal(v, AVAILABLE_BALANCE); frozen = decimal(v, FROZEN_BALANCE);
            income = decimal(v, TOTAL_INCOME); withdrawn = decimal(v, TOTAL_WITHDRAWN);
            createdAt = text(v, CREATED_AT); updatedAt = text(v, UPDATED_AT);
        }
    }
    public static final class Record {
        public final String id, owner, createdAt, amount, status, title, entryType, sourceType, sourceId,
                statusText, rebate, payAmount, shop, platform, settledAt, receivedAt, officialSettledAt,
                orderNo, affiliateOrderId, period, rejectedAt, paidAt, reviewNote, payoutAmount, feeAmount,
                feeRate, updatedAt;
        public final Kind kind;
        public final LinkedOrder order;
        /**
         * Every branch assigns each final field exactly once, which Java requires. A new field
         * therefore has to be added to all four branches, including their null chains.
         */
        private Record(JSONObject v, String owner, Kind kind) throws JSONException {
            this.kind = kind; id = id(v, "id", false); this.owner = id(v, "user_id", false);
            if (!owner.equals(this.owner)) throw new JSONException("Cash record foreign owner");
            createdAt = text(v, CREATED_AT);
            if (kind == Kind.LEDGER) {
                amount = decimal(v, "amount"); status = text(v, "status"); title = text(v, "title");
                entryType = text(v, "entry_type"); sourceType = text(v, "source_type");
                // The result of the OwnFundsOrders.id call is discarded, so it only validates a
                // non-null source_id.
                sourceId = text(v, "source_id"); if (sourceId != null) OwnFundsOrders.id(sourceId, true);
                statusText = rebate = payAmount = shop = platform = settledAt = receivedAt = officialSettledAt =
                        orderNo = affiliateOrderId = period = rejectedAt = paidAt = reviewNote =
                        payoutAmount = feeAmount = feeRate = updatedAt = null; order = null;
            } else if (kind == Kind.WITHDRAWALS) {
                amount = decimal(v, "amount"); status = text(v, "status"); updatedAt = text(v, "updated_at");
                feeRate = decimal(v, "fee_rate"); feeAmount = decimal(v, "fee_amount");
                payoutAmount = decimal(v, "payout_amount"); reviewNote = text(v, "review_note");
                paidAt = text(v, "paid_at"); rejectedAt = text(v, "rejected_at");
                statusText = title = platform = shop = payAmount = rebate = settledAt = receivedAt =
                        officialSettledAt = orderNo = affiliateOrderId = period = sourceId = sourceType =
                        entryType = null; order = null;
            } else if (kind == Kind.SETTLEMENTS) {
                amount = decimal(v, "amount"); period = text(v, "period_key");
                affiliateOrderId = text(v, "affiliate_order_id"); if (affiliateOrderId != null) OwnFundsOrders.id(affiliateOrderId, true);
                orderNo = text(v, "order_no"); officialSettledAt = text(v, "official_settled_at");
                receivedAt = text(v, "received_at"); settledAt = text(v, "settled_at");
                // linked_own_order_found must be a boolean. If it is false, "order" must be
                // present as JSON null, because a missing key yields null, not JSONObject.NULL. If
                // it is true, the linked order's id must equal affiliate_order_id.
                if (!(v.opt("linked_own_order_found") instanceof Boolean)) throw new JSONException("Monthly link flag absent");
                boolean found = v.getBoolean("linked_own_order_found"); order = found ? new LinkedOrder(v.getJSONObject("order")) : null;
                if ((!found && v.opt("order") != JSONObject.NULL) || (found && !Objects.equals(order.id, affiliateOrderId))) throw new JSONException("Monthly original link mismatch");
                statusText = title = platform = shop = payAmount = rebate = paidAt = rejectedAt =
                        reviewNote = payoutAmount = feeAmount = feeRate = sourceId = sourceType =
                        entryType = updatedAt = status = null;
            } else {
                amount = null; title = text(v, "title"); platform = text(v, "platform");
                shop = text(v, "shop_name"); payAmount = decimal(v, "pay_amount");
                rebate = decimal(v, "user_rebate"); status = text(v, "status");
                statusText = text(v, "status_text"); orderNo = text(v, "order_no");
                paidAt = text(v, "paid_at"); receivedAt = text(v, "received_at");
                settledAt = text(v, "settled_at"); updatedAt = text(v, "updated_at");
                // Awaiting rows carry no amount of their own. The row is accepted only with these
                // exact eligibility and cash_status strings.
                if (!"original_settled_positive_rebate_without_monthly_reference".equals(v.getString("eligibility")) || !"awaiting_monthly".equals(v.getString("cash_status"))) throw new JSONException("Awaiting monthly scope mismatch");
                officialSettledAt = affiliateOrderId = period = rejectedAt = reviewNote = payoutAmount =
                        feeAmount = feeRate = sourceId = sourceType = entryType = null; order = null;
            }
        }
    }
    public static final class LinkedOrder {
        public final String id, platform, title, shop, payAmount, status, statusText;
        /**
         * The id must pass the shared id check, and pay_amount must pass the decimal pattern. The
         * remaining fields may be null.
         */
        private LinkedOrder(JSONObject o) throws JSONException { id=id(o,"id",false); platform=text(o,"platform"); title=text(o,"title"); shop=text(o,"shop_name"); payAmount=decimal(o,"pay_amount"); status=text(o,"status"); statusText=text(o,"status_text"); }
    }
    public static final class Page {
        public final List<Record> items; public final boolean hasMore; public final String next;
        /**
         * The period argument is compared only for monthly kinds and is ignored for LEDGER and
         * WITHDRAWALS.
         */
        public Page(JSONObject o, String owner, Kind kind, String period) throws JSONException {
            flags(o, kind.monthly);
            // page_size must be exactly 30, and has_more must be a boolean rather than a string or
            // number.
            if (!kind.wire.equals(o.getString("kind")) || o.getInt("page_size") != 30 ||
                    !(o.opt("has_more") instanceof Boolean)) throw new JSONException("Cash page shape mismatch");
            // LEDGER and WITHDRAWALS share one sort key. The two monthly kinds each have their
            // own.
            String sort = kind == Kind.SETTLEMENTS ? "original_settled_at_numeric_id_desc" :
                    kind == Kind.AWAITING ? "original_received_settled_paid_coalesce_numeric_id_desc" : "original_numeric_id_desc";
            if (!sort.equals(o.getString("sort"))) throw new JSONException("Cash sort mismatch");
            // Objects.equals lets a null period match a JSON-null period_key. text() still throws
            // if the key is missing entirely.
            if (kind.monthly && !Objects.equals(text(o,"period_key"), period)) throw new JSONException("Monthly period scope mismatch");
            JSONArray a=o.getJSONArray("items"); if(a.length()>30) throw new JSONException("Cash page too large");
            List<Record> out=new ArrayList<>(); Set<String> seen=new HashSet<>();
            // Ids are compared as strings, so one repeated id anywhere in the page rejects the
            // whole page.
            for(int i=0;i<a.length();i++){Record r=new Record(a.getJSONObject(i),owner,kind); if(!seen.add(r.id)) throw new JSONException("Duplicate cash original"); out.add(r);}
            // get() throws when next_before is missing, so the key must be present even when it is
            // null. For example, has_more true with a last item "42" requires next_before "42".
            items=Collections.unmodifiableList(out); hasMore=o.getBoolean("has_more"); next=o.get("next_before")==JSONObject.NULL?null:id(o,"next_before",false);
            // The cursor must be the last item's id when more pages follow, and absent otherwise.
            if((hasMore&&(items.isEmpty()||!items.get(items.size()-1).id.equals(next)))||(!hasMore&&next!=null)) throw new JSONException("Cash cursor mismatch");
        }
    }

    private OwnCashBooks() {}
    /**
     * The key must exist, JSON null becomes null, and any non-string value such as a number is
     * rejected. Numeric fields must therefore arrive as strings.
     */
    private static String text(JSONObject o, String k) throws JSONException { Object v=o.get(k); if(v==JSONObject.NULL) return null; if(!(v instanceof String)) throw new JSONException("Original text not string"); return (String)v; }
    /**
     * "-12.50" passes. "+5", ".5", "5.", "1e3" and a 31-digit integer part are rejected. Null
     * passes unchanged.
     */
    private static String decimal(JSONObject o, String k) throws JSONException { String v=text(o,k); if(v!=null&&!v.matches("-?[0-9]{1,30}(\\.[0-9]{1,18})?")) throw new JSONException("Original decimal invalid"); return v; }
    /**
     * The raw value is passed through without conversion, so OwnFundsOrders.id decides which types
     * and formats are accepted.
     */
    private static String id(JSONObject o, String k, boolean nullable) throws JSONException { return OwnFundsOrders.id(o.get(k), nullable); }
    // Requires a read-only response of the expected scope that claims no side effects and no known currency.
    private static void flags(JSONObject o, boolean monthly) throws JSONException {
        if(o.opt(READ_ONLY) != Boolean.TRUE || !o.getString(SCOPE).equals(monthly? MONTH_SCOPE : RECORD_SCOPE)) throw new JSONException("Cash scope mismatch");
        // Each of these five keys must be present and exactly false. A missing key or a true value
        // fails.
        for(String k: new String[]{SETTLEMENT_PERFORMED,ASSET_OPERATION_PERFORMED,WALLET_CREATED,BANK_RECEIPT_VERIFIED,CURRENCY_VERIFIED}) if(o.opt(k)!=Boolean.FALSE) throw new JSONException("Cash mutation/currency claim invalid");
        // opt returns null for a missing key, which is not JSONObject.NULL, so "currency" must be
        // present and JSON null.
        if(o.opt(CURRENCY)!=JSONObject.NULL) throw new JSONException("Unknown currency must stay null");
    }
    /**
     * detail applies the same flags() and kind checks as Page to a single-record response. It
     * parses "record" and returns it only if its id equals the id that was requested.
     */
    private static final String OWNER_UID="owner_uid", SOURCE_ROW_EXISTS="source_row_exists", AVAILABLE_BALANCE="available_balance", FROZEN_BALANCE="frozen_balance", TOTAL_INCOME="total_income", TOTAL_WITHDRAWN="total_withdrawn", CREATED_AT="created_at", UPDATED_AT="updated_at", READ_ONLY="read_only", SCOPE="scope", SETTLEMENT_PERFORMED="settlement_performed", ASSET_OPERATION_PERFORMED="asset_operation_performed", WALLET_CREATED="wallet_created", BANK_RECEIPT_VERIFIED="bank_receipt_verified", CURRENCY_VERIFIED="currency_verified", CURRENCY="currency", MONTH_SCOPE="own_original_affiliate_monthly", RECORD_SCOPE="own_original_alipay_cash"; public static Record detail(JSONObject o, String owner, Kind kind, String id) throws JSONException { flags(o,kind.monthly); if(!kind.wire.equals(o.getString("kind"))) throw new JSONException("Cash kind mismatch"); Record r=new Record(o.getJSONObject("record"),owner,kind); if(!r.id.equals(id)) throw new JSONException("Cash selected original mismatch"); return r; }
}
