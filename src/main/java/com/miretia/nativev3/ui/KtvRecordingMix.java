/*
 * Holds one recording's mix settings and saves them as a small JSON object in mix.json inside a
 * given directory, written through AtomicFile. The settings are vocal and backing volume as
 * percentages, a vocal offset in milliseconds, a backing pitch shift in semitones and an ambience.
 * The constructor clamps every number, so values read back from disk land in range. read falls
 * back to fixed defaults when the file is missing or can't be parsed. The static helpers turn
 * semitones into a rate factor and scale the summed gains down to at most 0.98.
 */
package com.miretia.nativev3.ui;

import android.util.AtomicFile;

import com.miretia.nativev3.rtc.KtvSoundSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class KtvRecordingMix {
    static final int MAX_SEMITONES = 6;

    final int vocalPercent;
    final int backingPercent;
    final int offsetMs;
    final int semitones;
    final KtvSoundSettings.Ambience ambience;

    /**
     * Clamping here covers both callers and stored files: vocal 150 becomes 100, offset -5000
     * becomes -1000, and semitones 9 become 6.
     */
    KtvRecordingMix(int vocal, int backing, int offset, int semitones, KtvSoundSettings.Ambience ambience) {
        this.vocalPercent = bound(vocal, 0, 100);
        this.backingPercent = bound(backing, 0, 100);
        this.offsetMs = bound(offset, -1000, 1000);
        this.semitones = bound(semitones, -MAX_SEMITONES, MAX_SEMITONES);
        this.ambience = ambience;
    }

    private static int bound(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    static float pitch(int semitones) {
        // Equal-tempered ratio: 12 gives 2.0, 0 gives 1.0, and -6 gives about 0.707.
        return (float) Math.pow(2.0, semitones / 12.0);
    }

    static float masterGain(float vocalGain, float backingGain) {
        float total = vocalGain + backingGain;
        // This only ever scales down: gains 0.8 and 0.6 sum to 1.4, giving 0.98 / 1.4 = 0.7, while
        // a sum of 0.9 keeps 1.0.
        return total <= 0.98f ? 1f : 0.98f / total;
    }

    static KtvRecordingMix read(File directory) {
        KtvRecordingMix defaults =
                new KtvRecordingMix(85, 60, 0, 0, KtvSoundSettings.DEFAULT.ambience);
        AtomicFile file = new AtomicFile(new File(directory, "mix.json"));
        try {
            JSONObject saved = new JSONObject(new String(
                    file.readFully(), StandardCharsets.UTF_8));
            // Missing or non-numeric keys take their fallbacks. An unknown ambience name makes
            // valueOf throw IllegalArgumentException, and the catch below then returns defaults
            // for the whole file, not just for the ambience.
            return new KtvRecordingMix(
                    saved.optInt("voice", defaults.vocalPercent),
                    saved.optInt("backing", defaults.backingPercent),
                    saved.optInt("voice_offset_ms", 0),
                    saved.optInt("backing_semitones", 0),
                    KtvSoundSettings.Ambience.valueOf(
                            saved.optString("ambience", defaults.ambience.name())));
        } catch (IllegalArgumentException | IOException | JSONException ignored) {
            // Missing or damaged files fall back to defaults.
            return defaults;
        }
    }

    void save(File directory) throws IOException {
        AtomicFile file = new AtomicFile(new File(directory, "mix.json"));
        FileOutputStream stream = null;
        try {
            JSONObject value = new JSONObject()
                    .put("voice", vocalPercent)
                    .put("backing", backingPercent)
                    .put("voice_offset_ms", offsetMs)
                    .put("backing_semitones", semitones)
                    .put("ambience", ambience.name());
            stream = file.startWrite();
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new contents. On an error after startWrite, failWrite drops
            // the partial write, so the previous mix.json stays intact; a JSONException from put
            // is rethrown as IOException.
            file.finishWrite(stream);
        } catch (IOException | JSONException e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            throw new IOException("Cannot save KTV mix settings", e);
        }
    }
}
