/*
 * Fills autocomplete lists for address fields 1–4 from a JSON region catalog in the app assets,
 * but only while the country supplier returns "CN". The catalog is read once into a static field
 * on a background thread. A shared update runnable rebuilds every field's list from the text of
 * the fields before it, and it reruns on each text change and on focus. Field 0 only supplies the
 * context and the thread used to post back to the UI.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offers offline Chinese region names as suggestions for the address fields. */
public final class RegionNameSuggestions {
    /**
     * The field is volatile so the UI thread sees the loader thread's assignment. It stays null
     * until a load succeeds.
     */
    private static volatile JSONObject names;

    private RegionNameSuggestions() {
    }

    /**
     * At least five fields are needed. Field 1 lists province names, and each later field lists
     * entries keyed by the earlier texts joined with "|".
     */
    public static void attach(EditText[] fields, Supplier<String> country) {
        Context context = fields[0].getContext().getApplicationContext();
        Runnable update = () -> {
            // When the country is not CN or the catalog is not loaded, the existing adapters are
            // left unchanged.
            if (names == null || !"CN".equals(country.get())) {
                return;
            }
            for (int i = 1; i < 5; i++) {
                if (!(fields[i] instanceof AutoCompleteTextView)) {
                    continue;
                }
                ArrayList<String> values = new ArrayList<>();
                try {
                    if (i == 1) {
                        JSONArray provinces = names.getJSONArray("provinces");
                        for (int p = 0; p < provinces.length(); p++) {
                            values.add(provinces.getJSONObject(p).getString("name"));
                        }
                    } else if (i == 2) {
                        // Field 2 takes the "districts" keys that start with "province|" and
                        // strips that prefix. For example, key "A|B" with province "A" yields "B".
                        Iterator<String> keys = names.getJSONObject("districts").keys();
                        String prefix = fields[1].getText() + "|";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.startsWith(prefix)) {
                                values.add(key.substring(prefix.length()));
                            }
                        }
                    } else {
                        // Field 3 reads districts["A|B"] and field 4 reads streets["A|B|C"], with
                        // the parts taken from fields 1, 2 and 3. A missing key gives null and
                        // leaves the list empty.
                        String prefix = fields[1].getText() + "|" + fields[2].getText()
                                + (i == 4 ? "|" + fields[3].getText() : "");
                        JSONArray streets = names.getJSONObject(i == 3 ? "districts" : "streets")
                                .optJSONArray(prefix);
                        if (streets != null) {
                            for (int s = 0; s < streets.length(); s++) {
                                values.add(streets.getString(s));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A missing optional list leaves free text available.
                }
                AutoCompleteTextView view = (AutoCompleteTextView) fields[i];
                view.setAdapter(new ArrayAdapter<>(view.getContext(),
                        android.R.layout.simple_dropdown_item_1line, values));
                // A threshold of 0 lets the dropdown open before anything is typed.
                view.setThreshold(0);
            }
        };
        // Every edit in any of fields 1–4 rebuilds all four adapters, so later levels follow
        // changes to earlier ones.
        for (int i = 1; i < 5; i++) {
            EditText field = fields[i];
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable value) {
                    update.run();
                }
            });
            // When an enabled field gains focus, its list is refreshed and, for CN, shown at once.
            field.setOnFocusChangeListener((ignored, focused) -> {
                if (focused && field.isEnabled()) {
                    update.run();
                    if (field instanceof AutoCompleteTextView
                            && "CN".equals(country.get())) {
                        ((AutoCompleteTextView) field).showDropDown();
                    }
                }
            });
        }
        // If the catalog is already loaded, it is applied synchronously and no reader thread
        // starts.
        if (names != null) {
            update.run();
            return;
        }
        new Thread(() -> {
            try (InputStream input = context.getAssets().open("regionmap/catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reading stops once the data would exceed 3,000,000 bytes. names then stays
                    // null and no suggestions appear.
                    if (out.size() + read > 3_000_000) {
                        return;
                    }
                    out.write(buffer, 0, read);
                }
                names = new JSONObject(out.toString("UTF-8"));
                // The refresh is posted to the UI thread and skipped if the fields have left the
                // window in the meantime.
                fields[0].post(() -> {
                    if (fields[0].isAttachedToWindow()) {
                        update.run();
                    }
                });
            } catch (Exception ignored) {
            }
        }, "account-region-names").start();
    }
}
