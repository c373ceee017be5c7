/*
 * One fragment serves four routes: course cover, video entry, rich entry and the owner's upload
 * library. load checks the course id and session, then chains asynchronous steps: pending upload,
 * pending submission, and then either the library or capability, editor revision and local draft
 * before drawing the form. Each callback first checks live(g), so an answer from an older load or
 * another account is dropped. Picked files and recordings go through select, upload and change,
 * which saves the draft. submit builds the fields, validates them as a stored intent would, sends
 * them, and acked reloads with a notice.
 */
package com.miretia.nativev3.ui.details;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.learning.Learning;
import com.miretia.nativev3.learning.LearningAudioCapture;
import com.miretia.nativev3.learning.LearningMediaDraft;
import com.miretia.nativev3.learning.LearningMediaIntent;
import com.miretia.nativev3.learning.LearningMediaRepository;
import com.miretia.nativev3.learning.LearningPickedFile;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Course cover, video and rich (image, text, audio) entry, and the owner's upload library. Files
 * are uploaded under a stored intent first; an unconfirmed upload or submission must be checked or
 * cancelled before anything new is sent.
 */
public final class LearningMediaEditorPage extends DetailScreen {
    private static final List<String> PAGES = Arrays.asList("learning-cover-editor", "learning-video-editor",
            "learning-rich-editor", "learning-upload-library");
    /**
     * Request codes for the document picker and the microphone permission.
     */
    private static final int PICK = 7431, MIC = 7432;
    private LearningMediaRepository repo;
    private SessionManager.Capture owner;
    private LearningMediaDraft draft;
    /**
     * revision comes from the editor and is sent on submit; picking is the purpose of the open
     * pick; before is the library cursor, "" for the first page; notice is shown once after the
     * next load.
     */
    private String revision, picking = "", before = "", notice = "";
    /**
     * Largest upload allowed; 0 means uploads are off, so picking and recording refuse.
     */
    private long max;
    private EditText title, text, sort;
    private LearningAudioCapture recorder;
    private Button more;
    /**
     * Set while a file, recording, submission or library read is in flight, so that a second
     * operation does not start.
     */
    private boolean busy;

    public static Fragment create(String route, Bundle args) {
        if (!PAGES.contains(route)) return null;
        Fragment page = new LearningMediaEditorPage();
        Bundle values = args == null ? new Bundle() : new Bundle(args);
        // The route is stored in the arguments, and every mode check reads it back.
        values.putString("media_page", route);
        page.setArguments(values);
        return page;
    }

    private String page() { return scope().getString("media_page", ""); }
    private String course() { return scope().getString("course_id", ""); }
    private boolean cover() { return page().equals("learning-cover-editor"); }
    private boolean video() { return page().equals("learning-video-editor"); }

    @Override protected String title() {
        return cover() ? "课程封面" : video() ? "录入视频" : page().equals("learning-rich-editor") ? "录入图文音" : "本人已上传文件";
    }

    /**
     * g must equal the current generation and the repository must still accept the captured owner.
     */
    private boolean live(int g) { return isAdded() && g == generation && owner != null && repo.current(owner); }

    /**
     * Shows the error with a retry that runs load again; stale callbacks do nothing.
     */
    private void failed(int g, String error) { if (!live(g)) return; busy = false; state.setText(error); retry(this::load); }

    @Override protected void load() {
        // Any running recording is closed before the page starts over.
        clear(); busy = false; closeRecorder();
        repo = host().runtime().learningMediaOperations; owner = repo.capture();
        // An invalid course id stops here with a message.
        try { Learning.id(course(), false); } catch (IllegalArgumentException invalid) { state.setText("请从课程维护页重新进入"); return; }
        if (owner == null) { state.setText("请重新登录"); return; }
        // Raising generation makes every callback of an earlier load fail live.
        int g = ++generation;
        state.setText("正在核对原提交…");
        // Pending uploads and submissions come first: nothing new is sent while one is unresolved.
        repo.pending(owner, "upload", (upload, uploadError) -> { if (!live(g)) return; if (!uploadError.isEmpty()) { failed(g, uploadError); return; }
            if (upload != null) { recoverUpload(upload); return; }
            repo.pending(owner, "media", (media, mediaError) -> { if (!live(g)) return; if (!mediaError.isEmpty()) { failed(g, mediaError); return; }
                if (media != null) { recoverMedia(media); return; }
                // The library route skips capability, editor and draft.
                if (page().equals("learning-upload-library")) { before = ""; library(g); return; }
                repo.capability(owner, (capability, capabilityError) -> { if (!live(g)) return;
                    // A missing or disabled capability leaves max at 0.
                    max = capability != null && capability.enabled ? capability.max : 0;
                    host().runtime().learningOperations.editor(owner, course(), (editor, editorError) -> { if (!live(g)) return;
                        if (editor == null) { failed(g, editorError); return; }
                        // The editor's revision is kept for submit.
                        revision = editor.revision;
                        repo.draft(owner, course(), page(), (saved, draftError) -> { if (!live(g)) return;
                            // An empty error falls back to a default message.
                            if (saved == null) { failed(g, draftError.isEmpty() ? "本机草稿暂不可读取" : draftError); return; }
                            draft = saved; form();
                            // A pending notice wins; otherwise a capability error, then the
                            // uploads-closed note, else nothing.
                            state.setText(!notice.isEmpty() ? notice : capability == null ? capabilityError : max == 0 ? "学习上传暂未开放，可先整理文字内容。" : "");
                            notice = "";
                        });
                    });
                });
            });
        });
    }

    private EditText input(LinearLayout parent, String label, String value, boolean multiline) {
        ui.add(parent, ui.text(label, 13, 0xFF909090, false), -2);
        EditText field = ui.field(label, false, multiline);
        field.setText(value);
        ui.add(parent, field, -2);
        return field;
    }

    private void form() {
        clear();
        LinearLayout card = card();
        // The cover page has no title, body or order fields; change puts fixed values in their
        // place.
        if (!cover()) {
            title = input(card, "标题", draft.title, false);
            text = input(card, "正文", draft.text, true);
            sort = input(card, "排序", draft.sort, false);
        }
        if (!video()) {
            fact(card, cover() ? "封面图片" : "图片", draft.images.isEmpty() ? "未选择" : draft.images.size() + " 张");
            // A cover holds one image and other pages hold twenty; for example, with 19 images the
            // button still shows and with 20 it is gone.
            if (draft.images.size() < (cover() ? 1 : 20)) ui.add(card, ui.button("选择图片", false, () -> pick("image")), 48);
            // Drops the last receipt; change copies the shorter list into a new one.
            if (!draft.images.isEmpty()) ui.add(card, ui.button("移除最后一张图片", false, () -> change(draft.images.subList(0, draft.images.size() - 1), draft.video, draft.audio)), 48);
        } else {
            fact(card, "视频", draft.video == null ? "未选择" : "已上传 " + draft.video.size + " 字节");
            ui.add(card, ui.button("选择视频", false, () -> pick("video")), 48);
        }
        if (!cover()) {
            fact(card, "音频（可选）", draft.audio == null ? "未选择" : "已上传 " + draft.audio.size + " 字节");
            ui.add(card, ui.button("选择音频", false, () -> pick("audio")), 48);
            // The button toggles between starting and stopping with recorder.
            ui.add(card, ui.button(recorder == null ? "录音" : "结束录音", false, recorder == null ? this::record : this::stopRecording), 48);
            if (draft.audio != null) ui.add(card, ui.button("移除音频", false, () -> change(draft.images, draft.video, null)), 48);
        }
        ui.gap(card, 8);
        ui.add(card, ui.button("提交", true, this::submit), 48);
        hint("只提交本人已上传的文件；原收费登记、访问权与发布状态保持不变。");
    }

    /** Rebuilds the draft from the fields and the given receipts, saves it and redraws. */
    private void change(List<LearningMediaIntent.Uploaded> images, LearningMediaIntent.Uploaded video, LearningMediaIntent.Uploaded audio) {
        // The draft is rebuilt from the fields that are on screen now.
        LearningMediaDraft next;
        try {
            next = new LearningMediaDraft(owner.stamp.uid, course(), page(), cover() ? "" : title.getText().toString(),
                    cover() ? "" : text.getText().toString(), cover() ? "0" : sort.getText().toString().trim(), new ArrayList<>(images), video, audio);
        } catch (RuntimeException invalid) { state.setText("请核对标题、正文长度与排序数字"); return; }
        draft = next;
        // Saving runs in the background; only an error is shown.
        repo.saveDraft(owner, next, (saved, error) -> { if (isAdded() && !error.isEmpty()) state.setText(error); });
        form();
    }

    private void pick(String purpose) {
        // Refused while busy, while uploads are off or while recording.
        if (busy || max == 0 || recorder != null) return;
        picking = purpose;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(purpose + "/*"), PICK);
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        // Only a successful pick with a uri is used, and only when nothing is busy and the draft
        // and owner are loaded.
        if (request != PICK || result != Activity.RESULT_OK || uri == null || busy || draft == null || owner == null) return;
        busy = true;
        // The current generation is captured without being raised, so a reload in the meantime
        // drops this result.
        int g = generation;
        state.setText("正在读取所选文件…");
        repo.select(owner, uri, picking, max, () -> live(g), (file, error) -> {
            // When no file comes back, the error is shown only if the page is still live.
            if (file == null) { if (live(g)) { busy = false; state.setText(error); } return; }
            upload(file, g);
        });
    }

    private void upload(LearningPickedFile file, int g) {
        state.setText("正在上传原文件…");
        repo.startUpload(owner, course(), file, (uploaded, error) -> {
            // The picked file is closed whatever the upload's outcome.
            file.close();
            if (!live(g)) return;
            if (uploaded == null) { failed(g, error); return; }
            busy = false;
            List<LearningMediaIntent.Uploaded> images = new ArrayList<>(draft.images);
            // A cover image replaces the existing one; other pages append.
            if (uploaded.purpose.equals("image")) { if (cover()) images.clear(); images.add(uploaded); }
            LearningMediaDraft prior = draft;
            LearningMediaIntent.Uploaded video = uploaded.purpose.equals("video") ? uploaded : prior.video, audio = uploaded.purpose.equals("audio") ? uploaded : prior.audio;
            change(images, video, audio);
            // A new draft means change accepted the fields. Otherwise the receipt is kept by
            // rebuilding the draft from the last valid text.
            if (draft != prior) { state.setText("文件已上传并核对"); return; }
            String[] typed = cover() ? null : new String[]{title.getText().toString(), text.getText().toString(), sort.getText().toString()};
            draft = new LearningMediaDraft(owner.stamp.uid, course(), page(), prior.title, prior.text, prior.sort, images, video, audio);
            repo.saveDraft(owner, draft, (saved, failure) -> { if (isAdded() && !failure.isEmpty()) state.setText(failure); });
            form();
            // form rebuilt the fields from the last valid text, so what the user typed is put back
            // for correction.
            if (typed != null) { title.setText(typed[0]); text.setText(typed[1]); sort.setText(typed[2]); }
            state.setText("文件已上传；请核对标题、正文长度与排序数字");
        });
    }

    private void record() {
        if (busy || max == 0 || recorder != null) return;
        // Without permission, a request is made and onRequestPermissionsResult calls record again.
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); return;
        }
        try { recorder = LearningAudioCapture.start(getActivity(), max); }
        catch (Exception failure) { state.setText("无法开始录音，请检查麦克风权限"); return; }
        LearningMediaDraft prior = draft;
        // The fields are saved first; if they fail validation, the draft is unchanged and the new
        // recorder is closed.
        change(draft.images, draft.video, draft.audio);
        if (draft == prior) { closeRecorder(); return; }
        state.setText("正在录音…");
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // record is retried only when the permission was granted and a draft is loaded.
        if (code == MIC && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && draft != null) record();
    }

    private void stopRecording() {
        LearningAudioCapture capture = recorder;
        if (capture == null || busy) return;
        // recorder is cleared first, so a second press finds nothing to stop.
        recorder = null; busy = true;
        int g = generation;
        state.setText("正在保存录音…");
        repo.finishRecording(owner, capture, () -> live(g), (file, error) -> {
            // On failure the form is redrawn, so the button offers recording again.
            if (file == null) { if (live(g)) { busy = false; state.setText(error); form(); } return; }
            upload(file, g);
        });
    }

    private void closeRecorder() { if (recorder != null) { recorder.close(); recorder = null; } }

    private void submit() {
        // Needs a loaded draft and revision, and no recording in progress.
        if (busy || draft == null || revision == null || recorder != null) return;
        LearningMediaDraft prior = draft;
        // The current fields are saved first; invalid fields end the submit with change's message.
        change(draft.images, draft.video, draft.audio);
        if (draft == prior) return;
        LearningMediaDraft d = draft;
        String kind = cover() ? "cover" : "media";
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("operation", kind); fields.put("course_id", course()); fields.put("revision", revision);
        // A cover sends only its first image receipt, or "" when there is none.
        if (cover()) fields.put("image_receipt", d.images.isEmpty() ? "" : d.images.get(0).receiptId);
        else {
            JSONArray images = new JSONArray();
            for (LearningMediaIntent.Uploaded image : d.images) images.put(image.receiptId);
            fields.put("title", d.title); fields.put("text_content", d.text); fields.put("entry_mode", video() ? "video" : "rich");
            // Image receipts travel as one JSON array string.
            fields.put("sort_order", d.sort); fields.put("image_receipts", images.toString());
            fields.put("video_receipt", d.video == null ? "" : d.video.receiptId); fields.put("audio_receipt", d.audio == null ? "" : d.audio.receiptId);
        }
        // The same checks the stored intent makes, run before anything is claimed.
        try { new LearningMediaIntent(owner.stamp.uid, "validation_learning_media", kind, course(), fields); }
        catch (Exception invalid) { state.setText(cover() ? "请先上传封面图片" : video() ? "请填写标题与正文，并上传视频" : "请填写标题与正文，并至少上传一张图片"); return; }
        // busy is set only after validation passes, so a rejected form can still be edited.
        busy = true;
        int g = generation;
        state.setText("正在提交资料…");
        // An ack goes to acked; no ack shows the error with a retry.
        repo.submitMedia(owner, kind, course(), fields, (ack, error) -> { if (!live(g)) return; if (ack == null) failed(g, error); else acked(ack); });
    }

    private void acked(LearningMediaIntent.MediaAck ack) {
        // A completed submission empties the saved draft; a cancelled one keeps it.
        if (!ack.cancelled && draft != null) {
            repo.saveDraft(owner, new LearningMediaDraft(owner.stamp.uid, course(), page(), "", "", "0", Collections.emptyList(), null, null), (saved, error) -> {});
        }
        notice = ack.cancelled ? "原提交已取消，迟到请求不会执行。" : "资料已提交并核对。";
        // load runs the pending checks again and shows the notice.
        load();
    }

    private void recoverUpload(LearningMediaIntent intent) {
        clear();
        state.setText("上次上传结果待核对，请先处理原上传。");
        LinearLayout card = card();
        // Type and size come from the stored intent's fields.
        fact(card, "文件类型", label(intent.fields.get("purpose")));
        fact(card, "文件大小", intent.fields.get("raw_size") + " 字节");
        // Both buttons share this callback, which checks attachment and owner rather than
        // generation.
        LearningMediaRepository.Completion<LearningMediaIntent.Uploaded> done = (uploaded, error) -> {
            if (!isAdded() || !repo.current(owner)) return;
            busy = false;
            // Once the upload is resolved, load continues the chain past it.
            if (uploaded != null) { notice = uploaded.cancelled ? "原上传已取消。" : "原上传已核对，可在本人已上传文件中查看。"; load(); }
            else state.setText(error.isEmpty() ? "服务端尚未查到原上传，可稍后再查或取消原上传。" : error);
        };
        ui.add(card, ui.button("查询原回执", true, () -> { if (!busy) { busy = true; repo.uploadReceipt(owner, intent, done); } }), 48);
        ui.add(card, ui.button("取消原上传", false, () -> { if (!busy) { busy = true; repo.cancelUpload(owner, intent, done); } }), 48);
    }

    private void recoverMedia(LearningMediaIntent intent) {
        clear();
        state.setText("上次资料提交结果待核对，请先处理原提交。");
        LinearLayout card = card();
        fact(card, "原提交类型", intent.kind.equals("cover") ? "课程封面" : "课程资料");
        fact(card, "原课程编号", intent.courseId);
        LearningMediaRepository.Completion<LearningMediaIntent.MediaAck> done = (ack, error) -> {
            if (!isAdded() || !repo.current(owner)) return;
            busy = false;
            if (ack != null) acked(ack);
            else state.setText(error.isEmpty() ? "服务端尚未查到原结果，可重试或取消原提交。" : error);
        };
        ui.add(card, ui.button("核对原结果", true, () -> { if (!busy) { busy = true; repo.mediaReceipt(owner, intent, done); } }), 48);
        // The same call retries the stored submission with false and cancels it with true.
        ui.add(card, ui.button("重试原提交", false, () -> { if (!busy) { busy = true; repo.sendMedia(owner, intent, false, done); } }), 48);
        ui.add(card, ui.button("取消尚未执行的原提交", false, () -> { if (!busy) { busy = true; repo.sendMedia(owner, intent, true, done); } }), 48);
    }

    private void library(int g) {
        // busy stays set until the page arrives, so load-more does nothing meanwhile.
        busy = true;
        repo.library(owner, course(), before, (page, error) -> {
            if (!live(g)) return;
            if (page == null) { failed(g, error); return; }
            // The notice is shown once and then cleared.
            busy = false; state.setText(notice); notice = "";
            if (more != null) content.removeView(more);
            // The empty note appears only when the first page has no items.
            if (page.items.isEmpty() && before.isEmpty()) empty("暂无本人已上传文件");
            for (LearningMediaIntent.Uploaded item : page.items) {
                LinearLayout card = card();
                fact(card, "类型", label(item.purpose));
                fact(card, "大小", item.size + " 字节");
                fact(card, "格式", item.mime);
            }
            // The server's next cursor is kept; "" marks the last page and leaves no button.
            before = page.next;
            // The button uses the generation current at press time.
            more = page.next.isEmpty() ? null : ui.button("读取更多", false, () -> { if (!busy) library(generation); });
            if (more != null) ui.add(content, more, 48);
        });
    }

    private static String label(String purpose) {
        // Any purpose other than image or video is labelled as audio.
        return "image".equals(purpose) ? "图片" : "video".equals(purpose) ? "视频" : "音频";
    }

    /**
     * Leaving the page closes any running recording.
     */
    @Override public void onPause() { closeRecorder(); super.onPause(); }

    /**
     * The load-more button is forgotten along with the destroyed views.
     */
    @Override public void onDestroyView() { closeRecorder(); more = null; super.onDestroyView(); }
}
