/*
 * Turns a stored raw string plus an optional declared type name into a String, JSONObject,
 * JSONArray, JSONObject.NULL, Number or Boolean. It honours a declared "string" first and then
 * unwraps a {"type":..,"data":..} envelope. Next it matches the parsed value against the declared
 * kind, and it retries on the text of a JSON string that itself holds JSON. Anything that fits
 * none of these steps comes back as raw unchanged.
 */
package com.miretia.nativev3.migration;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LegacyUniValueCodec {

    private LegacyUniValueCodec() {
    }

    public static Object decode(String raw, String type)
            throws JSONException {
        if (raw == null) {
            return null;
        }
        // Type names are compared case-insensitively; a null type acts as the empty kind.
        final String kind =
                type == null ? "" : type.toLowerCase(Locale.ROOT);
       // The undefined envelope is the one exception: it goes on to the envelope step and decodes
       // to "".
       if (kind.equals("string")
                && !raw.equals("{\"type\":\"undefined\"}")) {
           return raw; // Declared strings are returned as stored.
       }
        final Object wrapped;
        final char trailing;
        try {
            final JSONTokener tokener = new JSONTokener(raw);
            wrapped = tokener.nextValue();
            // nextClean returns 0 at end of input, so any other char means text follows the first
            // value.
            trailing = tokener.nextClean();
            } catch (JSONException ignored) {
                return raw; // Unparseable values stay raw strings.
        }
        if (trailing != 0) {
            return raw; // Trailing content after the value: keep raw.
        }
        if (wrapped instanceof JSONObject) {
            final JSONObject object = (JSONObject) wrapped;
            final Object nested = object.opt("type");
            if (nested instanceof String
                    && Arrays.asList(
                            "object", "string", "number",
                            "boolean", "undefined")
                    .contains(nested)) {
                // An envelope holding only "type" decodes to the empty string, as
                // {"type":"undefined"} does.
                if (object.length() == 1) {
                    return "";
                }
                // The data must match the envelope type; a mismatch or extra keys fall through to
                // the declared-kind checks below.
                if (object.length() == 2 && object.has("data")) {
                    final Object value = object.get("data");
                    if ((nested.equals("object")
                            && (value instanceof JSONObject
                                    || value instanceof JSONArray
                                    || value == JSONObject.NULL))
                            || ((nested.equals("string")
                                    && value instanceof String)
                                    || (nested.equals("number")
                                    && value instanceof Number)
                                    || (nested.equals("boolean")
                                    && value instanceof Boolean))) {
                return value;
                    }
                }
            }
        }
        // With no declared type, a value outside an envelope stays raw text even when it parses as
        // JSON, so "42" stays a String.
        if (kind.isEmpty()) {
            return raw;
        }
        // These three kinds are interchangeable: a value declared "array" may come back as a
        // JSONObject or JSONObject.NULL.
        if ((kind.equals("object") || kind.equals("array") || kind.equals("null"))
                && (wrapped instanceof JSONObject
                || wrapped instanceof JSONArray
                || wrapped == JSONObject.NULL)) {
            return wrapped;
        }
        if ((kind.equals("number") && wrapped instanceof Number)
                || (kind.equals("boolean") && wrapped instanceof Boolean)) {
            return wrapped;
        }
        // Handles JSON stored inside a JSON string: a quoted string whose content is {"a":1},
        // declared "object", yields that inner JSONObject.
        if (wrapped instanceof String) {
            try {
                final Object nested = new JSONTokener((String) wrapped).nextValue();
                if (((kind.equals("object") || kind.equals("array") || kind.equals("null"))
                        && (nested instanceof JSONObject
                                || nested instanceof JSONArray
                                || nested == JSONObject.NULL))
                        || (kind.equals("number") && nested instanceof Number)
                        || kind.equals("boolean")
                        && nested instanceof Boolean) {
                    return nested;
                }
            } catch (JSONException ignored) {
                // A valid legacy string remains a string below.
            }
        }
        return raw;
      }

    /**
     * Fails when the decoded value is not a String, for example a declared "number" that parsed to
     * a Number.
     */
    public static String string(String raw, String type)
            throws JSONException {
        final Object value = decode(raw, type);
        if (!(value instanceof String)) {
            throw new JSONException(
                    "Legacy string type mismatch");
        }
        return (String) value;
    }

    public static JSONObject object(String raw, String type)
            throws JSONException {
        final Object value = decode(raw, type);
        if (!(value instanceof JSONObject)) {
            throw new JSONException(
                    "Legacy object type mismatch");
        }
        return (JSONObject) value;
    }
}
