/*
 * Writes and parses the RIFF wave layout for mono 16-bit PCM at RATE Hz. waveHeader builds the
 * 44-byte header for a frame count. readWave walks the chunks up to the data chunk, accepts only
 * that exact format, and leaves the stream at the first sample. seekFrames then skips forward
 * within that data, where a frame is a single two-byte sample.
 */
package com.miretia.nativev3.rtc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class KtvPcm {
    static final int RATE = 48_000;
    /**
     * FRAME * 100 equals RATE, which PcmWindow uses as its resampling period.
     */
    static final int FRAME = 480;

    private KtvPcm() {
    }

    static byte[] waveHeader(int frames) {
        if (frames < 1 || frames > 59_999_982) {
            throw new IllegalArgumentException("Invalid PCM recording length");
        }
        // Each mono frame is two bytes; the header's size fields hold dataBytes + 36 and
        // dataBytes.
        int dataBytes = frames * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(dataBytes + 36).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        header.putInt(0x61746164).putInt(dataBytes);
        return header.array();
    }

    static int readWave(DataInputStream input) throws IOException {
        if (!fourCc(input).equals("RIFF")) {
            throw new IOException("Invalid wave");
        }
        long riffBytes = unsignedInt(input);
        if (riffBytes < 36 || riffBytes > 120_000_000 || !fourCc(input).equals("WAVE")) {
            throw new IOException("Invalid wave");
        }
        // The "WAVE" tag already used 4 of the riffBytes.
        long remaining = riffBytes - 4;
        boolean format = false;
        while (remaining >= 8) {
            String id = fourCc(input);
            long length = unsignedInt(input);
            // A chunk of odd length carries one pad byte; length 17 occupies 18.
            long padded = length + (length & 1);
            remaining -= 8;
            if (padded > remaining) {
                throw new IOException("Invalid wave chunk");
            }
            if ("fmt ".equals(id)) {
                // The || chain reads the fmt fields in file order and stops at the first mismatch,
                // which throws anyway.
                if (format || length < 16 || length > 128 || unsignedShort(input) != 1
                        || unsignedShort(input) != 1 || unsignedInt(input) != RATE
                        || unsignedInt(input) != RATE * 2L || unsignedShort(input) != 2
                        || unsignedShort(input) != 16) {
                    throw new IOException("Use mono 48 kHz PCM16 accompaniment");
                }
                // The 16 bytes just read are subtracted, so any extra fmt bytes and the pad byte
                // are skipped.
                skip(input, padded - 16);
                format = true;
            } else if ("data".equals(id)) {
                // fmt must come before data, and the data length must be positive and even.
                if (!format || length <= 0 || (length & 1) != 0) {
                    throw new IOException("Invalid PCM");
                }
                // Returns the frame count, with the stream at the first sample.
                return (int) (length / 2);
            } else {
                if (padded > 2_000_000) {
                    throw new IOException("Invalid wave metadata");
                }
                skip(input, padded);
            }
            remaining -= padded;
        }
        // Reached when no data chunk appears within riffBytes.
        throw new EOFException("Missing PCM");
    }

    private static String fourCc(DataInputStream input) throws IOException {
        byte[] buffer = new byte[4];
        input.readFully(buffer);
        return new String(buffer, StandardCharsets.US_ASCII);
    }

    private static int unsignedShort(DataInputStream input) throws IOException {
        return input.readUnsignedByte() | (input.readUnsignedByte() << 8);
    }

    private static long unsignedInt(DataInputStream input) throws IOException {
        return unsignedShort(input) | ((long) unsignedShort(input) << 16);
    }

    private static void skip(DataInputStream input, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = input.skip(bytes);
            // skip may return 0 before the end of the stream; reading one byte forces progress and
            // throws EOFException at the real end.
            if (skipped == 0) {
                input.readUnsignedByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }

    static int seekFrames(DataInputStream input, int duration, long seekMs)
            throws IOException {
        // The stream must be at the start of the data and duration is in frames. seekMs 1500 skips
        // 72000 frames, which is 144000 bytes. With duration 96000 (2000 ms), seekMs 5000 is
        // clamped to 96000.
        int offset = (int) (Math.max(0, Math.min(seekMs, duration * 1000L / RATE))
                * RATE / 1000);
        skip(input, offset * 2L);
        return offset;
    }
}
