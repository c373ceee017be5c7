package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.printing.MeshPreview;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintFlowPolicy;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
    /** 错误文本以此前缀标记本地失败。 */
    private static final String ERR = "\u001f";
    private static final int RECOVERY_WAIT_MS = 6000;
    private static final int REFERENCE_REQUEST = 8101;
    private static final int MODEL_REQUEST = 8105;

    private static final int MESH_VIEW_HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Dialog> dialogs = new ArrayList<>();
    private String page;
    private String id;
    private JSONArray works;
    private JSONObject project = new JSONObject();
    private JSONObject pending;
    private Uri reference;
    private boolean alive;
    private boolean busy;
    private boolean reading;
    private int readVersion;
    private PrintClient api;
    private MainActivity h;
    private Button recoveryAction;
    private LinearLayout footer;
    private LinearLayout body;
    private String downloadAsset = "";
    private boolean detailsOpen;
    private MeshPreview liveMesh;
    private SupportTextDraftStore drafts;
    private SupportTextDraftStore journal;
    private Ui u;

    /**
     * Tagged actions are enabled only when idle with nothing pending. The recovery button needs
     * just !busy, since it is how a pending action gets resolved.
     */
    private void syncActions() {
        if (footer == null) return;
        for (LinearLayout layout : new LinearLayout[]{footer, body}) {
            for (int index = 0; index < layout.getChildCount(); index++) {
                View view = layout.getChildAt(index);
                if ("print-action".equals(view.getTag())) view.setEnabled(!busy && pending == null);
            }
        }
        if (recoveryAction != null) recoveryAction.setEnabled(!busy);
    }

    /**
     * Stores the reference together with the work id, so restoreReference never attaches it to
     * another work. A null reference is stored as an empty string.
     */
    private void rememberReference() {
        if (drafts == null) return;
        try {
            JSONObject draft = drafts.load();
            draft.put("reference", reference == null ? "" : reference.toString())
                    .put("reference_project", id);
            drafts.save(draft);
        } catch (Exception ignored) {
            say("参考图选择未保存，请保持本页后重试。");
        }
    }

    /**
     * Never overwrites an in-memory reference. It accepts a draft with no work id or a matching
     * one, and only content: URIs.
     */
    private void restoreReference() {
        if (reference != null || drafts == null) return;
        try {
            JSONObject draft = drafts.load();
            String project = draft.optString("reference_project"), value = draft.optString("reference");
            if ((project.isEmpty() || project.equals(id)) && !value.isEmpty()) {
                Uri restored = Uri.parse(value);
                if ("content".equals(restored.getScheme())) reference = restored;
            }
        } catch (Exception ignored) {
        }
    }

    private void continueCreatedWork() {
        if (!current() || busy || pending != null
                || !com.miretia.nativev3.printing.PrintFlowPolicy.mayContinueCreation(id, stage())) return;
        // Captured so the check and the upload stay tied to the work this started for.
        final String expected = id;
        final Object[] bound = {"id", id};
        busy = true;
        syncActions();
        say("正在核对原作品…");
        api.call("project", PrintClient.obj(bound), (response, error) -> {
            if (!current()) return;
            JSONObject receivedProject = response == null ? null : response.optJSONObject("project");
            if (receivedProject == null || !expected.equals(receivedProject.optString("id"))) {
                busy = false;
                syncActions();
                say(error == null || error.isEmpty() ? "原作品暂无法读取，请重试。" : error);
                return;
            }
            project = receivedProject;
            busy = false;
            syncActions();
            restoreReference();
            // Re-checked against the freshly fetched stage, which may have moved since the first
            // check.
            if (!com.miretia.nativev3.printing.PrintFlowPolicy.mayContinueCreation(id, stage())) {
                render();
                return;
            }
            if (reference == null) {
                generate();
                return;
            }
            busy = true;
            syncActions();
            say("正在上传当前作品的参考图…");
            api.upload(h, expected, reference, "reference", (uploaded, uploadError) -> {
                if (!current()) return;
                busy = false;
                syncActions();
                if (uploaded == null) {
                    render();
                    say((uploadError == null ? "参考图上传未完成。" : uploadError) + " 已保留原作品，可继续重试。");
                    return;
                }
                // The reference is cleared and persisted only after a successful upload. On
                // failure it is kept, so a retry uploads the same image.
                reference = null;
                rememberReference();
                generate();
            });
        });
    }

    private void drawViewer() {
        hint("单指旋转 · 双指缩放，查看实际生产网格。");
        LinearLayout frame = u.col();
        u.add(body, frame, MESH_VIEW_HEIGHT);
        loadViewerMesh(frame);
        Button reset = u.button("重置视角", false, () -> {
            if (current() && liveMesh != null) liveMesh.resetView();
        });
        reset.setTag("print-mesh-reset");
        reset.setEnabled(false);
        u.add(footer, reset, 50);
        u.gap(footer, 8);
        row("下载完整模型", "原始3MF", () -> download(asset("model"), "model.3mf"));
    }

    /** 载入当前作品的生产网格并放入预览区。 */
    private void loadViewerMesh(LinearLayout frame) {
        // Pause the old preview before dropping it. The reset button stays disabled until a new
        // mesh is attached.
        if (liveMesh != null) {
            liveMesh.onPause();
            liveMesh = null;
        }
        frame.removeAllViews();
        View reset = footer.findViewWithTag("print-mesh-reset");
        if (reset != null) reset.setEnabled(false);
        TextView status = u.text("正在载入3D模型…", 14, 0xff909090, false);
        status.setGravity(Gravity.CENTER);
        u.add(frame, status, 260);

        String meshAsset = asset("mesh");
        if (meshAsset.isEmpty()) {
            status.setText("模型文件尚未就绪，请返回作品刷新。");
            return;
        }
        api.geometry(meshAsset, (mesh, error) -> {
            // Skip the result if the page changed or a re-render replaced the frame, so the mesh
            // never lands in a detached view.
            if (!current() || !"viewer".equals(page) || frame.getParent() != body) return;
            if (mesh != null) {
                try {
                    liveMesh = new MeshPreview(h, mesh);
                    frame.removeAllViews();
                    u.add(frame, liveMesh, MESH_VIEW_HEIGHT);
                    View ready = footer.findViewWithTag("print-mesh-reset");
                    if (ready != null) ready.setEnabled(true);
                    return;
                } catch (Exception ignored) {
                    error = "模型暂无法预览，可下载完整3MF查看。";
                }
            }
            status.setText(error == null ? "模型载入失败，请重试。" : error);
            Button retry = u.button("重新载入模型", false, () -> loadViewerMesh(frame));
            u.add(frame, retry, 48);
        });
    }

    /**
     * Order matters here: client_id is added and the pending action is journaled before the call,
     * so a lost reply can later be matched through its receipt. If journaling fails, nothing is
     * sent.
     */
    private void act(String action, JSONObject source, Runnable after) {
        if (!current() || busy || pending != null) return;
        try {
            source.put("client_id", PrintClient.key());
            pending = PrintClient.obj("action", action, "payload", source);
            journal.save(PrintClient.obj("pending", pending));
        } catch (Exception ignored) {
            pending = null;
            say("当前操作尚未提交，请重试。");
            return;
        }
        readVersion++;
        reading = false;
        busy = true;
        syncActions();
        say("正在提交…");
        api.call(action, source, (response, error) -> {
            if (!current()) return;
            busy = false;
            syncActions();
            if (response == null) {
                // A null response whose error starts with ERR is treated as never submitted, so
                // the journal and pending are cleared. Any other null response is ambiguous and
                // goes to the receipt lookup instead.
                if (error != null && error.startsWith(ERR)) {
                    try {
                        journal.save(new JSONObject());
                        pending = null;
                    } catch (Exception ignored) {
                    }
                    render();
                    say(error);
                } else {
                    say("正在核对本次提交。");
                    recover();
                }
                return;
            }
            // after runs only when the reply belongs to the still-pending client_id and the
            // journal was cleared.
            if (ownsPending(source.optString("client_id")) && accepted(response)) after.run();
        });
    }

    /**
     * Clears the journal before applying the response. If that save fails, pending stays set and
     * actions stay locked, so the same action cannot be submitted twice. A null response leaves
     * pending untouched.
     */
    private boolean accepted(JSONObject response) {
        if (response == null) {
            say("原操作回执不完整，请重新核对。");
            return false;
        }
        try {
            journal.save(new JSONObject());
            pending = null;
        } catch (Exception ignored) {
            say("操作已完成，回执记录尚未保存，请刷新");
            return false;
        }
        if (response.optJSONObject("project") != null) {
            project = response.optJSONObject("project");
            // Keeps the current id when the returned project has none.
            id = project.optString("id", id);
            restoreReference();
        }
        // The pairing-code dialog is tracked, so onDestroyView dismisses it.
        if (response.has("code")) {
            final String code = response.optString("code");
            Dialog dialog = new AlertDialog.Builder(h).setTitle("连接端配对码")
                    .setMessage(code + "\n\n10分钟有效，仅输入你自己的电脑连接端。")
                    .setPositiveButton("复制", (x, y) -> ((ClipboardManager) h.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("示例3D打印配对码", code)))
                    .setNegativeButton("关闭", null).create();
            dialogs.add(dialog);
            dialog.show();
            PageTheme.dialog(dialog);
        }
        say("");
        syncActions();
        return true;
    }

    private void recover() {
        if (pending == null || !current()) return;
        JSONObject saved = pending.optJSONObject("payload");
        if (saved == null) return;
        api.call("receipt", PrintClient.obj("client_id", saved.optString("client_id")),
                (response, error) -> {
            if (!current()) return;
            if (response != null && response.optBoolean("found")) {
                // Ignore the receipt if pending was replaced while the lookup ran.
                if (!ownsPending(saved.optString("client_id"))) return;
                // Read the action before accepted(), which clears pending.
                String action = pending.optString("action");
                if (accepted(response.optJSONObject("receipt"))) {
                    page = com.miretia.nativev3.printing.PrintFlowPolicy.recoveredPage(action, stage(), page);
                    render();
                    load();
                }
                return;
            }
            say("原操作回执尚未确认，使用同一编号重试可避免重复。");
            // Remove any earlier recovery button, so the footer holds at most one.
            if (recoveryAction != null && recoveryAction.getParent() instanceof ViewGroup) {
                ((ViewGroup) recoveryAction.getParent()).removeView(recoveryAction);
            }
            recoveryAction = u.button("恢复原操作", false, () -> {
                if (busy || pending == null) return;
                busy = true;
                syncActions();
                // Re-sends the saved payload with its original client_id, so the retry carries the
                // same number as the first attempt.
                api.call(pending.optString("action"), saved, (reply, recoveryError) -> {
                    busy = false;
                    syncActions();
                    // A reply is only applied while pending still carries this client_id.
                    if (reply == null || !ownsPending(saved.optString("client_id"))) {
                        say(recoveryError);
                        return;
                    }
                    String action = pending.optString("action");
                    if (!accepted(reply)) return;
                    page = com.miretia.nativev3.printing.PrintFlowPolicy.recoveredPage(action, stage(), page);
                    render();
                    load();
                });
            });
            u.add(footer, recoveryAction, 48);
            syncActions();
        });
    }

    /**
     * The action runs only if the fragment is still current when confirmed.
     */
    private void confirm(String title, String message, Runnable action) {
        Dialog dialog = new AlertDialog.Builder(h).setTitle(title).setMessage(message)
                .setNegativeButton("返回", null).setPositiveButton("确认", (x, y) -> {
            if (current()) action.run();
        }).create();
        dialogs.add(dialog);
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * The draft is saved before the picker takes the foreground.
     */
    private void pick(int code) {
        saveDraft();
        if (!MediaPicker.open(this, "image/*", code)) {
            h.notice("无法打开相册", "请检查系统相册是否可用");
        }
    }

    /** 交给外部浏览器打开连接端下载页。 */
    private void openConnectorDownload() {
        final String target = "https://chat.example/print3d/";
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Uses the first exported activity from another package, so the link never resolves back
        // into this app.
        for (ResolveInfo candidate : h.getPackageManager().queryIntentActivities(probe, 0)) {
            if (candidate.activityInfo == null || !candidate.activityInfo.exported
                    || h.getPackageName().equals(candidate.activityInfo.packageName)) continue;
            probe.setClassName(candidate.activityInfo.packageName, candidate.activityInfo.name);
            try {
                startActivity(probe);
            } catch (Exception ignored) {
                say("请在浏览器打开 " + target);
            }
            return;
        }
        say("请在电脑浏览器打开 " + target);
    }

    /**
     * The path is kept in downloadAsset and in instance state, because the target file arrives
     * later in onActivityResult.
     */
    private void download(String path, String fileName) {
        if (path.isEmpty()) {
            say("文件尚未生成");
            return;
        }
        downloadAsset = path;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, fileName), 8103);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled results and results without a URI are ignored.
        if (!current() || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri picked = data.getData();
        if (request == MODEL_REQUEST) {
            // Only content: URIs are accepted for local models.
            if ("content".equals(picked.getScheme())) go("local_model", picked.toString());
            return;
        }
        if (request == 8104) {
            api.downloadCatalog(h, downloadAsset, picked, (file, error) -> say(error));
            return;
        }
        if (request == REFERENCE_REQUEST) {
            try {
                // A persistable grant lets the stored reference be read in later sessions. If the
                // provider refuses, the reference is still kept for now.
                h.getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            reference = picked;
            rememberReference();
            saveDraft();
            render();
            say("参考图已选择，将随当前作品上传");
            return;
        }
        if (request == 8103) {
            // The remembered asset is checked before anything is written to the chosen file.
            if (!com.miretia.nativev3.printing.PrintFlowPolicy.savedAsset(downloadAsset)) {
                say("文件信息已失效，请回到原作品重新选择下载。");
                return;
            }
            api.download(h, downloadAsset, picked, (file, error) -> say(error));
            return;
        }
        if (request == 8102) {
            busy = true;
            syncActions();
            MallClient mall = new MallClient(h.runtime());
            mall.upload(h, picked, (file, error, type, ready) -> {
                busy = false;
                syncActions();
                // The mall client is closed even when the fragment is no longer current.
                mall.close();
                if (!current()) return;
                if (file == null) {
                    say(error);
                    return;
                }
                // Built as a draft with zero stock and an empty price, to be completed on the edit
                // page.
                JSONObject source = PrintClient.obj(
                        "title", project.optString("title"), "category", "生活好物",
                        "specification", doc().optString("material") + " · "
                                + n(doc().opt("width")) + "mm",
                        "description", "3D打印定制成品。材料与尺寸以商品规格为准。",
                        "price", "", "stock", "0", "shipping", "0", "status", "draft",
                        "images", new JSONArray().put(file.optString("url")), "rules", new JSONObject());
                Bundle values = new Bundle();
                values.putString("print3d_product", source.toString());
                h.openDetail("mall-edit", values);
            });
        }
    }

    /** 作品列表中是否有仍需轮询的制作。 */
    private boolean hasActiveWork() {
        if (works == null) return false;
        for (int index = 0; index < works.length(); index++) {
            JSONObject item = works.optJSONObject(index);
            if (item == null) continue;
            String value = item.optString("stage");
            if (com.miretia.nativev3.printing.PrintFlowPolicy.poll(
                    com.miretia.nativev3.printing.PrintFlowPolicy.pageForStage(value), value)) return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (liveMesh != null) liveMesh.onResume();
        // Remove first, so repeated resumes never queue a second poll.
        handler.removeCallbacks(poll);
        if (alive) {
            handler.postDelayed(poll, RECOVERY_WAIT_MS);
        }
    }

    @Override
    public void onPause() {
        closeLanDiscovery();
        saveDraft();
        if (liveMesh != null) liveMesh.onPause();
        // No polling while paused.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("page", page);
        bundle.putString("id", id);
        bundle.putString("downloadAsset", downloadAsset);
        bundle.putBoolean("detailsOpen", detailsOpen);
    }

    @Override
    public void onDestroyView() {
        closeLanDiscovery();
        saveDraft();
        if (liveMesh != null) {
            liveMesh.onPause();
            liveMesh = null;
        }
        // Removing every callback and message stops pending polls after the view is gone. Dialogs
        // are dismissed so none outlive it.
        alive = false;
        handler.removeCallbacksAndMessages(null);
        if (api != null) api.close();
        for (Dialog dialog : dialogs) dialog.dismiss();
        dialogs.clear();
        super.onDestroyView();
    }
}
