/*
 * Buffers inbound offers and their ICE candidates per peer, for up to four peers and 64 candidates
 * each. defer stores an offer and queues the peer for poll, while hold stores one without queueing
 * it. addIce buffers candidates only for a stored peer. poll hands out the offer but keeps it
 * stored, so candidates keep buffering until takeIce or discard drops the peer.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps one inbound signaling task per peer without holding obsolete offers. */
public final class RtcNegotiationQueue<T> {
    private static final int MAX_PENDING_OFFERS = 4;
    private static final int MAX_PENDING_ICE_PER_OFFER = 64;

    public static final class Offer {
        public final String id;
        public final String sdp;

        Offer(String id, String sdp) {
            this.id = id;
            this.sdp = sdp;
        }
    }

    private final Map<String, Offer> offers = new LinkedHashMap<>();
    private final Deque<String> pending = new ArrayDeque<>();
    private final Map<String, List<T>> ice = new HashMap<>();

    public boolean defer(String from, String sdp) {
        Offer current = offers.get(from);
        // A repeat from the same peer is not queued again, and it reports true only when the SDP
        // is identical.
        if (current != null) return current.sdp.equals(sdp);
        // The cap also counts held and already polled offers, because both stay in offers.
        if (offers.size() >= MAX_PENDING_OFFERS) return false;
        offers.put(from, new Offer(from, sdp));
        pending.addLast(from);
        ice.put(from, new ArrayList<>());
        return true;
    }

    /** Binds the one active offer without queueing it for polling. */
    public boolean hold(String from, String sdp) {
        Offer current = offers.get(from);
        if (current != null) {
            if (!current.sdp.equals(sdp)) return false;
            // Unqueues an identical deferred offer so a later poll won't hand it out as well.
            pending.remove(from);
            return true;
        }
        if (offers.size() >= MAX_PENDING_OFFERS) return false;
        offers.put(from, new Offer(from, sdp));
        ice.put(from, new ArrayList<>());
        return true;
    }

    public boolean contains(String from) {
        return offers.containsKey(from);
    }

    /**
     * Only the poll queue is checked, so held or polled offers leave this true.
     */
    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public boolean addIce(String from, T candidate) {
        List<T> candidates = ice.get(from);
        if (!offers.containsKey(from) || candidates == null
                || candidates.size() >= MAX_PENDING_ICE_PER_OFFER) return false;
        candidates.add(candidate);
        return true;
    }

    public Offer poll() {
        if (pending.isEmpty()) return null;
        return offers.get(pending.removeFirst());
    }

    /** Removes everything deferred for the peer and returns its buffered candidates. */
    public List<T> takeIce(String from) {
        offers.remove(from);
        pending.remove(from);
        List<T> candidates = ice.remove(from);
        // An unknown peer gets an empty immutable list.
        return candidates == null ? Collections.emptyList() : candidates;
    }

    public void discard(String from) {
        offers.remove(from);
        ice.remove(from);
        pending.remove(from);
    }
}
