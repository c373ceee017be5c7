/*
 * Shows a seek bar with elapsed and total time labels for a MediaPlayer handed in through start.
 * While the supplied check returns true, a main-thread runnable polls the player every 300 ms to
 * refresh the labels and the bar. When the check fails or the player throws IllegalStateException,
 * stop clears the player and disables the bar. While the user drags, polling stops moving the bar,
 * and the player seeks to the new point when the finger is released.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class MessagePlaybackProgress extends LinearLayout {
  private final SeekBar seek;
  private final TextView elapsed;
  private final TextView total;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private BooleanSupplier allowed;
  private boolean dragging;

  /**
   * Reschedules itself only while update returns true, so the loop ends by itself once playback is
   * no longer valid.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (update()) handler.postDelayed(this, 300);
    }
  };

  public MessagePlaybackProgress(Context c) {
    super(c);
    Ui ui = new Ui(c);
    setOrientation(VERTICAL);
    seek = new SeekBar(c);
    // Progress uses a 0–1000 scale rather than milliseconds. For example, 45,000 ms into a 180,000
    // ms track maps to 250.
    seek.setMax(1000);
    seek.setEnabled(false);
    seek.setContentDescription("播放进度");
    seek.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
    seek.setThumbTintList(ColorStateList.valueOf(Ui.INK));
    addView(seek, new LayoutParams(-1, ui.d(48F)));
    LinearLayout row = ui.row();
    elapsed = ui.text("0:00", 12, Ui.MUTED, false);
    total = ui.text("0:00", 12, Ui.MUTED, false);
    total.setGravity(Gravity.END);
    row.addView(elapsed, new LayoutParams(0, -2, 1));
    row.addView(total, new LayoutParams(0, -2, 1));
    addView(row);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
      @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // During a drag only the elapsed label previews the target time. The long cast keeps
        // duration × value from overflowing int.
        if (fromUser && valid()) try { elapsed.setText(time((long) player.getDuration() * value / 1000)); } catch (IllegalStateException e) { stop(); }
      }
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        dragging = false;
        // The real seek happens once, on release, converting progress back to milliseconds. For
        // example, 500 on a 200,000 ms track seeks to 100,000.
        if (valid()) try { player.seekTo((int) ((long) player.getDuration() * seekBar.getProgress() / 1000)); } catch (IllegalStateException e) { stop(); }
      }
    });
  }

  /**
   * Calling stop first cancels any earlier refresh loop, so only one player is tracked at a time.
   */
  public void start(MediaPlayer p, BooleanSupplier songAllowed) { stop(); player = p; allowed = songAllowed; seek.setEnabled(true); handler.post(refresh); }
  private boolean valid() { return player != null && allowed != null && allowed.getAsBoolean(); }
  /**
   * Returns whether polling should continue; any failure has already called stop.
   */
  private boolean update() {
    if (!valid()) { stop(); return false; }
    try {
      int dur = player.getDuration();
      int pos = player.getCurrentPosition();
      total.setText(time(dur));
      if (!dragging) {
        elapsed.setText(time(pos));
        // A zero or negative duration shows 0. Math.min caps the value at 1000 when the position
        // runs past the duration.
        seek.setProgress(dur > 0 ? (int) Math.min(1000, pos * 1000L / dur) : 0);
      }
      return true;
    } catch (IllegalStateException e) { stop(); return false; }
  }
  /**
   * Removes every pending post on this view's handler, including the refresh loop.
   */
  public void stop() { handler.removeCallbacksAndMessages(null); player = null; allowed = null; dragging = false; if (seek != null) seek.setEnabled(false); }
  /**
   * Negative input clamps to 0, and minutes never roll into hours. For example, 125,400 ms becomes
   * "2:05" and 3,700 s becomes "61:40".
   */
  private static String time(long ms) { long s = Math.max(0, ms) / 1000; return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60); }
  /**
   * Stops polling when detached so the handler does not keep touching the player.
   */
  @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
}
