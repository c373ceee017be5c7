/*
 * Runs a local camera preview before going live, with all state read and changed only inside tasks
 * posted to the ui executor. start checks the session, arguments and camera/microphone
 * permissions, then registers for session changes and creates and prepares an RtcMediaEngine. When
 * the engine reports prepared, a SurfaceViewRenderer is put behind the host's other children and
 * fed local video, and the first rendered frame calls Callback.ready once. Failures, session
 * changes and any peer signal all end in closeOnUi, which tears down the listener, renderer and
 * engine once and then completes the stopped future.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miretia.nativev3.rtc.BeautySettings;
import com.miretia.nativev3.rtc.RtcMediaEngine;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

final class LiveCameraPreview implements RtcMediaEngine.Listener, SessionManager.Listener, AutoCloseable {
  interface Callback {
    void ready();

    void failed(String reason);
  }

  private final Context context;
  private final SessionManager sessions;
  private final SessionManager.Capture owner;
  private final Executor ui;
  /**
   * Completed by closeOnUi, but only after the engine's own close finishes; an engine close error
   * takes precedence over a renderer cleanup error.
   */
  private final CompletableFuture<Void> stopped = new CompletableFuture<>();

  private FrameLayout host;
  private RtcMediaEngine engine;
  private SurfaceViewRenderer renderer;
  private Callback callback;
  private boolean closed;
  private boolean firstFrame;
  private boolean observing;
  /**
   * Bumped on close; frame callbacks compare it with the value captured when their renderer was
   * created, so callbacks from a released renderer are dropped.
   */
  private int generation;

  LiveCameraPreview(
      Context context,
      SessionManager sessions,
      SessionManager.Capture owner,
      Executor ui) {
    // The application context is kept here, while the renderer is built from the host view's own
    // context.
    this.context = context.getApplicationContext();
    this.sessions = sessions;
    this.owner = owner;
    this.ui = ui;
  }

  private boolean current() {
    SessionManager.Capture current = owner;
    // A null owner makes every check fail, so each entry point either does nothing or closes.
    return current != null && sessions.current(current);
  }

  void start(FrameLayout parent, BeautySettings beauty, Callback next) {
    ui.execute(() -> {
      if (closed) return;
      // A changed session closes the preview for good, whereas the checks below only report and
      // leave it open for a later start.
      if (!current()) {
        if (next != null) next.failed("SESSION_CHANGED");
        closeOnUi();
        return;
      }
      // A non-null engine means start already succeeded; the running preview is left untouched.
      if (engine != null) {
        if (next != null) next.failed("PREVIEW_ALREADY_STARTED");
        return;
      }
      if (parent == null || beauty == null) {
        if (next != null) next.failed("PREVIEW_CONFIGURATION_INVALID");
        return;
      }
      if (context.checkSelfPermission(Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED
          || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        if (next != null) next.failed("CAMERA_MIC_PERMISSION_REQUIRED");
        return;
      }
      host = parent;
      callback = next;
      // Registered before the engine exists so a session change during preparation also closes it;
      // observing lets closeOnUi remove the listener only once.
      sessions.addListener(this);
      observing = true;
      engine = new RtcMediaEngine(context, ui, this);
      engine.beauty(beauty);
      // The outcome comes back through prepared or failed on this object.
      engine.prepare("live", true, Collections.emptyList(), null);
    });
  }

  @Override
  public void prepared(EglBase.Context rendererContext) {
    ui.execute(() -> {
      if (closed) return;
      if (!current()) {
        closeOnUi();
        return;
      }
      if (engine == null || host == null || !host.isAttachedToWindow()) {
        failOnUi("PREVIEW_NOT_VISIBLE");
        return;
      }
      // A repeated prepared call keeps the existing renderer.
      if (renderer != null) return;
      int selected = generation;
      try {
        renderer = new SurfaceViewRenderer(host.getContext());
        renderer.init(
            rendererContext,
            new RendererCommon.RendererEvents() {
              @Override
              public void onFirstFrameRendered() {
                ui.execute(
                    () -> {
                      if (closed || selected != generation) return;
                      if (!current()) {
                        closeOnUi();
                        return;
                      }
                      if (!firstFrame) {
                        firstFrame = true;
                        Callback finished = callback;
                        if (finished != null) finished.ready();
                      }
                    });
              }

              @Override
              public void onFrameResolutionChanged(int width, int height, int rotation) {}
            });
        renderer.setContentDescription("本机开播预览");
        renderer.setMirror(engine.frontCamera());
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // Index 0 places the renderer beneath the host's other children; -1 is MATCH_PARENT for
        // width and height.
        host.addView(renderer, 0, new FrameLayout.LayoutParams(-1, -1));
        engine.attachLocalVideo(renderer);
      } catch (RuntimeException error) {
        // closeOnUi inside failOnUi removes and releases whatever renderer was already created.
        failOnUi("PREVIEW_SURFACE_UNAVAILABLE");
      }
    });
  }

  void flip() {
    ui.execute(() -> {
      // Flipping waits for the first frame so the renderer exists to receive the new mirror
      // setting.
      if (closed || !current() || engine == null || !firstFrame) return;
      engine.flipCamera(
          () -> {
            if (closed || !current()) return;
            SurfaceViewRenderer activeRenderer = renderer;
            RtcMediaEngine activeEngine = engine;
            if (activeRenderer == null || activeEngine == null) return;
            activeRenderer.setMirror(activeEngine.frontCamera());
          });
    });
  }

  void beauty(BeautySettings next) {
    ui.execute(
        () -> {
          if (!closed && current() && engine != null && next != null) engine.beauty(next);
        });
  }

  @Override
  public void signal(String from, String type, String correlation, JSONObject payload) {
    // The preview never expects a peer, so any signal or peer state ends it as a failure.
    failed("UNEXPECTED_PREVIEW_PEER");
  }

  @Override
  public void peerState(String identity, String state) {
    failed("UNEXPECTED_PREVIEW_PEER");
  }

  @Override
  public void failed(String reason) {
    ui.execute(() -> failOnUi(reason));
  }

  private void failOnUi(String reason) {
    if (closed) return;
    // Captured before closeOnUi clears callback; a stale session closes silently without
    // reporting.
    Callback failed = current() ? callback : null;
    closeOnUi();
    if (failed != null) failed.failed(reason);
  }

  @Override
  public void changed() {
    ui.execute(
        () -> {
          if (!current()) closeOnUi();
        });
  }

  @Override
  public void close() {
    closeAsync();
  }

  CompletableFuture<Void> closeAsync() {
    // Returns at once; every call returns the same future, and closeOnUi ignores repeats.
    ui.execute(this::closeOnUi);
    return stopped;
  }

  private void closeOnUi() {
    if (closed) return;
    closed = true;
    generation++;
    callback = null;
    if (observing) {
      sessions.removeListener(this);
      observing = false;
    }
    RtcMediaEngine activeEngine = engine;
    engine = null;
    RuntimeException rendererCleanup = null;
    try {
      if (renderer != null) {
        // Removed from whatever parent holds it, which may not be host.
        if (renderer.getParent() instanceof ViewGroup) {
          ((ViewGroup) renderer.getParent()).removeView(renderer);
        }
        renderer.release();
      }
    } catch (RuntimeException error) {
      rendererCleanup = error;
    } finally {
      // References are cleared even if release throws, so a second cleanup never runs.
      renderer = null;
      host = null;
    }
    if (activeEngine == null) {
      if (rendererCleanup == null) stopped.complete(null);
      else stopped.completeExceptionally(rendererCleanup);
      return;
    }
    // Local video is detached before the engine closes so it stops sending frames to the released
    // renderer.
    activeEngine.attachLocalVideo(null);
    RuntimeException deferred = rendererCleanup;
    activeEngine
        .closeAsync()
        .whenComplete(
            (ignored, closeError) ->
                ui.execute(
                    () -> {
                      if (closeError != null) stopped.completeExceptionally(closeError);
                      else if (deferred != null) stopped.completeExceptionally(deferred);
                      else stopped.complete(null);
                    }));
  }

  @Override
  public void mediaEvidence(String kind, String detail, long timestamp) {}
}
