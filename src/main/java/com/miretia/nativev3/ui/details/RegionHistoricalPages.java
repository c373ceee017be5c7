/*
 * Maps legacy route keys for two historical regional pages onto one Document fragment, with a
 * "scripts" flag that picks both the title and the paragraph set. Document shows each paragraph as
 * a selectable card with a copy button. Copy adds a historical disclaimer through historicalCopy
 * and returns without copying unless the fragment is attached and a session capture exists.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.miretia.nativev3.ui.Ui;

/** Historical source documents for legacy regional routes. */
public final class RegionHistoricalPages {
    private RegionHistoricalPages() {}

    public static Fragment create(String key, Bundle extras) {
        // Each page accepts four spellings of its route: a short key, a legacy-prefixed key, and a
        // path with or without a leading slash.
        boolean scripts = "region-market-scripts".equals(key)
                || "legacy-pages-partner-region-market-scripts".equals(key)
                || "pages/partner/region-market-scripts".equals(key)
                || "/pages/partner/region-market-scripts".equals(key);
        boolean dev = "region-dev-panel".equals(key)
                || "legacy-pages-partner-region-dev-panel".equals(key)
                || "pages/partner/region-dev-panel".equals(key)
                || "/pages/partner/region-dev-panel".equals(key);
        // Any other key yields null and no fragment.
        if (!scripts && !dev) return null;
        Document document = new Document();
        // A fresh Bundle is used instead of the incoming extras, so only the scripts flag reaches
        // Document; dev keys store false.
        Bundle arguments = new Bundle();
        arguments.putBoolean("scripts", scripts);
        document.setArguments(arguments);
        return document;
    }

    public static String historicalCopy(String source) {
        // Whitespace-only input such as "  " also throws, rather than copying a bare disclaimer.
        if (source == null || source.trim().isEmpty()) throw new IllegalArgumentException("Empty document");
        return "【旧版区域资料原文，仅供历史核对；不代表现行报价、开放状态或收益承诺】\n" + source;
    }

    public static final class Document extends RightsScreen {
        @Override protected String title() {
            return scope().getBoolean("scripts") ? "历史市场话术" : "历史区域发展说明";
        }

        @Override protected void load() {
            // Clearing first makes repeated loads rebuild the cards instead of appending
            // duplicates.
            clear();
            state.setText("");
            hint("以下保留旧版资料原文用于核对。其价格、月份、支付路径和收益表述不作为现行规则；本页不提供锁席、开通、付款或收益测算。");
            String[] paragraphs = scope().getBoolean("scripts")
                    ? RegionHistoricalText.SCRIPTS : RegionHistoricalText.DEVELOPMENT;
            for (String paragraph : paragraphs) {
                LinearLayout card = card();
                TextView text = ui.text(paragraph, 15, Ui.INK, false);
                text.setTextIsSelectable(true);
                ui.add(card, text, -2);
                ui.gap(card, 12);
                // The lambda captures this iteration's paragraph, so each button copies its own
                // card's text.
                ui.add(card, ui.button("复制历史原文", false, () -> copy(paragraph)), 48);
            }
        }

        private void copy(String value) {
            if (!isAdded() || host().runtime().sessions.capture() == null) return;
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) { Toast.makeText(getActivity(), "系统剪贴板不可用", Toast.LENGTH_SHORT).show(); return; }
            clipboard.setPrimaryClip(ClipData.newPlainText("热爱历史区域资料", historicalCopy(value)));
            Toast.makeText(getActivity(), "已复制，含历史资料说明", Toast.LENGTH_SHORT).show();
        }
    }
}
