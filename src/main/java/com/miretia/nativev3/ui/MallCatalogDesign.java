/*
 * Static builders for the mall catalog screen: a search bar, a promotional banner, category tabs,
 * a category picker dialog and product tiles. They keep no state. Each one appends views to a
 * caller-supplied LinearLayout, shows a dialog or returns a view, and reports the user's choice
 * through the callback it is given. Category tabs and the dialog share the index-aligned LABELS
 * and CATEGORIES arrays, where the empty category means all products.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallImage;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MallCatalogDesign {
  /**
   * LABELS and CATEGORIES are parallel by index: the tab at index i shows LABELS[i] and reports
   * CATEGORIES[i]. The empty string stands for "all".
   */
  private static final String[] LABELS = {"全部", "护肤", "生活", "数码", "服务"};
  private static final String[] CATEGORIES = {"", "护肤用品", "生活好物", "数码配件", "精选服务"};

  private MallCatalogDesign() {}

  static void search(MainActivity host, Ui ui, LinearLayout content,
                     String initial, Consumer<String> commit) {
    LinearLayout row = ui.row();
    row.setPadding(ui.d(12), 0, ui.d(10), 0);
    row.setBackground(ui.bg(0xff242424, 20, false));
    TextView icon = ui.icon("search", 17, 0xff909090);
    icon.setContentDescription("搜索商品");
    row.addView(icon, new LinearLayout.LayoutParams(ui.d(26), ui.d(40)));
    EditText field = new EditText(host);
    field.setSingleLine(true);
    field.setTextSize(13);
    field.setTextColor(0xffd6d6d6);
    field.setHintTextColor(0xff909090);
    field.setText(initial);
    field.setHint("搜索喜欢的好物");
    field.setContentDescription("搜索喜欢的好物");
    field.setBackgroundColor(Color.TRANSPARENT);
    field.setPadding(ui.d(3), 0, ui.d(3), 0);
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
    field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // The search text is trimmed and may be empty; commit receives it as is. The icon, the 搜索
    // button and the keyboard search action all run this.
    Runnable submit = () -> { NativeMessageUi.dismissKeyboard(host); commit.accept(field.getText().toString().trim()); };
    icon.setOnClickListener(value -> submit.run());
    field.setOnEditorActionListener((value, action, event) -> {
      // Returning true consumes the search action. Other actions return false and keep their
      // default handling.
      if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; }
      return false;
    });
    row.addView(field, new LinearLayout.LayoutParams(0, ui.d(48), 1));
    TextView button = ui.text("搜索", 14, 0xffff6a00, true);
    button.setGravity(Gravity.CENTER);
    button.setOnClickListener(value -> submit.run());
    row.addView(button, new LinearLayout.LayoutParams(ui.d(52), ui.d(48)));
    ui.add(content, row, 48);
    ui.gap(content, 12);
  }

  /**
   * With a null value the banner uses the default title and has no product. An explicit "enabled":
   * false adds nothing at all.
   */
  static void banner(MainActivity host, Ui ui, LinearLayout content,
                     JSONObject value, Consumer<String> open) {
    content.setClipToPadding(false);
    if (value != null && !value.optBoolean("enabled", true)) return;
    String title = value == null ? "把热爱，\n带进生活" : value.optString("title", "把热爱，\n带进生活");
    String product = value == null ? "" : value.optString("product_id");
    FrameLayout poster = new FrameLayout(host) {
      // Keeps the banner at a 204:97 width to height ratio.
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height follows width. For example, a width of 1020px gives round(1020 × 97 / 204) =
        // 485px.
        int width = MeasureSpec.getSize(widthSpec);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
          Math.round(width * 97f / 204f), MeasureSpec.EXACTLY));
      }
    };
    poster.setContentDescription("商城精选Banner");
    poster.setBackground(ui.bg(0xff242424, 0, false));
    poster.setClipToOutline(true);
    ImageView background = new ImageView(host);
    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
    background.setImageResource(R.drawable.mall_lifestyle_banner);
    background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    poster.addView(background, new FrameLayout.LayoutParams(-1, -1));
    // The remote image is added after the bundled banner, so it draws above it. The final argument
    // reports whether the host activity is still alive.
    if (value != null && PublicArtworkView.safeUrl(value.optString("image_url"), true)) {
      PublicArtworkView remote = new PublicArtworkView(host);
      remote.setContentDescription(title);
      poster.addView(remote, new FrameLayout.LayoutParams(-1, -1));
      remote.artwork(value.optString("image_url"), 1200, true, () -> !host.isDestroyed());
    }
    LinearLayout text = ui.col();
    TextView heading = ui.text(title, 26, 0xffffffff, false);
    heading.setTextColor(0xffffffff);
    heading.setLineSpacing(ui.d(5), 1);
    text.addView(heading, new LinearLayout.LayoutParams(-2, -2));
    ui.gap(text, 16);
    View rule = new View(host);
    rule.setBackgroundColor(0xffff6a00);
    text.addView(rule, new LinearLayout.LayoutParams(ui.d(24), ui.d(2)));
    FrameLayout.LayoutParams textParams =
      new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
    textParams.leftMargin = ui.d(20);
    poster.addView(text, textParams);
    // Only a plain positive numeric product id makes the banner clickable.
    if (product.matches("[1-9][0-9]{0,17}")) {
      poster.setOnClickListener(view -> open.accept(product));
      poster.setFocusable(true); poster.setContentDescription(title + "，查看精选商品");
    } else {
      poster.setContentDescription(title);
    }
    LinearLayout.LayoutParams posterParams =
      new LinearLayout.LayoutParams(-1, -2);
    // Negative margins extend the poster 12dp past content's padded area on each side. The
    // setClipToPadding(false) call above keeps that overflow visible.
    posterParams.leftMargin = -ui.d(12); posterParams.rightMargin = -ui.d(12);
    content.addView(poster, posterParams); ui.gap(content, 2);
  }

  /**
   * Builds equal-width tabs. A tab is active when selected equals its category, so selected must
   * not be null. The active tab gets brighter bold text and an orange underline.
   */
  static void categories(MainActivity host, Ui ui, LinearLayout content,
                         String selected, Consumer<String> select) {
    LinearLayout row = ui.row();
    row.setGravity(Gravity.TOP);
    row.setContentDescription("商城分类栏");
    for (int index = 0; index < LABELS.length; index++) {
      String category = CATEGORIES[index];
      boolean active = selected.equals(category);
      LinearLayout tab = ui.col();
      tab.setGravity(Gravity.CENTER);
      TextView label = ui.text(LABELS[index], 14, active ? 0xffd6d6d6 : 0xff909090, active);
      label.setGravity(Gravity.CENTER); ui.add(tab, label, 40);
      View rule = new View(host); rule.setBackgroundColor(active ? 0xffff6a00 : Color.TRANSPARENT);
      tab.addView(rule, new LinearLayout.LayoutParams(ui.d(22), ui.d(2)));
      tab.setContentDescription(LABELS[index] + (active ? "，已选择" : ""));
      tab.setOnClickListener(value -> select.accept(category));
      row.addView(tab, new LinearLayout.LayoutParams(0, ui.d(46), 1));
    }
    ui.add(content, row, 46); ui.gap(content, 6);
  }

  /**
   * A current value that matches no category preselects index 0, "全部". The literal item labels
   * must stay in the same order as CATEGORIES, because the clicked index is looked up there.
   */
  static void categoryDialog(MainActivity host, AlertDialog.Builder dialog,
                             String current, Consumer<String> select) {
    int selected = 0;
    for (int index = 0; index < CATEGORIES.length; index++) {
      if (CATEGORIES[index].equals(current)) selected = index;
    }
    dialog.setTitle("商品分类")
      .setSingleChoiceItems(new String[]{"全部", "护肤用品", "生活好物", "数码配件", "精选服务"},
        selected, (value, index) -> { value.dismiss(); select.accept(CATEGORIES[index]); })
      .setNegativeButton("返回", null).show();
  }

  /**
   * Throws JSONException when "title" or "price" is missing, or when "sales_count" is present but
   * not a string. Any other field falls back to a default.
   */
  static LinearLayout tile(MainActivity host, Ui ui, JSONObject product,
                           boolean mine, Runnable open) throws JSONException {
    LinearLayout item = ui.col();
    item.setBackgroundColor(0xff111111);
    FrameLayout imageFrame = new FrameLayout(host) {
      // Keeps the image at a 4:3 width to height ratio.
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // For example, a width of 400px gives an image height of 300px.
        int width = MeasureSpec.getSize(widthSpec);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
          Math.round(width * 3f / 4f), MeasureSpec.EXACTLY));
      }
    };
    imageFrame.setBackground(ui.bg(0xff242424, 9, false));
    imageFrame.setClipToOutline(true);
    MallImage image = new MallImage(host);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setContentDescription(product.optString("title"));
    imageFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
    JSONArray images = product.optJSONArray("images");
    // Only the first image is loaded, at 640. Without images, the gray rounded frame shows alone.
    if (images != null && images.length() > 0) {
      image.load(host.runtime().api.socketClient(), images.optString(0), 640);
    }
    ui.add(item, imageFrame, -2);
    LinearLayout info = ui.col();
    info.setPadding(ui.d(2), ui.d(7), ui.d(2), ui.d(2));
    // Starts a full-width bracket on a new line. For example, "面霜（50ml）" becomes "面霜\n（50ml）". The
    // content description keeps the original title.
    TextView title = ui.text(product.getString("title").replace("（", "\n（"),
      14, 0xffd6d6d6, false);
    title.setMinLines(2); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
    title.setContentDescription(product.getString("title"));
    // A fixed two-line height, at least 44dp, keeps every tile's title block the same size
    // whatever the title length.
    info.addView(title, new LinearLayout.LayoutParams(-1,
      Math.max(ui.d(44), title.getLineHeight() * 2 + ui.d(4))));
    ui.gap(info, 3);
    LinearLayout price = ui.row();
    price.setGravity(Gravity.CENTER_VERTICAL);
    price.addView(ui.text("¥" + DisplayNumbers.plain(product.getString("price")), 19, 0xffff6a00, true),
      new LinearLayout.LayoutParams(0, -2, 1));
    price.addView(ui.text(product.has("sales_count")
      ? "已售 " + DisplayNumbers.plain(product.getString("sales_count")) + " 件"
      : "销量暂无", 11, 0xff909090, false), new LinearLayout.LayoutParams(-2, -2));
    ui.add(info, price, -2);
    ui.gap(info, 3);
    // Removes " · 包邮" and any "（含运费¥…）" part before formatting. For example, "在线支付 · 包邮（含运费¥5）"
    // becomes "在线支付".
    TextView summary = ui.text(DisplayNumbers.text(product.optString("payment_summary")
      .replace(" · 包邮", "").replaceAll("（含运费¥[^）]+）", "")),
      11, 0xffccb17c, false);
    summary.setMaxLines(2); summary.setMinLines(1); summary.setEllipsize(TextUtils.TruncateAt.END); ui.add(info, summary, -2);
    if (mine) {
      String status = product.optString("status");
      // Stock defaults to 0. Any status other than "active" or "inactive" is shown as a draft.
      ui.add(info, ui.text("库存" + product.optInt("stock") + " · " + ("active".equals(status)
        ? "已上架" : "inactive".equals(status) ? "已下架" : "草稿"), 12, 0xff909090, false), -2);
    }
    ui.add(item, info, -2);
    ui.touch(item, 0xff111111, 10);
    item.setOnClickListener(value -> open.run()); item.setFocusable(true);
    return item;
  }
}
