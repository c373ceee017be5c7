/*
 * Records one narration and saves it as a material of the shop named in the arguments. start
 * checks the session and the record permission, asking for it and re-entering through
 * onRequestPermissionsResult, then starts a LocalVoiceRecorder and a tick loop that updates the
 * status every half second. stop passes the recorder to a single background thread. That thread
 * finishes the recording, writes its bytes under a random id in the shop's media folder and
 * appends an entry to the shop's materials list. The main thread then closes the page or shows the
 * error. recorder is non-null only while recording, and saving covers the time of a background
 * save.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.LocalVoiceRecorder;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records one narration of at most 60 s for a shop's workbench and adds it to that shop's local
 * materials, next to the files the materials page imports. Leaving the page discards a recording
 * in progress.
 */
public final class WorkbenchVoiceRecorder extends Fragment {
    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION = 7343;
    /**
     * One background thread per fragment for saving; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The session captured when the view was built; each step checks it is still current, so a
     * later account switch stops the save.
     */
    private SessionManager.Capture owner;
    private String shopId;
    private volatile LocalVoiceRecorder recorder;
    private TextView state;
    private Button action;
    /**
     * True from stop until the save result is back on the main thread; start refuses meanwhile and
     * onPause leaves the button label alone.
     */
    private boolean saving;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            LocalVoiceRecorder active = recorder;
            // The loop ends on its own once recorder is cleared or finished or the view is gone.
            if (active == null || !active.active() || state == null) return;
            // Whole seconds rounded down: 59999 ms shows 59, and 60000 ms reaches 60 and stops.
            int seconds = active.elapsedMillis() / 1000;
            // The materials page accepts audio of at most 60 s, so the recording stops there.
            if (seconds >= 60) { stop(); return; }
            state.setText("正在录音 " + seconds + " 秒，最长60秒");
            main.postDelayed(this, 500);
        }
    };

    public static WorkbenchVoiceRecorder create(Bundle scope) {
        WorkbenchVoiceRecorder page = new WorkbenchVoiceRecorder();
        page.setArguments(scope);
        return page;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    /**
     * True only while attached with a view, a captured session, and that session still current.
     */
    private boolean current() { return isAdded() && state != null && owner != null && host().runtime().sessions.current(owner); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui ui = new Ui(getActivity());
        owner = host().runtime().sessions.capture();
        shopId = getArguments().getString("shop_id", "");
        LinearLayout root = ui.col();
        root.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        ui.add(root, ui.pageHeader("录制讲解语音", () -> getFragmentManager().popBackStack()), 48);
        state = ui.status(root, "");
        ui.add(root, ui.text("录好的语音保存在本机，作为店铺的讲解素材。", 14, 0xff909090, false), -2);
        ui.gap(root, 16);
        action = ui.button("开始录音", true, () -> { if (recorder == null) start(); else stop(); });
        ui.add(root, action, 48);
        // The shop id must be a positive decimal of at most 19 digits without a leading zero, e.g.
        // "42" passes while "0" or "042" fail; such an id or a missing session disables the
        // button.
        if (owner == null || !shopId.matches("[1-9][0-9]{0,18}")) {
            state.setText("请从已有店铺进入管理");
            action.setEnabled(false);
        }
        return ui.scroll(root);
    }

    private void start() {
        if (!current() || saving || recorder != null) return;
        if (host().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A granted answer calls start again from onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
            return;
        }
        try {
            LocalVoiceRecorder next = new LocalVoiceRecorder(new File(
                    new File(host().runtime().storageContext().getFilesDir(), "native_voice_recording"), owner.stamp.uid));
            next.start();
            // Set only after start succeeded, so a failure leaves the page idle with its label
            // unchanged.
            recorder = next;
            action.setText("停止并保存");
            main.post(tick);
        } catch (Exception error) {
            state.setText("无法录音，请检查麦克风权限");
        }
    }

    private void stop() {
        LocalVoiceRecorder active = recorder;
        // Cleared first, so a second tap or a pending tick cannot stop the same recording twice.
        recorder = null;
        main.removeCallbacks(tick);
        // A recording whose page is no longer current is closed without saving.
        if (active == null || !current()) { if (active != null) active.close(); return; }
        saving = true;
        action.setEnabled(false);
        state.setText("正在保存讲解语音…");
        // Everything the task needs is read on the main thread first, so the background thread
        // never reaches back into the fragment.
        SessionManager.Capture expected = owner;
        // The audio goes under the host's files folder, one folder per user and shop, while the
        // materials list lives in the storage context.
        File directory = new File(host().getFilesDir(), "workbench_media/" + owner.stamp.uid + "/" + shopId);
        Context storage = host().runtime().storageContext();
        SessionManager sessions = host().runtime().sessions;
        io.execute(() -> {
            String error = null;
            File target = null;
            try (LocalVoiceRecorder.Recording done = active.finish()) {
                // A session change during the wait aborts the save with the generic error.
                if (!sessions.current(expected)) throw new IllegalStateException();
                SupportTextDraftStore store = new SupportTextDraftStore(storage, expected.stamp.uid, "workbench_shop_" + shopId);
                JSONObject document = store.load();
                JSONArray materials = document.optJSONArray("materials");
                if (materials == null) materials = new JSONArray();
                // At 100 existing entries nothing is written, and the specific message replaces
                // the generic one.
                if (materials.length() >= 100) { error = "单个店铺最多保留100个本机素材，请先整理后再添加"; throw new IllegalStateException(); }
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                String id = UUID.randomUUID().toString();
                target = new File(directory, id);
                // The file is fully written before the list refers to it.
                try (FileOutputStream out = new FileOutputStream(target)) { out.write(done.bytes); }
                materials.put(new JSONObject().put("id", id)
                        .put("name", "讲解语音 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()))
                        .put("mime", done.mime).put("bytes", target.length()));
                document.put("materials", materials);
                store.save(document);
                // Cleared only after the list is saved, so on any failure after creation the
                // finally block deletes the file and no orphan remains.
                target = null;
            } catch (Exception failure) {
                // A failure message containing 太短 maps to the too-short prompt; every other
                // failure, the session check included, gets the retry text.
                if (error == null) error = failure.getMessage() != null && failure.getMessage().contains("太短")
                        ? "录音太短，请重新录制" : "讲解语音未能保存，请重试";
            } finally {
                // The recorder is closed on every path, success or failure.
                active.close();
                if (target != null) target.delete();
            }
            String message = error;
            main.post(() -> {
                // saving is reset even when the page is gone, before the current() check.
                saving = false;
                if (!current()) return;
                if (message == null) { getFragmentManager().popBackStack(); return; }
                state.setText(message);
                action.setText("开始录音");
                action.setEnabled(true);
            });
        });
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != PERMISSION || !current()) return;
        // Only the first result is read; a grant re-enters start with its own checks.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
        else state.setText("未允许麦克风，无法录制讲解语音");
    }

    @Override public void onPause() {
        // Leaving the page drops an unfinished recording rather than saving half of it.
        LocalVoiceRecorder active = recorder;
        recorder = null;
        main.removeCallbacks(tick);
        if (active != null) active.close();
        // During a save the button keeps its disabled state and label, which the save result sets
        // afterwards.
        if (action != null && !saving) action.setText("开始录音");
        super.onPause();
    }

    @Override public void onDestroyView() {
        // A null state stops the tick loop, current() and the save callback from touching the gone
        // view.
        state = null;
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        // A save already queued still runs to its end; no new task is accepted.
        io.shutdown();
        super.onDestroy();
    }
}
