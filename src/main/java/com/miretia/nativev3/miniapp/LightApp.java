/*
 * Parses and validates one light app manifest, throwing JSONException at the first field that is
 * missing, too long or out of range. Besides lengths and patterns, it checks the runtime name, a
 * package URL limited to one https host and path shape, and a 64-char lowercase hex hash. It also
 * checks a size of at most 12 MiB, a closed capability list and request origins. The network
 * capability and request origins must appear together, and network also needs minHostApi of at
 * least HOST_API.
 */
package com.miretia.nativev3.miniapp;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LightApp {
  /**
   * Host API level that manifests asking for network must declare.
   */
  public static final int HOST_API = 2;
  public final String id;
  public final String name;
  public final String summary;
  public final String description;
  public final String icon;
  public final int version;
  public final String versionName;
  public final int minHostApi;
  public final String entry;
  public final String packageUrl;
  public final String sha256;
  public final long bytes;
  public final Set<String> permissions;
  public final Set<String> requestOrigins;
  /**
   * Reparsed copy of the input, so later changes to the caller's object do not reach it.
   */
  public final JSONObject json;

  public LightApp(JSONObject o) throws JSONException {
    json = new JSONObject(o.toString());
    id = req(o, "id", 60);
    name = req(o, "name", 40);
    // The length is checked first in req; the pattern then allows "reai." plus 2 to 49 chars, such
    // as "reai.demo".
    if (!id.matches("reai\\.[a-z][a-z0-9_.]{1,48}")) {
      throw new JSONException("Invalid light app id");
    }
    summary = o.optString("summary", "");
    description = o.optString("description", "");
    icon = o.optString("icon", "apps");
    if (summary.length() > 100 || description.length() > 1000) {
      throw new JSONException("Metadata too large");
    }
    version = o.getInt("versionCode");
    versionName = req(o, "versionName", 32);
    minHostApi = o.getInt("minHostApi");
    entry = req(o, "entry", 160);
    // The entry is a relative route of letters, digits, '_', '/' and '-', such as
    // "pages/index/index"; ".." and a leading '/' are rejected.
    if (version < 1 || minHostApi < 1
        || !entry.matches("[a-zA-Z0-9_/-]+")
        || entry.contains("..") || entry.startsWith("/")) {
      throw new JSONException("Invalid app version or route");
    }
    if (!"dimina".equals(o.getString("runtime"))) {
      throw new JSONException("Unknown runtime");
    }
    packageUrl = req(o, "packageUrl", 500);
    sha256 = req(o, "sha256", 64);
    bytes = o.getLong("bytes");
    // 12 * 1024 * 1024 = 12582912 bytes is the largest allowed package.
    if (!safePackageUrl(packageUrl) || !sha256.matches("[0-9a-f]{64}")
        || bytes < 1 || bytes > 12 * 1024 * 1024) {
      throw new JSONException("Invalid package");
    }
    Set<String> p = new HashSet<>();
    JSONArray a = o.getJSONArray("permissions");
    if (a.length() > 12) {
      throw new JSONException("Too many capabilities");
    }
    // Each capability must come from the fixed list and appear once; a duplicate fails p.add.
    for (int i = 0; i < a.length(); i++) {
      String s = a.getString(i);
      if (!Arrays.asList("media.tv", "media.films", "audio.meditation",
          "audio.woodfish", "calendar", "storage",
          "network").contains(s) || !p.add(s)) {
        throw new JSONException("Unknown capability");
      }
    }
    permissions = Collections.unmodifiableSet(p);
    Set<String> origins = new LinkedHashSet<>();
    JSONArray originArray = o.optJSONArray("requestOrigins");
    // optJSONArray gives null for a non-array value, so a present but non-array requestOrigins is
    // rejected rather than treated as absent.
    if (o.has("requestOrigins") && originArray == null) {
      throw new JSONException("Invalid request origins");
    }
    if (originArray != null) {
      if (originArray.length() > 16) {
        throw new JSONException("Too many request origins");
      }
      for (int i = 0; i < originArray.length(); i++) {
        String origin;
        try {
          // Duplicates are compared on the value signedOrigin returns, and insertion order is
          // kept.
          origin = LightAppNetwork.signedOrigin(originArray.getString(i));
        } catch (IllegalArgumentException ignored) {
          throw new JSONException("Invalid request origin");
        }
        if (!origins.add(origin)) {
          throw new JSONException("Duplicate request origin");
        }
      }
    }
    if ((p.contains("network") && (origins.isEmpty() || minHostApi < HOST_API))
        || (!p.contains("network") && !origins.isEmpty())) {
      throw new JSONException("Network permission requires explicit request origins and host API" + HOST_API);
    }
    requestOrigins = Collections.unmodifiableSet(origins);
  }

  /**
   * Requires a non-empty string of at most n chars; getString throws when the key is missing or
   * not a string.
   */
  private static String req(JSONObject o, String k, int n) throws JSONException {
    String s = o.getString(k);
    if (s.isEmpty() || s.length() > n) {
      throw new JSONException("Invalid " + k);
    }
    return s;
  }

  /**
   * Accepts only https on one fixed host with the default port and no user info, query or
   * fragment. The path must name a single .zip under /lightapps/preview/packages/, and any parse
   * error returns false.
   */
  public static boolean safePackageUrl(String value) {
    try {
      URI u=new URI(value);
      return "https".equals(u.getScheme())&&"apps.example".equals(u.getHost())
          &&u.getPort()==-1&&u.getUserInfo()==null&&u.getQuery()==null
          &&u.getFragment()==null
          &&u.getRawPath().matches("/lightapps/preview/packages/[a-z0-9._-]+\\.zip");
    } catch (Exception ignored) {
      return false;
    }
  }
}
