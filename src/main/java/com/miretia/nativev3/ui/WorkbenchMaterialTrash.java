/*
 * Keeps a list of deleted material ids in a shop's draft data and later deletes their media files.
 * mark only edits the JSONObject it is given, so the caller must save it. clean loads the draft,
 * deletes the file of each listed id that is well formed and no longer among the materials, then
 * rewrites the list on the latest stored state so ids added meanwhile survive. Any failure leaves
 * the list as it was.
 */
package com.miretia.nativev3.ui;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recoverable retry trash for draft materials.
 */
public final class WorkbenchMaterialTrash {
    private static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private WorkbenchMaterialTrash() {}
    /**
     * Rejects ids that are not lowercase UUIDs with a JSONException; an id already listed is not
     * added twice.
     */
    public static void mark(JSONObject data, String id) throws JSONException {
        if (id == null || !id.matches(UUID)) throw new JSONException("Invalid material identity");
        JSONArray deleted = data.optJSONArray("deleted_materials");
        if (deleted == null) deleted = new JSONArray();
        for (int index = 0; index < deleted.length(); index++)
            if (id.equals(deleted.optString(index))) return;
        deleted.put(id);
        data.put("deleted_materials", deleted);
    }
    /**
     * Removes only trash whose exact owner-owned file is already absent or
     * was deleted; every other state remains untouched.
     */
    public static synchronized void clean(Context context, String uid, String shopId) {
        // Both ids must be positive decimal numbers of up to 19 digits; anything else returns
        // without touching storage.
        if (!uid.matches("[1-9][0-9]{0,18}") || !shopId.matches("[1-9][0-9]{0,18}")) return;
        try {
            SupportTextDraftStore store = new SupportTextDraftStore(context, uid,
                    "workbench_shop_" + shopId);
            JSONObject data = store.load();
            JSONArray deleted = data.optJSONArray("deleted_materials");
            JSONArray materials = data.optJSONArray("materials");
            if (deleted == null || deleted.length() == 0) return;
            Set<String> active = new HashSet<>();
            if (materials != null) for (int index = 0; index < materials.length(); index++) {
                JSONObject material = materials.optJSONObject(index);
                if (material != null) active.add(material.optString("id"));
            }
            File directory = new File(context.getFilesDir(),
                    "workbench_media/" + uid + "/" + shopId).getCanonicalFile();
            JSONArray retained = new JSONArray();
            Set<String> removed = new HashSet<>();
            boolean changed = false;
            for (int index = 0; index < deleted.length(); index++) {
                String id = deleted.optString(index);
                // Malformed ids and ids whose material is active again stay in the trash
                // untouched.
                if (!id.matches(UUID) || active.contains(id)) { retained.put(id); continue; }
                File file = new File(directory, id).getCanonicalFile();
                // An id counts as removed when its canonical file sits directly in the shop
                // directory and either is already missing or was a regular file that delete
                // removed; anything else is retained for a later retry.
                if (!directory.equals(file.getParentFile()) || (file.exists()
                        && (!file.isFile() || !file.delete())))
                    { retained.put(id); continue; }
                removed.add(id); changed = true;
            }
            if (changed) {
                // Filters the freshly loaded list rather than writing back retained, so ids marked
                // between load and update are not lost.
                store.update(latest -> {
                    JSONArray old = latest.optJSONArray("deleted_materials");
                    JSONArray next = new JSONArray();
                    if (old != null) for (int index = 0; index < old.length(); index++) {
                        String id = old.optString(index);
                        if (!removed.contains(id)) next.put(id);
                    }
                    latest.put("deleted_materials", next);
                    return latest;
                });
            }
        } catch (Exception ignored) {}
    }
}
