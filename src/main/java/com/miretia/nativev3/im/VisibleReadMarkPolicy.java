/*
 * Allows a read mark only while both message and app are visible, within 60 s of visibility
 * starting, for an id passing MessageId.legacySigned that orders after the current newest.
 */
package com.miretia.nativev3.im;

public final class VisibleReadMarkPolicy {
	private VisibleReadMarkPolicy() {
	}

	public static boolean maySend(
		String messageId,
		String currentNewestMessageId,
		boolean visible,
		boolean applicationVisible,
		long visibilityStartedAtMs,
		long nowMs
	) {
		// Start 1,000 and now 61,001 differ by 60,001 ms and fail.
		if (!visible || !applicationVisible
			|| visibilityStartedAtMs <= 0
			|| nowMs < visibilityStartedAtMs
			|| nowMs - visibilityStartedAtMs > 60_000L
			|| !MessageId.legacySigned(messageId, false)) {
			return false;
		}
		try {
			return MessageId.ORDER.compare(MessageId.positive(messageId),
				MessageId.optional(currentNewestMessageId)) > 0;
		} catch (Exception impossible) {
			return false;
		}
	}
}
