package com.miretia.nativev3.im;

import java.util.UUID;

/** Client message keys: "native3_", the sender uid, "_" and 32 hex digits ("_live_" before them for live reminders). */
public final class ClientMessageId {
    private ClientMessageId() {}

    public static String create(String uid) {
        if (uid == null || !uid.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Message owner invalid");
        return "native3_" + uid + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean valid(String id) {
        return id != null && id.matches("native3_[1-9][0-9]{0,18}_(live_)?[a-f0-9]{32}");
    }
}
