/*
 * Classifies requests by endpoint and action to guide retry decisions. mayFailOver() reports
 * whether a request may be repeated on the other host, using a fixed set of endpoint:action keys.
 * unknownResultOnTransportFailure() reports whether a failed transport leaves the server-side
 * effect in doubt. It tries endpoint rules in order, lets the first matching rule decide, and
 * otherwise falls back to mayFailOver(). Only listed reads are therefore treated as having a known
 * outcome.
 */
package com.miretia.nativev3.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ReplayPolicy {
    /**
     * Each key joins a script name and an action with a colon. Every script named here is in
     * OriginPolicy's shared set, so it can be routed to either host.
     */
    private static final Set<String> READS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "api_app.php:get_user_profile", "api_app.php:get_wallet_data",
            "api_new_im.php:get_roster", "api_new_im.php:list_contacts",
            "api_new_im.php:get_messages", "api_ua_history.php:ua_privilege_history")));

    private ReplayPolicy() {
    }

    /**
     * For example, ("api_app.php", "get_wallet_data") builds the key "api_app.php:get_wallet_data"
     * and returns true, while the same action on another endpoint returns false.
     */
    public static boolean mayFailOver(String endpoint, String action) {
        return READS.contains(endpoint + ":" + action);
    }

    /** Whether a transport failure leaves the outcome of this request unknown. */
    public static boolean unknownResultOnTransportFailure(String endpoint, String action) {
        // Most endpoint rules below return unconditionally, so an endpoint matched by one never
        // reaches later rules. The exceptions are the api_user_tools.php and account-endpoint
        // checks, which return only when the action matches and otherwise continue downward.
        if (endpoint.equals("api_live_membership_v1.php")) return "purchase".equals(action);
        if (endpoint.equals("api_user_tools.php") && action.equals("region_lock_status")) return false;
        if (endpoint.equals("api_card_swap_v1.php"))
            return Arrays.asList("publish", "accept", "cancel").contains(action);
        if (endpoint.equals("api_advisor_complaints_v3.php")) return action.equals("submit");
        if (endpoint.equals("api_account_v3.php") && (action.equals("own_region_seats")
                || action.equals("own_region_detail") || RegionReadPolicy.read(action)))
            return false;
        if (endpoint.equals("api_account_v3.php") && action.equals("own_friend_notices")) return false;
        if (endpoint.equals("api_account_v3.php") && AddressRequestPolicy.supports(action))
            return !AddressRequestPolicy.read(action);
        // Listed reads return false; for example, ("api_moments_v3.php", "post") is not listed and
        // returns true.
        if (endpoint.equals("api_moments_v3.php"))
            return !Arrays.asList("feed", "detail", "profile", "likes", "comments", "receipt",
                    "topics", "topic_detail", "topic_feed", "topic_rank").contains(action);
        if (endpoint.equals("api_social_v3.php")) {
            return !Arrays.asList("social_capabilities", "im_history", "im_message",
                    "packet_catalog", "packet_detail", "packet_history", "poll_list",
                    "poll_detail", "operation_receipt").contains(action);
        }
        if (endpoint.equals("api_super_node.php")) return !action.equals("super_search_member");
        if (endpoint.equals("api_original_pool_deposit_v31.php")) return !Arrays.asList("quote", "receipt").contains(action);
        if (endpoint.equals("api_node_rating_v31.php")) return !Arrays.asList("quote", "receipt").contains(action);
        if (endpoint.equals("api_hong_stats_read_v31.php")) return !action.equals("own_hong_stats");
        if (endpoint.equals("api_advisor_node_dismiss_v31.php"))
            return !Arrays.asList("quote", "receipt", "migration_status").contains(action);
        if (endpoint.equals("api_specialist_conversion_v31.php")) return !Arrays.asList("quote", "receipt").contains(action);
        if (endpoint.equals("api_synthesis_claim_v31.php")
                || endpoint.equals("api_stored_pool_exit_v31.php"))
            return !Arrays.asList("quote", "receipt").contains(action);
        if (endpoint.equals("api_advisor_settings_v31.php")
                || endpoint.equals("api_advisor_node_management_v31.php")
                || endpoint.equals("api_advisor_node_review_v31.php"))
            return !Arrays.asList("quote", "receipt").contains(action);
        if (endpoint.equals("api_legacy_financial_v31.php"))
            return !Arrays.asList("own_original_legacy_rights_quote",
                    "own_original_voucher_operation", "own_original_financial_receipt").contains(action);
        // Listed account reads are safe to repeat; any other action counts as possibly applied.
        if (endpoint.equals("api_account_v3.php")
                && (action.equals("cash_application_receipt")
                || action.equals("funds_withdraw_cancel_receipt")
                || action.equals("own_membership_status")
                || action.equals("own_hotdrama_rights")
                || action.equals("own_learning_editor")
                || action.equals("own_learning_command_receipt")
                || VerifiedReadPolicy.legacyRights(action)
                || VerifiedReadPolicy.tasks(action)
                || VerifiedReadPolicy.learning(action)
                || VerifiedReadPolicy.messageHistory(action)
                || VerifiedReadPolicy.messageStates(action)
                || VerifiedReadPolicy.commerce(action)
                || VerifiedReadPolicy.certificate(action))) return false;
        // Default: returns true unless the pair is in READS. For example, ("api_app.php",
        // "get_wallet_data") gives false, and any api_user_tools.php action other than
        // region_lock_status gives true.
        return !mayFailOver(endpoint, action);
    }
}
