/*
 * Writes an edited copy of a recorded dry-vocal WAV, block by block: the voice is shifted in time
 * and, unless the ambience is NATURAL, run through KtvAudioMix. The output keeps the input's
 * sample count, so a delay drops the tail and a trim pads the end with silence. Any failure or
 * cancellation deletes the partial destination.
 */
package com.miretia.nativev3.rtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class KtvVocalEdit {
    public static final int MAX_OFFSET_MS = 1_000;

    private KtvVocalEdit() {}

    /**
     * Creates a timing/ambience-adjusted dry-vocal WAV. Positive offsets delay the voice by adding silence;
     * negative offsets trim its beginning.
     */
    public static void render(File dry, File destination, KtvSoundSettings sound, int offsetMs,
            BooleanSupplier cancelled) throws IOException {
        // Rejects shifts beyond one second, in-place edits and overwriting an existing file.
        if (Math.abs((long) offsetMs) > MAX_OFFSET_MS || dry.equals(destination) || destination.exists()) {
            throw new IllegalArgumentException("Invalid edited KTV stem");
        }
        boolean completed = false;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(dry)))) {
            int samples = KtvPcm.readWave(input);
            // Expects a 44-byte header followed by exactly two bytes per sample.
            if (dry.length() != 44L + samples * 2L) {
                throw new EOFException("Incomplete dry voice");
            }
            // 48 samples per millisecond.
            int shift = offsetMs * 48;
            // Both are clamped to the stream length; for example, +10 ms gives delay 480 and trim
            // 0, and -10 ms gives trim 480 and delay 0.
            int trim = Math.min(samples, Math.max(0, -shift));
            int delay = Math.min(samples, Math.max(0, shift));
            int skip = trim * 2;
            while (skip > 0) {
                // skipBytes may skip nothing before the end; reading one byte forces progress or
                // throws EOFException.
                int skipped = input.skipBytes(skip);
                if (skipped == 0) {
                    input.readByte();
                    skipped = 1;
                }
                skip -= skipped;
            }
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
                output.write(KtvPcm.waveHeader(samples));
                int remaining = samples - trim;
                // One block of 480 16-bit samples.
                byte[] bytes = new byte[960];
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
                KtvAudioMix ambience = sound.ambience == KtvSoundSettings.Ambience.NATURAL ? null : new KtvAudioMix();
                for (int offset = 0; offset < samples; offset += 480) {
                    // Checked once per block; the exception leads to deletion in finally.
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("KTV edit cancelled");
                    int frames = Math.min(480, samples - offset);
                    // With delay 480 the first block is all silence and input starts in the
                    // second; with 1000 samples only 520 are copied, so the last 480 are dropped.
                    int leadingSilence = Math.max(0, Math.min(frames, delay - offset));
                    // Zeroing each block supplies both the leading silence and the trailing
                    // silence once remaining runs out.
                    Arrays.fill(bytes, (byte) 0);
                    int copy = Math.min(frames - leadingSilence, remaining);
                    input.readFully(bytes, leadingSilence * 2, copy * 2);
                    remaining -= copy;
                    if (ambience != null) ambience.process(byteBuffer, 0, frames, null, 0, false, sound);
                    output.write(bytes, 0, frames * 2);
                }
            }
            // Set only after the output stream has closed, so a failed final flush also deletes
            // the file.
            completed = true;
        } finally {
            // Never leave a partially edited stem behind.
            if (!completed) destination.delete();
        }
    }
}
