/*
 * Reads a response body as UTF-8 text under a byte cap of at most 2 MiB and parses it as one JSON
 * object. A top-level array or malformed text makes the JSONObject constructor throw.
 */
package com.miretia.nativev3.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class BoundedJson {
    private BoundedJson() {}

    public static JSONObject read(ResponseBody body) throws Exception {
        return read(body, 2 * 1024 * 1024);
    }

    public static JSONObject read(ResponseBody body, int maxBytes) throws Exception {
        if (body == null) throw new IOException("Missing response");
        // An explicit cap must lie between 1 byte and the 2 MiB default.
        if (maxBytes < 1 || maxBytes > 2 * 1024 * 1024) {
            throw new IOException("Invalid response bound");
        }
        // An unknown length is -1 and passes, so the running total below enforces the cap.
        if (body.contentLength() > maxBytes) {
            throw new IOException("Response too large");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        try (InputStream in = body.byteStream()) {
            for (int read; (read = in.read(buffer)) != -1;) {
                total += read;
                if (total > maxBytes) throw new IOException("Response too large");
                out.write(buffer, 0, read);
            }
        }
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
