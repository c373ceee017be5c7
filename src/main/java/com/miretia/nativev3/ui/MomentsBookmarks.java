/*
 * Keeps a per-user list of bookmarked moments posts in a local JSON store and lists them in a
 * dialog; each entry is a post id plus an optional image id. Disk reads and writes run on the
 * runtime's chatDisk executor. A result reaches the UI thread only while the captured session, the
 * activity and the caller's liveness check all still hold. Entries are matched by their post and
 * image pair. Text entries open the post detail, while image entries are fetched again from the
 * server before the viewer opens.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MomentsBookmarks {
    private MomentsBookmarks() {}

    /**
     * The store is keyed by the captured session's uid and the "moments_bookmarks" name, so each
     * account reads and writes its own list.
     */
    private static SupportTextDraftStore store(MainActivity activity,
            SessionManager.Capture session) {
        return new SupportTextDraftStore(
            activity.runtime().storageContext(), session.stamp.uid, "moments_bookmarks");
    }

    /**
     * The session is captured on the caller's thread and checked again on the disk thread, so a
     * session change between the two drops the write. Invalid ids or a stale caller return
     * silently, with no toast.
     */
    static void add(MainActivity activity, String post, String image,
            java.util.function.BooleanSupplier current) {
        SessionManager.Capture session = activity.runtime().sessions.capture();
        if (session == null || !valid(post, image) || !current.getAsBoolean()) return;
        activity.runtime().chatDisk.execute(() -> {
            if (!activity.runtime().sessions.current(session)) return;
            try {
                // The root is rebuilt with only an "items" array: the new entry first, then every
                // old entry except one with the same post and image. Saving B into [A, B] gives [B
                // with a new saved_at, A], so saving again moves the entry to the top instead of
                // duplicating it.
                store(activity, session).update(root -> {
                    JSONArray source = root.optJSONArray("items");
                    JSONArray items = new JSONArray().put(new JSONObject()
                        .put("post", post)
                        .put("image", image)
                        .put("saved_at", System.currentTimeMillis()));
                    if (source != null) {
                        for (int i = 0; i < source.length(); i++) {
                            JSONObject item = source.optJSONObject(i);
                            // An entry is kept when either id differs, so the same post with a
                            // different image stays a separate bookmark.
                            if (item != null && (!post.equals(item.optString("post"))
                                    || !image.equals(item.optString("image")))) {
                                items.put(item);
                            }
                        }
                    }
                    return new JSONObject().put("items", items);
                });
                say(activity, session, current, "已收藏到本机");
            } catch (Exception ignored) {
                say(activity, session, current, "暂时无法收藏，请重试");
            }
        });
    }

    /**
     * Loads on the disk thread and builds the dialog on the UI thread, then hands the shown dialog
     * to shown so the caller can hold or dismiss it.
     */
    static void show(MainActivity activity, java.util.function.BooleanSupplier current,
            java.util.function.Consumer<AlertDialog> shown) {
        SessionManager.Capture session = activity.runtime().sessions.capture();
        if (session == null || !current.getAsBoolean()) return;
        activity.runtime().chatDisk.execute(() -> {
            if (!activity.runtime().sessions.current(session)) return;
            List<JSONObject> items = new ArrayList<>();
            try {
                JSONArray array = store(activity, session).load().optJSONArray("items");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Entries that fail valid are skipped, so a damaged store still lists its
                        // good entries and openItem only gets well-formed ids.
                        if (item != null && valid(item.optString("post"), item.optString("image"))) {
                            items.add(item);
                        }
                    }
                }
            } catch (Exception ignored) {
                say(activity, session, current, "暂时无法读取收藏");
                return;
            }
            activity.runOnUiThread(() -> {
                // Checked again because the activity may be finishing or the session may have
                // changed by the time the UI thread runs this.
                if (!current(activity, session, current)) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("本机社区收藏");
                if (items.isEmpty()) {
                    builder.setMessage("暂无收藏");
                } else {
                    // labels is built in items order, so the index from either list dialog maps
                    // straight back to items.get(index).
                    String[] labels = new String[items.size()];
                    java.text.DateFormat day = android.text.format.DateFormat.getDateFormat(activity);
                    java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.get(i);
                        java.util.Date date = new java.util.Date(item.optLong("saved_at"));
                        // An empty image id marks a text bookmark; the label is just the kind plus
                        // the local date and time of saved_at.
                        labels[i] = (item.optString("image").isEmpty() ? "动态文字" : "动态图片")
                            + " · " + day.format(date) + " " + time.format(date);
                    }
                    builder.setItems(labels, (dialog, which) -> {
                        if (!current(activity, session, current)) return;
                        JSONObject item = items.get(which);
                        openItem(activity, session, current, item.optString("post"),
                            item.optString("image"));
                    });
                    builder.setNeutralButton("移除收藏", (dialog, which) ->
                        PageTheme.dialog(new AlertDialog.Builder(activity)
                            .setTitle("选择要移除的收藏")
                            .setItems(labels, (target, index) -> remove(
                                activity, session, current, items.get(index)))
                            .setNegativeButton("取消", null).show()));
                }
                AlertDialog dialog = builder.setNegativeButton("关闭", null).show();
                PageTheme.dialog(dialog);
                shown.accept(dialog);
            });
        });
    }

    /**
     * Rewrites the store without every entry whose post and image both equal the target's.
     * Matching by value rather than position still finds an entry that a later save moved.
     */
    private static void remove(MainActivity activity, SessionManager.Capture session,
            java.util.function.BooleanSupplier current, JSONObject target) {
        if (!current(activity, session, current)) return;
        activity.runtime().chatDisk.execute(() -> {
            if (!activity.runtime().sessions.current(session)) return;
            try {
                store(activity, session).update(root -> {
                    JSONArray source = root.optJSONArray("items");
                    JSONArray items = new JSONArray();
                    if (source != null) {
                        for (int i = 0; i < source.length(); i++) {
                            JSONObject item = source.optJSONObject(i);
                            if (item != null && (!target.optString("post").equals(item.optString("post"))
                                    || !target.optString("image").equals(item.optString("image")))) {
                                items.put(item);
                            }
                        }
                    }
                    return new JSONObject().put("items", items);
                });
                say(activity, session, current, "已移除收藏");
            } catch (Exception ignored) {
                say(activity, session, current, "暂时无法移除收藏");
            }
        });
    }

    /**
     * For an image bookmark the post is fetched again. The viewer opens at the matching
     * attachment's index only if the response carries this post id and its media still holds an
     * attachment with the saved id and an image/ mime type. Any other outcome shows a toast.
     */
    private static void openItem(MainActivity activity, SessionManager.Capture session,
            java.util.function.BooleanSupplier current, String post, String image) {
        if (image.isEmpty()) {
            activity.show(MomentsFragment.detail(post), true);
            return;
        }
        activity.runtime().api.post("api_moments_v3.php", "detail",
            MomentsFragment.fields("post_id", post), result -> {
                if (!current(activity, session, current)) return;
                JSONArray media = result.status == LegacyApiClient.Status.SUCCESS
                    && result.data != null && post.equals(result.data.optString("id"))
                    ? result.data.optJSONArray("media") : null;
                if (media != null) {
                    for (int i = 0; i < media.length(); i++) {
                        JSONObject attachment = media.optJSONObject(i);
                        if (attachment != null && image.equals(attachment.optString("id"))
                                && attachment.optString("mime").startsWith("image/")) {
                            activity.show(MomentsViewerFragment.create(media, i, post,
                                MomentsTextActions.mayExport(result.data)), true);
                            return;
                        }
                    }
                }
                AppTheme.toast(activity, "原动态图片已删除或暂不可见");
            });
    }

    /**
     * post must be 1 to 19 digits without a leading zero, so "42" passes while "042" and "0" fail.
     * image must be empty or exactly 32 lowercase hex characters.
     */
    private static boolean valid(String post, String image) {
        return post.matches("[1-9][0-9]{0,18}")
            && (image.isEmpty() || image.matches("[a-f0-9]{32}"));
    }

    /**
     * Gate before any UI work: the activity is not finishing, the captured session is still
     * current, and the caller's supplier returns true.
     */
    private static boolean current(MainActivity activity,
            SessionManager.Capture session, java.util.function.BooleanSupplier live) {
        return !activity.isFinishing() && activity.runtime().sessions.current(session)
            && live.getAsBoolean();
    }

    /**
     * The gate is evaluated on the UI thread when the toast runs. A message from a finished
     * background task is dropped if the screen or session changed meanwhile.
     */
    private static void say(MainActivity activity, SessionManager.Capture session,
            java.util.function.BooleanSupplier live, String message) {
        activity.runOnUiThread(() -> { if (current(activity, session, live))
            AppTheme.toast(activity, message); });
    }
}
