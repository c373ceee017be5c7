/*
 * Builds a tappable asset card by stacking, inside one rounded frame, a full-bleed artwork surface
 * chosen by key, a faint brand watermark, an emblem for the privilege key only, and a text column
 * of brand, title and holding count. The light flag picks the ink and secondary text colours,
 * while the key picks the border tint on dark cards. Callers set the quantity text after
 * construction; the accessibility node reads the title and that current text together. Taps on the
 * card, title or quantity all run the same open callback.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;

/** Asset card: local artwork under brand, title and quantity text. */
final class ServiceAssetCard extends FrameLayout {
  private final String title;
  /**
   * Left package-visible so the count can be updated after construction; its text is read again
   * each time the accessibility node is built.
   */
  final TextView quantity;

  ServiceAssetCard(
      Context context, Ui ui, String key, String title, boolean light, Runnable open) {
    super(context);
    this.title = title;
    int ink = light ? 0xFF2B2013 : 0xFFF2F0E9;
    int secondary = light ? 0xFF4C3B23 : 0xFFD0D1C9;
    // Light cards always use the same border tint; dark cards use a tint for compute, another for
    // universal, and a grey for any other key.
    int shine = light ? 0xFFC4AF86 : key.equals("compute") ? 0xFF6D8575
        : key.equals("universal") ? 0xFF976267 : 0xFF939495;
    setBackground(ui.bg(0xFF141516, 12, false));
    // Clips children to the background's outline so the artwork and overlays follow the card's
    // shape.
    setClipToOutline(true);
    // Added first with MATCH_PARENT so the artwork fills the card and is drawn beneath every later
    // child.
    addView(new ServiceCardSurface(context, key, 12), new LayoutParams(-1, -1));
    ImageView watermark = new ImageView(context);
    watermark.setImageResource(R.drawable.auth_brand_h);
    watermark.setImageTintList(ColorStateList.valueOf(ink));
    watermark.setAlpha(light ? 0.20f : 0.14f);
    watermark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    LayoutParams watermarkParams =
        new LayoutParams(ui.d(64.0f), ui.d(72.0f), Gravity.END | Gravity.CENTER_VERTICAL);
    watermarkParams.rightMargin = ui.d(9.0f);
    addView(watermark, watermarkParams);
    if (key.equals("privilege")) {
      ImageView medal = new ImageView(context);
      medal.setImageResource(R.drawable.service_privilege_emblem);
      medal.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams medalParams =
          new LayoutParams(ui.d(29.0f), ui.d(29.0f), Gravity.END | Gravity.BOTTOM);
      medalParams.rightMargin = ui.d(14.0f);
      medalParams.bottomMargin = ui.d(14.0f);
      addView(medal, medalParams);
    }
    LinearLayout column = ui.col();
    column.setPadding(ui.d(12.0f), ui.d(11.0f), ui.d(10.0f), ui.d(12.0f));
    LinearLayout brand = ui.row();
    brand.setGravity(Gravity.CENTER_VERTICAL);
    ImageView mark = new ImageView(context);
    mark.setImageResource(R.drawable.auth_brand_h);
    mark.setImageTintList(ColorStateList.valueOf(light ? 0xFF6C4E25 : 0xFFDBDCD4));
    mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(mark, new LinearLayout.LayoutParams(ui.d(15.0f), ui.d(17.0f)));
    TextView miretia = ui.text("MIRETIA", 9, ink, true);
    miretia.setLetterSpacing(0.24f);
    LinearLayout.LayoutParams miretiaParams = new LinearLayout.LayoutParams(-2, -2);
    miretiaParams.leftMargin = ui.d(7.0f);
    brand.addView(miretia, miretiaParams);
    column.addView(brand, new LinearLayout.LayoutParams(-1, ui.d(18.0f)));
    TextView asset = ui.text(title, 16, ink, true);
    asset.setPadding(0, ui.d(5.0f), 0, 0);
    column.addView(asset, new LinearLayout.LayoutParams(-1, -2));
    // Setting a click listener makes the title clickable, so it would take touches from the card;
    // giving it the same callback keeps taps there working.
    asset.setOnClickListener(view -> open.run());
    // A 1px-wide spacer that only adds 13dp of vertical gap.
    column.addView(new View(context), new LinearLayout.LayoutParams(1, ui.d(13.0f)));
    column.addView(ui.text("持有数量", 10, secondary, false), new LinearLayout.LayoutParams(-1, -2));
    quantity = CardAssets.number(context, ui, 21);
    quantity.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    quantity.setTextColor(ink);
    quantity.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    quantity.setIncludeFontPadding(false);
    quantity.setTextIsSelectable(false);
    // Long counts may wrap to a second line rather than being cut at one.
    quantity.setMaxLines(2);
    quantity.setPadding(0, ui.d(3.0f), 0, 0);
    // Tabular figures give every digit equal width so counts line up as they change.
    quantity.setFontFeatureSettings("tnum");
    column.addView(quantity, new LinearLayout.LayoutParams(-1, -2));
    quantity.setOnClickListener(view -> open.run());
    addView(column, new LayoutParams(-1, -2));
    GradientDrawable border = ui.bg(0, 12, false);
    // Math.max keeps the border at least one pixel wide even when 1dp converts to less.
    border.setStroke(Math.max(1, ui.d(1.0f)), shine);
    // The border is the ripple's content and the opaque shape its mask, so the translucent white
    // ripple stays inside the card's outline.
    setForeground(new RippleDrawable(
        ColorStateList.valueOf(0x28FFFFFF), border, ui.bg(0xFFFFFFFF, 12, false)));
    setFocusable(true);
    setContentDescription(title);
    setOnClickListener(view -> open.run());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Keep the card at least as tall as a 1.5 width-to-height aspect.
    int minHeight = Math.round(getMeasuredWidth() / 1.5f);
    if (minHeight > getMeasuredHeight()) {
      super.onMeasure(widthMeasureSpec,
          MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY));
    }
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Built on each request so the announcement includes the quantity as it is now, not as it was
    // at construction.
    info.setContentDescription(title + "，持有数量 " + quantity.getText());
  }
}
