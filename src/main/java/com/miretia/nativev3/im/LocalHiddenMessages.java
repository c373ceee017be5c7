/*
 * Keeps, per account and conversation, an encrypted record of locally hidden message ids plus a
 * hidden-through watermark, stored as one Base64 string in a private preferences file. Each read
 * first compares the stored string with the one last loaded and reloads on a change, so instances
 * sharing a scope see each other's writes. Writes reload, build the new state, encrypt and commit,
 * and only then replace the in-memory state. State is read and written only under one lock.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Private encrypted per-conversation hides kept in local preferences. */
public final class LocalHiddenMessages {
    /**
     * Static, so every instance, whatever its scope, serializes reload and persist on this one
     * lock.
     */
    private static final Object WRITE_LOCK = new Object();
    private final SharedPreferences preferences;
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    private final String scope;
    private final Set<String> hidden = new HashSet<>();
    private String hiddenThrough = "0";
    /**
     * The exact Base64 string last decoded or written; a mismatch with preferences means another
     * writer changed this scope.
     */
    private String loadedCipher = "";

    public LocalHiddenMessages(Context context, String accountId, String conversationType, long conversationId) throws Exception {
        if (!accountId.matches("[1-9][0-9]{0,18}") || !Arrays.asList("private", "group").contains(conversationType) || conversationId <= 0) {
            throw new IllegalArgumentException("Invalid local message scope");
        }
        // Example scope "42:group:7"; it is both the preference key and the extra byte input given
        // to encrypt and decrypt.
        scope = accountId + ":" + conversationType + ":" + conversationId;
        preferences = context.getSharedPreferences("native_v3_hidden_messages", Context.MODE_PRIVATE);
        reload();
    }

    private void reload() throws Exception {
        String cipher = preferences.getString(scope, "");
        Set<String> next = new HashSet<>();
        String through = "0";
        if (!cipher.isEmpty()) {
            // An empty stored string means nothing is hidden; otherwise any decrypt or parse
            // failure throws before the fields change.
            Object parsed = new JSONTokener(new String(box.decrypt(
                    Base64.decode(cipher, Base64.NO_WRAP), scope.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).nextValue();
            JSONArray ids;
            // A bare array is an id list with no watermark, which leaves the watermark at "0".
            if (parsed instanceof JSONArray) {
                ids = (JSONArray) parsed;
            } else if (parsed instanceof JSONObject) {
                JSONObject object = (JSONObject) parsed;
                through = MessageId.optional(object.optString("hidden_through", "0"));
                ids = object.getJSONArray("ids");
            } else {
                throw new JSONException("Local hidden format");
            }
            for (int index = 0; index < ids.length(); index++) {
                next.add(MessageId.positive(ids.get(index)));
            }
        }
        // Fields are replaced only after every id has parsed, so a failed reload keeps the
        // previous state.
        hidden.clear();
        hidden.addAll(next);
        hiddenThrough = through;
        loadedCipher = cipher;
    }

    /** Fails closed: a message counts as hidden when the stored state cannot be read. */
    public boolean contains(String messageId) {
        // Validation runs outside the try, so an invalid id throws to the caller instead of
        // counting as hidden.
        String id = MessageId.positive(messageId);
        synchronized (WRITE_LOCK) {
            try {
                if (!Objects.equals(loadedCipher, preferences.getString(scope, ""))) reload();
                // Hidden when listed exactly, or ordered at or below the watermark by
                // MessageId.ORDER.
                return hidden.contains(id) || MessageId.ORDER.compare(id, hiddenThrough) <= 0;
            } catch (Exception ignored) {
                return true;
            }
        }
    }

    /** True when any id or watermark is hidden, or when the stored state cannot be read. */
    public boolean hasLocalFilter() {
        synchronized (WRITE_LOCK) {
            try {
                if (!Objects.equals(loadedCipher, preferences.getString(scope, ""))) reload();
                // "0" is the watermark reload uses when none is stored, so only a raised watermark
                // counts.
                return !hidden.isEmpty() || !"0".equals(hiddenThrough);
            } catch (Exception ignored) {
                return true;
            }
        }
    }

    public boolean contains(long messageId) {
        return contains(Long.toString(messageId));
    }

    public void hide(String messageIdValue) throws Exception {
        String messageId = MessageId.positive(messageIdValue);
        synchronized (WRITE_LOCK) {
            // Reloading first folds in another instance's write so this commit does not drop it.
            reload();
            Set<String> next = new HashSet<>(hidden);
            next.add(messageId);
            persist(next, hiddenThrough);
        }
    }

    /** Raises the hidden-through watermark monotonically without growing the exact-id list. */
    public void hideThrough(String messageIdValue) throws Exception {
        String messageId = MessageId.positive(messageIdValue);
        synchronized (WRITE_LOCK) {
            reload();
            // Keeps whichever of the two ORDER ranks higher, so a lower request leaves the
            // watermark unchanged.
            String through = MessageId.ORDER.compare(messageId, hiddenThrough) > 0 ? messageId : hiddenThrough;
            persist(hidden, through);
        }
    }

    private void persist(Set<String> next, String through) throws Exception {
        JSONArray ids = new JSONArray();
        // Sorting makes the stored list independent of HashSet iteration order.
        Set<String> ordered = new TreeSet<>(MessageId.ORDER);
        ordered.addAll(next);
        for (String id : ordered) ids.put(id);
        JSONObject value = new JSONObject()
                .put("hidden_through", through)
                .put("ids", ids);
        String cipher = Base64.encodeToString(box.encrypt(
                value.toString().getBytes(StandardCharsets.UTF_8), scope.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit reports failure synchronously; the in-memory state then stays as it was.
        if (!preferences.edit().putString(scope, cipher).commit()) throw new IOException("Local hide could not be saved");
        hidden.clear();
        hidden.addAll(ordered);
        hiddenThrough = through;
        loadedCipher = cipher;
    }

    public void hide(long messageId) throws Exception {
        hide(Long.toString(messageId));
    }

}
