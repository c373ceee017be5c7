/*
 * Validates public directory data from the server and derives which entry screen fits a shop type.
 * search filters a catalog array by keyword and category, page checks a paged listing against the
 * request that produced it, and entry chooses manage, store-open or membership from a shop status
 * object. id and compare share one rule for numeric ids: decimal strings without leading zeros,
 * ordered by length and then by text.
 */
package com.miretia.nativev3.commerce;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Product/shop public reads and the one status-derived entry outcome. */
public final class CommercePublicContract {
    private CommercePublicContract() {
    }

    /**
     * Accepts 1 to 20 digits with no leading zero, and 0 only when zero is true; a 20-digit id is
     * compared as text with the ceiling, which follows numeric order because both strings have the
     * same length.
     */
    public static boolean id(String t, boolean zero) {
        return t != null && (zero && t.equals("0") || t.matches("[1-9][0-9]{0,19}")
                && (t.length() < 20 || t.compareTo("18446744073709551615") <= 0));
    }

    public static String keyword(String value) {
        // Null becomes empty; after trimming, more than 80 characters, more than 320 UTF-8 bytes
        // or any control character throws, and an empty result means no keyword filter.
        String t = (value == null ? "" : value).trim();
        if (t.length() > 80 || t.getBytes(StandardCharsets.UTF_8).length > 320
                || t.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw new IllegalArgumentException("Bounded search");
        }
        return t;
    }

    /** Bounded lowercase substring search with an optional category filter. */
    public static JSONArray search(JSONArray source, String rawKeyword,
                                   String category) throws JSONException {
        String keyword = keyword(rawKeyword).toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        // A catalog of more than 10000 items throws before any filtering.
        if (source.length() > 10000) throw new JSONException("Original catalog bound");
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // Every item needs a valid nonzero id, even one that would not match.
            if (!id(item.optString("id"), false)) throw new JSONException("Original product id");
            // Missing fields become empty strings and all are joined with spaces and lowercased,
            // so matching ignores case and can span neighbouring fields: keyword hat red matches
            // name Hat followed by title Red.
            String digest = (item.optString("name") + " "
                    + item.optString("title") + " "
                    + item.optString("shop_name") + " "
                    + item.optString("description") + " "
                    + item.optString("category")).toLowerCase(Locale.ROOT);
            boolean keywordMatch = keyword.isEmpty() || digest.contains(keyword);
            // An empty category disables the filter; otherwise category_id must be present and
            // equal as a string.
            if (keywordMatch && (category.isEmpty()
                    || item.has("category_id")
                            && category.equals(item.optString("category_id")))) out.put(item);
        }
        return out;
    }

    /**
     * True as soon as any item has a valid nonzero category_id; entries that are not objects are
     * skipped.
     */
    public static boolean categoryLinksPresent(JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && id(item.optString("category_id"), false)) return true;
        }
        return false;
    }

    /**
     * Returns manage for an effective shop of this type, otherwise a route to open one; for store,
     * an active membership gives original-store-open and an inactive one membership-rights, so
     * has_shop false with active false yields membership-rights.
     */
    public static String entry(JSONObject status, String type) throws JSONException {
        if (!Arrays.asList("personal", "store", "brand").contains(type)
                || !type.equals(status.getString("shop_type"))
                || !(status.opt("has_shop") instanceof Boolean)) {
            throw new JSONException("Shop status identity");
        }
        JSONObject shop = status.optJSONObject("shop");
        boolean hasShop = status.getBoolean("has_shop");
        if (shop != null && !type.equals(shop.getString("shop_type"))) {
            throw new JSONException("Original shop type");
        }
        // has_shop true needs a shop object flagged effective_active true; an inactive shop throws
        // instead of falling through to an open route.
        if (hasShop && (shop == null || !Boolean.TRUE.equals(shop.opt("effective_active"))
                || !type.equals(shop.getString("shop_type")))) {
            throw new JSONException("Effective original shop required");
        }
        if (hasShop) return "manage";
        if (type.equals("store")) {
            JSONObject membership = status.getJSONObject("merchant_membership");
            if (!(membership.opt("active") instanceof Boolean)) {
                throw new JSONException("Original merchant qualification");
            }
            return membership.getBoolean("active")
                    ? "original-store-open" : "membership-rights";
        }
        return "original-store-open";
    }

    /**
     * Checks that the listing echoes every request parameter and the fixed flags, then returns its
     * stores or products array.
     */
    public static JSONArray page(JSONObject root, String owner, String mode,
                                 String page, String keyword, String ceiling,
                                 String store) throws JSONException {
        if (!"miretia-native-commerce-public-read-v1".equals(root.getString("schema"))
                || !owner.equals(root.getString("owner_uid"))
                || !mode.equals(root.getString("mode"))
                || !page.equals(root.getString("page"))
                || !"20".equals(root.getString("limit"))
                || !keyword.equals(root.getString("keyword"))
                || !store.equals(root.getString("store_id"))
                || !Boolean.TRUE.equals(root.opt("read_only"))
                || !Boolean.FALSE.equals(root.opt("asset_operations_performed"))
                || !Boolean.TRUE.equals(root.opt("snapshot_is_id_ceiling_only"))
                || !(root.opt("has_more") instanceof Boolean)) {
            throw new JSONException("Directory scope");
        }
        String newest = root.getString("snapshot_max_id");
        // A ceiling of 0 accepts whatever snapshot_max_id the server reports; any other ceiling
        // must equal it exactly, which holds later pages to the same snapshot.
        if (!id(newest, true) || !ceiling.equals("0")
                && !ceiling.equals(newest)) {
            throw new JSONException("Directory snapshot ceiling");
        }
        JSONArray array = root.getJSONArray(mode.equals("stores")
                ? "stores" : "products");
        // A page holds at most 20 entries, and an empty snapshot with max id 0 must hold none.
        if (array.length() > 20 || newest.equals("0") && array.length() > 0) {
            throw new JSONException("Directory page size");
        }
        Set<String> ids = new HashSet<>();
        String previous = null;
        for (int i = 0; i < array.length(); i++) {
            String id = array.getJSONObject(i).getString("id");
            // Ids must be unique, strictly decreasing and no greater than snapshot_max_id: 30, 12,
            // 9 passes, while 9 followed by 10 fails because compare(10, 9) is positive.
            if (!id(id, false) || !ids.add(id)
                    || previous != null && compare(id, previous) >= 0
                    || !newest.equals("0") && compare(id, newest) > 0) {
                throw new JSONException("Directory ordering");
            }
            previous = id;
        }
        // has_more is allowed only with a full page of 20.
        if (root.getBoolean("has_more") && array.length() != 20) {
            throw new JSONException("More requires full page");
        }
        return array;
    }

    /**
     * Orders decimal id strings numerically without parsing them: the shorter string is smaller,
     * so compare of 9 and 10 is negative, and equal lengths fall back to text order.
     */
    private static int compare(String left, String right) {
        return left.length() == right.length()
                ? left.compareTo(right)
                : Integer.compare(left.length(), right.length());
    }
}
