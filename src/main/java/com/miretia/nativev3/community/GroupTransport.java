/*
 * Defines the calls the group-invite screen makes. These are reads of capabilities, friends and
 * approvals, plus an invitation lifecycle of invite, query, resolve, neverDispatched and
 * abandonUnsent over a journaled GroupIntent.
 */
package com.miretia.nativev3.community;

import org.json.JSONObject;

public interface GroupTransport {
    /**
     * Receives the response data, or null along with an error message.
     */
    interface Completion { void done(JSONObject data, String error); }

    String uid();
    String epoch();
    boolean writesAvailable();
    GroupIntent pending() throws Exception;
    void capabilities(String groupId, Completion completion);
    void friends(String groupId, String cursor, Completion completion);
    /**
     * By default, approvals and review report that they are unavailable through the completion and
     * make no call.
     */
    default void approvals(String groupId, String cursor, Completion completion) {
        completion.done(null, "邀请审批暂不可用");
    }
    default void review(String groupId, String approvalId, String decision, Completion completion) {
        completion.done(null, "邀请审批暂不可用");
    }
    void invite(GroupIntent intent, Completion completion) throws Exception;
    void query(GroupIntent intent, Completion completion);
    void resolve(GroupIntent intent, JSONObject data) throws Exception;
    boolean neverDispatched(GroupIntent intent) throws Exception;
    void abandonUnsent(GroupIntent intent) throws Exception;
}
