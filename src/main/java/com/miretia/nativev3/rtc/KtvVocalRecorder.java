/*
 * Records one microphone take at 48 kHz mono 16-bit and publishes it as a WAV file only when it is
 * complete. start checks the target, opens the microphone and hands it to a dedicated capture
 * thread. That thread writes 480-frame blocks into a temporary file, feeds the pitch tracker and
 * may echo the voice through local playout. finish and close only set volatile flags that the loop
 * polls. When the loop ends, settle renames the temporary file onto the output or deletes it, then
 * posts the outcome on the main thread.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/** Records one vocal take into a WAV file whose header is written only after the audio is on disk. */
public final class KtvVocalRecorder implements AutoCloseable {
    /**
     * At the 48 kHz capture rate 14,400 frames is 0.3 seconds; shorter takes are discarded instead
     * of getting a header.
     */
    private static final int MIN_FRAMES = 14_400;
    /**
     * The loop stops before a 480-frame block would pass this count, so the frame count in the
     * header never exceeds it.
     */
    private static final int MAX_FRAMES = 59_999_982;
    private final File output;
    private final Runnable onFailure;
    private final AudioManager audio;
    private final KtvPitchTracker pitchTracker = new KtvPitchTracker();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once by finish and read by settle under the lock; null means nobody is waiting for the
     * outcome.
     */
    private Consumer<Boolean> complete;
    private volatile KtvSoundSettings sound = KtvSoundSettings.DEFAULT;
    /**
     * These volatile flags are written by caller threads and polled by the capture thread once per
     * block.
     */
    private volatile boolean endRequested;
    private volatile boolean cancelled;
    private volatile boolean paused;
    /**
     * started, settled and committed are guarded by the instance lock; committed stays false until
     * settle stores the rename result.
     */
    private boolean started;
    private boolean settled;
    private boolean committed;

    public KtvVocalRecorder(Context context, File output, Runnable onFailure) {
        this.output = output;
        this.onFailure = onFailure;
        this.audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Opens the microphone and starts the capture thread into a temporary file next to the output. */
    public synchronized void start() throws IOException {
        // A second start, a cancelled recorder or an existing output is refused, so a finished
        // take is never overwritten.
        if (started || cancelled || output.exists()) throw new IOException("Recording output is unavailable");
        File directory = output.getParentFile();
        if (directory == null || !directory.isDirectory()) throw new IOException("Missing recording directory");
        int minimum = AudioRecord.getMinBufferSize(48_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("Audio capture is unsupported");
        // The temporary file is created in the output's own directory, so the final renameTo stays
        // within that directory.
        File temporary = File.createTempFile("voice-", ".tmp", directory);
        AudioRecord record = null;
        try {
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setSampleRate(48_000).build())
                    .setBufferSizeInBytes(Math.max(minimum, 3840))
                    .build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone unavailable");
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("Microphone stopped");
            }
            AudioRecord owned = record;
            Thread capture = new Thread(() -> capture(owned, temporary), "miretia-ktv-take");
            capture.start();
            // started is set only after the thread is running, so any failure above leaves the
            // recorder able to start again.
            started = true;
        } catch (RuntimeException | IOException e) {
            release(record);
            temporary.delete();
            throw new IOException("Unable to start KTV capture", e);
        }
    }

    public KtvPitchTracker pitchTracker() {
        return pitchTracker;
    }

    /** Stops recording and monitoring captured frames until {@link #resume()}. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void sound(KtvSoundSettings settings) {
        if (settings != null) sound = settings;
    }

    public synchronized void finish(Consumer<Boolean> callback) {
        // With nothing to wait for, the stored result is posted at once; committed is only set in
        // settle, so a duplicate call while the first is pending receives false.
        if (!started || cancelled || settled || complete != null) {
            boolean result = committed;
            main.post(() -> callback.accept(result));
            return;
        }
        // The capture thread sees endRequested at its next block, and settle later delivers the
        // result to this callback on the main thread.
        complete = callback;
        endRequested = true;
    }

    @Override
    public synchronized void close() {
        if (settled) return;
        // Cancelling makes the loop exit without a header, and settle then deletes the take,
        // answers any pending finish with false and skips onFailure.
        cancelled = true;
        endRequested = true;
    }

    /**
     * Runs on the capture thread and owns record until release; settle runs after the try block,
     * so the file is closed before it is renamed.
     */
    private void capture(AudioRecord record, File temporary) {
        boolean saved = false;
        try (RandomAccessFile file = new RandomAccessFile(temporary, "rw");
             KtvLocalPlayout playout = new KtvLocalPlayout(audio, main, false, true)) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // Leave room for the WAV header, written once the take is complete.
            file.seek(44L);
            // 480 frames is 10 ms at 48 kHz; partial non-blocking reads accumulate at offset
            // filled until a full block is present.
            short[] microphone = new short[480];
            short[] reference = new short[480];
            ByteBuffer bytes = ByteBuffer.allocate(960)
                    .order(ByteOrder.nativeOrder());
            int samples = 0;
            int filled = 0;
            boolean mirrored = false;
            boolean ambientMirrored = false;
            long silent = SystemClock.elapsedRealtime();
            KtvAudioMix mix = new KtvAudioMix();
            while (!endRequested && samples + 480 <= MAX_FRAMES) {
                int read;
                try {
                    read = record.read(microphone, filled, 480 - filled,
                            AudioRecord.READ_NON_BLOCKING);
                } catch (RuntimeException e) {
                    break;
                }
                // A negative AudioRecord read result is an error code and ends the take.
                if (read < 0) break;
                if (read == 0) {
                    // Give up when the microphone has delivered nothing for four seconds.
                    if (SystemClock.elapsedRealtime() - silent > 4_000L) break;
                    // Polls every 3 ms instead of blocking, so endRequested and the silence limit
                    // are noticed promptly.
                    LockSupport.parkNanos(3_000_000L);
                    continue;
                }
                silent = SystemClock.elapsedRealtime();
                filled += read;
                if (filled != 480) continue;
                filled = 0;
                // Paused blocks are neither written nor counted. The first one clears playout and
                // pitch state, and mirrored keeps that from repeating until recording resumes.
                if (paused) {
                    mix.process(bytes, 0, 480, null, 0, true, sound);
                    if (!mirrored) {
                        playout.clear();
                        pitchTracker.reset();
                        ambientMirrored = false;
                        mirrored = true;
                    }
                    continue;
                }
                // A finish that arrives while the block was filling drops that block.
                if (endRequested) break;
                mirrored = false;
                // bytes is also passed to mix.process, so its order is set again before samples
                // are packed.
                bytes.order(ByteOrder.nativeOrder());
                for (int index = 0; index < 480; index++) {
                    bytes.putShort(index * 2, microphone[index]);
                }
                file.write(bytes.array());
                samples += 480;
                pitchTracker.offer(microphone, 0, 480);
                // A single read of the volatile settings keeps the whole block on one
                // configuration.
                KtvSoundSettings snapshot = sound;
                boolean monitor = playout.wantsVoice();
                // With a non-natural ambience the monitor plays the mixed reference block instead
                // of the raw microphone; the file still receives the raw samples written above.
                if (monitor && snapshot.ambience != KtvSoundSettings.Ambience.NATURAL) {
                    mix.process(bytes, 0, 480, null, 0, false, snapshot, reference, 0);
                    playout.offer(reference, null, 480, false);
                    ambientMirrored = true;
                    continue;
                }
                // When monitoring leaves the ambience path, mix.process is called once with its
                // flag set before raw monitoring resumes.
                if (ambientMirrored) {
                    mix.process(bytes, 0, 480, null, 0, true, snapshot);
                    ambientMirrored = false;
                }
                if (monitor) playout.offer(microphone, null, 480, false);
            }
            // Example: a take that ends after 300 blocks has 144,000 frames and is saved; one that
            // ends after 29 blocks has 13,920 and is dropped.
            boolean complete = !cancelled && samples >= MIN_FRAMES;
            if (complete) {
                // The header overwrites the 44 reserved bytes, and sync puts it on disk before
                // saved is set.
                file.seek(0);
                file.write(KtvPcm.waveHeader(samples));
                file.getFD().sync();
                saved = true;
            }
        } catch (RuntimeException | IOException ignored) {
            saved = false;
        } finally {
            release(record);
        }
        settle(temporary, saved);
    }

    /**
     * Decides the outcome under the lock, so finish and close see settled and committed change
     * together; deleting and posting happen outside the lock.
     */
    private void settle(File temporary, boolean saved) {
        Consumer<Boolean> callback;
        boolean failed;
        synchronized (this) {
            // The rename happens only if the take was not cancelled in the meantime and no file
            // has appeared at output.
            saved = saved && !cancelled && !output.exists() && temporary.renameTo(output);
            committed = saved;
            settled = true;
            callback = complete;
            // A capture that ended without finish or close, through silence, a read error or the
            // frame limit, reports through onFailure whatever saved is.
            failed = callback == null && !cancelled;
        }
        if (!saved) {
            temporary.delete();
        }
        if (callback != null) {
            boolean result = saved;
            main.post(() -> callback.accept(result));
        } else if (failed && onFailure != null) {
            main.post(onFailure);
        }
    }

    /**
     * stop and release are tried separately, so a failing stop still lets the recorder be
     * released.
     */
    private static void release(AudioRecord record) {
        if (record == null) return;
        try {
            record.stop();
        } catch (RuntimeException ignored) {
            // Best effort.
        }
        try {
            record.release();
        } catch (RuntimeException ignored) {
            // Best effort.
        }
    }
}
