/*
 * Resolves the "avatar-actions" route to a contact page for one UID. load makes the uid argument
 * canonical, fetches that user's public profile and hands it to PublicContactActions.verified
 * together with the signed-in account's uid and generation. render then lists only the actions
 * that object allows. Each action reads the session again when pressed and asks for an intent
 * bound to that account before it opens a chat or the public profile.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.PublicContactActions;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ImPublicProfileFragment;

import org.json.JSONObject;

/** The actions offered after pressing a sender's avatar in a conversation. */
public final class AvatarActionPages {
    private AvatarActionPages() {}

    public static Fragment create(String route, Bundle args) {
        if (!"avatar-actions".equals(route)) return null;
        Fragment page = new Actions();
        // The page receives a copy of the arguments, or an empty bundle when none are given.
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }

    public static final class Actions extends DetailScreen {
        @Override protected String title() { return "联系人"; }

        @Override protected void load() {
            clear();
            String uid;
            // An invalid uid argument shows a message and sends no request.
            try { uid = PublicContactActions.canonicalUid(scope().getString("uid", "")); }
            catch (IllegalArgumentException invalid) { state.setText("请返回会话重新选择联系人"); return; }
            // The account is captured at load, so the verified actions are tied to the session
            // that fetched the profile.
            SessionManager.Capture owner = host().runtime().sessions.capture();
            read("api_app.php", "get_user_profile_by_uid", fields("target_user_id", uid), data -> {
                // The profile may be nested under "user"; it must answer for the requested UID.
                JSONObject user = data.optJSONObject("user");
                if (user == null) user = data;
                // A null display_name counts as empty and falls back to name; if both are null the
                // name is "".
                String name = user.isNull("display_name") ? "" : user.optString("display_name");
                if (name.isEmpty() && !user.isNull("name")) name = user.optString("name");
                // The raw id from the answer is passed through, so verified can compare it with
                // the requested uid.
                render(PublicContactActions.verified(owner.stamp.uid, owner.stamp.generation, uid, user.get("id"), name));
            });
        }

        private void render(PublicContactActions actions) {
            clear();
            LinearLayout card = card();
            ui.add(card, ui.text(actions.name, 18, 0xFFD6D6D6, true), -2);
            fact(card, "UID", actions.targetUid);
            LinearLayout list = card();
            action(list, actions, PublicContactActions.Kind.PROFILE, "查看个人资料");
            action(list, actions, PublicContactActions.Kind.MESSAGE, "发消息");
        }

        private void action(LinearLayout list, PublicContactActions actions, PublicContactActions.Kind kind, String label) {
            // An action that is not allowed gets no entry.
            if (!actions.allows(kind)) return;
            ui.add(list, ui.item(label, null, null, () -> {
                SessionManager.Capture current = host().runtime().sessions.capture();
                // A press is ignored unless the page is attached and resumed and someone is signed
                // in.
                if (!isAdded() || !isResumed() || current == null) return;
                PublicContactActions.Intent intent;
                // The entry is bound to the account that loaded it; a changed login refuses it.
                try { intent = actions.intent(kind, current.stamp.uid, current.stamp.generation); }
                catch (RuntimeException stale) { state.setText("登录已变化，请返回会话重新打开"); return; }
                // The target for both actions comes from the intent, not from the page arguments.
                long target = Long.parseLong(intent.targetUid);
                // MESSAGE opens a chat with the intent's conversation type and name; any other
                // kind shows the public profile.
                if (kind == PublicContactActions.Kind.MESSAGE) host().openChat(intent.conversationType, target, intent.name);
                else host().show(ImPublicProfileFragment.create(target), true);
            }), -2);
        }
    }
}
