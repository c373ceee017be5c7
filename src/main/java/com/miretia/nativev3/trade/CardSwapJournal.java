/*
 * Keeps at most one pending card-swap command per uid in a private SharedPreferences file, stored
 * as JSON with an action and its fields. begin records a new command with a random client_id and
 * refuses while one is still pending. clear removes the command only when the caller passes that
 * same client_id, so a reply to an older command cannot erase a newer one.
 */
package com.miretia.nativev3.trade;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class CardSwapJournal {
  private final SharedPreferences prefs;

  public CardSwapJournal(Context context) {
    prefs = context.getSharedPreferences("card_swap_commands_v1", Context.MODE_PRIVATE);
  }

  public JSONObject pending(String uid) throws Exception {
    String saved = prefs.getString(uid, "");
    // A missing key reads as the empty default and is reported as null, meaning nothing is
    // pending.
    return saved.isEmpty() ? null : new JSONObject(saved);
  }

  public JSONObject begin(String uid, String action, Map<String, String> fields) throws Exception {
    if (pending(uid) != null) {
      throw new IllegalStateException("请先核对上一笔换卡操作");
    }
    JSONObject values = new JSONObject(fields);
    // Put after the caller's fields, so a "client_id" entry in fields is overwritten.
    values.put("client_id", UUID.randomUUID().toString());
    JSONObject command = new JSONObject().put("action", action).put("fields", values);
    // commit() writes synchronously, so the command is on disk before it is returned; a false
    // result throws instead of returning.
    if (!prefs.edit().putString(uid, command.toString()).commit()) {
      throw new IllegalStateException("操作未保存，请重试");
    }
    return command;
  }

  public void clear(String uid, String clientId) throws Exception {
    JSONObject command = pending(uid);
    // An absent command or a different client_id leaves storage unchanged; a failed removal
    // throws.
    if (command != null && clientId.equals(command.getJSONObject("fields").getString("client_id"))
        && !prefs.edit().remove(uid).commit()) {
      throw new IllegalStateException("结果已收到，记录待清理");
    }
  }
}
