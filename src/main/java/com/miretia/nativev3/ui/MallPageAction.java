/*
 * Wraps ten values taken at construction (a MallPages.Page, a name array, a raw map, a layout, an
 * index, two text views, a button, a JSON object and an input field) into a Runnable. Running it
 * hands all of them to one static routine of MallPages.Page.
 */
package com.miretia.nativev3.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

final class MallPageAction implements Runnable {
    private final MallPages.Page page;
    private final String[] names;
    private final Map map;
    private final LinearLayout layout;
    private final int index;
    private final TextView title;
    private final TextView subtitle;
    private final Button button;
    private final JSONObject json;
    private final EditText input;

    MallPageAction(MallPages.Page page, String[] names, Map map, LinearLayout layout, int index, TextView title, TextView subtitle, Button button, JSONObject json, EditText input) {
        this.page = page;
        this.names = names;
        this.map = map;
        this.layout = layout;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.button = button;
        this.json = json;
        this.input = input;
    }

    @Override
    public void run() {
        // Passes the stored values in constructor order. The fields are final, so every run uses
        // the same references captured when the action was built.
        MallPages.Page.$r8$lambda$kRdd4BoxvObWDiNBxli_zc_4QrY(this.page, this.names, this.map, this.layout, this.index, this.title, this.subtitle, this.button, this.json, this.input);
    }
}
