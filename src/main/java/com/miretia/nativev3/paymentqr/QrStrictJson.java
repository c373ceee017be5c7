/*
 * Checks response text with its own recursive scanner before building a JSONObject from it. The
 * scan rejects duplicate or unquoted keys, bad escapes, raw control characters, non-standard
 * atoms, nesting deeper than 16 levels, trailing text and input over 16384 characters. pos is the
 * cursor that space, next, string and value all advance.
 */
package com.miretia.nativev3.paymentqr;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class QrStrictJson {
  private final String source;
  private int pos;

  private QrStrictJson(String source) { this.source = source; }

  public static JSONObject parse(String text) throws JSONException {
    if (text == null || text.length() > 16384) throw new JSONException("Response bound");
    QrStrictJson parser = new QrStrictJson(text);
    parser.value(0);
    parser.space();
    // The scan alone accepts a top-level array, string or atom and stops after the first value, so
    // this check rejects those and any trailing text; for "{}x", pos ends at 2 of 3.
    if (parser.pos != text.length() || !text.trim().startsWith("{")) {
      throw new JSONException("Object required");
    }
    return new JSONObject(text);
  }

  private void space() {
    while (pos < source.length() && " \r\n\t".indexOf(source.charAt(pos)) >= 0) pos++;
  }

  private char next() throws JSONException {
    if (pos >= source.length()) throw new JSONException("Unexpected end");
    return source.charAt(pos++);
  }

  private String string() throws JSONException {
    int start = pos;
    if (next() != '"') throw new JSONException("Quoted key required");
    while (pos < source.length()) {
      char c = next();
      if (c == '"') {
        // start was taken before the opening quote, so the substring is the whole quoted token;
        // JSONTokener decodes its escapes, so a key written with a unicode escape collides with
        // its plain spelling in the duplicate check.
        Object parsed = new JSONTokener(source.substring(start, pos)).nextValue();
        return (String) parsed;
      }
      if (c < 0x20) throw new JSONException("Control character");
      // Reading the escape character here keeps an escaped quote from ending the string.
      if (c == '\\') {
        char escape = next();
        if (escape == 'u') {
          for (int idx = 0; idx < 4; idx++) {
            if (Character.digit(next(), 16) < 0) throw new JSONException("Unicode escape");
          }
        } else if ("\"\\/bfnrt".indexOf(escape) < 0) {
          throw new JSONException("Escape");
        }
      }
    }
    throw new JSONException("String end");
  }

  private void value(int depth) throws JSONException {
    // Depth 0 is the top value, so 16 nested levels below it are accepted and a 17th throws.
    if (depth > 16) throw new JSONException("Depth");
    space();
    if (pos >= source.length()) throw new JSONException("Value missing");
    char ch = source.charAt(pos);
    if (ch == '"') {
      string();
    } else if (ch == '{') {
      pos++;
      space();
      Set<String> keys = new HashSet<>();
      if (pos < source.length() && source.charAt(pos) == '}') {
        pos++;
        return;
      }
      while (true) {
        space();
        // A trailing comma such as {"a":1,} fails inside string(), because the next character is a
        // brace, not a quote.
        if (!keys.add(string())) throw new JSONException("Duplicate key");
        space();
        if (next() != ':') throw new JSONException("Colon");
        value(depth + 1);
        space();
        char separator = next();
        if (separator == '}') break;
        if (separator != ',') throw new JSONException("Object separator");
      }
    } else if (ch == '[') {
      pos++;
      space();
      if (pos < source.length() && source.charAt(pos) == ']') {
        pos++;
        return;
      }
      while (true) {
        value(depth + 1);
        space();
        char separator = next();
        if (separator == ']') break;
        if (separator != ',') throw new JSONException("Array separator");
      }
    } else {
      int start = pos;
      while (pos < source.length() && " \r\n\t,]}".indexOf(source.charAt(pos)) < 0) pos++;
      String atom = source.substring(start, pos);
      if (!atom.matches("true|false|null|-?(?:0|[1-9][0-9]*)"
          + "(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
        throw new JSONException("Invalid atom");
      }
    }
  }
}
