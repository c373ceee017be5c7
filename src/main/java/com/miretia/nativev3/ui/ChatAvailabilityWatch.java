/*
 * Polls one peer's availability on the main looper while the supplied condition holds, and passes
 * each fresh status, and each expiry, to the consumer. Revision numbers discard responses from
 * superseded queries, lease numbers cancel the expiry timers of older statuses, and close stops
 * both.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.rtc.PeerAvailability;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ChatAvailabilityWatch implements AutoCloseable {
  private final MainActivity host;
  private final BooleanSupplier current;
  private final Consumer<PeerAvailability> changed;
  private final String peer;
  private final android.os.Handler timer =
      new android.os.Handler(android.os.Looper.getMainLooper());
  private int lease;
  private int revision;
  private boolean closed;

  ChatAvailabilityWatch(MainActivity host, String peer,
      BooleanSupplier current, Consumer<PeerAvailability> changed) {
    this.host = host;
    this.peer = peer;
    this.current = current;
    this.changed = changed;
    // The first query runs on a later main-loop turn, not inside the constructor.
    timer.post(this::refresh);
  }

  private void refresh() {
    // When the condition is false, polling stops and is not scheduled again.
    if (closed || !current.getAsBoolean()) return;
    final int refreshRevision = ++revision;
    host.runtime().rtc.peerAvailability(peer, status -> {
      if (closed || refreshRevision != revision || !current.getAsBoolean()) return;
      final int issued = ++lease;
      changed.accept(status);
      if (status.known && status.validFor > 0) {
        // A known status reverts to unknown after validFor milliseconds, unless a newer status has
        // arrived first.
        timer.postDelayed(() -> {
          if (closed || issued != lease || !current.getAsBoolean()) return;
          changed.accept(PeerAvailability.unknown(peer));
        }, status.validFor);
      }
      // The next query runs 5 seconds after each accepted response.
      timer.postDelayed(this::refresh, 5_000);
    });
  }

  @Override public void close() {
    closed = true;
    // Bumping revision makes a response already in flight be ignored, even when it arrives after
    // close.
    revision++;
    timer.removeCallbacksAndMessages(null);
  }
}
