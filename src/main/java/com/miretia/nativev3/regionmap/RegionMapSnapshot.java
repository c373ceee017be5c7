/*
 * Collects the pages of a paged JSON list of region seats into one list and checks each page
 * against fixed schema, owner, scope and flag values before keeping any of it. Callers call accept
 * once per page and pass the previous `before` as requestedBefore, until complete becomes true.
 * The first page fixes snapshot, and every later page must report the same snapshot_id. Seat ids
 * must sort strictly below the cursor by RegionMapRules.compare, must not exceed the snapshot id
 * and must not repeat. exact then filters the stored seats through RegionMapRules.exact.
 */
package com.miretia.nativev3.regionmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionMapSnapshot {
    /**
     * One validated item. The constructor throws unless country_code and status equal fixed values
     * and every text field is a string of at most 2048 characters.
     */
    public static final class Seat {
        public final String id;
        public final String province;
        public final String city;
        public final String label;
        public final String tier;
        public final String agent;
        public final String name;
        public final boolean mine;
        Seat(JSONObject item, String owner) throws Exception {
            id = positive(item, "id");
            if (!"CN".equals(string(item, "country_code")) ||
                    !"active".equals(string(item, "status"))) {
                throw new JSONException("Public original scope");
            }
            province = string(item, "province_name");
            city = string(item, "city_name");
            label = string(item, "label");
            tier = string(item, "tier");
            agent = RegionMapRules.id(string(item, "agent_uid"));
            name = string(item, "agent_name");
            // is_mine must be a real JSON boolean, not a string such as "true", and must agree
            // with whether agent_uid, passed through RegionMapRules.id, equals owner.
            if (!(item.get("is_mine") instanceof Boolean) ||
                    item.getBoolean("is_mine") != agent.equals(owner)) {
                throw new JSONException("Original owner flag");
            }
            mine = agent.equals(owner);
        }
    }

    /**
     * Grows only in accept, and only after a whole page has passed every check, so a rejected page
     * adds nothing.
     */
    public final List<Seat> seats = new ArrayList<>();
    /**
     * "0" means not set yet. snapshot takes the first page's snapshot_id, and before holds
     * next_before, or "0" after the last page.
     */
    public String snapshot = "0", before = "0";
    /**
     * Set once a page reports has_more false; any later accept call then throws.
     */
    public boolean complete;

    public void accept(JSONObject response, String owner, String requestedBefore,
                       String highWater) throws Exception {
        if (complete) throw new JSONException("Already completed map read");
        if (!"miretia-original-public-region-map-v1".equals(string(response, "schema")) ||
                !owner.equals(string(response, "owner_uid")) ||
                !"14fa61bca5f450187dbe23aae5369b0a8cf6c9b2b643d5153f8e32b538ccd8d5"
                        .equals(string(response, "source_contract_sha256")) ||
                !"CN_active_public_original_seats".equals(string(response, "scope")) ||
                !requestedBefore.equals(string(response, "before_id"))) {
            throw new JSONException("Original map proof");
        }
        // Each listed flag must be Boolean.TRUE exactly. A missing key makes get throw
        // JSONException, and a string "true" fails the equals.
        for (String flag : new String[] {
                "read_only", "snapshot_is_id_high_water_only",
                "absence_does_not_prove_availability"}) {
            if (!Boolean.TRUE.equals(response.get(flag))) throw new JSONException(flag);
        }
        for (String flag : new String[] {"region_granted", "payment_performed",
                "pricing_performed", "settlement_performed"}) {
            if (!Boolean.FALSE.equals(response.get(flag))) throw new JSONException(flag);
        }
        String responseSnapshot = RegionMapRules.id(string(response, "snapshot_id"));
        // Example: with highWater "0" and snapshot "0", any snapshot_id is taken. With highWater
        // "500", a reply of "501" is rejected. Once snapshot holds "500", later pages must also
        // say "500".
        if ((!"0".equals(highWater) && !highWater.equals(responseSnapshot)) ||
                ("0".equals(snapshot) ? false : !snapshot.equals(responseSnapshot))) {
            throw new JSONException("Original high water changed");
        }
        JSONArray items = response.getJSONArray("items");
        if (items.length() > 100 ||
                !(response.get("has_more") instanceof Boolean)) {
            throw new JSONException("Original page bounds");
        }
        List<Seat> pageItems = new ArrayList<>();
        // A null cursor on the first page leaves only the snapshot bound on the first item.
        String pageCursor = "0".equals(requestedBefore) ? null : requestedBefore;
        Set<String> known = new HashSet<>();
        // Ids from earlier pages are preloaded, so a repeat across pages fails the add below.
        for (Seat old : seats) known.add(old.id);
        for (int i = 0; i < items.length(); i++) {
            Seat seat = new Seat(items.getJSONObject(i), owner);
            // Example: requestedBefore "40" and snapshot "500". Items 39 then 35 pass and move the
            // cursor to 35. An item 41, or a second 35, throws.
            if (RegionMapRules.compare(seat.id, responseSnapshot) > 0 ||
                    pageCursor != null && RegionMapRules.compare(seat.id, pageCursor) >= 0 ||
                    !known.add(seat.id)) throw new JSONException("Original map cursor");
            pageCursor = seat.id;
            pageItems.add(seat);
        }
        boolean more = response.getBoolean("has_more");
        String nextBefore = "0";
        if (more) nextBefore = positive(response, "next_before");
        // has_more needs a non-empty page whose last id equals next_before. In the example above,
        // next_before must be "35".
        if (more && (pageItems.isEmpty() || !nextBefore.equals(pageCursor))) {
            throw new JSONException("Original next cursor");
        }
        // On the last page next_before must be JSON null; a missing key throws from get.
        if (!more && response.get("next_before") != JSONObject.NULL) {
            throw new JSONException("Original terminal cursor");
        }
        // State changes only here, after all checks, so an exception anywhere above leaves seats,
        // snapshot and before untouched.
        seats.addAll(pageItems); snapshot = responseSnapshot; before = nextBefore;
        complete = !more;
    }

    /**
     * Returns the matching seats in stored order. The list is empty when nothing matches or no
     * page has been accepted.
     */
    public List<Seat> exact(String query, String querySource, String label, String tier) {
        List<Seat> out = new ArrayList<>();
        for (Seat seat : seats) if (RegionMapRules.exact(query, querySource, label, tier,
                seat.province, seat.city)) out.add(seat);
        return out;
    }

    /**
     * Only a JSON string of at most 2048 characters is accepted. Numbers, booleans, null and
     * missing keys throw with the key as the message.
     */
    private static String string(JSONObject item, String key) throws Exception {
        Object value = item.get(key);
        if (!(value instanceof String) || ((String) value).length() > 2048) {
            throw new JSONException(key);
        }
        return (String) value;
    }

    /**
     * Rejects an id that RegionMapRules.id turns into "0", so the result is never "0".
     */
    private static String positive(JSONObject item, String key) throws Exception {
        String id = RegionMapRules.id(string(item, key));
        if ("0".equals(id)) throw new JSONException(key);
        return id;
    }
}
