/*
 * Decodes one owner's page of tasks or reward records from JSON and refuses any page that does not
 * carry the exact read-only proof. A Request fixes the section and cursor and supplies the action
 * name and request fields. parse checks the page's flags against the owner uid and that Request,
 * then turns each row into an Item for tasks or a Record for rewards. Page checks the row count
 * and that the cursor matches the last row. Values must already have the expected JSON type;
 * numbers are never turned into strings.
 */
package com.miretia.nativev3.tasks;

import com.miretia.nativev3.learning.Learning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exact decoding and bounded requests for one original task/reward owner view. */
public final class TaskCenter {
    public static final String SOURCE =
        "be27056407215193bd62e67ed9a2f5cdce2984901a977116be9d5ca7ec237df4";
    public static final Set<String> NAV = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "signin", "realname", "task-once-records", "security", "task-reward-other")));

    private TaskCenter() { }
    /**
     * org.json get throws when the key is absent, so a missing key and a non-string value both
     * fail here.
     */
    private static String text(JSONObject o, String k, int max) throws JSONException {
        Object v = o.get(k);
        if (!(v instanceof String)) throw new JSONException("Exact original string required");
        return Learning.text((String) v, max);
    }
    private static String optional(JSONObject o, String k, int max) throws JSONException {
        // An absent key or JSON null gives the empty string, but a present non-string value still
        // throws.
        return !o.has(k) || o.isNull(k) ? "" : text(o, k, max);
    }
    private static String moneyNullable(JSONObject o, String k) throws JSONException {
        // Unlike optional, the key must be present; an explicit null becomes Java null rather than
        // an empty string.
        return o.get(k) == JSONObject.NULL ? null : Learning.amount(text(o, k, 64));
    }
    private static boolean bool(JSONObject o, String k) throws JSONException {
        Object v = o.get(k); if (!(v instanceof Boolean)) throw new JSONException("Exact boolean required");
        return (Boolean) v;
    }

    public static Page parse(JSONObject p, String uid, Request r) throws JSONException {
        // opt returns null for a missing key, and Boolean.FALSE.equals(null) is false, so every
        // flag must be present with the exact value; a missing asset_operations_performed rejects
        // the page.
        if (!"miretia-native-task-center-v1".equals(p.opt("schema"))
                || !uid.equals(p.opt("owner_uid")) || !SOURCE.equals(p.opt("source_sha256"))
                || !Boolean.TRUE.equals(p.opt("read_only"))
                || !Boolean.FALSE.equals(p.opt("asset_operations_performed"))
                || !Boolean.FALSE.equals(p.opt("claim_performed"))
                || !Boolean.FALSE.equals(p.opt("completion_write_performed"))
                || !Boolean.FALSE.equals(p.opt("claim_enabled"))
                || !(r.rewards ? "rewards" : "tasks").equals(p.opt("kind"))
                || !r.section.equals(p.opt("section"))) {
            throw new JSONException("Original owner read-only task proof required");
        }
        // Reward pages must also name the table for their section: daily maps to
        // task_daily_signins, once to task_once_completions, and any other section to
        // task_other_completions. Request admits only other as the remaining reward section.
        if (r.rewards && (!(r.section.equals("daily") ? "task_daily_signins"
                : r.section.equals("once") ? "task_once_completions" : "task_other_completions")
                .equals(p.opt("source_table"))
                || !Boolean.FALSE.equals(p.opt("ledger_reconciled"))
                || !Boolean.FALSE.equals(p.opt("settlement_verified")))) {
            throw new JSONException("Exact original reward source required; records do not prove settlement");
        }
        List<Item> items = new ArrayList<>(); List<Record> records = new ArrayList<>();
        JSONArray a = p.getJSONArray("items");
        // The limit of 30 rows matches the bound that Page enforces.
        if (a.length() > 30) throw new JSONException("Task page bounds");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // Ids are compared as raw text before Item or Record validates them, so a repeated id
            // fails here first.
            if (!seen.add(text(o, "id", 20))) throw new JSONException("Duplicate original task row");
            // Reward rows are decoded with completion false, so they need no task_code_matches
            // field.
            if (r.rewards) records.add(new Record(o, false)); else items.add(new Item(o));
        }
        // next_before must be present; JSON null means there is no further page.
        String next = p.get("next_before") == JSONObject.NULL ? null : text(p, "next_before", 20);
        return new Page(uid, r,
            text(p.getJSONObject("clock"), "current_date", 32), bool(p, "has_more"), next,
            items, records);
    }

    public static final class Request {
        public final boolean rewards;
        public final String section;
        public final String before;
        public Request(boolean rewards, String section, String before) {
            // Reward requests accept daily, once or other; task requests accept platform or other.
            if (!(rewards ? Arrays.asList("daily", "once", "other")
                    : Arrays.asList("platform", "other")).contains(section))
                throw new IllegalArgumentException("Original task section required");
            this.rewards = rewards; this.section = section; this.before = Learning.id(before, true);
            // Platform tasks fit on one page, so only the starting cursor "0" is accepted.
            if (!rewards && section.equals("platform") && !before.equals("0"))
                throw new IllegalArgumentException("Platform tasks have no next page");
        }
        public String action() { return rewards ? "own_task_reward_records" : "own_task_center"; }
        public Map<String, String> fields() {
            Map<String, String> f = new LinkedHashMap<>();
            // The section goes under kind for rewards and section for tasks; LinkedHashMap keeps
            // it ahead of before_id.
            f.put(rewards ? "kind" : "section", section); f.put("before_id", before);
            return Collections.unmodifiableMap(f);
        }
    }

    public static final class Item {
        public final String id, code, title, description, cycle, verify, ub, token;
        public final String eligibility, basis, progress, navigation, claimScope;
        public final Record completion;
        /**
         * Every key is required except progress; the two reward amounts and completion may be JSON
         * null.
         */
        Item(JSONObject o) throws JSONException {
            id = Learning.id(text(o, "id", 20), false); code = text(o, "code", 64);
            title = text(o, "title", 4096); description = text(o, "description", 4096);
            cycle = text(o, "task_cycle", 32); verify = text(o, "verify_type", 64);
            ub = moneyNullable(o, "reward_ub"); token = moneyNullable(o, "reward_token");
            JSONObject q = o.getJSONObject("qualification"); eligibility = text(q, "state", 32);
            if (!Arrays.asList("met", "not_met", "dedicated", "unknown").contains(eligibility))
                throw new JSONException("Unknown qualification state");
            // q.isNull is also true for a missing key, so progress may be absent or null.
            basis = text(q, "basis", 4096); progress = q.isNull("progress") ? null : text(q, "progress", 64);
            navigation = text(o, "navigation", 64);
            if (!NAV.contains(navigation)) throw new JSONException("Unreviewed task navigation");
            claimScope = text(o, "legacy_claim_scope", 64);
            // The completion key must exist; a non-null value is parsed as a completion Record,
            // which requires both settlement flags to be false.
            completion = o.get("completion") == JSONObject.NULL ? null
                : new Record(o.getJSONObject("completion"), true);
        }
    }

    public static final class Record {
        public final String id, code, ub, token, created, title, taskId, signDate;
        public final boolean codeMatches;
        Record(JSONObject o, boolean completion) throws JSONException {
            id = Learning.id(text(o, "id", 20), false); code = text(o, "task_code", 64);
            ub = Learning.amount(text(o, "ub_reward", 64));
            token = Learning.amount(text(o, "token_reward", 64));
            created = optional(o, "created_at", 64); title = optional(o, "title_snapshot", 256);
            // The Learning.id result is discarded here, so the raw text is stored after the check.
            taskId = optional(o, "task_id", 20); if (!taskId.isEmpty()) Learning.id(taskId, true);
            signDate = optional(o, "sign_date", 32);
            // Reward rows default to true without reading the field; completion rows must carry an
            // exact boolean.
            codeMatches = !completion || bool(o, "task_code_matches");
            if (completion && (!Boolean.FALSE.equals(o.opt("ledger_reconciled"))
                    || !Boolean.FALSE.equals(o.opt("settlement_verified"))))
                throw new JSONException("Completion is not settlement proof");
        }
    }

    public static final class Page {
        public final String uid, date, next;
        public final Request request;
        public final boolean more;
        public final List<Item> items;
        public final List<Record> records;
        Page(String uid, Request request, String date, boolean more, String next,
                List<Item> items, List<Record> records) {
            this.uid = uid; this.request = request; this.date = date; this.more = more; this.next = next;
            // The lists are copied before they are wrapped, so later changes to the caller's lists
            // do not show through.
            this.items = Collections.unmodifiableList(new ArrayList<Item>(items));
            this.records = Collections.unmodifiableList(new ArrayList<Record>(records));
            int n = items.size() + records.size();
            // For example, 12 rows with more false and next null pass, 30 rows with more true need
            // a non-null next, and 31 rows always fail.
            if (n > 30 || more && (n != 30 || next == null) || !more && next != null)
                throw new IllegalArgumentException("Original bounded task page required");
            if (more) {
                Learning.id(next, false);
                // When more is true the rows number exactly 30, so index n - 1 is 29; only the
                // list parse filled for this kind is read. The cursor must equal that row's id and
                // differ from the request's before, so paging moves forward.
                String last = request.rewards ? records.get(n - 1).id : items.get(n - 1).id;
                if (!last.equals(next) || next.equals(request.before))
                    throw new IllegalArgumentException("Original task cursor changed");
            }
        }
    }
}
