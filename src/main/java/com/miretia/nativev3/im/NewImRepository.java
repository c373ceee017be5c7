/*
 * Builds instant-messaging requests for one signed-in account, keeps them in that account's
 * outbox, and reconciles the outbox against server replies and history. The constructor captures
 * the session, and every public instance method re-checks that capture through guard, so a
 * repository stops working once the account scope changes. Queue methods check the conversation
 * through conversation(), build a JSON body and enqueue it. send and sendQueued turn a stored row
 * into form fields, claim an attempt, post from the main thread and record the outcome on one
 * background thread before handing the result back on the main thread. confirmFromHistory later
 * matches server history entries to rows and marks them confirmed.
 */
package com.miretia.nativev3.im;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.liveshare.PublicLiveCard;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewImRepository {

    /**
     * Static, so all repositories share one thread and their outbox transitions after a send run
     * one at a time. The daemon flag keeps a pending transition from holding the process alive.
     */
    private static final ExecutorService RECEIPTS = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "miretia-im-receipt-disk");
                thread.setDaemon(true);
                return thread;
            });

    private final LegacyApiClient api;
    private final SessionManager sessions;
    /**
     * Session snapshot taken once. Its stamp.uid is the account id that every ownership check
     * below compares against.
     */
    private final SessionManager.Capture owner;
    private final AccountOutbox outbox;

    /**
     * The session must be captured before the outbox check, because that check needs the captured
     * uid. A missing session or an outbox owned by another uid fails construction.
     */
    public NewImRepository(LegacyApiClient api, SessionManager sessions, AccountOutbox outbox) {
        this.api = api;
        this.sessions = sessions;
        this.owner = sessions.capture();
        if (owner == null) {
            throw new IllegalStateException("Not authenticated");
        }
        if (!owner.stamp.uid.equals(outbox.ownerUid())) {
            throw new IllegalArgumentException("Outbox account mismatch");
        }
        this.outbox = outbox;
    }

    /**
     * Throws IllegalStateException whenever the captured session is no longer the current one.
     */
    private void guard() {
        if (!sessions.current(owner)) {
            throw new IllegalStateException("Account scope expired");
        }
    }

    public void roster(LegacyApiClient.Completion completion) {
        guard();
        api.post("api_new_im.php", "get_roster", new HashMap<>(), completion);
    }

    /**
     * conversation() runs before the limit check, so a bad conversation is reported first. The
     * limit range is 1 to 100 inclusive, and both cursor ids pass through MessageId.optional
     * before they are sent.
     */
    public void messages(String type, long target, String sinceId, String lastId,
                         int limit, LegacyApiClient.Completion completion) {
        guard();
        Map<String, String> fields = conversation(type, target);
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("Invalid history cursor");
        }
        fields.put("since_id", MessageId.optional(sinceId));
        fields.put("last_id", MessageId.optional(lastId));
        fields.put("limit", Integer.toString(limit));
        fields.put("client_features", "miretia_public_live_v1");
        api.post("api_new_im.php", "get_messages", fields, completion);
    }

    /**
     * Writes both ids in decimal, so sinceId 0 reaches the string overload as "0".
     */
    public void messages(String type, long target, long sinceId, long lastId,
                         int limit, LegacyApiClient.Completion completion) {
        messages(type, target, Long.toString(sinceId), Long.toString(lastId),
                limit, completion);
    }

    public String queueText(String type, long target, String text)
            throws GeneralSecurityException, JSONException {
        guard();
        // The null test comes first so that canonical is never called with null. The 100,000 limit
        // applies to the raw text, while the stored content is the canonical form.
        if (text == null || OriginalMessageContent.canonical(text).isEmpty()
                || text.length() > 100_000) {
            throw new IllegalArgumentException("Invalid text");
        }
        JSONObject body = new JSONObject(conversation(type, target))
                .put("content", OriginalMessageContent.canonical(text))
                .put("msg_type", "text")
                .put("thumb", "")
                .put("duration", 0)
                .put("size", 0);
        return outbox.enqueue(body.toString());
    }

    /**
     * Any error from LiveCard.parse reaches the caller, and nothing is enqueued in that case.
     */
    public String queueLiveCard(String type, long target, String cardJson)
            throws GeneralSecurityException, JSONException {
        guard();
        LiveCard card = LiveCard.parse(cardJson);
        return outbox.enqueue(liveCardBody(type, target, card));
    }

    /**
     * Queues the group live reminder at most once per room and epoch, using a
     * deterministic client id scoped to the owning account.
     */
    public boolean queueGroupLiveReminder(long groupId, LiveCard card)
            throws GeneralSecurityException, JSONException {
        guard();
        // Only the card's own publisher may post the reminder, and only into the group the card
        // names.
        if (card == null || card.group != groupId
                || !owner.stamp.uid.equals(card.owner)) {
            throw new IllegalArgumentException("Original live publisher required");
        }
        // The id is deterministic. It is a name-based UUID of the ASCII text "room:epoch" with
        // hyphens removed, which gives 32 hex characters, prefixed with native3_<uid>_live_.
        // Repeat calls for the same room and epoch therefore look up the same row.
        String clientId = "native3_" + owner.stamp.uid + "_live_"
                + UUID.nameUUIDFromBytes((card.room + ":" + card.epoch)
                .getBytes(StandardCharsets.US_ASCII)).toString()
                .replace("-", "");
        // Locking the outbox makes the lookup and the enqueue one step for every caller that locks
        // the same object. The session is checked again because it may have changed while this
        // thread waited for the lock.
        synchronized (outbox) {
            guard();
            if (outbox.getByClientId(clientId) != null) {
                return false;
            }
            outbox.enqueue(clientId, liveCardBody("group", groupId, card));
            return true;
        }
    }

    /**
     * Shared by queueLiveCard and queueGroupLiveReminder, so both produce the same "live" body
     * shape.
     */
    private String liveCardBody(String type, long target, LiveCard card)
            throws JSONException {
        return new JSONObject(conversation(type, target))
                .put("content", card.encode())
                .put("msg_type", "live")
                .put("thumb", "")
                .put("duration", 0)
                .put("size", 0).toString();
    }

    public String queuePublicLiveCard(String type, long target, String cardJson)
            throws GeneralSecurityException, JSONException {
        guard();
        PublicLiveCard card = PublicLiveCard.parse(cardJson);
        JSONObject body = new JSONObject(conversation(type, target))
                .put("content", card.encode())
                .put("msg_type", "public_live_card")
                .put("thumb", "")
                .put("duration", 0)
                .put("size", 0);
        return outbox.enqueue(body.toString());
    }

    /**
     * Moves an already uploaded media operation into the account-scoped outbox
     * after checking its stored message body against the upload receipt.
     */
    public String queueUploadedMedia(ChatMediaSendJournal.Operation operation)
            throws GeneralSecurityException, JSONException {
        guard();
        // The receipt must belong to this account and match the operation's upload key, hash and
        // byte count, and imKey must carry the native3_<uid>_ prefix.
        if (operation == null || operation.receipt == null
                || operation.messageBody.isEmpty() || !operation.uploadAttempted
                || !operation.imKey.startsWith("native3_" + owner.stamp.uid + "_")
                || !owner.stamp.uid.equals(operation.receipt.owner)
                || !operation.uploadKey.equals(operation.receipt.key)
                || !operation.sha.equals(operation.receipt.sha)
                || operation.bytes != operation.receipt.size) {
            throw new IllegalArgumentException("Media receipt identity missing");
        }
        JSONObject body = new JSONObject(operation.messageBody);
        Set<String> fields = new HashSet<>(Arrays.asList("conv_type", "target_id",
                "group_id", "content", "msg_type", "thumb", "duration", "size"));
        // Equal counts plus the membership loop below mean the body holds exactly these eight
        // keys, because JSON object keys are unique.
        if (body.length() != fields.size()) {
            throw new JSONException("Original media fields incomplete");
        }
        Iterator<String> names = body.keys();
        while (names.hasNext()) {
            if (!fields.contains(names.next())) {
                throw new JSONException("Unreviewed original media field");
            }
        }
        String conversationType = body.getString("conv_type");
        String targetIdText = body.getString("target_id");
        // Accepts 1 to 10 digits with no leading zero, capped at Integer.MAX_VALUE. For example,
        // "2147483648" passes the regex but fails the cap. Ten digits always fit in a long, so
        // parseLong cannot overflow here.
        if (!targetIdText.matches("[1-9][0-9]{0,9}")
                || Long.parseLong(targetIdText) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Original media conversation invalid");
        }
        long target = Long.parseLong(targetIdText);
        // Validates the conversation type and target; the map itself is not needed.
        conversation(conversationType, target);
        Object duration = body.get("duration");
        Object size = body.get("size");
        // group_id must equal the target for a group and "0" for a private chat. content must
        // equal the receipt URL and thumb must be empty. duration must be an Integer equal to the
        // seconds derived from the receipt. size may be Integer or Long because the parsed value's
        // boxed type depends on its magnitude.
        if (!body.getString("group_id").equals(conversationType.equals("group")
                ? targetIdText : "0")
                || !operation.receipt.url.equals(body.getString("content"))
                || !operation.type.equals(body.getString("msg_type"))
                || !body.getString("thumb").isEmpty()
                || !(duration instanceof Integer)
                || ((Integer) duration).intValue() != OriginalMediaWire.durationSeconds(
                operation.type, operation.receipt.durationMillis)
                || !(size instanceof Integer || size instanceof Long)
                || ((Number) size).longValue() != operation.bytes) {
            throw new JSONException("Original media body differs from receipt");
        }
        // The stored body is enqueued unchanged under the operation's own key, not a new one.
        outbox.enqueue(operation.imKey, operation.messageBody);
        return operation.imKey;
    }

    /**
     * A refused attempt becomes an exception here, while sendQueued reports it as false.
     */
    public void send(AccountOutbox.Item item, LegacyApiClient.Completion completion)
            throws JSONException {
        if (!send(item, completion, false)) {
            throw new IllegalStateException(
                    "Original send state changed; read back before retry");
        }
    }

    /**
     * Sends a queued outbox row and returns whether an attempt was started.
     */
    public boolean sendQueued(AccountOutbox.Item item,
                              LegacyApiClient.Completion completion) throws JSONException {
        return send(item, completion, true);
    }

    private boolean send(AccountOutbox.Item item,
                         LegacyApiClient.Completion completion,
                         boolean queued) throws JSONException {
        guard();
        JSONObject body = new JSONObject(item.body);
        // Every value is flattened with String.valueOf, so a nested value is sent as its JSON
        // text.
        Map<String, String> fields = new HashMap<>();
        Iterator<String> names = body.keys();
        while (names.hasNext()) {
            String name = names.next();
            fields.put(name, String.valueOf(body.opt(name)));
        }
        // Added after the body fields, so it replaces any client_msg_id the body already carried.
        fields.put("client_msg_id", item.clientId);
        // The attempt is claimed in the outbox before any network work. When the claim is refused,
        // nothing is posted and the completion is never called.
        if (!outbox.beginAttempt(item.clientId, queued)) {
            return false;
        }
        // The method returns true as soon as this task is posted, before the request has run.
        // runIfCurrent skips the request if the account changed in the meantime.
        new Handler(Looper.getMainLooper()).post(() ->
                sessions.runIfCurrent(owner, () ->
                        api.post("api_new_im.php", "send_message", fields, result -> {
                            // If the account changed by the time the reply arrives, no outbox
                            // transition happens and the completion is not called.
                            if (!sessions.current(owner)) {
                                return;
                            }
                            // Outbox transitions run off the main thread.
                            RECEIPTS.execute(() -> {
                                try {
                                    // Only a SUCCESS carrying a positive, trusted msg_id marks the
                                    // row accepted. A missing or untrusted id leaves the row's
                                    // outcome unknown. Statuses not matched below leave the row
                                    // unchanged.
                                    if (result.status == LegacyApiClient.Status.SUCCESS) {
                                        String remote = null;
                                        try {
                                            remote = MessageId.positive(result.data == null
                                                    ? null : result.data.opt("msg_id"));
                                        } catch (IllegalArgumentException malformedAck) {
                                            // A malformed ack is treated as an unknown outcome.
                                        }
                                        if (remote == null
                                                || !MessageId.trustedLegacyAck(remote)) {
                                            outbox.outcomeUnknown(item.clientId);
                                        } else {
                                            outbox.accepted(item.clientId, remote);
                                        }
                                    } else if (queued && item.neverAttempted
                                            && result.status == LegacyApiClient.Status.NETWORK_ERROR
                                            && "IM_CONNECT_FAILED".equals(result.errorCode)) {
                                        // The first queued attempt never reached the IM
                                        // transport, so it may be retried.
                                        outbox.retryUnconnectedFirstAttempt(item.clientId);
                                    } else if (result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT) {
                                        outbox.outcomeUnknown(item.clientId);
                                    } else if (result.status == LegacyApiClient.Status.REJECTED) {
                                        // item.state is the snapshot taken before beginAttempt,
                                        // not the row's state after it.
                                        if ("unknown".equals(item.state)
                                                || "sending".equals(item.state)) {
                                            // A row that may already have been written
                                            // is reconciled by readback.
                                            outbox.outcomeUnknown(item.clientId);
                                        } else {
                                            outbox.rejected(item.clientId);
                                        }
                                    }
                                } catch (Exception databaseFailure) {
                                    // Keep the previous durable state; the result is
                                    // still delivered below.
                                }
                                // The completion runs after the transition attempt, so a caller
                                // reading the outbox from the completion sees any state that was
                                // written.
                                new Handler(Looper.getMainLooper()).post(() ->
                                        sessions.runIfCurrent(owner,
                                                () -> completion.complete(result)));
                            });
                        })));
        return true;
    }

    /** Confirm durable rows from server history readback. */
    public boolean confirmFromHistory(JSONObject history)
            throws JSONException, GeneralSecurityException {
        guard();
        // Only own messages are matched. Without a client_msg_id, a row is found
        // by its remote id among still-unconfirmed rows.
        boolean ownedSender = owner.stamp.uid.equals(
                history.optString("sender_id"));
        if (!ownedSender) {
            return false;
        }
        String clientId = history.optString("client_msg_id");
        AccountOutbox.Item row;
        // An empty client id means lookup by remote id among unconfirmed rows. A non-empty id that
        // fails ClientMessageId.valid matches no row, and the method returns false.
        if (clientId.isEmpty()) {
            row = outbox.unconfirmedForRemoteId(history.optString("id"));
        } else if (ClientMessageId.valid(clientId)) {
            row = outbox.getByClientId(clientId);
        } else {
            row = null;
        }
        // Confirmed and recalled rows are left as they are.
        if (row == null || "confirmed".equals(row.state)
                || "recalled".equals(row.state)) {
            return false;
        }
        return confirmFromHistory(row, history);
    }

    /**
     * Reconciles one durable row against a server history entry and marks it
     * confirmed when sender, content, type, ids and conversation all match.
     */
    public boolean confirmFromHistory(AccountOutbox.Item row, JSONObject history)
            throws JSONException {
        guard();
        JSONObject body = new JSONObject(row.body);
        String remoteId;
        try {
            remoteId = MessageId.positive(history.opt("id"));
        } catch (IllegalArgumentException malformedRemote) {
            return false;
        }
        // An entry without a status field is accepted. Any other status than "normal" stops the
        // match.
        if (history.has("status") && !history.optString("status").equals("normal")) {
            return false;
        }
        if (!MessageId.trustedLegacyAck(remoteId)
                || !owner.stamp.uid.equals(history.optString("sender_id"))
                || !OriginalMessageContent.canonical(body.optString("content"))
                .equals(history.optString("content"))
                || !body.optString("msg_type")
                .equals(history.optString("msg_type"))) {
            return false;
        }
        // A row that already holds a remote id can only be confirmed by that same id.
        if (MessageId.present(row.remoteId) && !row.remoteId.equals(remoteId)) {
            return false;
        }
        String echoedClientId = history.optString("client_msg_id");
        // Without an echoed client id, the only proof of identity is a remote id already stored on
        // the row. For example, a row with remoteId "57" matches a history entry with id 57.
        if (echoedClientId.isEmpty()) {
            if (!MessageId.present(row.remoteId)
                    || !row.remoteId.equals(remoteId)) {
                return false;
            }
        } else if (!row.clientId.equals(echoedClientId)) {
            return false;
        }
        if (!matchesConversation(history, body.optString("conv_type"),
                body.optLong("target_id"))) {
            return false;
        }
        outbox.confirmedFromReadback(row.clientId, remoteId);
        return true;
    }

    /** Matches by conv_id when present, otherwise by conv_type and target_id. */
    public static boolean matchesConversation(JSONObject history, String type,
                                              long target) {
        // For example, group 12 gives "g_12" and private 7 gives "p_7". A present conv_id decides
        // the match by itself.
        String converted = (type.equals("group") ? "g_" : "p_") + target;
        String convId = history.optString("conv_id");
        if (!convId.isEmpty()) {
            return converted.equals(convId);
        }
        // A missing target_id reads as 0, which never equals a target that conversation() would
        // accept.
        return type.equals(history.optString("conv_type"))
                && target == history.optLong("target_id");
    }

    private Map<String, String> conversation(String type, long target) {
        // type must be "private" or "group" and target must be positive. A private conversation
        // with one's own uid is refused.
        if ((!"private".equals(type) && !"group".equals(type)) || target <= 0
                || ("private".equals(type)
                        && owner.stamp.uid.equals(Long.toString(target)))) {
            throw new IllegalArgumentException("Invalid conversation");
        }
        // A new mutable map is built on every call, so callers can add their own fields without
        // affecting one another.
        Map<String, String> fields = new HashMap<>();
        fields.put("conv_type", type);
        fields.put("target_id", Long.toString(target));
        // Private conversations send group_id=0.
        fields.put("group_id", "group".equals(type) ? Long.toString(target) : "0");
        return fields;
    }
}
