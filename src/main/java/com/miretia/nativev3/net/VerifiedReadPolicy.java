/*
 * Classifies string action keys into named groups through static predicates, each an exact,
 * case-sensitive membership test. Small groups use equals chains or a list built on each call,
 * while four larger groups sit in unmodifiable hash sets built once when the class loads. No key
 * appears in more than one group, so at most one predicate accepts a given key.
 */
package com.miretia.nativev3.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class VerifiedReadPolicy {
    /**
     * Holds only static predicates and is never instantiated.
     */
    private VerifiedReadPolicy() {}

    /**
     * Builds a fresh three-element list per call and scans it linearly; a null key gives false.
     */
    public static boolean legacyRights(String key) {
        return Arrays.asList("own_legacy_mining", "own_legacy_voucher", "own_legacy_compute").contains(key);
    }

    public static boolean tasks(String key) {
        return Arrays.asList("own_task_center", "own_task_reward_records").contains(key);
    }

    /**
     * Read-side invite keys only; submit and review go to groupInviteWrite and reconcile to
     * groupInviteReconcile.
     */
    public static boolean groupInviteRead(String key) {
        return Arrays.asList(
                "group_invite_capabilities", "group_invite_friends", "group_invite_receipt", "group_invite_pending")
                .contains(key);
    }

    /**
     * equals is called on the literal, so a null key gives false instead of throwing.
     */
    public static boolean groupInviteWrite(String key) {
        return "group_invite_submit".equals(key) || "group_invite_review".equals(key);
    }

    public static boolean groupInviteReconcile(String key) {
        return "group_invite_reconcile".equals(key);
    }

    /**
     * Seven keys in one group, mixing trade_ names with own_trade_ names.
     */
    public static boolean trade(String key) {
        return Arrays.asList("trade_pairs", "trade_market", "trade_chart", "own_trade_orders", "own_trade_transactions",
                "own_trade_order", "own_trade_receipt").contains(key);
    }

    /**
     * Payment keys are split in two: this accepts the three read keys, paymentWrite the four save
     * and attach keys, with no overlap.
     */
    public static boolean paymentRead(String key) {
        return Arrays.asList("payment_settings_read", "payment_operation_receipt", "payment_qr_contract").contains(key);
    }

    public static boolean paymentWrite(String key) {
        return Arrays.asList(
                "payment_channel_save", "payment_note_save", "payment_preferred_save", "payment_qr_attach").contains(key);
    }

    public static boolean learning(String key) {
        return Arrays.asList("own_learning_catalog", "own_learning_course", "own_learning_recent",
                "own_learning_search", "own_learning_manage", "own_learning_content_chunk").contains(key);
    }

    /**
     * Unmodifiable, so the group cannot grow at runtime; hashing keeps account() constant time
     * across its thirteen keys.
     */
    private static final Set<String> ACCOUNT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "wallet_snapshot", "security_overview", "own_region_seats", "own_region_detail",
            "shareholder_certificate", "own_role_applications",
            "specialist_overview", "specialist_customers", "specialist_customer", "specialist_settlements",
            "specialist_settlement", "specialist_conversion", "specialist_invite_record")));

    private static final Set<String> MERCHANT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "own_orders", "own_order_detail")));

    private static final Set<String> ADVISOR = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "advisor_overview", "advisor_orders", "advisor_order", "advisor_customers",
            "advisor_customer", "advisor_pool_transfers", "advisor_pool_transfer", "advisor_agreement")));

    /**
     * own_legacy_records and own_legacy_detail live here, not in legacyRights.
     */
    private static final Set<String> PERSONAL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "own_signin_status", "own_signin_records", "own_task_once_records", "own_ua_pools",
            "own_ua_dividends", "own_realname_status", "own_legacy_records", "own_legacy_detail")));

    /**
     * HashSet.contains returns false for null, so the set-backed predicates accept any key without
     * throwing.
     */
    public static boolean account(String key) { return ACCOUNT.contains(key); }

    public static boolean merchant(String key) { return MERCHANT.contains(key); }

    public static boolean personal(String key) { return PERSONAL.contains(key); }

    /**
     * Singular own_im_state belongs here; the plural own_im_states is matched only by
     * messageStates.
     */
    public static boolean message(String key) {
        return "own_im_receipt".equals(key) || "own_im_state".equals(key)
                || "own_friend_notices".equals(key);
    }

    public static boolean messageStates(String key) { return key.equals("own_im_states"); }

    public static boolean messageHistory(String key) { return "own_im_history".equals(key); }

    public static boolean announcements(String key) {
        return "own_announcements".equals(key) || "own_announcement_detail".equals(key);
    }

    public static boolean advisor(String key) { return ADVISOR.contains(key); }

    public static boolean groups(String key) {
        return "own_groups".equals(key) || "own_group_detail".equals(key)
                || "own_group_members".equals(key);
    }

    public static boolean cash(String key) {
        return "own_cash_balance".equals(key) || "own_cash_records".equals(key)
                || "own_cash_record".equals(key);
    }

    /**
     * Monthly keys are separate: cash() does not accept own_cash_monthly_records.
     */
    public static boolean monthly(String key) {
        return "own_cash_monthly_records".equals(key) || "own_cash_monthly_record".equals(key);
    }

    public static boolean funds(String key) {
        return "own_funds_orders".equals(key) || "own_funds_order".equals(key);
    }

    /**
     * Affiliate and buyer order keys, singular and plural, four in total.
     */
    public static boolean commerce(String key) {
        return Arrays.asList("own_affiliate_orders", "own_affiliate_order",
                "own_buyer_orders", "own_buyer_order").contains(key);
    }

    /**
     * Only original_certificate_verify; shareholder_certificate is matched by account() instead.
     */
    public static boolean certificate(String key) { return "original_certificate_verify".equals(key); }
}
