/*
 * Passes an image message's original-source descriptor from a chat screen to the image viewer
 * through a random ticket, so only the ticket goes into the viewer's arguments. open checks that
 * the message belongs to the given conversation, builds the source, stores it under a UUID and
 * opens the viewer. take removes the entry once and returns the source only if the session is
 * still the one it was built for. An entry is dropped on a session change, after 60 seconds, or
 * when the map already holds four. All access must be on the main thread because the map is static
 * and has no locking.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class MessageImageNavigation {
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keeps insertion order, so the first key is always the oldest entry for eviction.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    private MessageImageNavigation() { }

    private static void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Image route requires main thread");
        }
    }

    public static boolean open(MainActivity host, SessionManager.Capture owner,
            OwnMessageHistory.Message message, String type, long peer, String relative) {
        mainThread();
        if (host == null || owner == null || message == null || !host.runtime().sessions.current(owner)) {
            return false;
        }
        try {
            // Rebuilds the conversation id as "g_" or "p_" plus the peer, so group 77 gives
            // "g_77", which must equal the message's convId.
            String conversation = (type.equals("group") ? "g_" : "p_") + peer;
            if (!conversation.equals(message.convId)) {
                return false;
            }
            // A non-numeric duration makes Integer.parseInt throw, and the catch below then
            // returns false.
            ImageMessageSource source = ImageMessageSource.selectOriginal(owner.stamp.uid, owner.stamp.generation,
                    type, Long.toString(peer), message.id, message.sender,
                    message.receiver, message.type, message.content, message.thumb,
                    Integer.parseInt(message.duration), message.size, message.status,
                    message.createdAt, relative, message.rawType, message.rawContentSha);
            // Keep at most four pending tickets, dropping the oldest first.
            while (entries.size() >= 4) {
                discard(entries.keySet().iterator().next());
            }
            String ticket = UUID.randomUUID().toString();
            Entry entry = new Entry();
            entry.source = source;
            entry.sessions = host.runtime().sessions;
            // Both a session change and the timer discard the ticket, and discarding clears the
            // other one too.
            entry.changed = () -> discard(ticket);
            entry.expiry = () -> discard(ticket);
            entries.put(ticket, entry);
            entry.sessions.addListener(entry.changed);
            main.postDelayed(entry.expiry, 60000L);
            Bundle args = new Bundle();
            args.putString("image_ticket", ticket);
            host.openDetail("message-image-viewer", args);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public static ImageMessageSource take(String ticket, SessionManager sessions) {
        mainThread();
        // A UUID string is 36 characters of lowercase hex and hyphens, so anything else is
        // rejected before the lookup.
        if (ticket == null || !ticket.matches("[a-f0-9-]{36}")) {
            return null;
        }
        // Removing the entry makes each ticket single-use.
        Entry entry = entries.remove(ticket);
        if (entry == null) {
            return null;
        }
        try {
            SessionManager.Capture current = sessions.capture();
            // Returns the source only for the same SessionManager, with a live session whose uid
            // and generation the source still matches.
            return entry.sessions == sessions && current != null && entry.source != null
                    && entry.source.current(current.stamp.uid, current.stamp.generation)
                    ? entry.source : null;
        } finally {
            // Runs even when null is returned, removing the listener and timer; the returned
            // reference is taken before the field is cleared.
            entry.clear();
        }
    }

    private static void discard(String ticket) {
        Entry entry = entries.remove(ticket);
        if (entry != null) {
            entry.clear();
        }
    }

    private static final class Entry {
        ImageMessageSource source;
        SessionManager sessions;
        SessionManager.Listener changed;
        Runnable expiry;

        void clear() {
            // Unregisters the listener, cancels the timer and nulls every field; a second call
            // does nothing because each field is null-checked.
            if (sessions != null && changed != null) {
                sessions.removeListener(changed);
            }
            if (expiry != null) {
                main.removeCallbacks(expiry);
            }
            source = null;
            sessions = null;
            changed = null;
            expiry = null;
        }
    }
}
