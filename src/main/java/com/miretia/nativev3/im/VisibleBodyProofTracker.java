package com.miretia.nativev3.im;

import java.util.HashMap;
import java.util.Map;

/** A hidden message is accepted again only from a history request issued after it was hidden. */
public final class VisibleBodyProofTracker {
	/**
	 * Requests and hides draw from one counter. A request numbered before a hide is therefore
	 * rejected for that message. For example, with request 3 and hide 4, request 3 fails and
	 * request 5 passes.
	 */
	private final Map<String, Long> hidden = new HashMap<>();
	private long clock;

	public synchronized boolean canAccept(String id, long requestId) {
		Long hiddenAt = hidden.get(MessageId.positive(id));
		return hiddenAt == null || requestId > hiddenAt;
	}

	public synchronized long historyRequest() {
		return ++clock;
	}

	public synchronized void unverify(String messageId) {
		hidden.put(MessageId.positive(messageId), ++clock);
	}
}
