package com.miretia.nativev3;

/** im_history (and own_im_states) replies in the shapes the message reads check. */
public final class HistoryPages {
	private HistoryPages() { }

	/** A successful reply holding rows (made by row), oldest first, with nothing more to page. */
	public static String page(String self, String peer, String... rows) {
		String pair = Long.parseLong(self) < Long.parseLong(peer) ? self + "_" + peer : peer + "_" + self;
		return page("private", peer, "p_" + pair, "p_" + peer, "0,\"retention_at\":null", rows);
	}

	/** The same for a group's chat, its rows made by groupRow. */
	public static String groupPage(String group, String... rows) {
		return page("group", group, "g_" + group, "g_" + group, "15,\"retention_at\":\"2000-01-01 00:00:00\"", rows);
	}

	private static String page(String type, String target, String conversation, String conv, String retention, String... rows) {
		String first = rows.length == 0 ? "null" : "\"" + id(rows[0]) + "\"", last = rows.length == 0 ? "null" : "\"" + id(rows[rows.length - 1]) + "\"";
		return "{\"success\":true,\"data\":{\"read_only\":true,\"recalled_excluded\":true,\"client_tombstones_take_precedence\":true,"
				+ "\"read_mark_changed\":false,\"message_or_membership_written\":false,\"order\":\"chronological\","
				+ "\"scope\":{\"conv_type\":\"" + type + "\",\"target_id\":\"" + target + "\",\"conversation_id\":\"" + conversation + "\",\"conv_id\":\"" + conv + "\"},"
				+ "\"scope_revision\":\"" + "ab".repeat(32) + "\",\"session_delete\":null,\"retention_days\":" + retention + ","
				+ "\"messages\":[" + String.join(",", rows) + "],\"has_more\":false,\"oldest_id\":" + first + ",\"newest_id\":" + last
				+ ",\"next_before\":null,\"next_since\":null}}";
	}

	/** One text message of group g_{group} sent by from just now (groups show recent messages only). */
	public static String groupRow(String id, String from, String self, String group, String text) {
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date());
		return "{\"id\":\"" + id + "\",\"conv_id\":\"g_" + group + "\",\"sender_id\":\"" + from + "\",\"receiver_id\":\"0\",\"msg_type\":\"text\","
				+ "\"content\":\"" + text + "\",\"thumb\":null,\"duration\":0,\"size\":\"0\",\"status_raw\":\"normal\",\"created_at\":\"" + now + "\","
				+ "\"is_mine\":" + from.equals(self) + ",\"public_author\":null}";
	}

	/** One text message of the private chat with peer p_{to or from}, as the server lists it. */
	public static String row(String id, String from, String to, String conv, String text) {
		return "{\"id\":\"" + id + "\",\"conv_id\":\"p_" + conv + "\",\"sender_id\":\"" + from + "\",\"receiver_id\":\"" + to
				+ "\",\"msg_type\":\"text\",\"content\":\"" + text + "\",\"thumb\":null,\"duration\":0,\"size\":\"0\",\"status_raw\":\"normal\","
				+ "\"created_at\":\"2026-01-02 10:00:00\",\"is_mine\":" + !from.equals(conv) + ",\"public_author\":null}";
	}

	/** An own_im_states reply for one message of the private chat with peer: visible as type of size with content hash sha, or not visible when sha is null. */
	public static String states(String self, String peer, String id, String from, String to, String type, String size, String sha) {
		String pair = Long.parseLong(self) < Long.parseLong(peer) ? self + "_" + peer : peer + "_" + self;
		String record = sha == null ? "null" : "{\"id\":\"" + id + "\",\"sender_id\":\"" + from + "\",\"receiver_id\":\"" + to + "\",\"status_raw\":\"normal\","
				+ "\"msg_type\":\"" + type + "\",\"duration\":0,\"size\":\"" + size + "\",\"created_at\":\"2026-01-02 10:00:00\",\"content_sha256\":\"" + sha + "\",\"thumb_sha256\":null}";
		return "{\"success\":true,\"data\":{\"read_only\":true,\"scope\":{\"conv_type\":\"private\",\"target_id\":\"" + peer + "\",\"conversation_id\":\"p_" + pair
				+ "\",\"conv_id\":\"p_" + peer + "\"},\"scope_revision\":\"" + "ab".repeat(32) + "\",\"session_delete\":null,\"states\":[{\"id\":\"" + id
				+ "\",\"visibility\":\"" + (sha == null ? "not_visible" : "visible") + "\",\"record\":" + record + "}],\"requested_count\":1,\"retention_days\":0,"
				+ "\"retention_at\":null,\"absence_proves_recalled\":false,\"absence_proves_unsent\":false,"
				+ "\"hash_semantics\":\"original_stored_utf8_bytes_before_media_url_normalization\",\"cached_body_display_requires_verified_state\":true,"
				+ "\"read_mark_changed\":false,\"message_or_membership_written\":false,\"body_attachment_profile_or_stable_key_projected\":false}}";
	}

	/** One image message of the private chat with peer p_{conv}, its url's hash standing as its stored content hash. */
	public static String imageRow(String id, String from, String to, String conv, String url, int size) {
		String sha = sha(url);
		return "{\"id\":\"" + id + "\",\"conv_id\":\"p_" + conv + "\",\"sender_id\":\"" + from + "\",\"receiver_id\":\"" + to
				+ "\",\"msg_type\":\"image\",\"content\":\"" + url + "\",\"thumb\":null,\"duration\":0,\"size\":\"" + size + "\",\"status_raw\":\"normal\","
				+ "\"created_at\":\"2026-01-02 10:00:00\",\"is_mine\":" + !from.equals(conv) + ",\"public_author\":null,\"image_proof\":{\"schema\":\"original-image-v1\","
				+ "\"raw_msg_type\":\"image\",\"content_sha256\":\"" + sha + "\",\"resolved_url_sha256\":\"" + sha + "\"}}";
	}

	public static String sha(String text) { return okio.ByteString.encodeUtf8(text).sha256().hex(); }

	private static String id(String row) { return row.substring(7, row.indexOf('"', 7)); }
}
