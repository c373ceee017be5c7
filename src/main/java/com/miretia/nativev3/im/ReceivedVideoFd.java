/*
 * Streams a received video into owned storage while hashing it, then checks the stored bytes three
 * ways before returning a duplicated descriptor: box structure through VideoFileStructure using
 * positioned reads, track formats through MediaExtractor, and a decodable first frame through
 * MediaMetadataRetriever. Cancellation is polled between stream reads and before each structure
 * read. Until the result is built, the outer finally block owns the storage and the duplicate and
 * closes them on any failure. Afterwards the returned object owns both and releases them in close.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import com.miretia.nativev3.learning.media.OwnedLearningFd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Verified copy of a received video, exposed through a duplicated FD of its owned storage. */
public final class ReceivedVideoFd implements AutoCloseable {
	/**
	 * 50 MiB (52,428,800 bytes), the same cap VideoFileStructure.inspect applies to the length it
	 * is given.
	 */
	public static final long MAX_BYTES = 50 * 1024L * 1024L;
	public final long bytes;
	public final int durationMillis;
	public final int width;
	public final int height;
	private OwnedLearningFd owner;
	/**
	 * Set to null by close; a null fd is the closed state reported by closed and refused by
	 * descriptor.
	 */
	private ParcelFileDescriptor fd;

	private ReceivedVideoFd(OwnedLearningFd owner, ParcelFileDescriptor fd, long bytes, int durationMillis, int width, int height) {
		this.owner = owner;
		this.fd = fd;
		this.bytes = bytes;
		this.durationMillis = durationMillis;
		this.width = width;
		this.height = height;
	}

	public synchronized boolean closed() {
		return fd == null;
	}

	public synchronized java.io.FileDescriptor descriptor() {
		if (fd == null) {
			throw new IllegalStateException("Received video closed");
		}
		return fd.getFileDescriptor();
	}

	public static ReceivedVideoFd read(
		Context context,
		InputStream stream,
		long expectedBytes,
		int expectedDurationSeconds,
		BooleanSupplier cancelled
	) throws Exception {
		// Zero for either expected value means unknown: the later size-equality and duration
		// checks are skipped when it is zero.
		if (expectedBytes < 0 || expectedBytes > MAX_BYTES
			|| expectedDurationSeconds < 0 || expectedDurationSeconds > 1800) {
			throw new IOException("Original received-video metadata outside service cap");
		}
		OwnedLearningFd owner = OwnedLearningFd.create(context);
		ParcelFileDescriptor duplicate = null;
		byte[] buffer = new byte[16 * 1024];
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		long total = 0;
		try {
			while (true) {
				if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
					throw new IOException("Video cancelled");
				}
				int read = stream.read(buffer);
				if (read < 0) {
					break;
				}
				if (read == 0) {
					continue;
				}
				total += read;
				// Checked before appending, so at most MAX_BYTES bytes (or expectedBytes when
				// known) ever reach storage; one byte over aborts.
				if (total > MAX_BYTES || expectedBytes > 0 && total > expectedBytes) {
					throw new IOException("Original video size exceeded");
				}
				owner.append(buffer, read);
				digest.update(buffer, 0, read);
			}
			// An empty stream is rejected even when no size was expected.
			if (total < 1 || expectedBytes > 0 && total != expectedBytes) {
				throw new IOException("Original video incomplete");
			}
			// The SHA-256 of exactly the appended bytes is passed with the total to finish before
			// any duplicate is taken.
			owner.finish(total, digest.digest());
			duplicate = owner.duplicate();
			FileDescriptor descriptor = duplicate.getFileDescriptor();
			// Each box read is a positioned pread, so it does not depend on or move the
			// descriptor's file offset; a short read fails rather than returning partial data.
			VideoFileStructure.inspect((offset, length) -> {
				if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
					throw new IOException("Video cancelled");
				}
				byte[] out = new byte[length];
				if (Os.pread(descriptor, out, 0, length, offset) != length) {
					throw new IOException("Incomplete video atom");
				}
				return out;
			}, total);
			int duration = 0;
			int width = 0;
			int height = 0;
			MediaExtractor extractor = new MediaExtractor();
			try {
				extractor.setDataSource(descriptor, 0, total);
				int videoTracks = 0;
				int audioTracks = 0;
				// One or two tracks only; the loop below requires exactly one of them to be video
				// and allows at most one audio.
				if (extractor.getTrackCount() < 1 || extractor.getTrackCount() > 2) {
					throw new IOException("Video track count unsupported");
				}
				for (int index = 0; index < extractor.getTrackCount(); index++) {
					MediaFormat format = extractor.getTrackFormat(index);
					String mime = format.getString(MediaFormat.KEY_MIME);
					if (mime == null) {
						throw new IOException("Video codec absent");
					}
					if (mime.startsWith("video/")) {
						if (!java.util.Arrays.asList(
							MediaFormat.MIMETYPE_VIDEO_AVC,
							MediaFormat.MIMETYPE_VIDEO_HEVC
						).contains(mime) || !format.containsKey(MediaFormat.KEY_DURATION)) {
							throw new IOException("当前设备仅核验MP4/MOV的H.264或HEVC视频");
						}
						videoTracks++;
						width = format.getInteger(MediaFormat.KEY_WIDTH);
						height = format.getInteger(MediaFormat.KEY_HEIGHT);
						long trackDuration = format.getLong(MediaFormat.KEY_DURATION);
						// KEY_DURATION is in microseconds; limits are longest side 4096, area at
						// most 8,388,608 pixels (4096 x 2048), and duration from 1 µs to 1800 s.
						if (width < 1 || height < 1
							|| Math.max(width, height) > 4096
							|| (long) width * height > 8_388_608L
							|| trackDuration < 1 || trackDuration > 1800_000_000L) {
							throw new IOException("视频超出原服务尺寸或30分钟限制");
						}
						// Microseconds to milliseconds rounded up: 12,345,678 µs becomes
						// (12,345,678 + 999) / 1000 = 12,346 ms.
						duration = (int) ((trackDuration + 999) / 1000);
					} else if (mime.startsWith("audio/")) {
						audioTracks++;
					} else {
						throw new IOException("Video has unsupported extra track");
					}
				}
				// The tolerance is 1500 ms: 12,346 ms against 12 expected seconds differs by 346
				// and passes.
				if (videoTracks != 1 || audioTracks > 1
					|| expectedDurationSeconds > 0
					&& Math.abs(duration - expectedDurationSeconds * 1000L) > 1500) {
					throw new IOException("视频轨道或原记录时长不一致");
				}
				// Released and nulled before the retriever starts, so the enclosing finally does
				// not release it a second time.
				extractor.release();
				extractor = null;
				if (cancelled.getAsBoolean()) {
					throw new IOException("Video cancelled");
				}
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(descriptor, 0, total);
					// Decoding the sync frame nearest time 0 shows this device can decode the
					// video; the bitmap is recycled whether or not the check passes.
					Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					try {
						if (frame == null || frame.getWidth() < 1 || frame.getHeight() < 1
							|| (long) frame.getWidth() * frame.getHeight() > 8_388_608L) {
							throw new IOException("当前设备不能解码此视频首帧");
						}
					} finally {
						if (frame != null) {
							frame.recycle();
						}
					}
				} finally {
					retriever.release();
				}
			} finally {
				if (extractor != null) {
					extractor.release();
				}
			}
			ReceivedVideoFd result = new ReceivedVideoFd(owner, duplicate, total, duration, width, height);
			// Nulling both hands ownership to result, so the outer finally leaves them open.
			owner = null;
			duplicate = null;
			return result;
		} finally {
			Arrays.fill(buffer, (byte) 0);
			if (duplicate != null) {
				duplicate.close();
			}
			if (owner != null) {
				owner.close();
			}
		}
	}

	@Override
	public synchronized void close() {
		if (fd != null) {
			try {
				fd.close();
			} catch (IOException ignored) {
			}
			fd = null;
		}
		if (owner != null) {
			owner.close();
			owner = null;
		}
	}
}
