package com.miretia.nativev3;

/** im_history replies in the shape OwnMessageHistory.Page checks, for private chats. */
public final class HistoryPages {
	private HistoryPages() { }

	/** A successful reply holding rows (made by row), oldest first, with nothing more to page. */
	public static String page(String self, String peer, String... rows) {
		String first = rows.length == 0 ? "null" : "\"" + id(rows[0]) + "\"", last = rows.length == 0 ? "null" : "\"" + id(rows[rows.length - 1]) + "\"";
		String pair = Long.parseLong(self) < Long.parseLong(peer) ? self + "_" + peer : peer + "_" + self;
		return "{\"success\":true,\"data\":{\"read_only\":true,\"recalled_excluded\":true,\"client_tombstones_take_precedence\":true,"
				+ "\"read_mark_changed\":false,\"message_or_membership_written\":false,\"order\":\"chronological\","
				+ "\"scope\":{\"conv_type\":\"private\",\"target_id\":\"" + peer + "\",\"conversation_id\":\"p_" + pair + "\",\"conv_id\":\"p_" + peer + "\"},"
				+ "\"scope_revision\":\"" + "ab".repeat(32) + "\",\"session_delete\":null,\"retention_days\":0,\"retention_at\":null,"
				+ "\"messages\":[" + String.join(",", rows) + "],\"has_more\":false,\"oldest_id\":" + first + ",\"newest_id\":" + last
				+ ",\"next_before\":null,\"next_since\":null}}";
	}

	/** One text message of the private chat with peer p_{to or from}, as the server lists it. */
	public static String row(String id, String from, String to, String conv, String text) {
		return "{\"id\":\"" + id + "\",\"conv_id\":\"p_" + conv + "\",\"sender_id\":\"" + from + "\",\"receiver_id\":\"" + to
				+ "\",\"msg_type\":\"text\",\"content\":\"" + text + "\",\"thumb\":null,\"duration\":0,\"size\":\"0\",\"status_raw\":\"normal\","
				+ "\"created_at\":\"2026-01-02 10:00:00\",\"is_mine\":" + !from.equals(conv) + ",\"public_author\":null}";
	}

	private static String id(String row) { return row.substring(7, row.indexOf('"', 7)); }
}
