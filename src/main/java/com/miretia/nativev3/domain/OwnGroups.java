/*
 * Validates JSON responses about the caller's own group memberships and turns them into immutable
 * value objects, throwing JSONException on the first mismatch so that no partial result is
 * returned. detail handles one group, and the GroupsPage and MembersPage constructors handle
 * paginated lists. Each entry point first runs flags on the response, then builds Group,
 * Membership and Member objects, which check their own fields and their claimed permissions. Pages
 * require a page size of 30, unique IDs in strictly descending numeric order, and a next_before
 * cursor consistent with has_more and the last item.
 */
package com.miretia.nativev3.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnGroups {
    private OwnGroups() {
    }

    /**
     * Accepts only a String of 1 to 10 digits with no leading zero, and returns it unchanged. For
     * 10 digits, strings of equal length compare lexicographically in numeric order, so
     * "2147483648" is rejected while "2147483647" passes. The value therefore always fits a
     * positive int, and "0" and "007" both fail.
     */
    public static String id(Object source) throws JSONException {
        if (!(source instanceof String)) {
            throw new JSONException("Group ID not string");
        }
        String value = (String) source;
        if (!value.matches("[1-9][0-9]{0,9}") || value.length() == 10 && value.compareTo("2147483647") > 0) {
            throw new JSONException("Group ID invalid");
        }
        return value;
    }

    /**
     * get throws when the key is absent. JSON null becomes Java null, and numbers and booleans are
     * rejected rather than converted.
     */
    private static String text(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new JSONException("Group text invalid");
        }
        return (String) value;
    }

    /**
     * Integers are rendered as decimal text, so 1 becomes "1", while booleans and fractional
     * numbers throw. JSON null yields Java null.
     */
    private static String raw(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof String || value instanceof Integer || value instanceof Long)) {
            throw new JSONException("Group raw integer invalid");
        }
        return String.valueOf(value);
    }

    private static String count(JSONObject object, String key) throws JSONException {
        // A missing key makes get throw before the value is delegated to OwnFundsOrders.id.
        return OwnFundsOrders.id(object.get(key), true);
    }

    private static void flag(JSONObject object, String key, boolean expected) throws JSONException {
        // Compares by reference against the Boolean constants, so a missing key (opt returns null)
        // or a string such as "true" fails the check.
        if (object.opt(key) != (expected ? Boolean.TRUE : Boolean.FALSE)) {
            throw new JSONException("Group permission claim mismatch");
        }
    }

    private static void flags(JSONObject data) throws JSONException {
        // Every response must claim to be read-only, scoped to the caller's existing memberships,
        // and must deny all six mutation and side-effect claims below.
        flag(data, "read_only", true);
        if (!"own_existing_group_membership".equals(data.getString("scope"))) {
            throw new JSONException("Group read scope invalid");
        }
        for (String key : new String[]{"create_group_enabled", "dissolve_group_enabled",
                "group_mutations_enabled", "membership_mutation_performed",
                "message_or_notice_sent", "asset_operation_performed"}) {
            flag(data, key, false);
        }
    }

    // Numeric comparison of decimal ID strings without leading zeros.
    private static int compareId(String left, String right) {
        // Lengths decide first, so "99" sorts before "100"; only equal-length strings fall back to
        // character order, as with "102" before "120".
        return left.length() == right.length() ? left.compareTo(right) : Integer.compare(left.length(), right.length());
    }

    private static boolean recognized(String role) {
        return "owner".equals(role) || "admin".equals(role) || "member".equals(role);
    }

    private static String cursor(JSONObject data, String lastId, boolean more) throws JSONException {
        Object value = data.get("next_before");
        // Any non-null cursor must itself be a valid ID.
        String next = value == JSONObject.NULL ? null : id(value);
        // With has_more true, the cursor must equal the last item's ID, so an empty page that
        // claims more fails. With has_more false, the cursor must be null. For example, a last
        // item "501" with has_more true requires next_before "501".
        if (more && (lastId == null || !lastId.equals(next)) || !more && next != null) {
            throw new JSONException("Group cursor mismatch");
        }
        return next;
    }

    public static Group detail(JSONObject data, String accountUid, String expectedGroupId) throws JSONException {
        // Flags are checked before the group is parsed, so a response making a bad permission
        // claim fails even if its group is well formed.
        flags(data);
        Group group = new Group(data.getJSONObject("group"), accountUid);
        if (!group.id.equals(expectedGroupId)) {
            throw new JSONException("Selected group mismatch");
        }
        return group;
    }

    public static final class GroupsPage {
        public final List<Group> items;
        public final boolean hasMore;
        public final String next;

        public GroupsPage(JSONObject data, String accountUid) throws JSONException {
            flags(data);
            // has_more is type-checked here before getBoolean reads it later, which keeps a string
            // value such as "true" from being accepted.
            if (data.getInt("page_size") != 30 || !"original_numeric_group_id_desc".equals(data.getString("sort"))
                    || !(data.opt("has_more") instanceof Boolean)) {
                throw new JSONException("Groups page invalid");
            }
            JSONArray source = data.getJSONArray("items");
            // The item count may not exceed the declared page size of 30.
            if (source.length() > 30) {
                throw new JSONException("Groups page bound");
            }
            List<Group> values = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            String previous = null;
            for (int index = 0; index < source.length(); index++) {
                Group item = new Group(source.getJSONObject(index), accountUid);
                // Each ID must be strictly smaller than the one before it, so 500, 499, 12 passes
                // while 500, 500 or 12, 499 throws.
                if (!ids.add(item.id) || previous != null && compareId(item.id, previous) >= 0) {
                    throw new JSONException("Group numeric order invalid");
                }
                previous = item.id;
                values.add(item);
            }
            items = Collections.unmodifiableList(values);
            hasMore = data.getBoolean("has_more");
            // An empty page passes a null last ID, which cursor accepts only when has_more is
            // false.
            next = cursor(data, items.isEmpty() ? null : items.get(items.size() - 1).id, hasMore);
        }
    }

    public static final class MembersPage {
        public final Membership mine;
        public final List<Member> items;
        public final boolean hasMore;
        public final String next;

        public MembersPage(JSONObject data, String accountUid, String groupId) throws JSONException {
            flags(data);
            // group_id is validated as an ID and must equal the group that was requested.
            if (!id(data.get("group_id")).equals(groupId) || data.getInt("page_size") != 30
                    || !"original_numeric_membership_id_desc".equals(data.getString("sort"))
                    || !(data.opt("has_more") instanceof Boolean)) {
                throw new JSONException("Members scope invalid");
            }
            // The caller's own membership is parsed with the group and account as expectations,
            // before any member entries are read.
            mine = new Membership(data.getJSONObject("my_membership"), groupId, accountUid);
            JSONArray source = data.getJSONArray("items");
            if (source.length() > 30) {
                throw new JSONException("Members page bound");
            }
            List<Member> values = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            String previous = null;
            for (int index = 0; index < source.length(); index++) {
                // Passing true makes list entries carry a role check and an optional public
                // profile.
                Member item = new Member(source.getJSONObject(index), groupId, true);
                if (!ids.add(item.membershipId) || previous != null && compareId(item.membershipId, previous) >= 0) {
                    throw new JSONException("Membership numeric order invalid");
                }
                previous = item.membershipId;
                values.add(item);
            }
            items = Collections.unmodifiableList(values);
            hasMore = data.getBoolean("has_more");
            next = cursor(data, items.isEmpty() ? null : items.get(items.size() - 1).membershipId, hasMore);
        }
    }

    public static final class Group {
        public final String id;
        public final String name;
        public final String avatar;
        public final String notice;
        public final String creator;
        public final String createdAt;
        public final String storedCount;
        public final String currentCount;
        public final String ownerCount;
        public final String creatorOwnerCount;
        public final String muted;
        public final Membership mine;
        public final String ownerState;

        private Group(JSONObject data, String accountUid) throws JSONException {
            // The group's ID is parsed first because my_membership is checked against it further
            // down.
            id = OwnGroups.id(data.get("id"));
            name = OwnGroups.text(data, "name");
            avatar = OwnGroups.text(data, "avatar");
            notice = OwnGroups.text(data, "notice");
            creator = OwnGroups.text(data, "creator_id");
            // creator_id may be null or "0" without further checks. Any other value must pass id.
            if (creator != null && !creator.equals("0")) {
                OwnGroups.id(creator);
            }
            createdAt = OwnGroups.text(data, "created_at");
            storedCount = OwnGroups.text(data, "stored_member_count");
            // stored_member_count is kept as raw text, but when it is present it must pass the
            // same check as the counts below.
            if (storedCount != null) {
                OwnFundsOrders.id(storedCount, true);
            }
            currentCount = OwnGroups.count(data, "current_membership_count");
            ownerCount = OwnGroups.count(data, "owner_role_count");
            creatorOwnerCount = OwnGroups.count(data, "creator_owner_membership_count");
            muted = OwnGroups.raw(data, "is_all_muted_raw");
            mine = new Membership(data.getJSONObject("my_membership"), id, accountUid);
            OwnGroups.flag(data, "creator_is_authority", false);

            JSONObject evidence = data.getJSONObject("ownership_evidence");
            ownerState = evidence.getString("owner_role_state");
            // The owner state label must agree with owner_role_count: "0" maps to "none", "1" to
            // "single", and anything else, such as "2", to "multiple_records".
            String expected = ownerCount.equals("0") ? "none" : ownerCount.equals("1")
                    ? "single" : "multiple_records";
            if (!ownerState.equals(expected)) {
                throw new JSONException("Original owner count mismatch");
            }
            // The creator may claim an owner membership only when creator_owner_membership_count
            // is not "0".
            OwnGroups.flag(evidence, "creator_has_owner_membership", !creatorOwnerCount.equals("0"));
            OwnGroups.flag(evidence, "creator_and_current_owner_may_differ", true);
            OwnGroups.flag(evidence, "ownership_reassigned", false);

            JSONObject permissions = data.getJSONObject("permissions");
            // Only the two read permissions may be true. Every action permission in the list below
            // must be false.
            OwnGroups.flag(permissions, "can_read_group", true);
            OwnGroups.flag(permissions, "can_read_members", true);
            for (String key : new String[]{"create_group", "dissolve_group", "invite_members",
                    "leave_group", "moderate_members", "change_group", "send_permission_verified"}) {
                OwnGroups.flag(permissions, key, false);
            }
        }
    }

    public static final class Membership {
        public final boolean ambiguous;
        public final Member record;

        /**
         * Exactly two states are accepted. Any other state throws, and in neither case does the
         * response authorize a mutation.
         */
        private Membership(JSONObject data, String groupId, String accountUid) throws JSONException {
            flag(data, "mutation_authorized_by_this_response", false);
            String state = data.getString("state");
            ambiguous = state.equals("ambiguous_duplicate_records");
            if (ambiguous) {
                // With duplicate records no single record may be chosen, so record must be JSON
                // null and every role claim must be false.
                if (data.get("record") != JSONObject.NULL) {
                    throw new JSONException("Duplicate membership must not infer record");
                }
                record = null;
                flag(data, "role_recognized", false);
                flag(data, "legacy_owner_role_matches", false);
            } else if (state.equals("single_original_record")) {
                // Own membership records skip the role and profile checks, and the record must
                // belong to the calling account.
                record = new Member(data.getJSONObject("record"), groupId, false);
                if (!record.uid.equals(accountUid)) {
                    throw new JSONException("Own membership foreign account");
                }
                // The role claims must match the raw role exactly: owner matches both legacy
                // roles, admin matches only the manager role, and member matches neither.
                flag(data, "role_recognized", recognized(record.role));
                flag(data, "legacy_owner_role_matches", "owner".equals(record.role));
                flag(data, "legacy_manager_role_matches",
                        "owner".equals(record.role) || "admin".equals(record.role));
                // Returning here skips the final check, which applies only to the ambiguous
                // branch.
                return;
            } else {
                throw new JSONException("Membership state invalid");
            }
            // Reached only from the ambiguous branch, where no manager role can be claimed.
            flag(data, "legacy_manager_role_matches", false);
        }
    }

    public static final class Member {
        public final String membershipId;
        public final String groupId;
        public final String uid;
        public final String role;
        public final String muted;
        public final String joinedAt;
        public final boolean profileFound;
        public final String displayName;
        public final String avatar;

        private Member(JSONObject data, String expectedGroupId, boolean requireRole) throws JSONException {
            // All three IDs are validated before the group comparison, so a malformed ID throws
            // its own error first.
            membershipId = OwnGroups.id(data.get("membership_id"));
            groupId = OwnGroups.id(data.get("group_id"));
            uid = OwnGroups.id(data.get("user_id"));
            if (!groupId.equals(expectedGroupId)) {
                throw new JSONException("Member original group mismatch");
            }
            role = text(data, "role_raw");
            muted = raw(data, "is_muted_raw");
            joinedAt = text(data, "joined_at");
            if (requireRole) {
                // Only entries in member lists carry role_recognized and a public_profile key. A
                // null profile leaves the display fields null.
                flag(data, "role_recognized", recognized(role));
                profileFound = data.get("public_profile") != JSONObject.NULL;
                if (profileFound) {
                    JSONObject profile = data.getJSONObject("public_profile");
                    // Since text requires display_name and avatar to be present, exactly three
                    // keys means the profile holds only those two plus user_id, which must equal
                    // the member's own ID.
                    if (profile.length() != 3 || !id(profile.get("user_id")).equals(uid)) {
                        throw new JSONException("Public group member mismatch");
                    }
                    displayName = text(profile, "display_name");
                    avatar = text(profile, "avatar");
                } else {
                    displayName = null;
                    avatar = null;
                }
            } else {
                // Records built with requireRole false never report a profile.
                profileFound = false;
                displayName = null;
                avatar = null;
            }
        }
    }
}
