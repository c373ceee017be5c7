/*
 * Builds the views of a light-app host screen: a top bar with back, menu and close controls over a
 * thin progress strip, a popup host menu, an about page, a permissions list, an error page with
 * retry, and a searchable hub list. Each builder takes a listener interface and forwards taps to
 * it, so the views hold no navigation logic of their own. The hub keeps a deduplicated catalog,
 * derives a filtered list from the current query, and rebuilds its recent-tile strip on each
 * setData call; the list adapter and click handlers read only the filtered copy. Incoming strings
 * pass through clean, so later emptiness checks can call isEmpty without null checks.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only static builders and nested types; the private constructor keeps it from being
 * instantiated.
 */
public final class MiniAppUi {
  private MiniAppUi() {
  }

  /**
   * Callbacks for the three HostBar controls; menu receives the menu button itself, so a caller
   * can anchor a popup to it, as showHostMenu accepts.
   */
  public interface HostListener {
    void back();

    void menu(View anchor);

    void close();
  }

  /**
   * One callback per entry of showHostMenu, reached through menu item ids 1 to 4 in the order
   * declared here.
   */
  public interface HostMenuListener {
    void reload();

    void about();

    void permissions();

    void close();
  }

  /**
   * HubView calls open only for an available item whose id is not the current opening id; details
   * is called on long press and when an unavailable item is tapped.
   */
  public interface HubListener {
    void open(Item value);

    void details(Item value);

    void refresh();

    void back();
  }

  public interface DetailsListener {
    void open(Item value);

    void permissions(Item value);

    void back();
  }

  public interface PermissionListener {
    void select(Permission value);

    void back();
  }

  /**
   * Immutable catalog entry; id is the key for deduplication in setData, for matching recent ids
   * and for the opening marker.
   */
  public static final class Item {
    public final String id;
    public final String name;
    public final String summary;
    public final String version;
    public final String publisher;
    public final String description;
    public final String icon;
    public final boolean available;

    public Item(
        String id,
        String name,
        String summary,
        String version,
        String publisher,
        String description,
        String icon,
        boolean available
    ) {
      // Only id and name are required and must be non-blank; they are stored as given, untrimmed,
      // so id matching elsewhere compares the exact string, while the other text fields become
      // empty strings instead of null.
      if (id == null || id.trim().isEmpty() || name == null || name.trim().isEmpty()) {
        throw new IllegalArgumentException("Light app identity required");
      }
      this.id = id;
      this.name = name;
      this.summary = clean(summary);
      this.version = clean(version);
      this.publisher = clean(publisher);
      this.description = clean(description);
      this.icon = clean(icon);
      this.available = available;
    }
  }

  /**
   * Unlike Item, no field is required and every string is cleaned, so a null name shows as an
   * empty label rather than failing.
   */
  public static final class Permission {
    public final String key;
    public final String name;
    public final String detail;
    public final String state;
    /**
     * granted only picks the colour of the state text; editable decides whether the row gets an
     * arrow and a click listener.
     */
    public final boolean granted;
    public final boolean editable;

    public Permission(
        String key,
        String name,
        String detail,
        String state,
        boolean granted,
        boolean editable
    ) {
      this.key = clean(key);
      this.name = clean(name);
      this.detail = clean(detail);
      this.state = clean(state);
      this.granted = granted;
      this.editable = editable;
    }
  }

  /**
   * Vertical stack of a 52-high title row and a 2-high progress strip; the title spans the full
   * row and the back button and control pill are layered over it in the same FrameLayout.
   */
  public static final class HostBar extends LinearLayout {
    private final Ui ui;
    private final TextView title;
    private final ProgressBar progress;

    public HostBar(Context host, String initial, HostListener listener) {
      super(host);
      ui = new Ui(host);
      setOrientation(VERTICAL);
      setBackgroundColor(0xFF111111);
      FrameLayout row = new FrameLayout(host);
      addView(row, lp(-1, ui.d(52)));
      title = text(ui, clean(initial), 17, 0xFFD6D6D6, true);
      single(title);
      title.setGravity(Gravity.CENTER);
      // Equal padding on both sides keeps the centred title clear of the back button on the left
      // and the 88-wide control pill on the right while still centring it on the whole row.
      title.setPadding(ui.d(96), 0, ui.d(96), 0);
      row.addView(title, new FrameLayout.LayoutParams(-1, -1));
      FrameLayout back = new FrameLayout(host);
      back.addView(ui.icon("left", 23, 0xFFD6D6D6), new FrameLayout.LayoutParams(ui.d(24), ui.d(24), Gravity.CENTER));
      back.setContentDescription("返回");
      ui.touch(back, 0, 0);
      back.setOnClickListener(view -> listener.back());
      row.addView(back, new FrameLayout.LayoutParams(ui.d(48), -1, Gravity.START));

      LinearLayout controls = ui.row();
      controls.setGravity(Gravity.CENTER);
      GradientDrawable controlFill = ui.bg(0xFF181818, 17, false);
      controlFill.setStroke(ui.d(1), 0xFF323232);
      // The inset trims 5 from the top and bottom of the rounded outline, so the drawn pill is
      // shorter than the 44-high touch area of its buttons.
      controls.setBackground(new InsetDrawable(controlFill, 0, ui.d(5), 0, ui.d(5)));
      FrameLayout menu = new FrameLayout(host);
      menu.addView(ui.icon("more", 21, 0xFFD6D6D6), new FrameLayout.LayoutParams(ui.d(24), ui.d(24), Gravity.CENTER));
      menu.setContentDescription("轻应用菜单");
      ui.touch(menu, 0, 17);
      menu.setOnClickListener(view -> listener.menu(menu));
      controls.addView(menu, lp(ui.d(43), ui.d(44)));
      View separator = new View(host);
      separator.setBackgroundColor(0xFF383838);
      controls.addView(separator, lp(ui.d(1), ui.d(18)));
      FrameLayout close = new FrameLayout(host);
      close.addView(new CloseIcon(host), new FrameLayout.LayoutParams(ui.d(20), ui.d(20), Gravity.CENTER));
      close.setContentDescription("关闭轻应用");
      ui.touch(close, 0, 17);
      close.setOnClickListener(view -> listener.close());
      controls.addView(close, lp(ui.d(43), ui.d(44)));

      FrameLayout.LayoutParams controlsParams =
          new FrameLayout.LayoutParams(ui.d(88), ui.d(44), Gravity.END | Gravity.CENTER_VERTICAL);
      controlsParams.rightMargin = ui.d(12);
      row.addView(controls, controlsParams);

      // Starts INVISIBLE rather than GONE, so the strip keeps its height and the title row does
      // not shift when progress first appears.
      progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
      progress.setMax(100);
      progress.setProgressTintList(ColorStateList.valueOf(0xFFFF6A00));
      progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF111111));
      progress.setVisibility(INVISIBLE);
      addView(progress, lp(-1, ui.d(2)));
    }

    public void title(String next) {
      title.setText(clean(next));
    }

    /**
     * The bar value is clamped but visibility uses the raw value: progress(40) shows 40 percent,
     * progress(-1) hides it, and progress(100) or progress(150) fills the bar and hides it.
     */
    public void progress(int next) {
      progress.setProgress(Math.max(0, Math.min(100, next)));
      progress.setVisibility(next < 0 || next >= 100 ? INVISIBLE : VISIBLE);
    }
  }

  /**
   * Draws a ring whose radius is 0.38 of the shorter side and a filled centre dot 0.35 of that
   * radius; for a 60 by 60 pixel view the ring radius is 22.8 and the dot radius about 8.
   */
  private static final class CloseIcon extends View {
    /**
     * One Paint is reused across draws, which is why onDraw sets colour and style each time as it
     * switches from stroke to fill.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CloseIcon(Context host) {
      super(host);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float density = getResources().getDisplayMetrics().density;
      float radius = Math.min(getWidth(), getHeight()) * 0.38f;
      paint.setColor(0xFFD6D6D6);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(density * 1.7f);
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.35f, paint);
    }
  }

  /**
   * A new PopupMenu is built on every call, aligned to the end of the anchor; the click handler
   * consumes ids 1 to 4 and returns false for anything else, leaving it unhandled.
   */
  public static void showHostMenu(Activity host, View anchor, HostMenuListener listener) {
    PopupMenu menu = new PopupMenu(host, anchor, Gravity.END);
    menu.getMenu().add(0, 1, 0, "重新打开");
    menu.getMenu().add(0, 2, 1, "关于轻应用");
    menu.getMenu().add(0, 3, 2, "权限设置");
    menu.getMenu().add(0, 4, 3, "关闭轻应用");
    menu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case 1:
          listener.reload();
          return true;
        case 2:
          listener.about();
          return true;
        case 3:
          listener.permissions();
          return true;
        case 4:
          listener.close();
          return true;
      }
      return false;
    });
    menu.show();
  }

  /**
   * Returns a page with a header and a scrolling body: icon and name, optional summary, an info
   * panel, optional description and an open button, each optional part skipped when its cleaned
   * text is empty.
   */
  public static View details(
      Activity host,
      Item item,
      List<Permission> permissions,
      DetailsListener listener
  ) {
    Ui ui = new Ui(host);
    LinearLayout root = ui.col();
    root.setBackgroundColor(0xFF111111);
    root.addView(ui.pageHeader("关于轻应用", listener::back), lp(-1, ui.d(52)));
    LinearLayout content = ui.col();
    content.setPadding(0, ui.d(20), 0, ui.d(32));
    // Height 0 with weight 1 makes the scroll area take all height left below the 52-high header.
    root.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout hero = ui.col();
    hero.setGravity(Gravity.CENTER_HORIZONTAL);
    hero.addView(new MiniAppIconView(host, item.id, item.icon), lp(ui.d(68), ui.d(68)));
    TextView name = text(ui, item.name, 23, 0xFFD6D6D6, true);
    name.setGravity(Gravity.CENTER);
    name.setMaxLines(2);
    LinearLayout.LayoutParams nameParams = lp(-1, -2);
    nameParams.topMargin = ui.d(18);
    nameParams.leftMargin = nameParams.rightMargin = ui.d(24);
    hero.addView(name, nameParams);
    if (!item.summary.isEmpty()) {
      TextView summary = text(ui, item.summary, 14, 0xFF909090, false);
      summary.setGravity(Gravity.CENTER);
      summary.setMaxLines(3);
      LinearLayout.LayoutParams params = lp(-1, -2);
      params.topMargin = ui.d(10);
      params.leftMargin = params.rightMargin = ui.d(32);
      hero.addView(summary, params);
    }
    ui.add(content, hero, -2);
    ui.gap(content, 28);

    LinearLayout infoPanel = ui.col();
    infoPanel.setBackgroundColor(0xFF181818);
    // Publisher and version rows appear only when non-empty; the permissions row is always shown
    // and is the only one given an action, so it alone is tappable.
    if (!item.publisher.isEmpty()) {
      infoPanel.addView(valueRow(host, ui, "开发者", item.publisher, null), lp(-1, ui.d(56)));
    }
    if (!item.version.isEmpty()) {
      infoPanel.addView(valueRow(host, ui, "版本", item.version, null), lp(-1, ui.d(56)));
    }
    // A null list counts as zero; three permissions show the count followed by the item suffix,
    // while zero shows the no-device-permissions text.
    int count = permissions == null ? 0 : permissions.size();
    infoPanel.addView(valueRow(
        host,
        ui,
        "权限",
        count == 0 ? "无设备权限" : count + "项",
        () -> listener.permissions(item)
    ), lp(-1, ui.d(56)));
    ui.add(content, infoPanel, -2);

    if (!item.description.isEmpty()) {
      ui.gap(content, 24);
      TextView description = text(ui, item.description, 15, 0xFF909090, false);
      description.setPadding(ui.d(24), 0, ui.d(24), 0);
      ui.add(content, description, -2);
    }

    ui.gap(content, 28);
    // Both the label and the enabled state follow available, so an unavailable app shows the
    // not-available label on a disabled button.
    Button open = ui.button(item.available ? "打开轻应用" : "暂不可用", true, () -> listener.open(item));
    open.setEnabled(item.available);
    LinearLayout.LayoutParams buttonParams = lp(-1, ui.d(48));
    buttonParams.leftMargin = buttonParams.rightMargin = ui.d(24);
    content.addView(open, buttonParams);
    return root;
  }

  public static View permissions(
      Activity host,
      String name,
      List<Permission> permissions,
      PermissionListener listener
  ) {
    Ui ui = new Ui(host);
    LinearLayout root = ui.col();
    root.setBackgroundColor(0xFF111111);
    root.addView(ui.pageHeader("权限设置", listener::back), lp(-1, ui.d(52)));
    LinearLayout content = ui.col();
    content.setPadding(0, ui.d(16), 0, ui.d(24));
    root.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));

    // A null or empty list returns early with a single centred notice and no rows.
    if (permissions == null || permissions.isEmpty()) {
      TextView empty = text(ui, "此轻应用未申请设备权限", 15, 0xFF909090, false);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(ui.d(24), ui.d(36), ui.d(24), ui.d(36));
      ui.add(content, empty, -2);
      return root;
    }

    // Each permission becomes a row with a weighted label column holding the name and an optional
    // detail of up to three lines, plus right-aligned state text that turns green only when
    // granted.
    for (Permission permission : permissions) {
      LinearLayout row = ui.row();
      row.setPadding(ui.d(24), ui.d(15), ui.d(20), ui.d(15));
      row.setBackgroundColor(0xFF181818);
      row.setMinimumHeight(ui.d(56));
      LinearLayout label = ui.col();
      ui.add(label, text(ui, permission.name, 16, 0xFFD6D6D6, false), -2);
      if (!permission.detail.isEmpty()) {
        ui.gap(label, 6);
        TextView detail = text(ui, permission.detail, 13, 0xFF909090, false);
        detail.setMaxLines(3);
        ui.add(label, detail, -2);
      }
      row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
      TextView state = text(
          ui,
          permission.state,
          13,
          permission.granted ? 0xFF78DCA9 : 0xFF909090,
          false
      );
      state.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams stateParams = lp(-2, -2);
      stateParams.leftMargin = ui.d(16);
      row.addView(state, stateParams);
      // Only editable rows get the arrow and a click listener; other rows are display only.
      if (permission.editable) {
        row.addView(ui.icon("right", 14, 0xFF909090), lp(ui.d(22), ui.d(28)));
        ui.touch(row, 0xFF181818, 0);
        row.setOnClickListener(view -> listener.select(permission));
      }
      ui.add(content, row, -2);
      SocialStyle.rule(ui, content, 24);
    }
    return root;
  }

  /**
   * Centred column with an icon, a fixed title, an optional message and a retry button that runs
   * the given Runnable; a null or blank detail drops the message line.
   */
  public static View error(Activity host, String detail, Runnable retry) {
    Ui ui = new Ui(host);
    LinearLayout root = ui.col();
    root.setGravity(Gravity.CENTER);
    root.setPadding(ui.d(32), ui.d(24), ui.d(32), ui.d(24));
    root.setBackgroundColor(0xFF111111);
    root.addView(ui.icon("nav-apps", 34, 0xFF909090), lp(ui.d(44), ui.d(44)));
    TextView title = text(ui, "暂时无法打开", 17, 0xFFD6D6D6, true);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = lp(-1, -2);
    titleParams.topMargin = ui.d(20);
    root.addView(title, titleParams);
    if (!clean(detail).isEmpty()) {
      TextView message = text(ui, clean(detail), 14, 0xFF909090, false);
      message.setGravity(Gravity.CENTER);
      message.setMaxLines(3);
      LinearLayout.LayoutParams params = lp(-1, -2);
      params.topMargin = ui.d(10);
      root.addView(message, params);
    }
    Button retryButton = ui.button("重试", false, retry);
    LinearLayout.LayoutParams retryParams = lp(ui.d(132), ui.d(48));
    retryParams.topMargin = ui.d(26);
    root.addView(retryButton, retryParams);
    return root;
  }

  /** A labelled value row; when an action is given it becomes tappable and shows an arrow. */
  private static View valueRow(Activity host, Ui ui, String label, String value, Runnable action) {
    LinearLayout row = ui.row();
    row.setPadding(ui.d(24), 0, ui.d(20), 0);
    // The label takes weight 1, pushing the value and any arrow to the right edge.
    row.addView(text(ui, label, 16, 0xFFD6D6D6, false), new LinearLayout.LayoutParams(0, -2, 1));
    TextView valueView = text(ui, value, 14, 0xFF909090, false);
    single(valueView);
    // A single line with a capped width makes a long value end in an ellipsis instead of squeezing
    // the label.
    valueView.setMaxWidth(ui.d(210));
    row.addView(valueView, lp(-2, -2));
    if (action != null) {
      row.addView(ui.icon("right", 14, 0xFF909090), lp(ui.d(22), ui.d(28)));
      ui.touch(row, 0xFF181818, 0);
      row.setOnClickListener(view -> action.run());
    }
    return row;
  }

  /**
   * catalog holds the deduplicated items from the last setData, filtered is its subset matching
   * query, and the adapter and both click handlers index only into filtered; the search box,
   * recent strip and section titles live in a list header view, and the spinner, message and retry
   * button in a list footer.
   */
  public static final class HubView extends LinearLayout {
    private final HubListener listener;
    private final Ui ui;
    private final ListView list;
    private final LinearLayout header;
    private final LinearLayout recent;
    private final HorizontalScrollView recentScroll;
    private final TextView recentHeading;
    private final TextView refresh;
    private final LinearLayout footer;
    private final ProgressBar loading;
    private final TextView empty;
    private final Button retry;
    private final BaseAdapter adapter;
    private final ArrayList<Item> catalog = new ArrayList<>();
    private final ArrayList<Item> filtered = new ArrayList<>();
    private EditText searchInput;
    /**
     * Trimmed, lowercased search text; empty means no filtering.
     */
    private String query = "";
    /**
     * Id of the item being opened; its row shows a spinner and repeated taps on it are ignored.
     */
    private String opening = "";
    /**
     * Copy of the loading flag from the last setData, read by filter to decide the footer text and
     * visibility.
     */
    private boolean busy;

    public HubView(Activity host, HubListener listener) {
      super(host);
      this.listener = listener;
      ui = new Ui(host);
      setOrientation(VERTICAL);
      setBackgroundColor(0xFF111111);
      FrameLayout header = new FrameLayout(host);
      header.addView(ui.pageHeader("小程序", listener::back), new FrameLayout.LayoutParams(-1, -1));
      refresh = text(ui, "刷新", 14, 0xFFFF6A00, false);
      refresh.setGravity(Gravity.CENTER);
      refresh.setContentDescription("刷新小程序");
      refresh.setOnClickListener(view -> listener.refresh());
      header.addView(
          refresh,
          new FrameLayout.LayoutParams(ui.d(58), -1, Gravity.END)
      );
      addView(header, lp(-1, ui.d(52)));

      list = new ListView(host);
      list.setBackgroundColor(0xFF111111);
      list.setDivider(null);
      list.setCacheColorHint(0);
      list.setVerticalScrollBarEnabled(false);
      // With clipToPadding off, the 24 of bottom padding becomes scrollable space below the last
      // row rather than a fixed clipped band.
      list.setClipToPadding(false);
      list.setPadding(0, 0, 0, ui.d(24));

      this.header = ui.col();
      this.header.setPadding(0, ui.d(4), 0, 0);
      LinearLayout search = ui.row();
      search.setGravity(Gravity.CENTER_VERTICAL);
      search.setPadding(ui.d(12), 0, ui.d(4), 0);
      search.setBackground(ui.bg(0xFF242424, 9, false));
      search.addView(ui.icon("search", 19, 0xFF909090), lp(ui.d(28), ui.d(44)));
      EditText input = new EditText(host);
      searchInput = input;
      // Turns off automatic state saving for the field; its text is read through search() and set
      // back through search(String).
      input.setSaveEnabled(false);
      input.setSingleLine(true);
      input.setTextSize(16);
      input.setTextColor(0xFFD6D6D6);
      input.setHintTextColor(0xFF909090);
      input.setHint("搜索小程序");
      input.setBackgroundColor(0);
      input.setPadding(ui.d(7), 0, ui.d(7), 0);
      input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      search.addView(input, new LinearLayout.LayoutParams(0, ui.d(44), 1));
      FrameLayout clear = new FrameLayout(host);
      TextView clearText = text(ui, "×", 23, 0xFF909090, false);
      clearText.setGravity(Gravity.CENTER);
      clear.addView(clearText, new FrameLayout.LayoutParams(-1, -1));
      clear.setContentDescription("清除搜索");
      clear.setVisibility(GONE);
      // Clearing sets empty text, which fires onTextChanged, resetting query, hiding this button
      // and refiltering.
      clear.setOnClickListener(view -> input.setText(""));
      search.addView(clear, lp(ui.d(44), ui.d(44)));
      LinearLayout.LayoutParams searchParams = lp(-1, ui.d(44));
      searchParams.leftMargin = searchParams.rightMargin = ui.d(16);
      searchParams.bottomMargin = ui.d(6);
      this.header.addView(search, searchParams);
      input.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence value, int start, int before, int count) {
          // Recomputed on every edit, so typing "  Map " gives "map"; input of only spaces leaves
          // query empty and keeps the clear button hidden.
          query = value.toString().trim().toLowerCase(Locale.ROOT);
          clear.setVisibility(query.isEmpty() ? GONE : VISIBLE);
          filter();
        }

        @Override
        public void afterTextChanged(Editable value) {
        }
      });
      // The search action hides the keyboard and drops focus and is consumed; other actions return
      // false and keep their default handling.
      input.setOnEditorActionListener((view, action, event) -> {
        if (action == EditorInfo.IME_ACTION_SEARCH) {
          InputMethodManager inputManager = (InputMethodManager)
              host.getSystemService(Activity.INPUT_METHOD_SERVICE);
          if (inputManager != null) inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
          input.clearFocus();
          return true;
        }
        return false;
      });

      recentHeading = section("最近使用");
      this.header.addView(recentHeading, lp(-1, ui.d(38)));
      recent = ui.row();
      recent.setPadding(ui.d(8), 0, ui.d(8), ui.d(8));
      recentScroll = new HorizontalScrollView(host);
      recentScroll.setHorizontalScrollBarEnabled(false);
      recentScroll.setFillViewport(false);
      recentScroll.addView(recent, new FrameLayout.LayoutParams(-2, -2));
      this.header.addView(recentScroll, lp(-1, -2));
      this.header.addView(section("全部应用"), lp(-1, ui.d(42)));
      // Added as a non-selectable header, so list positions start after it and the click handlers
      // subtract the header count.
      list.addHeaderView(this.header, null, false);

      footer = ui.col();
      footer.setGravity(Gravity.CENTER);
      footer.setPadding(ui.d(24), ui.d(28), ui.d(24), ui.d(24));
      loading = new ProgressBar(host);
      loading.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF6A00));
      footer.addView(loading, lp(ui.d(24), ui.d(24)));
      empty = text(ui, "", 15, 0xFF909090, false);
      empty.setGravity(Gravity.CENTER);
      empty.setMaxLines(3);
      LinearLayout.LayoutParams emptyParams = lp(-1, -2);
      emptyParams.topMargin = ui.d(14);
      footer.addView(empty, emptyParams);
      retry = ui.button("重新加载", false, listener::refresh);
      LinearLayout.LayoutParams retryParams = lp(ui.d(124), ui.d(44));
      retryParams.topMargin = ui.d(18);
      footer.addView(retry, retryParams);
      // The footer is likewise non-selectable; its position falls after the last filtered item and
      // fails the bounds checks below.
      list.addFooterView(footer, null, false);

      adapter = new BaseAdapter() {
        @Override
        public int getCount() {
          return filtered.size();
        }

        @Override
        public Object getItem(int position) {
          return filtered.get(position);
        }

        @Override
        public long getItemId(int position) {
          // Row ids come from the hash of the item's id string.
          return filtered.get(position).id.hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
          // Recycled rows are reused when they are ItemRows; bind resets every per-item property,
          // so a reused row carries no spinner or dimming from its previous item.
          ItemRow row = view instanceof ItemRow ? (ItemRow) view : new ItemRow(host, ui);
          row.bind(filtered.get(position));
          return row;
        }
      };
      list.setAdapter(adapter);
      list.setOnItemClickListener((parent, view, index, id) -> {
        // Subtracting the header count maps list positions onto filtered; with one header,
        // position 1 is filtered[0], and header or footer positions fall outside the range and are
        // ignored.
        int target = index - list.getHeaderViewsCount();
        if (target >= 0 && target < filtered.size()) open(filtered.get(target));
      });
      // A long press on a real row opens details and consumes the event; header and footer
      // positions return false.
      list.setOnItemLongClickListener((parent, view, index, id) -> {
        int target = index - list.getHeaderViewsCount();
        if (target >= 0 && target < filtered.size()) {
          listener.details(filtered.get(target));
          return true;
        }
        return false;
      });
      addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
      // Starts in the loading state with no data and no message, so the spinner and loading text
      // show and refresh is disabled.
      setData(Collections.emptyList(), Collections.emptyList(), true, "");
    }

    private TextView section(String value) {
      TextView view = text(ui, value, 13, 0xFF909090, false);
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setPadding(ui.d(20), 0, ui.d(20), 0);
      return view;
    }

    public void setData(
        List<Item> value,
        List<String> recentIds,
        boolean loading,
        String message
    ) {
      // Nulls are skipped and the first item with a given id wins, so [A1, B, A2] with A1 and A2
      // sharing an id becomes [A1, B].
      catalog.clear();
      Set<String> ids = new HashSet<>();
      if (value != null) {
        for (Item item : value) {
          if (item != null && ids.add(item.id)) catalog.add(item);
        }
      }
      busy = loading;
      // Refresh is disabled and dimmed to 0.45 alpha while loading.
      refresh.setEnabled(!loading);
      refresh.setAlpha(loading ? 0.45f : 1f);
      // Tiles are rebuilt from scratch on each call: repeated recent ids are skipped, ids missing
      // from the catalog are skipped, and each id is found by a linear scan, so [x, y, x, z] with
      // z absent yields tiles x and y.
      recent.removeAllViews();
      Set<String> recentSeen = new HashSet<>();
      if (recentIds != null) {
        for (String id : recentIds) {
          if (!recentSeen.add(id)) continue;
          Item found = null;
          for (Item item : catalog) {
            if (item.id.equals(id)) {
              found = item;
              break;
            }
          }
          if (found == null) continue;
          LinearLayout tile = ui.col();
          tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
          tile.setPadding(ui.d(4), ui.d(2), ui.d(4), ui.d(4));
          tile.addView(
              new MiniAppIconView(getContext(), found.id, found.icon),
              lp(ui.d(48), ui.d(48))
          );
          TextView label = text(ui, found.name, 12, 0xFFD6D6D6, false);
          single(label);
          label.setGravity(Gravity.CENTER);
          label.setMinHeight(ui.d(27));
          LinearLayout.LayoutParams labelParams = lp(-1, -2);
          labelParams.topMargin = ui.d(3);
          tile.addView(label, labelParams);
          tile.setContentDescription(found.name);
          ui.touch(tile, 0, 8);
          // Copied into a local so each tile's lambdas capture the item of its own iteration.
          Item opened = found;
          tile.setOnClickListener(view -> open(opened));
          tile.setOnLongClickListener(view -> {
            listener.details(opened);
            return true;
          });
          // Unavailable tiles are dimmed to half alpha but stay clickable; open sends them to
          // details.
          tile.setAlpha(found.available ? 1f : 0.5f);
          tile.setMinimumHeight(ui.d(82));
          recent.addView(tile, lp(ui.d(78), -2));
          // The check runs after adding, so the eighth tile is kept and scanning stops there.
          if (recent.getChildCount() == 8) break;
        }
      }
      // The recent strip shows only when at least one tile exists and no search is active.
      int recentVisibility = recent.getChildCount() > 0 && query.isEmpty() ? VISIBLE : GONE;
      recentHeading.setVisibility(recentVisibility);
      recentScroll.setVisibility(recentVisibility);
      // A non-blank message shows the retry button, and the footer text prefers the message, then
      // the loading text, then the no-apps text.
      retry.setVisibility(clean(message).isEmpty() ? GONE : VISIBLE);
      this.loading.setVisibility(loading ? VISIBLE : GONE);
      ReadProgress.bind(empty)
          .setText(!clean(message).isEmpty() ? clean(message) : loading ? "正在加载" : "暂无小程序");
      // Runs last because filter reads busy and the retry visibility set above and may replace the
      // footer text.
      filter();
    }

    /**
     * A null id clears the marker; notifying the adapter rebinds visible rows so the spinner moves
     * to the new item.
     */
    public void setOpeningId(String id) {
      opening = clean(id);
      adapter.notifyDataSetChanged();
    }

    /**
     * Returns the ListView's own saved state, which includes its scroll position.
     */
    public Parcelable savePosition() {
      return list.onSaveInstanceState();
    }

    public void restorePosition(Parcelable value) {
      // Posting defers the restore until after the current call, giving the list a chance to lay
      // out first; a null value is ignored.
      if (value != null) list.post(() -> list.onRestoreInstanceState(value));
    }

    public String search() {
      return searchInput.getText().toString();
    }

    /**
     * Text is set only when it differs, avoiding a needless change event; when it is set, the
     * watcher updates query and refilters.
     */
    public void search(String value) {
      String next = clean(value);
      if (!searchInput.getText().toString().equals(next)) searchInput.setText(next);
    }

    /**
     * Three outcomes: available and not already opening calls open, unavailable calls details, and
     * an available item already opening is ignored.
     */
    private void open(Item item) {
      if (!item.available || item.id.equals(opening)) {
        if (!item.available) listener.details(item);
        return;
      }
      listener.open(item);
    }

    /**
     * Matches by substring on the lowercased name and summary joined by a space, so query "map"
     * matches a name "Maps", and a query can span the end of the name and the start of the
     * summary.
     */
    private void filter() {
      filtered.clear();
      for (Item item : catalog) {
        if (query.isEmpty() || (item.name + " " + item.summary).toLowerCase(Locale.ROOT).contains(query)) filtered.add(item);
      }
      adapter.notifyDataSetChanged();
      int visible = recent.getChildCount() > 0 && query.isEmpty() ? VISIBLE : GONE;
      recentHeading.setVisibility(visible);
      recentScroll.setVisibility(visible);
      // The footer text is only overwritten when not loading and no error is shown: a search with
      // no match shows the not-found text, and an empty query restores the no-apps text.
      if (!query.isEmpty() && filtered.isEmpty() && !busy && retry.getVisibility() != VISIBLE) {
        empty.setText("没有找到相关轻应用");
      } else if (query.isEmpty() && !busy && retry.getVisibility() != VISIBLE) {
        empty.setText("暂无小程序");
      }
      // The footer shows whenever there are no rows, loading is in progress or an error is shown.
      footer.setVisibility(filtered.isEmpty() || busy || retry.getVisibility() == VISIBLE
          ? VISIBLE : GONE);
    }

    /**
     * Row of icon, two-line text column, spinner and arrow; the row and its children are kept from
     * taking focus so taps reach the ListView item click listener.
     */
    private final class ItemRow extends LinearLayout {
      private final MiniAppIconView icon;
      private final TextView name;
      private final TextView summary;
      private final ProgressBar progress;
      private final TextView arrow;

      ItemRow(Context host, Ui ui) {
        super(host);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ui.d(20), ui.d(13), ui.d(18), ui.d(13));
        setMinimumHeight(ui.d(78));
        ui.touch(this, 0xFF181818, 0);
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // Created with empty values; bind supplies the real id and icon.
        icon = new MiniAppIconView(host, "", "");
        addView(icon, lp(ui.d(48), ui.d(48)));
        LinearLayout texts = ui.col();
        name = text(ui, "", 17, 0xFFD6D6D6, false);
        single(name);
        summary = text(ui, "", 13, 0xFF909090, false);
        single(summary);
        texts.addView(name, lp(-1, -2));
        LinearLayout.LayoutParams summaryParams = lp(-1, -2);
        summaryParams.topMargin = ui.d(6);
        texts.addView(summary, summaryParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = ui.d(14);
        textParams.rightMargin = ui.d(12);
        addView(texts, textParams);

        progress = new ProgressBar(host);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF6A00));
        addView(progress, lp(ui.d(20), ui.d(20)));
        arrow = ui.icon("right", 15, 0xFF686868);
        addView(arrow, lp(ui.d(18), ui.d(24)));
      }

      void bind(Item item) {
        icon.bind(item.id, item.icon);
        name.setText(item.name);
        summary.setText(item.summary);
        summary.setVisibility(item.summary.isEmpty() ? GONE : VISIBLE);
        // Only the row whose id equals opening swaps its arrow for the spinner.
        boolean pending = item.id.equals(opening);
        progress.setVisibility(pending ? VISIBLE : GONE);
        arrow.setVisibility(pending ? GONE : VISIBLE);
        // Unavailable rows are dimmed to 0.48 and get a not-available suffix on their
        // accessibility description.
        setAlpha(item.available ? 1f : 0.48f);
        setContentDescription(item.name + (item.available ? "" : "，暂不可用"));
      }
    }
  }

  /**
   * Null becomes an empty string and anything else is trimmed; every isEmpty check in this class
   * relies on it.
   */
  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }

  private static TextView text(
      Ui ui,
      String value,
      int size,
      int color,
      boolean bold
  ) {
    return ui.text(value, size, color, bold);
  }

  /**
   * Single line, ending with an ellipsis when the text is too long.
   */
  private static void single(TextView view) {
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
  }

  /**
   * Width and height of -1 and -2, used throughout, are the values of MATCH_PARENT and
   * WRAP_CONTENT.
   */
  private static LinearLayout.LayoutParams lp(int width, int height) {
    return new LinearLayout.LayoutParams(width, height);
  }

}
