/*
 * Validates a media request against a fixed field set for its kind, which is an upload
 * fingerprint, a course cover change or a course media entry. It then freezes the fields and
 * derives a SHA-256 hex hash over them plus the kind and course id. Uploaded and MediaAck check a
 * JSON reply against the intent that produced it. They reject any identity mismatch, any
 * side-effect flag that is not false, and any outcome where the cancelled and performed flags
 * agree. Uploaded can be archived to JSON and rebuilt by restore, which rebuilds the intent and
 * reruns every check.
 */
package com.miretia.nativev3.learning;

import com.miretia.nativev3.learning.media.LearningMediaPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LearningMediaIntent {
	public final String uid;
	public final String courseId;
	public final String key;
	/**
	 * "upload" for uploads and "media" for both cover and media kinds, so those two kinds share
	 * one stream value.
	 */
	public final String stream;
	public final String kind;
	public final Map<String, String> fields;
	/**
	 * 64 lowercase hex characters, computed at the end of the constructor.
	 */
	public final String hash;
	public LearningMediaIntent(String uid, String key, String kind,
		String courseId, Map<String, String> values) throws Exception {
		this.uid = Learning.id(uid, false);
		this.courseId = Learning.id(courseId, false);
		// The key must be 16 to 80 letters, digits, underscores or hyphens, and kind must be one
		// of three literals; this runs before any field check.
		if (key == null || !key.matches("[A-Za-z0-9_-]{16,80}") ||
			!Arrays.asList("upload", "cover", "media").contains(kind))
			throw new IllegalArgumentException("Original media intent required");
		this.key = key;
		this.kind = kind;
		stream = kind.equals("upload") ? "upload" : "media";
		// The TreeMap sorts keys, which keeps the digest order stable; a null values map fails
		// here with NullPointerException.
		Map<String, String> copy = new TreeMap<>(values);
		String[] names = kind.equals("upload") ? new String[]{"purpose",
			"raw_sha256", "raw_size"} : kind.equals("cover") ? new String[]{
				"operation", "course_id", "revision", "image_receipt"} :
			new String[]{"operation", "course_id", "revision", "title",
				"text_content", "entry_mode", "sort_order", "image_receipts",
				"video_receipt", "audio_receipt"};
		Set<String> expected = new HashSet<>(Arrays.asList(names));
		// The key set must match exactly, with nothing missing or extra, and no value may be null,
		// so later get calls never return null.
		if (!copy.keySet().equals(expected) || copy.containsValue(null))
			throw new IllegalArgumentException("Unexpected media fields");
		if (kind.equals("upload")) {
			// raw_size is 1 to 9 digits without a leading zero, at most 400 MiB (419,430,400
			// bytes); "0" and "012" fail the pattern.
			if (!Arrays.asList("image", "video", "audio").contains(copy.get(
				"purpose")) || !copy.get("raw_sha256").matches("[a-f0-9]{64}")
				|| !copy.get("raw_size").matches("[1-9][0-9]{0,8}") ||
				Long.parseLong(copy.get("raw_size")) > 400L * 1024L * 1024L)
				throw new IllegalArgumentException("Real file fingerprint required");
		} else {
			// operation must equal kind, and course_id must equal the courseId argument as passed;
			// uploads skip this course check.
			if (!kind.equals(copy.get("operation")) ||
				!courseId.equals(copy.get("course_id")) || !copy.get("revision")
				.matches("[a-f0-9]{64}")) throw new IllegalArgumentException(
				"Original course revision required");
			if (kind.equals("cover")) {
				receipt(copy.get("image_receipt"), false);
			} else {
				// A title is limited to 255 code points and 2040 UTF-8 bytes; text_content is
				// limited to 60000 of each.
				word(copy.get("title"), 255, 2040);
				word(copy.get("text_content"), 60000, 60000);
				// The pattern allows up to ten digits, so "2147483648" matches but is rejected by
				// the int range check after parsing as long.
				if (!copy.get("sort_order").matches("-?(0|[1-9][0-9]{0,9})") ||
					Long.parseLong(copy.get("sort_order")) < Integer.MIN_VALUE ||
					Long.parseLong(copy.get("sort_order")) > Integer.MAX_VALUE)
					throw new IllegalArgumentException("Original sort range required");
				// Text that is not a JSON array throws JSONException; each element must be a
				// String and a mandatory receipt.
				JSONArray images = new JSONArray(copy.get("image_receipts"));
				if (images.length() > 20) throw new IllegalArgumentException(
					"Maximum twenty images");
				for (int i = 0; i < images.length(); i++) {
					Object item = images.get(i);
					if (!(item instanceof String))
						throw new IllegalArgumentException("Owned image receipt required");
					receipt((String) item, false);
				}
				// Video and audio receipts may be empty strings.
				receipt(copy.get("video_receipt"), true);
				receipt(copy.get("audio_receipt"), true);
				String mode = copy.get("entry_mode");
				// Video mode needs a video receipt and no images; rich mode needs at least one
				// image and no video; audio is unconstrained in both.
				if (!Arrays.asList("video", "rich").contains(mode) ||
					(mode.equals("video") && (copy.get("video_receipt").isEmpty() ||
						images.length() != 0)) || (mode.equals("rich") &&
						(images.length() == 0 || !copy.get("video_receipt").isEmpty())))
					throw new IllegalArgumentException("Real original media references required");
			}
		}
		fields = Collections.unmodifiableMap(copy);
		// Each key and value is written as its UTF-8 byte length, a colon, then the text, so key
		// "_kind" with value "cover" becomes 5:_kind5:cover, and shifting characters between a key
		// and its value changes the input.
		StringBuilder binary = new StringBuilder();
		Map<String, String> digest = new TreeMap<>(copy);
		// "_" sorts before lowercase letters, so these two entries come first in the TreeMap
		// order.
		digest.put("_kind", kind);
		digest.put("_course", courseId);
		for (Map.Entry<String, String> entry : digest.entrySet())
			binary.append(entry.getKey().getBytes(StandardCharsets.UTF_8).length).
				append(':').append(entry.getKey()).append(entry.getValue().
				getBytes(StandardCharsets.UTF_8).length).append(':').
				append(entry.getValue());
		StringBuilder output = new StringBuilder();
		for (byte item : MessageDigest.getInstance("SHA-256").digest(
			binary.toString().getBytes(StandardCharsets.UTF_8)))
			output.append(String.format(Locale.ROOT, "%02x", item & 255));
		hash = output.toString();
	}
	/**
	 * Rejects blank text, too many code points or UTF-8 bytes, and any C0 control character or DEL
	 * except tab, line feed and carriage return; (?s) lets the match cross line breaks.
	 */
	private static void word(String value, int maximum, int bytes) {
		if (value.trim().isEmpty() || value.codePointCount(0, value.length()) >
			maximum || value.getBytes(StandardCharsets.UTF_8).length > bytes ||
			value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*"))
			throw new IllegalArgumentException("Original text bounds required");
	}
	/**
	 * An empty string passes only when optional; otherwise the value must be "learn_upload_"
	 * followed by exactly 32 lowercase hex characters.
	 */
	static String receipt(String value, boolean optional) {
		if (optional && value.isEmpty()) return value;
		if (!value.matches("learn_upload_[a-f0-9]{32}"))
			throw new IllegalArgumentException("Owned upload receipt required");
		return value;
	}
	/**
	 * Returns a new ordered map with the sorted fields first and request_id last; changing it
	 * leaves the intent untouched.
	 */
	public Map<String, String> request() {
		Map<String, String> wire = new LinkedHashMap<>(fields);
		wire.put("request_id", key);
		return wire;
	}
	/**
	 * A missing name throws from JSONObject.get, and numbers or booleans are rejected rather than
	 * converted to strings.
	 */
	static String s(JSONObject value, String name) throws JSONException {
		Object item = value.get(name);
		if (!(item instanceof String)) throw new JSONException("Original string required");
		return (String) item;
	}
	public static final class Uploaded {
		public final String ownerUid;
		private final String originalKey;
		private final String originalCourse;
		/**
		 * The raw reply text is kept so archive can return it as received.
		 */
		private final String wire;
		public final boolean cancelled;
		public final String purpose;
		public final String receiptId;
		public final String url;
		public final String sha;
		public final String size;
		public final String mime;
		public Uploaded(JSONObject value, LearningMediaIntent intent)
			throws Exception {
			ownerUid = intent.uid;
			originalKey = intent.key;
			originalCourse = intent.courseId;
			wire = value.toString();
			if (!intent.kind.equals("upload") || !"miretia-native-learning-upload-v1".
				equals(s(value, "schema")) || !intent.uid.equals(
				s(value, "owner_uid")) || !intent.key.equals(
				s(value, "request_id")) || !intent.fields.get("purpose")
				.equals(s(value, "purpose")) ||
				!intent.fields.get("raw_sha256").equals(s(value, "raw_sha256")) ||
				!intent.fields.get("raw_size").equals(s(value, "raw_size")))
				throw new JSONException("Upload receipt identity mismatch");
			// Each flag must be exactly Boolean.FALSE; a missing key throws from get.
			for (String name : Arrays.asList("asset_operations_performed",
				"course_changed", "access_created"))
				if (!Boolean.FALSE.equals(value.get(name)))
					throw new JSONException("Unexpected upload side effect");
			// Exactly one of cancelled and file_published must be true.
			if (!(value.get("cancelled") instanceof Boolean) ||
				!(value.get("file_published") instanceof Boolean) ||
				value.getBoolean("cancelled") == value.getBoolean("file_published"))
				throw new JSONException("Upload outcome missing");
			cancelled = value.getBoolean("cancelled");
			purpose = intent.fields.get("purpose");
			if (cancelled) {
				// A cancelled upload gets empty strings and returns before the receipt and type
				// checks.
				receiptId = url = sha = size = mime = "";
				return;
			}
			receiptId = receipt(s(value, "receipt_id"), false);
			url = s(value, "url");
			sha = s(value, "sha256");
			size = s(value, "size");
			mime = s(value, "mime");
			if (!sha.matches("[a-f0-9]{64}") || !size.matches("[1-9][0-9]{0,8}") ||
				Long.parseLong(size) > 400L * 1024L * 1024L)
				throw new JSONException("Real uploaded fingerprint missing");
			// The policy chosen from the url must have the extension that matches the declared
			// purpose.
			LearningMediaPolicy policy = LearningMediaPolicy.select(url);
			String expectedMime = purpose.equals("image") ? "image/jpeg" :
				purpose.equals("video") ? "video/mp4" : "audio/mpeg";
			String expectedExt = purpose.equals("image") ? "jpg" :
				purpose.equals("video") ? "mp4" : "mp3";
			// Images have a further limit of 500 KiB (512,000 bytes).
			if (!mime.equals(expectedMime) || !policy.extension.equals(expectedExt) ||
				(purpose.equals("image") && Long.parseLong(size) > 500L * 1024L))
				throw new JSONException("Uploaded type mismatch");
		}
		/**
		 * Wraps the stored reply with the request key and course; a cancelled upload cannot be
		 * archived.
		 */
		public JSONObject archive() throws Exception {
			if (cancelled) throw new IllegalStateException("Cancelled upload has no file");
			return new JSONObject().put("request_id", originalKey).put(
				"course_id", originalCourse).put("result", new JSONObject(wire));
		}
		/**
		 * The intent is rebuilt from the result's own purpose and fingerprint plus the archived
		 * request_id and course_id, so the caller's uid must match owner_uid and archived data
		 * that fails any check throws.
		 */
		public static Uploaded restore(String uid, JSONObject value) throws Exception {
			JSONObject result = value.getJSONObject("result");
			Map<String, String> values = new LinkedHashMap<>();
			for (String name : Arrays.asList("purpose", "raw_sha256", "raw_size"))
				values.put(name, s(result, name));
			return new Uploaded(result, new LearningMediaIntent(uid,
				s(value, "request_id"), "upload",
				s(value, "course_id"), values));
		}
	}
	public static final class MediaAck {
		public final boolean cancelled;
		public final String revision;
		public final String mediaId;
		public MediaAck(JSONObject value, LearningMediaIntent intent)
			throws Exception {
			// Upload intents are refused, so only cover and media intents reach the remaining
			// checks.
			if (intent.kind.equals("upload") ||
				!"miretia-native-learning-media-command-v1".equals(s(value, "schema")) ||
				!intent.uid.equals(s(value, "owner_uid")) ||
				!intent.key.equals(s(value, "request_id")) ||
				!intent.kind.equals(s(value, "operation")) ||
				!intent.courseId.equals(s(value, "course_id")))
				throw new JSONException("Media result mismatch");
			for (String name : Arrays.asList("asset_operations_performed",
				"payment_rules_changed", "access_created"))
				if (!Boolean.FALSE.equals(value.get(name)))
					throw new JSONException("Forbidden media side effect");
			if (!(value.get("cancelled") instanceof Boolean) || !(value.get(
				"write_performed") instanceof Boolean) ||
				value.getBoolean("cancelled") == value.getBoolean("write_performed"))
				throw new JSONException("Media outcome missing");
			cancelled = value.getBoolean("cancelled");
			// A non-cancelled result must carry a 64-character lowercase hex revision.
			revision = cancelled ? "" : s(value, "revision");
			if (!cancelled && !revision.matches("[a-f0-9]{64}"))
				throw new JSONException("Media revision missing");
			// A media id is read only for a non-cancelled media-kind result; cover results and
			// cancellations get "".
			mediaId = cancelled || !intent.kind.equals("media") ? "" :
				Learning.id(s(value, "media_id"), false);
		}
	}
}
