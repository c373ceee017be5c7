/*
 * Helpers for showing card assets: display names, icon keys, a wrapping number TextView and
 * grouped quantity text.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.miretia.nativev3.domain.AmountDisplay;
import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.DecimalAmount;

import java.util.Locale;

public final class CardAssets {
  public static final String[] CODES = {"UA", "UB", "TOKEN", "HONG"};

  public static String name(String code) {
    // Any code that AssetNames does not treat as a card gets a fixed collective label.
    return AssetNames.isCard(code) ? AssetNames.name(code) : "全部卡片";
  }

  public static String icon(String code) {
    // Lowercasing with Locale.ROOT gives the same key under every device locale; "UA" becomes
    // "asset-card-ua".
    return "asset-card-" + code.toLowerCase(java.util.Locale.ROOT);
  }

  public static TextView number(Context context, Ui ui, int sizeSp) {
    TextView card = ui.text("—", sizeSp, 0xFFD6D6D6, true);
    card.setGravity(Gravity.CENTER);
    // Keep the full number readable: wrap it instead of ellipsizing.
    card.setTextIsSelectable(true);
    card.setSingleLine(false);
    card.setHorizontallyScrolling(false);
    card.setMaxLines(Integer.MAX_VALUE);
    card.setEllipsize(null);
    // Tabular figures give every digit the same width, so numbers line up from row to row.
    card.setFontFeatureSettings("tnum");
    return card;
  }

  /** Formats a decimal quantity with digit grouping; a missing value is shown as pending. */
  public static String quantity(String value) {
    // Null maps to a fixed pending label; any other value is parsed, rendered in plain decimal
    // form and then grouped.
    return value == null ? "待核对"
        : AmountDisplay.group(DecimalAmount.parse(value).plain());
  }

  private CardAssets() {}
}
