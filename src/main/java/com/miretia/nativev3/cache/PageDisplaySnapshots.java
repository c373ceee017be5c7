/*
 * Keeps short-lived, per-session copies of three page responses (sign-in, catalog, orders) in an
 * access-ordered map with entry-count and size caps. remember checks a response's shape and stores
 * only listed fields as a JSON string. peek hands back a freshly parsed copy while the session
 * capture is current and the entry is within its lifetime. beginWarm and finishWarm keep a loader
 * from starting twice for the same key and revision. Every session listener event runs clear,
 * which wipes everything and bumps revision, so work that captured an older revision is refused by
 * beginWarm and remember.
 */
package com.miretia.nativev3.cache;

import android.os.SystemClock;

import com.miretia.nativev3.domain.AlmanacDay;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageDisplaySnapshots {
    public static final String SIGNIN = "signin";
    public static final String CATALOG = "mall.catalog";
    public static final String ORDERS = "mall.orders";
    /**
     * Sizes are estimated as two bytes per char, so one entry may hold at most 131,072 chars.
     */
    private static final int MAX_ENTRY_BYTES = 256 * 1024;
    private static final int MAX_TOTAL_BYTES = 1024 * 1024, MAX_ENTRIES = 8;
    /**
     * The timestamp uses elapsedRealtime, which moves forward only and ignores wall-clock changes.
     */
    private static final class Entry { final String json; final long at; Entry(String json) { this.json = json; at = SystemClock.elapsedRealtime(); } }

    private final SessionManager sessions;
    /**
     * With access order on, each get moves a key to the end, so the iterator's first key is the
     * least recently used one and is the first to be evicted.
     */
    private final LinkedHashMap<String, Entry> values = new LinkedHashMap<>(8, .75f, true);
    /**
     * Holds tokens of the form key + ':' + revision for loads currently in progress.
     */
    private final Set<String> warming = new HashSet<>();
    private int bytes;
    private long revision;

    /**
     * Registering clear means any session change drops every snapshot and in-progress token.
     */
    public PageDisplaySnapshots(SessionManager sessions) { this.sessions = sessions; sessions.addListener(this::clear); }
    /**
     * Also acts as the allow-list: an unknown name throws here, and every method that builds a key
     * or checks age goes through it.
     */
    private static long lifetime(String name) { switch (name) { case SIGNIN: case ORDERS: return 30_000; case CATALOG: return 120_000; } throw new IllegalArgumentException("Not an approved display snapshot"); }
    /**
     * lifetime is called only so an unapproved name throws; keys look like "42:3:mall.orders", so
     * another uid or generation never matches.
     */
    private String key(SessionManager.Capture capture, String name) { lifetime(name); return capture.stamp.uid + ":" + capture.stamp.generation + ":" + name; }
    public long revision() { return revision; }
    public void clear() { values.clear(); warming.clear(); bytes = 0; revision++; }
    public void invalidateMall() { clear(); }

    public JSONObject peek(SessionManager.Capture capture, String name) {
        if (!sessions.current(capture)) return null;
        String key = key(capture, name); Entry entry = values.get(key); if (entry == null) return null;
        // An entry with a negative age or one past its lifetime is removed and its size
        // subtracted, e.g. an orders entry read 31 s after it was saved.
        long age = SystemClock.elapsedRealtime() - entry.at; if (age < 0 || age > lifetime(name)) { values.remove(key); bytes -= entry.json.length() * 2; return null; }
        // A new JSONObject is parsed on each call, so callers never mutate the stored string. A
        // sign-in snapshot whose clock date is no longer today, or an entry that fails to parse,
        // is dropped the same way.
        try { JSONObject value = new JSONObject(entry.json); if (name.equals(SIGNIN) && !AlmanacDay.today().date.equals(value.getJSONObject("clock").getString("current_date"))) { values.remove(key); bytes -= entry.json.length() * 2; return null; } return value; } catch (JSONException failed) { values.remove(key); bytes -= entry.json.length() * 2; return null; }
    }

    /**
     * Also returns false when peek finds a usable snapshot, since no load is needed; that peek
     * call may also evict an expired entry.
     */
    public boolean beginWarm(SessionManager.Capture capture, String name, long expected) {
        // Start at most once per owner, snapshot name and revision.
        return sessions.current(capture) && expected == revision && peek(capture, name) == null
                && warming.add(key(capture, name) + ':' + expected);
    }

    /**
     * expected must equal the value passed to beginWarm, or the token stays in the set until the
     * next clear.
     */
    public void finishWarm(SessionManager.Capture capture, String name, long expected) {
        if (capture != null) warming.remove(key(capture, name) + ':' + expected);
    }

    public void remember(SessionManager.Capture capture, String name, JSONObject body, long expected) {
        // A response is dropped if the session changed or a clear ran since expected was read, so
        // data fetched before an invalidation is never stored.
        if (!sessions.current(capture) || expected != revision || body == null) return;
        // project throws on any unexpected shape, and the catch then leaves the cache unchanged.
        try { String json = project(name, body).toString(); int length = json.length() * 2;
            // For example, 140,000 chars counts as 280,000 bytes, which is over 262,144, so the
            // response is not stored.
            if (length > MAX_ENTRY_BYTES) return;
            // The old size is subtracted before the new one is added, so bytes stays equal to the
            // sum over stored entries.
            String key = key(capture, name); Entry old = values.remove(key); if (old != null) bytes -= old.json.length() * 2;
            values.put(key, new Entry(json)); bytes += length;
            // Evicts from the least recently used end. The new entry is last and at most 256 KiB,
            // so the loop always stops before removing it.
            while (bytes > MAX_TOTAL_BYTES || values.size() > MAX_ENTRIES) { String first = values.keySet().iterator().next(); bytes -= values.remove(first).json.length() * 2; }
        } catch (Exception ignored) {}
    }

    /**
     * Copies only the listed keys that are present. Round-tripping through toString detaches
     * nested objects from source.
     */
    private static JSONObject copy(JSONObject source, String... names) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : names) if (source.has(name)) result.put(name, source.get(name));
        return new JSONObject(result.toString());
    }

    private static JSONObject project(String name, JSONObject body) throws Exception {
        if (name.equals(SIGNIN)) {
            // Only a read-only sign-in body is kept: read_only must be true, claim_performed
            // false, and signed_today a Boolean.
            if (!Boolean.TRUE.equals(body.opt("read_only")) || !Boolean.FALSE.equals(body.opt("claim_performed")) || !(body.opt("signed_today") instanceof Boolean)) throw new JSONException("Not readonly signin");
            String today = body.getJSONObject("clock").getString("current_date");
            if (!today.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new JSONException("Bad date");
            JSONObject record = body.optJSONObject("today_record");
            // signed_today must agree with whether today_record exists, and that record's
            // sign_date must equal the clock date.
            if (body.getBoolean("signed_today") != (record != null) || (record != null && !today.equals(record.getString("sign_date")))) throw new JSONException("Wrong signin day");
            // Called only so that a missing or non-object all_time throws.
            body.getJSONObject("all_time");
            return copy(body, "read_only", "claim_performed", "signed_today", "clock", "all_time", "today_record");
        }
        if (!name.equals(CATALOG) && !name.equals(ORDERS)) throw new JSONException("Unapproved read");
        // A page may hold at most 100 items, and has_more must be a Boolean.
        JSONArray items = body.getJSONArray("items"); if (items.length() > 100 || !(body.opt("has_more") instanceof Boolean)) throw new JSONException("Bad display page");
        JSONArray projected = new JSONArray();
        // Each id must be a positive decimal of up to 20 digits with no leading zero.
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (!item.getString("id").matches("[1-9][0-9]{0,19}")) throw new JSONException("Bad identity");
            // The getter calls reject catalog items that lack a string title, price or
            // payment_summary, or an images array. Order items must have a snapshot with a string
            // title, and only the listed fields of each are kept.
            if (name.equals(CATALOG)) { item.getString("title"); item.getString("price"); item.getString("payment_summary"); item.getJSONArray("images"); projected.put(copy(item, "id", "title", "price", "payment_summary", "shipping", "images", "stock", "category", "rules", "specification", "status", "sales_count")); }
            else { JSONObject snapshot = item.getJSONObject("snapshot"); snapshot.getString("title"); JSONObject copy = copy(item, "id", "status", "quantity", "cash", "card_code", "card_quantity"); copy.put("snapshot", copy(snapshot, "title", "images", "price", "specification", "shop_name")); projected.put(copy); }
        }
        // The paging fields are copied when present, and items is replaced by the projected list.
        JSONObject result = copy(body, "has_more", "next_offset", "next_before", "banner"); result.put("items", projected); return result;
    }
}
