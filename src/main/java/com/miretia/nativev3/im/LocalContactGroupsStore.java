/*
 * Keeps the signed-in owner's local contact groups as one encrypted JSON document in private
 * SharedPreferences, stored under a key derived from the owner uid. The constructor captures the
 * session, and every read and write calls guard so the work stops once that session is no longer
 * current. Reads decrypt the Base64 value with the owner-specific associated data, then strictly
 * validate the shape, ids, names and member uids into an immutable Snapshot. Writes go through
 * change, which uses optimistic concurrency: it rereads under a per-owner lock, requires the
 * caller's revision, applies an Edit to a copy, re-encrypts, commits, and returns the next
 * revision.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable Native 3 local friend groups under the current owner namespace. */
public final class LocalContactGroupsStore {
    /**
     * MAX_GROUPS and MAX_MEMBERS apply both when reading stored data and when writing it;
     * MAX_BYTES caps the plaintext JSON.
     */
    private static final int MAX_GROUPS = 32;
    private static final int MAX_MEMBERS = 256;
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * One monitor per owner key, shared by every store instance for that owner in the process, so
     * concurrent read-modify-write cycles on the same preference entry serialize.
     */
    private static final Map<String, Object> LOCKS =
            new ConcurrentHashMap<>();

    private final SharedPreferences prefs;
    private final SecretBox box;
    private final SessionManager sessions;
    private final SessionManager.Capture owner;
    private final String key;
    /**
     * Associated data that includes the owner key, so decryption expects a ciphertext written for
     * this same owner.
     */
    private final byte[] aad;
    private final Object lock;

    public LocalContactGroupsStore(Context context, SessionManager sessions) {
        this.sessions = sessions;
        this.owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("请先登录");
        // uid validates the owner id before it becomes part of the preference key and associated
        // data.
        key = "owner_" + uid(owner.stamp.uid);
        aad = ("native3_local_contact_groups:v1:" + key)
                .getBytes(StandardCharsets.UTF_8);
        lock = LOCKS.computeIfAbsent(key, ignored -> new Object());
        prefs = context.getApplicationContext()
                .getSharedPreferences("native_contact_groups", Context.MODE_PRIVATE);
        box = new SecretBox("com.miretia.reai3");
    }

    public static final class Group {
        public final String id;
        public final String name;
        public final Set<String> members;

        private Group(String id, String name, Collection<String> members) {
            this.id = id;
            this.name = name;
            this.members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
        }

        @Override
        public String toString() { return "LocalContactGroup[redacted]"; }
    }

    public static final class Snapshot {
        public final long revision;
        public final List<Group> groups;

        private Snapshot(long revision, Collection<Group> groups) {
            this.revision = revision;
            this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        }

        @Override
        public String toString() {
            return "LocalContactGroupsSnapshot[redacted]";
        }

        /**
         * Filters each group's members down to those in fresh and keeps group order; a group whose
         * members are all filtered out stays in the list with no members.
         */
        public List<Group> visibleWithFreshFriends(Set<String> fresh) {
            List<Group> values = new ArrayList<>();
            for (Group group : groups) {
                Set<String> members = new LinkedHashSet<>(group.members);
                members.retainAll(fresh);
                values.add(new Group(group.id, group.name, members));
            }
            return Collections.unmodifiableList(values);
        }
    }

    private void guard() {
        // Throws when the session captured at construction is no longer current, so one store
        // instance cannot read or write after the login changes.
        if (!sessions.current(owner)) {
            throw new IllegalStateException("当前登录已变化，请重新打开联系人分组。");
        }
    }

    private static String uid(String value) {
        // Allows 1 to 10 digits with no leading zero and a value within int range; "2147483648"
        // matches the pattern but fails the parseLong check.
        if (value == null || !value.matches("[1-9][0-9]{0,9}")
                || Long.parseLong(value) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("联系人标识无效");
        }
        return value;
    }

    private static String groupId(String value) {
        if (value == null || !value.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("本机分组标识无效");
        }
        return value;
    }

    private static String name(String value) {
        if (value == null) throw new IllegalArgumentException("请输入分组名称");
        String name = value.trim();
        // Length is counted in code points, so a character outside the BMP counts as one of the 20
        // allowed; the trimmed value is what gets stored and compared for duplicates.
        int chars = name.codePointCount(0, name.length());
        if (name.isEmpty() || chars > 20
                || name.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("分组名称需1至20个字且不能包含控制字符");
        }
        return name;
    }

    public Snapshot read() throws Exception {
        guard();
        synchronized (lock) {
            return readLocked();
        }
    }

    private Snapshot readLocked() throws Exception {
        guard();
        String encoded = prefs.getString(key, "");
        // A missing or empty entry reads as revision 0 with no groups, so the first write must
        // pass revision 0 and stores revision 1.
        if (encoded == null || encoded.isEmpty()) {
            return new Snapshot(0, Collections.emptyList());
        }
        // The encoded length is capped at twice MAX_BYTES characters before Base64 decoding or
        // decryption.
        if (encoded.length() > MAX_BYTES * 2) {
            throw new IOException("本机分组资料过大，请保留应用资料后反馈核对。");
        }
        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
        byte[] plain = null;
        try {
            plain = box.decrypt(decoded, aad);
            if (plain.length > MAX_BYTES) throw new IOException("本机分组资料过大");
            JSONObject root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // The root must have exactly the four keys version, owner_uid, revision and groups,
            // with version equal to 1, owner_uid equal to the session uid, and an integral
            // revision of at least 1; any extra key fails the length check.
            if (root.length() != 4
                    || !(root.get("version") instanceof Integer)
                    || root.getInt("version") != 1
                    || !owner.stamp.uid.equals(root.getString("owner_uid"))
                    || (!(root.get("revision") instanceof Integer)
                    && !(root.get("revision") instanceof Long))
                    || root.getLong("revision") < 1) {
                throw new IOException("本机分组归属或版本需核对");
            }
            JSONArray groups = root.getJSONArray("groups");
            if (groups.length() > MAX_GROUPS) throw new IOException("本机分组数量需核对");
            List<Group> result = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            Set<String> names = new HashSet<>();
            for (int index = 0; index < groups.length(); index++) {
                JSONObject object = groups.getJSONObject(index);
                if (object.length() != 3) throw new IOException("本机分组字段不完整");
                String id = groupId(object.getString("id"));
                String title = name(object.getString("name"));
                // Duplicate ids or duplicate trimmed names make the whole stored document
                // unreadable rather than being merged.
                if (!ids.add(id) || !names.add(title)) {
                    throw new IOException("本机分组存在重复资料");
                }
                JSONArray rawMembers = object.getJSONArray("members");
                if (rawMembers.length() > MAX_MEMBERS) {
                    throw new IOException("单个本机分组最多256位联系人");
                }
                Set<String> members = new LinkedHashSet<>();
                for (int memberIndex = 0; memberIndex < rawMembers.length();
                     memberIndex++) {
                    Object item = rawMembers.get(memberIndex);
                    // Each member must be a String holding a valid uid, must not repeat within the
                    // group, and must not be the owner.
                    if (!(item instanceof String) || !members.add(uid((String) item))
                            || owner.stamp.uid.equals(item)) {
                        throw new IOException("本机联系人归属需核对");
                    }
                }
                result.add(new Group(id, title, members));
            }
            return new Snapshot(root.getLong("revision"), result);
        } finally {
            // Decoded ciphertext and plaintext are zero-filled on every path, including when
            // parsing throws.
            Arrays.fill(decoded, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    private interface Edit {
        void apply(List<Group> groups) throws Exception;
    }

    private Snapshot change(long expected, Edit edit) throws Exception {
        guard();
        synchronized (lock) {
            Snapshot current = readLocked();
            // A stale revision is rejected; Long.MAX_VALUE is also rejected so expected + 1 cannot
            // overflow.
            if (current.revision != expected || expected == Long.MAX_VALUE) {
                throw new ConcurrentModificationException("本机分组已变化，请重新读取。");
            }
            // The edit works on a copy, so a failing edit or a failed validation below leaves the
            // stored data and the current snapshot unchanged.
            List<Group> next = new ArrayList<>(current.groups);
            edit.apply(next);
            if (next.size() > MAX_GROUPS) throw new IOException("最多建立32个本机分组");
            Set<String> names = new HashSet<>();
            JSONArray groups = new JSONArray();
            for (Group group : next) {
                // Names are compared exactly as trimmed, so renaming or saving a group to another
                // group's name fails here, after the edit has run.
                if (!names.add(group.name)) {
                    throw new IllegalArgumentException("已有同名本机分组");
                }
                JSONArray members = new JSONArray();
                for (String uid : group.members) members.put(uid);
                groups.put(new JSONObject()
                        .put("id", group.id)
                        .put("name", group.name)
                        .put("members", members));
            }
            JSONObject root = new JSONObject()
                    .put("version", 1)
                    .put("owner_uid", owner.stamp.uid)
                    .put("revision", expected + 1)
                    .put("groups", groups);
            byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = null;
            try {
                if (plain.length > MAX_BYTES) throw new IOException("本机分组资料超过限制");
                encrypted = box.encrypt(plain, aad);
                // guard runs again just before the commit, so a write is abandoned if the login
                // changed during encryption.
                guard();
                // commit writes synchronously and reports failure, which is turned into an
                // IOException instead of returning a snapshot that was not stored.
                if (!prefs.edit()
                        .putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                        .commit()) {
                    throw new IOException("本机保存结果待核对，请重新读取原分组。");
                }
                return new Snapshot(expected + 1L, next);
            } finally {
                Arrays.fill(plain, (byte) 0);
                if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            }
        }
    }

    /**
     * Appends a new group with no members; an existing id throws a concurrency error, and a
     * duplicate name is rejected by change.
     */
    public Snapshot create(String rawId, String rawName, long revision) throws Exception {
        String id = groupId(rawId);
        String name = name(rawName);
        return change(revision, groups -> {
            for (Group group : groups) {
                if (group.id.equals(id)) {
                    throw new ConcurrentModificationException("原分组已存在，请重新读取。");
                }
            }
            groups.add(new Group(id, name, Collections.emptySet()));
        });
    }

    public Snapshot rename(String rawId, String rawName, long revision) throws Exception {
        String id = groupId(rawId);
        String name = name(rawName);
        return change(revision, groups -> {
            // find throws when the id is gone, so renaming a group deleted elsewhere fails without
            // writing anything.
            int index = find(groups, id);
            Group old = groups.get(index);
            groups.set(index, new Group(old.id, name, old.members));
        });
    }

    public Snapshot setMembers(
            String rawId, Set<String> rawMembers, Set<String> fresh, long revision
    ) throws Exception {
        String id = groupId(rawId);
        // Members are validated before the lock is taken; each must be a valid uid other than the
        // owner and must appear in fresh.
        if (rawMembers == null || fresh == null || rawMembers.size() > MAX_MEMBERS) {
            throw new IllegalArgumentException("请选择当前好友");
        }
        Set<String> members = new LinkedHashSet<>();
        for (String uid : rawMembers) {
            uid(uid);
            if (uid.equals(owner.stamp.uid) || !fresh.contains(uid)) {
                throw new IllegalArgumentException("请从本人当前好友中选择联系人");
            }
            members.add(uid);
        }
        return change(revision, groups -> {
            int index = find(groups, id);
            Group old = groups.get(index);
            groups.set(index, new Group(old.id, old.name, members));
        });
    }

    public Snapshot delete(String rawId, long revision) throws Exception {
        String id = groupId(rawId);
        // find returns a primitive int, so this calls List.remove(int) and removes the group at
        // that index.
        return change(revision, groups -> groups.remove(find(groups, id)));
    }

    /**
     * Upsert: replaces the group with this id in place, keeping its position, or appends it when
     * no group has that id.
     */
    public Snapshot save(
            String rawId,
            String rawName,
            Set<String> rawMembers,
            Set<String> fresh,
            long revision
    ) throws Exception {
        String id = groupId(rawId);
        String name = name(rawName);
        if (rawMembers == null || fresh == null || rawMembers.size() > MAX_MEMBERS) {
            throw new IllegalArgumentException("请选择当前好友");
        }
        Set<String> members = new LinkedHashSet<>();
        for (String uid : rawMembers) {
            uid(uid);
            if (uid.equals(owner.stamp.uid) || !fresh.contains(uid)) {
                throw new IllegalArgumentException("请从本人当前好友中选择联系人");
            }
            members.add(uid);
        }
        return change(revision, groups -> {
            for (int index = 0; index < groups.size(); index++) {
                if (groups.get(index).id.equals(id)) {
                    groups.set(index, new Group(id, name, members));
                    return;
                }
            }
            groups.add(new Group(id, name, members));
        });
    }

    /**
     * Linear search by id; the thrown IllegalArgumentException aborts the surrounding change
     * before anything is written.
     */
    private static int find(List<Group> groups, String id) {
        for (int index = 0; index < groups.size(); index++) {
            if (groups.get(index).id.equals(id)) return index;
        }
        throw new IllegalArgumentException("此本机分组已不可查看，请重新读取。");
    }
}
