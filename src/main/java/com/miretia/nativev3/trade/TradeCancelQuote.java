/*
 * Checks a server cancel quote for one open order and records the identifiers and amounts a later
 * cancel receipt must match. Text fields go through text, which accepts only real JSON strings,
 * and flags must be literal booleans. The constructor derives the expected release amount and
 * asset from the order side. receipt then compares a cancel response with these stored values, and
 * retired separately checks a retirement record. Both throw JSONException on any mismatch.
 */
package com.miretia.nativev3.trade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class TradeCancelQuote {
    public final TradeContract.Owner owner; public final String key, hash, orderId, pairId, side, base, quote, releaseAsset, releaseId;
    public final BigDecimal price, amount, remaining, release; private final String encoded;
    public TradeCancelQuote(TradeContract.Owner owner, String key, String requestedOrder, JSONObject source) throws Exception {
        this.owner = Objects.requireNonNull(owner);
        // The key must be "v31c-" followed by 36 lowercase hex digits or dashes. The flags use opt
        // and exact Boolean checks, so a missing or non-boolean value fails.
        if (!"miretia-original-trade-cancel-quote-v1".equals(text(source, "schema"))
                || !owner.uid.equals(text(source, "owner_uid")) || !key.equals(text(source, "request_id"))
                || !key.matches("v31c-[a-f0-9-]{36}") || !Boolean.TRUE.equals(source.opt("technical_confirmation_only"))
                || !Boolean.FALSE.equals(source.opt("asset_operation_performed"))) throw new JSONException("Own original cancel quote");
        this.key = key; this.hash = text(source, "payload_sha256");
        if (!hash.matches("[a-f0-9]{64}")) throw new JSONException("Original cancel hash");
        JSONObject order = source.getJSONObject("order"), pair = source.getJSONObject("pair");
        orderId = text(order, "id"); pairId = text(order, "pair_id"); side = text(order, "type");
        base = text(pair, "base_code"); quote = text(pair, "quote_code"); releaseAsset = text(source, "release_asset");
        // The order must belong to the owner, match the requested id and be open. The release
        // asset must be the quote asset for a buy and the base asset for a sell.
        if (!TradeContract.validId(orderId) || !requestedOrder.equals(orderId) || !owner.uid.equals(text(order, "user_id"))
                || !TradeContract.validId(pairId) || !pairId.equals(text(pair, "id"))
                || !TradeContract.supportedPair(base, quote) || !Arrays.asList("buy", "sell").contains(side)
                || !"open".equals(text(order, "status")) || !(side.equals("buy") ? quote : base).equals(releaseAsset))
            throw new JSONException("Original cancel order/pair scope");
        price = TradeContract.decimal(text(order, "price"));
        amount = TradeContract.decimal(text(order, "amount"));
        remaining = TradeContract.decimal(text(order, "remaining"));
        release = TradeContract.decimal(text(source, "release_amount"));
        // A present, positive buy_quote_budget means the remaining amount is already in the quote
        // asset.
        boolean exactBudget = !order.isNull("buy_quote_budget")
                && TradeContract.decimal(text(order, "buy_quote_budget")).signum() > 0;
        // For a buy without budget, price 2.5 and remaining 4 give an expected release of 10. In
        // every other case the expected release is remaining itself. compareTo treats 10 and 10.00
        // as equal.
        BigDecimal expectedRelease = side.equals("buy") && !exactBudget ? price.multiply(remaining) : remaining;
        // Remaining must lie between 0 and amount.
        if (remaining.signum() < 0 || remaining.compareTo(amount) > 0
                || expectedRelease.compareTo(release) != 0)
            throw new JSONException("Original unmatched release differs");
        releaseId = text(pair, side.equals("buy") ? "quote_asset_id" : "base_asset_id");
        if (!TradeContract.validId(releaseId)) throw new JSONException("Original release asset id");
        // Stored as text, so encoded() gives the caller a new object on each call.
        encoded = source.toString();
    }
    public JSONObject encoded() throws Exception { return new JSONObject(encoded); }
    /**
     * A missing key throws through get, and numbers, booleans or null are rejected rather than
     * converted to text.
     */
    public static String text(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Exact original text required");
        return (String) value;
    }
    /**
     * Returns normally only when the response is a historical cancel receipt whose effect matches
     * the quote exactly.
     */
    public void receipt(JSONObject response) throws Exception {
        if (!"miretia-original-trade-command-v1".equals(text(response, "schema"))
                || !owner.uid.equals(text(response, "owner_uid")) || !key.equals(text(response, "request_id"))
                || !"cancel".equals(text(response, "operation")) || !hash.equals(text(response, "payload_sha256"))
                || !Boolean.TRUE.equals(response.opt("historical_receipt"))
                || !Boolean.FALSE.equals(response.opt("current_order_state_claimed"))
                || !Boolean.FALSE.equals(response.opt("bank_payment_performed")))
            throw new JSONException("Original cancel receipt binding");
        JSONObject order = response.getJSONObject("order"), cancel = response.getJSONObject("cancellation");
        if (!orderId.equals(text(order, "id")) || !owner.uid.equals(text(order, "user_id"))
                || !pairId.equals(text(order, "pair_id")) || !"cancelled".equals(text(order, "status"))
                || !orderId.equals(text(cancel, "order_id")) || !side.equals(text(cancel, "order_type"))
                || !releaseId.equals(text(cancel, "released_asset_id"))
                || release.compareTo(TradeContract.decimal(text(cancel, "released_amount"))) != 0
                || amount.subtract(remaining).compareTo(TradeContract.decimal(text(cancel, "filled_amount"))) != 0)
            throw new JSONException("Exact original cancel effect");
    }
    /**
     * Accepts a retirement record only if it is bound to this owner, key, operation and hash, with
     * both fence flags true and all three execution flags false.
     */
    public static void retired(JSONObject record, TradeContract.Owner owner, String key, String operation, String hash) throws Exception {
        if (!"miretia-original-trade-command-retired-v1".equals(text(record, "schema"))
                || !owner.uid.equals(text(record, "owner_uid")) || !key.equals(text(record, "request_id"))
                || !operation.equals(text(record, "operation")) || !hash.equals(text(record, "payload_sha256")))
            throw new JSONException("Original retired identity");
        for (String field : new String[] { "retirement_committed", "late_execution_blocked" })
            if (!Boolean.TRUE.equals(record.opt(field))) throw new JSONException("Permanent original fence missing");
        for (String field : new String[] { "original_key_executed", "asset_operation_performed", "current_order_state_claimed" })
            if (!Boolean.FALSE.equals(record.opt(field))) throw new JSONException("Retirement is not an original order receipt");
    }
}
