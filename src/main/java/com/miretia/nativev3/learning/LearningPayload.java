/*
 * Validates learning JSON replies field by field before building any model object. Each reply must
 * first pass the envelope check of schema, owner, source hash and read-only flags, then match the
 * requested kind or chunk scope. Field helpers demand exact JSON types, with no coercion from
 * numbers or strings, and cap text lengths and list sizes. parse then builds courses, media or
 * hits depending on the request's screen and wraps them in a Page.
 */
package com.miretia.nativev3.learning;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exact learning-v1 wire validator; builds nothing until the original schema matches. */
public final class LearningPayload {
    private LearningPayload() {}

    /**
     * The value must be an actual JSON string: a number such as 12 is rejected, where getString
     * would coerce it. A missing key throws from get, and the text passes through Learning.text
     * with the character cap.
     */
    private static String string(JSONObject object, String key, int maxCharacters) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Original string field required");
        return Learning.text((String) value, maxCharacters);
    }

    /**
     * A missing key or a JSON null gives "". Any other value must be a string.
     */
    private static String optional(JSONObject object, String key, int maxCharacters) throws JSONException {
        return object.has(key) && !object.isNull(key) ? string(object, key, maxCharacters) : "";
    }

    /**
     * The key must be present, since get throws otherwise. JSON null maps to Java null and
     * anything else must be a string.
     */
    private static String nullable(JSONObject object, String key, int maxCharacters) throws JSONException {
        return object.get(key) == JSONObject.NULL ? null : string(object, key, maxCharacters);
    }

    /**
     * Only real JSON booleans pass, so the string "true" is rejected.
     */
    private static boolean bool(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) throw new JSONException("Original boolean field required");
        return (Boolean) value;
    }

    /**
     * An over-long array fails as a whole rather than being truncated.
     */
    private static JSONArray list(JSONObject object, String key, int maximum) throws JSONException {
        JSONArray array = object.getJSONArray(key);
        if (array.length() > maximum) throw new JSONException("Original bounded list required");
        return array;
    }

    /**
     * A null access marks a list entry, and then media_count and has_access are read from the
     * object. A non-null access is used for the course detail, whose media_count is left null.
     */
    private static Learning.Course course(JSONObject object, Boolean access) throws JSONException {
        return new Learning.Course(string(object, "id", 20), string(object, "title", 4096),
                optional(object, "intro", 131072), optional(object, "cover_url", 8192),
                optional(object, "category", 256), string(object, "status_raw", 32),
                string(object, "sort_order", 32), optional(object, "pay_asset", 64),
                string(object, "pay_amount", 64),
                access == null ? string(object, "media_count", 20) : null,
                bool(object, "is_free"), access == null ? bool(object, "has_access") : access);
    }

    /**
     * Media must belong to courseId. The inline mode requires a normalized object and chunks
     * requires normalized to be explicitly null, so, for example, chunks with a normalized object
     * is rejected.
     */
    private static Learning.Media media(JSONObject object, String courseId) throws JSONException {
        String parent = string(object, "course_id", 20);
        if (!parent.equals(courseId)) throw new JSONException("Cross-course media rejected");
        String mode = string(object, "content_read_mode", 16);
        Object normalizedValue = object.get("normalized");
        Learning.Normalized normalized;
        if (mode.equals("inline")) {
            if (!(normalizedValue instanceof JSONObject)) throw new JSONException("Inline original normalized fields required");
            JSONObject value = (JSONObject) normalizedValue;
            // At most 10000 images are allowed, and each entry must be a string.
            JSONArray images = list(value, "image_list", 10000);
            List<String> imageList = new ArrayList<>();
            for (int index = 0; index < images.length(); ++index) {
                Object item = images.get(index);
                if (!(item instanceof String)) throw new JSONException("Image list string required");
                imageList.add((String) item);
            }
            normalized = new Learning.Normalized(string(value, "entry_mode", 64), string(value, "video_url", 8192),
                    string(value, "audio_url", 8192), string(value, "text_content", 1048576),
                    imageList, bool(value, "legacy_normalization_complete"));
        } else if (mode.equals("chunks") && normalizedValue == JSONObject.NULL) {
            normalized = null;
        } else {
            throw new JSONException("Explicit original chunks required");
        }
        return new Learning.Media(string(object, "id", 20), parent, string(object, "title", 4096),
                string(object, "media_type", 64), optional(object, "entry_mode", 64),
                nullable(object, "text_content", 1048576), nullable(object, "image_urls", 1048576),
                optional(object, "video_url", 8192), optional(object, "audio_url", 8192),
                optional(object, "file_url", 8192), optional(object, "thumb_url", 8192),
                optional(object, "duration", 64), optional(object, "created_at", 64),
                string(object, "sort_order", 32), mode, string(object, "content_version", 64),
                string(object, "text_characters", 20), string(object, "images_characters", 20), normalized);
    }

    /**
     * opt returns null for a missing key, so an absent field fails its equality check just as a
     * wrong value does. Both performed flags must be exactly false.
     */
    private static void envelope(JSONObject object, String uid) throws JSONException {
        if (!"miretia-native-learning-v1".equals(object.opt("schema"))
                || !uid.equals(object.opt("owner_uid"))
                || !"b86c3f3dce3b1033094bfe711bd05d2e047d005ad6484aba1d13e2aa723bae9c"
                        .equals(object.opt("source_sha256"))
                || !Boolean.TRUE.equals(object.opt("read_only"))
                || !Boolean.FALSE.equals(object.opt("asset_operations_performed"))
                || !Boolean.FALSE.equals(object.opt("recent_write_performed"))) {
            throw new JSONException("Original learning envelope mismatch");
        }
    }

    /** Parses a content chunk, rejecting any change of its requested scope. */
    public static LearningChunk chunk(JSONObject object, String uid,
                                      LearningChunk.Request request) throws JSONException {
        // Every echoed scope field must equal the request's value, so a reply for another media,
        // offset or version is rejected.
        envelope(object, uid);
        if (!"content_chunk".equals(object.opt("kind")) || !request.course.equals(object.opt("course_id"))
                || !request.media.equals(object.opt("media_id"))
                || !request.field.equals(object.opt("field"))
                || !request.offset.equals(object.opt("offset"))
                || !request.total.equals(object.opt("total_characters"))
                || !request.version.equals(object.opt("content_version"))) {
            throw new JSONException("Original content scope changed");
        }
        // A chunk may hold at most 65536 characters.
        return new LearningChunk(request, string(object, "chunk", 65536),
                string(object, "next_offset", 20), bool(object, "has_more"));
    }

    /** Parses one page of the requested screen after checking envelope, kind and cursor. */
    public static Learning.Page parse(JSONObject object, String uid,
                                      Learning.Request request) throws JSONException {
        envelope(object, uid);
        if (!request.kind().equals(object.opt("kind"))) {
            throw new JSONException("Original learning screen mismatch");
        }
        boolean admin = bool(object, "is_admin");
        boolean more = bool(object, "has_more");
        // next_before must be present. JSON null means there is no cursor, and any non-string
        // value is rejected below.
        Object cursorValue = object.get("next_before");
        String next = cursorValue == JSONObject.NULL || !(cursorValue instanceof String)
                ? null : (String) cursorValue;
        if (cursorValue != JSONObject.NULL && next == null) {
            throw new JSONException("Exact cursor required");
        }
        List<Learning.Course> courses = new ArrayList<>();
        List<Learning.Media> media = new ArrayList<>();
        List<Learning.Hit> hits = new ArrayList<>();
        List<Learning.Category> categories = new ArrayList<>();
        // The recent screen allows up to 8 items and the other screens up to 30.
        JSONArray items = list(object, "items",
                request.screen == Learning.Screen.RECENT ? 8 : 30);
        Learning.Course detail = null;
        // The catalog and manage screens carry course entries plus up to 50 categories, and manage
        // also requires is_admin true.
        if (request.screen == Learning.Screen.CATALOG || request.screen == Learning.Screen.MANAGE) {
            if (request.screen == Learning.Screen.MANAGE && !admin) {
                throw new JSONException("Server admin capability required");
            }
            for (int index = 0; index < items.length(); ++index) {
                courses.add(course(items.getJSONObject(index), null));
            }
            JSONArray values = list(object, "categories", 50);
            for (int index = 0; index < values.length(); ++index) {
                JSONObject value = values.getJSONObject(index);
                categories.add(new Learning.Category(optional(value, "name", 256),
                        string(value, "count", 20)));
            }
        } else if (request.screen == Learning.Screen.COURSE) {
            // A course page must grant access and describe the requested course, and each media
            // item is tied to that course's id.
            if (!bool(object, "has_access")) {
                throw new JSONException("Actual original course access required");
            }
            detail = course(object.getJSONObject("course"), true);
            if (!detail.id.equals(request.courseId)) {
                throw new JSONException("Original course mismatch");
            }
            for (int index = 0; index < items.length(); ++index) {
                media.add(media(items.getJSONObject(index), detail.id));
            }
        } else {
            // The remaining screens build hits. Recent reads media_id and media_title and always
            // counts as accessible, so its has_access is never read; the others read id, title and
            // has_access.
            boolean recent = request.screen == Learning.Screen.RECENT;
            for (int index = 0; index < items.length(); ++index) {
                JSONObject value = items.getJSONObject(index);
                hits.add(new Learning.Hit(string(value, "id", 20),
                        string(value, recent ? "media_id" : "id", 20),
                        string(value, "course_id", 20),
                        string(value, recent ? "media_title" : "title", 4096),
                        string(value, "course_title", 4096), string(value, "media_type", 64),
                        recent ? optional(value, "viewed_at", 64) : "",
                        recent || bool(value, "has_access")));
            }
        }
        // The page takes the caller's uid, which the envelope check has already matched against
        // owner_uid.
        return new Learning.Page(uid, request.kind(), admin, more, next, courses, media, hits,
                categories, detail);
    }
}
