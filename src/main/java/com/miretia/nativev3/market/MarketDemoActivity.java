package com.miretia.nativev3.market;

import android.app.Activity;
import android.os.Bundle;

/** Forwards to the market page for the requested section and finishes. */
public final class MarketDemoActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    String entry = getIntent().getStringExtra("section");
    // A missing or unknown section falls back to 用力, so AiMarketRoutes.intent cannot throw here.
    if (!AiMarketRoutes.SECTIONS.contains(entry)) entry = "用力";
    startActivity(AiMarketRoutes.intent(this, entry));
    finish();
  }
}
