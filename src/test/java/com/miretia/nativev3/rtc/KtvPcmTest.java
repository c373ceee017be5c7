/*
 * Checks KtvPcm's WAV handling. waveHeader builds a header for a given frame count. readWave walks
 * the chunks up to the data, returns the sample count and leaves the stream at the first sample.
 * seekFrames keeps a seek within the track. The wave helper assembles files whose declared chunk
 * sizes can disagree with the bytes present, so malformed files can be built on purpose.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class KtvPcmTest {
	/** A RIFF/WAVE file: fmt (channels, rate, bits) then the given chunks, sizes as written. */
	private static byte[] wave(int channels, int rate, int bits, byte[]... chunks) {
		// The buffer is little-endian like RIFF. The RIFF size at offset 4 is filled in afterwards
		// as the total length minus the 8-byte RIFF preamble.
		ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
		// The fmt chunk is 16 bytes with format 1. Byte rate and block align both follow from
		// channels times bits.
		out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
		for (byte[] chunk : chunks) out.put(chunk);
		out.putInt(4, out.position() - 8);
		byte[] bytes = new byte[out.position()];
		out.flip().get(bytes);
		return bytes;
	}

	private static byte[] chunk(String id, int declared, int bytes) {
		// The declared size can differ from the zero bytes that follow it. For example,
		// chunk("data", 400, 4) claims more bytes than the file holds.
		return ByteBuffer.allocate(8 + bytes).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(declared).array();
	}

	private static int read(byte[] file) throws IOException { return KtvPcm.readWave(new DataInputStream(new ByteArrayInputStream(file))); }

	@Test
	public void readsMono48kPcm16AfterMetadataAndStopsAtTheFirstSample() throws IOException {
		byte[] header = KtvPcm.waveHeader(48_000);
		// 96_036 = 4 bytes for WAVE, 24 for the fmt chunk, 8 for the data chunk header, plus
		// 48_000 two-byte frames.
		assertEquals(96_036, ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// The LIST chunk declares an odd size of 3 but carries 4 bytes, following RIFF's even
		// padding. It must be skipped in full for the data chunk to be found.
		byte[] file = wave(1, 48_000, 16, chunk("LIST", 3, 4), chunk("data", 6, 6));
		// Marks the first data byte, so the read after readWave shows the stream stops exactly
		// there.
		file[file.length - 6] = 42;
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(file));
		// Six data bytes give 3 samples.
		assertEquals(3, KtvPcm.readWave(input));
		assertEquals(42, input.read());
		// Seeking is clamped to the track: before its start and past its end.
		assertEquals(0, KtvPcm.seekFrames(new DataInputStream(new ByteArrayInputStream(new byte[96_000])), 48_000, -5));
		assertEquals(48_000, KtvPcm.seekFrames(new DataInputStream(new ByteArrayInputStream(new byte[96_000])), 48_000, 9_999));
	}

	@Test
	public void refusesOtherFormatsAndBrokenChunks() {
		// Stereo, 44.1 kHz, 8-bit, an odd data size, empty data, data past the file, a chunk with nothing after it.
		byte[][] refused = {
				wave(2, 48_000, 16, chunk("data", 4, 4)),
				wave(1, 44_100, 16, chunk("data", 4, 4)),
				wave(1, 48_000, 8, chunk("data", 4, 4)),
				wave(1, 48_000, 16, chunk("data", 3, 4)),
				wave(1, 48_000, 16, chunk("data", 0, 0)),
				wave(1, 48_000, 16, chunk("data", 400, 4)),
				wave(1, 48_000, 16, chunk("LIST", 4, 4))};
		// Every case must throw IOException; the index in the failure message names the case that
		// was accepted.
		for (int i = 0; i < refused.length; i++) {
			try {
				read(refused[i]);
				fail("accepted case " + i);
			} catch (IOException expected) {
			}
		}
		// A header for zero frames is refused, just as readWave refuses empty data.
		assertThrows(IllegalArgumentException.class, () -> KtvPcm.waveHeader(0));
	}
}
