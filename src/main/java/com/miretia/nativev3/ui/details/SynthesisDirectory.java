/*
 * Builds a static menu without fetching anything: one card with two entries that both open
 * "legacy-records". They differ only in the `legacy_kind` argument, "synthesis" or
 * "accelerate_413". A hint follows the card.
 */
package com.miretia.nativev3.ui.details;

import android.widget.LinearLayout;

public final class SynthesisDirectory extends RightsScreen {
    @Override protected String title() {
        return "\u5408\u6210\u4e0e\u52a0\u901f";
    }

    @Override protected void load() {
        // Clearing first means repeated loads replace the card instead of stacking copies.
        clear();
        state.setText("");
        LinearLayout card = card();
        nav(card, "\u539f\u5408\u6210\u8ba2\u5355",
                "\u67e5\u770b\u5408\u6210\u6570\u91cf\u3001\u72b6\u6001\u4e0e\u539f\u59cb\u56de\u6267",
                "legacy-records", args("legacy_kind", "synthesis"));
        nav(card, "413 \u539f\u52a0\u901f\u798f\u5229",
                "\u67e5\u770b\u539f\u52a0\u901f\u8bb0\u5f55\u4e0e\u9002\u7528\u89c4\u5219",
                "legacy-records", args("legacy_kind", "accelerate_413"));
        hint("\u6b64\u5904\u5206\u522b\u5c55\u793a\u539f\u5408\u6210\u3001\u52a0\u901f\u8bb0\u5f55\u3002"
                + "\u539f\u8bb0\u5f55\u4e2d\u7684\u540d\u79f0\u548c\u8ba1\u7b97\u4f9d\u636e\u4fdd\u7559\uff0c"
                + "\u5f53\u524d\u5361\u540d\u4ec5\u7528\u4e8e\u5e2e\u52a9\u8bc6\u522b\u3002");
    }
}
