/*
 * Builds a scrollable page holding a header whose back action pops the fragment back stack, two
 * entries that each open a detail by id, and a button that shows LiveGroupSelectionFragment. It
 * must be hosted by MainActivity, because the activity is cast to that type.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class MyAppsFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle saved) {
        MainActivity activity = (MainActivity) getActivity();
        Ui ui = new Ui(activity);
        LinearLayout page = ui.col();
        page.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(24));
        page.setBackgroundColor(0xFF111111);
        ui.add(page, ui.pageHeader("更多应用",
                () -> getFragmentManager().popBackStack()), 48);
        ui.gap(page, 14);
        // Each row holds a display label followed by the id passed to openDetail.
        String[][] entries = {
                {"电视直播", "legacy-pages-apps-tv-live-hall"},
                {"热爱影视", "legacy-pages-apps-movies-index"},
        };
        for (String[] entry : entries) {
            // Each lambda captures its own loop variable, so each entry opens its own id.
            ui.add(page, ApprovedSurfaces.entry(activity, ui, entry[0], null, "tv",
                    () -> activity.openDetail(entry[1], null)), 64);
            ui.gap(page, 8);
        }
        ui.add(page, ui.button("查看本人原群直播", false,
                () -> activity.show(new LiveGroupSelectionFragment(), true)),
                48);
        return ui.scroll(page);
    }
}
