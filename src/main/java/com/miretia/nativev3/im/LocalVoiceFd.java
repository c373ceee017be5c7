/*
 * Validates a voice recording, a self-contained m4a or a legacy MP3, by writing it to a freshly
 * created, immediately unlinked file and checking that file with fstat, MediaExtractor and
 * MediaMetadataRetriever. The public inspect methods choose the format; the private one runs every
 * check in order and only then wraps the open descriptor in a lease. The lease owns the descriptor
 * until close, which closes it once and makes descriptor() throw afterwards.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Owns one verified voice byte image in a close-on-exec descriptor whose file name is unlinked
 * right after creation, so only the descriptor keeps the data reachable.
 */
public final class LocalVoiceFd implements AutoCloseable {
  private static final int OPEN_CLOEXEC_API24 = 0x00080000;
  public final int bytes, durationMillis, sampleCount;
  private FileDescriptor file;
  private LocalVoiceFd(FileDescriptor descriptor, int size, int durationMs, int samples) {
    file = descriptor; bytes = size; durationMillis = durationMs; sampleCount = samples;
  }
  public synchronized FileDescriptor descriptor() {
    if (file == null) throw new IllegalStateException("Recording lease closed");
    return file;
  }
  public synchronized boolean closed() { return file == null; }

  public static LocalVoiceFd inspect(
      Context context, byte[] recording, int expectedMillis) throws Exception {
    return inspect(context, recording, expectedMillis, false);
  }

  public static LocalVoiceFd inspectLegacy205Mp3(
      Context context, byte[] recording, int expectedMillis) throws Exception {
    return inspect(context, recording, expectedMillis, true);
  }

  private static LocalVoiceFd inspect(
      Context context, byte[] recording, int expectedMillis, boolean legacyMp3) throws Exception {
    // The upper bound is the same cap LocalVoiceRecorder enforces.
    if (expectedMillis < 1 || expectedMillis > LocalVoiceRecorder.MAX_MILLIS) {
      throw new IOException("Selected local recording duration unsupported");
    }
    if (legacyMp3) {
      // Legacy input must keep its declared duration within 1500 ms of the expected one; m4a input
      // is checked only by SelfContainedM4a at this step.
      if (Math.abs(Legacy205Mp3.inspect(recording).durationMillis - expectedMillis) > 1_500) {
        throw new IOException("Legacy MP3 declared duration changed");
      }
    } else {
      SelfContainedM4a.inspect(recording);
    }
    File directory = new File(context.getCacheDir(), "native_voice_fd");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Private recording cache unavailable");
    }
    // A random name together with O_EXCL below means an existing file is never reused.
    File privateFile = new File(
        directory,
        "voice_" + UUID.randomUUID().toString().replace("-", "") + ".tmp");
    FileDescriptor descriptor = null;
    // Set only while the created file name still has to be unlinked.
    boolean removePending = false;
    try {
      // O_EXCL fails if the name exists, O_NOFOLLOW refuses a symbolic link, and mode 0600 limits
      // access to the app user.
      int flags = OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_RDWR
          | OPEN_CLOEXEC_API24 | OsConstants.O_NOFOLLOW;
      descriptor = Os.open(privateFile.getAbsolutePath(), flags, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
      // Raised before remove so that, if remove throws, the finally block retries the unlink.
      removePending = true;
      Os.remove(privateFile.getAbsolutePath());
      removePending = false;
      for (int offset = 0; offset < recording.length;) {
        // Os.write may write fewer bytes than asked, so the loop resumes from the new offset until
        // the whole array is written.
        int written = Os.write(descriptor, recording, offset, recording.length - offset);
        if (written < 1 || written > recording.length - offset) {
          throw new IOException("Own recording FD write incomplete");
        }
        offset += written;
      }
      Os.fsync(descriptor);
      StructStat stat = Os.fstat(descriptor);
      // After the unlink the link count must be zero, and size and file type confirm that the
      // descriptor still holds exactly the bytes written.
      if (stat.st_size != recording.length
          || !OsConstants.S_ISREG(stat.st_mode)
          || stat.st_nlink != 0L) {
        throw new IOException("Recording private FD bounds changed");
      }
      MediaExtractor extractor = new MediaExtractor();
      ByteBuffer sampleBuffer = null;
      int durationMillis;
      int sampleCount = 0;
      try {
        extractor.setDataSource(descriptor, 0, recording.length);
        // Exactly one track is accepted, so any second track rejects the file.
        if (extractor.getTrackCount() != 1) {
          throw new IOException("Recording must have one AAC audio track");
        }
        MediaFormat format = extractor.getTrackFormat(0);
        String expectedMime = legacyMp3 ? "audio/mpeg" : "audio/mp4a-latm";
        if (!expectedMime.equals(format.getString(MediaFormat.KEY_MIME))
            || !format.containsKey(MediaFormat.KEY_DURATION)
            || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
            || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
          throw new IOException("AAC recording track unsupported");
        }
        long trackDurationUs = format.getLong(MediaFormat.KEY_DURATION);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Track limits are 0.1 to 120 s, 8 to 192 kHz and mono or stereo; legacy MP3 must be 44.1
        // kHz mono.
        if (trackDurationUs < 100_000L || trackDurationUs > 120_000_000L
            || sampleRate < 8_000 || sampleRate > 192_000
            || channels < 1 || channels > 2
            || (legacyMp3 && (sampleRate != 44_100 || channels != 1))) {
          throw new IOException("AAC recording metadata outside local limits");
        }
        // Rounds microseconds up to whole milliseconds; e.g. 1,500,001 us becomes 1,501 ms.
        durationMillis = (int) ((trackDurationUs + 999L) / 1_000L);
        if (Math.abs(durationMillis - expectedMillis) > 1_500) {
          throw new IOException("Recording duration changed");
        }
        extractor.selectTrack(0);
        // Each sample is read into this 64 KiB buffer, and sizes above its capacity are rejected.
        sampleBuffer = ByteBuffer.allocateDirect(65_536);
        long previousPresentationUs = Long.MIN_VALUE;
        long extractedBytes = 0L;
        while (true) {
          ((Buffer) sampleBuffer).clear();
          int sampleSize = extractor.readSampleData(sampleBuffer, 0);
          if (sampleSize < 0) break;
          long presentationUs = extractor.getSampleTime();
          // The post-increment counts this sample, so at most 100,000 samples pass and the
          // 100,001st throws.
          if (sampleSize < 1 || sampleSize > sampleBuffer.capacity() || sampleCount++ >= 100_000) {
            throw new IOException("Recording sample bounds unsupported");
          }
          extractedBytes += sampleSize;
          // Summed sample bytes may not exceed the file size, timestamps may not go backward or
          // leave the range from -2 s to duration + 1 s, and encrypted samples are refused.
          if (extractedBytes > recording.length
              || presentationUs < -2_000_000L
              || presentationUs < previousPresentationUs
              || presentationUs > trackDurationUs + 1_000_000L
              || (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
            throw new IOException("Recording sample bounds unsupported");
          }
          previousPresentationUs = presentationUs;
          if (!extractor.advance()) break;
        }
        if (sampleCount < 1) throw new IOException("Recording audio samples absent");
      } finally {
        try {
          // Zero the extracted audio before the buffer is dropped.
          if (sampleBuffer != null) {
            ((Buffer) sampleBuffer).clear();
            while (sampleBuffer.hasRemaining()) {
              sampleBuffer.put((byte) 0);
            }
          }
        } finally {
          extractor.release();
        }
      }
      // A second parser must agree: a container duration of one to six digits, at most 120,000 ms
      // and within 1500 ms of the track duration, audio present and no video.
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(descriptor, 0, recording.length);
        String containerDurationText =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String audioPresent =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        String videoPresent =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        if (containerDurationText == null
            || !containerDurationText.matches("[1-9][0-9]{0,5}")
            || Long.parseLong(containerDurationText) > 120_000
            || !"yes".equals(audioPresent)
            || "yes".equals(videoPresent)
            || Math.abs(Long.parseLong(containerDurationText) - durationMillis) > 1_500) {
          throw new IOException("Recording container duration/track mismatch");
        }
      } finally {
        retriever.release();
      }
      LocalVoiceFd result = new LocalVoiceFd(
          descriptor, recording.length, durationMillis, sampleCount);
      // Clearing the local hands ownership to the result so the finally block does not close it.
      descriptor = null;
      return result;
    } finally {
      // On any failure the descriptor is closed, and the name is unlinked if remove never
      // completed.
      if (descriptor != null) Os.close(descriptor);
      if (removePending) Os.remove(privateFile.getAbsolutePath());
    }
  }
  @Override public synchronized void close() {
    if (file != null) {
      try { Os.close(file); } catch (ErrnoException ignored) {}
      file = null;
    }
  }
}
