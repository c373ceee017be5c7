/*
 * Coalesces notices per scope, the type and target joined by an underscore, keeping one running
 * and one latest notice per scope for at most 32 scopes. Callers offer notices, begin a scope,
 * check current while handling it, then call finish, whose true result means a newer notice
 * arrived and the scope should be begun again.
 */
package com.miretia.nativev3.notifications;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LatestNoticeQueue {
    public static final class Notice {
        public final String type;
        public final String target;
        public final String message;
        public final String sender;

        public Notice(String type, String target, String message, String sender) {
            this.type = type;
            this.target = target;
            this.message = message;
            this.sender = sender;
        }

        public String scope() { return type + "_" + target; }

        public String key() { return scope() + "_" + message; }
    }

    private static final class Entry {
        Notice running;
        Notice latest;

        Entry(Notice latest) { this.latest = latest; }
    }

    /**
     * LinkedHashMap keeps scopes in first-offered order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public boolean offer(Notice notice) {
        Entry entry = entries.get(notice.scope());
        if (entry == null) {
            // Existing scopes can still be updated when full; only a 33rd new scope is refused.
            if (entries.size() >= 32) return false;
            entries.put(notice.scope(), new Entry(notice));
            return true;
        }
        // A longer message, or an equally long one that sorts later, replaces the queued one
        String current = entry.latest.message;
        int length = current.length();
        boolean newer = length < notice.message.length()
                || (length == notice.message.length() && current.compareTo(notice.message) < 0);
        // Identical or shorter messages are refused: with "ok" queued, offering "ok" again returns
        // false.
        if (!newer) return false;
        entry.latest = notice;
        return true;
    }

    /**
     * Null when the scope is absent or already running, so one scope never runs two notices at
     * once.
     */
    public Notice begin(String scope) {
        Entry entry = entries.get(scope);
        if (entry == null || entry.running != null) return null;
        entry.running = entry.latest;
        return entry.running;
    }

    /**
     * Identity checks: false once a newer notice replaces latest, even while this one still runs.
     */
    public boolean current(Notice notice) {
        Entry entry = entries.get(notice.scope());
        return entry != null && entry.running == notice && entry.latest == notice;
    }

    public boolean finish(Notice notice) {
        Entry entry = entries.get(notice.scope());
        if (entry == null || entry.running != notice) return false;
        entry.running = null;
        // Nothing newer arrived, so the scope is dropped.
        if (entry.latest == notice) {
            entries.remove(notice.scope());
            return false;
        }
        return true;
    }

    /**
     * Drops the scope even mid-run; a later finish then returns false.
     */
    public void remove(String type, String target) { entries.remove(type + "_" + target); }

    public void clear() { entries.clear(); }
}
