/*
 * Prefetches conversation history so that opening a chat can reuse a fresh server page and a
 * warmed local cache. Work enters from roster polling on the main thread, from push events and
 * from explicit warm calls. Each becomes a Job keyed by uid, type and target in the waiting map,
 * and next() runs one job at a time: it reads the local cache on a single daemon thread, fetches
 * from the server, persists the page off the main thread and follows up to three continuation
 * cursors. prepare() lets a chat screen take a prepared result, join a matching in-flight fetch or
 * start its own fetch. A session change clears all shared maps and flags and bumps rosterRequest
 * so late roster responses are dropped.
 */
package com.miretia.nativev3.im;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationHistoryWarmup {
  /**
   * Cap on queued jobs: once it is reached, only priority jobs are admitted, each replacing the
   * oldest non-priority job or, if every job is priority, the oldest job.
   */
  private static final int MAX_WAITING = 64;

  private final NativeRuntime runtime;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final HistoryWarmPolicy policy = new HistoryWarmPolicy();
  /**
   * One daemon worker serializes every cache read, save and recall mark, so disk work for
   * different jobs never overlaps.
   */
  private final ExecutorService disk = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "chat-history-prefetch");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Insertion order matters: next() falls back to the oldest job, and eviction removes from the
   * front.
   */
  private final LinkedHashMap<String, Job> waiting = new LinkedHashMap<>();
  /**
   * Finished full pages that no screen claimed, capped at 8 with the oldest inserted entry evicted
   * first.
   */
  private final LinkedHashMap<String, Ready> ready = new LinkedHashMap<>();
  /**
   * Last roster signature seen per scope, used to tell a changed row from one seen for the first
   * time; trimmed oldest-first past 4096 entries.
   */
  private final LinkedHashMap<String, String> rosterSignatures = new LinkedHashMap<>();
  private final Runnable rosterTick = this::refreshRoster;
  /**
   * The single job in flight; only finish() for that same job or a session change clears it.
   */
  private Job running;
  private boolean opened;
  private boolean foreground;
  /**
   * Keeps at most one startNext posted at a time.
   */
  private boolean startQueued;

  private boolean readingRoster;
  /**
   * Each roster read takes the next value and applies its response only if the counter still
   * matches, so replies from older requests or a previous session are ignored.
   */
  private long rosterRequest;
  /**
   * The flag is cleared before next() runs so that any enqueue during or after it can schedule
   * another start.
   */
  private final Runnable startNext = () -> {
    synchronized (ConversationHistoryWarmup.this) {
      startQueued = false;
    }
    next();
  };
  public ConversationHistoryWarmup(NativeRuntime runtime) {
    this.runtime = runtime;
    // On a session switch, all per-account state is dropped and pending ticks are cancelled;
    // polling restarts at once only if the screen was opened and a session exists.
    runtime.sessions.addListener(() -> {
      synchronized (ConversationHistoryWarmup.this) {
        waiting.clear();
        ready.clear();
        rosterSignatures.clear();
        running = null;
        policy.clear();
        readingRoster = false;
        startQueued = false;
        rosterRequest++;
      }
      main.removeCallbacks(startNext);
      main.removeCallbacks(rosterTick);
      if (opened && runtime.sessions.capture() != null) main.post(rosterTick);
    });
    // Push events arrive off the main thread and are handled on it, like the roster timer.
    runtime.im.addPushObserver((uid, event) -> main.post(() -> onEvent(uid, event)));
    // Each ready state replaces any pending tick, so a burst of ready states yields one roster
    // read 400 ms after the last.
    runtime.im.addStateObserver(state -> {
      if (opened && "ready".equals(state)) {
        main.removeCallbacks(rosterTick);
        main.postDelayed(rosterTick, 400);
      }
    });
  }

  /**
   * Marks the warmup as opened; nothing polls until this is first called.
   */
  public void foreground() {
    opened = true;
    foreground = true;
    main.removeCallbacks(rosterTick);
    main.post(rosterTick);
  }

  /**
   * While backgrounded, the next roster read is pushed out to 90 s.
   */
  public void background() {
    foreground = false;
    if (opened && runtime.sessions.capture() != null) {
      main.removeCallbacks(rosterTick);
      main.postDelayed(rosterTick, 90000);
    }
  }

  /**
   * Reschedules itself before reading: 45 s in foreground with IM ready, 18 s in foreground
   * otherwise, 90 s in background, so polling continues even when this read is skipped.
   */
  private void refreshRoster() {
    if (!opened) return;
    SessionManager.Capture owner = runtime.sessions.capture();
    if (owner == null) return;
    main.removeCallbacks(rosterTick);
    main.postDelayed(rosterTick, foreground ? (runtime.im.ready() ? 45000 : 18000) : 90000);
    if (readingRoster) return;
    long expected = ++rosterRequest;
    readingRoster = true;
    try {
      runtime.dashboard.post("api_new_im.php", "get_roster", Collections.emptyMap(), response -> {
        // A stale response returns without clearing readingRoster; the 15 s watchdog or a session
        // reset clears it.
        if (!runtime.sessions.current(owner) || expected != rosterRequest) return;
        readingRoster = false;
        if (response.status != LegacyApiClient.Status.SUCCESS || response.data == null) return;
        org.json.JSONArray rows = response.data.optJSONArray("sessions");
        if (rows == null) return;
        synchronized (ConversationHistoryWarmup.this) {
          int scanned = 0;
          for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String type = row.optString("type");
            long target = row.optLong("id");
            // Rows with an out-of-range id, an unknown type or no last message are skipped and do
            // not count toward the first-scan limit.
            if (!validScope(owner, type, target) || row.optString("last_msg").isEmpty()) continue;
            String signature = rosterSignature(row);
            String scope = key(owner, type, target);
            String previous = rosterSignatures.put(scope, signature);
            // The unread count comes from unread_count, falling back to unread when that key is
            // absent.
            boolean unread = row.optInt("unread_count", row.optInt("unread")) > 0;
            // A row seen for the first time has no previous signature, so it never counts as
            // changed.
            boolean changed = previous != null && !previous.equals(signature);
            // Only the first rows of the roster are warmed without a change or unread hint.
            boolean firstScan = scanned++ < 16;
            // For example, the 17th valid row, unchanged and with nothing unread, is skipped,
            // while the 5th is enqueued unless its scope completed within the last 180 s; unread
            // or changed rows are always enqueued as priority.
            if (changed || unread || (firstScan && !policy.completedRecently(scope, SystemClock.elapsedRealtime(), 180000))) {
              enqueue(owner, type, target, signature, "", true, unread || changed);
            }
          }
          while (rosterSignatures.size() > 4096) {
            rosterSignatures.remove(rosterSignatures.keySet().iterator().next());
          }
        }
      });
      // Watchdog: if no matching response arrives within 15 s, the flag is released so the next
      // tick can read again.
      main.postDelayed(() -> {
        if (runtime.sessions.current(owner) && expected == rosterRequest) readingRoster = false;
      }, 15000);
    } catch (RuntimeException ignored) {
      // If the request throws synchronously, the flag is cleared so the roster is not blocked
      // until the watchdog.
      readingRoster = false;
    }
  }

  /**
   * A change in the last message id, its timestamp or its text yields a different signature, which
   * marks the roster row as changed.
   */
  public static String rosterSignature(JSONObject row) {
    return row.optString("last_msg_id") + "|" + row.optString("timestamp") + "|" + row.optString("last_msg");
  }

  private void onEvent(String uid, JSONObject event) {
    if (!opened) return;
    SessionManager.Capture owner = runtime.sessions.capture();
    // Events for any account other than the current session are ignored.
    if (owner == null || !owner.stamp.uid.equals(uid)) return;
    String type = event.optString("type");
    String conversation = event.optString("conv_type");
    if (!("new_message".equals(type) || "message_recalled".equals(type)
        || "session_changed".equals(type) || "group_event".equals(type))) return;
    long target;
    if ("group".equals(conversation)) {
      target = event.optLong("group_id");
    } else if ("private".equals(conversation)) {
      // For private chats, the peer is the receiver (or target_id) when the current user sent the
      // event, otherwise the sender (or operator); a non-numeric peer drops the event.
      String sender = event.optString("sender_id", event.optString("operator_id"));
      String peer = uid.equals(sender) ? event.optString("receiver_id", event.optString("target_id")) : sender;
      try { target = Long.parseLong(peer); } catch (NumberFormatException ignored) { return; }
    } else return;
    if (!validScope(owner, conversation, target)) return;
    if (!ConversationEvent.matches(event, uid, conversation, target)) return;
    String messageId;
    try {
      // Message events need a valid positive message id; an invalid one drops the whole event.
      messageId = "new_message".equals(type) || "message_recalled".equals(type)
          ? MessageId.positive(event.opt("msg_id")) : "";
    } catch (IllegalArgumentException ignored) { return; }
    String recalledId = "message_recalled".equals(type) ? messageId : "";
    // The socket: prefix makes the job authoritative; only new messages fetch incrementally, and
    // every push-driven job is priority.
    enqueue(owner, conversation, target, "socket:" + type + ":" + messageId + ":" + event.optString("event_id"),
        recalledId, "new_message".equals(type), true);
  }

  /**
   * Accepts targets from 1 to Integer.MAX_VALUE of type group or private; because && binds tighter
   * than ||, the self-chat exclusion applies only to private.
   */
  private static boolean validScope(SessionManager.Capture owner, String type, long target) {
    return owner != null && target > 0 && target <= Integer.MAX_VALUE
        && ("group".equals(type) || "private".equals(type) && !owner.stamp.uid.equals(Long.toString(target)));
  }

  /**
   * The prepared result is removed even when it does not match, so a stale page is never offered
   * twice; a hit sets cached, which makes needsRefresh() return true.
   */
  public synchronized Entry prepare(String type, long target, String signature) {
    SessionManager.Capture owner = runtime.sessions.capture();
    if (!validScope(owner, type, target)) return null;
    String scope = key(owner, type, target);
    Entry entry = new Entry(owner);
    Ready hit = ready.remove(scope);
    if (hit != null && hit.signature.equals(signature)
        && SystemClock.elapsedRealtime() - hit.received < 6000) {
      entry.cached = true;
      entry.receive(hit.result);
      return entry;
    }
    Job active = running;
    // A screen joins the running job only when it is a full fetch of the same scope and signature,
    // has no entry yet, has not responded and started under 1.5 s ago.
    if (active != null && !active.incremental && active.key.equals(scope)
        && active.signature.equals(signature) && active.entry == null && !active.responded
        && active.started != 0
        && SystemClock.elapsedRealtime() - active.started < 1500) {
      active.entry = entry;
    } else {
      // Otherwise the screen gets its own request, independent of the queue.
      new OriginalHistoryRepository(runtime.api, runtime.sessions)
          .history(type, Long.toString(target), null, null, entry::receive);
    }
    return entry;
  }

  private static String key(SessionManager.Capture owner, String type, long target) {
    // The uid prefix keeps jobs and prepared pages of different accounts apart.
    return owner.stamp.uid + ":" + type + ":" + target;
  }

  public void enter(String type, long target) {
    SessionManager.Capture owner = runtime.sessions.capture();
    if (validScope(owner, type, target)) policy.enter(key(owner, type, target));
  }

  public void leave(String type, long target) {
    SessionManager.Capture owner = runtime.sessions.capture();
    if (validScope(owner, type, target)) {
      policy.leave(key(owner, type, target));
      // After leaving, the queue is nudged so waiting jobs can start.
      requestNext(0);
    }
  }

  public void warm(String type, long target, String signature) {
    SessionManager.Capture owner = runtime.sessions.capture();
    if (validScope(owner, type, target)) enqueue(owner, type, target, signature, "", false, false);
  }

  private synchronized void enqueue(SessionManager.Capture owner, String type, long target,
      String signature, String recalledId, boolean incremental, boolean priority) {
    String scope = key(owner, type, target);
    // Socket-driven signatures bypass the warm policy and drop any prepared result.
    boolean authoritative = signature.startsWith("socket:");
    if (authoritative) {
      ready.remove(scope);
    } else if (!policy.needed(scope, signature, SystemClock.elapsedRealtime())) return;
    // The generation is captured before the recall write, and the job is queued only if it is
    // still current afterwards.
    long generation = policy.generation(scope);
    Job existing = waiting.get(scope);
    // A request is skipped if the same signature already waits, or if a non-authoritative request
    // would overwrite a waiting priority job.
    if (existing != null && (existing.signature.equals(signature)
        || !authoritative && existing.priority)) return;
    Job active = running;
    if (active != null && active.key.equals(scope) && active.signature.equals(signature)) return;
    // Recall marks are written on the disk thread, and only if the session is still the one that
    // saw the event.
    if (!recalledId.isEmpty()) {
      AccountMessageCache recallCache = runtime.messageCache();
      disk.execute(() -> {
        try {
          if (runtime.sessions.current(owner)) recallCache.markRecalled(type, target, recalledId);
        } catch (Exception ignored) {}
      });
    }
    if (!policy.current(scope, generation)) return;
    if (waiting.size() >= MAX_WAITING && !waiting.containsKey(scope)) {
      if (!priority) return;
      String replaceable = null;
      for (Job candidate : waiting.values()) {
        if (!candidate.priority) { replaceable = candidate.key; break; }
      }
      waiting.remove(replaceable == null ? waiting.keySet().iterator().next() : replaceable);
    }
    waiting.put(scope, new Job(owner, type, target, scope, signature, generation,
        runtime.messageCache(), incremental, priority));
    // Socket jobs start after 60 ms and others at once, unless a start is already posted, in which
    // case that earlier delay stands.
    requestNext(authoritative ? 60 : 0);
  }

  private synchronized void requestNext(long delayMs) {
    if (startQueued) return;
    startQueued = true;
    main.postDelayed(startNext, delayMs);
  }

  private boolean valid(Job job) {
    return runtime.sessions.current(job.owner) && policy.current(job.key, job.generation);
  }

  /**
   * Starts at most one job: the first priority job in insertion order, or else the oldest; jobs
   * invalidated by a session or generation change are discarded.
   */
  private synchronized void next() {
    if (running != null) return;
    while (!waiting.isEmpty()) {
      Job selected = waiting.values().iterator().next();
      for (Job candidate : waiting.values()) {
        if (candidate.priority) { selected = candidate; break; }
      }
      waiting.remove(selected.key);
      if (!valid(selected)) continue;
      running = selected;
      Job chosen = selected;
      if (selected.incremental) {
        disk.execute(() -> {
          List<JSONObject> cached = warmLocal(chosen);
          String since = null;
          // The cursor is the id of the last row in the cached list that is not recalled; with no
          // such row it stays null and the fetch is a full one.
          for (int index = cached.size() - 1; index >= 0; index--) {
            if (!"recalled".equals(cached.get(index).optString("status"))) {
              since = cached.get(index).optString("id", null);
              break;
            }
          }
          String cursor = since;
          main.post(() -> dispatch(chosen, cursor, 0));
        });
      } else {
        // For full fetches, the cache read runs concurrently with the server request rather than
        // before it.
        disk.execute(() -> warmLocal(chosen));
        dispatch(selected, null, 0);
      }
      return;
    }
  }

  private List<JSONObject> warmLocal(Job selected) {
    try {
      if (!valid(selected)) return Collections.emptyList();
      List<JSONObject> cached = selected.cache.peek(selected.type, selected.target);
      // An in-memory copy is preferred; otherwise up to 40 rows are read from the start, and any
      // failure yields an empty list.
      return cached == null ? selected.cache.read(selected.type, selected.target, "0", 40) : cached;
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }

  private void dispatch(Job selected, String since, int continuations) {
    if (!valid(selected)) { finish(selected); return; }
    // This timestamp bounds the 1.5 s window in which prepare() may join this fetch.
    selected.started = SystemClock.elapsedRealtime();
    new OriginalHistoryRepository(runtime.api, runtime.sessions)
        .history(selected.type, Long.toString(selected.target), null, since, result -> {
          if (since != null
              && result.state == OriginalHistoryRepository.State.CURSOR_INVALID
              && valid(selected)) {
            // A rejected cursor is retried once as a full fetch with the same continuation count.
            dispatch(selected, null, continuations);
            return;
          }
          Entry user;
          synchronized (ConversationHistoryWarmup.this) {
            // Marking the job responded under the lock stops prepare() from attaching a screen
            // after the result has been handed out.
            selected.responded = true;
            user = selected.entry;
            selected.entry = null;
            // Only unclaimed full pages are kept for prepare(); incremental pages and error
            // results are not.
            if (user == null && !selected.incremental && valid(selected)
                && result.state == OriginalHistoryRepository.State.PAGE) {
              ready.put(selected.key, new Ready(selected.signature, result));
              while (ready.size() > 8) ready.remove(ready.keySet().iterator().next());
            }
          }
          if (user != null && runtime.sessions.current(selected.owner)) user.receive(result);
          disk.execute(() -> {
            String next = persist(selected, result, since);
            main.post(() -> {
              // For example, an incremental fetch with more pages runs continuations 1, 2 and 3;
              // if a fourth cursor is returned, the job finishes and re-queues that cursor as a
              // new priority socket job.
              if (next != null && valid(selected) && continuations < 3) {
                dispatch(selected, next, continuations + 1);
              } else {
                finish(selected);
                if (next != null && valid(selected)) {
                  enqueue(selected.owner, selected.type, selected.target,
                      "socket:continuation:" + next, "", true, true);
                }
              }
            });
          });
        });
  }

  private String persist(Job selected, OriginalHistoryRepository.Result result, String since) {
    if (!valid(selected)) return null;
    try {
      AccountHistoryVisibility visibility = runtime.historyVisibility(selected.owner, selected.type, selected.target);
      // Denied or scope-changed results block the scope and wipe its cached messages under the
      // visibility lock, then drop any prepared page.
      if (result.state == OriginalHistoryRepository.State.DENIED
          || result.state == OriginalHistoryRepository.State.SCOPE_CHANGED) {
        synchronized (visibility) {
          if (valid(selected)) {
            visibility.block();
            selected.cache.clearScopeMessages(selected.type, selected.target);
          }
        }
        synchronized (ConversationHistoryWarmup.this) {
          ready.remove(selected.key);
        }
        return null;
      }
      if (result.state != OriginalHistoryRepository.State.PAGE) return null;
      JSONArray pageRows = new JSONArray();
      // Holding the visibility lock keeps the visibility update and the cache save in step with
      // block() calls made elsewhere.
      synchronized (visibility) {
        if (!valid(selected)) return null;
        visibility.accept(result.page, false);
        for (OwnMessageHistory.Message message : result.page.messages) {
          if (visibility.visible(message.id)) pageRows.put(message.cacheRow(result.page.revision));
        }
        if (!valid(selected)) return null;
        selected.cache.save(selected.type, selected.target, pageRows);
        selected.cache.read(selected.type, selected.target, "0", 40);
      }
      if (!valid(selected)) return null;
      List<OwnMessageHistory.Message> orderedMessages = result.page.messages;
      // Media for each message is offered in reverse list order, and its condition is rechecked
      // when the prefetch runs.
      for (int index = orderedMessages.size() - 1; index >= 0; index--) {
        OwnMessageHistory.Message message = orderedMessages.get(index);
        runtime.chatMediaPrefetch.offer(selected.owner, selected.type, selected.target, message,
            result.page.revision,
            () -> runtime.sessions.current(selected.owner) && visibility.visible(message.id)
                && visibility.canReplayLocal(message.createdAt));
      }
      // Only incremental fetches continue; a full fetch is recorded as complete even when the
      // server has more pages.
      if (since != null && result.page.hasMore && result.page.since != null) return result.page.since;
      policy.complete(selected.key, selected.signature, SystemClock.elapsedRealtime());
    } catch (AccountHistoryVisibility.ScopeChanged changed) {
      synchronized (ConversationHistoryWarmup.this) { ready.remove(selected.key); }
      try {
        AccountHistoryVisibility visibility = runtime.historyVisibility(selected.owner, selected.type, selected.target);
        synchronized (visibility) {
          if (valid(selected)) {
            visibility.block();
            selected.cache.clearScopeMessages(selected.type, selected.target);
          }
        }
      }
      catch (Exception ignored) {}
    }
    catch (Exception ignored) {}
    return null;
  }

  private synchronized void finish(Job selected) {
    // Only the running job can release the slot, so a late finish from a discarded job has no
    // effect.
    if (running == selected) { running = null; next(); }
  }

  private static final class Ready {
    final String signature;
    final OriginalHistoryRepository.Result result;
    /**
     * Readiness is measured from construction; prepare() accepts the page only for 6 s.
     */
    final long received = SystemClock.elapsedRealtime();

    Ready(String signature, OriginalHistoryRepository.Result result) {
      this.signature = signature;
      this.result = result;
    }
  }

  private static final class Job {
    final SessionManager.Capture owner;
    final String type;
    final long target;
    final String key;
    final String signature;
    final long generation;
    final AccountMessageCache cache;
    final boolean incremental;
    final boolean priority;
    /**
     * entry, started and responded are read and written under the outer lock to hand a result to
     * at most one screen.
     */
    Entry entry;
    long started;
    boolean responded;

    Job(SessionManager.Capture owner, String type, long target, String key, String signature,
        long generation, AccountMessageCache cache, boolean incremental, boolean priority) {
      this.owner = owner;
      this.type = type;
      this.target = target;
      this.key = key;
      this.signature = signature;
      this.generation = generation;
      this.cache = cache;
      this.incremental = incremental;
      this.priority = priority;
    }
  }

  /**
   * One-shot handoff between a fetch and a chat screen: whichever arrives first is buffered until
   * the other arrives.
   */
  public static final class Entry {
    private final SessionManager.Capture owner;
    private final long started = SystemClock.elapsedRealtime();
    private OriginalHistoryRepository.Result result;
    private OriginalHistoryRepository.Completion listener;
    private boolean cached;

    Entry(SessionManager.Capture owner) { this.owner = owner; }

    public boolean needsRefresh() { return cached; }

    void receive(OriginalHistoryRepository.Result received) {
      OriginalHistoryRepository.Completion target = listener;
      // With no listener yet, the result is buffered; otherwise it is delivered once and the
      // listener cleared.
      if (target == null) result = received;
      else { listener = null; target.complete(received); }
    }

    public boolean consume(SessionManager sessions, OriginalHistoryRepository.Completion completion) {
      // Returns false when the session changed or the entry is older than 6 s, so the caller must
      // fetch for itself.
      if (!sessions.current(owner) || SystemClock.elapsedRealtime() - started > 6000) return false;
      if (result == null) listener = completion;
      else {
        OriginalHistoryRepository.Result ready = result;
        result = null;
        completion.complete(ready);
      }
      return true;
    }
  }
}
