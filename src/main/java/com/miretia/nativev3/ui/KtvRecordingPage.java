/*
 * Provides one screen with three modes, chosen from its arguments: a list of the signed-in user's
 * local recorded drafts, a duet entry that opens an invite-only live room, and a record/review
 * screen for a single track. For recording, a backing file is prepared on a single worker thread
 * and played by a MediaPlayer while KtvVocalRecorder writes a dry WAV into a per-take directory.
 * In review, the saved voice and backing play side by side with saved gain, key shift, ambience
 * and sync offset, and a changed effect is rendered off the main thread. Export and publishing mix
 * both tracks with Media3 Transformer. Request counters, the captured session and the active flag
 * let each asynchronous callback drop stale results; onStart builds clients, executor and tick
 * loop, and onStop tears all of them down.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.miretia.nativev3.R;
import com.miretia.nativev3.rtc.KtvPitchTracker;
import com.miretia.nativev3.rtc.KtvSoundSettings;
import com.miretia.nativev3.rtc.KtvVocalEdit;
import com.miretia.nativev3.rtc.KtvVocalRecorder;
import com.miretia.nativev3.session.SessionManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONObject;

/** 曲库、录唱、本机草稿试听以及发布入口。 */
public final class KtvRecordingPage extends Fragment implements NativeBackGuard {
  /**
   * Request code passed to requestPermissions and checked again in onRequestPermissionsResult to
   * recognise this page's microphone request.
   */
  private static final int PERMISSION = 1892;
  /**
   * File name of an unprocessed take; dryTake and savedVoice use it to tell a dry recording from
   * an already processed one.
   */
  private static final String DRY_WAVE = "voice-dry.wav";

  /**
   * Worker results are posted back through this handler before touching views or fields, and it
   * also drives the tick loop.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private MainActivity host;
  private Ui ui;
  private LinearLayout body;
  private TextView status;
  private TextView playbackTime;
  private TextView line;
  private TextView next;
  private Button action;
  private Button keyButton;
  private Button effectButton;
  private TextView pitchStatus;
  /**
   * Session captured when the view is built; async callbacks compare it with the current session
   * and discard results if the user has changed.
   */
  private SessionManager.Capture owner;

  private KtvCatalogClient catalog;
  private KtvWorksClient works;
  /**
   * Single worker thread, so backing preparation and vocal rendering never overlap and run in
   * submission order.
   */
  private ExecutorService audioWork;
  private Future<?> mediaTask;
  private Future<?> voiceTask;
  /**
   * Non-null only while an export runs; effect, key, sync and publish actions check it and refuse
   * to change the mix meanwhile.
   */
  private Transformer exporter;
  /**
   * Output file of the running export; the Transformer listener compares it by identity so a
   * cancelled or superseded export's callbacks do nothing.
   */
  private File pendingExport;
  private File backingFile;
  private File voiceFile;
  private File mixSettingsDir;
  private File workDir;
  /**
   * Cache copy of the voice with offset and ambience applied; deleted by releaseEditedVoice
   * whenever settings change or the page stops.
   */
  private File renderedVoiceFile;
  /**
   * Holds the prepared backing file; closed in releaseBacking or when a prepared lease arrives too
   * late to use.
   */
  private KtvTakeBacking.Lease backingLease;
  private MediaPlayer voice;
  private MediaPlayer accompaniment;
  private KtvVocalRecorder recorder;

  private KtvTrack song;
  private KtvLyrics lyrics;
  private KtvSoundSettings.Ambience ambience = KtvSoundSettings.DEFAULT.ambience;
  /**
   * Gains are fractions from 0 to 1, driven by percent sliders; these defaults apply until
   * loadMixSettings reads a take's saved values.
   */
  private float humanGain = 0.85f;
  private float backingGain = 0.60f;
  /**
   * Voice shift in milliseconds, set by the sync slider from -1000 to 1000 in steps of 10;
   * negative moves the voice earlier.
   */
  private int voiceOffset;
  /**
   * Backing transposition in semitones, from -6 to 6 as offered by chooseBackingKey.
   */
  private int backingKey;
  /**
   * Sentinels that make the next renderLyricsAt repaint; -1 as a line index is the
   * before-first-line case.
   */
  private int lastLine = -2;
  private int lastPrefix = -1;
  private long lastSecond = -1L;
  private String lyricStatus = "正在载入歌词…";
  private boolean duet;
  /**
   * True between an onStart that found the captured session current and the next onStop; every
   * async callback checks it.
   */
  private boolean active;
  /**
   * True when a saved take is being played back rather than a new one recorded.
   */
  private boolean review;
  private boolean backingReady;
  private boolean voiceReady;
  private boolean recording;
  private boolean paused;
  private boolean previewPlaying;
  private boolean finishing;
  private boolean publishing;
  /**
   * Key currently set on the accompaniment player; applyBackingPitch compares it with backingKey
   * to skip redundant PlaybackParams calls.
   */
  private int appliedBackingKey;
  /**
   * Each counter is bumped when new work starts or the page stops; a callback carrying an older
   * value is stale and ignored.
   */
  private int mediaRequest;
  private int voiceRequest;
  private int lyricsRequest;
  private int playRequest;
  /**
   * Preview position to resume once both players report prepared, or -1 when no resume is pending.
   */
  private long resumePreviewAt = -1L;

  /**
   * Stores the track as JSON in the arguments so onCreateView can rebuild it; duet selects the
   * duet screen instead of recording.
   */
  static KtvRecordingPage open(KtvTrack track, boolean duet) {
    Bundle bundle = new Bundle();
    bundle.putString("track", track.toJson().toString());
    bundle.putBoolean("duet", duet);
    KtvRecordingPage page = new KtvRecordingPage();
    page.setArguments(bundle);
    return page;
  }

  /**
   * No arguments, so song stays null and onCreateView shows the draft library.
   */
  static KtvRecordingPage library() {
    return new KtvRecordingPage();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    host = (MainActivity) getActivity();
    ui = new Ui(host);
    owner = host.runtime().sessions.capture();
    try {
      if (getArguments() != null) {
        // A parse failure falls through to the catch below, leaving song null so the page shows
        // the library.
        song = KtvTrack.from(new JSONObject(getArguments().getString("track", "{}")));
      }
    } catch (Exception ignored) {
      song = null;
    }
    duet = getArguments() != null && getArguments().getBoolean("duet");
    // Restores a draft only when recreating from saved state and the page has both a track and a
    // session.
    if (song != null && owner != null && saved != null) {
      String draftId = saved.getString("draft", "");
      // The id must be 36 characters of lowercase hex and hyphens, the form UUID.toString
      // produces, so it stays one path segment under the user's root.
      if (draftId.matches("[a-f0-9-]{36}")) {
        File take = new File(rootForOwner(), draftId);
        File vocal = savedVoice(take);
        if (vocal != null) {
          workDir = take;
          voiceFile = vocal;
          review = true;
        }
      }
    }
    LinearLayout page = ui.col();
    page.setBackgroundColor(AppTheme.surfaceColor(0xFF111111));
    ui.add(page, ui.pageHeader(
        song == null ? "我的KTV" : duet ? "邀请合唱" : "录唱", () -> {
          if (!onNativeBack()) getFragmentManager().popBackStack();
        }), 52);
    body = ui.col();
    body.setPadding(ui.d(16), ui.d(9), ui.d(16), ui.d(20));
    page.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1f));
    // Null track means library mode; otherwise the duet flag picks duet or take.
    if (song == null) showLibrary();
    else if (duet) showDuet();
    else showTake();
    return page;
  }

  @Override
  public void onStart() {
    super.onStart();
    // A page built without a session, or whose session is no longer current, stays inactive and
    // loads nothing.
    active = owner != null && host.runtime().sessions.current(owner);
    // Library and duet screens need no media, network clients or tick loop.
    if (!active || song == null || duet) return;
    catalog = new KtvCatalogClient(host.runtime(), owner);
    works = new KtvWorksClient(host.runtime(), owner);
    audioWork = Executors.newSingleThreadExecutor(task -> new Thread(task, "miretia-ktv-edit"));
    loadMedia();
    main.post(tick);
  }

  @Override
  public void onStop() {
    // Stopping mid-take still saves the recording; passing true suppresses the "too short"
    // message.
    if (recording) finishTake(true);
    // Fields are cleared before cancelling so the export listener's pendingExport check fails and
    // any late callback becomes a no-op.
    Transformer activeExport = exporter;
    File pending = pendingExport;
    exporter = null;
    pendingExport = null;
    if (activeExport != null) {
      try {
        activeExport.cancel();
      } catch (IllegalStateException ignored) {
      }
    }
    if (pending != null) pending.delete();
    active = false;
    // Bumping every request counter makes pending lyric, media and voice callbacks discard their
    // results.
    lyricsRequest++;
    mediaRequest++;
    voiceRequest++;
    if (mediaTask != null) mediaTask.cancel(true);
    if (voiceTask != null) voiceTask.cancel(true);
    // shutdownNow interrupts a running task; both worker tasks poll the interrupt flag and clean
    // up their files or leases.
    if (audioWork != null) audioWork.shutdownNow();
    mediaTask = null;
    voiceTask = null;
    audioWork = null;
    main.removeCallbacks(tick);
    releasePlayers();
    releaseEditedVoice();
    releaseBacking();
    publishing = false;
    if (works != null) works.close();
    works = null;
    if (catalog != null) catalog.close();
    catalog = null;
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Only the directory name is saved; onCreateView resolves it again under the current user's
    // root.
    if (workDir != null) bundle.putString("draft", workDir.getName());
  }

  private File rootForOwner() {
    // Takes live under the app's files directory in one folder per user id, so users never see
    // each other's drafts.
    return new File(new File(host.getFilesDir(), "ktv-takes"), owner.stamp.uid);
  }

  /**
   * Returns the dry WAV first, then a processed WAV, then an M4A; null means the directory holds
   * no playable voice and the draft is skipped.
   */
  private static File savedVoice(File directory) {
    File dry = new File(directory, DRY_WAVE);
    // A WAV must be longer than 44 bytes, the size of a canonical WAV header, so a header-only
    // file does not count.
    if (dry.isFile() && dry.length() > 44) return dry;
    File current = new File(directory, "voice.wav");
    if (current.isFile() && current.length() > 44) return current;
    File previous = new File(directory, "voice.m4a");
    if (previous.isFile() && previous.length() > 0) return previous;
    return null;
  }

  private void showDuet() {
    ImageView picture = new ImageView(host);
    picture.setImageResource(R.drawable.ktv_stage_records);
    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ui.add(body, picture, 205);
    ui.gap(body, 15);
    ui.add(body, ui.text(song.title, 26, 0xFFD6D6D6, true), -2);
    ui.status(body, "创建仅邀请歌房，再把邀请码发给对方。歌友进房后可申请合唱。");
    ui.add(body, ui.button("创建合唱歌房", true,
        () -> host.show(KtvLivePage.prepareIndependent(
            song.title, "invite", false, song.toJson()), true)), 52);
  }

  private void showLibrary() {
    body.removeAllViews();
    ui.add(body, ui.text("本机录唱草稿", 22, 0xFFD6D6D6, true), -2);
    ui.gap(body, 12);
    if (owner == null) {
      ui.status(body, "请先登录热爱");
      return;
    }
    ui.add(body, ui.button("我的作品与公开作品", true,
        () -> host.show(new KtvWorksPage(), true)), 51);
    ui.gap(body, 7);
    File root = rootForOwner();
    // listFiles returns null when the root does not exist yet, which leads to the empty-library
    // message.
    File[] takes = root.listFiles(File::isDirectory);
    boolean found = false;
    if (takes != null) {
      // Most recently modified drafts come first.
      Arrays.sort(takes, Comparator.comparingLong(File::lastModified).reversed());
      for (File take : takes) {
        if (!take.getName().matches("[a-f0-9-]{36}")) continue;
        File metadata = new File(take, "track.json");
        // Metadata over 4096 bytes or a take without a voice file is skipped before reading.
        if (!metadata.isFile() || metadata.length() > 4096
            || savedVoice(take) == null) continue;
        KtvTrack saved = null;
        try (InputStream input = new FileInputStream(metadata)) {
          // The cast is safe because the length was capped at 4096 just above.
          byte[] bytes = new byte[(int) metadata.length()];
          new DataInputStream(input).readFully(bytes);
          saved = KtvTrack.from(new JSONObject(
              new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
          // 跳过无法读取或损坏的草稿，其余草稿仍可展示。
        }
        if (saved == null) continue;
        found = true;
        // Effectively final copies for the button lambda.
        KtvTrack item = saved;
        File directory = take;
        ui.add(body, ui.button(item.title + " · 继续试听", false, () -> {
          KtvRecordingPage page = open(item, false);
          // The new page has no saved state, so showTake reads the draft id from its arguments
          // instead.
          page.getArguments().putString("draft", directory.getName());
          host.show(page, true);
        }), 54);
      }
    }
    if (!found) ui.status(body, "点一首喜欢的歌，完成录唱后可以保存草稿。");
  }

  private void showTake() {
    // Draft id from the arguments applies only when saved state did not already set workDir.
    if (workDir == null && owner != null && getArguments() != null) {
      String draftId = getArguments().getString("draft", "");
      if (draftId.matches("[a-f0-9-]{36}")) {
        File take = new File(rootForOwner(), draftId);
        File vocal = savedVoice(take);
        if (vocal != null) {
          workDir = take;
          voiceFile = vocal;
          review = true;
        }
      }
    }
    // Loaded before the sliders and labels are built so they show the take's saved values.
    loadMixSettings();
    body.removeAllViews();
    // Cleared because only some layouts recreate these views, and refreshMixLabels and renderPitch
    // skip null ones.
    pitchStatus = null;
    effectButton = null;
    keyButton = null;
    ImageView picture = new ImageView(host);
    picture.setImageResource(review ? R.drawable.ktv_stage_river
        : R.drawable.ktv_stage_studio);
    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ui.add(body, picture, 124);
    ui.gap(body, 14);
    ui.add(body, ui.text(song.title, 26, 0xFFD6D6D6, true), -2);
    status = ui.status(body, review ? "试听 · 本机草稿" : "接上耳机可听到伴奏和自己的声音");
    // Fresh lyric views need a full repaint on the next tick.
    lastLine = -2;
    lastPrefix = -1;
    lastSecond = -1L;
    line = ui.text(lyricStatus, 25, 0xFFD6D6D6, true);
    next = ui.text("", 17, 0xFF909090, false);
    line.setMinHeight(ui.d(42));
    next.setMinHeight(ui.d(26));
    ui.add(body, line, -2);
    ui.add(body, next, -2);
    playbackTime = ui.status(body, "0:00 / " + clock(song.durationMs));
    ui.gap(body, 9);
    action = ui.button(review ? "试听" : "开始录唱", true, this::primary);
    ui.add(body, action, 52);
    ui.gap(body, 6);
    if (review) {
      addGain("人声", true);
      addGain("伴奏", false);
      // Effect and sync controls need a dry take because they render from the unprocessed voice.
      if (dryTake()) {
        effectButton = ui.button("人声音效 · " + ambienceName(), false, this::chooseAmbience);
        ui.add(body, effectButton, 49);
        addVoiceSync();
      } else {
        ui.status(body, "这份旧草稿保存的是制作后的人声，可继续试听和导出。");
      }
      keyButton = ui.button(backingKeyName(), false, this::chooseBackingKey);
      ui.add(body, keyButton, 49);
      ui.add(body, ui.button("发布到热爱KTV", true, this::choosePublication), 52);
      ui.gap(body, 6);
      ui.add(body, ui.button("存草稿", false, this::saveAndOpenLibrary), 49);
      ui.add(body, ui.button("导出并分享", false, this::exportMix), 49);
    } else {
      ui.add(body, ui.button("完成录唱", false, () -> finishTake(false)), 49);
      effectButton = ui.button("人声音效 · " + ambienceName(), false, this::chooseAmbience);
      ui.add(body, effectButton, 49);
      keyButton = ui.button(backingKeyName(), false, this::chooseBackingKey);
      ui.add(body, keyButton, 49);
      pitchStatus = ui.status(body, "开始录唱后显示麦克风音高");
      ui.status(body, "当前曲库提供伴奏，原唱音轨暂未提供");
    }
    // Enabled only when the backing is prepared, no take is being saved, and in review the voice
    // is prepared too; onPrepared re-enables it later.
    action.setEnabled(!finishing && backingReady && (!review || voiceReady));
  }

  private void chooseAmbience() {
    // prepareVoice refuses to run during an export, so a new effect could not be heard until it
    // finishes.
    if (exporter != null) {
      status.setText("正在导出，完成后可调整人声音效");
      return;
    }
    String[] labels = {"原声", "录音棚", "小舞台"};
    KtvSoundSettings.Ambience[] values = {
        KtvSoundSettings.Ambience.NATURAL,
        KtvSoundSettings.Ambience.STUDIO,
        KtvSoundSettings.Ambience.STAGE
    };
    // If the current ambience is not among the three, indexOf gives -1 and no item is pre-checked.
    int checked = Arrays.asList(values).indexOf(ambience);
    PageTheme.dialog(new AlertDialog.Builder(host).setTitle("人声音效")
        .setSingleChoiceItems(labels, checked, (dialog, choice) -> {
          ambience = values[choice];
          // A live recorder receives the new ambience immediately.
          if (recorder != null) recorder.sound(recordingSound());
          dialog.dismiss();
          saveMixSettings();
          // In review the voice is re-rendered, resuming the preview at its current position if it
          // was playing.
          if (review) prepareVoice(true);
          refreshMixLabels();
        })
        .setNegativeButton("关闭", null)
        .show());
  }

  private boolean dryTake() {
    return voiceFile != null && DRY_WAVE.equals(voiceFile.getName());
  }

  private boolean needsVoiceRender() {
    // With zero offset and natural ambience the dry file is played directly and no render is
    // needed.
    return dryTake() && (voiceOffset != 0 || ambience != KtvSoundSettings.Ambience.NATURAL);
  }

  private String ambienceName() {
    switch (ambience) {
      case NATURAL: return "原声";
      case STAGE: return "小舞台";
      case STUDIO:
      default: return "录音棚";
    }
  }

  private String backingKeyName() {
    // For example, -3 yields "· -3 半音" and 2 yields "· +2 半音"; zero shows the original key.
    return backingKey == 0
        ? "伴奏调号 · 原调"
        : "伴奏调号 · " + (backingKey > 0 ? "+" : "") + backingKey + " 半音";
  }

  private void refreshMixLabels() {
    if (effectButton != null) effectButton.setText("人声音效 · " + ambienceName());
    if (keyButton != null) keyButton.setText(backingKeyName());
  }

  private void chooseBackingKey() {
    // Transposing is blocked while recording, saving or exporting.
    if (recording || finishing || exporter != null) {
      status.setText("结束当前录唱或导出后可调伴奏调号");
      return;
    }
    String[] labels = new String[13];
    // Index is key + 6, so index 0 is -6, index 6 the original key and index 12 is +6; choosing
    // index 2 sets backingKey to -4.
    for (int key = -6; key <= 6; key++) {
      labels[key + 6] = key == 0 ? "原调" : (key > 0 ? "+" : "") + key + " 半音";
    }
    PageTheme.dialog(new AlertDialog.Builder(host).setTitle("伴奏升降调")
        .setSingleChoiceItems(labels, backingKey + 6, (dialog, choice) -> {
          backingKey = choice - 6;
          saveMixSettings();
          refreshMixLabels();
          // Applied at once only while previewing; otherwise applyBackingPitch applies it when
          // playback next starts.
          if (previewPlaying && accompaniment != null) {
            try {
              applyBackingPitch();
            } catch (RuntimeException ignored) {
              previewFailed();
            }
          }
          dialog.dismiss();
        })
        .setNegativeButton("关闭", null)
        .show());
  }

  private void addVoiceSync() {
    TextView label = ui.status(body, voiceSyncLabel());
    SeekBar seek = new SeekBar(host);
    seek.setContentDescription("人声与伴奏同步偏移");
    seek.setMax(200);
    // Maps offset to slider position: -250 ms gives progress 75, and 0 ms gives the midpoint 100.
    seek.setProgress((voiceOffset + 1000) / 10);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored, and the offset is frozen while an export
        // runs.
        if (!fromUser || exporter != null) return;
        // Progress 150 gives 150 * 10 - 1000 = 500, a 500 ms delay.
        voiceOffset = progress * 10 - 1000;
        label.setText(voiceSyncLabel());
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        // During an export the slider snaps back to the unchanged offset.
        if (exporter != null) {
          seek.setProgress((voiceOffset + 1000) / 10);
          return;
        }
        // Saving and re-rendering happen only when the drag ends, not on every step.
        saveMixSettings();
        prepareVoice(true);
      }
    });
    ui.add(body, seek, 51);
    ui.add(body, ui.button("恢复人声同步", false, () -> {
      if (voiceOffset == 0 || exporter != null) return;
      voiceOffset = 0;
      seek.setProgress(1000 / 10);
      label.setText(voiceSyncLabel());
      saveMixSettings();
      prepareVoice(true);
    }), 44);
  }

  private String voiceSyncLabel() {
    if (voiceOffset == 0) return "人声同步 · 0 毫秒";
    return "人声" + (voiceOffset < 0 ? "提前" : "延后")
        + " · " + Math.abs(voiceOffset) + " 毫秒";
  }

  private void loadMixSettings() {
    // Reading again for the same directory would overwrite unsaved slider values, so it is
    // skipped.
    if (workDir == null || workDir.equals(mixSettingsDir)) return;
    mixSettingsDir = workDir;
    KtvRecordingMix saved = KtvRecordingMix.read(mixSettingsDir);
    // Saved volumes are whole percents; 85 becomes 0.85.
    humanGain = saved.vocalPercent / 100f;
    backingGain = saved.backingPercent / 100f;
    voiceOffset = saved.offsetMs;
    backingKey = saved.semitones;
    ambience = saved.ambience;
  }

  private void saveMixSettings() {
    if (workDir == null) return;
    try {
      new KtvRecordingMix(Math.round(humanGain * 100f),
          Math.round(backingGain * 100f), voiceOffset, backingKey, ambience).save(workDir);
    } catch (IOException ignored) {
      // A failed save leaves the recorded voice untouched; only the settings are lost.
      if (active) status.setText("音效设置暂时未保存，原录音已保留");
    }
  }

  private KtvSoundSettings recordingSound() {
    // The recorder takes the backing volume as a percent together with the chosen ambience.
    return new KtvSoundSettings(Math.round(backingGain * 100f), ambience);
  }

  private void addGain(String noun, boolean human) {
    TextView label = ui.status(body, noun + " · " + Math.round((human ? humanGain : backingGain) * 100f) + "%");
    SeekBar seek = new SeekBar(host);
    seek.setMax(100);
    seek.setProgress(Math.round((human ? humanGain : backingGain) * 100f));
    seek.setContentDescription(noun + "音量");
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        label.setText(noun + " · " + progress + "%");
        if (human) humanGain = progress / 100f;
        else backingGain = progress / 100f;
        try {
          // Volume changes reach prepared players live; a player in a bad state ends the preview.
          if (voiceReady) applyVolume(voice, true);
          if (backingReady) applyVolume(accompaniment, false);
        } catch (IllegalStateException ignored) {
          previewFailed();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        // Persisted only when the drag ends.
        saveMixSettings();
      }
    });
    ui.add(body, seek, 51);
  }

  private void loadMedia() {
    loadMedia(false);
  }

  private void loadMedia(boolean replaceCache) {
    // Incremented before anything else so callbacks from earlier loads already see themselves as
    // stale.
    int requestId = ++mediaRequest;
    if (mediaTask != null) mediaTask.cancel(true);
    // Voice preparation depends on the backing, so it is cancelled and invalidated too.
    if (voiceTask != null) voiceTask.cancel(true);
    voiceRequest++;
    releasePlayers();
    releaseEditedVoice();
    releaseBacking();
    action.setEnabled(false);
    // Lyrics load even when no executor exists.
    loadLyrics();
    ExecutorService executor = audioWork;
    // Executor is null outside an active take screen, so no backing is prepared.
    if (executor == null) return;
    File root = rootForOwner();
    String url = song.audioUrl;
    status.setOnClickListener(null);
    status.setText("正在准备本机伴奏…");
    mediaTask = executor.submit(() -> {
      KtvTakeBacking.Lease lease = null;
      try {
        // The interrupt probe lets prepare stop early when the task is cancelled.
        lease = KtvTakeBacking.prepare(root, url, replaceCache,
            () -> Thread.currentThread().isInterrupted());
      } catch (IOException | RuntimeException ignored) {
        // 准备失败时 lease 保持为 null，由主线程提示重试。
      }
      // A cancelled task closes any lease it obtained and posts nothing.
      if (Thread.currentThread().isInterrupted()) {
        if (lease != null) lease.close();
        return;
      }
      KtvTakeBacking.Lease ready = lease;
      main.post(() -> {
        // A result for an inactive page, a newer request or another session is closed instead of
        // used.
        if (!active || requestId != mediaRequest || !host.runtime().sessions.current(owner)) {
          if (ready != null) ready.close();
          return;
        }
        if (ready == null) {
          backingFailed(false);
          return;
        }
        backingLease = ready;
        backingFile = ready.file;
        try {
          accompaniment = player(backingFile.getAbsolutePath(), false);
        } catch (IOException | RuntimeException ignored) {
          backingFailed(true);
          return;
        }
        // In review the voice player is prepared only after the backing player exists.
        if (review) prepareVoice(false);
      });
    });
  }

  private void backingFailed(boolean unreadable) {
    status.setText(unreadable ? "本机伴奏无法读取 · 点击重新下载"
        : (review ? "本机伴奏未准备好 · 联网后点击重试" : "伴奏准备失败 · 点击重试"));
    // A retry after an unreadable file asks for a fresh download; other failures retry with the
    // cache.
    status.setOnClickListener(view -> loadMedia(unreadable));
  }

  private void prepareVoice(boolean preservePreview) {
    if (!active || !review || voiceFile == null || audioWork == null || exporter != null) return;
    // Resume only if a preview was actually playing; the position comes from the backing, which
    // acts as the clock.
    boolean resume = preservePreview && previewPlaying;
    long resumeAt = 0L;
    if (resume && accompaniment != null) {
      try {
        resumeAt = accompaniment.getCurrentPosition();
      } catch (IllegalStateException ignored) {
        resume = false;
      }
    }
    // Effectively final copies for the worker lambdas.
    long restoredMs = resumeAt;
    boolean restoredFromPreview = resume;
    // Playback stops before players are swapped so no stale player keeps sounding.
    pausePreview();
    if (voiceTask != null) voiceTask.cancel(true);
    int requestId = ++voiceRequest;
    releaseVoicePlayer();
    releaseEditedVoice();
    action.setEnabled(false);
    if (!needsVoiceRender()) {
      prepareVoicePlayer(voiceFile, restoredFromPreview, restoredMs);
      return;
    }
    status.setText("正在准备人声音效…");
    File source = voiceFile;
    // Each render goes to a unique cache file, so a stale render finishing late never overwrites
    // the current one.
    File edited = new File(host.getCacheDir(), "ktv-edit-" + UUID.randomUUID() + ".wav");
    KtvSoundSettings sound = recordingSound();
    // Offset and sound are captured now; later slider moves start a new render instead of changing
    // this one.
    int audibleOffset = voiceOffset;
    voiceTask = audioWork.submit(() -> {
      boolean rendered = false;
      try {
        KtvVocalEdit.render(source, edited, sound, audibleOffset,
            () -> Thread.currentThread().isInterrupted());
        rendered = true;
      } catch (IOException | RuntimeException ignored) {
        // 渲染失败时保留原录音，由主线程提示重试。
      }
      // An interrupted render deletes its partial output and posts nothing.
      if (Thread.currentThread().isInterrupted()) {
        edited.delete();
        return;
      }
      boolean ok = rendered;
      main.post(() -> {
        // A result for a newer request or an inactive page deletes its file rather than playing
        // it.
        if (!active || requestId != voiceRequest
            || !host.runtime().sessions.current(owner)) {
          edited.delete();
          return;
        }
        if (!ok) {
          status.setText("音效暂时无法试听，原录音已保留 · 点击重试");
          status.setOnClickListener(view -> prepareVoice(false));
          return;
        }
        // Kept so renderMix can use it and releaseEditedVoice can delete it later.
        renderedVoiceFile = edited;
        prepareVoicePlayer(edited, restoredFromPreview, restoredMs);
      });
    });
  }

  private void prepareVoicePlayer(File source, boolean restoredFromPreview,
      long restoredMs) {
    try {
      // Consumed by the onPrepared listener once both players are ready.
      resumePreviewAt = restoredFromPreview ? restoredMs : -1L;
      status.setOnClickListener(null);
      voice = player(source.getAbsolutePath(), true);
    } catch (IOException | RuntimeException ignored) {
      playerFailed(true);
    }
  }

  private void loadLyrics() {
    if (catalog == null) return;
    // Token that later callbacks compare with lyricsRequest.
    int requestId = lyricsRequest + 1;
    lyricsRequest = requestId;
    // Already loaded lyrics stay visible while reloading.
    if (lyrics == null) {
      lyricStatus = "正在载入歌词…";
      line.setText(lyricStatus);
    }
    line.setOnClickListener(null);
    // Tracks with synchronized lyrics, or review-only ones, fetch lyrics directly; others first
    // resolve the full track by id.
    if (catalog.hasSynchronizedLyrics(song) || song.reviewOnly) {
      catalog.lyrics(song, (loaded, error) -> applyLyrics(requestId, loaded, error));
      return;
    }
    catalog.track(song.id, (resolved, error) -> {
      if (!active || requestId != lyricsRequest) return;
      if (resolved == null) {
        applyLyrics(requestId, null, error);
        return;
      }
      catalog.lyrics(resolved, (loaded, lyricsError) -> applyLyrics(requestId, loaded, lyricsError));
    });
  }

  private void applyLyrics(int requestId, KtvLyrics loaded, String error) {
    if (!active || requestId != lyricsRequest) return;
    // An empty result never replaces lyrics already shown.
    if (loaded != null && !loaded.isEmpty()) lyrics = loaded;
    if (lyrics == null) {
      // A non-empty error offers a tap to retry; no error means the track simply has no
      // synchronized lyrics.
      boolean retry = error != null && !error.isEmpty();
      lyricStatus = retry ? "歌词暂未加载 · 点击重试" : "此版本暂未提供同步歌词";
      line.setText(lyricStatus);
      if (retry) line.setOnClickListener(view -> loadLyrics());
    }
    lastLine = -2;
    lastPrefix = -1;
    renderLyrics();
  }

  /**
   * Builds a music-usage player that prepares asynchronously; its listeners act only while it is
   * still the current voice or backing player.
   */
  private MediaPlayer player(String path, boolean voicePlayer) throws IOException {
    MediaPlayer player = new MediaPlayer();
    try {
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
      player.setDataSource(path);
      player.setOnPreparedListener(ready -> {
        // Identity check drops events from players already replaced or released.
        if (!active || ready != (voicePlayer ? voice : accompaniment)) return;
        try {
          applyVolume(ready, voicePlayer);
        } catch (IllegalStateException ignored) {
          playerFailed(voicePlayer);
          return;
        }
        if (voicePlayer) voiceReady = true;
        else backingReady = true;
        // Only when every needed player is ready is the action enabled and any pending preview
        // resumed.
        if (backingReady && (!review || voiceReady)) {
          action.setEnabled(!finishing);
          status.setText(review ? "试听 · 已保存在本机" : "伴奏已准备，可开始录唱");
          long pendingAt = resumePreviewAt;
          if (pendingAt >= 0L) {
            resumePreviewAt = -1L;
            startPreview(pendingAt);
          }
        }
      });
      player.setOnErrorListener((source, what, extra) -> {
        if (active && source == (voicePlayer ? voice : accompaniment)) {
          if (review) pausePreview();
          playerFailed(voicePlayer);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
      });
      player.setOnCompletionListener(source -> {
        if (!active || source != (voicePlayer ? voice : accompaniment)) return;
        // When the backing ends during recording the take finishes; in review either track ending
        // stops the preview.
        if (recording && !voicePlayer) finishTake(false);
        else if (review) {
          try {
            stopPreview();
          } catch (IllegalStateException ignored) {
            playerFailed(voicePlayer);
          }
        }
      });
      player.prepareAsync();
      return player;
    } catch (IOException | RuntimeException e) {
      // A player that fails during setup is released before the exception propagates.
      player.release();
      throw e;
    }
  }

  private void applyVolume(MediaPlayer player, boolean human) {
    // While recording no master gain applies, so a backing gain of 0.60 sets the volume to 0.6; in
    // review both gains share KtvRecordingMix.masterGain, as the exported mix does.
    float master = review ? KtvRecordingMix.masterGain(humanGain, backingGain) : 1f;
    float gain = (human ? humanGain : backingGain) * master;
    player.setVolume(gain, gain);
  }

  private void playerFailed(boolean voicePlayer) {
    if (voicePlayer) voiceReady = false;
    else backingReady = false;
    action.setEnabled(false);
    if (voicePlayer) {
      status.setText("人声暂时无法播放 · 点击重试");
      status.setOnClickListener(view -> prepareVoice(false));
    } else if (!recording) {
      backingFailed(true);
    }
    if (recording && !voicePlayer) finishTake(false);
  }

  private void primary() {
    // Ignored until the backing is prepared and while a finished take is being saved.
    if (!active || !backingReady || finishing) return;
    if (review) {
      if (!voiceReady) return;
      try {
        if (previewPlaying) stopPreview();
        else startPreview(0L);
      } catch (RuntimeException ignored) {
        previewFailed();
      }
      return;
    }
    if (recording) {
      try {
        if (paused) {
          // On resume the recorder starts before the backing, and the key is reapplied after
          // start.
          recorder.resume();
          accompaniment.start();
          applyBackingPitch();
          action.setText("暂停");
        } else {
          recorder.pause();
          accompaniment.pause();
          action.setText("继续录唱");
        }
        paused = !paused;
      } catch (RuntimeException ignored) {
        finishTake(false);
      }
      return;
    }
    // A running call or live stream blocks recording.
    if (host.runtime().rtc.active()) {
      status.setText("请先退出当前通话或直播");
      return;
    }
    if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
      return;
    }
    try {
      // Each take gets a new UUID directory, the form showLibrary and draft restore accept.
      workDir = new File(rootForOwner(), UUID.randomUUID().toString());
      if (!workDir.mkdirs()) throw new IOException("Could not create a take");
      // Metadata is written before recording so an interrupted take still appears in the library.
      if (!writeTakeMetadata()) throw new IOException("Could not prepare draft");
      voiceFile = new File(workDir, DRY_WAVE);
      mixSettingsDir = workDir;
      saveMixSettings();
      // If the microphone is interrupted, the take is saved; when the page is inactive the "too
      // short" message is suppressed.
      recorder = new KtvVocalRecorder(host, voiceFile, () -> {
        if (!recording) return;
        if (active) status.setText("麦克风已中断，正在保存录唱");
        finishTake(!active);
      });
      recorder.sound(recordingSound());
      recorder.start();
      recording = true;
      paused = false;
      // The backing starts only after the recorder has started, so a recorder failure never leaves
      // music playing.
      accompaniment.start();
      applyBackingPitch();
      action.setText("暂停");
      status.setText("正在录唱");
    } catch (Exception ignored) {
      releaseRecorder();
      recording = false;
      status.setText("麦克风未能开始录唱，请重试");
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Only a single-result answer to this page's own request is handled; a grant retries the same
    // start path.
    if (request != PERMISSION || results.length != 1) return;
    if (results[0] == PackageManager.PERMISSION_GRANTED) primary();
    else status.setText("开启麦克风权限后即可录唱");
  }

  private void finishTake(boolean keepActiveState) {
    if (!recording || finishing) return;
    recording = false;
    paused = false;
    finishing = true;
    // This local shadows the active field, so the field is read below as this.active.
    KtvVocalRecorder active = recorder;
    recorder = null;
    if (this.active) {
      action.setEnabled(false);
      status.setText("正在保存录唱…");
    }
    // Players are released before the recorder finishes; loadMedia recreates them for review.
    releasePlayers();
    active.finish(saved -> {
      finishing = false;
      // Metadata and mix settings are written only for a saved take.
      boolean metadata = saved && writeTakeMetadata();
      if (saved) saveMixSettings();
      if (saved) review = true;
      // The screen is rebuilt only if the page is still visible, active and on the same session.
      if (this.active && getView() != null && host.runtime().sessions.current(owner)) {
        // Since review is now true, showTake builds the review controls and loadMedia prepares
        // both players.
        showTake();
        loadMedia();
        if (!saved && !keepActiveState) status.setText("录唱太短或录音未完成，请重试");
        else if (saved && !metadata) status.setText("录唱已保留，草稿列表暂未同步");
      }
    });
  }

  private boolean persistDraft() {
    // Only a saved take with an existing voice file can become a draft.
    if (!review || workDir == null || voiceFile == null || !voiceFile.isFile()) return false;
    saveMixSettings();
    return writeTakeMetadata();
  }

  private boolean writeTakeMetadata() {
    if (workDir == null || song == null) return false;
    File metadata = new File(workDir, "track.json");
    File temporary = new File(workDir, "track.json.tmp");
    // Existing metadata is kept, so repeated saves are cheap and never rewrite it.
    if (metadata.isFile()) return true;
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(song.toJson().toString().getBytes(StandardCharsets.UTF_8));
      // Synced to disk before the rename so a crash cannot leave a renamed but empty file.
      output.getFD().sync();
    } catch (IOException ignored) {
      return false;
    }
    return temporary.renameTo(metadata);
  }

  private void saveAndOpenLibrary() {
    if (!persistDraft()) {
      status.setText("草稿暂时无法保存");
      return;
    }
    host.show(library(), true);
  }

  private void exportMix() {
    // FileProvider serves the export from this cache folder under the package's channelshare
    // authority.
    File directory = new File(host.getCacheDir(), "channel_share");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      status.setText("暂时无法导出");
      return;
    }
    renderMix(new File(directory, "KTV-" + UUID.randomUUID() + ".m4a"), output -> {
      status.setText("录唱作品已导出");
      Uri uri = FileProvider.getUriForFile(host,
          host.getPackageName() + ".channelshare", output);
      Intent share = new Intent(Intent.ACTION_SEND)
          .setType("audio/mp4")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // ClipData carries the URI so the read grant flag applies to the receiving app.
      share.setClipData(ClipData.newRawUri(song.title, uri));
      startActivity(Intent.createChooser(share, "分享录唱作品"));
    });
  }

  private void choosePublication() {
    // Ignored unless reviewing with a works client, no upload or export in progress, and a take
    // directory.
    if (!active || !review || works == null || publishing || exporter != null || workDir == null) return;
    try {
      // A saved publication with an empty work id is an unfinished upload and is retried; one with
      // an id is already published.
      KtvPublicationDraft existing = KtvPublicationDraft.read(workDir);
      if (existing != null) {
        if (existing.workId.isEmpty()) {
          publish(existing);
        } else {
          host.show(new KtvWorksPage(), true);
        }
        return;
      }
    } catch (IOException ignored) {
      status.setText("发布记录暂时无法读取，录唱草稿已保留");
      return;
    }
    if (!backingReady || !voiceReady) {
      status.setText("请等人声与伴奏加载后再发布");
      return;
    }
    // The draft is persisted first so the publication stays attached to a listed take.
    if (!persistDraft()) {
      status.setText("无法保存草稿，请稍后重试");
      return;
    }
    LinearLayout settings = ui.col();
    settings.setPadding(ui.d(16), 0, ui.d(16), ui.d(10));
    EditText story = new EditText(host);
    story.setHint("给这首歌留句话（选填）");
    story.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    ui.add(settings, story, -2);
    RadioGroup scope = new RadioGroup(host);
    RadioButton self = new RadioButton(host);
    // Generated ids let the confirm handler compare the checked button with the public option.
    self.setId(View.generateViewId());
    self.setText("仅自己可听");
    RadioButton all = new RadioButton(host);
    all.setId(View.generateViewId());
    all.setText("公开给热爱用户");
    scope.addView(self);
    scope.addView(all);
    // Private is the default.
    scope.check(self.getId());
    ui.add(settings, scope, -2);
    PageTheme.dialog(new AlertDialog.Builder(host)
        .setTitle("发布《" + song.title + "》")
        .setView(settings)
        .setNegativeButton("取消", null)
        .setPositiveButton("确认发布", (dialog, choice) -> preparePublication(
            scope.getCheckedRadioButtonId() == all.getId() ? "public" : "private",
            story.getText().toString().trim()))
        .show());
  }

  private void preparePublication(String visibility, String message) {
    // Created once and saved with the draft, so a retried upload reuses the same request id.
    String requestId = UUID.randomUUID().toString();
    File rendered = new File(workDir, "publication-render.m4a");
    File stable = new File(workDir, "publication.m4a");
    // A stale render that cannot be removed blocks publishing rather than mixing into it.
    if (rendered.exists() && !rendered.delete()) {
      status.setText("暂时无法准备发布");
      return;
    }
    renderMix(rendered, output -> {
      // Files over this byte limit, or ones that cannot be renamed to the stable name, are deleted
      // and nothing is uploaded.
      if (output.length() > 20971520L || !output.renameTo(stable)) {
        output.delete();
        status.setText("作品无法上传，录唱草稿已保留");
        return;
      }
      KtvPublicationDraft draft = new KtvPublicationDraft(
          requestId, visibility, message, "", stable);
      try {
        draft.save(workDir);
      } catch (IOException ignored) {
        stable.delete();
        status.setText("发布请求保存失败，录唱草稿已保留");
        return;
      }
      publish(draft);
    });
  }

  private void publish(KtvPublicationDraft draft) {
    if (publishing || works == null) return;
    publishing = true;
    status.setText("正在上传作品…");
    works.publish(draft.audio, draft.requestId, song.id, draft.visibility, draft.caption,
        (work, error) -> {
          // The flag is cleared first so a failed upload can be retried.
          publishing = false;
          if (work == null) {
            status.setText(error);
            return;
          }
          try {
            // Saving the work id makes later taps open the works page; the uploaded audio is then
            // deleted. If saving fails, the audio is kept.
            new KtvPublicationDraft(draft.requestId, draft.visibility, draft.caption,
                work.id, draft.audio).save(workDir);
            draft.audio.delete();
          } catch (IOException ignored) {
          }
          status.setText("作品已发布");
          host.show(new KtvWorksPage(), true);
        });
  }

  private void renderMix(File output, Consumer<File> finished) {
    if (!active || !review || exporter != null
        || !host.runtime().sessions.current(owner)) return;
    // Uses the processed voice when effects or offset apply, otherwise the dry or older voice
    // file.
    File renderVoice = needsVoiceRender() ? renderedVoiceFile : voiceFile;
    if (!backingReady || !voiceReady || renderVoice == null || backingFile == null) {
      status.setText("请等待本机人声与伴奏准备完成");
      return;
    }
    long duration;
    try {
      stopPreview();
      // The mix is cut to the shorter track.
      duration = Math.min(voice.getDuration(), accompaniment.getDuration());
    } catch (IllegalStateException ignored) {
      status.setText("音频暂时不可读，草稿已保留");
      return;
    }
    // Anything under 300 ms is rejected before an export starts.
    if (duration < 300) {
      status.setText("录唱时间太短");
      return;
    }
    // Set before start so the listener can recognise its own output.
    pendingExport = output;
    try {
      Composition composition = mixedAudio(Uri.fromFile(renderVoice),
          Uri.fromFile(backingFile), duration, humanGain, backingGain,
          KtvRecordingMix.pitch(backingKey));
      exporter = new Transformer.Builder(host)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .addListener(new Transformer.Listener() {
            @Override
            public void onCompleted(Composition item, ExportResult result) {
              if (pendingExport != output) return;
              exporter = null;
              pendingExport = null;
              // A finished file is delivered only to an active page on the same session and only
              // if non-empty; otherwise it is deleted.
              if (active && host.runtime().sessions.current(owner) && output.isFile()
                  && output.length() != 0L) finished.accept(output);
              else output.delete();
            }

            @Override
            public void onError(Composition item, ExportResult result, ExportException error) {
              if (pendingExport != output) return;
              exporter = null;
              pendingExport = null;
              output.delete();
              if (active) status.setText("作品导出失败，草稿已保留");
            }
          })
          .build();
      status.setText("正在混合伴奏和人声…");
      exporter.start(composition, output.getAbsolutePath());
    } catch (RuntimeException ignored) {
      exporter = null;
      pendingExport = null;
      output.delete();
      status.setText("作品导出失败，草稿已保留");
    }
  }

  static Composition mixedAudio(Uri human, Uri backing, long endMs, float humanGain,
      float backingGain) {
    return mixedAudio(human, backing, endMs, humanGain, backingGain, 1f);
  }

  static Composition mixedAudio(Uri human, Uri backing, long endMs, float humanGain,
      float backingGain, float backingPitch) {
    // Both tracks share one master gain, as applyVolume does for preview.
    float master = KtvRecordingMix.masterGain(humanGain, backingGain);
    EditedMediaItemSequence humanTrack = new EditedMediaItemSequence.Builder(editAudio(
        human, endMs, humanGain * master, 1f)).build();
    EditedMediaItemSequence backingTrack = new EditedMediaItemSequence.Builder(editAudio(
        backing, endMs, backingGain * master, backingPitch)).build();
    // Two sequences in one composition are mixed together into a single audio output.
    return new Composition.Builder(humanTrack, backingTrack).build();
  }

  private static EditedMediaItem editAudio(Uri uri, long endMs, float gain, float backingPitch) {
    List<AudioProcessor> processors = new ArrayList<>(2);
    // Pitch shifting is added only when the factor differs from 1, which only the backing call
    // passes.
    if (backingPitch != 1f) {
      SonicAudioProcessor pitch = new SonicAudioProcessor();
      pitch.setPitch(backingPitch);
      processors.add(pitch);
    }
    ChannelMixingAudioProcessor audio = new ChannelMixingAudioProcessor();
    // Mono and stereo inputs are both mixed to one channel, scaled by this track's gain.
    audio.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(gain));
    audio.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(2, 1).scaleBy(gain));
    processors.add(audio);
    MediaItem item = new MediaItem.Builder().setUri(uri)
        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
            .setEndPositionMs(endMs).build())
        .build();
    return new EditedMediaItem.Builder(item)
        .setRemoveVideo(true)
        .setEffects(new Effects(processors, Collections.emptyList()))
        .build();
  }

  private void startPreview(long positionMs) {
    if (!active || !voiceReady || !backingReady || voice == null || accompaniment == null) return;
    // Token that cancels this start if another start or a pause happens first.
    int requestId = ++playRequest;
    previewPlaying = true;
    action.setText("停止试听");
    MediaPlayer instrument = accompaniment;
    MediaPlayer singing = voice;
    // Clamped inside both files: position 90000 with durations 80000 and 85000 gives 79999.
    long start = Math.max(0L, Math.min(positionMs,
        Math.min(instrument.getDuration(), singing.getDuration()) - 1L));
    // Counts outstanding seeks; playback starts when both players have finished seeking.
    int[] remaining = {2};
    Runnable begin = () -> {
      if (requestId != playRequest || !previewPlaying) return;
      try {
        // Backing starts first so its key is set before the voice joins.
        instrument.start();
        applyBackingPitch();
        singing.start();
      } catch (RuntimeException ignored) {
        previewFailed();
      }
    };
    // When both players are already at the start no seek is needed.
    if (start == 0L && instrument.getCurrentPosition() == 0 && singing.getCurrentPosition() == 0) {
      begin.run();
      return;
    }
    MediaPlayer.OnSeekCompleteListener listener = source -> {
      if (requestId != playRequest || !previewPlaying) return;
      // The one-shot listener removes itself so later seeks do not count down again.
      source.setOnSeekCompleteListener(null);
      remaining[0]--;
      if (remaining[0] == 0) begin.run();
    };
    instrument.setOnSeekCompleteListener(listener);
    singing.setOnSeekCompleteListener(listener);
    seek(instrument, start);
    seek(singing, start);
    // If both seeks have not completed within 1500 ms, the preview is abandoned.
    main.postDelayed(() -> {
      if (requestId == playRequest && previewPlaying && remaining[0] != 0) previewFailed();
    }, 1500L);
  }

  @SuppressWarnings("deprecation")
  private static void seek(MediaPlayer player, long position) {
    // API 26 and later seek to the exact position; older versions use the int overload.
    if (Build.VERSION.SDK_INT >= 26) {
      player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
    } else {
      player.seekTo((int) position);
    }
  }

  private void applyBackingPitch() {
    // Nothing to do when the player already runs at this key.
    if (appliedBackingKey == backingKey) return;
    accompaniment.setPlaybackParams(new PlaybackParams()
        .setSpeed(1f)
        .setPitch(KtvRecordingMix.pitch(backingKey)));
    appliedBackingKey = backingKey;
  }

  private void pausePreview() {
    // Bumping playRequest cancels pending seek callbacks and timeouts from startPreview.
    playRequest++;
    previewPlaying = false;
    // Only prepared players are touched.
    if (voiceReady) pausePlayer(voice);
    if (backingReady) pausePlayer(accompaniment);
    if (action != null && review) action.setText("试听");
  }

  private static void pausePlayer(MediaPlayer player) {
    if (player == null) return;
    try {
      // Clears any seek listener left by an interrupted start.
      player.setOnSeekCompleteListener(null);
      if (player.isPlaying()) player.pause();
    } catch (IllegalStateException ignored) {
    }
  }

  private void previewFailed() {
    pausePreview();
    status.setText("音频暂时无法试听，请重试");
  }

  private void stopPreview() {
    // Pause keeps the players' positions; the next startPreview(0) seeks back to the beginning.
    pausePreview();
  }

  private void releaseRecorder() {
    if (recorder != null) {
      recorder.close();
      recorder = null;
    }
  }

  private void releasePlayers() {
    playRequest++;
    previewPlaying = false;
    resumePreviewAt = -1L;
    MediaPlayer instrument = accompaniment;
    accompaniment = null;
    backingReady = false;
    // Reset to 0 because a new player starts at normal pitch.
    appliedBackingKey = 0;
    if (instrument != null) {
      try {
        instrument.release();
      } catch (IllegalStateException ignored) {
      }
    }
    releaseVoicePlayer();
  }

  private void releaseVoicePlayer() {
    MediaPlayer singing = voice;
    voice = null;
    voiceReady = false;
    if (singing != null) {
      try {
        singing.release();
      } catch (IllegalStateException ignored) {
      }
    }
  }

  private void releaseBacking() {
    backingFile = null;
    // Clears the file before closing its lease so nothing plays from a released file.
    if (backingLease != null) backingLease.close();
    backingLease = null;
  }

  private void releaseEditedVoice() {
    if (renderedVoiceFile != null) renderedVoiceFile.delete();
    renderedVoiceFile = null;
  }

  private void renderPitch() {
    // Shown only while recording on a screen that has a pitch label.
    if (pitchStatus == null || recorder == null || !recording) return;
    KtvPitchTracker.Reading reading = recorder.pitchTracker().latest();
    String label;
    if (paused) label = "录唱已暂停";
    else if (reading != null && reading.voiced()) label = "音高 · " + reading.noteName();
    else label = "音高 · 等待稳定人声";
    // Text changes only when it differs, since this runs on every tick.
    if (!label.contentEquals(pitchStatus.getText())) pitchStatus.setText(label);
  }

  private void renderLyrics() {
    // Lyrics follow the backing player's position.
    if (accompaniment == null || !backingReady) return;
    int position;
    try {
      position = accompaniment.getCurrentPosition();
    } catch (IllegalStateException ignored) {
      return;
    }
    renderLyricsAt(position);
  }

  /** 按播放位置刷新时间、当前歌词高亮和下一行歌词。 */
  void renderLyricsAt(long position) {
    long second = position / 1000L;
    // The time label changes once per second: 61500 ms and 61900 ms both give second 61 and one
    // update.
    if (second != lastSecond) {
      lastSecond = second;
      playbackTime.setText(clock(position) + " / " + clock(song.durationMs));
    }
    if (lyrics == null) return;
    int at = lyrics.indexAt(position);
    int sung = lyrics.sungPrefix(at, position);
    // Nothing is repainted unless the line or the sung prefix changed.
    if (at == lastLine && sung == lastPrefix) return;
    lastLine = at;
    lastPrefix = sung;
    SpannableString spans = new SpannableString(
        at < 0 ? "等待前奏结束" : lyrics.text(at));
    if (sung > 0) {
      // The first sung characters of the current line are colored to show progress.
      spans.setSpan(new ForegroundColorSpan(0xFFC04A23), 0, sung,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    line.setText(spans);
    // The following line is shown beneath; for the before-first-line case that is line at + 1.
    next.setText(lyrics.text(at + 1));
  }

  private static String clock(long millis) {
    // 125000 ms formats as 2:05.
    return String.format(Locale.ROOT, "%d:%02d",
        millis / 60_000L, (millis / 1_000L) % 60L);
  }

  /**
   * Repaints lyrics and pitch every 55 ms while active; onStart posts it and onStop removes it.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!active) return;
      renderLyrics();
      renderPitch();
      main.postDelayed(this, 55L);
    }
  };

  @Override
  public boolean onNativeBack() {
    // Returning false when not recording lets the normal back navigation proceed.
    if (!recording) return false;
    PageTheme.dialog(new AlertDialog.Builder(host)
        .setTitle("结束录唱并保存草稿？")
        .setNegativeButton("继续录唱", null)
        .setPositiveButton("结束并保存", (dialog, choice) -> {
          // The take is saved before the page is popped.
          finishTake(true);
          getFragmentManager().popBackStack();
        })
        .show());
    return true;
  }
}
