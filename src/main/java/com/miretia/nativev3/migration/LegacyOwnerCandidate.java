/*
 * Validates a small set of stored legacy key/value rows and builds one owner record from them: a
 * numeric owner id, the token text, a reduced profile, an optional install id and a SHA-256
 * fingerprint of the rows. fromRows first rejects any unknown key or bad timestamp. It then
 * decodes rows through LegacyUniValueCodec with their optional "__TYPE" companion rows, prefers
 * the v2 alias of the token and the profile, and throws if both aliases exist but disagree. The
 * token lives in a char array that close() wipes, after which tokenForVerification throws.
 */
package com.miretia.nativev3.migration;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyOwnerCandidate implements AutoCloseable {

    /**
     * One stored row: the raw persisted value and its timestamp, which fromRows requires in
     * "yyyy-MM-dd HH:mm:ss" form.
     */
    public static final class Entry {
        public final String raw;
        public final String timestamp;

        public Entry(String raw, String timestamp) {
            this.raw = raw;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "OriginalEntry[redacted]";
        }
    }

    /**
     * Owner id as canonical decimal text, taken from the part of the token before the first '|'.
     */
    public final String uid;
    public final String installId;
    /**
     * Lowercase hex SHA-256 over every row's key, timestamp and raw value; sameSource compares it
     * together with uid.
     */
    public final String sourceRevision;
  private final JSONObject profile;
    /**
     * Held as chars so close() can overwrite them; an empty array marks a closed candidate.
     */
    private char[] token;


    private LegacyOwnerCandidate(
            String uid,
            String token,
            JSONObject profile,
            String installId,
            String sourceRevision) {
        this.uid = uid;
        this.token = token.toCharArray();
      this.profile = profile;
        this.installId = installId;
        this.sourceRevision = sourceRevision;
    }

    public static LegacyOwnerCandidate fromRows(
            Map<String, Entry> rows) throws Exception {
        // Each allowed key also admits its "__TYPE" companion, which value() passes to the codec
        // as the declared type.
        Set<String> allowed = new HashSet<>();
        final String[] keys = {
            "miretia_v2_token",
            "miretia_v2_user",
            "miretia_token",
            "miretia_user",
            "miretia_v2_install_id",
        };
        for (final String key : keys) {
            allowed.add(key);
            allowed.add(key + "__TYPE");
        }
     // Every row is checked before any decoding, so one unknown key, null entry or bad timestamp
     // rejects the whole map, even rows that are never read.
     for (final Map.Entry<String, Entry> row : rows.entrySet()) {
            if (!allowed.contains(row.getKey())
                    || row.getValue() == null
                    || row.getValue().raw == null
                    || row.getValue().timestamp == null
                    || !validTimestamp(row.getValue().timestamp)) {
                throw new IllegalArgumentException(
                        "Original bootstrap format unrecognized");
            }
        }
        final Object persistedV2Token =
            value(rows, "miretia_v2_token");
    final Object persistedToken =
            value(rows, "miretia_token");
    final Object persistedV2Profile =
            value(rows, "miretia_v2_user");
    final Object persistedProfile =
            value(rows, "miretia_user");
    // The v2 token wins when present; if neither alias is stored, token(null) throws because null
    // is not a String.
    final String tokenText = token(persistedV2Token != null
            ? persistedV2Token
            : persistedToken);
    if (persistedV2Token != null && persistedToken != null
            && !token(persistedV2Token).equals(token(persistedToken))) {
        throw new IllegalArgumentException(
                "Original token aliases conflict");
    }
    // token() already matched "digits|rest", so indexOf finds a '|' and the prefix is a checked
    // id; for "42|abc" the uid is "42".
    final String uid = tokenText.substring(0, tokenText.indexOf('|'));
    final Object profileValue = persistedV2Profile != null
            ? persistedV2Profile
            : persistedProfile;
    // The profile must name the same owner; if neither profile alias is stored, profile(null)
    // throws.
    final JSONObject profile = profile(profileValue, uid);
    // Only display_name and avatar are compared, since both profiles were already checked against
    // the same uid.
    if (persistedV2Profile != null && persistedProfile != null
            && !same(profile(persistedV2Profile, uid),
                    profile(persistedProfile, uid))) {
        throw new IllegalArgumentException(
                "Original profile aliases conflict");
    }
     final Object installId =
            value(rows, "miretia_v2_install_id");
        // The install id is optional; when stored it must decode to a non-empty String of at most
        // 256 chars with no control characters.
        if (installId != null && (!(installId instanceof String)
                || ((String) installId).isEmpty()
                || ((String) installId).length() > 256
                || ((String) installId).codePoints().anyMatch(Character::isISOControl))) {
            throw new IllegalArgumentException("Original install identity invalid");
        }
 final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Keys are hashed in sorted order so map iteration order does not change the result. Each
        // part is followed by a zero byte so "ab"+"c" and "a"+"bc" hash differently, and the byte
        // copies are zeroed afterwards.
        for (final String key : new TreeSet<>(rows.keySet())) {
            final Entry row = rows.get(key);
            for (final String part : new String[]{key, row.timestamp, row.raw}) {
                final byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(bytes);
                digest.update((byte) 0);
                Arrays.fill(bytes, (byte) 0);
            }
        }
    return new LegacyOwnerCandidate(
        uid,
        tokenText,
        profile,
        (String) installId,
        hex(digest.digest()));
    }

    /**
     * Returns null when the row is absent; otherwise decodes raw with the raw text of the "__TYPE"
     * row, or with a null type when there is none.
     */
    private static Object value(
            Map<String, Entry> rows, String name) throws Exception {
        final Entry row = rows.get(name);
      if (row == null) {
        return null;
      }
      String type = rows.containsKey(name + "__TYPE")
          ? rows.get(name + "__TYPE").raw : null;
      return LegacyUniValueCodec.decode(row.raw, type);
    }

  /**
   * Accepts an id of 1 to 10 digits with no leading zero, then '|', then at least one char that is
   * neither whitespace nor '|', up to 4096 chars in all. canonical() also rejects ids above
   * 2147483647, so "3000000000|x" passes the regex but throws there.
   */
  private static String token(Object value) {
    if (!(value instanceof String)) {
      throw new IllegalArgumentException("Original token is not string");
    }
    String token = (String) value;
    if (token.length() > 4096
            || token.codePoints().anyMatch(Character::isISOControl)
            || !token.matches("[1-9][0-9]{0,9}\\|[^\\s|]+")) {
      throw new IllegalArgumentException("Original token format invalid");
    }
    canonical(token.substring(0, token.indexOf('|')));
    return token;
    }

    /**
     * The regex fixes the shape. The non-lenient parse then rejects impossible values such as
     * month 13 or "2023-02-30", and the index check requires the whole string to be consumed.
     */
    private static boolean validTimestamp(String value) {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} "
                + "[0-9]{2}:[0-9]{2}:[0-9]{2}")) {
            return false;
        }
        final SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setLenient(false);
        final ParsePosition position = new ParsePosition(0);
        return format.parse(value, position) != null
                && position.getIndex() == value.length();
    }

  /**
   * Accepts a String, Integer or Long and returns decimal text of 1 to 10 digits with no leading
   * zero and at most Integer.MAX_VALUE. Long 42 gives "42"; String "042" and Integer 0 throw.
   */
  private static String canonical(Object value) {
    if (!(value instanceof String)
            && !(value instanceof Integer)
            && !(value instanceof Long)) {
      throw new IllegalArgumentException("Original owner not exact");
    }
    String text = String.valueOf(value);
    if (!text.matches("[1-9][0-9]{0,9}")
            || new BigInteger(text).compareTo(BigInteger.valueOf(2147483647L)) > 0) {
      throw new IllegalArgumentException("Original owner invalid");
    }
    return text;
  }

  /**
   * Builds a new object holding only the id plus display_name and avatar when present, so other
   * profile fields are dropped. "id" must exist, because get throws otherwise, and must equal the
   * owner; an optional "uid" alias must match too.
   */
  private static JSONObject profile(Object value, String owner)
      throws Exception {
    if (!(value instanceof JSONObject)) {
      throw new IllegalArgumentException("Original profile not object");
    }
    JSONObject original = (JSONObject) value;
    if (!owner.equals(canonical(original.get("id")))) {
      throw new IllegalArgumentException("Original owner mismatch");
    }
    Object legacyUid = original.opt("uid");
    if (legacyUid != null && legacyUid != JSONObject.NULL) {
      if (!(legacyUid instanceof String)
              && !(legacyUid instanceof Integer)
              && !(legacyUid instanceof Long)) {
        throw new IllegalArgumentException("Original UID alias not exact");
      }
      if (legacyUid instanceof String
              && !((String) legacyUid).matches("[1-9][0-9]{0,9}")) {
        throw new IllegalArgumentException("Original UID alias unrecognized");
      }
      if (!owner.equals(canonical(legacyUid))) {
        throw new IllegalArgumentException("Original UID alias mismatch");
      }
    }
    JSONObject exact = new JSONObject().put("id", owner);
    for (String field : new String[] {"display_name", "avatar"}) {
      if (original.has(field)) {
        Object candidate = original.get(field);
        // JSON null is kept in the copy; any other non-String type rejects the profile.
        if (candidate != JSONObject.NULL
                && !(candidate instanceof String)) {
          throw new IllegalArgumentException("Original profile field type invalid");
        }
        exact.put(field, candidate);
      }
    }
    return exact;
    }

    /**
     * opt returns null for an absent field, so a field missing on both sides counts as equal.
     */
    private static boolean same(JSONObject first, JSONObject second) {
        return Objects.equals(first.opt("display_name"), second.opt("display_name"))
                && Objects.equals(first.opt("avatar"), second.opt("avatar"));
    }

    /**
     * Returns a fresh parse of the stored profile, so callers cannot change the candidate's own
     * copy.
     */
    public JSONObject profileCopy() throws JSONException {
        return new JSONObject(profile.toString());
    }

    /**
     * Throws once close() has replaced the array with an empty one; otherwise each call builds a
     * new String from the chars.
     */
    String tokenForVerification() {
        if (token.length == 0) {
            throw new IllegalStateException("Original candidate closed");
        }
        return new String(token);
    }

    /**
     * True for the same owner and an identical row fingerprint; profile and installId matter only
     * through the fingerprint.
     */
    public boolean sameSource(LegacyOwnerCandidate other) {
        return other != null && uid.equals(other.uid)
                && sourceRevision.equals(other.sourceRevision);
    }

    /**
     * Two lowercase hex digits per byte; masking with 255 stops negative bytes from
     * sign-extending, so -1 gives "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return text.toString();
    }

    /**
     * Overwrites the chars and swaps in an empty array, so a second call changes nothing more.
     */
    @Override
    public void close() {
        Arrays.fill(token, '\0');
        token = new char[0];
    }

    @Override
    public String toString() {
        return "OriginalOwnerCandidate[redacted]";
    }
}
