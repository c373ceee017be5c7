package com.miretia.nativev3.ui.details;

import android.os.Bundle;

import com.miretia.nativev3.session.SessionManager;

/** Chat attachment pages whose draft cannot be used say why and lead back to a fresh pick. */
final class AttachmentRecovery {
    private AttachmentRecovery() {}

    /** A page opened for one account's media ("_media_owner") works only while that account is signed in. */
    static boolean owner(DetailScreen page) {
        String expected = page.scope().getString("_media_owner", "");
        SessionManager.Capture current = page.host().runtime().sessions.capture();
        if (expected.isEmpty() || current != null && expected.equals(current.stamp.uid)) return true;
        list(page, "当前登录已变化，请从本人会话重新选择");
        return false;
    }

    /** Shows message with a button that reopens the picker for kind (image, video or voice) in the same conversation. */
    static void pick(DetailScreen page, String kind, String message) {
        page.clear();
        page.state.setText(message);
        SessionManager.Capture current = page.host().runtime().sessions.capture();
        if (current == null) return;
        Bundle args = new Bundle();
        for (String key : new String[] {"conv_type", "target_id", "peer_name"}) {
            if (page.scope().containsKey(key)) args.putString(key, page.scope().getString(key));
        }
        args.putString("_media_owner", current.stamp.uid);
        boolean voice = "voice".equals(kind);
        if (!voice) args.putString("_open_action", "video".equals(kind) ? "video" : "photo");
        page.ui.add(page.content, page.ui.button(voice ? "重新录制" : "重新选择", true, () -> {
            if (!page.isAdded() || !page.host().runtime().sessions.current(current)) return;
            page.getFragmentManager().popBackStack();
            page.host().openDetail(voice ? "voice-record" : "chat-attachment", args);
        }), 48);
    }

    /** Shows message with a way back to the conversation. */
    static void list(DetailScreen page, String message) {
        page.clear();
        page.state.setText(message);
        page.ui.add(page.content, page.ui.button("返回", false, () -> {
            if (page.isAdded()) page.getFragmentManager().popBackStack();
        }), 48);
    }
}
