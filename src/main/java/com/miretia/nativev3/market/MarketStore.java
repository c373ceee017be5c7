/*
 * Saves and reads encrypted JSON per account in one private SharedPreferences file. Each entry is
 * named by the numeric owner plus a SHA-256 hex digest of the area. Read passes the same key bytes
 * to decrypt that save passed to encrypt, so an entry can only be read back under the same owner
 * and area. Methods are synchronized per instance, and read returns an empty object on any
 * failure.
 */
package com.miretia.nativev3.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/** Per-account encrypted market data. */
final class MarketStore {
  private final SharedPreferences prefs;
  private final SecretBox box = new SecretBox("com.miretia.reai3");
  private final String owner;

  MarketStore(Context context, String owner) {
    // The owner must be a positive decimal with no leading zero, which keeps entries of different
    // accounts apart.
    if (!owner.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Owner required");
    this.owner = owner;
    prefs = context.getSharedPreferences("native_market_v1", Context.MODE_PRIVATE);
  }

  private String key(String area) {
    try {
      byte[] input = area.getBytes(StandardCharsets.UTF_8);
      StringBuilder out = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256").digest(input))
        out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return owner + ":" + out;
    } catch (Exception exception) { throw new IllegalStateException(exception); }
  }

  synchronized JSONObject read(String area) {
    try {
      String encoded = prefs.getString(key(area), "");
      // A missing entry, one longer than 3,000,000 chars, or any decrypt or parse error gives an
      // empty object.
      if (encoded.isEmpty() || encoded.length() > 3_000_000) return new JSONObject();
      String json = new String(box.decrypt(Base64.decode(encoded, Base64.NO_WRAP),
          key(area).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      return new JSONObject(json);
    } catch (Exception ignored) { return new JSONObject(); }
  }

  synchronized boolean save(String area, JSONObject value) {
    try {
      byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
      // Values over 2,000,000 UTF-8 bytes are refused. commit writes synchronously and returns its
      // result, and the plaintext bytes are zeroed afterwards.
      if (plain.length > 2_000_000) return false;
      try { return prefs.edit().putString(key(area), Base64.encodeToString(
          box.encrypt(plain, key(area).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)).commit(); }
      finally { Arrays.fill(plain, (byte) 0); }
    } catch (Exception ignored) { return false; }
  }

  synchronized void clear(String area) { prefs.edit().remove(key(area)).commit(); }
}
