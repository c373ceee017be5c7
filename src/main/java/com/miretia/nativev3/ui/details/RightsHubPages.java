/*
 * Maps two route names to screens and defines both screens. create returns null for an unknown
 * route, and it gives a matched fragment a copy of the arguments, or an empty bundle when none are
 * given. Qualifications lists four entries and Transactions lists seven. Each entry passes a
 * label, a subtitle, a route and an argument bundle to nav, and a ui.line call comes between every
 * pair of entries.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;

/** Hub pages for qualifications and transaction records. */
public final class RightsHubPages {
  /**
   * The class holds only the factory and the two nested screens, so it is never instantiated.
   */
  private RightsHubPages() {}

  public static Fragment create(String route, android.os.Bundle args) {
    Fragment fragment = null;
    // equals is called on route itself, so route must be non-null or this throws
    // NullPointerException.
    if (route.equals("rights-qualifications")) {
      fragment = new RightsHubPages.Qualifications();
    } else if (route.equals("rights-transactions")) {
      fragment = new RightsHubPages.Transactions();
    }
    if (fragment != null) {
      // The copy is made only when a route matched; a null args value becomes an empty Bundle.
      fragment.setArguments(args == null ? new android.os.Bundle() : new android.os.Bundle(args));
    }
    return fragment;
  }

  public static final class Qualifications extends RightsScreen {

  @Override
  protected String title() {
    return "资格与证书";
  }

  @Override
  protected void load() {
    clear();
    state.setText("");
    android.widget.LinearLayout records = card();
    nav(
        records,
        "本人资格与证书",
        "查看原证书、签发与有效状态",
        "shareholder-certificate",
        new android.os.Bundle());
    // Dividers come only between entries, never after the last one.
    ui.line(records);
    nav(
        records,
        "身份与合作关系",
        "查看本人已有身份与原协议",
        "role-picker",
        new android.os.Bundle());
    ui.line(records);
    nav(
        records,
        "原身份申请进度",
        "查看申请受理与审核记录",
        "role-applications",
        new android.os.Bundle());
    ui.line(records);
    nav(
        records,
        "已有会员与订阅",
        "查看原资格与订阅记录",
        "membership-rights",
        new android.os.Bundle());
  }
  }

  public static final class Transactions extends RightsScreen {

  @Override
  protected String title() {
    return "交易记录";
  }

  @Override
  protected void load() {
    clear();
    state.setText("");
    android.widget.LinearLayout records = card();
    nav(
        records,
        "资产收支明细",
        "通用卡、福利卡、算力卡、特权卡",
        "asset-ledger-all",
        new android.os.Bundle());
    ui.line(records);
    // The two cash-records entries share a route and differ only in the kind argument: ledger
    // here, withdrawals in the next entry.
    nav(
        records,
        "现金流水",
        "查看原现金账本",
        "cash-records",
        args("kind", "ledger"));
    ui.line(records);
    nav(records, "现金提现记录", "查看本人原提现申请与进度", "cash-records", args("kind", "withdrawals"));
    ui.line(records);
    // Entries without extra arguments still pass an empty Bundle rather than null.
    nav(records, "回收订单", "查看通用卡回收原单", "recycle-records", new android.os.Bundle());
    ui.line(records);
    nav(records, "买入与充值原单", "查看原买入申请", "recharge-records", new android.os.Bundle());
    ui.line(records);
    nav(
        records,
        "原委托与成交",
        "查看交易大厅本人记录",
        "trade-hall",
        new android.os.Bundle());
    ui.line(records);
    nav(
        records,
        "异常订单专区",
        "超时未处理的原单与处理进度",
        "exception-orders",
        new android.os.Bundle());
  }
  }
}
