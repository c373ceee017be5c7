/*
 * Reports whether a list view is shown and its bottom edge sits within one screen height plus 640
 * dp below the screen top; with density 2 and 2000 px of height, the limit is 3280 px.
 */
package com.miretia.nativev3.ui;

import android.graphics.Rect;
import android.view.View;

final class MomentsVisibleTail {
    private MomentsVisibleTail() {}

    static boolean nearEnd(View list) {
        Rect viewport = new Rect();
        if (!list.isShown() || !list.getGlobalVisibleRect(viewport)) return false;
        int[] location = new int[2];
        list.getLocationOnScreen(location);
        int bottom = location[1] + list.getHeight();
        int screen = list.getResources().getDisplayMetrics().heightPixels
                + Math.round(list.getResources().getDisplayMetrics().density * 640f);
        return bottom <= screen;
    }
}
