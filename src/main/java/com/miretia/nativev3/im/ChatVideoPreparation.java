/*
 * Turns a video the user picked, or a file in this app's private cache folder, into a byte array
 * small enough to send in chat. Each public entry checks the source, fixes its size and an upload
 * budget, then hands off to prepareSource. prepareSource reads metadata and enforces the duration
 * limit. It keeps the original bytes when they form an MP4 within the resolution and bitrate
 * targets, and otherwise transcodes to H.264/AAC with a Media3 Transformer on its own
 * HandlerThread. The work must run off the main thread and keeps checking the caller's
 * BooleanSupplier and thread interruption, stopping with an IOException once the request is no
 * longer current.
 */
package com.miretia.nativev3.im;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public final class ChatVideoPreparation {
    /**
     * Upper bound on source size (100 MiB), checked before any full read; because it fits in an
     * int, sizes can be cast to int once they pass this check.
     */
    public static final int MAX_CHAT_SOURCE_BYTES = 100 * 1024 * 1024;
    /**
     * Ceiling for the upload budget; chatUploadBudget lowers it further when free heap is short.
     */
    private static final int MAX_CHAT_UPLOAD_BYTES = 48 * 1024 * 1024;
    /**
     * MP4 brands accepted at bytes 8 to 11 of the file, which is where an MP4 file's leading ftyp
     * box holds its four-character major brand; "M4V " keeps its trailing space to fill four
     * characters.
     */
    private static final Set<String> MP4_BRANDS = new HashSet<>(Arrays.asList(
            "isom", "iso2", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1", "M4V "));

    public static byte[] prepare(
            Context context, Uri source, BooleanSupplier current) throws Exception {
        // 1,800,000 ms is the 30-minute default limit.
        return prepare(context, source, current, 1800000);
    }

    /**
     * Only content URIs are accepted here; the exact source size and the heap-based budget are
     * found first, so the original can be read with an exact-length read.
     */
    public static byte[] prepare(
            Context context, Uri source, BooleanSupplier current, int maximumDurationMs)
            throws Exception {
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            throw new IOException("请选择本机视频");
        }
        requireWorker(current);
        int sourceBytes = sourceSize(context, source, current);
        int uploadBudget = chatUploadBudget();
        return prepareSource(
                context, source, current, maximumDurationMs, uploadBudget, sourceBytes);
    }

    /**
     * The caller supplies the budget and the size stays unknown (-1), so prepareSource reads the
     * stream through ChatAlbumSelection.readSelected, bounded by the budget, rather than with
     * readExact; the worker-thread check happens inside prepareSource.
     */
    public static byte[] prepare(
            Context context,
            Uri source,
            BooleanSupplier current,
            int maximumDurationMs,
            int uploadBudgetBytes)
            throws Exception {
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            throw new IOException("请选择本机视频");
        }
        return prepareSource(
                context,
                source,
                current,
                maximumDurationMs,
                uploadBudgetBytes,
                -1);
    }

    /**
     * Creates the folder when it is missing and returns its canonical path, so preparePrivateWork
     * can compare it with a file's canonical parent.
     */
    public static File privateWorkDirectory(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "drama_group_share");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("暂不能准备成片");
        }
        return directory.getCanonicalFile();
    }

    public static byte[] preparePrivateWork(
            Context context, File privateFile, BooleanSupplier current) throws Exception {
        File directory = privateWorkDirectory(context);
        // Canonical paths resolve ".." and symbolic links, so only a regular file that sits
        // directly in the private work folder passes this equality test.
        if (!directory.equals(privateFile.getCanonicalFile().getParentFile())
                || !privateFile.isFile()) {
            throw new IOException("暂不能读取本人作品");
        }
        requireWorker(current);
        long raw = privateFile.length();
        if (raw > MAX_CHAT_SOURCE_BYTES) {
            throw new IOException("单个视频最多支持100 MB");
        }
        // After this check the size is between 1 byte and 100 MiB, so the int cast below cannot
        // overflow.
        if (raw < 1) {
            throw new IOException("暂不能读取本人作品");
        }
        return prepareSource(
                context,
                Uri.fromFile(privateFile),
                current,
                1800000,
                chatUploadBudget(),
                (int) raw);
    }

    /**
     * Blocking reads and transcoding are refused on the main looper with IllegalStateException
     * before the cancellation check runs.
     */
    private static void requireWorker(BooleanSupplier current) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Background operation required");
        }
        requireCurrent(current);
    }

    /**
     * Uses the descriptor's declared length when it is positive; when the length is zero or
     * unknown, it counts the stream in 64 KiB chunks and stops as soon as the total passes 100
     * MiB. An empty stream is rejected.
     */
    private static int sourceSize(Context context, Uri source, BooleanSupplier current)
            throws IOException {
        try (AssetFileDescriptor descriptor =
                context.getContentResolver().openAssetFileDescriptor(source, "r")) {
            if (descriptor == null) {
                throw new IOException("所选视频暂不能读取");
            }
            long declared = descriptor.getLength();
            if (declared > MAX_CHAT_SOURCE_BYTES) {
                throw new IOException("单个视频最多支持100 MB");
            }
            if (declared > 0) {
                return (int) declared;
            }
            try (InputStream input = descriptor.createInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int total = 0;
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked after each chunk, so counting a large stream stops soon after
                    // cancellation.
                    requireCurrent(current);
                    total += read;
                    if (total > MAX_CHAT_SOURCE_BYTES) {
                        throw new IOException("单个视频最多支持100 MB");
                    }
                }
                if (total == 0) {
                    throw new IOException("所选视频暂不能读取");
                }
                return total;
            }
        }
    }

    /**
     * Headroom is max heap minus the heap in use, and a sixth of it is allowed, capped at 48 MiB.
     * Example: max 256 MiB with 40 MiB used gives 216 / 6 = 36 MiB; any result under 2 MiB fails.
     */
    private static int chatUploadBudget() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long availableMemory = runtime.maxMemory() - used;
        long allowed = Math.min(MAX_CHAT_UPLOAD_BYTES, availableMemory / 6);
        if (allowed < 2 * 1024 * 1024) {
            throw new IOException("可用内存不足，请稍后重试");
        }
        return (int) allowed;
    }

    /**
     * knownSourceBytes is -1 when the size is unknown. Order matters: metadata validation, then an
     * optional direct read of the original, then bitrate targeting, then a transcode only when the
     * original is absent or out of bounds.
     */
    private static byte[] prepareSource(
            Context context,
            Uri source,
            BooleanSupplier current,
            int maximumDurationMs,
            int uploadBudgetBytes,
            int knownSourceBytes)
            throws Exception {
        requireWorker(current);
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        int duration;
        int width;
        int height;
        int rotation;
        int bitRate;
        try {
            metadata.setDataSource(context, source);
            // metadataInt maps missing or non-numeric values to 0, so a missing duration or size
            // fails the check below, while a missing rotation or bitrate counts as 0.
            duration = metadataInt(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = metadataInt(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = metadataInt(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotation =
                    metadataInt(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            bitRate = metadataInt(metadata, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } finally {
            metadata.release();
        }
        // Requiring at least 100 ms also keeps duration a safe divisor in the bitrate arithmetic
        // below.
        if (duration < 100 || width < 1 || height < 1) {
            throw new IOException("无法读取视频，请重新选择");
        }
        if (duration > maximumDurationMs) {
            throw new IOException(
                    maximumDurationMs <= 60000
                            ? "请选择60秒以内的视频"
                            : "请选择30分钟以内的视频");
        }
        byte[] original = null;
        // The original is read only when its size fits the budget; an unknown size (-1) always
        // tries, bounded by readSelected's limit.
        if (knownSourceBytes <= uploadBudgetBytes) {
            try {
                try (InputStream input =
                        context.getContentResolver().openInputStream(source)) {
                    original =
                            knownSourceBytes < 0
                                    ? ChatAlbumSelection.readSelected(
                                            input, uploadBudgetBytes)
                                    : readExact(input, knownSourceBytes, current);
                    requireCurrent(current);
                    // The original is kept only if it has at least 12 bytes, carries an accepted
                    // brand at offset 8, and probes within the duration limit; otherwise it is
                    // zeroed and dropped so a transcode follows.
                    if (original.length < 12
                            || !MP4_BRANDS.contains(
                                    new String(original, 8, 4, StandardCharsets.US_ASCII))
                            || LocalChatMediaProbe.video(original).durationMillis
                                    > maximumDurationMs) {
                        Arrays.fill(original, (byte) 0);
                        original = null;
                    }
                }
            } catch (Exception ignored) {
                // A source that cannot be read directly is transcoded instead.
                if (original != null) {
                    Arrays.fill(original, (byte) 0);
                }
                original = null;
                // Cancellation still surfaces here instead of being absorbed by the fallback.
                requireCurrent(current);
            }
        }
        // For rotation 90 or 270 the displayed height is the stored width: 1920x1080 stored with
        // rotation 90 gives a target height of 1920 before scaling.
        int targetHeight = rotation == 90 || rotation == 270 ? width : height;
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        // Video gets 88% of the budget. Example: 48 MiB = 50,331,648 bytes becomes 44,291,850.
        // Over 60,000 ms that is 5,905,580 bps, minus 150,000, clamped to 3,000,000. Over
        // 1,800,000 ms it is 196,852 minus 150,000 = 46,852, raised to the 95,000 floor.
        long videoBudgetBytes = uploadBudgetBytes * 88L / 100L;
        int targetBitRate =
                (int)
                        Math.max(
                                95_000L,
                                Math.min(
                                        3_000_000L,
                                        (videoBudgetBytes * 8_000L / duration) - 150_000L));
        // Comparing the long and short sides lets portrait and landscape both fit the 1920x1080
        // box; the larger of the declared bitrate and the measured bitrate (bytes * 8000 / ms)
        // must stay within 250 kbps of the target.
        if (original != null
                && longSide <= 1_920
                && shortSide <= 1_080
                && Math.max(bitRate, original.length * 8_000L / duration)
                        <= targetBitRate + 250_000) {
            return original;
        }
        // Scaling only shrinks: 3840x2160 gives min(0.5, 0.5) = 0.5, and anything already inside
        // the box keeps a scale of 1.0.
        double scale = Math.min(1.0,
                Math.min(1_920.0 / longSide, 1_080.0 / shortSide));
        // & ~1 rounds down to an even height, with 2 as the floor; for example 1079 becomes 1078.
        int normalizedHeight = Math.max(2, (int) (targetHeight * scale) & ~1);
        boolean keepOriginal = false;
        try {
            byte[] transcoded = transcode(
                    context,
                    source,
                    current,
                    normalizedHeight,
                    targetBitRate,
                    maximumDurationMs,
                    uploadBudgetBytes);
            // A transcode is returned only when there is no original or it is strictly smaller;
            // otherwise it is zeroed and the original wins.
            if (original == null || transcoded.length < original.length) {
                return transcoded;
            }
            Arrays.fill(transcoded, (byte) 0);
            keepOriginal = true;
            return original;
        } catch (Exception ex) {
            // On a failed transcode, cancellation is rethrown first; otherwise a kept original is
            // returned in place of the error.
            requireCurrent(current);
            if (original != null) {
                keepOriginal = true;
                return original;
            }
            throw ex;
        } finally {
            // The source copy is cleared unless it is the returned result.
            if (original != null && !keepOriginal) {
                Arrays.fill(original, (byte) 0);
            }
        }
    }

    /**
     * Fills exactly the requested count in reads of at most 64 KiB, checking cancellation before
     * each one. A stream that ends early or has even one extra byte fails, so a file whose size
     * changed after it was measured is rejected. A partly filled buffer is zeroed before the error
     * propagates.
     */
    private static byte[] readExact(InputStream input, int bytes, BooleanSupplier current)
            throws IOException {
        if (input == null || bytes < 1) {
            throw new IOException("所选视频暂不能读取");
        }
        byte[] data = new byte[bytes];
        int offset = 0;
        try {
            while (offset < bytes) {
                requireCurrent(current);
                int read = input.read(data, offset, Math.min(64 * 1024, bytes - offset));
                if (read < 0) {
                    throw new EOFException("所选视频已变化");
                }
                offset += read;
            }
            if (input.read() != -1) {
                throw new IOException("所选视频已变化");
            }
            return data;
        } catch (IOException | RuntimeException ex) {
            Arrays.fill(data, (byte) 0);
            throw ex;
        }
    }

    private static int metadataInt(MediaMetadataRetriever metadata, int key) {
        try {
            // extractMetadata returns null for an absent key, and Integer.parseInt(null) throws
            // NumberFormatException, so absent and malformed values both become 0.
            return Integer.parseInt(metadata.extractMetadata(key));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static void requireCurrent(BooleanSupplier current) throws IOException {
        // Fails when the caller's flag reports the request as no longer current or when the thread
        // has been interrupted.
        if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("视频处理已取消");
        }
    }

    /**
     * The Transformer is built and started on a dedicated HandlerThread whose looper it uses,
     * while the calling thread waits on a latch that the listener or a startup failure releases.
     * The wait loop enforces cancellation, the size budget and an 8-minute deadline, and every
     * exit posts the same cleanup to that thread.
     */
    private static byte[] transcode(
            Context context,
            Uri source,
            BooleanSupplier current,
            int height,
            int bitRate,
            int maximumDurationMs,
            int uploadBudgetBytes)
            throws Exception {
        File outputDirectory = new File(context.getCacheDir(), "chat_video_prepare");
        if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
            throw new IOException("无法准备视频");
        }
        File output = File.createTempFile("encoded_", ".mp4", outputDirectory);
        // createTempFile reserves a unique name; deleting the file leaves that path free for the
        // Transformer to write.
        if (!output.delete()) {
            throw new IOException("无法准备视频");
        }
        HandlerThread thread = new HandlerThread("chat-video-transcode");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Transformer> transformerRef = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Construction and start run on the handler thread because the Transformer is bound to
        // that looper; a failure there is recorded and releases the latch, just as onError does.
        handler.post(() -> {
            try {
                requireCurrent(current);
                Transformer transformer = new Transformer.Builder(context)
                        .setLooper(thread.getLooper())
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(new DefaultEncoderFactory.Builder(context)
                                .setRequestedVideoEncoderSettings(
                                        new VideoEncoderSettings.Builder()
                                                .setBitrate(bitRate)
                                                .build())
                                .build())
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(
                                    Composition composition, ExportResult result) {
                                done.countDown();
                            }

                            @Override
                            public void onError(
                                    Composition composition,
                                    ExportResult result,
                                    ExportException exception) {
                                error.set(exception);
                                done.countDown();
                            }
                        })
                        .build();
                transformerRef.set(transformer);
                transformer.start(
                        new EditedMediaItem.Builder(MediaItem.fromUri(source))
                                .setEffects(new Effects(
                                        Collections.emptyList(),
                                        Collections.singletonList(
                                                Presentation.createForHeight(height))))
                                .build(),
                        output.getAbsolutePath());
            } catch (Exception ex) {
                error.set(ex);
                done.countDown();
            }
        });
        byte[] prepared = null;
        try {
            long deadline = SystemClock.elapsedRealtime() + 480_000L;
            // Polls every 200 ms, so cancellation, size overrun and the 480,000 ms deadline are
            // each noticed within about one interval.
            while (!done.await(200, TimeUnit.MILLISECONDS)) {
                requireCurrent(current);
                // Stops early once the partly written output already exceeds the budget.
                if (output.length() > uploadBudgetBytes) {
                    throw new IOException("压缩后的视频仍超出发送大小，请选择较小的视频");
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IOException("视频处理超时，请重试");
                }
            }
            requireCurrent(current);
            if (error.get() != null) {
                throw new IOException("视频暂不能转换，请选择其他视频", error.get());
            }
            long encodedSize = output.length();
            if (encodedSize > uploadBudgetBytes) {
                throw new IOException("压缩后的视频仍超出发送大小，请选择较小的视频");
            }
            try (InputStream input = new FileInputStream(output)) {
                prepared = readExact(input, (int) encodedSize, current);
            }
            // The encoded file is probed again, so output that runs past the limit is not sent.
            if (LocalChatMediaProbe.video(prepared).durationMillis > maximumDurationMs) {
                throw new IOException("视频时长超出可发送范围");
            }
            // Cleanup is posted so that cancel runs on the Transformer's own looper; the temporary
            // file is then deleted and the thread quits after any pending messages.
            handler.post(() -> {
                try {
                    Transformer transformer = transformerRef.getAndSet(null);
                    if (transformer != null) {
                        transformer.cancel();
                    }
                } finally {
                    output.delete();
                    thread.quitSafely();
                }
            });
            return prepared;
        } catch (Throwable ex) {
            // A read but rejected result is zeroed before the same cleanup runs and the error is
            // rethrown.
            if (prepared != null) {
                Arrays.fill(prepared, (byte) 0);
            }
            handler.post(() -> {
                try {
                    Transformer transformer = transformerRef.getAndSet(null);
                    if (transformer != null) {
                        transformer.cancel();
                    }
                } finally {
                    output.delete();
                    thread.quitSafely();
                }
            });
            throw ex;
        }
    }

    private ChatVideoPreparation() {
    }
}
