package com.miretia.nativev3.domain;

/** Monotonic read cursor with an unread count for interactions. */
public final class InteractionReadCursor {
    private long observed, read, count, acknowledged, revision;
    public long observed(){return observed;} public long through(){return read;}
    public long count(){return count;} public long revision(){return revision;}
    public boolean needsAck(){return read>acknowledged;}
    /**
     * Restore only moves forward; a saved position at or behind read is ignored.
     */
    public void restore(long saved){if(saved<=read)return;read=saved;revision++;if(observed<=read)count=0;}
    /** Advance the local read position; clears the count when nothing newer was observed. */
    public void open(long through){
        // Negative positions clamp to 0, and the read position never moves backward.
        long next=Math.max(read,Math.max(0,through));
        read=next;
        if(observed<=next)count=0;
        revision++;
    }
    /** Apply a snapshot only when it was taken at the current read position. */
    public boolean snapshot(long snapshotCount,long snapshotSeen,long snapshotRead){
        if(snapshotCount<0||snapshotSeen<0||snapshotRead!=read)return false;
        observed=Math.max(observed,snapshotSeen);
        // The count resets to zero when nothing was seen beyond the read position.
        count=snapshotSeen<=read?0:snapshotCount;
        return true;
    }
    public boolean ack(long appliedRead,long seen,long snapshotCount){
        if(appliedRead<0||appliedRead>read||seen<0||snapshotCount<0)return false;
        // The acknowledgement is recorded even when the checks below reject the rest, so needsAck
        // can still clear.
        acknowledged=Math.max(acknowledged,appliedRead);
        // A stale read position or an older seen value changes no count.
        if(appliedRead!=read||seen<observed)return false;
        observed=Math.max(observed,seen);
        count=seen<=read?0:snapshotCount;
        revision++;
        return true;
    }
    /**
     * Only applies before any read position exists.
     */
    public void legacyCount(long value){if(read==0&&value>=0)count=value;}
}
