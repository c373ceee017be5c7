/*
 * Builds the AI market hub page: a header, then inside a scroll view a dark hero banner, a
 * knowledge-center row and a two-column grid of cards built from the fixed ENTRIES table. Page
 * creates the views and passes draw a BooleanSupplier that is true only while the view exists and
 * the captured session is still current. draw threads that supplier into hero, card and art, and
 * each click handler, image load and async catalog callback checks it before it touches the UI or
 * navigates. Without a captured session, only the header and an empty scroll view are shown.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.R;
import com.miretia.nativev3.market.CardCampaignClient;
import com.miretia.nativev3.session.SessionManager;

final class AiMarketHub {
  /**
   * Card palette local to this hub and separate from AppTheme: CARD fills each entry card, INK and
   * MUTED color its title and description, and ORANGE backs the role badge.
   */
  private static final int CARD = 0xFF261C16;

  private static final int INK = 0xFFF8EEE4;

  private static final int MUTED = 0xFFD2C4B8;

  private static final int ORANGE = 0xFFFF871B;

  /**
   * draw reads this table two entries per row, so it must hold an even count; the four entries
   * give two rows. section drives each card's title, tag and route, and the campaign check in
   * card.
   */
  private static final Entry[] ENTRIES =
      new Entry[] {
        new Entry(
            "算力",
            "算力接入",
            "查看设备与接入方案",
            R.drawable.market_hub_generate),
        new Entry(
            "用力",
            "套餐商品",
            "通用卡购买与订单",
            R.drawable.market_hub_consume),
        new Entry(
            "卖力",
            "顾问服务",
            "查找顾问与服务合作",
            R.drawable.market_hub_sell),
        new Entry(
            "合力",
            "合作申请",
            "查看合作与经营服务",
            R.drawable.market_hub_organize)
      };

  /**
   * viewActive is set in onCreateView and cleared in onDestroyView, and it gates every deferred
   * action through the supplier handed to draw.
   */
  public static final class Page extends android.app.Fragment {
    private boolean viewActive;

    @Override
    public android.view.View onCreateView(
        android.view.LayoutInflater inflater,
        android.view.ViewGroup container,
        android.os.Bundle savedInstanceState) {
      MainActivity activity = (MainActivity) getActivity();
      Ui ui = new Ui(activity);
      SessionManager.Capture capture = activity.runtime().sessions.capture();
      android.widget.LinearLayout root = ui.col();
      root.setBackgroundColor(AppTheme.PAPER);
      android.view.View header =
          ui.pageHeader("AI超市", activity::onBackPressed);
      ui.add(root, header, 48);
      android.widget.LinearLayout content = ui.col();
      android.view.View scroll = ui.scroll(content);
      // Zero height with weight 1 lets the scroll view take all the space left below the 48-high
      // header.
      root.addView(
          scroll,
          new android.widget.LinearLayout.LayoutParams(
              android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      viewActive = true;
      if (capture != null) {
        // The supplier is evaluated on each call, so a click or callback that arrives after
        // onDestroyView or after the session changes does nothing.
        draw(activity, ui, content, () -> viewActive && activity.runtime().sessions.current(capture));
      }
      return root;
    }

    @Override
    public void onDestroyView() {
      // Cleared before the superclass call so that pending image loads and catalog callbacks find
      // the view inactive.
      viewActive = false;
      super.onDestroyView();
    }
  }

  private static void draw(
      MainActivity activity,
      Ui ui,
      android.widget.LinearLayout root,
      java.util.function.BooleanSupplier active) {
    // Bottom padding keeps the last card row clear of the scroll end; body adds its own side and
    // top padding.
    root.setPadding(0, 0, 0, ui.d(24));

    android.widget.LinearLayout body = ui.col();
    body.setPadding(ui.d(12), ui.d(8), ui.d(12), 0);

    android.view.View hero = hero(activity, ui, active);
    ui.add(body, hero, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 12);

    android.widget.LinearLayout knowledge = ui.row();
    knowledge.setPadding(ui.d(14), ui.d(14), ui.d(12), ui.d(14));
    ui.touch(knowledge, AppTheme.SURFACE, 10);
    android.widget.LinearLayout knowledgeText = ui.col();
    ui.add(
        knowledgeText,
        ui.text("知识中心", 18, AppTheme.INK, true),
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(knowledgeText, 4);
    ui.add(
        knowledgeText,
        ui.text(
            "从算力、芯片到实际应用，零基础图文学习",
            13,
            AppTheme.MUTED,
            false),
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    // Zero width with weight 1 gives the text column all the width left of the 24-square chevron.
    knowledge.addView(
        knowledgeText,
        new android.widget.LinearLayout.LayoutParams(
            0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    knowledge.addView(
        SocialStyle.icon(activity, ui, "right", 16, AppTheme.MUTED),
        new android.widget.LinearLayout.LayoutParams(ui.d(24), ui.d(24)));
    knowledge.setTag("market-knowledge-center");
    knowledge.setContentDescription("知识中心，零基础图文课程");
    knowledge.setOnClickListener(
        ignored -> {
          if (active.getAsBoolean()) {
            activity.show(KnowledgeCenterFragment.create(), true);
          }
        });
    ui.add(body, knowledge, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 12);

    // The gap of 10 goes between rows only, never above the first row.
    for (int row = 0; row < ENTRIES.length; row += 2) {
      if (row > 0) {
        ui.gap(body, 10);
      }
      android.widget.LinearLayout pair = ui.row();
      for (int column = 0; column < 2; column++) {
        Entry entry = ENTRIES[row + column];
        // Width 0 with weight 1 splits each row evenly between its two cards; only the second card
        // gets a start margin of 10.
        android.widget.LinearLayout.LayoutParams cell =
            new android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (column > 0) {
          cell.setMarginStart(ui.d(10));
        }
        pair.addView(card(activity, ui, entry, active), cell);
      }
      ui.add(body, pair, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    ui.add(root, body, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private static android.widget.FrameLayout hero(
      MainActivity activity,
      Ui ui,
      java.util.function.BooleanSupplier active) {
    android.widget.FrameLayout hero = new android.widget.FrameLayout(activity);
    // The 94 height is shared by the art row, the scrim and the title's minimum height, so the
    // three stacked layers line up.
    int height = ui.d(94);
    hero.setMinimumHeight(height);
    hero.setBackground(ui.bg(0xFF1C1511, 12, false));
    hero.setClipToOutline(true);

    android.widget.LinearLayout art = ui.row();
    // An empty spacer of weight 2 beside the image of weight 3 places the art in the right three
    // fifths of the banner.
    art.addView(
        new android.view.View(activity),
        new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2));
    art.addView(
        art(activity, R.drawable.market_hub_hero, active),
        new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 3));
    hero.addView(
        art, new android.widget.FrameLayout.LayoutParams(-1, height));

    android.view.View scrim = new android.view.View(activity);
    // The four stops start at the banner's own opaque color, stay solid through the first third,
    // are partly transparent at two thirds and fully clear at the right edge. The title therefore
    // sits on flat dark color while the art shows through on the right.
    scrim.setBackground(
        new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0xFF1C1511, 0xFF1C1511, 0x851C1511, 0x001C1511}));
    hero.addView(scrim, new android.widget.FrameLayout.LayoutParams(-1, height));

    android.widget.TextView title =
        ui.text("让AI走进千家万户", 21, INK, true);
    title.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
    // A minimum height equal to the banner's, with vertical centering, keeps a single-line title
    // in the middle of the 94-high area.
    title.setMinHeight(height);
    title.setPadding(ui.d(16), ui.d(14), ui.d(12), ui.d(14));
    hero.addView(title, new android.widget.FrameLayout.LayoutParams(-1, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    return hero;
  }

  private static android.widget.LinearLayout card(
      MainActivity activity,
      Ui ui,
      Entry entry,
      java.util.function.BooleanSupplier active) {
    android.widget.LinearLayout card = ui.col();
    android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
    shape.setColor(CARD);
    shape.setCornerRadius(ui.d(15));
    shape.setStroke(ui.d(1), 0xFF604436);
    card.setBackground(shape);
    card.setClipToOutline(true);
    // Padding of 1 matches the stroke width, so the art and text sit inside the border and do not
    // paint over it.
    card.setPadding(ui.d(1), ui.d(1), ui.d(1), ui.d(1));
    // The ripple has no mask and no content, so it is bounded only by the rounded outline clipping
    // enabled above.
    card.setForeground(
        new android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(0x35FFB16E), null, null));

    android.widget.FrameLayout artFrame = new android.widget.FrameLayout(activity);
    int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
    // Art height is 0.36 of the screen width in dp, clamped to 108..172. A width of 360 gives
    // round(129.6) = 130, 280 gives 101, which is raised to 108, and 500 gives 180, which is
    // capped at 172.
    int cardArtHeight = Math.max(108, Math.min(172, Math.round(screenWidth * 0.36F)));
    artFrame.addView(
        art(activity, entry.art, active),
        new android.widget.FrameLayout.LayoutParams(-1, -1));
    android.widget.TextView badge = ui.text(entry.role, 13, 0xFF23150D, true);
    badge.setPadding(ui.d(8), ui.d(3), ui.d(8), ui.d(3));
    badge.setBackground(ui.bg(ORANGE, 7, false));
    android.widget.FrameLayout.LayoutParams badgeParams =
        new android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.TOP | android.view.Gravity.START);
    badgeParams.topMargin = ui.d(10);
    badgeParams.setMarginStart(ui.d(11));
    artFrame.addView(badge, badgeParams);
    // Only the 用力 card queries the campaign catalog. The badge and the spoken description switch
    // to campaign text only if the reply arrives while the supplier still returns true and the
    // data carries active = true. Null data, or a false or missing flag, keeps the role badge.
    if ("用力".equals(entry.section)) {
      CardCampaignClient.readCatalog(
          activity.runtime(),
          (data, message, expired) -> {
            if (active.getAsBoolean()
                && data != null
                && data.optBoolean("active")) {
              badge.setText("限时活动");
              card.setContentDescription("用力中心，限时活动，通用卡支付");
            }
          });
    }
    ui.add(card, artFrame, cardArtHeight);

    android.widget.LinearLayout text = ui.row();
    text.setGravity(android.view.Gravity.CENTER_VERTICAL);
    text.setPadding(ui.d(11), ui.d(10), ui.d(8), ui.d(12));
    android.widget.LinearLayout labels = ui.col();
    ui.add(labels, ui.text(entry.section + "中心", 20, INK, true), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(labels, 3);
    ui.add(labels, ui.text(entry.description, 13, MUTED, false), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    text.addView(
        labels,
        new android.widget.LinearLayout.LayoutParams(
            0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    text.addView(
        SocialStyle.icon(activity, ui, "right", 15, MUTED),
        new android.widget.LinearLayout.LayoutParams(ui.d(15), ui.d(19)));
    ui.add(card, text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

    // The tag is built from section alone, so two entries with the same section would share a tag.
    card.setTag("market-entry-" + entry.section);
    card.setContentDescription(entry.section + "中心，" + entry.role + "，" + entry.description);
    card.setFocusable(true);
    // With every child hidden from accessibility, the card's own description is the single spoken
    // node for the whole tile.
    for (int index = 0; index < card.getChildCount(); index++) {
      card.getChildAt(index)
          .setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    card.setOnClickListener(
        ignored -> {
          if (active.getAsBoolean()) {
            activity.startActivity(
                com.miretia.nativev3.market.AiMarketRoutes.intent(activity, entry.section));
          }
        });
    return card;
  }

  private static android.widget.ImageView art(
      MainActivity activity, int resource, java.util.function.BooleanSupplier active) {
    android.widget.ImageView art = new android.widget.ImageView(activity);
    // The active supplier is passed on to HomeArtCache together with the target view.
    HomeArtCache.loadMarket(activity.getResources(), art, resource, active);
    art.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
    // The image is decorative, so screen readers skip it and rely on the surrounding card
    // description.
    art.setImportantForAccessibility(
        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return art;
  }

  private AiMarketHub() {}

  /**
   * One immutable row of ENTRIES: role fills the badge, description the subtitle, and art is the
   * drawable resource id shown by art().
   */
  private static final class Entry {
    final String section;
    final String role;
    final String description;
    final int art;

    Entry(String section, String role, String description, int art) {
      this.section = section;
      this.role = role;
      this.description = description;
      this.art = art;
    }
  }
}
