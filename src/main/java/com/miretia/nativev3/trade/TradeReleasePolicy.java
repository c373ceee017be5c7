package com.miretia.nativev3.trade;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Pure release-scope gate. */
public final class TradeReleasePolicy {
    public static final String CLOSED_MESSAGE = "兑换市场暂未开放，可查看历史委托、成交及原编号结果";
    private TradeReleasePolicy() {}

    /** Every new-order command is denied while new orders are closed. */
    public static boolean rejectsNewCommand(String commandType) {
        // Only these three command types are rejected. Once newOrdersOpen returns true, nothing is
        // rejected.
        return !newOrdersOpen() && Arrays.asList("trade_execute_original",
                "trade_quick_prepare_original", "trade_quick_commit_original").contains(commandType);
    }

    /** Allowlisted original history read parameters only. */
    public static Map<String, String> historyFields(String pairId, String originalTab, String beforeId) {
        // pairId may have up to 20 digits here, with no long-range check. Only the three listed
        // tabs are accepted.
        if (pairId == null || !pairId.matches("[1-9][0-9]{0,19}")
                || !Arrays.asList("open", "history", "trades").contains(originalTab)) {
            throw new IllegalArgumentException("Original history scope");
        }
        // A null cursor requests the first page and is sent as "0".
        if (beforeId == null) beforeId = "0";
        if (!beforeId.matches("0|[1-9][0-9]{0,19}")) {
            throw new IllegalArgumentException("Original history cursor");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("pair_id", pairId);
        // The trades tab is requested by omitting the tab field.
        if (!"trades".equals(originalTab)) fields.put("tab", originalTab);
        // before_id is always sent, including on the first page.
        fields.put("before_id", beforeId);
        return fields;
    }

    /** New orders are currently closed. */
    public static boolean newOrdersOpen() { return false; }
}
