/*
 * Holds a validated, immutable editor draft for one uid, course and page: title, text, a sort key,
 * and receipts for uploaded images, video and audio. It converts drafts to and from JSON. The
 * constructor checks the page name, text sizes, control characters, surrogate pairing, sort range
 * and image count, and requires each receipt to be uncancelled, owned by uid and uploaded for the
 * matching purpose. json writes the draft with a schema tag. read returns an empty draft for an
 * empty object and otherwise restores one only when schema, uid, course and page match; scope
 * builds a key from course and page.
 */
package com.miretia.nativev3.learning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LearningMediaDraft {
    public final String uid, course, page, title, text, sort;
    public final List<LearningMediaIntent.Uploaded> images;
    public final LearningMediaIntent.Uploaded video;
    public final LearningMediaIntent.Uploaded audio;

    public LearningMediaDraft(
            String uid,
            String course,
            String page,
            String title,
            String text,
            String sort,
            List<LearningMediaIntent.Uploaded> images,
            LearningMediaIntent.Uploaded video,
            LearningMediaIntent.Uploaded audio
    ) {
        this.uid = Learning.id(uid, false);
        this.course = Learning.id(course, false);
        // page must be one of four fixed editor names; scope later strips their learning- prefix.
        if (!Arrays.asList("learning-cover-editor", "learning-video-editor", "learning-rich-editor", "learning-upload-library").contains(page))
            throw new IllegalArgumentException("Original media page required");
        this.page = page;
        // The title is limited to 2040 UTF-8 bytes and 255 code points; the text is limited to
        // 60000 bytes.
        text(title, 2040);
        text(text, 60_000);
        // sort is an optional minus sign and up to 10 digits without leading zeros; the long range
        // check then refuses values such as 9999999999, which fit the pattern but not an int; at
        // most 20 images are allowed.
        if (title.codePointCount(0, title.length()) > 255 || !sort.matches("-?(0|[1-9][0-9]{0,9})")
                || Long.parseLong(sort) < Integer.MIN_VALUE || Long.parseLong(sort) > Integer.MAX_VALUE
                || images.size() > 20)
            throw new IllegalArgumentException("Original draft bounds required");
        this.title = title;
        this.text = text;
        this.sort = sort;
        // Copying before the checks means later changes to the caller's list cannot alter the
        // stored images.
        List<LearningMediaIntent.Uploaded> copiedImages = new ArrayList<>(images);
        for (LearningMediaIntent.Uploaded receipt : copiedImages) owned(receipt, "image");
        if (video != null) owned(video, "video");
        if (audio != null) owned(audio, "audio");
        this.images = Collections.unmodifiableList(copiedImages);
        this.video = video;
        this.audio = audio;
    }

    /**
     * A receipt passes only if it is not cancelled, is owned by this draft's uid, and was uploaded
     * for the given purpose.
     */
    private void owned(LearningMediaIntent.Uploaded receipt, String value) {
        if (receipt.cancelled || !uid.equals(receipt.ownerUid) || !receipt.purpose.equals(value))
            throw new IllegalArgumentException("Owned historical receipt required");
    }

    /**
     * Rejects null, text over the UTF-8 byte limit, C0 control characters other than tab, newline
     * and carriage return, DEL, and unpaired surrogates.
     */
    private static void text(String value, int utf8Bytes) {
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > utf8Bytes
                || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*"))
            throw new IllegalArgumentException("Draft text bound");
        for (int index = 0; index < value.length(); ++index) {
            char current = value.charAt(index);
            if (Character.isHighSurrogate(current)) {
                // The ++index inside the test consumes the low surrogate, so the loop moves past
                // the whole pair.
                if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(++index)))
                    throw new IllegalArgumentException("Invalid Unicode");
            } else if (Character.isLowSurrogate(current)) {
                throw new IllegalArgumentException("Invalid Unicode");
            }
        }
    }

    /**
     * Images keep their order; a missing video or audio is written as JSON null, which read turns
     * back into null.
     */
    public JSONObject json() throws Exception {
        JSONArray encoded = new JSONArray();
        for (LearningMediaIntent.Uploaded committed : images) encoded.put(committed.archive());
        return new JSONObject()
                .put("schema", "learning-media-draft-v1")
                .put("uid", uid)
                .put("course", course)
                .put("page", page)
                .put("title", title)
                .put("text", text)
                .put("sort", sort)
                .put("images", encoded)
                .put("video", video == null ? JSONObject.NULL : video.archive())
                .put("audio", audio == null ? JSONObject.NULL : audio.archive());
    }

    public static LearningMediaDraft read(JSONObject value, String uid, String course, String page) throws Exception {
        if (value.length() == 0) // No saved draft yet: start from an empty one.
            return new LearningMediaDraft(uid, course, page, "", "", "0",
                    java.util.Collections.emptyList(), null, null);
        // These are checked before any receipt is restored, so a draft saved for another uid,
        // course or page is refused as a whole.
        if (!"learning-media-draft-v1".equals(LearningMediaIntent.s(value, "schema"))
                || !uid.equals(LearningMediaIntent.s(value, "uid"))
                || !course.equals(LearningMediaIntent.s(value, "course"))
                || !page.equals(LearningMediaIntent.s(value, "page")))
            throw new org.json.JSONException("Original draft scope changed");
        JSONArray encoded = value.getJSONArray("images");
        // The image count is checked here before restoring, and again by the constructor.
        if (encoded.length() > 20) throw new org.json.JSONException("Image bound");
        List<LearningMediaIntent.Uploaded> committed = new ArrayList<>();
        for (int index = 0; index < encoded.length(); ++index)
            committed.add(LearningMediaIntent.Uploaded.restore(uid, encoded.getJSONObject(index)));
        // Rebuilding through the constructor applies every text, sort and receipt check to the
        // stored data.
        return new LearningMediaDraft(uid, course, page, LearningMediaIntent.s(value, "title"),
                LearningMediaIntent.s(value, "text"), LearningMediaIntent.s(value, "sort"),
                committed, value.isNull("video") ? null : LearningMediaIntent.Uploaded.restore(uid, value.getJSONObject("video")),
                value.isNull("audio") ? null : LearningMediaIntent.Uploaded.restore(uid, value.getJSONObject("audio")));
    }

    String scope() {
        // For example, course c1 and page learning-video-editor give
        // learning_media_c1_video-editor.
        return "learning_media_" + course + "_" + page.substring("learning-".length());
    }
}
