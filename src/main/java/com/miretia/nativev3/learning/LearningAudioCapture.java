/*
 * Records microphone audio into a private temp file that is unlinked as soon as it is opened, then
 * hands the finished recording on as a picked file. start checks the size limit and the
 * RECORD_AUDIO grant. open verifies the app data and cache directories, creates the file with
 * O_EXCL and O_NOFOLLOW, unlinks it, and starts a MediaRecorder writing AAC in MPEG-4 to the
 * remaining descriptor. finish stops the recorder, checks the size, rewinds and duplicates the
 * descriptor, and streams the duplicate into LearningPickedFile.recorded. close releases the
 * recorder and descriptor once; it runs on open or finish failures, on recorder errors and when
 * the size cap is hit.
 */
package com.miretia.nativev3.learning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * One recording session that owns its recorder and descriptor; open, the first half of finish and
 * close share the instance lock, so a recorder callback calling close cannot interleave with them.
 */
public final class LearningAudioCapture implements AutoCloseable {

    private final Context context;
    /**
     * Maximum byte count, passed to setMaxFileSize and rechecked against the final size; start
     * accepts only 1 through 419430400.
     */
    private final long limit;
    private MediaRecorder recorder;
    /**
     * Descriptor of the unlinked temp file; after open it is the only handle to the recording, and
     * close sets it to null.
     */
    private FileDescriptor raw;
    /**
     * True only between a successful recorder.start and stop, so close calls stop only on a
     * started recorder.
     */
    private boolean running;
    /**
     * Set once by close; finish refuses to run after it.
     */
    private boolean closed;

    private LearningAudioCapture(Context context, long limit) {
        // Keeps the application context rather than the caller's, since the capture may outlive
        // the calling component.
        this.context = context.getApplicationContext();
        this.limit = limit;
    }

    public static LearningAudioCapture start(
            Context context,
            long limit
    ) throws Exception {
        // A zero, negative or over-cap limit, or a missing microphone grant, fails before any file
        // or recorder exists.
        if (limit < 1 || limit > 419430400L
                || context.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED)
            throw new IOException("Explicit microphone grant required");
        LearningAudioCapture capture =
                new LearningAudioCapture(context, limit);
        // A failed open can leave a descriptor or a half-configured recorder behind; close
        // releases whatever was set before the exception is rethrown.
        try {
            capture.open();
        } catch (Exception exception) {
            capture.close();
            throw exception;
        }
        return capture;
    }

    private synchronized void open() throws Exception {
        // The cache must equal dataDir/cache both as an absolute path and after links are
        // resolved, so a cache directory that resolves elsewhere stops recording before any file
        // is made.
        File absoluteRoot = new File(
                context.getApplicationInfo().dataDir
        ).getAbsoluteFile();
        File root = absoluteRoot.getCanonicalFile();
        File cache = context.getCacheDir().getAbsoluteFile();
        File canonicalCache = cache.getCanonicalFile();
        if (
                !cache.equals(new File(
                        absoluteRoot,
                        "cache"
                ))
                        || !canonicalCache.equals(new File(
                        root,
                        "cache"
                ))
        )
            throw new IOException("Recording cache alias changed");
        // lstat does not follow a final link, so these checks see the directories themselves: both
        // must be directories owned by this process's uid, and the cache must not be writable by
        // others.
        android.system.StructStat rootStat =
                android.system.Os.lstat(root.getPath());
        android.system.StructStat cacheStat =
                android.system.Os.lstat(canonicalCache.getPath());
        if (
                !OsConstants.S_ISDIR(rootStat.st_mode)
                        || rootStat.st_uid != Process.myUid()
                        || !OsConstants.S_ISDIR(cacheStat.st_mode)
                        || cacheStat.st_uid != Process.myUid()
                        || (cacheStat.st_mode
                        & OsConstants.S_IWOTH) != 0
        )
            throw new IOException("Private recording root changed");
        // A random UUID with dashes removed gives a 32-character hex name, so a clash is unlikely;
        // O_EXCL still fails if the name exists.
        File file = new File(
                canonicalCache,
                "learning_mic_"
                        + UUID.randomUUID().toString().replace(
                        "-",
                        ""
                )
                        + ".tmp"
        );
        // O_CREAT with O_EXCL refuses an existing path and O_NOFOLLOW refuses a link, so the
        // descriptor is a new file; mode 0600 limits it to the owner, and O_CLOEXEC keeps it out
        // of child processes.
        raw = android.system.Os.open(
                file.getPath(),
                OsConstants.O_CREAT | OsConstants.O_EXCL
                        | OsConstants.O_RDWR
                        | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC,
                0600
        );
        boolean pathRemoved = false;
        try {
            // After the unlink the data is reachable only through raw; fstat then requires a
            // regular file owned by this uid, with zero links and permission bits of exactly 0600.
            android.system.Os.remove(file.getPath());
            pathRemoved = true;
            android.system.StructStat rawStat =
                    android.system.Os.fstat(raw);
            if (
                    !OsConstants.S_ISREG(rawStat.st_mode)
                            || rawStat.st_uid != Process.myUid()
                            || rawStat.st_nlink != 0
                            || (rawStat.st_mode & 0777)
                            != 0600
            )
                throw new IOException("Private recording FD changed");
        } catch (Throwable error) {
            // Retry unlinking only when the first removal failed.
            if (!pathRemoved)
                Os.remove(file.getPath());
            throw error;
        }
        // The setter order follows MediaRecorder's state machine: source, output format, encoder
        // and its parameters, output, then prepare and start; reordering them makes the calls
        // throw.
        recorder = new MediaRecorder();
        recorder.setAudioSource(
                MediaRecorder.AudioSource.MIC
        );
        recorder.setOutputFormat(
                MediaRecorder.OutputFormat.MPEG_4
        );
        recorder.setAudioEncoder(
                MediaRecorder.AudioEncoder.AAC
        );
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(64000);
        // When the file nears limit bytes the recorder stops and reports MAX_FILESIZE_REACHED,
        // which the info listener below turns into close.
        recorder.setMaxFileSize(limit);
        recorder.setOutputFile(raw);
        // Any recorder error closes the capture, so a later finish sees closed and throws.
        recorder.setOnErrorListener((ignored, what, extra) ->
                close()
        );
        // Reaching the size cap ends the session, so finish refuses a cut-off recording instead of
        // saving it.
        recorder.setOnInfoListener((ignored, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                close();
        });
        recorder.prepare();
        recorder.start();
        running = true;
    }

    /**
     * Returns the recording only if the capture is open, running and ownerCurrent still holds;
     * descriptor work happens under the lock, and the copy into a picked file happens after the
     * lock is released.
     */
    public LearningPickedFile finish(
            BooleanSupplier ownerCurrent
    ) throws Exception {
        ParcelFileDescriptor pfd;
        synchronized (this) {
            if (
                    closed || !running
                            || !ownerCurrent.getAsBoolean()
            )
                throw new IOException(
                        "Recording stopped or owner changed"
                );
            try {
                // stop finalizes the MPEG-4 file; running is cleared straight after, so a later
                // failure does not make close call stop a second time.
                recorder.stop();
                running = false;
                recorder.release();
                recorder = null;
                // fsync flushes the written data before the size is read; the size must lie in
                // 1..limit and the file must still have no links, so with limit 1000 both a 0-byte
                // and a 1001-byte file are refused.
                android.system.Os.fsync(raw);
                long size = android.system.Os.fstat(raw).st_size;
                if (
                        size < 1 || size > limit
                                || android.system.Os.fstat(raw).st_nlink != 0
                )
                    throw new IOException(
                            "Recording incomplete"
                    );
                // Recording leaves the offset at the end of the file; a dup shares that offset, so
                // rewinding first lets the stream read from byte 0.
                android.system.Os.lseek(
                        raw,
                        0,
                        OsConstants.SEEK_SET
                );
                // The stream gets its own descriptor: closing the stream closes the duplicate, and
                // close() closes raw.
                pfd = ParcelFileDescriptor.dup(raw);
            } catch (Exception exception) {
                close();
                throw exception;
            }
        }
        try (InputStream input =
                     new ParcelFileDescriptor.AutoCloseInputStream(
                             pfd
                     )
        ) {
            // The finally block runs close whether or not the copy succeeds, which releases raw.
            return LearningPickedFile.recorded(
                    context,
                    input,
                    limit,
                    ownerCurrent
            );
        } finally { close(); }
    }

    @Override
    public synchronized void close() {
        // A repeat call, for example from a listener after finish, returns at once.
        if (closed) return;
        closed = true;
        if (recorder != null) {
            // Each release step swallows its RuntimeException, so a failing stop still lets
            // release and the descriptor close run.
            try { if (running) recorder.stop(); } catch (RuntimeException ignored) {}
            try { recorder.release(); } catch (RuntimeException ignored) {}
            recorder = null;
        }
        running = false;
        if (raw != null) {
            try {
                android.system.Os.close(raw);
            } catch (ErrnoException ignored) {}
            raw = null;
        }
    }
}
