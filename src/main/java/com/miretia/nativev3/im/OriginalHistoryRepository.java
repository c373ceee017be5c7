/*
 * Loads one page of IM history for a private or group conversation, tied to the session captured
 * at construction. history checks the conversation type and cursors and answers bad input without
 * a request. request posts to the social endpoint and, on a network or malformed-response failure,
 * retries once on the account endpoint. A successful body is checked by OwnMessageHistory.Page,
 * and server error codes become result states.
 */
package com.miretia.nativev3.im;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public final class OriginalHistoryRepository {

    public enum State { PAGE, SCOPE_CHANGED, CURSOR_INVALID, DENIED, UNAVAILABLE, MALFORMED }

    /**
     * page is non-null only for PAGE; message is user-facing text.
     */
    public static final class Result {
        public final State state; public final OwnMessageHistory.Page page; public final String message;
        private Result(State state, OwnMessageHistory.Page page, String message){this.state=state;this.page=page;this.message=message;}
        @Override public String toString(){return "OriginalHistory[" + state + "]";}
    }

    public interface Completion { void complete(Result result); }

    /**
     * owner is captured once, so after a session change every call answers SCOPE_CHANGED.
     */
    private final LegacyApiClient api; private final SessionManager sessions; private final SessionManager.Capture owner;

    public OriginalHistoryRepository(LegacyApiClient api, SessionManager sessions) {
        this.api = api; this.sessions = sessions; this.owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
    }

    public void history(String convType, String targetId, String beforeId, String sinceId, Completion completion) {
        if (completion == null) return;
        if (!sessions.current(owner)) { completion.complete(new Result(State.SCOPE_CHANGED, null, "登录已变化，请重新进入会话。")); return; }
        // Only "private" and "group" are allowed, and a private conversation with the owner's own
        // uid is refused.
        if (!Arrays.asList("private", "group").contains(convType) || ("private".equals(convType) && owner.stamp.uid.equals(targetId))) {
            completion.complete(new Result(State.DENIED, null, "会话范围无效，请从消息列表重新进入。")); return;
        }
        // OwnGroups.id validates targetId for both conversation types; a JSONException means an
        // unusable id.
        try { OwnGroups.id(targetId); } catch (JSONException invalidConversation) {
            completion.complete(new Result(State.SCOPE_CHANGED, null, "会话标识无效，请重新进入。")); return;
        }
        try {
            // At most one cursor may be given, and each must pass MessageId.positive; with
            // neither, no cursor field is sent.
            if (beforeId != null && sinceId != null) throw new IllegalArgumentException("Conflicting cursors");
            if (beforeId != null) MessageId.positive(beforeId);
            if (sinceId != null) MessageId.positive(sinceId);
        } catch (IllegalArgumentException invalidCursor) {
            completion.complete(new Result(State.CURSOR_INVALID, null, "消息游标已失效，请重新核对会话。")); return;
        }
        // The two proof flags are always sent as "1".
        Map<String,String> values = new LinkedHashMap<>(); values.put("conv_type", convType); values.put("target_id", targetId); values.put("native_voice_proof", "1"); values.put("native_video_proof", "1");
        if (beforeId != null) values.put("before_id", beforeId);
        if (sinceId != null) values.put("since_id", sinceId);
        request(convType, targetId, beforeId, sinceId, values, false, completion);
    }

    private void request(String convType, String targetId, String beforeId, String sinceId, Map<String,String> values, boolean account, Completion completion) {
        try { api.post(account ? "api_account_v3.php" : "api_social_v3.php", account ? "own_im_history" : "im_history", values, result -> {
            // Only the first, non-account request falls back. For example, NETWORK_ERROR on
            // im_history retries as own_im_history with the same values, and if that fails too the
            // result is UNAVAILABLE.
            if (!account && sessions.current(owner) && (result.status == LegacyApiClient.Status.NETWORK_ERROR || result.status == LegacyApiClient.Status.MALFORMED_RESPONSE)) { request(convType,targetId,beforeId,sinceId,values,true,completion); return; }
            // After a session change the completion is never called.
            if (!sessions.current(owner)) return;
            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                OwnMessageHistory.Page validated;
                // Any exception from checking the page against the uid, conversation and cursors
                // becomes MALFORMED, and nothing is merged.
                try { validated = new OwnMessageHistory.Page(result.data, owner.stamp.uid, convType, targetId, beforeId, sinceId); }
                catch (Exception decodingFailure) { completion.complete(new Result(State.MALFORMED, null, "原消息会话、分页或内容校验未通过，本页没有合并。")); return; }
                completion.complete(new Result(State.PAGE, validated, ""));
                return;
            }
            // Unknown error codes fall through to UNAVAILABLE.
            State state = "HISTORY_SCOPE_CHANGED".equals(result.errorCode) ? State.SCOPE_CHANGED : "HISTORY_CURSOR_INVALID".equals(result.errorCode) ? State.CURSOR_INVALID : "GROUP_FORBIDDEN".equals(result.errorCode) ? State.DENIED : State.UNAVAILABLE;
            completion.complete(new Result(state, null, result.message));
        });
        } catch (IllegalStateException | IllegalArgumentException transportScopeFailure) {
            // Synchronous throws from post are reported as UNAVAILABLE, or as SCOPE_CHANGED if the
            // session already changed.
            completion.complete(new Result(sessions.current(owner)?State.UNAVAILABLE:State.SCOPE_CHANGED,null,"消息服务暂不可用，请重新核对会话。"));
        }
    }
}
