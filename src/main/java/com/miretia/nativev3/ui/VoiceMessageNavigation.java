/*
 * Passes a verified voice source to the player page through a random UUID ticket in the page
 * arguments instead of the source object. open checks that the capture is current and the message
 * belongs to the expected conversation, selects the original voice source, stores it and opens the
 * player. take removes the entry and hands the source back only while the same manager's capture
 * still matches it. Entries otherwise expire after 60 seconds, on session change, or when more
 * than four are pending; all calls must be on the main thread.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Passes one voice message source to the player page through a short-lived ticket. */
public final class VoiceMessageNavigation {
    /**
     * Insertion order makes the first key the oldest pending ticket, which the cap in open removes
     * first.
     */
    private static final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private VoiceMessageNavigation() {}

    private static final class Entry {
        VoiceMessageSource source;
        SessionManager sessions;
        SessionManager.Listener changed;
        Runnable expiry;

        /**
         * Unregisters the listener and cancels the timer, then nulls every field so the entry
         * holds nothing.
         */
        void clear() {
            if (sessions != null && changed != null) {
                sessions.removeListener(changed);
            }
            if (expiry != null) main.removeCallbacks(expiry);
            source = null;
            sessions = null;
            changed = null;
            expiry = null;
        }
    }

    private static void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Voice route requires UI thread");
        }
    }

    /**
     * Safe to call repeatedly: once the entry is removed, later calls find nothing.
     */
    private static void discard(String ticket) {
        Entry old = entries.remove(ticket);
        if (old != null) old.clear();
    }

    public static boolean open(MainActivity activity,
                               SessionManager.Capture capture,
                               OwnMessageHistory.Message message,
                               String chatType, long peerId,
                               String peerName) {
        mainThread();
        // Rejects missing arguments or a capture that is no longer current for the activity's
        // session manager.
        if (activity == null || capture == null || message == null ||
                !activity.runtime().sessions.current(capture)) return false;
        String ticket;
        VoiceMessageSource source;
        try {
            // For a group the conversation id must be "g_" plus the peer id, otherwise "p_" plus
            // it; peer 7 in a group expects "g_7".
            String expected = ("group".equals(chatType) ? "g_" : "p_") + peerId;
            if (!expected.equals(message.convId)) return false;
            // A duration that is not an integer throws from Integer.parseInt, and selectOriginal
            // may throw; both end in false.
            source = VoiceMessageSource.selectOriginal(
                    capture.stamp.uid, capture.stamp.generation, chatType,
                    Long.toString(peerId), message.id, message.sender,
                    message.receiver, message.type, message.content,
                    Integer.parseInt(message.duration), message.size,
                    message.status, message.createdAt, peerName,
                    message.rawType, message.rawContentSha
            );
            while (entries.size() >= 4) discard(entries.keySet().iterator().next());
            // Before this, the loop drops oldest tickets until three remain, keeping the total at
            // four or fewer after the put.
            ticket = UUID.randomUUID().toString();
        } catch (Exception e) {
            return false;
        }
        try {
            Entry entry = new Entry();
            entry.source = source;
            entry.sessions = activity.runtime().sessions;
            // Listener and expiry both discard this ticket only, so whichever fires first cleans
            // up and the other finds nothing.
            entry.changed = () -> discard(ticket);
            entry.expiry = () -> discard(ticket);
            // Stored first so that if registration or opening the page throws, discard in the
            // catch can find and clean it.
            entries.put(ticket, entry);
            entry.sessions.addListener(entry.changed);
            main.postDelayed(entry.expiry, 60_000L);
            Bundle args = new Bundle();
            args.putString("voice_ticket", ticket);
            activity.openDetail("message-voice-player", args);
            return true;
        } catch (Exception e) {
            discard(ticket);
            return false;
        }
    }

    public static VoiceMessageSource take(String ticket,
                                          SessionManager sessions) {
        mainThread();
        // Anything that is not 36 lowercase hex digits and hyphens, such as the empty string the
        // page uses for missing arguments, returns null.
        if (ticket == null || !ticket.matches("[a-f0-9-]{36}")) return null;
        // Removal happens before validation, so each ticket redeems at most once whatever the
        // result.
        Entry entry = entries.remove(ticket);
        if (entry == null) return null;
        try {
            SessionManager.Capture current = sessions.capture();
            // Requires the same manager instance, a present capture, and a source still current
            // for its uid and generation.
            return entry.sessions == sessions && current != null &&
                    entry.source != null && entry.source.current(
                    current.stamp.uid, current.stamp.generation
            ) ? entry.source : null;
        } finally {
            // Always detaches the listener and cancels the expiry, on success or refusal.
            entry.clear();
        }
    }
}
