/*
 * Shows the text actions for a post's detail: copy the full text, bookmark it, and share it only
 * when `mayExport` allows. Copy works on the content already loaded. Share fetches the detail
 * again and rechecks it before sending anything.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class MomentsTextActions {
    private MomentsTextActions() { }

    /**
     * Returns null when `alive` is already false. The copied text is read from `detail` when the
     * dialog opens, while share fetches it again.
     */
    static AlertDialog show(MainActivity host, JSONObject detail, BooleanSupplier alive) {
        if (!alive.getAsBoolean()) return null;
        String content = detail.optString("content");
        String[] names = mayExport(detail)
                ? new String[]{"复制全文", "收藏文字", "转发文字"}
                : new String[]{"复制全文", "收藏文字"};
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("动态文字")
                .setItems(names, (ignored, item) -> {
                    if (!alive.getAsBoolean()) return;
                    if (item == 0) copy(host, content);
                    else if (item == 1)
                        MomentsBookmarks.add(host, detail.optString("id"), "", alive);
                    else share(host, detail.optString("id"), alive);
                }).setNegativeButton("取消", null).show();
        PageTheme.dialog(dialog);
        return dialog;
    }

    /**
     * A post may be shared outside the app when its visibility is "public" or it belongs to the
     * current user. `MomentsPhotoActions` uses the same rule for image share and edit.
     */
    static boolean mayExport(JSONObject detail) {
        return "public".equals(detail.optString("visibility"))
                || detail.optBoolean("is_self");
    }

    private static void copy(MainActivity host, String content) {
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            AppTheme.toast(host, "系统剪贴板暂不可用"); return;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("动态文字", content));
            // From API 33 the system shows its own copy confirmation, so the app toast is only
            // shown below that.
            if (Build.VERSION.SDK_INT < 33) AppTheme.toast(host, "已复制全文");
        } catch (RuntimeException error) {
            AppTheme.toast(host, "暂时无法复制，请重试");
        }
    }

    private static void share(MainActivity host, String post, BooleanSupplier alive) {
        host.runtime().api.post("api_moments_v3.php", "detail",
                MomentsFragment.fields("post_id", post), result -> {
            if (!alive.getAsBoolean()) return;
            JSONObject detail = result.data;
            // The fresh detail must match the post, still be exportable and have non-empty
            // content. Otherwise nothing is shared.
            if (result.status != LegacyApiClient.Status.SUCCESS || detail == null
                    || !post.equals(detail.optString("id"))
                    || !mayExport(detail)
                    || detail.optString("content").isEmpty()) {
                AppTheme.toast(host, "暂时无法转发这条动态"); return;
            }
            NativeShare.text(host, "转发社区文字", detail.optString("content"));
        });
    }
}
