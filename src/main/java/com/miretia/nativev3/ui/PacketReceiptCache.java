/*
 * Tracks each user's packet states, keyed by packet id, in a small static in-memory map and in a
 * disk store written through SupportTextDraftStore under "asset_packet_ui". Server responses are
 * reduced to claimed, expired, finished or active, and chat messages are looked up by their
 * packet_id. persist writes only to disk and remember only to memory, while restore copies recent
 * valid disk entries into memory.
 */
package com.miretia.nativev3.ui;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class PacketReceiptCache {
  /**
   * Outer key is the owner string and inner maps go from id to state. Both keep insertion order,
   * so the first key is the oldest when trimming, and every read and write of this map goes
   * through a synchronized method.
   */
  private static final Map<String, LinkedHashMap<String, String>> warm = new LinkedHashMap<>();
  static String owner(Context context, String user) { return context.getFilesDir().getAbsolutePath() + ":" + user; }
  static synchronized String get(Context context, String user, String id) { Map<String, String> map = warm.get(owner(context, user)); return map == null ? "" : map.getOrDefault(id, ""); }
  /**
   * Removing before re-adding moves an existing id to the end, so it counts as newest. The oldest
   * ids are then dropped until 200 remain, and the oldest owners until 4 remain. Owners are not
   * moved when reused, so owner eviction follows when each owner was first added.
   */
  private static synchronized void put(String owner, String id, String state) { LinkedHashMap<String, String> map = warm.get(owner); if (map == null) warm.put(owner, map = new LinkedHashMap<>()); map.remove(id); map.put(id, state); while (map.size() > 200) map.remove(map.keySet().iterator().next()); while (warm.size() > 4) warm.remove(warm.keySet().iterator().next()); }
  /**
   * A present, non-null my_amount wins as "claimed". Otherwise a status of "expired" or "finished"
   * is kept, and any other status, including a missing one, becomes "active".
   */
  static String state(JSONObject response) { return !response.isNull("my_amount") && response.has("my_amount") ? "claimed" : Arrays.asList("expired", "finished").contains(response.optString("status")) ? response.optString("status") : "active"; }
  /**
   * Only ids of 1 to 19 digits without a leading zero are stored: "42" is kept, while "042" or ""
   * is skipped.
   */
  static void remember(Context context, String user, String id, JSONObject response) { if (id.matches("[1-9][0-9]{0,18}")) put(owner(context, user), id, state(response)); }
  /**
   * finished is an effectively final alias of records so the sort lambda may read it. Ids are
   * sorted by their at time, oldest first, and removed from the front until 200 remain.
   */
  static void persist(Context context, String user, String id, String state) throws Exception { new SupportTextDraftStore(context, user, "asset_packet_ui").update(current -> { JSONObject records = current.optJSONObject("records"); if (records == null) records = new JSONObject(); records.put(id, new JSONObject().put("state", state).put("at", System.currentTimeMillis())); List<String> ids = new ArrayList<>(); records.keys().forEachRemaining(ids::add); JSONObject finished = records; ids.sort(Comparator.comparingLong(key -> finished.optJSONObject(key).optLong("at"))); while (ids.size() > 200) records.remove(ids.remove(0)); return new JSONObject().put("records", records); }); }
  /**
   * Scans at most 200 keys. An entry is loaded only if it is an object, its id passes the same
   * digit rule as remember, its at is less than 30 days old (2,592,000,000 ms), and its state is
   * one of the four known values.
   */
  static void restore(Context context, String user) throws Exception { JSONObject records = new SupportTextDraftStore(context, user, "asset_packet_ui").load().optJSONObject("records"); if (records == null) return; Iterator<String> keys = records.keys(); for (int count = 0; keys.hasNext() && count < 200; count++) { String id = keys.next(); JSONObject entry = records.optJSONObject(id); if (entry != null && id.matches("[1-9][0-9]{0,18}") && System.currentTimeMillis() - entry.optLong("at") < 30L * 24L * 60L * 60L * 1000L && Arrays.asList("claimed", "active", "expired", "finished").contains(entry.optString("state"))) put(owner(context, user), id, entry.optString("state")); } }
  /**
   * Returns the cached state for the packet_id inside the message's JSON content, or "" for other
   * message types, unparsable content or an unknown id.
   */
  static String signature(Context context, String user, JSONObject message) { if (!message.optString("msg_type").equals("asset_redpacket")) return ""; try { return get(context, user, new JSONObject(message.optString("content")).optString("packet_id")); } catch (Exception ignored) { return ""; } }
}
