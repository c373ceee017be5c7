/*
 * Decodes a single-track MP3 from a MediaDataSource into mono 16-bit samples at 48 kHz, starting
 * at a requested millisecond offset, and passes each sample to a Samples callback. decode checks
 * the track and the encoder delay and padding, moves the extractor to about 160 ms before the
 * target, and then configures a decoder with delay and padding set to zero. pump feeds compressed
 * samples in and drains PCM out, creating one PcmWindow on the first output format change. The
 * window drops frames before the target plus the delay, holds back the final padding frames,
 * downmixes and resamples. Cancellation ends decoding quietly; stalls, bad formats and truncated
 * frames throw IOException.
 */
package com.miretia.nativev3.rtc;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

final class KtvCompressedPcm {
    interface Samples {
        /**
         * Receives each output sample in order; it may block, and an InterruptedException stops
         * decoding.
         */
        void write(short sample) throws InterruptedException;
    }

    private KtvCompressedPcm() {
    }

    static void decode(MediaDataSource source, long startMs, AtomicBoolean cancelled,
                       Samples output) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(source);
            if (extractor.getTrackCount() != 1) {
                throw new IOException("Invalid accompaniment stream count");
            }
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (!MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
                throw new IOException("Invalid accompaniment format");
            }
            extractor.selectTrack(0);
            int padding = format.containsKey(MediaFormat.KEY_ENCODER_PADDING)
                    ? format.getInteger(MediaFormat.KEY_ENCODER_PADDING) : 0;
            int delay = format.containsKey(MediaFormat.KEY_ENCODER_DELAY)
                    ? format.getInteger(MediaFormat.KEY_ENCODER_DELAY) : 0;
            // Padding also sizes PcmWindow's tail buffer, so it is bounded here.
            if (padding < 0 || padding > 4096 || delay < 0 || delay > 4096) {
                throw new IOException("Invalid MP3 timing metadata");
            }
            // A negative start is treated as 0.
            long targetUs = Math.max(0, startMs) * 1000;
            // Start decoding a little before the target so the decoder has warmed up.
            long preroll = Math.max(0, targetUs - 160_000);
            if (preroll > 0) {
                while (!cancelled.get()) {
                    long sampleTime = extractor.getSampleTime();
                    // Advances one sample at a time until the next sample time reaches the preroll
                    // point, the time is unknown (negative), or the extractor runs out.
                    if (sampleTime < 0 || sampleTime >= preroll || !extractor.advance()) {
                        break;
                    }
                }
            }
            // Delay and padding are trimmed by PcmWindow instead of the decoder.
            format.setInteger(MediaFormat.KEY_ENCODER_DELAY, 0);
            format.setInteger(MediaFormat.KEY_ENCODER_PADDING, 0);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            pump(extractor, codec, targetUs, delay, padding, cancelled, output);
        } finally {
            if (codec != null) {
                // If codec.release throws, the extractor is still released before the failure
                // propagates.
                try {
                    codec.release();
                } catch (Throwable failure) {
                    extractor.release();
                    throw failure;
                }
            }
            extractor.release();
        }
    }

    private static void pump(MediaExtractor extractor, MediaCodec codec, long targetUs,
                             int delay, int padding, AtomicBoolean cancelled, Samples output)
            throws IOException, InterruptedException {
        PcmWindow window = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // If no input buffer is queued and no nonempty output arrives for 8 s, decoding fails.
        long lastProgress = SystemClock.elapsedRealtime();
        // Cleared once end of stream has been queued; after that only output is drained.
        boolean input = true;
        while (!cancelled.get()) {
            if (SystemClock.elapsedRealtime() - lastProgress > 8000) {
                throw new IOException("Compressed audio decoder stopped responding");
            }
            if (input) {
                // A zero timeout means a full input queue never blocks the output drain below.
                int buffer = codec.dequeueInputBuffer(0);
                if (buffer >= 0) {
                    ByteBuffer data = codec.getInputBuffer(buffer);
                    if (data == null) {
                        throw new IOException("Missing decoder input");
                    }
                    int bytes = extractor.readSampleData(data, 0);
                    // A negative size means the extractor is exhausted, so the buffer is queued
                    // empty with the end-of-stream flag.
                    input = bytes >= 0;
                    long time = input ? Math.max(0, extractor.getSampleTime()) : 0;
                    codec.queueInputBuffer(buffer, 0, Math.max(0, bytes), time,
                            input ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    if (input) {
                        extractor.advance();
                    }
                    lastProgress = SystemClock.elapsedRealtime();
                }
            }
            int output_buffer = codec.dequeueOutputBuffer(info, 10_000);
            if (output_buffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat decoded = codec.getOutputFormat();
                // Only one format change is accepted. An explicit PCM encoding other than 16-bit
                // is rejected, while a format without that key passes.
                if (window != null || decoded.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        && decoded.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        != AudioFormat.ENCODING_PCM_16BIT) {
                    throw new IOException("Invalid decoded accompaniment format");
                }
                window = new PcmWindow(decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT), targetUs, delay,
                        padding, output);
            } else if (output_buffer >= 0) {
                try {
                    if (info.size > 0) {
                        ByteBuffer data = codec.getOutputBuffer(output_buffer);
                        if (window == null || data == null) {
                            throw new IOException("Missing compressed audio samples");
                        }
                        ((Buffer) data).limit(info.offset + info.size).position(info.offset);
                        window.accept(data.order(ByteOrder.LITTLE_ENDIAN),
                                info.presentationTimeUs);
                        lastProgress = SystemClock.elapsedRealtime();
                    }
                } finally {
                    // Each dequeued output buffer goes back to the codec, even when accept throws.
                    codec.releaseOutputBuffer(output_buffer, false);
                }
                // The final buffer reaches the window before the end-of-stream flag ends decoding.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    // Trims encoder delay and padding, downmixes to mono and resamples to 48 kHz.
    static final class PcmWindow {
        private final Samples output;
        private final int rate;
        private final int channels;
        /**
         * Index, in input frames, of the first frame to emit: the target time converted to frames,
         * plus the encoder delay.
         */
        private final long firstSample;
        private final int padding;
        /**
         * Ring of the most recent padding frames, which are not yet emitted.
         */
        private final short[] tail;
        private long inputSample = -1;
        /**
         * Grows by the input rate for each output sample; one input frame spans KtvPcm.FRAME * 100
         * units.
         */
        private long outputPhase;
        private short previous;
        private int tailIndex;
        private int tailUsed;

        PcmWindow(int sampleRate, int channelCount, long targetUs, int delay, int paddingFrames,
                  Samples output) throws IOException {
            if (sampleRate < 8000 || sampleRate > 96_000 || channelCount < 1
                    || channelCount > 2) {
                throw new IOException("Unsupported accompaniment sample layout");
            }
            rate = sampleRate;
            channels = channelCount;
            // Example: a target of 2,000,000 us at 44100 Hz with delay 1105 gives 88200 + 1105 =
            // 89305.
            firstSample = targetUs * sampleRate / 1_000_000 + delay;
            padding = paddingFrames;
            this.output = output;
            tail = new short[paddingFrames];
        }

        void accept(ByteBuffer data, long presentationUs) throws IOException, InterruptedException {
            // Each frame is channels × 2 bytes, so a leftover partial frame is rejected.
            if (data.remaining() % (channels * 2) != 0) {
                throw new IOException("Truncated decoded audio frame");
            }
            if (inputSample < 0) {
                // Only the first buffer's presentation time sets the counter; later frames are
                // simply counted.
                inputSample = Math.max(0, Math.round(presentationUs * rate / 1_000_000.0));
            }
            while (data.hasRemaining()) {
                short sample = data.getShort();
                if (channels == 2) {
                    // The sum is an int, so averaging two shorts cannot overflow.
                    sample = (short) ((sample + data.getShort()) / 2);
                }
                if (inputSample++ < firstSample) {
                    continue;
                }
                // Holds back the last samples so the encoder padding is never emitted.
                short delayed = sample;
                if (padding > 0) {
                    delayed = tail[tailIndex];
                    tail[tailIndex] = sample;
                    tailIndex = (tailIndex + 1) % padding;
                    // The first padding frames only fill the ring and emit nothing.
                    if (tailUsed < padding) {
                        tailUsed++;
                        continue;
                    }
                }
                // Linear interpolation between the previous and current sample.
                while (outputPhase < KtvPcm.FRAME * 100L) {
                    output.write((short) (previous + (delayed - previous)
                            * outputPhase / (KtvPcm.FRAME * 100L)));
                    outputPhase += rate;
                }
                outputPhase -= KtvPcm.FRAME * 100L;
                previous = delayed;
            }
        }
    }
}
