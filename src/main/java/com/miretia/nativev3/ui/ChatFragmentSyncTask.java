package com.miretia.nativev3.ui;

import android.app.Activity;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;

import org.json.JSONArray;

/**
 * Runnable carrying the values captured for a chat sync step. run() passes them unchanged, in
 * constructor order, to ChatFragment.persistSyncedRows. All fields are final and set once.
 */
public final class ChatFragmentSyncTask implements Runnable { public final ChatFragment fragment; public final NativeRuntime runtime; public final SessionManager.Capture capture; public final AccountMessageCache cache; public final String key; public final long millis; public final JSONArray array; public final Activity activity; public final int index; public ChatFragmentSyncTask(ChatFragment instance, NativeRuntime source, SessionManager.Capture owner, AccountMessageCache store, String conversation, long createdAfter, JSONArray records, Activity current, int visibility) { fragment = instance; runtime = source; capture = owner; cache = store; key = conversation; millis = createdAfter; array = records; activity = current; index = visibility; } @Override public final void run() { fragment.persistSyncedRows(runtime, capture, cache, key, millis, array, activity, index); } }
