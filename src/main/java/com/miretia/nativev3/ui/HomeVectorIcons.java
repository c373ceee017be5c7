/*
 * Maps an icon key to a drawable resource and builds decorative icon views from it, falling back
 * to a bundled drawable when the key or the resource is unavailable.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.miretia.nativev3.R;

/** Resolves vector icon drawables for Home. */
final class HomeVectorIcons {
    private HomeVectorIcons() {}

    /**
     * Logs when renderKey replaced the key. getIdentifier returns 0 when no drawable has the
     * mapped name, which switches to home_ui_more, so the result is always a resource id that
     * exists.
     */
    static int resource(Context c, String key) {
        String safe = NativeIconCatalog.renderKey(key, false);
        if (!safe.equals(key)) Log.w("NativeIcons", "Unsupported vector key; using a safe icon");
        String name = NativeIconCatalog.drawableName(safe);
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        if (id == 0) {
            Log.w("NativeIcons", "Missing vector resource; using bundled fallback");
            id = R.drawable.home_ui_more;
        }
        return id;
    }

    static ImageView icon(Context c, String key) {
        ImageView view = new ImageView(c);
        view.setImageResource(resource(c, key));
        // Tint with the theme's text color and remember the base tint.
        view.setColorFilter(AppTheme.textColor(0xffd6d6d6));
        view.setTag(R.id.appearance_icon_tint, 0xffd6d6d6);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }
}
