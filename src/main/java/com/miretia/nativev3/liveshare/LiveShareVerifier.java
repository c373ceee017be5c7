/*
 * Confirms a LiveCard by paging backwards through its group's live directory until the card's room
 * appears, the directory ends, or 16 pages have been read. Each page arrives in an asynchronous
 * callback, and the next request is issued from inside it, carrying the page's last row as cursor
 * and a shared set of seen ids. The supplied BooleanSupplier is checked before each request and on
 * each reply; when it is false nothing is reported. Otherwise done receives either a copy of the
 * matching row with an empty reason, or null with a reason message.
 */
package com.miretia.nativev3.liveshare;

import com.miretia.nativev3.rtc.RtcDirectoryCursor;
import com.miretia.nativev3.rtc.RtcSessionController;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pages through the group's live directory, at most 16 pages, to confirm a shared card. */
public final class LiveShareVerifier {
    /**
     * On failure fresh is null and reason explains why; on success reason is empty.
     */
    public interface Done { void complete(JSONObject fresh, String reason); }
    /**
     * Reads one page for the group; before is null for the first page and the previous page's
     * cursor after that.
     */
    public interface Directory {
        void read(long group, JSONObject before, RtcSessionController.DirectoryCallback callback);
    }

    public static void verify(RtcSessionController controller, LiveCard card,
                              BooleanSupplier active, Done done) {
        verify(controller::directory, card, active, done);
    }

    public static void verify(Directory controller, LiveCard card,
                              BooleanSupplier active, Done done) {
        // Starts with no cursor, an empty seen set, and page 0.
        read(controller, card, active, done, null, new HashSet<>(), 0);
    }

    private static void read(Directory controller, LiveCard card, BooleanSupplier active,
                             Done done, JSONObject before, Set<String> seen, int page) {
        if (!active.getAsBoolean()) return;
        // Pages 0 to 15 are requested; reaching 16 reports that the record was not covered.
        if (page >= 16) {
            done.complete(null, "直播目录尚未覆盖这条记录，请从原群核对");
            return;
        }
        controller.read(card.group, before, (ok, value, err) -> {
            if (!active.getAsBoolean()) return;
            if (!ok || value == null) {
                // The directory's own error text is passed through, with a default message when it
                // is missing or empty.
                done.complete(null, err == null || err.isEmpty() ? "原群权限或直播目录尚未核实" : err);
                return;
            }
            try {
                JSONArray items = value.getJSONArray("items");
                // The page must belong to the card's group, hold at most 30 rows, and carry a
                // boolean has_more.
                if (LiveCard.freshNumber(value, "group_id") != card.group
                        || items.length() > 30 || !(value.opt("has_more") instanceof Boolean)) {
                    throw new JSONException("Directory scope");
                }
                JSONObject next = before, match = null;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String id = item.getString("id");
                    long created = LiveCard.freshNumber(item, "created_at");
                    // Each row must be well formed and unseen on any earlier page. It must also be
                    // in the card's group with a hex epoch, live and active, with positive owner
                    // and revision. It must come strictly before the previous row, or before the
                    // incoming cursor for the first row, according to RtcDirectoryCursor.older.
                    if (!RtcDirectoryCursor.valid(id, created) || !seen.add(id)
                            || LiveCard.freshNumber(item, "group_id") != card.group
                            || !item.getString("epoch").matches("[a-f0-9]{32}")
                            || !"live".equals(item.optString("mode"))
                            || !"active".equals(item.optString("status"))
                            || LiveCard.freshNumber(item, "owner_uid") <= 0
                            || LiveCard.freshNumber(item, "revision") <= 0
                            || (next != null && !RtcDirectoryCursor.older(id, created,
                            next.getString("id"), LiveCard.freshNumber(next, "created_at")))) {
                        throw new JSONException("Directory row");
                    }
                    if (card.room.equals(id)) {
                        // A row with the card's id that no longer matches ends the search
                        // immediately, without scanning the rest of the page.
                        if (!card.matchesFresh(item)) {
                            done.complete(null, "原直播已结束、重建或状态变化，未进入旧会话");
                            return;
                        }
                        match = item;
                    }
                    // After the loop, next is the page's last row, or the incoming cursor if the
                    // page was empty.
                    next = item;
                }
                JSONObject cursor = value.optJSONObject("next_before");
                boolean hasMore = value.getBoolean("has_more");
                // When more pages exist, the page must be non-empty and next_before must repeat
                // the last row's id and created_at. When none remain, next_before must be absent
                // or null.
                if (hasMore && (items.length() == 0 || cursor == null
                        || !cursor.optString("id").equals(next.getString("id"))
                        || LiveCard.freshNumber(cursor, "created_at")
                        != LiveCard.freshNumber(next, "created_at"))
                        || (!hasMore && !value.isNull("next_before"))) {
                    throw new JSONException("Directory cursor");
                }
                // A match is reported only after the whole page, cursor included, has passed
                // validation; the row is handed over as a copy.
                if (match != null) {
                    done.complete(new JSONObject(match.toString()), "");
                    return;
                }
                if (!hasMore) {
                    done.complete(null, "当前原群目录中已无这场直播");
                    return;
                }
                // The seen set carries over, so a row repeated on a later page fails the
                // uniqueness check.
                read(controller, card, active, done, cursor, seen, page + 1);
            } catch (Exception e) { done.complete(null, "原直播目录的身份或游标未完整匹配"); }
        });
    }
}
