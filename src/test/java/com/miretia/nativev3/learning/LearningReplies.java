/*
 * Builds canned learning-v1 replies for the learning tests. envelope supplies the fields every
 * reply repeats. course and detail nest a single course, and one inline text lesson, inside it. ok
 * wraps data in the success body the stubbed server returns, and receipt echoes the fields of a
 * sent command. Each call builds new objects, so a test that changes one copy leaves the others as
 * they were.
 */
package com.miretia.nativev3.learning;

import org.json.JSONArray;
import org.json.JSONObject;

/** Learning-v1 server replies for user 1001: course 7 "摄影入门" holding the text lesson 70 "构图示例". */
final class LearningReplies {
	/**
	 * Two 64-character values. VERSION is the content_version of lesson 70, which chunk tests must
	 * echo back; REVISION is what receipt reports.
	 */
	static final String VERSION = "ab".repeat(32), REVISION = "cd".repeat(32);

	private LearningReplies() {}

	/**
	 * owner_uid 1001 and source_sha256 Learning.SOURCE are the values the parser compares against;
	 * tests that expect a refusal change these.
	 */
	static JSONObject envelope(String kind) throws Exception {
		return new JSONObject().put("schema", "miretia-native-learning-v1").put("owner_uid", "1001").put("source_sha256", Learning.SOURCE)
				.put("read_only", true).put("asset_operations_performed", false).put("recent_write_performed", false).put("kind", kind)
				.put("is_admin", false).put("has_more", false).put("next_before", JSONObject.NULL);
	}

	static JSONObject course() throws Exception {
		return new JSONObject().put("id", "7").put("title", "摄影入门").put("status_raw", "1").put("sort_order", "0").put("pay_amount", "0")
				.put("is_free", true).put("media_count", "1").put("has_access", true);
	}

	/**
	 * Builds the body by string concatenation, so data is embedded through its JSONObject.toString
	 * form.
	 */
	static String ok(JSONObject data) { return "{\"success\":true,\"data\":" + data + "}"; }

	static String catalog() throws Exception {
		return ok(envelope("catalog").put("items", new JSONArray().put(course())).put("categories", new JSONArray()));
	}

	/**
	 * The lesson's text_content and normalized.text_content are the same four characters, and
	 * text_characters is "4" to agree with them.
	 */
	static String detail() throws Exception {
		JSONObject lesson = new JSONObject().put("id", "70").put("course_id", "7").put("title", "构图示例").put("media_type", "document")
				.put("content_read_mode", "inline").put("text_content", "先看光线").put("image_urls", JSONObject.NULL).put("sort_order", "1")
				.put("content_version", VERSION).put("text_characters", "4").put("images_characters", "0").put("normalized", new JSONObject()
						.put("entry_mode", "rich").put("video_url", "").put("audio_url", "").put("text_content", "先看光线")
						.put("image_list", new JSONArray()).put("legacy_normalization_complete", true));
		return ok(envelope("detail").put("has_access", true).put("course", course()).put("items", new JSONArray().put(lesson)));
	}

	/** The receipt of a learning command as the server writes it. */
	static JSONObject receipt(java.util.Map<String, String> sent) throws Exception {
		return new JSONObject().put("schema", "miretia-native-learning-command-v1").put("owner_uid", "1001").put("source_sha256", Learning.SOURCE)
				.put("request_id", sent.get("request_id")).put("operation", sent.get("operation")).put("course_id", sent.get("course_id"))
				.put("media_id", sent.get("media_id")).put("revision", REVISION).put("asset_operations_performed", false)
				.put("payment_rules_changed", false).put("access_created", false).put("cancelled", false).put("write_performed", true)
				.put("completion_awarded", false);
	}
}
