/*
 * Guards forward cursor paging for one list. begin issues a ticket for a single read, and only a
 * first page with before "0" may reset state; any later page must continue exactly from the stored
 * cursor with the same filter. accept checks the page against the ticket's owner, screen scope and
 * the identifiers seen so far, and only after every check passes does it update the cursor and
 * release the ticket. clear and begin bump a cycle counter that makes older tickets stale.
 */
package com.miretia.nativev3.learning;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Tracks one forward-cursor read at a time and rejects items repeated across pages. */
public final class LearningPager {
    /**
     * Holds the identifiers accepted since the last first page or clear. accept rejects any
     * identifier already in it.
     */
    private final Set<String> seen = new HashSet<>();
    // Bumped on every clear and begin so that older tickets go stale.
    private long cycle;
    /**
     * Stays set from begin until accept succeeds. A page that accept rejects leaves it set, and
     * begin keeps throwing until clear is called.
     */
    private Ticket active;
    /**
     * Holds the first page's request. Later pages must match it under sameFilter.
     */
    private Learning.Request filter;
    private String next;
    private boolean more;

    /** Owner, generation, cycle and request of one read. */
    public static final class Ticket {
        public final String uid;
        public final long generation;
        public final long cycle;
        public final Learning.Request request;
        private Ticket(String uid, long generation, long cycle, Learning.Request request) {
            this.uid = uid;
            this.generation = generation;
            this.cycle = cycle;
            this.request = request;
        }
    }

    public synchronized void clear() {
        cycle++;
        active = null;
        filter = null;
        next = null;
        more = false;
        seen.clear();
    }

    /**
     * A before of "0" starts over. Any other before must equal the stored next while more is true:
     * after a page with next "41" and more true, before "41" is accepted and before "40" throws.
     */
    public synchronized Ticket begin(String uid, long generation, Learning.Request request) {
        Learning.id(uid, false);
        if (active != null) throw new IllegalStateException("One read at a time");
        if (request.before.equals("0")) {
            seen.clear();
            next = null;
            more = false;
            filter = request;
        } else if (filter == null || !filter.sameFilter(request) || !more
                || !request.before.equals(next)) {
            throw new IllegalStateException("Original next cursor required");
        }
        // The ticket records the new cycle, so it stays current only until the next clear or
        // begin.
        active = new Ticket(uid, generation, ++cycle, request);
        return active;
    }

    /** True only for the active ticket of the given owner and generation while in the foreground. */
    public synchronized boolean current(Ticket ticket, String uid, long generation, boolean foreground) {
        // Every condition must hold, including that this ticket is still the active one.
        return foreground && ticket != null && active == ticket && cycle == ticket.cycle
                && ticket.uid.equals(uid) && ticket.generation == generation;
    }

    /** Validates exact kind, request scope, forward cursor, disjointness, and advancement. */
    public synchronized void accept(Ticket ticket, Learning.Page page, String uid,
                                    long generation, boolean foreground) {
        if (!current(ticket, uid, generation, foreground)) throw new IllegalStateException("Stale learning result");
        // The page must come from the ticket's owner and kind. A manage page must report admin,
        // and a course page must carry the requested course with access.
        if (!page.uid.equals(ticket.uid) || !page.kind.equals(ticket.request.kind())
                || ticket.request.screen == Learning.Screen.MANAGE && !page.admin
                || ticket.request.screen == Learning.Screen.COURSE && (page.course == null
                || !page.course.id.equals(ticket.request.courseId) || !page.course.access)) {
            throw new IllegalArgumentException("Original scope or permission changed");
        }
        List<String> identifiers = page.identifiers();
        Set<String> pageIdentifiers = new HashSet<>();
        // A duplicate within the page or a repeat from an earlier page rejects the whole page.
        // Nothing is added to seen until every check passes.
        for (String identifier : identifiers) {
            if (seen.contains(identifier) || !pageIdentifiers.add(identifier)) {
                throw new IllegalArgumentException("Original page changed; reload from start");
            }
        }
        // When more is true, next must be the page's last identifier and must differ from the
        // request's before. For before "50" and a page ending in "38", next "38" passes while next
        // "50" is rejected.
        if (page.more && (!page.next.equals(identifiers.get(identifiers.size() - 1))
                || page.next.equals(ticket.request.before))) {
            throw new IllegalArgumentException("Original cursor mismatch");
        }
        // State changes only here, after every check has passed.
        seen.addAll(pageIdentifiers);
        more = page.more;
        next = page.next;
        active = null;
    }

    public synchronized boolean hasMore() { return more; }
    public synchronized String next() { return next; }
}
