/*
 * Runnable that snapshots the fourteen values a chat history step needs and replays them into
 * ChatFragment when it runs.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ConversationHistoryWarmup;
import com.miretia.nativev3.im.OriginalHistoryRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;

/**
 * The constructor stores each argument in the matching field, but several names differ: stamp goes
 * to index, access to visibility, cacheOptIn to cached, online to timestamp, owner to capture,
 * afterCache to fromCache, key to sessionKey, refresh to replace and warm to entry. run() passes
 * all fourteen fields, in constructor order, to a static method of ChatFragment. The object holds
 * no other state.
 */
public final class ChatFragmentHistoryTask implements Runnable { public final ChatFragment fragment; public final int index; public final AccountHistoryVisibility visibility; public final OriginalHistoryRepository.Result result; public final boolean cached; public final AccountMessageCache cache; public final long timestamp; public final NativeRuntime runtime; public final SessionManager.Capture capture; public final Activity activity; public final boolean fromCache; public final String sessionKey; public final boolean replace; public final ConversationHistoryWarmup.Entry entry; public ChatFragmentHistoryTask(ChatFragment instance, int stamp, AccountHistoryVisibility access, OriginalHistoryRepository.Result history, boolean cacheOptIn, AccountMessageCache store, long online, NativeRuntime source, SessionManager.Capture owner, Activity current, boolean afterCache, String key, boolean refresh, ConversationHistoryWarmup.Entry warm) { fragment = instance; index = stamp; visibility = access; result = history; cached = cacheOptIn; cache = store; timestamp = online; runtime = source; capture = owner; activity = current; fromCache = afterCache; sessionKey = key; replace = refresh; entry = warm; } @Override public final void run() { ChatFragment.$r8$lambda$_zBYHN093Aqm35QuW0e2msMdlkg(fragment, index, visibility, result, cached, cache, timestamp, runtime, capture, activity, fromCache, sessionKey, replace, entry); } }
