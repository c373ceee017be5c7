/*
 * Decides whether a user may enter a grant: when the server flag is set, any of the user's roles
 * listed in that grant's ROLE_KEYS row admits them.
 */
package com.miretia.nativev3.rights;

import java.util.Set;

public final class RightsEligibility {
    /**
     * The row index is the grant index. Rows 1 and 5 share one role, and row 6 accepts either of
     * two; an out-of-range index is refused.
     */
    public static final String[][] ROLE_KEYS = {
            {"node"},
            {"region_operator"},
            {"member"},
            {"merchant"},
            {"specialist"},
            {"region_operator"},
            {"operating_partner", "miretia_partner"},
    };

    private RightsEligibility() {
    }

    public static boolean canEnter(
            boolean server,
            Set<String> roles,
            int grantIndex
    ) {
        if (!server || roles == null || grantIndex < 0
                || grantIndex >= ROLE_KEYS.length) {
            return false;
        }
        for (String role : ROLE_KEYS[grantIndex]) {
            if (roles.contains(role)) {
                return true;
            }
        }
        return false;
    }
}
