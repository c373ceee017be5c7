/*
 * Checks that RangeMediaSource serves a voice message from range blocks already held in
 * LocalMediaCache, and that both the source and the cache are tied to the account that captured
 * them. The test lays out cache entries as an earlier warm() would: a length entry, then
 * fixed-size blocks. It then reads a range that straddles two blocks on a worker thread. After
 * switching to another account, reads fail as retired and the entries are hidden. Signing back in
 * shows the original entries again, while a write made under the old capture after the switch is
 * absent.
 */
package com.miretia.nativev3.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.LocalMediaCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RangeMediaSourceTest {
	private final NativeRuntime runtime = ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime();

	/** Media reads refuse the main thread, so they run on another, as the players do. */
	private static <T> T off(Callable<T> work) throws Exception {
		try {
			return Executors.newSingleThreadExecutor().submit(work).get();
		} catch (ExecutionException failed) {
			throw (Exception) failed.getCause();
		}
	}

	@Test
	public void storedRangeIsServedToItsAccountOnly() throws Exception {
		TestApplication.signIn(runtime, "1001");
		SessionManager.Capture owner = runtime.sessions.capture();
		LocalMediaCache cache = runtime.mediaCache;
		String url = "https://media.sample-host.example/uploads/voice/a1.m4a", sha = ImageMessageSource.sha("a1");
		VoiceMessageSource voice = VoiceMessageSource.selectOriginal("1001", owner.stamp.generation, "private", "1002", "501",
				"1002", "1001", "voice", url, 7, "300000", "normal", "2026-01-02 10:00:00", ImageMessageSource.sha("scope"), "voice", sha);
		byte[] audio = new byte[300000];
		// Multiplying by 31 and truncating to a byte gives each offset predictable content. A read
		// from the wrong block or at the wrong offset then shows up as an array mismatch.
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);
		// What an earlier warm() stored: the length, then 256 KiB blocks.
		String prefix = "media-range-v1:" + ImageMessageSource.sha(url + "|300000|" + sha);
		// ByteBuffer writes big-endian by default, so the length entry is the eight big-endian
		// bytes of 300000.
		cache.put(owner, prefix + ":length", ByteBuffer.allocate(8).putLong(audio.length).array());
		// Block 0 holds bytes 0 to 262143 (256 KiB). Block 1 holds the remaining 300000 − 262144 =
		// 37856 bytes.
		cache.put(owner, prefix + ":block:0", Arrays.copyOfRange(audio, 0, 262144));
		cache.put(owner, prefix + ":block:1", Arrays.copyOfRange(audio, 262144, audio.length));
		// cached() binds the source to this cache, the owner capture and the sha. The supplier
		// asks the session manager for the session matching that capture at read time.
		RangeMediaSource media = RangeMediaSource.voice(voice, () -> runtime.sessions.current(owner)).cached(cache, owner, sha);
		byte[] read = new byte[20];
		// prepare() runs before readAt on the same worker thread. Offset 262134 plus 20 ends at
		// 262154, so the first 10 bytes come from the end of block 0 and the last 10 from the
		// start of block 1.
		assertEquals(20, (int) off(() -> { media.prepare(); return media.readAt(262134, read, 0, 20); }));
		// The size comes from the stored length entry, not from the sum of the blocks read so far.
		assertEquals(audio.length, media.getSize());
		assertArrayEquals(Arrays.copyOfRange(audio, 262134, 262154), read);

		TestApplication.signIn(runtime, "1002");
		try {
			// With account 1002 signed in, the same source must refuse the read with an
			// IOException whose message contains "retired".
			off(() -> media.readAt(0, read, 0, 20));
			throw new AssertionError("read after the account changed");
		} catch (IOException retired) {
			assertTrue(retired.getMessage().contains("retired"));
		}
		// A capture taken under the new account cannot see the first account's length entry.
		assertNull(cache.get(runtime.sessions.capture(), prefix + ":length"));
		// A put made with the stale owner capture after the switch.
		cache.put(owner, prefix + ":late", new byte[] {1});
		TestApplication.signIn(runtime, "1001");
		// Back under 1001, the entry stored before the switch is visible again, but the late put
		// was not kept.
		assertNotNull(cache.get(runtime.sessions.capture(), prefix + ":length"));
		assertNull(cache.get(runtime.sessions.capture(), prefix + ":late"));
	}
}
