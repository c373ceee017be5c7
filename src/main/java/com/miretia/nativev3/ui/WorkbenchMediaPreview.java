/*
 * Shows one stored draft material full-screen, choosing an image, video or audio view from its
 * mime type. onCreateView checks that the arguments match the captured session, finds the material
 * in the shop's draft store and resolves its file inside the shop's media directory before
 * building any player. Audio prepares asynchronously; a main-thread Handler then moves the SeekBar
 * every 500 ms while the fragment is started. onStart, onStop and onDestroyView resume, pause and
 * release the players, and every callback rechecks the session through current() before touching
 * the UI. Any failure during setup leaves only a message in the status line.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens one draft material (image, video or audio) with platform views.
 */
public final class WorkbenchMediaPreview extends Fragment {
    private VideoView video; private MediaPlayer audio; private SeekBar seek;
    private Button play; private TextView state; private boolean prepared, active;
    private SessionManager.Capture owner;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while the fragment is current and audio is prepared; clearing active
     * or prepared, or removing Handler callbacks, ends the polling loop.
     */
    private final Runnable progress = new Runnable() { public void run() {
        if (!current() || audio == null || !prepared) return;
        try { seek.setProgress(audio.getCurrentPosition()); timer.postDelayed(this, 500);}
        catch (IllegalStateException ignored) { audioFailed(); }}};
    public static Fragment create(String uid, String shopId, String materialId) {
        WorkbenchMediaPreview view = new WorkbenchMediaPreview();
        Bundle args = new Bundle(); args.putString("owner", uid);
        args.putString("shop", shopId); args.putString("media", materialId);
        view.setArguments(args); return view;
    }
    private MainActivity host()
    {
        return (MainActivity) getActivity();
    }
    /**
     * True only between onCreateView or onStart and onStop, while attached, and while the session
     * captured at view creation is still the current one.
     */
    private boolean current() {
        return active && isAdded() && owner != null
                && host().runtime().sessions.current(owner);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group,
                                       Bundle saved) {
        // Captures the session before reading arguments; callbacks compare against this capture so
        // a session change silences them.
        active = true; owner = host().runtime().sessions.capture();
        Ui ui = new Ui(host());
        LinearLayout root = ui.col(); root.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(20));
        root.setBackgroundColor(0xFF111111);
        ui.add(root, ui.pageHeader("素材预览", () -> getFragmentManager().popBackStack()), 48);
        state = ui.status(root, "");
        String uid = getArguments().getString("owner", ""), shop = getArguments().getString("shop", "");
        String materialId = getArguments().getString("media", "");
        try {
            // The requested uid must be the captured session's uid, and the shop and material ids
            // must have the expected shapes; any mismatch jumps to the shared failure message.
            if (owner == null || !owner.stamp.uid.equals(uid) || !shop.matches("[1-9][0-9]{0,18}")
                    || !materialId.matches("[a-f0-9-]{36}")) throw new IOException();
            SupportTextDraftStore store = new SupportTextDraftStore(host().runtime()
                    .storageContext(), uid, "workbench_shop_" + shop);
            JSONArray materials = store.load().optJSONArray("materials");
            JSONObject material = null;
            if (materials != null) for (int i = 0; i < materials.length(); i++) {
                JSONObject item = materials.optJSONObject(i);
                if (item != null && materialId.equals(item.optString("id")))
                { material = item; break; }
            }
            // Canonical paths are compared so that a file resolving outside the shop directory, or
            // a material that is not a regular file, is treated as missing.
            File directory = new File(host().getFilesDir(), "workbench_media/" + uid + "/" + shop)
                    .getCanonicalFile();
            File file = new File(directory, materialId).getCanonicalFile();
            if (material == null || !directory.equals(file.getParentFile()) || !file.isFile())
            { throw new IOException(); }
            ui.add(root, ui.text(material.optString("name", "素材"), 16, 0xFFD6D6D6, true), 48);
            String mime = material.optString("mime");
            if (mime.startsWith("image/")) {
                // Same size cap and halving loop as WorkbenchImage: a 4000x3000 picture decodes
                // with inSampleSize 4 to about 1000x750.
                BitmapFactory.Options sizeOnly = new BitmapFactory.Options();
                sizeOnly.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), sizeOnly);
                if (sizeOnly.outWidth <= 0 || sizeOnly.outHeight <= 0
                        || (long) sizeOnly.outWidth * sizeOnly.outHeight > 67_108_864L)
                { throw new IOException(); }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(sizeOnly.outWidth, sizeOnly.outHeight) / options.inSampleSize > 1920)
                    options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap == null) throw new IOException();
                ImageView image = new ImageView(host());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(bitmap);
                image.setContentDescription(material.optString("name", "图片素材"));
                ui.add(root, image, 420);
            } else if (mime.startsWith("video/")) {
                video = new VideoView(host());
                ui.add(root, video, 260);
                MediaController controller = new MediaController(host());
                controller.setAnchorView(video);
                video.setMediaController(controller);
                // Returning true marks the error as handled, so the platform shows no dialog of
                // its own.
                video.setOnErrorListener((playback, what, extra) -> {
                    if (current()) state.setText("本机无法播放此视频格式");
                    return true;
                });
                video.setVideoPath(file.getPath());
                video.start();
            } else if (mime.startsWith("audio/")) {
                seek = new SeekBar(host());
                ui.add(root, seek, 48);
                play = ui.button("暂停", true, () -> {
                    if (audio == null || !prepared) return;
                    try {
                        if (audio.isPlaying()) { audio.pause(); play.setText("播放"); }
                        else { audio.start(); play.setText("暂停"); }
                    } catch (IllegalStateException ignored) { audioFailed(); }
                });
                // Stays disabled until the prepared listener runs, since MediaPlayer calls before
                // preparation throw IllegalStateException.
                play.setEnabled(false);
                ui.add(root, play, 48);
                audio = new MediaPlayer();
                audio.setDataSource(file.getPath());
                audio.setOnPreparedListener(player -> {
                    // audio != player discards a callback from a player already released by
                    // onDestroyView; active is not required here so preparation still completes
                    // while stopped.
                    if (audio != player || !isAdded() || owner == null
                            || !host().runtime().sessions.current(owner)) return;
                    try {
                        seek.setMax(player.getDuration());
                        prepared = true; play.setEnabled(true);
                        // While stopped, playback waits; onStart offers play and resumes updates.
                        if (active) { player.start(); timer.post(progress); }
                    } catch (IllegalStateException ignored) { audioFailed(); }
                });
                audio.setOnCompletionListener(player -> {
                    if (current()) play.setText("播放");
                });
                audio.setOnErrorListener((player, what, extra) -> {
                    if (current()) audioFailed(); return true;
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only seeks for user drags, so the timer's own setProgress calls do not seek
                    // back.
                    public void onProgressChanged(SeekBar ignored, int value, boolean user) {
                        if (user && audio != null && prepared) {
                            try { audio.seekTo(value); }
                            catch (IllegalStateException thrown) { audioFailed(); }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar ignored) {}
                    public void onStopTrackingTouch(SeekBar ignored) {}
                });
                // prepareAsync keeps decoding off the main thread; the prepared listener enables
                // controls.
                audio.prepareAsync();
            } else throw new IOException();
        } catch (Exception ignored) {
            state.setText("素材不存在或本机无法读取");
        }
        return ui.scroll(root);
    }
    private void audioFailed() {
        // Removing all Handler messages stops the progress loop; disabling play blocks further
        // calls on a failed player.
        prepared = false; timer.removeCallbacksAndMessages(null);
        if (play != null) play.setEnabled(false);
        if (state != null) state.setText("本机无法播放此语音格式");
    }
    @Override public void onStart() {
        super.onStart(); active = true;
        // onStop paused the player, so the button is reset to its play label and only progress
        // polling resumes; playback waits for the user.
        if (audio != null && prepared) { play.setText("播放"); timer.post(progress); }
    }
    @Override public void onStop() {
        // Clearing active first makes any pending callback see current() as false.
        active = false; timer.removeCallbacksAndMessages(null);
        if (audio != null && prepared) {
            try { audio.pause(); play.setText("播放"); }
            catch (IllegalStateException ignored) {}
        }
        if (video != null) try { video.pause(); } catch (IllegalStateException ignored) {}
        super.onStop();
    }
    @Override public void onDestroyView() {
        active = false; prepared = false; timer.removeCallbacksAndMessages(null);
        // audio is nulled before release so the prepared, progress and button callbacks see no
        // player and return.
        MediaPlayer oldAudio = audio; audio = null;
        if (oldAudio != null) try { oldAudio.release(); } catch (RuntimeException ignored) {}
        VideoView oldVideo = video; video = null;
        if (oldVideo != null) try { oldVideo.stopPlayback(); } catch (RuntimeException ignored) {}
        super.onDestroyView();
    }
}
