/*
 * Maps a market section name to the page that shows it. A null name falls back to "用力" and an
 * unknown name is rejected. The returned intent carries the checked name as its "section" extra.
 */
package com.miretia.nativev3.market;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AiMarketRoutes {
  public static final List<String> SECTIONS = Collections.unmodifiableList(
      Arrays.asList("算力", "用力", "卖力", "合力"));
  private AiMarketRoutes() { }
  public static String section(String value) {
    String entry = value == null ? "用力" : value;
    if (!SECTIONS.contains(entry)) throw new IllegalArgumentException("Unknown market section");
    return entry;
  }
  public static Intent intent(Context context, String value) {
    String entry = section(value);
    // Only "用力" opens the campaign page, and the other three sections share the supermarket page.
    Class<?> page = "用力".equals(entry) ? CardCampaignActivity.class : AiSupermarketActivity.class;
    return new Intent(context, page).putExtra("section", entry);
  }
}
