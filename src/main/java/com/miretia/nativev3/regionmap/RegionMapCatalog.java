/*
 * Reads a JSON catalog from assets capped at 2MB, checks its schema string, and requires 34 unique
 * province anchors whose coordinates lie strictly inside 0–100. The district and street objects
 * are kept raw for later lookup. points feeds the map canvas. Cities come from the two-part
 * "province|city" keys of districts, and district and street lists come from pipe-joined keys,
 * with empty or duplicate entries rejected only when they are looked up.
 */
package com.miretia.nativev3.regionmap;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Province anchors and city/district/street lists loaded from the bundled catalog. */
public final class RegionMapCatalog {
    public static final class Point {
        /**
         * x and y are percentages across the map image, each strictly between 0 and 100.
         */
        public final String name; public final float x, y;
        Point(String name, float x, float y) { this.name = name; this.x = x; this.y = y; }
    }
    /**
     * Keeps file order and holds exactly 34 anchors once construction succeeds.
     */
    public final List<Point> points = new ArrayList<>();
    private final JSONObject districts, streets;

    public RegionMapCatalog(Context context) throws Exception {
        String text; try (InputStream input = context.getAssets().open("regionmap/catalog.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1; ) {
                // Reject catalogs larger than 2MB.
                if (output.size() + read > 2 * 1024 * 1024) throw new IOException("Original region catalog too large");
                output.write(buffer, 0, read);
            }
            text = output.toString("UTF-8");
        }
        JSONObject root = new JSONObject(text);
        // Any other schema value, or a missing one, makes the constructor fail.
        if (!"miretia-original-china-region-catalog-v1".equals(root.getString("schema"))) throw new JSONException("Original catalog");
        districts = root.getJSONObject("districts"); streets = root.getJSONObject("streets");
        JSONArray provinces = root.getJSONArray("provinces"); Set<String> seen = new HashSet<>();
        for (int i = 0; i < provinces.length(); i++) {
            JSONObject item = provinces.getJSONObject(i); String name = item.getString("name");
            float x = (float) item.getDouble("x"), y = (float) item.getDouble("y");
            // seen.add returns false for a repeated name; 0 and 100 themselves are rejected.
            if (!seen.add(name) || x <= 0f || x >= 100f || y <= 0f || y >= 100f)
                throw new JSONException("Original map anchor");
            points.add(new Point(name, x, y));
        }
        // The count is checked after the loop, so both a short list and a long list fail.
        if (points.size() != 34) throw new JSONException("Original map anchors missing");
    }

    public List<String> provinces() { List<String> out = new ArrayList<>(); for (Point point : points) out.add(point.name); return out; }
    public List<String> cities(String province) {
        LinkedHashSet<String> out = new LinkedHashSet<>(); Iterator<String> keys = districts.keys();
        // Split with limit -1 keeps trailing empty fields, so "P|" yields an empty city while
        // three-part keys are skipped; the set removes repeats before sorting.
        while (keys.hasNext()) { String[] part = keys.next().split("\\|", -1); if (part.length == 2 && part[0].equals(province)) out.add(part[1]); }
        List<String> list = new ArrayList<>(out); Collections.sort(list); return list;
    }
    private List<String> values(JSONObject object, String key) throws Exception {
        // A missing key gives an empty list rather than an error.
        JSONArray array = object.optJSONArray(key); List<String> out = new ArrayList<>(); if (array == null) return out;
        // The check uses a linear contains, so a list of n entries costs on the order of n²
        // comparisons.
        for (int i = 0; i < array.length(); i++) { String value = array.getString(i); if (value.isEmpty() || out.contains(value)) throw new JSONException("Original catalog duplicate"); out.add(value); }
        return out;
    }
    /**
     * For example, province P and city C look up the key "P|C".
     */
    public List<String> districts(String province, String city) throws Exception { return values(districts, province + "|" + city); }
    public List<String> streets(String province, String city, String district) throws Exception { return values(streets, province + "|" + city + "|" + district); }
}
