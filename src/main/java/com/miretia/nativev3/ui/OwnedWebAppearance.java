/*
 * Injects a bundled stylesheet and a light or dark theme flag into WebViews that are tagged as
 * owned and show a page from an app-assets origin matching a fixed pattern. The stylesheet is read
 * once and kept in a static field, and a weak per-view map of the last applied theme skips repeat
 * work unless force is set.
 */
package com.miretia.nativev3.ui;

import android.webkit.WebView;

import com.miretia.nativev3.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class OwnedWebAppearance {
    private static final Map<WebView, Boolean> applied = new WeakHashMap<>();
    private static String css;

    static void apply(WebView view, boolean force) {
        if (!Boolean.TRUE.equals(view.getTag(R.id.appearance_owned_web))) return;
        String url = view.getUrl();
        if (url == null) return;
        if (!url.matches("https://reqi-[a-f0-9]{24}\\.appassets\\.androidplatform\\.net/.*")) return;
        boolean light = PageTheme.light();
        // containsKey is checked first so get never unboxes a missing value.
        if (!force && applied.containsKey(view) && applied.get(view) == light) return;
        try {
            if (css == null) {
                try (InputStream input =
                        view.getContext().getAssets().open("reqi/native-appearance.css")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // A stylesheet over 256 KiB means no styling, and css stays null, so the
                        // next call reads the asset again.
                        if (output.size() + count > 256 * 1024) return;
                        output.write(buffer, 0, count);
                    }
                    css = output.toString("UTF-8");
                }
            }
            view.setBackgroundColor(PageTheme.surface(0xFF111111));
            // The style element is found by its id and its text replaced, so repeated calls update
            // one element instead of adding more; quote turns the theme and CSS into escaped
            // string literals.
            String script = "(()=>{"
                    + "document.documentElement.dataset.reaiTheme="
                    + JSONObject.quote(light ? "light" : "dark") + ";"
                    + "let s=document.getElementById('reai-native-appearance');"
                    + "if(!s){s=document.createElement('style');"
                    + "s.id='reai-native-appearance';"
                    + "document.head.appendChild(s);}"
                    + "s.textContent=" + JSONObject.quote(css) + ";"
                    + "return true;})()";
            view.evaluateJavascript(script, null);
            applied.put(view, light);
        } catch (IOException | IllegalStateException ignored) {
            // Styling is optional; the page stays as it is when the stylesheet cannot be applied.
        }
    }
}
