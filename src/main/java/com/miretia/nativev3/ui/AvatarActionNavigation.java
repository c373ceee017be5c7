/*
 * Opens a message sender's public profile only when the session capture is still current and the
 * message has an id, has "normal" status and belongs to the visible conversation. It returns
 * whether navigation happened.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;

import com.miretia.nativev3.domain.PublicContactActions;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONObject;

/**
 * Converts a message avatar press into public-profile navigation.
 */
public final class AvatarActionNavigation {
    private AvatarActionNavigation() { }

    public static boolean openFromVisibleMessage(MainActivity activity, SessionManager.Capture session,
            JSONObject message, String visibleConversationId, long visibleExactSeq) {
        // A stale session capture yields false, so no navigation happens after the session has
        // changed.
        if (activity == null || session == null || message == null
                || !activity.runtime().sessions.current(session)) return false;
        try {
            // The result is discarded; only the check matters, since anything it throws ends in
            // the catch.
            MessageId.positive(message.get("id"));
            if (!"normal".equals(message.optString("status"))
                    || !NewImRepository.matchesConversation(message, visibleConversationId, visibleExactSeq)) return false;
            String senderUid = PublicContactActions.canonicalUid(message.get("sender_id"));
            Bundle args = new Bundle();
            args.putString("uid", senderUid);
            activity.openDetail("avatar-actions", args);
            return true;
        } catch (Exception safeFailure) {
            return false;
        }
    }
}
