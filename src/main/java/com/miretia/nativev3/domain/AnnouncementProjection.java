/*
 * Validates notice JSON responses and turns them into immutable Summary, Page and Detail objects,
 * throwing JSONException at the first field that breaks the expected shape. Page and Detail both
 * run flags() first, so each response must carry the exact read-only scope markers before anything
 * else is read. Notice IDs must be JSON strings holding a decimal between 1 and the unsigned
 * 64-bit maximum, as checked by validId(). A page is accepted only when its has_more, next_before
 * and item count agree.
 */
package com.miretia.nativev3.domain;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict parsing for the original notice protocol. */
public final class AnnouncementProjection {
    private static final BigInteger UINT64_MAX = new BigInteger("18446744073709551615");

    /** Positive decimal ID within the unsigned 64-bit range; 0 is rejected. */
    public static boolean validId(String value) {
        // The regex rejects 0, leading zeros and more than 20 digits; the BigInteger check then
        // rejects 20-digit values above the maximum, such as 18446744073709551616.
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && new BigInteger(value).compareTo(UINT64_MAX) <= 0;
    }

    private static String id(JSONObject object, String name) throws JSONException {
        // A numeric JSON value is rejected too, because only String instances pass.
        Object value = object.opt(name);
        if (value instanceof String && validId((String) value))
            return (String) value;
        throw new JSONException("Original notice ID");
    }

    private static void flags(JSONObject value) throws JSONException {
        if (!Boolean.TRUE.equals(value.opt("read_only"))
                || !"original_global_announcements".equals(value.opt("scope"))
                || !Boolean.FALSE.equals(value.opt("personalized_campaign_included"))
                || !Boolean.FALSE.equals(value.opt("read_mark_updated")))
            throw new JSONException("Original notice semantics");
    }

    public static final class Summary {
        public final String id;
        public final String title;
        public final String createdAt;

        Summary(JSONObject value) throws JSONException {
            id = AnnouncementProjection.id(value, "id");
            Object name = value.opt("title"), time = value.opt("created_at");
            // created_at must be present: a missing key makes opt return null and fails, while
            // JSON null is allowed and stored as null.
            if (!(name instanceof String) || time == null
                    || time != JSONObject.NULL && !(time instanceof String))
                throw new JSONException("Original notice shape");
            title = (String) name;
            createdAt = time == JSONObject.NULL ? null : (String) time;
        }
    }

    public static final class Page {
        public final List<Summary> items;
        public final boolean hasMore;
        public final String nextBefore;

        public Page(JSONObject value) throws JSONException {
            flags(value);
            // optInt returns 0 for a missing page_size, so the size must be present and exactly
            // 30.
            if (value.optInt("page_size") != 30 || !(value.opt("has_more") instanceof Boolean)
                    || !value.has("next_before"))
                throw new JSONException("Original notice pagination");
            JSONArray array = value.getJSONArray("items");
            if (array.length() > 30)
                throw new JSONException("Original notice bound");
            hasMore = value.getBoolean("has_more");
            nextBefore = value.isNull("next_before") ? null
                    : id(value, "next_before");
            ArrayList<Summary> parsed = new ArrayList<Summary>();
            Set<String> seen = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                Summary summary = new Summary(array.getJSONObject(i));
                if (!seen.add(summary.id))
                    throw new JSONException("Duplicate original notice");
                parsed.add(summary);
            }
            // When has_more is true, the page must be full at 30 items and next_before must equal
            // the last item's ID; when it is false, next_before must be null.
            if ((hasMore && (parsed.size() != 30 || nextBefore == null
                    || !nextBefore.equals(parsed.get(parsed.size() - 1).id)))
                    || (!hasMore && nextBefore != null))
                throw new JSONException("Original notice cursor mismatch");
            items = Collections.unmodifiableList(parsed);
        }
    }

    public static final class Detail {
        public final Summary summary;
        public final String content;

        public Detail(JSONObject value, String selected) throws JSONException {
            flags(value);
            if (!validId(selected)
                    || !"original_untrusted_content_no_script_or_automatic_remote_load"
                    .equals(value.opt("content_policy")))
                throw new JSONException("Notice selection policy");
            JSONObject s = value.getJSONObject("announcement");
            summary = new Summary(s);
            // The announcement must be the one the caller selected, so a response for another ID
            // is rejected.
            if (!selected.equals(summary.id)
                    || !(s.opt("content") instanceof String))
                throw new JSONException("Selected original notice mismatch");
            content = s.getString("content");
            // The limit counts chars: 256 * 1024 = 262144.
            if (content.length() > 256 * 1024)
                throw new JSONException("Original notice too large");
        }
    }
}
