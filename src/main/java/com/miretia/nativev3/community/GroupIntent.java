/*
 * Holds one group invitation request (owner, group, request key and invitees), validated on
 * construction, and checks a server receipt against it. Members are stored deduplicated and in
 * ascending numeric order. List equality in samePayload and verifyResult therefore depends on that
 * canonical order, and the owner may never invite themselves.
 */
package com.miretia.nativev3.community;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public final class GroupIntent {
    public final String uid, epoch, key, group;
    public final List<String> members;

    public GroupIntent(String uid, String epoch, String key, String group, List<String> members) {
        this.uid = id(uid); this.group = id(group);
        if (epoch == null || epoch.isEmpty() || key == null || !key.matches("grp_[a-f0-9]{32}")
                || members == null || members.isEmpty() || members.size() > 100) {
            throw new IllegalArgumentException("请核对邀请资料");
        }
        this.epoch = epoch; this.key = key;
        // Sorting is numeric, not textual, so members "30","4" are stored as ["4","30"]. id() runs
        // before add, so the comparator only parses validated digits. The limit of 100 is checked
        // on the raw list, before duplicates are rejected.
        TreeSet<String> bounded = new TreeSet<>((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        for (String item : members) if (id(item).equals(uid) || !bounded.add(item)) {
            throw new IllegalArgumentException("不能重复选择或邀请本人");
        }
        this.members = Collections.unmodifiableList(new ArrayList<>(bounded));
    }

    /**
     * Requires a positive decimal ID of at most 10 digits that is no larger than
     * Integer.MAX_VALUE, and returns the input unchanged.
     */
    public static String id(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,9}") || Long.parseLong(value) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("群聊或成员编号无效");
        }
        return value;
    }

    /**
     * epoch is left out, so an intent rebuilt from storage with the current epoch still matches
     * the one the caller holds.
     */
    public boolean samePayload(GroupIntent other) {
        return other != null && uid.equals(other.uid) && key.equals(other.key) &&
                group.equals(other.group) && members.equals(other.members);
    }

    public void verifyResult(
            String schema,
            String owner,
            String request,
            String groupID,
            String operation,
            String outcome,
            Boolean changed,
            List<String> echoed,
            List<String> invited,
            List<String> skipped,
            Integer addedCount,
            String gateway) {
        if (!"miretia-native-group-result-v1".equals(schema) || !uid.equals(owner) || !key.equals(request) ||
                !group.equals(groupID) || !"invite".equals(operation) ||
                (!"committed".equals(outcome) && !"rejected".equals(outcome) && !"pending_approval".equals(outcome)) ||
                changed == null || !members.equals(echoed) ||
                invited == null || skipped == null ||
                addedCount == null || addedCount != invited.size()) {
            throw new IllegalArgumentException("原邀请回执不完整");
        }
        // invited and skipped must be disjoint subsets of members that together cover all of them.
        // For example, members [4,30], invited [4], skipped [30], addedCount 1, changed true,
        // outcome committed and gateway pending passes.
        HashSet<String> covered = new HashSet<>();
        for (String member : invited) if (!members.contains(member) || !covered.add(member)) {
            throw new IllegalArgumentException("邀请回执成员不匹配");
        }
        for (String member : skipped) if (!members.contains(member) || !covered.add(member)) {
            throw new IllegalArgumentException("邀请回执成员不匹配");
        }
        // changed must equal whether anyone was invited, and may be true only when the outcome is
        // committed. gateway must be not_needed when nobody was invited, and otherwise pending or
        // gateway_accepted.
        if (covered.size() != members.size() || changed != !invited.isEmpty() || (!"committed".equals(outcome) && changed) ||
                (invited.isEmpty() ? !"not_needed".equals(gateway) :
                        !"pending".equals(gateway) && !"gateway_accepted".equals(gateway))) {
            throw new IllegalArgumentException("邀请结果需要核对");
        }
    }

    @Override public String toString() { return "GroupIntent[redacted]"; }
}
