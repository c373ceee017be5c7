/*
 * Persists the metadata of a pending publish request as a JSON manifest written through
 * AtomicFile, and restores it from the same place. The recorded audio is expected next to the
 * manifest as publication.m4a. read returns null when neither the manifest nor its backup exists.
 * Otherwise it validates every field and turns any oversized, malformed or inconsistent manifest
 * into an IOException. save writes only the metadata, never the audio.
 */
package com.miretia.nativev3.ui;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class KtvPublicationDraft {
    final String requestId;
    final String visibility;
    final String caption;
    final String workId;
    final File audio;

    KtvPublicationDraft(
            String requestId,
            String visibility,
            String caption,
            String workId,
            File audio
    ) {
        this.requestId = requestId;
        this.visibility = visibility;
        this.caption = caption;
        this.workId = workId;
        this.audio = audio;
    }

    static KtvPublicationDraft read(File directory) throws IOException {
        AtomicFile manifest = manifest(directory);
        // A leftover ".bak" from an interrupted write counts as present, because AtomicFile reads
        // fall back to that backup.
        if (!manifest.getBaseFile().exists()
                && !new File(directory, "publication.json.bak").exists()) return null;
        try {
            byte[] bytes = manifest.readFully();
            if (bytes.length > 4096) {
                throw new IOException("Publication metadata too large");
            }
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String requestId = value.getString("request_id");
            String visibility = value.getString("visibility");
            String caption = value.optString("caption");
            String workId = value.optString("work_id");
            // The request id must be 36 lowercase hex characters or hyphens. The visibility must
            // be accepted by KtvWorksClient.permission. The work id must be empty or exactly 32
            // lowercase hex characters.
            if (!requestId.matches("[0-9a-f-]{36}")
                    || !KtvWorksClient.permission(visibility)
                    || !workId.matches("(?:[0-9a-f]{32})?")) throw new IOException();
            File audio = new File(directory, "publication.m4a");
            // Audio is required only when there is no work id. It must then be a non-empty file of
            // at most 20971520 bytes (20 MiB). When a work id is present, the audio is not
            // checked.
            if (workId.isEmpty() && (
                    !audio.isFile()
                            || audio.length() == 0L
                            || audio.length() > 20971520L
            )) throw new IOException();
            return new KtvPublicationDraft(requestId, visibility, caption, workId, audio);
        } catch (JSONException e) {
            throw new IOException("Publication metadata invalid", e);
        }
    }

    void save(File directory) throws IOException {
        AtomicFile manifest = manifest(directory);
        FileOutputStream output = null;
        try {
            JSONObject value = new JSONObject()
                    .put("request_id", requestId)
                    .put("visibility", visibility)
                    .put("caption", caption)
                    .put("work_id", workId);
            output = manifest.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            manifest.finishWrite(output);
        } catch (JSONException | IOException e) {
            // failWrite discards the partial write and leaves the previous manifest intact. output
            // stays null when the JSON build or startWrite itself failed.
            if (output != null) manifest.failWrite(output);
            throw new IOException("Unable to persist publish intent", e);
        }
    }

    private static AtomicFile manifest(File directory) {
        return new AtomicFile(new File(directory, "publication.json"));
    }
}
