/*
 * Static checks and formatters used by the market screens. API routes and media links are accepted
 * only under the market host and within fixed path shapes, and are rejected or blanked otherwise.
 * Amounts are converted between decimal text and integer cents. Statuses and file names are turned
 * into display text.
 */
package com.miretia.nativev3.market;

import java.math.BigDecimal;
import java.math.RoundingMode;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/** Validators and formatters for market routes, URLs, amounts and statuses. */
public final class MarketPolicy {
  private MarketPolicy() { }

  public static String apiUrl(String route) {
    if (route == null || !route.startsWith("/") || route.startsWith("//") || route.contains("#")
        || route.contains("\\") || route.contains("..") || route.length() > 2048)
      throw new IllegalArgumentException("Invalid market route");
    HttpUrl url = HttpUrl.parse("https://ai.market.example/api" + route);
    // The parsed host and encoded path are checked again, which also catches a dot written as
    // "%2e".
    if (url == null || !url.host().equals("ai.market.example")
        || !url.encodedPath().startsWith("/api/") || url.encodedPath().contains("%2e"))
      throw new IllegalArgumentException("Invalid market route");
    return url.toString();
  }

  public static String mediaUrl(String value) {
    if (value == null) return "";
    // A path with a single leading slash is resolved against the market host. Anything that fails
    // these checks returns "" instead of throwing.
    HttpUrl url = HttpUrl.parse(value.startsWith("/") && !value.startsWith("//")
        ? "https://ai.market.example" + value : value);
    if (url == null || !url.isHttps() || url.port() != 443 || !url.host().equals("ai.market.example")
        || !url.username().isEmpty() || !url.password().isEmpty() || url.fragment() != null
        || !(url.encodedPath().startsWith("/assets/")
            || url.encodedPath().matches("/api/files/[a-f0-9]{32}")
            || url.encodedPath().matches("/api/advisor-avatars/[0-9]+"))) return "";
    return url.toString();
  }

  /**
   * Accepts up to nine integer digits and two decimals, so "12.5" gives 1250. The result must be
   * above zero and at most 10,000,000,000 cents.
   */
  public static long cents(String input) {
    if (input == null || !input.trim().matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?"))
      throw new IllegalArgumentException("金额最多保留两位小数");
    try {
      long value = new BigDecimal(input.trim()).movePointRight(2).longValueExact();
      if (value <= 0 || value > 10_000_000_000L) throw new ArithmeticException();
      return value;
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException("请填写有效金额");
    }
  }

  public static String money(Object cents) {
    if (cents == null || cents == JSONObject.NULL) return "咨询报价";
    // Cents are shown with at most two decimals and trailing zeros removed. For example, 1050
    // gives "¥10.5" and 1000 gives "¥10". A value that does not parse as a number takes the catch
    // path.
    try { return "¥" + new BigDecimal(cents.toString()).movePointLeft(2)
        .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    catch (Exception exception) { return "金额待更新"; }
  }

  public static boolean isRead(String method) { return "GET".equals(method) || "HEAD".equals(method); }

  public static String safeName(String raw) {
    // Path separators, characters reserved in file names and control characters become
    // underscores. The result is capped at 160 chars.
    String name = raw == null ? "附件" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (name.isEmpty()) name = "附件";
    return name.substring(0, Math.min(160, name.length()));
  }

  public static String status(String value) {
    String[] keys = {"new", "pending", "submitted", "accepted", "quoting", "quoted",
        "confirmed", "payment_review", "paid", "in_progress", "delivered", "completed",
        "revision_requested", "refund_requested", "refunded", "cancelled", "approved",
        "rejected", "active", "closed", "open", "queued", "running", "succeeded",
        "failed", "disabled", "available", "reversed"};
    String[] values = {"待顾问受理", "待处理", "已提交", "已受理", "报价中", "待确认报价",
        "待付款", "付款待核验", "已付款", "制作中", "待验收", "已完成", "待修改",
        "退款审核中", "已退款", "已取消", "已通过", "未通过", "有效", "已关闭", "待处理",
        "排队中", "制作中", "制作完成", "未完成", "已停用", "可结算", "已撤回"};
    // keys and values are parallel arrays matched by index, and any unknown status gets the
    // fallback text.
    for (int i = 0; i < keys.length; i++) if (keys[i].equals(value)) return values[i];
    return "待更新";
  }
}
