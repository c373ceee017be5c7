/*
 * Resolves a target string to a known route and builds the Fragment for it. The input Bundle is
 * copied first, so keys written here never reach the caller's Bundle. Numeric id arguments are
 * checked, then rewritten into the keys the destination page reads. An IllegalArgumentException
 * from those checks becomes an Invalid screen carrying the message as "reason", and an unmatched
 * route yields null.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

public final class OriginalFinancialRoutes {

    private OriginalFinancialRoutes() {
    }

    /**
     * Known routes are matched in their "legacy-" form with slashes turned into hyphens, so
     * "legacy-pages-finance-hub" becomes "pages/finance/hub". Any other target only loses a
     * leading slash. Null becomes "", which matches no case in create.
     */
    private static String route(String target) {
        if (target == null) return "";
        String[] routes = {
                "pages/finance/hub",
                "pages/finance/orders",
                "pages/finance/withdraw",
                "pages/finance/deposit",
                "pages/exchange/trade",
                "pages/exchange/pro-trade",
                "pages/exchange/history"
        };
        for (String value : routes) {
            if (target.equals("legacy-" + value.replace('/', '-'))) return value;
        }
        return target.startsWith("/") ? target.substring(1) : target;
    }

    // 只提取原编号并保持解析范围为 0 至 2^64-1。
    private static String selected(Bundle source, String key) {
        Object value = source.get(key);
        if (value == null) return "";
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("编号格式待核对");
        }
        String id = (String) value;
        // "0" is treated as no selection, the same as a missing key, while an empty string passes
        // the check below unchanged.
        if (id.equals("0")) return "";
        // The pattern rejects leading zeros, signs and anything over 20 digits. At exactly 20
        // digits, string order equals numeric order, so "18446744073709551616" is rejected and the
        // maximum itself is accepted.
        if (!id.isEmpty() && (!id.matches("[1-9][0-9]{0,19}")
                || id.length() == 20
                && id.compareTo("18446744073709551615") > 0)) {
            throw new IllegalArgumentException("编号格式待核对");
        }
        return id;
    }

    public static Fragment create(String target, Bundle input) {
        String key = route(target);
        Bundle source = input == null ? new Bundle() : new Bundle(input);
        try {
            switch (key) {
                case "pages/finance/hub": return FundsPages.create("funds-hub", source);
                case "pages/finance/orders": return new OrderKinds();
                case "pages/finance/withdraw": {
                    // Either key may carry the advisor. When both are present they must match, and
                    // advisor_id then overwrites node_id.
                    String advisor = selected(source, "advisor_id");
                    String node = selected(source, "node_id");
                    if (!advisor.isEmpty() && !node.isEmpty() && !advisor.equals(node)) {
                        throw new IllegalArgumentException("承接顾问编号不一致");
                    }
                    if (!advisor.isEmpty()) source.putString("node_id", advisor);
                    return RecycleApplicationPages.create("withdraw-application", source);
                }
                case "pages/finance/deposit": {
                    String selected = selected(source, "advisor_id");
                    // With no advisor chosen, the route shows the advisor list instead of starting
                    // a deposit.
                    if (selected.isEmpty()) {
                        return AdvisorPages.create("advisor-list", source);
                    }
                    source.putString("reference_id", selected);
                    source.putString("operation", "deposit_create");
                    return C2cLifecyclePages.create("c2c-original-action", source);
                }
                case "pages/exchange/trade":
                case "pages/exchange/pro-trade":
                case "pages/exchange/history": {
                    // History reads its pair from "pair_id", and both trade routes read it from
                    // "id". The value must agree with any initial_pair_id and then replaces it.
                    String id = selected(source, key.endsWith("history")
                            ? "pair_id" : "id");
                    String initial = selected(source, "initial_pair_id");
                    if (!id.isEmpty() && !initial.isEmpty() && !id.equals(initial)) {
                        throw new IllegalArgumentException("交易对编号不一致");
                    }
                    if (!id.isEmpty()) source.putString("initial_pair_id", id);
                    // All three exchange routes open on the same tab, history included.
                    source.putString("initial_tab", "open");
                    return TradePages.create("trade-hall", source);
                }
            }
        } catch (IllegalArgumentException exception) {
            Invalid fragment = new Invalid();
            // The new Bundle holds only the failure message, so none of the rejected input reaches
            // the Invalid screen.
            Bundle arguments = new Bundle();
            arguments.putString("reason", exception.getMessage());
            fragment.setArguments(arguments);
            return fragment;
        }
        return null;
    }

    public static final class Invalid extends RightsScreen {
        @Override protected String title() { return "原业务入口"; }
        @Override protected void load() {
            clear();
            // Falls back to a default text when no reason was supplied.
            state.setText(scope().getString("reason", "原入口参数待核对"));
            hint("未提交任何操作，请从本人原记录或原服务顾问重新进入。");
        }
    }

    public static final class OrderKinds extends RightsScreen {
        @Override protected String title() { return "本人买入与回收原单"; }
        @Override protected void load() {
            clear();
            state.setText("");
            LinearLayout panel = card();
            // Each entry receives a new empty Bundle, not this route's input.
            nav(panel, "买入原单", "按原编号查看付款标记、处理与回执", "recharge-records", new Bundle());
            nav(panel, "回收原单", "按原编号查看冻结、承接、撤销与回执", "recycle-records", new Bundle());
        }
    }

}
