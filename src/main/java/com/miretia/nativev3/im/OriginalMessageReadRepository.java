/*
 * Runs two read-only server checks against the signed-in user's original IM records and turns each
 * reply into one State for a callback. receipt looks up the user's own message by client message
 * id and, when found, checks its sender, type and a SHA-256 digest of the canonical body.
 * originalState checks the status and ownership of one known message id. Both validate arguments
 * by throwing before any request, drop replies that arrive after the captured account changed, and
 * turn every parse or check failure into MISMATCH.
 */
package com.miretia.nativev3.im;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Scoped read-only inspection of the preserved original IM substrate; never writes read state. */
public final class OriginalMessageReadRepository {
    public interface Completion { void complete(Result result); }
    /**
     * The RECEIPT states come only from receipt and the ORIGINAL states only from originalState;
     * ABSENT_UNKNOWN means no row was found in the visible range, which the reply itself flags as
     * not proving the message was unsent.
     */
    public enum State { RECEIPT_NORMAL_VERIFIED, RECEIPT_RECALLED_VERIFIED, ORIGINAL_NORMAL,
                        ORIGINAL_RECALLED, ABSENT_UNKNOWN, UNAVAILABLE, MISMATCH }
    public static final class Result {
        public final State state; public final String messageId; public final String createdAt; public final String error;
        private Result(State s, String id, String e) { this(s, id, e, ""); }
        /**
         * Only the normal verified receipt fills createdAt; every other result gets an empty
         * string through the three-argument constructor.
         */
        private Result(State s, String id, String e, String created) { state = s; messageId = id; createdAt = created; error = e; }
        @Override public String toString() { return "OriginalMessageRead[" + state + "]"; }
    }

    private final LegacyApiClient api; private final SessionManager sessions;
    /**
     * Session snapshot taken once at construction; every request and reply is checked against it,
     * and its uid is the one compared with sender ids.
     */
    private final SessionManager.Capture owner;

    public OriginalMessageReadRepository(LegacyApiClient api, SessionManager sessions) {
        this.api = api; this.sessions = sessions; owner = sessions.capture();
        // Construction fails when there is no signed-in session, so later checks always have an
        // owner uid to compare.
        if (owner == null) throw new IllegalStateException("Not authenticated");
    }

    public void receipt(String convType, long targetId, String clientMessageId,
                        String messageType, String body, String expectedMessageId,
                        Completion completion) {
        // Throws before any network call if the account changed or the conversation is not
        // allowed.
        guard(convType, targetId);
        // Client ids must be 8 to 80 letters, digits, colons, underscores or hyphens;
        // expectedMessageId is optional but, when given, must be a canonical id.
        if (clientMessageId == null || !clientMessageId.matches("[A-Za-z0-9:_-]{8,80}")
                || messageType == null || body == null || (expectedMessageId != null && !validId(expectedMessageId)))
            throw new IllegalArgumentException("Original receipt scope invalid");
        Map<String, String> fields = fields(convType, targetId);
        fields.put("client_msg_id", clientMessageId);
        api.post("api_account_v3.php", "own_im_receipt", fields, response -> {
            // A reply landing after an account switch is dropped without calling completion at
            // all.
            if (!sessions.current(owner)) return;
            if (response.status != LegacyApiClient.Status.SUCCESS || response.data == null) {
                completion.complete(new Result(State.UNAVAILABLE, "", response.message));
                return;
            }
            try {
                JSONObject root = response.data;
                scope(root, convType, targetId);
                // The instanceof test keeps a string such as "true" from being coerced by
                // getBoolean below; both flags must be literally false, so a reply claiming that
                // absence proves non-delivery or that a resend happened is a mismatch.
                if (!(root.opt("found") instanceof Boolean) || !Boolean.FALSE.equals(root.opt("absence_proves_unsent"))
                        || !Boolean.FALSE.equals(root.opt("resend_performed")))
                    throw new JSONException("Receipt semantics");
                if (!root.getBoolean("found")) {
                    // A not-found reply must not carry a message row; any non-null value there
                    // fails.
                    if (!root.isNull("message")) throw new JSONException("Absent original row mismatch");
                    completion.complete(new Result(State.ABSENT_UNKNOWN, "", "未查到当前可见范围的原回执，发送结果仍待核对。"));
                    return;
                }
                JSONObject message = root.getJSONObject("message");
                // Any missing or extra key, such as an added content field, fails the whole
                // receipt; the keys are compared as sets, so their order does not matter.
                exactKeys(message, "id", "sender_id", "client_msg_id", "status_raw", "msg_type",
                        "content_sha256", "created_at");
                String messageId = identifier(message, "id");
                // The row must be sent by the captured user and echo the same client id; when the
                // caller already knows the final id, the row must carry that id.
                if (!owner.stamp.uid.equals(identifier(message, "sender_id"))
                        || !clientMessageId.equals(message.opt("client_msg_id"))
                        || (expectedMessageId != null && !expectedMessageId.equals(messageId)))
                    throw new JSONException("Original receipt identity mismatch");
                String status = message.optString("status_raw");
                // Recalled rows are accepted only as system type with a null digest; the body and
                // messageType passed in are not compared.
                if (status.equals("recalled")) {
                    // Do not copy the recalled row's system text; its content digest is intentionally null.
                    if (!message.isNull("content_sha256") || !"system".equals(message.optString("msg_type")))
                        throw new JSONException("Recalled original content should not be projected");
                    completion.complete(new Result(State.RECEIPT_RECALLED_VERIFIED, messageId, ""));
                    return;
                }
                // For a normal row, the stored type must equal messageType, and the digest must
                // equal the lowercase hex SHA-256 of the canonical body encoded as UTF-8.
                if (!status.equals("normal") || !messageType.equals(message.opt("msg_type"))
                        || !sha256(OriginalMessageContent.canonical(body)).equals(message.opt("content_sha256")))
                    throw new JSONException("Original content/state mismatch");
                completion.complete(new Result(State.RECEIPT_NORMAL_VERIFIED, messageId, "",
                        message.optString("created_at")));
            } catch (Exception e) {
                // Missing keys, wrong value types and digest setup failures all land here, always
                // with an empty message id.
                completion.complete(new Result(State.MISMATCH, "", "原消息身份、会话或内容未完整匹配，结果仍待核对。"));
            }
        });
    }

    /**
     * The reply must return the same id and the expected sender, and its status then decides
     * between ORIGINAL_NORMAL and ORIGINAL_RECALLED.
     */
    public void originalState(String convType, long targetId, String messageId,
                              String expectedSenderId, String messageType,
                              Completion completion) {
        guard(convType, targetId);
        if (!validId(messageId) || !validId(expectedSenderId) || messageType == null)
            throw new IllegalArgumentException("Original message selection invalid");
        Map<String, String> fields = fields(convType, targetId);
        fields.put("msg_id", messageId);
        api.post("api_account_v3.php", "own_im_state", fields, response -> {
            if (!sessions.current(owner)) return;
            if (response.status != LegacyApiClient.Status.SUCCESS || response.data == null) {
                completion.complete(new Result(State.UNAVAILABLE, "", response.message));
                return;
            }
            try {
                JSONObject root = response.data;
                scope(root, convType, targetId);
                // recall_performed must be literally false, so a missing flag also fails.
                if (!Boolean.FALSE.equals(root.opt("recall_performed")))
                    throw new JSONException("Original state write flag");
                JSONObject message = root.getJSONObject("message");
                exactKeys(message, "id", "sender_id", "status_raw", "msg_type", "created_at", "is_mine");
                String id = identifier(message, "id");
                String senderId = identifier(message, "sender_id");
                // is_mine must be a real boolean and must agree with the sender check: with own
                // uid "42", sender "42" requires true and any other sender requires false.
                if (!messageId.equals(id) || !expectedSenderId.equals(senderId)
                        || !(message.opt("is_mine") instanceof Boolean)
                        || message.getBoolean("is_mine") != owner.stamp.uid.equals(senderId))
                    throw new JSONException("Selected original state mismatch");
                String status = message.optString("status_raw");
                // Only normal or recalled is accepted; a normal row must have the requested type
                // and a recalled row must be system type.
                if ((!status.equals("normal") && !status.equals("recalled"))
                        || (status.equals("normal") && !messageType.equals(message.opt("msg_type")))
                        || (status.equals("recalled") && !"system".equals(message.opt("msg_type"))))
                    throw new JSONException("Unverified raw status");
                completion.complete(new Result(status.equals("recalled") ? State.ORIGINAL_RECALLED
                        : State.ORIGINAL_NORMAL, id, ""));
            } catch (Exception e) {
                completion.complete(new Result(State.MISMATCH, "", "原消息编号或归属未匹配，当前状态仍待核对。"));
            }
        });
    }

    private void guard(String type, long id) {
        if (!sessions.current(owner)) throw new IllegalStateException("Account changed");
        // Allows only private or group conversations with ids from 1 to Integer.MAX_VALUE, and
        // refuses a private conversation whose target is the user's own uid.
        if (!Arrays.asList("private", "group").contains(type) || id <= 0 || id > Integer.MAX_VALUE
                || (type.equals("private") && owner.stamp.uid.equals(Long.toString(id))))
            throw new IllegalArgumentException("Conversation denied");
    }
    private static Map<String, String> fields(String type, long id) {
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("conv_type", type);
        fields.put("target_id", Long.toString(id)); return fields;
    }
    private static void scope(JSONObject root, String type, long id) throws JSONException {
        // The reply must echo the request: for group 42, conv_type "group", target_id the string
        // "42" and conv_id "g_42", with "p_" for private. read_only must be true and
        // read_mark_updated false, and provider and visibility must equal the fixed strings.
        if (!Boolean.TRUE.equals(root.opt("read_only")) || !Boolean.FALSE.equals(root.opt("read_mark_updated"))
                || !"miretia-newim-v1".equals(root.opt("provider"))
                || !type.equals(root.opt("conv_type")) || !Long.toString(id).equals(root.opt("target_id"))
                || !(type.equals("group") ? "g_" : "p_") .concat(Long.toString(id)).equals(root.opt("conv_id"))
                || !"original_session_delete_and_group_15day_window".equals(root.opt("visibility")))
            throw new JSONException("Original scope projection mismatch");
    }
    private static String identifier(JSONObject root, String key) throws JSONException {
        Object value = root.opt(key);
        // Ids must arrive as JSON strings; a numeric 42 is rejected even though its text would
        // pass.
        if (value instanceof String && validId((String) value)) return (String) value;
        throw new JSONException("Canonical original ID absent");
    }
    private static boolean validId(String value) {
        // Accepts 1 to 20 digits with no leading zero, so "0" and "007" fail; the BigInteger
        // compare then rejects 20-digit values above the fixed bound.
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && new BigInteger(value).compareTo(new BigInteger("18446744073709551615")) <= 0;
    }
    private static void exactKeys(JSONObject root, String... keys) throws JSONException {
        Set<String> expected = new HashSet<>(Arrays.asList(keys));
        Set<String> actual = new HashSet<>();
        for (Iterator<String> it = root.keys(); it.hasNext(); ) actual.add(it.next());
        if (!actual.equals(expected)) throw new JSONException("Original projection mismatch");
    }
    private static String sha256(String value) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Masking with 0xff prints a byte of -1 as "ff" rather than a sign-extended value, and the
        // 32 digest bytes give 64 hex characters.
        for (byte b : d) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
