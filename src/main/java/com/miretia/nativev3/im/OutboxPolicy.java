package com.miretia.nativev3.im;

public final class OutboxPolicy {
    private OutboxPolicy() { }

    /** Only unsent media rows that are still in a pending state may be dismissed. */
    public static boolean canDismissPending(String type, String sendStatus,
                                            String alreadySent) {
        // alreadySent must be exactly "0"; null or any other value means the row is not
        // dismissable.
        return "0".equals(alreadySent)
                && ("image".equals(type) || "video".equals(type) || "voice".equals(type) || "audio".equals(type)
                || "live".equals(type) || "public_live_card".equals(type))
                && ("waiting".equals(sendStatus) || "queued".equals(sendStatus)
                || "sending".equals(sendStatus) || "unknown".equals(sendStatus)
                || "rejected".equals(sendStatus));
    }

    /** Decides whether a send status may move from {@code current} to {@code target}. */
    public static boolean allow(String current, String target,
                                long currentMessageId, long targetMessageId) {
        // Converts both ids to decimal strings and applies the string rules below.
        return allow(current, target, Long.toString(currentMessageId), Long.toString(targetMessageId));
    }

    /** Same transition check with decimal message ids; a present id may never change. */
    public static boolean allow(String current, String target,
                                String currentMessageId, String targetMessageId) {
        String currentId = MessageId.optional(currentMessageId);
        String targetId = MessageId.optional(targetMessageId);
        boolean currentHasId = MessageId.present(currentId);
        boolean targetHasId = MessageId.present(targetId);
        // Conflicting ids throw instead of returning false, so callers see a broken row rather
        // than a refused transition.
        if (currentHasId && targetHasId && !currentId.equals(targetId)) {
            throw new IllegalStateException("Persisted message identity changed");
        }
        // Recalled is terminal: it may only be repeated, and only with an id.
        if ("recalled".equals(current)) return "recalled".equals(target) && targetHasId;
        // Any state may move to recalled once an id is known.
        if ("recalled".equals(target)) return targetHasId;
        // Confirmed may only be repeated, and only with an id.
        if ("confirmed".equals(current)) return "confirmed".equals(target) && targetHasId;
        // An accepted message never falls back to the unknown state.
        if ("accepted".equals(current) && "unknown".equals(target)) return false;
        // Accepted and confirmed require an id; for example sending to accepted without an id is
        // refused.
        if ("accepted".equals(target) || "confirmed".equals(target)) return targetHasId;
        if ("rejected".equals(target)) return "queued".equals(current) || "waiting".equals(current)
                || "sending".equals(current) || "rejected".equals(current);
        if ("unknown".equals(target)) return "queued".equals(current) || "waiting".equals(current)
                || "sending".equals(current) || "unknown".equals(current) || "rejected".equals(current);
        // Any other target, including waiting, queued and sending, is never allowed by this check.
        return false;
    }
}
