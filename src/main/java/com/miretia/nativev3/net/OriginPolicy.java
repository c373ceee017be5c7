/*
 * Builds request URLs for named server scripts and checks whether a full URL may be fetched.
 * endpoint() maps a script name to the primary or fallback base and rejects any name outside its
 * fixed set. allowedHttp() accepts each URL that endpoint() can return, plus a few extra
 * primary-host addresses. For anything else it parses the URL and checks scheme, port, host and
 * path. Both methods read the same ENDPOINTS set, so adding a script there makes it routable to
 * both hosts and accepted by the URL check at once.
 */
package com.miretia.nativev3.net;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class OriginPolicy {
    /**
     * Base of the primary host with no trailing slash; endpoint() inserts the separating slash
     * itself, so a value ending in a slash here would produce a double slash in every URL.
     */
    public static final String PRIMARY = "https://chat.service.example";
    /**
     * The fallback base already carries the /api path segment, which is why allowedHttp() strips
     * the five characters of "/api/" from fallback-host paths before the set lookup.
     */
    public static final String FALLBACK = "https://app.service.example/api";
    public static final String IM_SOCKET = "wss://chat.service.example/newim-ws";
    public static final String ONLINE_DIRECTORY = "https://chat.service.example/online-directory";
    /**
     * Scripts served on both hosts, stored as bare file names. They are compared exactly and
     * case-sensitively against endpoint() input and against URL paths with their prefix removed.
     * No name handled by a dedicated branch in endpoint() is in this set.
     */
    private static final Set<String> ENDPOINTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "api_secure_v3.php", "api_app.php", "api_finance.php", "api_user_tools.php", "api_customer_service.php",
            "api_node_management.php", "api_super_node.php", "api_new_im.php", "api_haodanku.php",
            "api_ua_history.php", "api_support_v3.php", "api_account_v3.php", "api_shop.php", "api_merchant_v3.php")));

    private OriginPolicy() {
    }

    /**
     * Returns the full URL for a script name, with fallback choosing the FALLBACK base. A null
     * name throws NullPointerException at the first comparison. For example,
     * endpoint("api_app.php", true) skips every dedicated branch, finds the name in ENDPOINTS and
     * returns FALLBACK + "/api_app.php"; the same call with false uses PRIMARY instead.
     */
    public static String endpoint(String endpoint, boolean fallback) {
        // Each dedicated branch below names a primary-only script. It throws
        // IllegalArgumentException when fallback is requested and otherwise returns PRIMARY plus a
        // slash and the name. Callers must therefore retry these scripts on the primary host
        // rather than switch hosts.
        if (endpoint.equals("api_live_membership_v1.php")) {
            if (fallback) throw new IllegalArgumentException("Live membership has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_card_swap_v1.php")) {
            if (fallback) throw new IllegalArgumentException("Card swaps have no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_advisor_complaints_v3.php")) {
            if (fallback) throw new IllegalArgumentException("Complaints have no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_governance_v3.php")) {
            if (fallback) throw new IllegalArgumentException("Governance has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_moments_v3.php")) {
            if (fallback) throw new IllegalArgumentException("Community has no fallback");
            return PRIMARY + "/api_moments_v3.php";
        }
        if (endpoint.equals("api_social_v3.php")) {
            if (fallback) throw new IllegalArgumentException("Social has no fallback");
            return PRIMARY + "/api_social_v3.php";
        }
        if (endpoint.equals("api_node_rating_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Original order rating has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_original_pool_deposit_v31.php")) {
            if (fallback) {
                throw new IllegalArgumentException("Original pool deposit has no fallback");
            }
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_hong_stats_read_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Original HONG stats has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_advisor_node_dismiss_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Advisor dismissal has no fallback");
            return PRIMARY + "/api_advisor_node_dismiss_v31.php";
        }
        if (endpoint.equals("api_specialist_conversion_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Original specialist conversion has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        // These two names share one branch and one error message.
        if (endpoint.equals("api_synthesis_claim_v31.php")
                || endpoint.equals("api_stored_pool_exit_v31.php")) {
            if (fallback)
                throw new IllegalArgumentException("Original stored exit has no fallback");
            return PRIMARY + "/" + endpoint;
        }
        if (endpoint.equals("api_advisor_node_review_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Advisor node review has no fallback");
            return PRIMARY + "/api_advisor_node_review_v31.php";
        }
        if (endpoint.equals("api_advisor_node_management_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Advisor allocation has no fallback");
            return PRIMARY + "/api_advisor_node_management_v31.php";
        }
        if (endpoint.equals("api_advisor_settings_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Advisor settings has no fallback");
            return PRIMARY + "/api_advisor_settings_v31.php";
        }
        if (endpoint.equals("api_group_invite_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Group invite has no fallback");
            return PRIMARY + "/api_group_invite_v31.php";
        }
        if (endpoint.equals("api_xunzhou_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Xunzhou has no fallback");
            return PRIMARY + "/api_xunzhou_v31.php";
        }
        if (endpoint.equals("api_community_read_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Community read has no fallback");
            return PRIMARY + "/api_community_read_v31.php";
        }
        if (endpoint.equals("api_commerce_public_read_v31.php")) {
            if (fallback) {
                throw new IllegalArgumentException("Public commerce read has no fallback");
            }
            return PRIMARY + "/api_commerce_public_read_v31.php";
        }
        if (endpoint.equals("api_affiliate_public_read_v31.php")) {
            if (fallback) {
                throw new IllegalArgumentException("No affiliate public fallback");
            }
            return PRIMARY + "/api_affiliate_public_read_v31.php";
        }
        if (endpoint.equals("api_quick_trade_v31.php")) {
            if (fallback) {
                throw new IllegalArgumentException("No quick fallback");
            }
            return PRIMARY + "/api_quick_trade_v31.php";
        }
        if (endpoint.equals("api_commerce_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Commerce has no fallback");
            return PRIMARY + "/api_commerce_v31.php";
        }
        if (endpoint.equals("api_legacy_financial_v31.php")) {
            if (fallback) {
                throw new IllegalArgumentException("Original financial endpoint has no fallback");
            }
            return PRIMARY + "/api_legacy_financial_v31.php";
        }
        if (endpoint.equals("api_original_read_v31.php")) {
            if (fallback) throw new IllegalArgumentException("Original read has no fallback");
            return PRIMARY + "/api_original_read_v31.php";
        }
        // Only names with no dedicated branch reach this check. It has to stay after those
        // branches because none of their names are in ENDPOINTS, so moving it up would reject them
        // all. api_pro_trade.php passes here and may use either base without being in the set.
        if (!ENDPOINTS.contains(endpoint) && !endpoint.equals("api_pro_trade.php")) {
            throw new IllegalArgumentException("Endpoint not allowed");
        }
        return (fallback ? FALLBACK : PRIMARY) + "/" + endpoint;
    }

    /**
     * Decides whether a full URL may be requested. Exact strings are tried first, then the value
     * is parsed. Any RuntimeException during parsing yields false, including the
     * NullPointerException from a null value and the IllegalArgumentException from bad syntax.
     */
    public static boolean allowedHttp(String value) {
        // The exact matches cover every URL endpoint() builds for a primary-only script, plus
        // ONLINE_DIRECTORY and a certificate script and two upload scripts that endpoint() never
        // returns. Comparison is whole-string, so an added query or trailing slash misses here and
        // falls through to parsing. Parsing then rejects the URL because these names are not in
        // ENDPOINTS.
        if (("https://chat.service.example/api_live_membership_v1.php").equals(value)) return true;
        if (("https://chat.service.example/api_card_swap_v1.php").equals(value)) return true;
        if (("https://chat.service.example/api_advisor_complaints_v3.php").equals(value)) return true;
        if (("https://chat.service.example/api_governance_v3.php").equals(value)) return true;
        if (("https://chat.service.example/online-directory").equals(value)
                || ("https://chat.service.example/api_moments_v3.php").equals(value)) return true;
        if (("https://chat.service.example/api_original_pool_deposit_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_node_rating_v31.php").equals(value)) return true;
        if (("https://chat.service.example/api_hong_stats_read_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_advisor_node_dismiss_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_specialist_conversion_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_synthesis_claim_v31.php")
                .equals(value)
                || ("https://chat.service.example/api_stored_pool_exit_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_advisor_node_review_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_public_certificate_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_advisor_node_management_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_group_invite_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_commerce_public_read_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_affiliate_public_read_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_xunzhou_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_quick_trade_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_community_read_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_commerce_v31.php")
                .equals(value)
                || ("https://chat.service.example/api_commerce_upload_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_legacy_financial_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_social_v3.php").equals(value)) return true;
        if (("https://chat.service.example/api_original_read_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_advisor_settings_v31.php")
                .equals(value)) return true;
        if (("https://chat.service.example/api_learning_upload_v31.php")
                .equals(value)) return true;
        try {
            URI u = URI.create(value);
            // Rejects anything but https, embedded credentials, a fragment, or an explicit port
            // other than 443; getPort() gives -1 when no port is written.
            if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
                    || u.getFragment() != null
                    || (u.getPort() != -1 && u.getPort() != 443)) return false;
            // Because the raw, undecoded path is used, any percent-escape is seen here and
            // refused, as is any "..". The lookups below therefore only ever match literal names.
            String p = u.getRawPath();
            if (p == null || p.contains("%") || p.contains("..")) return false;
            // On the primary host, the path minus its leading slash must be a shared script; for
            // example "/api_app.php" becomes "api_app.php". A URL with no path has an empty path,
            // so substring(1) throws and the catch turns that into false.
            if ("chat.service.example".equals(u.getHost()))
                return ENDPOINTS.contains(p.substring(1)) || p.equals("/api_pro_trade.php");
            // On the fallback host, the path must start with "/api/" and the name after index 5
            // must be shared; for example "/api/api_app.php" gives "api_app.php". Any other host
            // falls through to false.
            if ("app.service.example".equals(u.getHost()) && p.startsWith("/api/")
                    && (ENDPOINTS.contains(p.substring(5)) || p.equals("/api/api_pro_trade.php"))) return true;
        } catch (RuntimeException ignored) {
        }
        return false;
    }
}
