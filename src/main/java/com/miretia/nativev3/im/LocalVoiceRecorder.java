/*
 * Records one microphone clip at a time into a randomly named m4a file inside a caller-supplied
 * directory, and on finish reads the bytes into memory and deletes the file. Calls go start, then
 * finish or cancel; start refuses while a recorder is held. A failed start, finish and cancel each
 * erase the file. The returned Recording passes the bytes to the caller, whose close zeroes them.
 */
package com.miretia.nativev3.im;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/** Owns one short app-private m4a recording and destroys the backing file at every terminal step. */
public final class LocalVoiceRecorder implements AutoCloseable {
    public static final int MAX_MILLIS = 120_000;
    private final File ownDirectory;
    private File temporary;
    private MediaRecorder recorder;
    private long started;
    private boolean recording;

    public LocalVoiceRecorder(File directory) throws IOException {
        // Canonicalized once, so each output path is built under the resolved directory.
        ownDirectory = directory.getCanonicalFile();
        if (!ownDirectory.isDirectory() && !ownDirectory.mkdirs()) {
            throw new IOException("Recording directory unavailable");
        }
    }

    public synchronized void start() throws Exception {
        if (recording || recorder != null) throw new IllegalStateException("A voice recording is already active");
        temporary = new File(ownDirectory, "record_"
                + UUID.randomUUID().toString().replace("-", "") + ".m4a");
        MediaRecorder next = new MediaRecorder();
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            next.setAudioSamplingRate(44_100);
            next.setAudioChannels(1);
            next.setAudioEncodingBitRate(96_000);
            next.setMaxDuration(MAX_MILLIS);
            next.setMaxFileSize(50L * 1024L * 1024L);
            next.setOutputFile(temporary.getCanonicalPath());
            next.prepare();
            next.start();
            recorder = next;
            started = SystemClock.elapsedRealtime();
            recording = true;
        } catch (Exception exception) {
            next.release();
            erase();
            throw exception;
        }
    }

    public synchronized boolean active() { return recording; }

    public synchronized int elapsedMillis() {
        // Clamped to 0..120,000 ms; e.g. 130,000 ms elapsed reports 120,000, matching
        // setMaxDuration.
        return recording ? (int) Math.min(MAX_MILLIS, Math.max(0L, SystemClock.elapsedRealtime() - started)) : 0;
    }

    public synchronized Recording finish() throws Exception {
        if (!recording || recorder == null) throw new IllegalStateException("No active voice recording");
        // Read before recording is cleared, since elapsedMillis returns 0 once recording is false.
        int duration = elapsedMillis();
        MediaRecorder active = recorder;
        // Cleared before stop, so even if stop throws the object is idle and start can run again.
        recorder = null;
        recording = false;
        try {
            active.stop();
            if (duration < 300) throw new IOException("录音太短，请重新录制");
            // 52,428,800 bytes is the same 50 MiB limit given to setMaxFileSize.
            if (!temporary.isFile() || temporary.length() < 16L || temporary.length() > 52_428_800L) {
                throw new IOException("录音文件未完整保存");
            }
            byte[] bytes = ChatMediaDraftStore.readBounded(
                    new FileInputStream(temporary), 52_428_800);
            return new Recording(bytes, duration);
        } finally {
            // Runs on success and on every failure, so the file never outlives finish.
            active.release();
            erase();
        }
    }

    public synchronized void cancel() {
        recording = false;
        if (recorder != null) {
            // stop can throw when little or nothing was recorded; cancel ignores that and still
            // releases.
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        erase();
    }

    private void erase() {
        if (temporary == null) return;
        if (temporary.exists()) temporary.delete();
        temporary = null;
    }

    @Override public void close() { cancel(); }

    public static final class Recording implements AutoCloseable {
        public final byte[] bytes;
        public final int durationMillis;
        public final String mime = "audio/mp4";
        Recording(byte[] recordedBytes, int millis) {
            bytes = recordedBytes;
            durationMillis = millis;
        }
        /**
         * Zeroes the caller-held array in place, so the bytes are gone after close.
         */
        @Override public void close() { Arrays.fill(bytes, (byte) 0); }
    }
}
