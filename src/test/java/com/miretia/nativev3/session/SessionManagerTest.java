/*
 * Covers SessionManager storage and token rules. A signed-in session survives a TestApplication
 * restart, and a stored value that no longer decrypts is dropped. With an in-memory Persistence,
 * tokens parse as uid|secret, and captures tie actions to one particular sign-in.
 */
package com.miretia.nativev3.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.ui.AuthFragment;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.RootFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionManagerTest {
	private static Object page(MainActivity activity) { return activity.getFragmentManager().findFragmentById(12609); }

	/** A saved session opens the home page after a restart; a stored value that no longer opens is dropped and asks for sign-in. */
	@Test
	public void sessionRestoredAfterRestartUnlessAltered() throws Exception {
		TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
		TestApplication.signIn(app.runtime(), "1001");
		app.restart();
		assertTrue(page(Screens.start(null)) instanceof RootFragment);
		assertEquals("1001|test-secret-1001", app.runtime().sessions.capture().tokenForRequest());
		// Overwrites the stored ciphertext with a value that does not decrypt, so the next
		// restart's restore fails.
		app.getSharedPreferences("native_v3_session", Context.MODE_PRIVATE).edit().putString("encrypted", "AAAA" + "B".repeat(60)).commit();
		SessionManager restored = app.restart().sessions;
		assertTrue(restored.secureRestoreFailed());
		assertTrue(page(Screens.start(null)) instanceof AuthFragment);
		// The failed restore also deleted the stored value.
		assertEquals("", app.getSharedPreferences("native_v3_session", Context.MODE_PRIVATE).getString("encrypted", ""));
	}

	/** Tokens are "uid|secret"; any sign-in, even of the same account, outdates earlier captures; only a still-current capture can end its session as expired; a failed save keeps the old session. */
	@Test
	public void tokenAndTransitionRules() throws Exception {
		assertEquals("42", SessionManager.uid("42|abc"));
		for (String bad : new String[]{"042|abc", "42|a b", "42|", "42|a|b", "abc", null})
			assertThrows(IllegalArgumentException.class, () -> SessionManager.uid(bad));
		// One-element arrays let the anonymous Persistence hold state that the test reads and
		// toggles.
		String[] stored = {""};
		boolean[] saves = {true};
		SessionManager sessions = new SessionManager(new SecretBox("com.miretia.reai3"), new SessionManager.Persistence() {
			@Override public String read() { return stored[0]; }
			// Stores only while saves[0] is true and returns that flag, so false stands in for a
			// failed write.
			@Override public boolean save(String encoded) { if (saves[0]) stored[0] = encoded; return saves[0]; }
			@Override public void clear() { stored[0] = ""; }
		});
		sessions.install("1001|one");
		SessionManager.Capture first = sessions.capture();
		sessions.install("1001|one");
		// Installing the identical token again still outdates first.
		assertFalse(sessions.current(first));
		sessions.install("1002|two");
		// first is stale, so clearIfCurrent leaves 1002 signed in.
		sessions.clearIfCurrent(first);
		assertEquals("1002", sessions.capture().stamp.uid);
		saves[0] = false;
		// The failed save throws and leaves the 1002 session installed.
		assertThrows(Exception.class, () -> sessions.install("1003|three"));
		assertEquals("1002", sessions.capture().stamp.uid);
		// Clearing with a current capture ends the session as expired and empties storage.
		sessions.clearIfCurrent(sessions.capture());
		assertNull(sessions.capture());
		assertTrue(sessions.expiredSession());
		assertEquals("", stored[0]);
	}
}
