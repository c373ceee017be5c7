/*
 * Checks a server quick-trade quote against the expected owner and request id, then keeps
 * defensive copies of its parts. It enforces a fixed 300 bps slippage, an IOC cancel-and-release
 * policy, pair and side agreement, and the asset roles implied by the side. It turns the server's
 * expiry window into a deadline on the caller's elapsed-time clock, which fresh then tests.
 * receipt separately accepts either a historical submit receipt or a retirement record.
 */
package com.miretia.nativev3.trade;

import org.json.JSONObject;

public final class QuickTradeQuote {
    public final String uid;
    public final String key;
    public final String hash;
    public final JSONObject raw;
    public final JSONObject context;
    public final JSONObject request;
    public final JSONObject quote;
    public final long observedElapsed;
    /**
     * Caller's clock reading plus the quoted window, in milliseconds.
     */
    public final long expiresElapsed;

    public QuickTradeQuote(JSONObject source, String uid, String key, long observedElapsed) throws Exception {
        this.observedElapsed = observedElapsed;
        this.raw = new JSONObject(source.toString());
        if (!"miretia-original-quick-quote-v1".equals(source.getString("schema"))
                || !uid.equals(source.getString("owner_uid"))
                || !key.equals(source.getString("request_id"))
                || !source.getBoolean("technical_confirmation_only")
                || source.getBoolean("asset_operation_performed")) {
            throw new IllegalArgumentException("Unbound quote");
        }
        this.uid = uid; this.key = key;
        hash = source.getString("context_sha256");
        // Only 64 lowercase hex characters are accepted.
        if (!hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Context required");
        context = source.getJSONObject("context");
        request = context.getJSONObject("input");
        quote = context.getJSONObject("quote");
        if (!key.equals(request.getString("request_id"))
                || !request.getString("slippage_bps").equals("300")
                || quote.getInt("slippage_bps") != 300
                || !quote.getString("unmatched_policy").equals("IOC_CANCEL_AND_RELEASE")
                || !quote.getBoolean("has_liquidity")) {
            throw new IllegalArgumentException("Original policy mismatch");
        }
        if (!request.getString("pair_id").equals(context.getJSONObject("pair").getString("id"))
                || !request.getString("order_type").equals(quote.getString("side"))) {
            throw new IllegalArgumentException("Pair/side mismatch");
        }
        // The return values are not kept; any exception thrown ends construction.
        TradeContract.inputAmount(request.getString("input_amount"));
        for (String field : new String[] { "estimated_receive", "estimated_fee", "unmatched_input", "limit_price" }) {
            TradeContract.decimal(quote.getString(field));
        }
        // The window is clamped to 0 to 15 seconds. For example, server 1000 and expiry 1030 give
        // 15, so expiresElapsed is observedElapsed + 15000. A past expiry gives 0, and then fresh
        // is false for every time.
        long quotedSeconds = Math.max(0L, Math.min(15L, source.getLong("expires_epoch")
                - source.getLong("server_epoch")));
        expiresElapsed = observedElapsed + quotedSeconds * 1000L;
        JSONObject pair = context.getJSONObject("pair");
        String base = pair.getString("base_code"), quoteAsset = pair.getString("quote_code");
        if (!TradeContract.supportedPair(base, quoteAsset)) throw new IllegalArgumentException("Unregistered quote assets");
        // For a buy the input is the quote asset and the received asset is the base; a sell swaps
        // them. The fee is in the quote asset either way.
        boolean buy = request.getString("order_type").equals("buy");
        if (!quote.getString("input_asset").equals(buy ? quoteAsset : base)
                || !quote.getString("receive_asset").equals(buy ? base : quoteAsset)
                || !quote.getString("fee_asset").equals(quoteAsset)) {
            throw new IllegalArgumentException("Quote asset identity changed");
        }
    }

    public boolean fresh(long now) {
        return now >= observedElapsed && now < expiresElapsed;
    }

    /**
     * Accepts a receipt bound to this owner, key and hash, either as a historical command receipt
     * or as a committed retirement that blocked late execution and did not run the key.
     */
    public static boolean receipt(JSONObject receipt, String uid, String key, String hash)
            throws Exception {
        return uid.equals(receipt.getString("owner_uid"))
                && key.equals(receipt.getString("request_id"))
                && hash.equals(receipt.getString("payload_sha256"))
                && "quick_submit".equals(receipt.getString("operation"))
                && (("miretia-original-trade-command-v1".equals(receipt.getString("schema"))
                && receipt.getBoolean("historical_receipt"))
                || ("miretia-original-trade-command-retired-v1".equals(receipt.getString("schema"))
                && receipt.getBoolean("retirement_committed")
                && receipt.getBoolean("late_execution_blocked")
                && !receipt.getBoolean("original_key_executed")));
    }
}
