/*
 * Implements GroupTransport over a legacy account API, which posts an operation name with string
 * fields, and keeps invitation state in a GroupJournal. Network calls and intent operations must
 * run on the main thread. Intent operations also require the intent's uid and epoch to match the
 * current session. invite records the intent as dispatching before posting, so a lost response
 * still leaves a record that pending, query and resolve can finish later.
 */
package com.miretia.nativev3.community;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyGroupTransport implements GroupTransport {
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final GroupJournal journal;
    private final boolean verified;
    private final BooleanSupplier routeAvailable;
    /**
     * Random for each instance, so epochs produced by another transport instance never match this
     * one.
     */
    private final String nonce = UUID.randomUUID().toString();

    public LegacyGroupTransport(Context context, SessionManager sessions,
                                LegacyApiClient api, boolean verified) {
        // With this constructor writes stay disabled, because the supplied route check always
        // returns false.
        this(context, sessions, api, verified, () -> false);
    }

    public LegacyGroupTransport(Context context, SessionManager sessions, LegacyApiClient api,
                                boolean verified, BooleanSupplier routeAvailable) {
        this.sessions = sessions; this.api = api; this.verified = verified;
        this.routeAvailable = Objects.requireNonNull(routeAvailable);
        journal = new GroupJournal(context);
    }

    @Override public String uid() {
        SessionManager.Capture capture = sessions.capture();
        return capture == null ? null : capture.stamp.uid;
    }
    @Override public String epoch() {
        SessionManager.Capture capture = sessions.capture();
        // Combines the instance nonce with the session generation. A new login generation or
        // another instance yields a different epoch, and bound then rejects older intents.
        return capture == null ? null : nonce + ":" + capture.stamp.generation;
    }
    @Override public boolean writesAvailable() {
        try {
            // A route supplier that throws counts as unavailable.
            return verified && routeAvailable.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main owner thread required");
        }
    }
    private void bound(GroupIntent intent) {
        main();
        // Intents built for another user, session generation or instance are rejected before any
        // journal or network step.
        if (!intent.uid.equals(uid()) || !intent.epoch.equals(epoch())) {
            throw new IllegalStateException("会话已变化，请重新打开本人群聊");
        }
    }

    @Override public GroupIntent pending() throws Exception {
        // Resumes the stored invitation for the signed-in user, stamped with the current epoch.
        main(); return uid() == null ? null : journal.pending(uid(), epoch());
    }
    @Override public void capabilities(String groupId, Completion completion) {
        call("group_invite_capabilities", fields("group_id", GroupIntent.id(groupId)), completion);
    }
    @Override public void friends(String groupId, String cursor, Completion completion) {
        Map<String, String> fields = fields("group_id", GroupIntent.id(groupId));
        fields.put("cursor", cursor); call("group_invite_friends", fields, completion);
    }
    @Override public void approvals(String groupId, String cursor, Completion completion) {
        Map<String, String> fields = fields("group_id", GroupIntent.id(groupId));
        fields.put("cursor", cursor); call("group_invite_pending", fields, completion);
    }
    @Override public void review(String groupId, String approvalId, String decision, Completion completion) {
        // review changes state, so it is refused through the completion when writes are
        // unavailable.
        if (!writesAvailable()) { completion.done(null, "邀请审批暂不可用"); return; }
        Map<String, String> fields = fields("group_id", GroupIntent.id(groupId));
        fields.put("approval_id", GroupIntent.id(approvalId));
        fields.put("decision", decision);
        call("group_invite_review", fields, completion);
    }
    @Override public void invite(GroupIntent intent, Completion completion) throws Exception {
        bound(intent); if (!writesAvailable()) throw new IllegalStateException("邀请链路尚未完成验收");
        Map<String, String> fields = fields("group_id", intent.group);
        fields.put("request_id", intent.key);
        fields.put("member_ids", new JSONArray(intent.members).toString());
        // claim and dispatch must both succeed before the post. A reused request key, or an
        // earlier invitation that is still open, throws here and nothing is sent.
        journal.claim(intent); journal.dispatch(intent);
        call("group_invite_submit", fields, completion);
    }
    @Override public void query(GroupIntent intent, Completion completion) {
        bound(intent); call("group_invite_receipt", fields("request_id", intent.key), completion);
    }
    @Override public void resolve(GroupIntent intent, JSONObject data) throws Exception {
        bound(intent); journal.resolve(intent, data);
    }
    @Override public boolean neverDispatched(GroupIntent intent) throws Exception {
        bound(intent); return journal.neverDispatched(intent);
    }
    @Override public void abandonUnsent(GroupIntent intent) throws Exception {
        bound(intent); journal.abandonUnsent(intent);
    }

    private static Map<String, String> fields(String key, String value) {
        Map<String, String> fields = new LinkedHashMap<>(); fields.put(key, value); return fields;
    }
    private void call(String operation, Map<String, String> fields, Completion completion) {
        main(); SessionManager.Capture capture = sessions.capture();
        // Without a session, the completion gets an error and no request is made.
        if (capture == null) { completion.done(null, "请重新登录"); return; }
        try {
            api.post("api_account_v3.php", operation, fields, response -> {
                // Drop responses that arrive after the session has changed.
                if (!sessions.current(capture)) return;
                // Data is passed only on SUCCESS, and the message is never null, so callers can
                // show it directly.
                completion.done(response.status == LegacyApiClient.Status.SUCCESS ? response.data : null,
                        response.message == null ? "" : response.message);
            });
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Argument and state errors thrown while starting the post are reported through the
            // completion instead of propagating to the caller.
            completion.done(null, "群聊服务尚未接通，请保留原邀请编号");
        }
    }
}
