/*
 * Builds a fixed history directory screen. create accepts only the route
 * "rights-history-directory" and gives the fragment a copy of its arguments. load empties the
 * state text and fills four cards: entries that each pass a label, an optional subtitle, a route
 * name and an argument bundle to nav, one plain text line, and two buttons that open other
 * fragments through host().
 */
package com.miretia.nativev3.ui.details;

import com.miretia.nativev3.ui.RootFragment;
import com.miretia.nativev3.ui.SupportListFragment;

/** Account-owned history records. */
public final class RightsHistoryDirectory extends RightsScreen {
  public static RightsHistoryDirectory create(String route, android.os.Bundle route_args) {
    // Any other route name, including null, returns null, since equals is called on the literal
    // rather than on route.
    if (!"rights-history-directory".equals(route)) return null;
    RightsHistoryDirectory fragment = new RightsHistoryDirectory();
    // The Bundle copy constructor keeps the caller's later changes out of the fragment's
    // arguments, and a null bundle becomes an empty one, so the arguments are never null.
    fragment.setArguments(route_args == null ? new android.os.Bundle() : new android.os.Bundle(route_args));
    return fragment;
  }

  @Override
  protected String title() {
    return "历史权益";
  }

  @Override
  protected void load() {
    clear();
    state.setText("");
    android.widget.LinearLayout history = card();
    ui.add(history, ui.text("福利卡与原池", 17, RightsPalette.TEXT, true), -2);
    // All six rows of this card go to the same route, shareholder-history, and differ only in
    // history_kind, for example activation here.
    original(history, "福利卡激活记录", "activation");
    original(history, "福利卡份额", "shareholder");
    original(history, "福利卡放入记录", "pool_entry");
    original(history, "福利卡扣减记录", "pool_debit");
    original(history, "福利卡分配记录", "distribution");
    original(history, "福利卡周期记录", "period_item");
    android.widget.LinearLayout assets = card();
    ui.add(assets, ui.text("原资产与项目记录", 17, RightsPalette.TEXT, true), -2);
    nav(assets, "巨鲸与小鲸原池", "分别查看本人原分池记录", "whale-history", new android.os.Bundle());
    nav(assets, "算力卡合伙与协同记录", "钱包、原池、合伙与协同指数分别核对", "ub-history", new android.os.Bundle());
    // Both legacy-records entries share one route and differ only in their legacy_kind argument.
    nav(assets, "原合成订单", null, "legacy-records", args("legacy_kind", "synthesis"));
    nav(assets, "413 原加速福利", null, "legacy-records", args("legacy_kind", "accelerate_413"));
    nav(assets, "内测通用卡福利", null, "legacy-pages-tools-mining_beta", new android.os.Bundle());
    nav(assets, "购物券原记录", null, "voucher-original-records", new android.os.Bundle());
    nav(assets, "算力原记录", null, "compute-original-records", new android.os.Bundle());
    nav(assets, "热剧独立原账", null, "hotdrama-original-records", new android.os.Bundle());
    android.widget.LinearLayout identity = card();
    ui.add(identity, ui.text("身份、合作与材料", 17, RightsPalette.TEXT, true), -2);
    nav(identity, "原区域与席位", null, "region-seat-history", new android.os.Bundle());
    nav(identity, "原资格与证书", "原资格与当前效力需分别核对", "shareholder-certificate", new android.os.Bundle());
    nav(identity, "本人原商家订单", null, "merchant-orders", new android.os.Bundle());
    nav(identity, "特权卡指数统计", null, "hong-original-stats", new android.os.Bundle());
    // This line is plain text, not a nav entry, so it has no destination; ui.d scales the 12-unit
    // vertical padding that sets it apart from the rows above.
    android.widget.TextView routing = ui.text(
        "港股原材料进度 · 待核对", 14, RightsPalette.MUTED, false);
    routing.setPadding(0, ui.d(12.0F), 0, ui.d(12.0F));
    ui.add(identity, routing, -2);
    android.widget.LinearLayout records = card();
    ui.add(records, ui.text("其他历史材料", 17, RightsPalette.TEXT, true), -2);
    // Each button calls host().show with a fresh fragment and true.
    ui.add(records, ui.button(
        "查看已有受理与材料", false,
        () -> host().show(new SupportListFragment(), true)), 48);
    ui.add(records, ui.button(
        "补充历史材料", false, () -> host().show(RootFragment.composer(false), true)), 48);
    hint("港股材料没有可核验的本人进度契约，当前不展示旧静态结论。缺少结构化原记录时，可提交本人材料核对；受理不代表新增确权、资格授予或资金到账。");
  }

  /**
   * Shorthand for the first card: no subtitle, the fixed route shareholder-history, and the kind
   * wrapped as the history_kind argument.
   */
  private void original(android.widget.LinearLayout parent, String label, String kind) {
    nav(parent, label, null, "shareholder-history", args("history_kind", kind));
  }
}
