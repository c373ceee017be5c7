/*
 * Validates in memory that a recording is an ISO BMFF (M4A) file whose media is stored inside
 * itself. Reader walks the box tree from offset 0, recursing into the listed container boxes and
 * parsing dref boxes, while noting which top-level boxes it saw. inspect then requires ftyp as the
 * first box, a moov, a non-empty mdat and at least one data reference. Boxes that refer to other
 * movies or hold a compressed movie are rejected at any depth.
 */
package com.miretia.nativev3.im;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SelfContainedM4a {
	/**
	 * Only these box types are descended into, so a dref is reached only when nested inside them.
	 */
	private static final Set<String> CONTAINERS = new HashSet<>(Arrays.asList(
		"moov", "trak", "mdia", "minf", "dinf"
	));
	private static final Set<String> FORBIDDEN = new HashSet<>(Arrays.asList(
		"rmra", "rmda", "rdrf", "cmov"
	));

	private SelfContainedM4a() {
	}

	public static void inspect(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length < 24 || bytes.length > 50 * 1024 * 1024) {
			throw new IOException("Recording size unsupported");
		}
		Reader reader = new Reader(bytes);
		reader.range(0, bytes.length, 0, true);
		if (!reader.ftyp || !reader.moov || !reader.mdat || reader.references < 1) {
			throw new IOException("Self-contained M4A structure required");
		}
	}

	private static final class Reader {
		final byte[] bytes;
		int boxes;
		int references;
		boolean ftyp;
		boolean moov;
		boolean mdat;

		Reader(byte[] bytes) {
			this.bytes = bytes;
		}

		long u32(int offset) {
			return ((long) bytes[offset] & 0xffL) << 24
				| ((long) bytes[offset + 1] & 0xffL) << 16
				| ((long) bytes[offset + 2] & 0xffL) << 8
				| ((long) bytes[offset + 3] & 0xffL);
		}

		String type(int offset) {
			return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
		}

		/**
		 * Boxes must tile [start, end) exactly. The box counter is shared across recursion,
		 * capping the whole file at 4096 boxes, and nesting is capped at 12 levels.
		 */
		void range(int start, int end, int depth, boolean topLevel) throws IOException {
			if (depth > 12) {
				throw new IOException("Recording container depth unsupported");
			}
			int cursor = start;
			while (cursor < end) {
				if (end - cursor < 8 || ++boxes > 4096) {
					throw new IOException("Recording box bounds invalid");
				}
				long size32 = u32(cursor);
				String kind = type(cursor + 4);
				int offset = cursor + 8;
				long size = size32;
				// Size 1 means a 64-bit size follows the type; only values whose high 32 bits are
				// zero are accepted, and the header grows to 16 bytes. Size 0 means the box runs
				// to the end of the enclosing range.
				if (size32 == 1) {
					if (end - cursor < 16) {
						throw new IOException("Recording extended box incomplete");
					}
					long high = u32(cursor + 8);
					size = u32(cursor + 12);
					if (high != 0) {
						throw new IOException("Recording box too large");
					}
					offset += 8;
				} else if (size32 == 0) {
					size = end - cursor;
				}
				// The size must cover the header and fit the range: a 16-byte extended header
				// declaring size 12 fails.
				if (size < offset - cursor || size > end - cursor) {
					throw new IOException("Recording box length invalid");
				}
				// The size is at most end - cursor here, so the int cast cannot overflow.
				int next = cursor + (int) size;
				if (FORBIDDEN.contains(kind)) {
					throw new IOException("External/compressed recording reference unsupported");
				}
				if (topLevel && cursor == 0 && !kind.equals("ftyp")) {
					throw new IOException("M4A header required");
				}
				if (topLevel && kind.equals("ftyp")) {
					// ftyp needs 8 payload bytes after its header, enough for a major brand and
					// minor version.
					if (size < offset - cursor + 8L) {
						throw new IOException("M4A header incomplete");
					}
					ftyp = true;
				}
				if (topLevel && kind.equals("moov")) {
					moov = true;
				}
				if (topLevel && kind.equals("mdat")) {
					if (size <= offset - cursor) {
						throw new IOException("Empty recording samples");
					}
					mdat = true;
				}
				if (CONTAINERS.contains(kind)) {
					range(offset, next, depth + 1, false);
				} else if (kind.equals("dref")) {
					references(offset, next);
				}
				cursor = next;
			}
			if (cursor != end) {
				throw new IOException("Recording trailing bytes invalid");
			}
		}

		void references(int start, int end) throws IOException {
			// The dref full-box version and flags word must be zero, followed by an entry count of
			// 1 to 8.
			if (end - start < 8 || u32(start) != 0) {
				throw new IOException("Recording data reference header invalid");
			}
			long count = u32(start + 4);
			if (count < 1 || count > 8) {
				throw new IOException("Recording reference count unsupported");
			}
			int cursor = start + 8;
			for (int index = 0; index < count; index++) {
				// Each entry must be a 12-byte 'url ' box with flags 1, the BMFF marker for data
				// in this same file; a location string would make the size differ. Two entries
				// fill 8 + 24 = 32 payload bytes exactly.
				if (end - cursor < 12 || u32(cursor) != 12
					|| !type(cursor + 4).equals("url ") || u32(cursor + 8) != 1) {
					throw new IOException("Recording must be self-contained");
				}
				cursor += 12;
				references++;
			}
			if (cursor != end) {
				throw new IOException("Recording reference bytes unsupported");
			}
		}
	}
}
