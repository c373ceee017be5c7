/*
 * Builds a live-commerce landing page and three text-only information pages, choosing which one to
 * show from a route string stored in the fragment arguments. The landing page has a header, two
 * tabs that switch between merchant and starter content, and a footer; a tab click changes a flag
 * and redraws the whole body. A merchant scene image is decoded from assets on one shared
 * background thread into a shared memory-bounded cache, then applied on the main thread only if
 * checks show the target view is still current. drawInRoot draws a similar landing page into a
 * caller's container, keeping its tab state in captured arrays instead of fields.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Instances come from create(route); onCreateView reads the route back, so the arguments must be
 * set before the view is built.
 */
public final class LiveCommerceAppPage extends Fragment {
  /**
   * Only this value draws the tabbed landing page; any other route string, including null-free
   * unknown ones, goes to drawInformation.
   */
  public static final String ROUTE = "live-commerce-app";
  public static final String PACKAGE_ROUTE = "live-commerce-package";
  public static final String ACTIVATION_ROUTE = "live-commerce-activation";
  public static final String DEPLOYMENT_ROUTE = "live-commerce-deployment";

  /**
   * A single worker runs decodes one at a time, in order, for every page instance; the daemon flag
   * lets the process exit without waiting for it.
   */
  private static final ExecutorService ART = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "live-commerce-art");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Views may only be touched on the main thread, so decode results are posted back through this
   * handler.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The budget is 4 << 20 = 4,194,304 bytes, measured with sizeOf as each bitmap's allocated
   * bytes, so eviction depends on memory, not entry count; LruCache drops any single entry larger
   * than the whole budget as soon as it is put.
   */
  private static final LruCache<String, Bitmap> SCENES = new LruCache<String, Bitmap>(4 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };

  /**
   * Set in onCreateView and used by every draw method; it is the activity context for new views
   * and the navigation target.
   */
  private MainActivity host;
  private Ui ui;
  /**
   * Root of the page content; it is nulled in onDestroyView so later redraw calls do nothing.
   */
  private LinearLayout body;
  /**
   * Starts on the merchant tab; it is kept across redraws but not across a new fragment instance.
   */
  private boolean merchant = true;
  /**
   * Generation counter for the scene load; redraw, drawMerchant and onDestroyView each increment
   * it, and a pending decode result is applied only if the value it captured still matches.
   */
  private int viewEpoch;

  /**
   * The attached supplier is the only signal the scene loader gets about whether the container is
   * still live. Unlike drawRoot, navigation goes through openDetail and no legal footer is drawn.
   */
  static void drawInRoot(MainActivity activity, Ui builder, LinearLayout container,
                         BooleanSupplier attached) {
    // One-element arrays let the lambdas change the tab flag and let the draw runnable call
    // itself, since lambdas can capture only effectively final locals.
    final boolean[] merchantEnabled = {true};
    Runnable[] drawRunnable = new Runnable[1];
    // Each run clears the container and rebuilds every child, so no view from an earlier run is
    // reused.
    drawRunnable[0] = () -> {
      container.removeAllViews();
      // Padding is set again on every run so the container looks the same as the fragment's own
      // body.
      container.setPadding(builder.d(22), builder.d(18), builder.d(22), builder.d(22));

      LinearLayout header = builder.row();
      ImageView logo = new ImageView(activity);
      int logoId = activity.getResources().getIdentifier("ic_red_h", "drawable", activity.getPackageName());
      logo.setImageResource(logoId);
      logo.setContentDescription("\u70ed\u7231");
      header.addView(logo, new LinearLayout.LayoutParams(
          builder.d(52), builder.d(52)));
      LinearLayout titles = builder.col();
      builder.add(titles, builder.text("\u70ed\u7231\u76f4\u64ad", 24, 0xFFD6D6D6, true), 30);
      builder.add(titles, builder.text("\u4ed8\u8d39\u5f00\u901a\u670d\u52a1 \u00b7 \u5e73\u53f00\u62bd\u6210", 15, 0xFF909090, false), LinearLayout.LayoutParams.WRAP_CONTENT);
      // Zero width with weight 1 gives the titles whatever width is left after the 52dp logo and
      // the 88dp demo link.
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      titleParams.leftMargin = builder.d(12);
      header.addView(titles, titleParams);
      TextView demo = builder.text("\u770b\u6f14\u793a  \u203a", 16, 0xFFFF6A00, true);
      demo.setGravity(Gravity.CENTER);
      demo.setContentDescription("\u67e5\u770b\u7fa4\u5185\u76f4\u64ad\u6f14\u793a");
      demo.setOnClickListener(view -> activity.show(new LiveGroupSelectionFragment(), true));
      header.addView(demo, new LinearLayout.LayoutParams(builder.d(88), builder.d(52)));
      builder.add(container, header, 58);
      builder.gap(container, 18);

      LinearLayout tabs = builder.row();
      // Index 0 is the starter tab and index 1 the merchant tab, matching the left-to-right order
      // in drawRoot.
      for (int index = 0; index < 2; index++) {
        final boolean isMerchant = index == 1;
        LinearLayout tab = builder.col();
        tab.setGravity(Gravity.CENTER);
        String label = isMerchant ? "\u5df2\u6709\u95e8\u5e97" : "\u5728\u5bb6\u521b\u4e1a";
        // A tab counts as selected when the shared flag equals its own kind, which gives it the
        // accent colour and bold text.
        TextView text = builder.text(label, 18,
            merchantEnabled[0] == isMerchant ? 0xFFFF6A00 : 0xFF909090,
            merchantEnabled[0] == isMerchant);
        text.setGravity(Gravity.CENTER);
        builder.add(tab, text, 38);
        View indicator = new View(activity);
        // An unselected tab still gets a 3dp indicator, only fully transparent, so both tabs keep
        // the same height.
        indicator.setBackgroundColor(merchantEnabled[0] == isMerchant ? 0xFFFF6A00 : 0x00FFFFFF);
        tab.addView(indicator, new LinearLayout.LayoutParams(-1, builder.d(3)));
        // The click writes the flag and reruns the whole draw, even when the tab was already
        // selected.
        tab.setOnClickListener(view -> { merchantEnabled[0] = isMerchant; drawRunnable[0].run(); });
        tabs.addView(tab, new LinearLayout.LayoutParams(0, builder.d(52), 1));
      }
      builder.add(container, tabs, 52);
      builder.line(container);
      builder.gap(container, 28);

      if (merchantEnabled[0]) {
        TextView headline = builder.text("\u628a\u5e97\u91cc\u7684\u597d\u4e1c\u897f\uff0c\n\u8bb2\u7ed9\u66f4\u591a\u4eba\u542c\u3002", 34, 0xFFD6D6D6, true);
        headline.setLineSpacing(builder.d(6), 1);
        builder.add(container, headline, ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.gap(container, 10);
        builder.add(container, builder.text("\u4ed8\u8d39\u5f00\u901a\u670d\u52a1 \u00b7 \u5e73\u53f00\u62bd\u6210", 16,
            0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.gap(container, 22);

        FrameLayout scene = new FrameLayout(activity);
        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scene.addView(art, new FrameLayout.LayoutParams(-1, -1));
        TextView badge = builder.text("\u573a\u666f\u793a\u610f", 12, 0xFFFFFFFF, false);
        badge.setPadding(builder.d(8), builder.d(4), builder.d(8), builder.d(4));
        badge.setBackground(builder.bg(0x99000000, 10, false));
        scene.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT));
        builder.add(container, scene, 215);
        // Each run makes a new ImageView, so every run starts its own scene request.
        loadRootScene(activity, art, attached);

        builder.gap(container, 16);
        TextView caption = builder.text("\u76f4\u64ad\u5356\u81ea\u5df1\u7684\u5546\u54c1\uff0c\u94fe\u63a5\u5206\u4eab\u7ed9\u81ea\u5df1\u7684\u5ba2\u6237\u3002", 18,
            0xFFD6D6D6, false);
        caption.setGravity(Gravity.CENTER);
        builder.add(container, caption, ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.gap(container, 18);
        builder.add(container, builder.button("\u5546\u54c1\u4e0e\u8ba2\u5355", false,
            () -> activity.openDetail("merchant-console", null)), 48);
      } else {
        builder.add(container, builder.text("\u4ece\u4e00\u573a\u76f4\u64ad\u5f00\u59cb\uff0c\n\u628a\u81ea\u5df1\u7684\u751f\u610f\u505a\u8d77\u6765\u3002", 34,
            0xFFD6D6D6, true), ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.gap(container, 12);
        builder.add(container, builder.text("\u521b\u4e1a\u5305\u5185\u5bb9\u3001\u4ef7\u683c\u3001\u5206\u6da6\u4e0e\u5408\u4f5c\u89c4\u5219\u5f85\u516c\u5e03\uff1b\u5f53\u524d\u672a\u5f00\u552e\u3002", 16,
            0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      builder.gap(container, 18);
      builder.add(container, builder.button("\u67e5\u770b\u5f00\u901a\u6743\u76ca  \u203a", true,
          () -> activity.openDetail(ACTIVATION_ROUTE, null)), 52);
    };
    // Draws the first frame immediately; later frames come only from tab clicks.
    drawRunnable[0].run();
  }

  /**
   * A new token in the view's tag ties this request to this call. A cache hit is applied
   * synchronously but only while attached; a miss decodes in the background and posts the result.
   */
  private static void loadRootScene(MainActivity activity, ImageView art, BooleanSupplier attached) {
    Object token = new Object();
    art.setTag(token);
    Bitmap cached = SCENES.get("florist");
    if (cached != null) { if (attached.getAsBoolean()) art.setImageBitmap(cached); return; }
    AssetManager assets = activity.getApplicationContext().getAssets();
    ART.execute(() -> {
      Bitmap decoded = null;
      try (InputStream stream = assets.open("live-commerce/florist-live-v1.webp")) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 2 halves width and height, so a 1600×1200 asset decodes to 800×600, about
        // 1,920,000 bytes in ARGB_8888, which fits the cache budget.
        options.inSampleSize = 2;
        decoded = BitmapFactory.decodeStream(stream, null, options);
        // Only a successful decode is cached, so a failed decode is retried on the next load.
        if (decoded != null) SCENES.put("florist", decoded);
      } catch (Exception ignored) {
      }
      // If open or decode threw, decoded stays null and the posted check leaves the view blank.
      Bitmap result = decoded;
      MAIN.post(() -> {
        // All four conditions must hold: still attached, the view still has a parent, no newer
        // request has replaced the tag, and a bitmap exists.
        if (attached.getAsBoolean() && art.getParent() != null && art.getTag() == token && result != null) {
          art.setImageBitmap(result);
        }
      });
    });
  }

  /**
   * Stores the route under the same key that route() reads back.
   */
  public static LiveCommerceAppPage create(String route) {
    LiveCommerceAppPage page = new LiveCommerceAppPage();
    Bundle bundle = new Bundle();
    bundle.putString("live_commerce_route", route);
    page.setArguments(bundle);
    return page;
  }

  private String route() {
    // With no arguments or no stored key, the page falls back to the landing route.
    return getArguments() == null ? ROUTE : getArguments().getString("live_commerce_route", ROUTE);
  }

  /**
   * Recreates host, ui and body on every view creation, since the view-bound fields are dropped in
   * onDestroyView.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
    host = (MainActivity) getActivity(); ui = new Ui(host);
    body = ui.col();
    body.setPadding(ui.d(22), ui.d(18), ui.d(22), ui.d(22));
    if (!ROUTE.equals(route())) drawInformation(); else drawRoot();
    return ui.scroll(body);
  }

  /**
   * Appends to body and never clears it, so callers must empty body first, as redraw does. The
   * order is header, tabs, divider, tab content, then the legal footer.
   */
  private void drawRoot() {
    LinearLayout header = ui.row();
    ImageView logo = new ImageView(host);
    int logoId = host.getResources().getIdentifier("ic_red_h", "drawable", host.getPackageName());
    logo.setImageResource(logoId);
    logo.setContentDescription("\u70ed\u7231");
    logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    header.addView(logo, new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
    LinearLayout titles = ui.col();
    TextView title = ui.text("\u70ed\u7231\u76f4\u64ad", 24, 0xFFD6D6D6, true);
    ui.add(titles, title, 30);
    ui.add(titles, ui.text("\u4ed8\u8d39\u5f00\u901a\u670d\u52a1 \u00b7 \u5e73\u53f00\u62bd\u6210", 15, 0xFF909090, false), LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = ui.d(12);
    header.addView(titles, titleParams);
    TextView demo = ui.text("\u770b\u6f14\u793a  \u203a", 16, 0xFFFF6A00, true);
    demo.setGravity(Gravity.CENTER);
    demo.setContentDescription("\u67e5\u770b\u7fa4\u5185\u76f4\u64ad\u6f14\u793a");
    demo.setOnClickListener(view -> host.show(new LiveGroupSelectionFragment(), true));
    header.addView(demo, new LinearLayout.LayoutParams(ui.d(88), ui.d(52)));
    ui.add(body, header, 58); ui.gap(body, 18);

    LinearLayout tabs = ui.row();
    // Each tab action sets the flag and calls redraw, which rebuilds the page with the new
    // selection.
    tab(tabs, "\u5728\u5bb6\u521b\u4e1a", !merchant, () -> { merchant = false; redraw(); });
    tab(tabs, "\u5df2\u6709\u95e8\u5e97", merchant, () -> { merchant = true; redraw(); });
    ui.add(body, tabs, 52);
    ui.line(body);
    ui.gap(body, 28);
    if (merchant) drawMerchant(); else drawStarter();
    drawLegal();
  }

  /**
   * Weight 1 with zero width splits the row evenly between the two tabs. The selected suffix on
   * the content description tells screen readers which tab is active, and focusable lets the tab
   * be reached without touch.
   */
  private void tab(LinearLayout parent, String label, boolean selected, Runnable action) {
    LinearLayout tab = ui.col();
    tab.setGravity(Gravity.CENTER);
    TextView text = ui.text(label, 18, selected ? 0xFFFF6A00 : 0xFF909090, selected);
    text.setGravity(Gravity.CENTER);
    ui.add(tab, text, 38);
    View indicator = new View(host); indicator.setBackgroundColor(selected ? 0xFFFF6A00 : 0x00FFFFFF);
    tab.addView(indicator, new LinearLayout.LayoutParams(-1, ui.d(3)));
    tab.setContentDescription(label + (selected ? "\uff0c\u5df2\u9009" : "")); tab.setOnClickListener(view -> action.run());
    tab.setFocusable(true); parent.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
  }

  /**
   * Does nothing once the view is destroyed. Incrementing viewEpoch before rebuilding makes any
   * decode still pending for the old image view get dropped.
   */
  private void redraw() {
    if (body == null) return;
    viewEpoch++;
    body.removeAllViews();
    drawRoot();
  }

  /**
   * Builds the merchant tab: headline, scene image, caption, two feature tiles, a link to the
   * package page, the activation button and the deployment link.
   */
  private void drawMerchant() {
    TextView headline = ui.text("\u628a\u5e97\u91cc\u7684\u597d\u4e1c\u897f\uff0c\n\u8bb2\u7ed9\u66f4\u591a\u4eba\u542c\u3002", 34, 0xFFD6D6D6, true);
    headline.setLineSpacing(ui.d(6), 1);
    ui.add(body, headline, ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 10);
    ui.add(body, ui.text("\u4ed8\u8d39\u5f00\u901a\u670d\u52a1 \u00b7 \u5e73\u53f00\u62bd\u6210", 16,
        0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 22);

    FrameLayout scene = new FrameLayout(host);
    scene.setBackground(ui.bg(0xFFF4E5D7, 16, false));
    ImageView art = new ImageView(host);
    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
    art.setContentDescription("\u82b1\u5e97\u5e97\u4e3b\u76f4\u64ad\u81ea\u5df1\u7684\u5546\u54c1\uff0c\u573a\u666f\u793a\u610f");
    scene.addView(art, new FrameLayout.LayoutParams(-1, -1));
    TextView badge = ui.text("\u573a\u666f\u793a\u610f", 12, 0xFFFFFFFF, false);
    badge.setPadding(ui.d(8), ui.d(4), ui.d(8), ui.d(4));
    badge.setBackground(ui.bg(0x99000000, 10, false));
    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2,
        Gravity.BOTTOM | Gravity.RIGHT);
    badgeParams.setMargins(0, 0, ui.d(10), ui.d(10));
    scene.addView(badge, badgeParams);
    ui.add(body, scene, 215);
    // The new value is captured for this load; any later redraw or view destruction increments the
    // field, so the comparison in loadScene fails and the result is skipped.
    final int epoch = ++viewEpoch;
    loadScene(art, epoch);

    ui.gap(body, 16);
    TextView caption = ui.text("\u76f4\u64ad\u5356\u81ea\u5df1\u7684\u5546\u54c1\uff0c\u94fe\u63a5\u5206\u4eab\u7ed9\u81ea\u5df1\u7684\u5ba2\u6237\u3002", 18,
        0xFFD6D6D6, false);
    caption.setGravity(Gravity.CENTER);
    ui.add(body, caption, ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 20);

    LinearLayout stats = ui.row();
    feature(stats, "\u5546\u54c1\u4e0e\u8ba2\u5355", "\u5c55\u793a\u4e0e\u5904\u7406\u81ea\u5df1\u7684\u751f\u610f", "shop",
        () -> host.openDetail("merchant-console", null));
    // This tile opens an explanatory dialog instead of navigating anywhere.
    feature(stats, "\u5ba2\u6237\u4e0e\u5206\u4eab", "\u94fe\u63a5\u3001\u4e8c\u7ef4\u7801\uff0c\u80fd\u529b\u5f85\u63a5\u5165", "link",
        () -> unavailable("\u5ba2\u6237\u5206\u4eab\u5f85\u63a5\u7ebf",
            "\u5c1a\u672a\u63a5\u5165\u53ef\u6838\u9a8c\u7684\u672c\u4eba\u94fe\u63a5\u6216\u4e8c\u7ef4\u7801\uff1b\u4e0d\u4f1a\u751f\u6210\u865a\u6784\u94fe\u63a5\uff0c\u4e5f\u4e0d\u4f1a\u8bfb\u53d6\u5176\u4ed6\u8d26\u53f7\u5ba2\u6237\u8d44\u6599\u3002"));
    ui.add(body, stats, ViewGroup.LayoutParams.WRAP_CONTENT);

    ui.gap(body, 22);
    // Pushes a new page instance built with the package route, which onCreateView renders through
    // drawInformation.
    infoRow("\u8fd8\u6ca1\u6709\u5e97\uff1f\u4e86\u89e3\u70ed\u7231\u521b\u4e1a\u5305\u3002",
        () -> host.show(create(PACKAGE_ROUTE), true));
    ui.gap(body, 16);
    ui.add(body, ui.button("\u67e5\u770b\u5f00\u901a\u6743\u76ca  \u203a", true,
        () -> host.show(create(ACTIVATION_ROUTE), true)), 52);
    ui.gap(body, 6);
    TextView deploy = ui.link("\u81ea\u6709\u54c1\u724c \u00b7 \u652f\u6301\u72ec\u7acb\u90e8\u7f72  \u203a",
        () -> host.show(create(DEPLOYMENT_ROUTE), true));
    deploy.setTextColor(0xFF909090);
    ui.add(body, deploy, 46);
  }

  /**
   * Builds the starter tab; its buttons lead only to information pages, and its info row switches
   * to the merchant tab in place instead of navigating.
   */
  private void drawStarter() {
    TextView headline = ui.text("\u4ece\u4e00\u573a\u76f4\u64ad\u5f00\u59cb\uff0c\n\u628a\u81ea\u5df1\u7684\u751f\u610f\u505a\u8d77\u6765\u3002", 36,
        0xFFD6D6D6, true);
    headline.setLineSpacing(ui.d(6), 1);
    ui.add(body, headline, ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 12);
    ui.add(body, ui.text("\u521b\u4e1a\u5305\u5185\u5bb9\u3001\u4ef7\u683c\u3001\u5206\u6da6\u4e0e\u5408\u4f5c\u89c4\u5219\u5f85\u516c\u5e03\u3002",
        16, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 24);
    LinearLayout packageCard = ui.col();
    packageCard.setPadding(ui.d(20), ui.d(20), ui.d(20), ui.d(20));
    packageCard.setBackground(ui.bg(0xFF181818, 16, false));
    ui.add(packageCard, ui.text("\u70ed\u7231\u521b\u4e1a\u5305", 22, 0xFFD6D6D6, true), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(packageCard, 8);
    ui.add(packageCard, ui.text("\u9762\u5411\u51c6\u5907\u5f00\u59cb\u7ecf\u8425\u7684\u7528\u6237\u3002\u5f53\u524d\u53ea\u63d0\u4f9b\u8bf4\u660e\u5165\u53e3\uff0c\u672a\u5f00\u552e\uff0c\u4e0d\u521b\u5efa\u62a5\u540d\u3001\u8ba2\u5355\u6216\u4ed8\u6b3e\u3002",
        15, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(packageCard, 14);
    ui.add(packageCard, ui.button("\u4e86\u89e3\u521b\u4e1a\u5305\u8bf4\u660e", false,
        () -> host.show(create(PACKAGE_ROUTE), true)), 48);
    ui.add(body, packageCard, ViewGroup.LayoutParams.WRAP_CONTENT);

    ui.gap(body, 20);
    // Changes the same flag the tabs use and redraws, so this row behaves like clicking the
    // merchant tab.
    infoRow("\u5df2\u6709\u81ea\u5df1\u7684\u5e97\uff1f\u67e5\u770b\u95e8\u5e97\u76f4\u64ad\u573a\u666f\u3002", () -> { merchant = true; redraw(); });
    ui.gap(body, 16);
    ui.add(body, ui.button("\u67e5\u770b\u5f00\u901a\u6743\u76ca  \u203a", true,
        () -> host.show(create(ACTIVATION_ROUTE), true)), 52);
  }

  /**
   * Tiles split their row evenly through weight 1. The title and note are joined into one content
   * description so the tile is read as a single item.
   */
  private void feature(LinearLayout parent, String title, String note, String icon, Runnable action) {
    LinearLayout item = ui.col();
    item.setPadding(ui.d(6), 0, ui.d(6), 0);
    item.addView(ui.icon(icon, 28, 0xFFFF6A00), new LinearLayout.LayoutParams(-1, ui.d(30)));
    ui.gap(item, 4);
    ui.add(item, ui.text(title, 16, 0xFFD6D6D6, true), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(item, 2);
    ui.add(item, ui.text(note, 12, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
    item.setContentDescription(title + "\uff0c" + note);
    item.setOnClickListener(view -> action.run()); item.setFocusable(true);
    parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
  }

  /**
   * The label takes all width left after a 28dp chevron, and the whole 56dp-high row is the click
   * target.
   */
  private void infoRow(String label, Runnable action) {
    LinearLayout row = ui.row();
    row.setPadding(ui.d(18), 0, ui.d(18), 0);
    row.setBackground(ui.bg(0xFF181818, 16, false));
    row.addView(ui.text(label, 17, 0xFFD6D6D6, false), new LinearLayout.LayoutParams(0,
			LinearLayout.LayoutParams.MATCH_PARENT, 1));
    row.addView(ui.icon("right", 17, 0xFF909090), new LinearLayout.LayoutParams(
        ui.d(28), ui.d(48)));
    row.setOnClickListener(view -> action.run());
    row.setFocusable(true);
    row.setContentDescription(label);
    ui.add(body, row, 56);
  }

  /**
   * Drawn after either tab's content, so both tabs end with the same notice.
   */
  private void drawLegal() {
    ui.gap(body, 14);
    TextView legal = ui.text("\u9700\u4ed8\u8d39\u6fc0\u6d3b\uff1b\u6e20\u9053\u4e0e\u90e8\u7f72\u7b49\u8d39\u7528\u53e6\u8ba1\uff0c\u6536\u76ca\u53d6\u51b3\u4e8e\u5b9e\u9645\u7ecf\u8425\u3002",
			13, 0xFF909090, false);
		legal.setGravity(Gravity.CENTER);
    ui.add(body, legal, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * The route picks both the header title and the card text; the final else serves the deployment
   * route and any other route that is not the landing one. The back arrow pops the fragment back
   * stack.
   */
  private void drawInformation() {
    String backTitle;
    String route = route();
    if (PACKAGE_ROUTE.equals(route)) {
			backTitle = "\u70ed\u7231\u521b\u4e1a\u5305";
		} else if (ACTIVATION_ROUTE.equals(route)) {
			backTitle = "\u5f00\u901a\u6743\u76ca";
		} else {
			backTitle = "\u81ea\u6709\u54c1\u724c\u4e0e\u72ec\u7acb\u90e8\u7f72";
		}
		ui.add(body, ui.pageHeader(backTitle, () -> getFragmentManager().popBackStack()), 48);
		ui.gap(body, 20);

		LinearLayout card = ui.col();
		card.setPadding(ui.d(18), ui.d(18), ui.d(18), ui.d(18));
		card.setBackground(ui.bg(0xFF181818, 16, false));
		if (PACKAGE_ROUTE.equals(route)) {
			ui.add(card, ui.text("\u4fe1\u606f\u5f85\u516c\u5e03", 22, 0xFFD6D6D6, true),
					ViewGroup.LayoutParams.WRAP_CONTENT);
      ui.gap(card, 10);
      ui.add(card, ui.text("\u521b\u4e1a\u5305\u7684\u5177\u4f53\u5185\u5bb9\u3001\u552e\u4ef7\u3001\u5206\u6da6\u3001\u4ea4\u4ed8\u3001\u9000\u6b3e\u548c\u5408\u4f5c\u89c4\u5219\u5c1a\u672a\u6700\u7ec8\u786e\u8ba4\u3002\u5f53\u524d\u672a\u5f00\u552e\uff0c\u4e0d\u63d0\u4f9b\u62a5\u540d\u3001\u8ba2\u5355\u3001\u4ed8\u6b3e\u6216\u8d44\u683c\u627f\u8bfa\u3002", 16, 0xFFD6D6D6, false),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} else if (ACTIVATION_ROUTE.equals(route)) {
			ui.add(card, ui.text("\u5f00\u901a\u72b6\u6001\u5f85\u786e\u8ba4", 22, 0xFFD6D6D6, true),
					ViewGroup.LayoutParams.WRAP_CONTENT);
      ui.gap(card, 10);
      ui.add(card, ui.text("\u4ed8\u8d39\u6fc0\u6d3b\u5e94\u7528\u4e0e\u514d\u8d39\u5f00\u64ad\u3001\u5e73\u53f00\u62bd\u6210\u662f\u4e0d\u540c\u4e8b\u9879\u3002\u5f53\u524d\u72b6\u6001\u6682\u672a\u786e\u8ba4\uff1b\u672c\u9875\u4ec5\u4f5c\u8bf4\u660e\uff0c\u4e0d\u63d0\u4f9b\u652f\u4ed8\u5165\u53e3\u3002", 16, 0xFFD6D6D6, false),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			ui.add(card, ui.text("\u4ea7\u54c1\u89c4\u5212\u8bf4\u660e", 22, 0xFFD6D6D6, true),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ui.gap(card, 10);
      ui.add(card, ui.text("\u81ea\u6709\u54c1\u724c\u4e0e\u72ec\u7acb\u90e8\u7f72\u7684\u65b9\u6848\u3001\u8303\u56f4\u3001\u8d39\u7528\u548c\u4ea4\u4ed8\u6761\u4ef6\u4ee5\u53cc\u65b9\u786e\u8ba4\u5185\u5bb9\u4e3a\u51c6\u3002\u5f53\u524d\u4ec5\u63d0\u4f9b\u8bf4\u660e\uff0c\u4e0d\u4ee3\u8868\u5df2\u5b8c\u6210\u90e8\u7f72\u3002", 16, 0xFFD6D6D6, false),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		ui.add(body, card, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

  /**
   * A null positive listener means the single button just dismisses the dialog.
   */
  private void unavailable(String title, String message) {
    new AlertDialog.Builder(host).setTitle(title).setMessage(message)
        .setPositiveButton("\u77e5\u9053\u4e86", null).show();
  }

  /**
   * Works like loadRootScene but guards with the fragment itself: isAdded and the captured epoch
   * replace the attached supplier. On a cache hit the epoch was just set by drawMerchant, so the
   * bitmap is applied at once while the fragment is added.
   */
  private void loadScene(ImageView art, int epoch) {
    Object token = new Object();
    art.setTag(token);
    Bitmap cached = SCENES.get("florist");
    if (cached != null) {
      if (isAdded() && viewEpoch == epoch) art.setImageBitmap(cached);
      return;
    }
    // The assets manager is fetched on the main thread before the task is submitted, so the worker
    // never calls host.
    AssetManager assets = host.getApplicationContext().getAssets();
    ART.execute(() -> {
      Bitmap decoded = null;
      try (InputStream stream = assets.open("live-commerce/florist-live-v1.webp")) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        decoded = BitmapFactory.decodeStream(stream, null, options);
        if (decoded != null) SCENES.put("florist", decoded);
      } catch (Exception ignored) {
      }
			Bitmap result = decoded;
			// Skip the result if the view was redrawn or detached while decoding.
			MAIN.post(() -> {
				// These checks run on the main thread, where viewEpoch is also written, so the
				// worker thread never reads the counter.
				if (isAdded() && viewEpoch == epoch && art.getParent() != null && art.getTag() == token
						&& result != null) {
					art.setImageBitmap(result);
				}
			});
    });
  }

  /**
   * Incrementing viewEpoch first drops any decode still in flight, and clearing body turns later
   * redraw calls from old click listeners into no-ops.
   */
  @Override public void onDestroyView() {
    viewEpoch++;
    body = null;
    super.onDestroyView();
  }
}
