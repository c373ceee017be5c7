/*
 * Watches packet counts on a candidate audio path and a backup path and tells the caller which one
 * to use. begin sets a baseline. Each sample updates growth and backup freshness, then returns the
 * first action whose conditions hold, or HOLD if none do.
 */
package com.miretia.nativev3.rtc;

final class GroupAudioHandoff {
    private static final long SAMPLE_GAP = 1_800L;
    private static final long CANDIDATE_STALL = 900L;
    private static final long BACKUP_FRESH = 2_200L;

    enum Action {
        HOLD,
        SELECT_CANDIDATE,
        SELECT_BACKUP,
        RELEASE_BACKUP,
        RECOVER,
    }

    private long candidatePackets;
    private long backupPackets;
    private long lastCandidateAt;
    private long lastBackupAt;
    private long firstGrowthAt;
    private long began;
    private int growthSamples;
    private boolean selected;
    private boolean requestedRecovery;

    void begin(long backupPackets, long lastBackupAt, long now) {
        this.backupPackets = backupPackets;
        this.lastBackupAt = lastBackupAt;
        candidatePackets = 0;
        growthSamples = 0;
        began = now;
        firstGrowthAt = -1;
        lastCandidateAt = -1;
        requestedRecovery = false;
        selected = false;
    }

    Action sample(long windowsPackets, long currentBackupPackets, long now) {
        if (currentBackupPackets > backupPackets) {
            lastBackupAt = now;
        }
        backupPackets = currentBackupPackets;
        boolean grew = windowsPackets > candidatePackets;
        // A falling count, or a gap over SAMPLE_GAP since the last growth, restarts the growth
        // streak.
        if (windowsPackets < candidatePackets) {
            growthSamples = 0;
            firstGrowthAt = -1;
        } else if (lastCandidateAt >= 0 && now - lastCandidateAt > SAMPLE_GAP) {
            growthSamples = 0;
            firstGrowthAt = -1;
        }
        candidatePackets = windowsPackets;
        if (grew) {
            if (growthSamples == 0) {
                firstGrowthAt = now;
            }
            growthSamples++;
            lastCandidateAt = now;
        }
        boolean backupFresh = lastBackupAt >= 0 && now - lastBackupAt <= BACKUP_FRESH;
        // A selected candidate that has been silent for CANDIDATE_STALL while the backup is fresh
        // hands back to the backup.
        if (!grew && selected && backupFresh
                && now - lastCandidateAt >= CANDIDATE_STALL) {
            selected = false;
            growthSamples = 0;
            firstGrowthAt = -1;
            return Action.SELECT_BACKUP;
        }
        // With a fresh backup, begin at 0 and growth at 500, 1000 and 2000, the third growth spans
        // 1500, so the candidate is selected. With a stale backup, the first growth is enough.
        if (!selected && grew
                && (!backupFresh || growthSamples >= 3 && now - firstGrowthAt >= 1_500)) {
            selected = true;
            return Action.SELECT_CANDIDATE;
        }
        // This fires again on each later growing sample.
        if (selected && grew && growthSamples >= 5 && now - firstGrowthAt >= 3_500) {
            return Action.RELEASE_BACKUP;
        }
        // requestedRecovery allows one RECOVER per begin. This branch covers a stale backup with a
        // silent candidate after 3000. The next covers an unselected candidate with a fresh
        // backup: silent 3500 since its last growth, or 14000 since begin if it never grew.
        if (!requestedRecovery && !backupFresh && !grew && now - began >= 3_000
                && (lastCandidateAt < 0 || now - lastCandidateAt >= CANDIDATE_STALL)) {
            requestedRecovery = true;
            return Action.RECOVER;
        }
        if (!requestedRecovery && !selected && backupFresh && !grew
                && (lastCandidateAt < 0
                ? now - began >= 14_000
                : now - lastCandidateAt >= 3_500)) {
            requestedRecovery = true;
            return Action.RECOVER;
        }
        return Action.HOLD;
    }
}
