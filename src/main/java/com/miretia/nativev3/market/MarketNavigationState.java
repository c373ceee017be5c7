/*
 * Builds and checks the market navigation state that is persisted as JSON: one current route plus
 * up to eight history routes, each a key, a label and a data object. route limits keys to a fixed
 * set and strips sensitive pages down to ids and short texts. It also replaces any route larger
 * than 12 KiB with home. encode runs every stored route through route and trims history until the
 * byte budgets hold. decode parses a cached string and passes it back through encode, so cached
 * input gets the same rules. identity and sameRoute compare routes by key and data, and remember
 * keeps an in-memory history in the same newest-first, eight-entry shape.
 */
package com.miretia.nativev3.market;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Byte-bounded market route encoding and history rules. */
public final class MarketNavigationState {
  public static final int MAX_HISTORY = 8;
  public static final int MAX_ROUTE_BYTES = 12 * 1024;
  public static final int MAX_HISTORY_BYTES = 16 * 1024;
  public static final int MAX_UTF8_BYTES = 32 * 1024;

  private static final Set<String> ROUTES = new HashSet<>(Arrays.asList(
      "home", "product", "advisors", "advisor", "legal", "login", "account", "profile",
      "password", "request-new", "requests", "request", "orders", "order", "conversations",
      "conversation", "works", "wallet", "tickets", "ticket-new", "partner",
      "partner-apply", "compute-apply", "invest-apply", "compute-list",
      "investment-list", "partner-list", "advisor-apply", "advisor-work",
      "production", "form"));

  private MarketNavigationState() { }

  public static int bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * Truncates to at most cap UTF-8 bytes without splitting a character. With cap 4, "ab中" costs
   * 1+1+3 bytes, so the result is "ab".
   */
  private static String shortText(String text, int cap) {
    int used = 0; StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length();) {
      int point = text.codePointAt(i); int count = Character.charCount(point);
      // A lone surrogate is written as U+FFFD, sized at 3 bytes, and only that one char is
      // consumed.
      if (point >= 0xD800 && point <= 0xDFFF) { point = 0xFFFD; count = 1; }
      int size = point <= 0x7F ? 1 : point <= 0x7FF ? 2 : point <= 0xFFFF ? 3 : 4;
      if (used + size > cap) break; used += size; out.appendCodePoint(point); i += count;
    }
    return out.toString();
  }

  private static void put(JSONObject target, String name, Object value) {
    try { target.put(name, value); }
    catch (JSONException exception) { throw new IllegalArgumentException(exception); }
  }

  /**
   * Returns a positive id or 0. Numbers are truncated toward zero, so 12.9 becomes 12, and
   * negative numbers become 0. Strings must be decimal with no leading zero. A 19-digit string
   * above Long.MAX_VALUE fails to parse and becomes 0.
   */
  private static long id(JSONObject data, String name) {
    Object value = data.opt(name); long out = 0;
    if (value instanceof Number) out = Math.max(0, ((Number) value).longValue());
    else if (value instanceof String && ((String) value).matches("[1-9][0-9]{0,18}")) {
      try { out = Long.parseLong((String) value); } catch (NumberFormatException ignored) { out = 0; }
    }
    return out;
  }

  /**
   * Whitelists the fields a sensitive route may keep. These are the four positive ids, three texts
   * cut to 256 bytes, a boolean select, and a product reduced to id, title and kind. A product
   * without a positive id is left out.
   */
  private static JSONObject compactData(JSONObject data) {
    JSONObject output = new JSONObject();
    JSONObject source = data == null ? new JSONObject() : data;
    for (String number : Arrays.asList("id", "order_id", "product_id", "advisor_id")) {
      long value = id(source, number); if (value > 0) put(output, number, value);
    }
    for (String text : Arrays.asList("section", "form", "advisor_name")) {
      Object value = source.opt(text);
      if (value instanceof String) put(output, text, shortText((String) value, 256));
    }
    if (source.opt("select") instanceof Boolean) put(output, "select", source.optBoolean("select"));
    JSONObject product = source.optJSONObject("product");
    if (product != null && id(product, "id") > 0) {
      JSONObject compact = new JSONObject(); put(compact, "id", id(product, "id"));
      put(compact, "title", shortText(product.optString("title"), 512));
      put(compact, "kind", shortText(product.optString("kind"), 32));
      put(output, "product", compact);
    }
    return output;
  }

  /** Route key and compact data without display-only fields. */
  public static JSONObject identity(String key, JSONObject data) {
    // Drops advisor_name and the product title and kind, so two routes that differ only in display
    // text produce the same identity.
    JSONObject route = new JSONObject(); put(route, "key", key);
    JSONObject source = compactData(data);
    source.remove("advisor_name");
    JSONObject product = source.optJSONObject("product");
    if (product != null) { product.remove("title"); product.remove("kind"); }
    put(route, "data", source); return route;
  }

  public static JSONObject route(String key, String title, JSONObject data) {
    if (!ROUTES.contains(key)) key = "home";
    if (data == null) data = new JSONObject();
    // For these keys the data is replaced by its compact form, so form contents never reach the
    // stored route. Other keys keep their data as given.
    boolean sensitive = Arrays.asList("form", "request-new", "invest-apply", "advisors",
        "profile", "password", "compute-apply", "partner-apply", "advisor-apply",
        "ticket-new").contains(key);
    JSONObject route = new JSONObject(); put(route, "key", key);
    put(route, "label", shortText(title == null ? "AI超市" : title, 256));
    put(route, "data", sensitive ? compactData(data) : data);
    // Routes over the single-route budget fall back to home.
    if (bytes(route.toString()) <= MAX_ROUTE_BYTES) return route;
    JSONObject fallback = new JSONObject();
    put(fallback, "key", "home");
    put(fallback, "label", "AI超市");
    put(fallback, "data", new JSONObject());
    return fallback;
  }

  private static JSONObject normalize(JSONObject raw) {
    return route(raw.optString("key", "home"), raw.optString("label", "AI超市"), raw.optJSONObject("data"));
  }

  /**
   * Each route in current and history is normalized first, so keys, labels and sizes follow the
   * rules of route whatever the caller passes.
   */
  public static String encode(JSONObject current, Iterable<JSONObject> history) {
    JSONObject output = new JSONObject(); put(output, "current", normalize(current));
    JSONArray values = new JSONArray(); put(output, "history", values);
    for (JSONObject item : history) {
      if (values.length() >= MAX_HISTORY) break; values.put(normalize(item));
      // The entry that breaks the 16 KiB history budget or the 32 KiB total is removed and the
      // loop stops. For example, if the fifth entry overflows, only four entries are kept.
      if (bytes(values.toString()) > MAX_HISTORY_BYTES || bytes(output.toString()) > MAX_UTF8_BYTES) {
        values.remove(values.length() - 1); break;
      }
    }
    String out = output.toString();
    if (bytes(out) > MAX_UTF8_BYTES) throw new IllegalStateException("Navigation metadata budget exceeded");
    return out;
  }

  public static JSONObject decode(String cached) {
    // A missing, empty or oversized cache, JSON that does not parse, or JSON without a current
    // object all yield null.
    if (cached == null || cached.isEmpty() || bytes(cached) > MAX_UTF8_BYTES) return null;
    try {
      JSONObject value = new JSONObject(cached); JSONObject current = value.optJSONObject("current");
      if (current == null) return null;
      ArrayList<JSONObject> history = new ArrayList<>();
      JSONArray array = value.optJSONArray("history");
      if (array != null) for (int i = 0; i < Math.min(array.length(), MAX_HISTORY); i++) {
        JSONObject item = array.optJSONObject(i); if (item != null) history.add(item);
      }
      // Re-encoding applies the key whitelist, compaction and byte budgets to cached data before
      // it is used.
      return new JSONObject(encode(current, history));
    } catch (JSONException exception) { return null; }
  }

  /**
   * Routes match when their keys are equal and their data objects serialize to the same string.
   */
  public static boolean sameRoute(JSONObject first, JSONObject second) {
    return first.optString("key").equals(second.optString("key"))
        && first.optJSONObject("data").toString().equals(second.optJSONObject("data").toString());
  }

  /** Inserts newest-first and enforces the same eight-entry budget as persistence. */
  public static <T> void remember(Deque<T> history, T route, BiPredicate<T, T> duplicate) {
    // Only the newest entry is checked for a duplicate, so repeating the current route is ignored
    // but an older equal route can still appear again.
    if (route == null || (!history.isEmpty() && duplicate.test(history.peekFirst(), route))) return;
    history.addFirst(route);
    while (history.size() > MAX_HISTORY) history.removeLast();
  }
}
