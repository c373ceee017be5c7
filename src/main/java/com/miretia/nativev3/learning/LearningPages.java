/*
 * Turns a route string and optional arguments into a learning fragment. Unknown or null routes
 * give null, and arguments the fragment rejects fall back to the catalog.
 */
package com.miretia.nativev3.learning;

import android.app.Fragment;
import android.os.Bundle;

/** Maps navigation routes to learning screens. */
public final class LearningPages {
    private LearningPages() {}

    /**
     * Several spellings, with and without a leading slash, map to the same screen.
     */
    public static Fragment create(String route, Bundle arguments) {
        if (route == null) return null;
        Learning.Screen screen;
        // Only the detail routes fall back to the plain "id" argument.
        boolean courseRoute = false;
        switch (route) {  // Unknown routes yield no page.
            case "pages/learning/index": case "/pages/learning/index":
            case "legacy-pages-learning-index": case "learning-catalog":
                screen = Learning.Screen.CATALOG; break;
            case "learning-search":
                screen = Learning.Screen.SEARCH; break;
            case "learning-course":
                screen = Learning.Screen.COURSE; break;
            case "pages/learning/detail": case "/pages/learning/detail":
            case "legacy-pages-learning-detail":
                screen = Learning.Screen.COURSE; courseRoute = true; break;
            case "pages/learning/manage": case "/pages/learning/manage":
            case "legacy-pages-learning-manage": case "learning-manage":
                screen = Learning.Screen.MANAGE; break;
            case "learning-recent":
                screen = Learning.Screen.RECENT; break;
            default: return null;
        }
        // Null arguments are read as an empty bundle, so the lookups below return their defaults.
        Bundle safe = arguments == null ? new Bundle() : arguments;
        // course_id always wins. Without it, a route that is not a detail route gets an empty
        // course.
        String course = safe.getString("course_id", courseRoute ? safe.getString("id", "") : "");
        // If LearningFragment.create throws IllegalArgumentException for these values, the catalog
        // is shown instead.
        try { return LearningFragment.create(screen, course, safe.getString("media_id", "")); }
        catch (IllegalArgumentException ignored) { return LearningFragment.catalog(); }
    }
}
