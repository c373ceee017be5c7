/*
 * Robolectric test of ProgramResumeStore. Keys are 64-character strings that differ per URL, and a
 * position saved for one uid is not seen by another. Saving 0 makes a later read return 0.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.miretia.nativev3.Screens;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramResumeStoreTest {
	/** Positions are kept per user under a hash of the URL; saving 0 clears the entry. */
	@Test
	public void positionsPerUserAndZeroClears() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String key = ProgramResumeStore.key("https://media.example.com/a.mp4");
		assertEquals(64, key.length());
		assertNotEquals(key, ProgramResumeStore.key("https://media.example.com/b.mp4"));
		ProgramResumeStore mine = new ProgramResumeStore(context, "1001"), theirs = new ProgramResumeStore(context, "1002");
		mine.save(key, 5_000);
		assertEquals(5_000, read(mine, key));
		assertEquals(0, read(theirs, key));
		mine.save(key, 0);
		assertEquals(0, read(mine, key));
	}

	private static int read(ProgramResumeStore store, String key) throws InterruptedException {
		// The value starts at -1 so the wait can tell a delivered value, 0 included, from a
		// callback that has not run yet. read delivers its result only through the callback.
		AtomicInteger saved = new AtomicInteger(-1);
		store.read(key, saved::set);
		Screens.until(() -> saved.get() >= 0);
		return saved.get();
	}
}
