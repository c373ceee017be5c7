/*
 * Checks that LearningPayload accepts a reply only when everything it echoes agrees with the
 * signed-in user and the request. coursePageMustMatchTheRequest parses the canned
 * LearningReplies.detail() reply once as a baseline. It then changes one field at a time through
 * detail() and expects parse to throw. chunkMustEchoItsScope does the same for
 * LearningPayload.chunk, building a chunk reply by hand and copying it before each change.
 */
package com.miretia.nativev3.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LearningPayloadTest {
	/**
	 * The canned detail reply describes course 7, so this request matches it, while the request
	 * for course 8 below does not.
	 */
	private static final Learning.Request COURSE = new Learning.Request(Learning.Screen.COURSE, "7", "", "", "0");

	/**
	 * Parses a new copy of the canned reply on each call, so a change made for one assertion never
	 * reaches the next.
	 */
	private static JSONObject detail(Consumer<JSONObject> change) throws Exception {
		JSONObject page = new JSONObject(LearningReplies.detail()).getJSONObject("data");
		change.accept(page);
		return page;
	}

	/** A course page is built only when owner, source, course, typed fields and paging all match what was asked. */
	@Test
	public void coursePageMustMatchTheRequest() throws Exception {
		// Baseline case: with nothing changed, the page parses and the string joins course id 7,
		// media id 70 and the inline body.
		Learning.Page page = LearningPayload.parse(detail(p -> {}), "1001", COURSE);
		assertEquals("7 70 先看光线", page.course.id + " " + page.media.get(0).id + " " + page.media.get(0).body());
		// Same page, but the caller is user 1002 while the envelope's owner_uid is 1001.
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> {}), "1002", COURSE));
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> {}), "1001", new Learning.Request(Learning.Screen.COURSE, "8", "", "", "0")));
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(p, "source_sha256", "00")), "1001", COURSE));
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(p, "has_access", false)), "1001", COURSE));
		// has_more set to true is refused, so a reply that says more pages follow is not taken as
		// the whole course.
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(p, "has_more", true)), "1001", COURSE));
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(item(p), "course_id", "8")), "1001", COURSE));
		// The canned item carries sort_order as the string "1". Replacing it with the number 1
		// keeps the value but changes the JSON type, and parse must refuse that.
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(item(p), "sort_order", 1)), "1001", COURSE));
		// Switching the read mode to chunks while the item still carries its body inline is
		// refused.
		assertThrows(Exception.class, () -> LearningPayload.parse(detail(p -> put(item(p), "content_read_mode", "chunks")), "1001", COURSE));
	}

	/** A text chunk must echo the media, field, offset, length and version it was read for. */
	@Test
	public void chunkMustEchoItsScope() throws Exception {
		// The last argument, 4, agrees with total_characters and next_offset in the reply below,
		// so the chunk covers the whole four-character body.
		LearningChunk.Request request = new LearningChunk.Request("7", "70", "text_content", "0", LearningReplies.VERSION, "4");
		JSONObject chunk = LearningReplies.envelope("content_chunk").put("course_id", "7").put("media_id", "70").put("field", "text_content")
				.put("offset", "0").put("total_characters", "4").put("content_version", LearningReplies.VERSION).put("chunk", "先看光线")
				.put("next_offset", "4").put("has_more", false);
		assertEquals("先看光线", LearningPayload.chunk(chunk, "1001", request).value);
		// Each change starts from a copy made through toString, so chunk itself keeps offset 0 for
		// the assertion that follows.
		assertThrows(Exception.class, () -> LearningPayload.chunk(new JSONObject(chunk.toString()).put("offset", "1"), "1001", request));
		// A content version of the same length but a different value is refused.
		assertThrows(Exception.class, () -> LearningPayload.chunk(new JSONObject(chunk.toString()).put("content_version", "ef".repeat(32)), "1001", request));
	}

	/**
	 * Returns the first item; optJSONArray gives null when "items" is missing, so this is only
	 * used on pages that have items.
	 */
	private static JSONObject item(JSONObject page) {
		return page.optJSONArray("items").optJSONObject(0);
	}

	/**
	 * JSONObject.put throws a checked JSONException, which the Consumer lambdas passed to detail()
	 * cannot throw, so it is rethrown unchecked.
	 */
	private static void put(JSONObject object, String key, Object value) {
		try { object.put(key, value); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
