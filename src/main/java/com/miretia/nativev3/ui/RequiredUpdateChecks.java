package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.update.NativeUpdateEngine;
import com.miretia.nativev3.update.RequiredUpdateStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * While the host is in the foreground, checks for a required update about every 60 s, with at most
 * one check in flight.
 */
final class RequiredUpdateChecks implements AutoCloseable {
  // State is changed only on the main thread; the worker hands its result back through the handler.
  private final MainActivity host;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private NativeUpdateEngine task;
  private boolean active;
  private boolean closed;
  private long lastAttempt;
  private long revision;

  RequiredUpdateChecks(MainActivity host) { this.host = host; }

  void foreground() {
    // Cleared first so repeated calls never leave more than one poll queued.
    main.removeCallbacks(poll);
    if (closed || !NativeUpdateEngine.distributionSupported(host)) return;
    active = true;
    if (RequiredUpdateStore.required(host)) {
      host.enforceRequiredUpdate();
      return;
    }
    main.postDelayed(poll, 60000L);
    long now = SystemClock.elapsedRealtime();
    // A check is skipped while one is running or within 60000 ms of the last attempt; a
    // lastAttempt of 0 means no attempt yet.
    if (task != null || (lastAttempt != 0 && now - lastAttempt < 60000L)) return;
    lastAttempt = now;
    // This tag lets the posted result tell whether background() or a later activation has happened
    // since.
    long observed = ++revision;
    NativeUpdateEngine engine = new NativeUpdateEngine(host, (stage, loaded, total) -> {});
    task = engine;
    worker.execute(() -> {
      try {
        NativeUpdateEngine.Release release = engine.checkForUpdate();
        RequiredUpdateStore.record(host, release);
      } catch (Exception ignored) { /* All cancellation/failure paths collapse to abstain. */ }
      // Only the activation that started this check may act on its result.
      main.post(() -> {
        if (closed || observed != revision) return;
        task = null;
        if (!host.isFinishing() && !host.isDestroyed()) host.enforceRequiredUpdate();
      });
    });
  }

  void background() {
    active = false;
    // Bumping revision makes a result already in flight be ignored when it reaches the main
    // thread.
    revision++;
    if (task != null) {
      task.cancel();
      task = null;
    }
    // Drops the pending poll and any undelivered check result.
    main.removeCallbacksAndMessages(null);
  }

  @Override public void close() {
    closed = true;
    background();
    // Interrupts a check still running on the worker; no new checks can be queued after this.
    worker.shutdownNow();
  }

  private final Runnable poll = () -> {
    if (active && !closed) foreground();
  };
}
