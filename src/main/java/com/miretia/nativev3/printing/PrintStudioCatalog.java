/*
 * Serves a fixed in-memory table of six featured models as org.json objects, filtered by category
 * and title keyword. item finds one entry by rebuilding the unfiltered list and scanning it for a
 * matching id.
 */
package com.miretia.nativev3.printing;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Curated CC0 public-domain models. */
public final class PrintStudioCatalog {
    public static final String ASSETS = "https://print-assets.example/print3d/featured-v1/";
    // Fixed category set.
    public static final String[] CATEGORIES = { "推荐", "家用", "收纳", "装饰" };
    /**
     * Each row holds id, title, category, then three sizes in millimetres as text that items
     * parses with Double.valueOf; a non-numeric size would throw on every items call. Ids are 24
     * lowercase hex characters, the form validModelId accepts, so item can find every row.
     */
    private static final String[][] FEATURES = {
        { "de9f5dfb3091f2ec2f08b80a", "桌面手机支架", "家用", "72", "66", "74.79" },
        { "c16561e5ea96f5241910f8e7", "反应瓶花器", "装饰", "62", "62", "78" },
        { "719b41319e7da81c3f9d77e8", "蕨叶书签", "家用", "48.81", "109", "3" },
        { "5d8fd4ac03521a0287f05968", "六边分格盘", "收纳", "94", "94.5", "15" },
        { "2dfd060db22f148205d24aa3", "齿轮挂饰", "装饰", "55.63", "55.63", "10" },
        { "30e0fed8443a4510af2754cd", "回纹杯垫", "家用", "91", "91", "5" }
    };

    private PrintStudioCatalog() {}

    /** Returns bundled entries filtered by category and title keyword. */
    public static JSONArray items(String category, String keyword) {
        JSONArray result = new JSONArray();
        // The keyword is trimmed, so a blank or all-space keyword matches every title; the match
        // is a plain substring test on the title.
        String query = keyword.trim();
        for (String[] f : FEATURES) {
            // An empty category switches the category filter off, so items("", "") returns all
            // rows in table order.
            if ((category.isEmpty() || f[2].equals(category)) &&
                (query.isEmpty() || f[1].contains(query))) {
                // Each call builds fresh objects, and supports is false for every entry.
                result.put(PrintClient.obj("id", f[0], "title", f[1], "category", f[2],
                    "author", "Example Design Collective", "license", "CC0-1.0", "supports", false,
                    "dimensions_mm", new JSONArray(Arrays.asList(
                        Double.valueOf(f[3]), Double.valueOf(f[4]), Double.valueOf(f[5])))));
            }
        }
        return result;
    }

    public static JSONObject item(String id) {
        // Ids outside the 24-hex form, including null, return null before any scan.
        if (!validModelId(id)) return null;
        // The full list is rebuilt on each lookup and searched linearly, which costs little with
        // six rows.
        JSONArray all = items("", "");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    public static boolean validModelId(String id) { return id != null && id.matches("[a-f0-9]{24}"); }
}
