/*
 * Picks one of a fixed set of bundled drawables for a mini app from its icon name, or from its id
 * when the icon name is not recognised. canonical normalises a name and maps synonyms to a key,
 * identity chooses between icon and id, resource maps the key to a drawable, and bind swaps the
 * image only when that drawable changes.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.miretia.nativev3.R;

import java.util.Locale;

/** Icon view that maps a mini app's id or icon name to a bundled drawable. */
public final class MiniAppIconView extends AppCompatImageView {
    /**
     * Last bound drawable id; it starts at 0, so the first bind always loads an image.
     */
    private int resource;

    public MiniAppIconView(Context context, String id, String icon) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // The icon is decorative, so accessibility services skip it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bind(id, icon);
    }

    public void bind(String id, String icon) {
        final int next = resource(id, icon);
        if(next == resource) return;
        resource = next;
        setImageDrawable(AppCompatResources.getDrawable(getContext(), next));
    }

    /**
     * For example, icon "icons/Reai.Muyu.png" gives "woodfish"; a null or unknown icon gives
     * "apps", so the id decides instead.
     */
    static String identity(String id, String icon) {
        final String byIcon = canonical(icon);
        return byIcon.equals("apps") ? canonical(id) : byIcon;
    }

    private static String canonical(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        final int slash = normalized.lastIndexOf('/');
        normalized = slash < 0 ? normalized : normalized.substring(slash + 1);
        // Only one trailing svg, png or webp extension is removed.
        normalized = normalized.replaceFirst("\\.(svg|png|webp)$", "");
        if(normalized.startsWith("reai.")) normalized = normalized.substring(5);
        switch(normalized) {
            case "meditation": case "music": case "breathe": return "meditation";
            case "woodfish": case "muyu": return "woodfish";
            case "tv": case "television": return "tv";
            case "film": case "movie": case "movies": return "movies";
            case "calendar": case "almanac": return "calendar";
            case "focus": case "pomodoro": case "countdown": case "timer": return "focus";
            case "ledger": case "bookkeeping": return "ledger";
            // Null, empty and unknown names all end here.
            default: return "apps";
        }
    }

    static int resource(String id, String icon) {
        switch(identity(id, icon)) {
            case "meditation": return R.drawable.miniapp_identity_meditation;
            case "woodfish": return R.drawable.miniapp_identity_woodfish;
            case "tv": return R.drawable.miniapp_identity_tv;
            case "movies": return R.drawable.miniapp_identity_movies;
            case "ledger": return R.drawable.miniapp_identity_ledger;
            case "calendar": return R.drawable.miniapp_identity_calendar;
            case "focus": return R.drawable.miniapp_identity_focus;
            default: return R.drawable.miniapp_identity_apps;
        }
    }
}
