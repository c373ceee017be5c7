/*
 * Keeps one home city for each signed-in session and offers a page to pick it. The choice is
 * stored as a JSON object of name, latitude and longitude in private preferences, under the
 * session's uid. selected reads it back. saveName builds the city to write from the fixed catalog,
 * from the stored entry, or from a new name with zero coordinates. The Page fragment lists the
 * catalog, filters it by search text and saves a choice, doing nothing once it is paused or once
 * the session it captured at creation is no longer current.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class HomeCityWeather {

    /**
     * The constructor rejects a null, blank or over-50-character name and any non-finite or
     * out-of-range coordinate, so every City that exists holds valid values.
     */
    public static final class City {
        public final String name;
        public final double lat;
        public final double lon;
        City(String name, double lat, double lon) {
            if (name == null || name.trim().isEmpty() || name.length() > 50
                    || !Double.isFinite(lat) || !Double.isFinite(lon)
                    || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
                throw new IllegalArgumentException("City unavailable");
            }
            this.name = name;
            // Coordinates are rounded to two decimals, e.g. 39.904 gives Math.round(3990.4) = 3990
            // and then 39.9.
            this.lat = Math.round(lat * 100.0) / 100.0;
            this.lon = Math.round(lon * 100.0) / 100.0;
        }
        /**
         * Joins the rounded coordinates as text, e.g. the last catalog entry gives "13.76,100.5".
         */
        String key() { return lat + "," + lon; }
    }

    /**
     * Each entry is built at class initialization through the validating constructor, so an
     * invalid entry would make loading the class fail; the list itself cannot be modified.
     */
    static final List<City> CITIES = Collections.unmodifiableList(Arrays.asList(
            new City("北京", 39.90, 116.40),
            new City("上海", 31.23, 121.47),
            new City("杭州", 30.27, 120.15),
            new City("广州", 23.13, 113.26),
            new City("深圳", 22.54, 114.06),
            new City("成都", 30.67, 104.07),
            new City("重庆", 29.56, 106.55),
            new City("武汉", 30.59, 114.30),
            new City("南京", 32.06, 118.80),
            new City("西安", 34.34, 108.94),
            new City("天津", 39.13, 117.20),
            new City("苏州", 31.30, 120.58),
            new City("宁波", 29.87, 121.55),
            new City("厦门", 24.48, 118.09),
            new City("香港", 22.32, 114.17),
            new City("澳门", 22.20, 113.54),
            new City("台北", 25.03, 121.57),
            new City("曼谷", 13.76, 100.5)));

    private HomeCityWeather() {}

    /**
     * A single private preferences file holds the selection for every session, with one entry per
     * uid.
     */
    private static SharedPreferences prefs(MainActivity a) {
        return a.runtime().storageContext()
                .getSharedPreferences("home_selected_city_v1",
                        Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no session is captured or when the stored entry cannot be parsed into a
     * valid City, since any exception falls into the catch.
     */
    public static City selected(MainActivity a) {
        SessionManager.Capture owner = a.runtime().sessions.capture();
        if (owner == null) return null;
        try {
            JSONObject o = new JSONObject(prefs(a).getString(
                    owner.stamp.uid, ""));
            return new City(o.getString("name"), o.getDouble("lat"),
                    o.getDouble("lon"));
        } catch (Exception e) { return null; }
    }

    /**
     * Writes only while the captured session is still current, so a choice made under a session
     * that has since changed is dropped; commit is synchronous and its result is returned, and any
     * exception gives false.
     */
    static boolean save(MainActivity a, City c,
                        SessionManager.Capture owner) {
        if (!a.runtime().sessions.current(owner)) return false;
        try {
            return prefs(a).edit().putString(owner.stamp.uid,
                    new JSONObject().put("name", c.name).put("lat", c.lat)
                            .put("lon", c.lon).toString()).commit();
        } catch (Exception e) { return false; }
    }

    static boolean saveName(MainActivity a, String raw) {
        String name = raw == null ? "" : raw.trim();
        // The (?s) flag lets the pattern cross line breaks, so a control character anywhere in the
        // name, newlines included, rejects it; the length limit matches the City constructor.
        if (name.isEmpty() || name.length() > 50
                || name.matches("(?s).*[\\x00-\\x1f\\x7f].*")) return false;
        City selected = selected(a);
        // Reuse the stored coordinates only when the name is unchanged.
        if (selected == null || !selected.name.equals(name)) selected = null;
        // A catalog name always takes the catalog coordinates, e.g. a stored "X" at 1.23,4.56
        // saved again as "X" keeps them, "上海" gets 31.23,121.47, and any other new name gets 0,0.
        for (City c : CITIES) if (c.name.equals(name)) selected = c;
        if (selected == null) selected = new City(name, 0, 0);
        // The session is captured only at this point, and save checks again that it is current
        // before writing.
        SessionManager.Capture owner = a.runtime().sessions.capture();
        return owner != null && save(a, selected, owner);
    }

    public static final class Page extends Fragment {
        private MainActivity host;
        private Ui ui;
        private TextView state;
        private LinearLayout results;
        private SessionManager.Capture owner;
        private boolean active;

        /**
         * True only between onResume and onPause while the fragment is attached and the session
         * captured in onCreateView is still current; every action below returns early otherwise.
         */
        private boolean current() {
            return active && isAdded() && owner != null
                    && host.runtime().sessions.current(owner);
        }

        @Override public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle state) {
            host = (MainActivity) getActivity();
            owner = host.runtime().sessions.capture();
            ui = new Ui(host);
            LinearLayout root = ui.col();
            root.setPadding(ui.d(20.0F), ui.d(10.0F), ui.d(20.0F), ui.d(24.0F));
            ui.add(root, ui.pageHeader("所在城市",
                    () -> getFragmentManager().popBackStack()), 48);
            this.state = ui.status(root, "");
            EditText search = ui.field("输入或搜索城市名称", false, false);
            // Keeps typed text within the same 50-character limit that saveName enforces.
            search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            ui.add(root, search, 50);
            ui.add(root, ui.button("查找城市", false,
                    () -> search(search.getText().toString().trim())), 46);
            ui.gap(root, 12);
            results = ui.col();
            ui.add(root, results, -2);
            return ui.scroll(root);
        }

        @Override public void onResume() {
            super.onResume();
            // Set before showCities, which returns early unless current() already holds.
            active = true;
            showCities(CITIES);
            City c = selected(host);
            this.state.setText(c == null ? "请选择所在城市"
                    : "当前城市：" + c.name);
        }

        private void choose(String name) {
            if (!current()) return;
            // Leaves the page only when the write succeeded; otherwise it stays and shows an error
            // status.
            if (saveName(host, name))
                getFragmentManager().popBackStack();
            else this.state.setText("城市未能保存，请重试");
        }

        private void showCities(List<City> items) {
            if (!current()) return;
            results.removeAllViews();
            for (City item : items)
                ui.add(results, ui.item(item.name, null, "location",
                        () -> choose(item.name)), -2);
        }

        private void search(String needle) {
            if (!current()) return;
            List<City> matches = new ArrayList<City>();
            // Matching runs in both directions, so an empty needle lists every city, "州" matches
            // 杭州, 广州 and 苏州, and a longer input such as "上海市" still matches 上海.
            for (City city : CITIES)
                if (needle.isEmpty() || city.name.contains(needle)
                        || needle.contains(city.name))
                    matches.add(city);
            showCities(matches);
            state.setText(matches.isEmpty() ? "可直接使用输入的城市名称"
                    : "请选择所在城市");
            // Added after the matches, this row lets any typed name be saved; saveName gives it
            // zero coordinates unless it equals the stored or a catalog city name.
            if (!needle.isEmpty()) {
                ui.add(results, ui.item("使用“" + needle + "”", null,
                        "location", () -> choose(needle)), -2);
            }
        }

        /**
         * Cleared before the superclass call so that current() ignores clicks arriving after
         * pause.
         */
        @Override public void onPause() { active = false; super.onPause(); }
    }
}
