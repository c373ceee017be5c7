/*
 * Walks the box tree of an MP4 or MOV file through a caller-supplied positioned reader, requesting
 * only box headers and dref payloads. inspect bounds the length, range reads each 8- or 16-byte
 * header and recurses into container boxes, and dref entries are checked one by one. The box
 * count, reference count and top-level moov and mdat flags gathered during the walk decide at the
 * end whether the movie is self-contained.
 */
package com.miretia.nativev3.im;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bounds-checked MP4/MOV self-containment checker; BMFF trailing bytes are never accepted. */
public final class VideoFileStructure {
	/**
	 * Must return exactly length bytes at offset or throw; read below turns a null or short result
	 * into an IOException.
	 */
	public interface Bytes {
		byte[] read(long offset, int length) throws Exception;
	}

	private final Bytes source;
	private int boxes;
	private int refs;
	private boolean moov;
	private boolean mdat;

	private VideoFileStructure(Bytes source) {
		this.source = source;
	}

	private byte[] read(long offset, int length) throws Exception {
		byte[] bytes = source.read(offset, length);
		if (bytes == null || bytes.length != length) {
			throw new java.io.IOException("Incomplete video box");
		}
		return bytes;
	}

	private static long u32(byte[] bytes, int offset) {
		return ((long) bytes[offset] & 0xffL) << 24
			| ((long) bytes[offset + 1] & 0xffL) << 16
			| ((long) bytes[offset + 2] & 0xffL) << 8
			| ((long) bytes[offset + 3] & 0xffL);
	}

	private void range(long start, long end, int depth, boolean top) throws Exception {
		if (depth > 12) {
			throw new java.io.IOException("Video container nesting unsupported");
		}
		long cursor = start;
		while (cursor < end) {
			// The box counter lives on the instance, so the 4096 limit covers the whole file
			// across recursion.
			if (end - cursor < 8L || ++boxes > 4096) {
				throw new java.io.IOException("Video box bounds invalid");
			}
			byte[] head = read(cursor, 8);
			long declaredSize = u32(head, 0);
			String type = new String(head, 4, 4, StandardCharsets.US_ASCII);
			long size = declaredSize;
			int headerBytes = 8;
			// A 64-bit size is accepted only when its high word is zero; declared size 0 extends
			// the box to the end of the enclosing range.
			if (declaredSize == 1L) {
				byte[] size64 = read(cursor + 8L, 8);
				if (u32(size64, 0) != 0L) {
					throw new java.io.IOException("Video box too large");
				}
				size = u32(size64, 4);
				headerBytes = 16;
			} else if (declaredSize == 0L) {
				size = end - cursor;
			}
			if (size < headerBytes || size > end - cursor) {
				throw new java.io.IOException("Video box length invalid");
			}
			long next = cursor + size;
			long payload = cursor + headerBytes;
			if (Arrays.asList("rmra", "rmda", "rdrf", "cmov").contains(type)) {
				throw new java.io.IOException("External or compressed movie unsupported");
			}
			// Unlike the M4A check, the first top-level box may be ftyp, wide, moov or mdat, and
			// ftyp is not required.
			if (top && cursor == 0L
				&& !Arrays.asList("ftyp", "wide", "moov", "mdat").contains(type)) {
				throw new java.io.IOException("MP4/MOV header required");
			}
			if (top && type.equals("moov")) {
				moov = true;
			}
			if (top && type.equals("mdat")) {
				if (size <= headerBytes) {
					throw new java.io.IOException("Empty video samples");
				}
				mdat = true;
			}
			if (Arrays.asList("moov", "trak", "mdia", "minf", "dinf").contains(type)) {
				range(payload, next, depth + 1, false);
			} else if (type.equals("dref")) {
				byte[] header = read(payload, 8);
				long count = u32(header, 4);
				// The payload must be exactly the 8-byte header plus count 12-byte entries: three
				// entries need 8 + 36 = 44 bytes, so no extra data follows the entries.
				if (u32(header, 0) != 0L || count < 1L || count > 8L
					|| next - payload != 8L + count * 12L) {
					throw new java.io.IOException("Video reference header invalid");
				}
				long reference = payload + 8L;
				for (int index = 0; index < count; index++) {
					byte[] ref = read(reference, 12);
					if (u32(ref, 0) != 12L
						|| !new String(ref, 4, 4, StandardCharsets.US_ASCII).equals("url ")
						|| u32(ref, 8) != 1L) {
						throw new java.io.IOException("Video must be self-contained");
					}
					refs++;
					reference += 12L;
				}
			}
			cursor = next;
		}
	}

	public static void inspect(Bytes source, long length) throws Exception {
		// 52,428,800 is 50 MiB, matching ReceivedVideoFd.MAX_BYTES; anything under 24 bytes is
		// rejected outright.
		if (length < 24L || length > 52428800L) {
			throw new java.io.IOException("Received video exceeds original 50MB service cap");
		}
		VideoFileStructure checker = new VideoFileStructure(source);
		checker.range(0L, length, 0, true);
		if (!checker.moov || !checker.mdat || checker.refs < 1) {
			throw new java.io.IOException("Self-contained original movie structure required");
		}
	}
}
