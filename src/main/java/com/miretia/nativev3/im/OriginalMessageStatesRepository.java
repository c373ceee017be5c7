/*
 * Requests the current states of up to 30 known message ids in one private or group conversation
 * and returns a parsed OwnMessageStates.Page through the callback. Arguments are checked up front
 * by throwing. A reply is ignored if the captured account is no longer current, and otherwise it
 * is parsed against the same uid, conversation and id list. A failed reply is mapped by its server
 * error code to SCOPE_CHANGED, DENIED or UNAVAILABLE.
 */
package com.miretia.nativev3.im;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Account/type/conversation-scoped canonical state reads over original final-ID arrays. */
public final class OriginalMessageStatesRepository {
    public interface Completion { void complete(Result result); }
    public enum State { PAGE, SCOPE_CHANGED, DENIED, UNAVAILABLE, MALFORMED }

    public static final class Result {
        public final State state;
        public final OwnMessageStates.Page page;
        public final String message;
        private Result(State state, OwnMessageStates.Page page, String message) {
            this.state = state; this.page = page; this.message = message;
        }
        @Override public String toString() { return "OriginalMessageStates[" + state + "]"; }
    }

    private final LegacyApiClient api;
    private final SessionManager sessions;
    private final SessionManager.Capture owner;

    public OriginalMessageStatesRepository(LegacyApiClient api, SessionManager sessions) {
        this.api = api; this.sessions = sessions; owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
    }

    public void states(String convType, String targetId, List<String> rawIds,
                       Completion completion) {
        if (!sessions.current(owner)) throw new IllegalStateException("Account scope changed");
        List<String> ids;
        try {
            // The copy is made before validation and reused in the reply check, so later changes
            // to the caller's list affect neither the request nor the page.
            ids = Collections.unmodifiableList(new ArrayList<>(rawIds));
            OwnGroups.id(targetId);
            // Rejects other conversation types, a private chat with oneself, an empty list, more
            // than 30 ids and duplicates: ["5","5"] gives a set of size 1 and fails.
            if (!Arrays.asList("private", "group").contains(convType)
                    || (convType.equals("private") && owner.stamp.uid.equals(targetId))
                    || ids.isEmpty() || ids.size() > 30 || new HashSet<>(ids).size() != ids.size())
                throw new IllegalArgumentException("Known-ID scope invalid");
            for (String id : ids) MessageId.positive(id);
        } catch (JSONException exception) {
            // JSONException from the target or id checks is rethrown here, so callers see
            // IllegalArgumentException for all bad input.
            throw new IllegalArgumentException("Original state target invalid");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("conv_type", convType);
        fields.put("target_id", targetId);
        // The ids are sent as one JSON array string, in the caller's order.
        fields.put("message_ids", new JSONArray(ids).toString());
        api.post("api_account_v3.php", "own_im_states", fields, response -> {
            if (!sessions.current(owner)) return;
            if (response.status == LegacyApiClient.Status.SUCCESS && response.data != null) {
                OwnMessageStates.Page page;
                try {
                    page = new OwnMessageStates.Page(response.data,
                            owner.stamp.uid, convType, targetId, ids);
                } catch (Exception exception) {
                    completion.complete(new Result(State.MALFORMED, null, "原消息状态核对未通过，本次没有合并。"));
                    return;
                }
                completion.complete(new Result(State.PAGE, page, ""));
                return;
            }
            // Error codes are compared as exact strings; any other code, or none, gives
            // UNAVAILABLE with the server message.
            State state = "HISTORY_SCOPE_CHANGED".equals(response.errorCode) ? State.SCOPE_CHANGED
                    : "GROUP_FORBIDDEN".equals(response.errorCode) ? State.DENIED : State.UNAVAILABLE;
            completion.complete(new Result(state, null, response.message));
        });
    }
}
