package com.miretia.nativev3.im;

/** Pure trigger decisions for own-IM outbox delivery. */
public final class OutboxDeliveryPolicy {
    private OutboxDeliveryPolicy() { }

    public static boolean auto(String state, String alreadySent) {
        // Only an unsent row that is still waiting is started automatically.
        return "waiting".equals(state) && "0".equals(alreadySent);
    }

    /**
     * An automatic start delegates to auto. A row in queued, unknown, rejected or sending is
     * therefore only started manually. Any alreadySent other than "0", including null, blocks
     * both.
     */
    public static boolean begin(String state, String alreadySent, boolean automatic) {
        if (automatic) return auto(state, alreadySent);

        // A manual start is allowed from any pending state of a row that has not been sent.
        return "0".equals(alreadySent) && ("waiting".equals(state)
                || "queued".equals(state) || "unknown".equals(state)
                || "rejected".equals(state) || "sending".equals(state));
    }
}
