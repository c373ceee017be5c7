/*
 * Passes a verified video source to the player page through a random UUID ticket placed in the
 * page arguments, rather than through the source object itself. open checks the capture and
 * conversation, builds the source, stores it under the ticket and opens the detail page. take
 * removes the entry and returns the source only if the same session manager still has a capture
 * the source matches. Entries are also dropped after 60 seconds, on any session change, or when
 * they are the oldest beyond four held; everything runs on the main thread.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Passes one video message source to the player page through a short-lived ticket. */
public final class VideoMessageNavigation {
    /**
     * Insertion-ordered, so the first key is always the oldest live ticket.
     */
    private static final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private VideoMessageNavigation() {}

    private static final class Entry {
        VideoMessageSource source;
        SessionManager sessions;
        SessionManager.Listener changed;
        Runnable expiry;

        /**
         * Detaches the session listener and pending expiry so a discarded entry keeps no callbacks
         * or references alive.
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
        // The capture passed in must still be current for this activity's session manager.
        if (activity == null || capture == null || message == null ||
                !activity.runtime().sessions.current(capture)) return false;
        String ticket;
        VideoMessageSource source;
        try {
            // The conversation id must match the chat: "g_" plus the peer id for a group, "p_"
            // otherwise; a private chat with peer 42 expects "p_42".
            String expected = ("group".equals(chatType) ? "g_" : "p_") + peerId;
            if (!expected.equals(message.convId)) return false;
            // A non-numeric duration makes Integer.parseInt throw, and select may throw as well;
            // the catch below turns either into false.
            source = VideoMessageSource.select(
                    capture.stamp.uid, capture.stamp.generation, chatType,
                    Long.toString(peerId), message.id, message.sender,
                    message.receiver, message.type, message.content,
                    Integer.parseInt(message.duration), message.size,
                    message.status, message.createdAt, peerName,
                    message.rawType, message.rawContentSha
            );
            while (entries.size() >= 4) discard(entries.keySet().iterator().next());
            // The loop above discards oldest tickets until at most three remain, so at most four
            // are held once this one is added.
            ticket = UUID.randomUUID().toString();
        } catch (Exception e) {
            return false;
        }
        try {
            Entry entry = new Entry();
            entry.source = source;
            entry.sessions = activity.runtime().sessions;
            // Listener and timer each discard only this ticket; a second discard finds nothing and
            // does nothing.
            entry.changed = () -> discard(ticket);
            entry.expiry = () -> discard(ticket);
            // The entry is stored before registering the listener, the timer and opening the page,
            // so the failure path below can find and clean it.
            entries.put(ticket, entry);
            entry.sessions.addListener(entry.changed);
            main.postDelayed(entry.expiry, 60_000L);
            Bundle args = new Bundle();
            args.putString("video_ticket", ticket);
            activity.openDetail("message-video-player", args);
            return true;
        } catch (Exception e) {
            // Any failure while registering or opening removes the entry and its callbacks.
            discard(ticket);
            return false;
        }
    }

    public static VideoMessageSource take(String ticket,
                                          SessionManager sessions) {
        mainThread();
        // Accepts only 36 characters of lowercase hex digits and hyphens, the shape UUID.toString
        // produces.
        if (ticket == null || !ticket.matches("[a-f0-9-]{36}")) return null;
        // Removed before any check, so a ticket works at most once even when the check fails.
        Entry entry = entries.remove(ticket);
        if (entry == null) return null;
        try {
            SessionManager.Capture current = sessions.capture();
            // The source is returned only for the same manager instance and only if it is current
            // for the present uid and generation.
            return entry.sessions == sessions && current != null &&
                    entry.source != null && entry.source.current(
                    current.stamp.uid, current.stamp.generation
            ) ? entry.source : null;
        } finally {
            // Runs whether the source is returned or not, cancelling the entry's listener and
            // expiry.
            entry.clear();
        }
    }
}
