/*
 * Checks chat media bytes before they are used, by decoding or demuxing them in memory and
 * throwing IOException with a user-facing message when a limit is not met. image decodes a
 * possibly downsampled bitmap and returns the MIME type reported by SupportMediaClient.inspect.
 * voice accepts a single AAC track of 0.1 to 120 seconds. video accepts one H.264 track and at
 * most one stereo-or-mono AAC track, reads every sample of each track, and returns the video
 * duration and size. Each extractor is released in a finally block after the in-memory source
 * closes.
 */
package com.miretia.nativev3.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.miretia.nativev3.support.SupportMediaClient;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Small bounded local parsers for chat media.
 */
public final class LocalChatMediaProbe {
    /**
     * 1,800,000 ms is 30 minutes; video multiplies it by 1,000L so the microsecond bound is
     * computed as a long.
     */
    public static final int MAX_VIDEO_MILLIS = 1_800_000;

    /**
     * Result of video: the H.264 track's duration rounded up to whole milliseconds, plus its pixel
     * width and height.
     */
    public static final class Video {
        public final int durationMillis;
        public final int width;
        public final int height;

        Video(int durationMillis, int width, int height) {
            this.durationMillis = durationMillis;
            this.width = width;
            this.height = height;
        }
    }

    /** @return image MIME type */
    public static String image(byte[] bytes) throws Exception {
        BitmapFactory.Options info =
                SupportMediaClient.inspect(bytes);
        BitmapFactory.Options options =
                new BitmapFactory.Options();
        int sample = 1;
        // The assignment inside the condition leaves options.inSampleSize equal to the last tried
        // sample, so decoding uses the first power of two that brings the pixel count to 2,000,000
        // or less; for 4000x3000, sample 2 gives 2000*1500 = 3,000,000, still too many, and sample
        // 4 gives 1000*750 = 750,000, so 4 is used.
        while (((long) info.outWidth / (long) (options.inSampleSize = sample))
                * ((long) info.outHeight / (long) options.inSampleSize)
                > 2_000_000L) {
            sample *= 2;
        }
        // The decode only proves the whole image can be read; the bitmap is recycled at once and
        // the returned type comes from the earlier inspection.
        Bitmap bitmap = BitmapFactory
                .decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("图片内容不能完整读取");
        bitmap.recycle();
        return info.outMimeType;
    }

    /** @return bounded AAC audio duration in milliseconds */
    public static int voice(byte[] bytes) throws Exception {
        // Requires 16 bytes to 50 MiB and the ISO media "ftyp" box type at offsets 4 to 7, so the
        // extractor never sees input that lacks this header.
        if (bytes == null || bytes.length < 16 || bytes.length > 50 * 1024 * 1024
                || bytes[4] != 'f'
                || bytes[5] != 't' || bytes[6] != 'y' || bytes[7] != 'p') {
            throw new IOException("录音格式未通过核对");
        }
        MediaExtractor extractor = new MediaExtractor();
        try (MemoryMediaSource source = new MemoryMediaSource(bytes)) {
            extractor.setDataSource(source);
            // Exactly one track is accepted, so getTrackFormat(0) is the recording itself.
            if (extractor.getTrackCount() != 1) throw new IOException("录音不是单一音轨");
            MediaFormat format = extractor.getTrackFormat(0);
            if (!"audio/mp4a-latm".equals(format.getString(
                    MediaFormat.KEY_MIME))
                    || !format.containsKey(MediaFormat.KEY_DURATION)) {
                throw new IOException("录音编码或时长缺失");
            }
            long microseconds = format.getLong(MediaFormat.KEY_DURATION);
            // Durations below 0.1 s or above 120 s are rejected before any conversion to int.
            if (microseconds < 100_000L || microseconds > 120_000_000L) {
                throw new IOException("录音时长超出范围");
            }
            // Rounds up to whole milliseconds, so 100,001 µs becomes (100,001 + 999) / 1,000 = 101
            // ms.
            return (int) ((microseconds + 999L) / 1_000L);
        } finally {
            extractor.release();
        }
    }


    public static Video video(byte[] bytes) throws Exception {
        // SelfContainedM4a.inspect runs before any extractor is created, so an exception from it
        // leaves nothing to release.
        SelfContainedM4a.inspect(bytes);
        MediaExtractor extractor = new MediaExtractor();
        try (MemoryMediaSource source = new MemoryMediaSource(bytes)) {
            extractor.setDataSource(source);
            if (extractor.getTrackCount() < 1 || extractor.getTrackCount() > 2) {
                throw new IOException("请选择单视频轨、至多单音轨的MP4");
            }
            int videoTracks = 0;
            int audioTracks = 0;
            int durationMillis = 0;
            int width = 0;
            int height = 0;
            long audioMillis = 0;
            // Total bytes read across all tracks; it is not reset per track, so the sum of every
            // sample size has to stay within the input length.
            long scanned = 0;
            // A single 2 MiB direct buffer is reused for every sample of every track and is
            // zero-filled in the finally block below.
            ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(
                    2 * 1024 * 1024);
            try {
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    MediaFormat format = extractor.getTrackFormat(track);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (!format.containsKey(MediaFormat.KEY_DURATION)) {
                        throw new IOException("视频时长未返回");
                    }
                    long micros = format.getLong(MediaFormat.KEY_DURATION);
                    // Every track, audio or video, must have a duration from 0.1 s up to 30
                    // minutes.
                    if (micros < 100_000L
                            || micros > MAX_VIDEO_MILLIS * 1_000L) {
                        throw new IOException("请选择30分钟以内的视频");
                    }
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                        videoTracks++;
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        durationMillis = (int) ((micros + 999) / 1_000);
                        // The longest side is capped at 1,920 and the area at 2,073,600 (1920 x
                        // 1080), so a 1080x1920 portrait video passes while 2048x1024 fails on its
                        // longest side.
                        if (width < 1 || height < 1
                                || Math.max(width, height) > 1_920
                                || (long) width * height > 2_073_600L) {
                            throw new IOException("请选择不超过1080P的MP4视频");
                        }
                    } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                        audioTracks++;
                        audioMillis = (micros + 999) / 1_000;
                        // Only mono or stereo AAC passes; a missing channel count is rejected the
                        // same way.
                        if (!format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                || format.getInteger(
                                MediaFormat.KEY_CHANNEL_COUNT) < 1
                                || format.getInteger(
                                MediaFormat.KEY_CHANNEL_COUNT) > 2) {
                            throw new IOException("视频音轨暂不兼容");
                        }
                    } else {
                        throw new IOException("当前支持MP4 H.264视频与AAC音轨");
                    }
                    // Only the current track is selected during its scan, and it is unselected
                    // afterwards, so the samples read belong to that track alone.
                    extractor.selectTrack(track);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    int samples = 0;
                    while (true) {
                        ((Buffer) sampleBuffer).clear();
                        int size = extractor.readSampleData(sampleBuffer, 0);
                        if (size < 0) break;
                        long sampleMicros = extractor.getSampleTime();
                        // A sample is rejected if it is empty or larger than the buffer, if the
                        // track exceeds 240,000 samples, if the running byte total exceeds the
                        // input length, if its timestamp lies outside −2 s to the track duration
                        // plus 1 s, or if it is flagged encrypted.
                        if (size < 1 || size > sampleBuffer.capacity()
                                || ++samples > 240_000 || (scanned += size) > bytes.length
                                || sampleMicros < -2_000_000
                                || sampleMicros > micros + 1_000_000
                                || (extractor.getSampleFlags()
                                & MediaExtractor.SAMPLE_FLAG_ENCRYPTED)
                                != 0) {
                            throw new IOException("视频采样数据未通过核对");
                        }
                        // The loop also ends when advance reports no further sample, after the
                        // last sample has already been checked.
                        if (!extractor.advance()) break;
                    }
                    extractor.unselectTrack(track);
                    if (samples < 1) throw new IOException("视频没有可读取的采样数据");
                }
            } finally {
                ((Buffer) sampleBuffer).clear();
                while (sampleBuffer.hasRemaining()) sampleBuffer.put((byte) 0);
            }
            // audioMillis stays 0 without an audio track, because accepted audio durations are at
            // least 100 ms; with audio, the two rounded durations may differ by at most 1,500 ms.
            if (videoTracks != 1 || audioTracks > 1
                    || (audioMillis > 0
                    && Math.abs(audioMillis - durationMillis) > 1_500)) {
                throw new IOException("视频和音轨时长不一致");
            }
            return new Video(durationMillis, width, height);
        } finally {
            extractor.release();
        }
    }

    private LocalChatMediaProbe() {}
}
