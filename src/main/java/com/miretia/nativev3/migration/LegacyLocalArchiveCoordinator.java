/*
 * Copies the original app's DCStorage cache into an encrypted per-user archive, at most one
 * submitted attempt per uid. Construction runs a package and signing-certificate check and, only
 * if it passes, registers a session listener and schedules right away. schedule() takes a session
 * capture, validates the uid, records it in the attempted set and hands capture() to the disk
 * executor. capture() snapshots the database and reads three container records for the uid. It
 * checks their shape, stores each one and collects conversation ids, then stores each
 * conversation's message cache and finally writes a capture state. A guard that asks the session
 * manager whether the captured session is still current is checked between steps, and a failed
 * guard returns without writing any state.
 */
package com.miretia.nativev3.migration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;

import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Archives the original app's DCStorage cache for the current session owner, once per uid. */
public final class LegacyLocalArchiveCoordinator {
  private final Context context;
  private final SessionManager sessions;
  private final Executor disk;
  /**
   * Uids already handed to the executor; only touched inside the synchronized schedule(), and kept
   * after a failed capture, so each uid is submitted once unless the executor rejects it.
   */
  private final Set<String> attempted = new HashSet<>();
  private final boolean original;

  private LegacyLocalArchiveCoordinator(Context context, SessionManager sessions, Executor disk) {
    this.context = context.getApplicationContext();
    this.sessions = sessions;
    this.disk = disk;
    this.original = originalIdentity(this.context);
    // When the identity check fails, no listener is registered and nothing is ever scheduled.
    if (original) {
      sessions.addListener(this::schedule);
      schedule();
    }
  }

  public static LegacyLocalArchiveCoordinator attach(
      Context context, SessionManager sessions, Executor disk) {
    return new LegacyLocalArchiveCoordinator(context, sessions, disk);
  }

  /**
   * Returns false on any exception, on a package name or uid mismatch, or unless there is exactly
   * one signer whose certificate's SHA-256, as lowercase hex, equals the fixed digest.
   */
  private static boolean originalIdentity(Context context) {
    try {
      if (!"com.miretia.reai3".equals("uni.app.UNI6587658")
          || !context.getPackageName().equals("com.miretia.reai3")
          || context.getApplicationInfo().uid != Process.myUid()) return false;
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
          Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
      Signature[] signatures;
      if (Build.VERSION.SDK_INT >= 28) {
        // On API 28+, a missing signing info or a multi-signer package is rejected outright.
        if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
        signatures = info.signingInfo.getApkContentsSigners();
      } else {
        signatures = info.signatures;
      }
      if (signatures == null || signatures.length != 1) return false;
      StringBuilder digest = new StringBuilder();
      for (byte value :
          MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
        // Masking with 0xff turns a byte such as -1 into "ff" rather than a negative number.
        digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return digest.toString().equals(
          "d8a18ee59a8e2702acd2586064165cf76cffb472898b85e5eb5350c7cf124dd4");
    } catch (Exception e) {
      return false;
    }
  }

  private synchronized void schedule() {
    SessionManager.Capture capture = sessions.capture();
    if (!original || capture == null) return;
    try {
      // owner() is called only as a validator: a uid it rejects is skipped and is not recorded as
      // attempted.
      LegacyCacheScope.owner(capture.stamp.uid);
    } catch (IllegalArgumentException e) {
      return;
    }
    // add() returns false for a uid already present, so repeated session events for the same owner
    // do nothing.
    if (!attempted.add(capture.stamp.uid)) return;
    try {
      disk.execute(() -> capture(capture));
    } catch (RejectedExecutionException e) {
      // Removing the uid lets a later session event try again after a rejected submission.
      attempted.remove(capture.stamp.uid);
    }
  }

  private void capture(SessionManager.Capture capture) {
    LegacyFileSnapshot.Guard current = () -> sessions.current(capture);
    File source = context.getDatabasePath("DCStorage");
    // Nothing is opened if the session has already changed or DCStorage is not a regular file.
    if (!current.current() || !source.isFile()) return;
    // The resources close in reverse order: store, then reader, then snapshot.
    try (LegacyFileSnapshot snapshot = new LegacyFileSnapshot(source,
            new File(context.getNoBackupFilesDir(), "native33_legacy_snapshot"), current);
        LegacyDcStorageReader reader =
            new LegacyDcStorageReader(snapshot.database, context.getFilesDir(), capture.stamp.uid);
        LegacyLocalArchiveStore store =
            new LegacyLocalArchiveStore(context, capture.stamp.uid)) {
      // Keeps first-seen order and drops a conversation listed in both the sessions and fast
      // containers.
      Set<String> conversations = new LinkedHashSet<>();
      boolean partial = false;
      int stored = 0;
      String[] containers = new String[] {LegacyCacheScope.sessions(capture.stamp.uid),
          LegacyCacheScope.fast(capture.stamp.uid), LegacyCacheScope.hidden(capture.stamp.uid)};
      for (String key : containers) {
        if (!current.current()) return;
        try {
          LegacyDcStorageReader.OwnedRecord record = reader.ownedCache(key);
          if (record == null) continue;
          Object originalValue = record.decoded();
          if (key.equals(LegacyCacheScope.hidden(capture.stamp.uid))) {
            // The hidden map must be a JSON object with at most 4096 entries, or that record is
            // skipped.
            if (!(originalValue instanceof JSONObject) || ((JSONObject) originalValue).length() > 4096)
              throw new IOException("Unknown hidden map; original retained");
          } else {
            // The fast list allows 16 entries and the sessions list allows 220.
            JSONArray array = list(originalValue,
                key.equals(LegacyCacheScope.fast(capture.stamp.uid)) ? 16 : 220);
            for (int i = 0; i < array.length(); i++) {
              JSONObject session = array.getJSONObject(i);
              String conversation = LegacyCacheScope.conversation(session.getString("conv_id"));
              String type = session.getString("type");
              Object originalId = session.get("id");
              if (!(originalId instanceof Integer || originalId instanceof Long || originalId instanceof String)) throw new IOException("Unproven original identifier");
              String id = String.valueOf(originalId);
              // For type "private" and id 42, conv_id must equal "p_" + owner("42"), so a session
              // is accepted only when its prefix and owner part match its type and id.
              if (!conversation.equals((type.equals("private") ? "p_" : type.equals("group") ? "g_" : "invalid_") + LegacyCacheScope.owner(id)))
                throw new IOException("Original session scope mismatch");
              conversations.add(conversation);
            }
          }
          store.put(record, current);
          stored++;
        } catch (Exception unknownOrMalformed) {
          partial = true;
        }
      }
      for (String conversation : conversations) {
        if (!current.current()) return;
        try {
          LegacyDcStorageReader.OwnedRecord record = reader.ownedCache(
              LegacyCacheScope.messages(capture.stamp.uid, conversation));
          if (record == null) continue;
          // Group conversations allow 300 messages and all others 500.
          JSONArray array = list(record.decoded(), conversation.startsWith("g_") ? 300 : 500);
          for (int i = 0; i < array.length(); i++) {
            // A single message with a different conv_id rejects that conversation's whole record.
            if (!conversation.equals(array.getJSONObject(i).optString("conv_id"))) {
              throw new IOException("Original message scope mismatch");
            }
          }
          store.put(record, current);
          stored++;
        } catch (Exception unknownOrMalformed) {
          partial = true;
        }
      }
      if (!current.current()) return;
      // If the source changed while it was being read, the result is marked partial even when
      // every record was stored.
      if (!snapshot.unchanged()) partial = true;
      store.state(snapshot.revision,
          partial ? "partial_original_retained" : "captured_known_scope", stored);
    } catch (Exception failClosed) {
      // A failed capture is left unrecorded.
    }
  }

  /**
   * Accepts a bare JSON array or an object holding one under "list". For example, a fast list of
   * 17 entries fails its limit of 16.
   */
  private static JSONArray list(Object value, int limit) throws Exception {
    JSONArray array = value instanceof JSONArray
        ? (JSONArray) value
        : value instanceof JSONObject
        ? ((JSONObject) value).getJSONArray("list")
        : null;
    if (array == null)
      throw new IOException("Original cache wrapper unsupported");
    if (array.length() > limit)
      throw new IOException("Original cache bound unsupported");
    return array;
  }
}
